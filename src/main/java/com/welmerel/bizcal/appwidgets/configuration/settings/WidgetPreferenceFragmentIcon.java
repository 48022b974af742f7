/*
 * Builds the settings pages of the icon widget and writes changes back into mWidgetProperties.
 * Page 0 holds the basics and, when pro features are shown, the calendar and task-list choices.
 * Page 1 builds theme, transparency and colour swatches in onCreateView. Page 2 holds sizes,
 * shadows and sub-labels. Preferences that the widget-shows value must enable or disable are
 * stored on mActivity, so the handler on page 0 can reach preferences created by the page-2
 * fragment. onActivityResult applies results from the colour picker (request 123) and the theme
 * picker (request 1234).
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.SeekbarPreference;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.view.OverlayImageView;
import com.dftsoft.fopz.app.R;

public class WidgetPreferenceFragmentIcon extends WidgetPreferenceFragment {
    /**
     * Computed once in onCreate: true when the sw_dp resource is at least 600 and the device is in
     * landscape. It selects which stored slot the top and text spacing read from and write to.
     */
    private boolean mLandscapeAndTablet;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // spacing values are stored separately for tablets in landscape
        mLandscapeAndTablet = getResources().getInteger(R.integer.sw_dp) >= 600 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        switch (mCurrentPageNumber) {
            case 0:
                // Page 0: the basic preferences come first, then the calendar and task-list block,
                // then the widget-shows and date-starts preferences.
                addPreferencesFromResource(R.xml.preferences_appwidget_icon_basics);

                if (!StoreUtil.hideNotActivatedProFeatures()) {
                    addPreferencesFromResource(R.xml.preferences_appwidget_calendarstasklists);
                    setupCalendarTaskListsPreferences();
                }

                addPreference("appwidget_icon_widget_shows", mWidgetProperties.getIconWidgetShows());
                setupDateStartsPref();
                // The category exists only when the calendar/task-list XML was added under the
                // same check. Without that guard findPreference would return null here.
                if (!StoreUtil.hideNotActivatedProFeatures()) {
                    PreferenceCategory category = (PreferenceCategory) findPreference("appwidget_widget_calendars_tasklists_category");
                    // The birthdays preference, a field of the parent class, is dropped from this
                    // category for the icon widget.
                    category.removePreference(mPrefBirthdaysUseApp);
                }
                break;
            case 2:
                addPreferencesFromResource(R.xml.preferences_appwidget_icon_advanced);
                // These preferences are kept on mActivity rather than on this fragment. That way
                // the widget-shows handler on page 0 can enable them; it null-checks each one in
                // case page 2 has not been created.
                mActivity.mPreferenceIconSubdateShows = (IntListPreference) addPreference("appwidget_icon_subdate_shows", mWidgetProperties.getIconSubdateShows());
                // Enable rules, repeated in onPreferenceChange: a widget-shows value of 1 disables
                // the subdate choice and icon text size, and a value of 2 disables both shadow
                // checkboxes.
                mActivity.mPreferenceIconSubdateShows.setEnabled(mWidgetProperties.getIconWidgetShows() != 1);
                addPreference("appwidget_icon_subtitle_shows", mWidgetProperties.getIconSubtitleShows());
                addPreference("appwidget_size_appicon", mWidgetProperties.getAppIconSize());
                addPreference("appwidget_size_appicon_corners", mWidgetProperties.getAppIconCornerRounding());
                // Spacing is read from the slot for the current orientation and device width
                // class, chosen by mLandscapeAndTablet.
                addPreference("appwidget_size_space_top", mWidgetProperties.getIconSpaceTop(mLandscapeAndTablet));
                addPreference("appwidget_size_space_text", mWidgetProperties.getIconSpaceText(mLandscapeAndTablet));
                addPreference("appwidget_icon_show_zero", mWidgetProperties.isIconShowsZero());
                mActivity.mPreferenceShowIconShadow = (CheckBoxPreference) addPreference("appwidget_icon_shadow_icon", mWidgetProperties.isIconShowShadowIcon());
                mActivity.mPreferenceShowIconShadow.setEnabled(mWidgetProperties.getIconWidgetShows() != 2);
                mActivity.mPreferenceShowTextShadow = (CheckBoxPreference) addPreference("appwidget_icon_shadow_text", mWidgetProperties.isIconShowShadowText());
                mActivity.mPreferenceShowTextShadow.setEnabled(mWidgetProperties.getIconWidgetShows() != 2);
                mActivity.mPreferenceIconIconText = (SeekbarPreference) addPreference("appwidget_size_icon_text", mWidgetProperties.getIconTextSize());
                mActivity.mPreferenceIconIconText.setEnabled(mWidgetProperties.getIconWidgetShows() != 1);
                addPreference("appwidget_size_subtitle", mWidgetProperties.getSubtitleSize());
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);


        if (rootView == null) {
            return rootView;
        }

        // Page 1 always gets the theme chooser and the transparency slider. Colour swatches are
        // added only when pro features are not hidden.
        if (mCurrentPageNumber == 1) {
            setupThemeChoosePreference(rootView, R.id.appwidget_theme, mActivity);
            setupBackgroundTransparencyPref(rootView, R.id.appwidget_preference_widget_background_transparency);

            if (!StoreUtil.hideNotActivatedProFeatures()) {
                mLayoutRow1 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row1);
                // The row is shown but drawn at half opacity while widget theming is disabled.
                mLayoutRow1.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);
                mLayoutRow1.setVisibility(View.VISIBLE);
                // Four swatches are inflated without attaching. setupColorChoosePreference
                // receives the row, the swatch, its label, its current colour and its key.
                ViewGroup colorOne = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                ViewGroup colorTwo = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                ViewGroup colorThree = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);
                ViewGroup colorFour = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow1, false);

                setupColorChoosePreference(mLayoutRow1, colorOne, R.string.widget_theme_color_background, mWidgetProperties.getColorBackground(), "appwidget_color_background");
                setupColorChoosePreference(mLayoutRow1, colorTwo, R.string.widget_theme_color_day, mWidgetProperties.getColorIconDate(), "appwidget_color_icon_date");
                setupColorChoosePreference(mLayoutRow1, colorThree, R.string.month, mWidgetProperties.getColorIconSubdate(), "appwidget_color_icon_subdate");
                setupColorChoosePreference(mLayoutRow1, colorFour, R.string.widget_theme_color_subtitle, mWidgetProperties.getColorIconSubtitle(), "appwidget_color_icon_subtitle");
            } else {
                // With pro features hidden there are no swatches, so the dividers that would
                // separate them are hidden too.
                rootView.findViewById(R.id.appwidget_preference_transparency_divider).setVisibility(View.GONE);
                rootView.findViewById(R.id.appwidget_preference_dim_background_divider).setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        String key = preference.getKey();

        switch (key) {
            case "appwidget_date_starts":
                mWidgetProperties.setDateStarts((Integer) newValue);
                return true;
            case "appwidget_icon_widget_shows":
                // For example, value 1 disables the subdate choice and icon text size, while value
                // 2 disables the two shadow checkboxes; any other value enables all four.
                int value = ((Integer) newValue);
                if (mActivity.mPreferenceIconSubdateShows != null) mActivity.mPreferenceIconSubdateShows.setEnabled(value != 1);
                if (mActivity.mPreferenceIconIconText != null) mActivity.mPreferenceIconIconText.setEnabled(value != 1);
                if (mActivity.mPreferenceShowIconShadow != null) mActivity.mPreferenceShowIconShadow.setEnabled(value != 2);
                if (mActivity.mPreferenceShowTextShadow != null) mActivity.mPreferenceShowTextShadow.setEnabled(value != 2);
                if (mActivity.mPreferenceIconSubdateShows != null) mActivity.mPreferenceIconSubdateShows.setEnabled(value != 1);
                mWidgetProperties.setIconWidgetShows((Integer) newValue);
                // For value 3 the icon-shadow flag in mWidgetProperties is also cleared before the
                // preview is redrawn.
                if(value == 3) mWidgetProperties.setIconShowShadowIcon(false);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_icon_subdate_shows":
                mWidgetProperties.setIconSubdateShows((Integer) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_icon_subtitle_shows":
                mWidgetProperties.setIconSubtitleShows((Integer) newValue);
                updateWidgetPreview(preference, newValue, true);
                return true;
            case "appwidget_icon_shadow_icon":
                mWidgetProperties.setIconShowShadowIcon((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_icon_shadow_text":
                mWidgetProperties.setIconShowShadowText((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_size_appicon":
                mWidgetProperties.setAppIconSize((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_size_appicon_corners":
                mWidgetProperties.setAppIconCornerRounding((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            // Top spacing, like text spacing below, is written to the slot picked by
            // mLandscapeAndTablet. Phone and landscape-tablet values therefore do not overwrite
            // each other.
            case "appwidget_size_space_top":
                mWidgetProperties.setIconSpaceTop(mLandscapeAndTablet, ((Integer) newValue));
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_icon_show_zero":
                mWidgetProperties.setIconShowsZero((Boolean) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_size_space_text":
                mWidgetProperties.setIconSpaceText(mLandscapeAndTablet, ((Integer) newValue));
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_size_icon_text":
                mWidgetProperties.setIconTextSize((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            case "appwidget_size_subtitle":
                mWidgetProperties.setSubtitleSize((Integer) newValue);
                updateWidgetPreview(preference, newValue, false);
                return true;
            // Keys not handled here, such as shared widget settings, go to the parent handler.
            default:
                return super.onPreferenceChange(preference, newValue);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A colour result carries the swatch key and its summary text, which are read back here,
        // plus the chosen colour. The colour defaults to 0 if the extra is missing.
        if (requestCode == 123) {
            if (resultCode == Activity.RESULT_OK) {
                String key = data.getStringExtra("untouched_value_1");
                String summary = data.getStringExtra("untouched_value_2");
                int color = data.getIntExtra("selected_color", 0);

                // Nothing is applied without a key or a swatch map. For a key outside the four
                // below, only the swatch and the preview are refreshed.
                if (key != null && mKeyViewMap != null) {
                    OverlayImageView colorChoose = mKeyViewMap.get(key);
                    setupColorChooseView(colorChoose, summary, color, key);

                    switch (key) {
                        case "appwidget_color_background":
                            mWidgetProperties.setColorBackground(color);
                            break;
                        case "appwidget_color_icon_date":
                            mWidgetProperties.setColorIconDate(color);
                            break;
                        case "appwidget_color_icon_subdate":
                            mWidgetProperties.setColorIconSubdate(color);
                            break;
                        case "appwidget_color_icon_subtitle":
                            mWidgetProperties.setColorIconSubtitle(color);
                            break;
                    }
                    updateWidgetPreview(null, null, false);
                }
            }
        } else if (requestCode == 1234) {
            // A theme result is applied only when it differs from the current theme. Applying it
            // updates the summary text, the transparency slider and all swatches, then redraws the
            // preview.
            if (resultCode == Activity.RESULT_OK) {
                int newTheme = data.getIntExtra("selected_position", 0);

                if (newTheme != mWidgetProperties.getTheme()) {
                    mWidgetProperties.setTheme(newTheme);
                    String[] themeNames = getResources().getStringArray(R.array.appwidget_theme_names);
                    // newTheme indexes R.array.appwidget_theme_names directly, so the picker's
                    // position must be within that array's length.
                    mTextThemeSummary.setText(themeNames[newTheme]);
                    // Transparency is read again after setTheme so the slider shows the value now
                    // held for the new theme.
                    mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
                    setColorChooseViews();
                    updateWidgetPreview(null, null, false);
                }
            }
        } else {
            // Any other request code is left to the parent fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Restores the current theme's default colours, then reloads the transparency slider and
     * repaints the swatches from the reset values.
     */
    @Override
    protected void resetColorChooseValues() {
        mWidgetProperties.resetDefaultColorsForCurrentTheme();
        mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());

        setColorChooseViews();
    }

    /**
     * Repaints the four icon swatches from mWidgetProperties with their labels. It does nothing
     * while mKeyViewMap is null or empty, that is, before any swatch has been registered.
     */
    private void setColorChooseViews() {
        if (mKeyViewMap != null && mKeyViewMap.size() > 0) {
            setupColorChooseView(mKeyViewMap.get("appwidget_color_background"), getString(R.string.widget_theme_color_background), mWidgetProperties.getColorBackground(), "appwidget_color_background");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_icon_date"), getString(R.string.widget_theme_color_day), mWidgetProperties.getColorIconDate(), "appwidget_color_icon_date");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_icon_subdate"), getString(R.string.month), mWidgetProperties.getColorIconSubdate(), "appwidget_color_icon_subdate");
            setupColorChooseView(mKeyViewMap.get("appwidget_color_icon_subtitle"), getString(R.string.widget_theme_color_subtitle), mWidgetProperties.getColorIconSubtitle(), "appwidget_color_icon_subtitle");
        }
    }

}
