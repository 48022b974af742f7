/*
 * Builds the widget configuration settings pages and keeps the WidgetProperties object of the
 * hosting WidgetConfigureActivity in step with what the user picks. onCreate must run first,
 * because it binds the activity, the properties and the key-to-view map that the setup helpers
 * rely on. Subclasses call the setup helpers to bind preference entries and the custom appearance
 * rows. Changes write into the properties and then go through updateWidgetPreview, which asks the
 * activity's preview fragment to redraw. Color swatches open a color picker, the theme row opens a
 * theme dialog, and the transparency seekbar recomputes the alpha of the color swatches that apply
 * to the widget type.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetThemeColors;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.appwidgets.configuration.WidgetThemeDialogFragment;
import com.welmerel.bizcal.appwidgets.configuration.view.PreferenceSeekBar;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.preference.SeekbarPreference;
import com.welmerel.bizcal.preference.TimePreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.DrawerFragment;
import com.welmerel.bizcal.ui.dialogs.ColorPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.GoProDialogFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.OverlayImageView;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

/**
 * Base class responsible for creation of the widget settings
 */
public class WidgetPreferenceFragment extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {

    /**
     * Host activity, cast in onCreate. It also holds the preview fragment and the choose frame
     * that updateWidgetPreview checks before redrawing.
     */
    protected WidgetConfigureActivity mActivity;
    /**
     * The same WidgetProperties instance the activity holds, not a copy, so every setter call in
     * this class changes the activity's state directly.
     */
    protected WidgetProperties mWidgetProperties;

    /**
     * Pager position read from the fragment arguments. It stays 0 when no arguments were given,
     * and onCreateView uses it to pick the layout.
     */
    protected int mCurrentPageNumber;

    /**
     * Calendar and task list pairs: the use-app list decides whether the matching individual
     * multi-select is enabled. These fields stay null until setupCalendarTaskListsPreferences
     * finds them.
     */
    protected IntListPreference mPrefCalendarsUseApp;
    protected MultiSelectListPreference mPrefCalendarsIndividual;
    protected IntListPreference mPrefTaskListsUseApp;
    protected MultiSelectListPreference mPrefTaskListsIndividual;
    protected IntListPreference mPrefBirthdaysUseApp;

    /**
     * Assigned by setupBackgroundTransparencyPref from the inflated appearance layout.
     */
    protected PreferenceSeekBar mPrefSeekBarTransparency;
    /**
     * Assigned by setupColorizeTitle and toggled by its row's click handler.
     */
    protected CheckBox mCheckBoxColorizeTitle;

    protected LinearLayout mLayoutRow1, mLayoutRow2, mLayoutRow3, mLayoutRow4;
    /**
     * Shows the name of the current theme; assigned in setupThemeChoosePreference.
     */
    protected TextView mTextThemeSummary;

    /**
     * Result of the feature check in onCreate. When false, color swatches and the colorize
     * checkbox are disabled, and their rows lead to the pro dialog instead.
     */
    protected boolean mIsWidgetThemingEnabled;

    // We remember the mappings between key and view to recompute the colors when the transparency changes
    protected HashMap<String, OverlayImageView> mKeyViewMap;

    /**
     * Implementing custom method that will act as a default dummy implementation.
     */
    protected void resetColorChooseValues() {

        //The implementation is up to subclasses
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cast means this fragment works only inside a WidgetConfigureActivity; any other host
        // throws ClassCastException here.
        mActivity = (WidgetConfigureActivity) getActivity();
        mWidgetProperties = mActivity.mWidgetProperties;

        // Created before any setup helper runs, because setupColorChoosePreference writes into it
        // and the transparency listener reads from it.
        mKeyViewMap = new HashMap<>();

        // Computed once per creation, so a later change in feature state is not seen until the
        // fragment is created again.
        mIsWidgetThemingEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 1);

        Bundle args = getArguments();

        if (args != null) {

            // getInt returns 0 when the key is missing, so a missing position behaves like page 0.
            mCurrentPageNumber = args.getInt("preference.fragment.viewpager.position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        // The appearance page uses its own layout
        if (mCurrentPageNumber == 1) {

            // Inflated without attaching to the container, since the fragment framework adds the
            // returned view itself.
            view = inflater.inflate(R.layout.appwidget_preferences_appearance, container, false);

        } else {

            // All other pages get the preference list view built by the base fragment.
            view = super.onCreateView(inflater, container, savedInstanceState);
        }

        return view;
    }

    /**
     * Callback method that will be invoked when any change has been applied to the widget configuration
     *
     * @param preference         the preference which changed
     * @param newValue           the new value which was set
     * @param savePreferenceType passed on to the preview redraw
     */
    protected void updateWidgetPreview(Preference preference, Object newValue, boolean savePreferenceType) {

        // Redraws only when the choose frame exists and is GONE. While the frame is shown or
        // absent, changes are still stored in the properties but the preview stays as it is.
        if (mActivity.mFrameLayoutChoose != null && mActivity.mFrameLayoutChoose.getVisibility() == View.GONE) {

            if (preference instanceof IntListPreference) {

                // The change listener runs before the list stores the new value, so getValue still
                // holds the old one. Picking the same entry again, for example 2 then 2, causes no
                // redraw. The cast assumes newValue is an Integer.
                if (((IntListPreference) preference).getValue() != (int) newValue) {

                    mActivity.mWidgetConfigurePreviewFragment.redrawPreview(false, savePreferenceType);
                }

            } else {

                // Any other preference redraws. So does a null preference, as the appearance row
                // handlers pass, because null fails the instanceof test above.
                mActivity.mWidgetConfigurePreviewFragment.redrawPreview(false, savePreferenceType);
            }
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // Only the calendar, task list and birthday keys update properties here. Other keys change
        // nothing in this switch but still reach the preview redraw below.
        switch (preference.getKey()) {

            // Calendar preferences
            case "appwidget_widget_calendars_use_app": {

                // The null check skips the update when setupCalendarTaskListsPreferences did not
                // find both calendar preferences.
                if (newValue instanceof Integer && mPrefCalendarsIndividual != null) {

                    int value = (int) newValue;
                    // The individual list is enabled for any value except 0 and 2. For example, 1
                    // enables it and 2 disables it.
                    mPrefCalendarsIndividual.setEnabled(value != 0 && value != 2);
                    mWidgetProperties.setCalendarsUseApp(value);
                }

                break;
            }

            case "appwidget_widget_calendars_individual": {

                if (newValue instanceof Set && mPrefCalendarsIndividual != null) {

                    //noinspection unchecked
                    Set<String> set = (Set<String>) newValue;
                    // Only the size of the chosen set goes into the summary; the set itself is
                    // stored in the properties.
                    Util.setCalendarSummary(mActivity, mPrefCalendarsIndividual, set.size());
                    mWidgetProperties.setCalendarsIndividualSet((set));
                }

                break;
            }

            // TaskList preferences
            case "appwidget_widget_tasklists_use_app": {

                if (newValue instanceof Integer && mPrefTaskListsIndividual != null) {

                    int value = (int) newValue;
                    // Same rule as for calendars: the values 0 and 2 disable the individual task
                    // list selection.
                    mPrefTaskListsIndividual.setEnabled(value != 0 && value != 2);
                    mWidgetProperties.setTaskListsUseApp(value);
                }

                break;
            }

            case "appwidget_widget_tasklists_individual": {

                if (newValue instanceof Set && mPrefTaskListsIndividual != null) {

                    //noinspection unchecked
                    Set<String> set = (Set<String>) newValue;
                    Util.setTasklistSummary(mActivity, mPrefTaskListsIndividual, set.size());
                    mWidgetProperties.setTasklistsIndividualSet(set);
                }

                break;
            }

            // Birthdays preferences
            case "appwidget_widget_birthdays_use_app": {

                if (newValue instanceof Integer) {

                    // No dependent preference is toggled here, so this case needs no field to be
                    // set first.
                    mWidgetProperties.setBirthdaysUseApp((Integer) newValue);
                }

                break;
            }
        }

        // Reached for every key after the switch, with savePreferenceType true, once any property
        // update above is done.
        updateWidgetPreview(preference, newValue, true);
        // Returning true lets the preference keep and persist the new value.
        return true;
    }

    /**
     * Setting up the preference
     *
     * @param preferenceKey   the key of the preference
     * @param preferenceValue the value of the preference
     * @return the preference
     */
    protected Preference addPreference(String preferenceKey, Object preferenceValue) {

        // Returns null when the key is not in the current hierarchy; in that case no value or
        // listener is set.
        Preference currentPreference = findPreference(preferenceKey);

        if (currentPreference != null) {

            // The value must match the preference type: an int for list, seekbar and time
            // preferences, and a boolean for check boxes. A mismatched or null value throws when
            // it is cast or unboxed.
            if (currentPreference instanceof IntListPreference) {

                ((IntListPreference) currentPreference).setValue((int) preferenceValue);

            } else if (currentPreference instanceof SeekbarPreference) {

                ((SeekbarPreference) currentPreference).setValue((int) preferenceValue);

            } else if (currentPreference instanceof CheckBoxPreference) {

                ((CheckBoxPreference) currentPreference).setChecked((boolean) preferenceValue);

            } else if (currentPreference instanceof TimePreference) {

                ((TimePreference) currentPreference).setValue((int) preferenceValue);
            }

            // Every found preference routes its changes to onPreferenceChange. This includes types
            // not matched above, whose value is left unchanged.
            currentPreference.setOnPreferenceChangeListener(this);
        }

        return currentPreference;
    }

    /**
     * Removes the specified preference
     *
     * @param preferenceKey the key of the preference which should be removed
     */
    protected void removePreference(String preferenceKey) {

        // Null or empty keys are ignored.
        if (!TextUtils.isEmpty(preferenceKey)) {

            Preference currentPreference = findPreference(preferenceKey);

            if (currentPreference != null) {

                // Preference groups remove direct children only, so a preference nested in a
                // category stays; removePreferenceInCategory handles that case.
                getPreferenceScreen().removePreference(currentPreference);
            }
        }
    }

    /**
     * Removes the specified preference
     *
     * @param categoryKey   the key of the category which contains the preference which should be removed
     * @param preferenceKey the key of the preference which should be removed
     */
    protected void removePreferenceInCategory(String categoryKey, String preferenceKey) {

        if (!TextUtils.isEmpty(categoryKey) && !TextUtils.isEmpty(preferenceKey)) {

            // The category key must name a PreferenceCategory, because any other preference type
            // fails the cast.
            PreferenceCategory category = (PreferenceCategory) findPreference(categoryKey);

            if (category != null) {

                // The preference is looked up across the whole screen and then removed from the
                // given category.
                Preference currentPreference = findPreference(preferenceKey);

                if (currentPreference != null) {

                    category.removePreference(currentPreference);
                }
            }
        }
    }

    /**
     * Fills the "hide after" entries for all day events with times formatted
     * in the device's 12/24 hour format.
     *
     * @param preference preference for hide after
     */
    protected void fillHideAllDayListEntries(IntListPreference preference) {

        // A null preference is ignored.
        if (preference != null) {

            // The entries are changed in place. Each one from index 2 to 8 is used as a format
            // string fed with the label and a time, so the array needs at least nine entries.
            String[] entries = preference.getEntries();

            String preferenceText = mActivity.getResources().getString(R.string.widget_prefs_hide_after);

            Time calendarTime = new Time();
            // Starts at 8 o'clock, and the loop adds two hours per entry. Entries 2 to 8 get 8,
            // 10, 12, 14, 16, 18 and 20.
            calendarTime.hour = 8;

            for (int i = 2; i < 9; i++) {

                // By default uses 12-hour form with lowercase am/pm, replaced by 24-hour form when
                // the device uses it. For example, 14 o'clock shows as 02:00pm or as 14:00.
                String formattedTime = calendarTime.format("%I:%M%P");

                if (DateFormat.is24HourFormat(mActivity)) {

                    formattedTime = calendarTime.format("%H:%M");
                }

                entries[i] = String.format(entries[i], preferenceText, formattedTime);

                calendarTime.hour += 2;
            }

            // Entries 0 and 1 keep their original text.
            preference.setEntries(entries);
        }
    }

    /**
     * Setup the theme chooser option
     *
     * @param view            view which contains the ChooseColorView
     * @param resetResource   the id of the row which opens the theme chooser
     * @param currentActivity the context for accessing view resources
     */
    protected void setupThemeChoosePreference(View view, int resetResource, Context currentActivity) {

        // The given view must contain this reset row; otherwise the calls below fail on null.
        LinearLayout resetBackground = (LinearLayout) view.findViewById(R.id.appwidget_preference_reset_background);

        // On RTL layouts use the mirrored undo icon
        if (currentActivity != null && currentActivity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {

            // Only right-to-left layouts swap the undo icon for its mirrored version; other
            // layouts keep the icon from the layout.
            IconImageView reverseArrowIcon = (IconImageView) resetBackground.findViewById(R.id.appwidget_preference_button_reverse);
            reverseArrowIcon.setImageDrawable(ContextCompat.getDrawable(currentActivity, R.drawable.ic_undo_rtl_24dp));
        }

        resetBackground.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The subclass hook resets its colors first so the redraw shows them; the base
                // hook does nothing.
                resetColorChooseValues();
                updateWidgetPreview(null, null, false);
            }
        });

        mTextThemeSummary = (TextView) view.findViewById(R.id.appwidget_theme_summary);
        String[] widgetThemesArray = getResources().getStringArray(R.array.appwidget_theme_names);
        // The theme index from the properties selects the name, so it must lie within the theme
        // names array.
        mTextThemeSummary.setText(widgetThemesArray[mWidgetProperties.getTheme()]);

        // This row, identified by resetResource, opens the theme dialog; the reset row above is
        // found by a fixed id.
        LinearLayout widgetThemeLayout = (LinearLayout) view.findViewById(resetResource);

        widgetThemeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // The dialog receives the current theme, the properties, the widget id and the
                // activity's items. It is opened for this fragment with request code 1234.
                Bundle bundle = WidgetThemeDialogFragment.createBundle(getString(R.string.widget_theme), mWidgetProperties.getTheme(),
                        mWidgetProperties, mActivity.mAppWidgetId, mActivity.getItems());
                DialogActivity.open(WidgetPreferenceFragment.this, 1234, WidgetThemeDialogFragment.class, bundle);
            }
        });
    }

    /**
     * Setup ChoosePreference and adds it to the row
     *
     * @param row               indicating the row the preference should appear in
     * @param choosePreference  the preference to insert
     * @param choosePreferenceT the label for the title of the preference
     * @param choosePreferenceS the color shown by the preference
     */
    protected void setupColorChoosePreference(LinearLayout row, ViewGroup choosePreference, int choosePreferenceT, int choosePreferenceS, String key) {

        // Delegates with summaryLabelId 0, so the color dialog is titled with the row label.
        setupColorChoosePreference(row, choosePreference, choosePreferenceT, choosePreferenceS, key, 0);
    }

    /**
     * Setup ChoosePreference and adds it to the row
     *
     * @param row               indicating the row the preference should appear in
     * @param choosePreference  the preference to insert
     * @param choosePreferenceT the label for the title of the preference
     * @param choosePreferenceS the color shown by the preference
     * @param summaryLabelId    the resource id of the color dialog title, if 0 the title label is used.
     */
    protected void setupColorChoosePreference(LinearLayout row, ViewGroup choosePreference, int choosePreferenceT, int choosePreferenceS, String key, int summaryLabelId) {

        // The row view must have a TextView at child 1 and a FrameLayout at child 0, whose child 1
        // is the OverlayImageView swatch; any other structure fails the casts.
        row.addView(choosePreference);

        ((TextView) choosePreference.getChildAt(1)).setText(choosePreferenceT);

        FrameLayout choosePreferenceIconOverlayContainer = (FrameLayout) choosePreference.getChildAt(0);
        OverlayImageView choosePreferenceOverlaySmallBlue = (OverlayImageView) choosePreferenceIconOverlayContainer.getChildAt(1);

        String title = getString(choosePreferenceT);
        // For example, with summaryLabelId 0 the dialog title equals the row title, while a
        // nonzero id supplies a separate dialog title.
        String summary = summaryLabelId != 0 ? getString(summaryLabelId) : title;
        setupColorChooseView(choosePreferenceOverlaySmallBlue, summary, choosePreferenceS, key);

        // Registered under its key so the transparency listener can find and recolor this swatch.
        // A second call with the same key replaces the earlier view.
        mKeyViewMap.put(key, choosePreferenceOverlaySmallBlue);
    }

    /**
     * Adds the ChoosePreference to the row and hides the view
     *
     * @param row              indicating the row the preference should appear in
     * @param choosePreference the preference to insert
     */
    protected void setupInvisibleColorChoosePreference(LinearLayout row, ViewGroup choosePreference) {

        row.addView(choosePreference);
        // INVISIBLE, unlike GONE, keeps the space the view takes in the row.
        choosePreference.setVisibility(View.INVISIBLE);
    }

    /**
     * Sets up the ChooseColorView, sets the background color and a title for the view
     *
     * @param view  the view which should be set up
     * @param title the title for the view
     * @param color the color which the view should contain
     * @return the view
     */
    protected OverlayImageView setupColorChooseView(OverlayImageView view, String title, int color, final String key) {

        // A null view, as returned for a key not yet in mKeyViewMap, is returned unchanged without
        // any setup.
        if (view != null) {

            view.setBackgroundColor(color);
            // Each call replaces the click listener, so the picker opens with the color most
            // recently passed here, such as one recomputed by the transparency listener.
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (mIsWidgetThemingEnabled) {

                        // The picker receives the palette for the current theme, indexed by the
                        // theme number, plus the current color. The key and title are passed along
                        // with request code 123.
                        Bundle bundle = ColorPickerDialogFragment.createBundle(title, WidgetThemeColors.APPWIDGET_THEME_DIALOG_COLORS[mWidgetProperties.getTheme()], color,
                                true, true);
                        DialogActivity.open(WidgetPreferenceFragment.this, 123, ColorPickerDialogFragment.class, bundle, key, title);
                    }
                }
            });

            // Without theming, the swatch shows its color but cannot be clicked, and the check
            // inside onClick also skips the dialog.
            view.setEnabled(mIsWidgetThemingEnabled);
        }

        return view;
    }

    /**
     * Setup calendars and tasklists preferences for phones and tablets
     */
    protected void setupCalendarTaskListsPreferences() {

        // Calendars for the widget
        mPrefCalendarsUseApp = (IntListPreference) findPreference("appwidget_widget_calendars_use_app");
        mPrefCalendarsIndividual = (MultiSelectListPreference) findPreference("appwidget_widget_calendars_individual");

        // Both preferences must exist; otherwise neither gets a listener or a value.
        if (mPrefCalendarsUseApp != null && mPrefCalendarsIndividual != null) {

            mPrefCalendarsUseApp.setOnPreferenceChangeListener(this);
            mPrefCalendarsIndividual.setOnPreferenceChangeListener(this);

            // Util fills the multi-select and returns a list. That list becomes the selection when
            // the widget has no individual calendars saved.
            ArrayList<String> calendarList = Util.setActivatedCalendars(mActivity, mPrefCalendarsIndividual);

            // Enabled here only when the stored value is exactly 1.
            mPrefCalendarsIndividual.setEnabled(mWidgetProperties.getCalendarsUseApp() == 1);

            mPrefCalendarsUseApp.setValue(mWidgetProperties.getCalendarsUseApp());

            if (mWidgetProperties.getCalendarsIndividual() != null) {

                mPrefCalendarsIndividual.setValues(mWidgetProperties.getCalendarsIndividual());

            } else {

                mPrefCalendarsIndividual.setValues(calendarList);
            }
        }

        // Task lists for the widget
        mPrefTaskListsUseApp = (IntListPreference) findPreference("appwidget_widget_tasklists_use_app");
        mPrefTaskListsIndividual = (MultiSelectListPreference) findPreference("appwidget_widget_tasklists_individual");

        if (mPrefTaskListsUseApp != null && mPrefTaskListsIndividual != null) {

            mPrefTaskListsUseApp.setOnPreferenceChangeListener(this);
            mPrefTaskListsIndividual.setOnPreferenceChangeListener(this);

            ArrayList<String> tasklistList = Util.setActivatedTaskLists(mActivity, mPrefTaskListsIndividual);

            mPrefTaskListsIndividual.setEnabled(mWidgetProperties.getTaskListsUseApp() == 1);

            // Task widgets swap in their own entries and values before setValue, so the stored
            // value is looked up among the task-specific values.
            if (mWidgetProperties.getWidgetType() == WidgetType.TASK) {

                mPrefTaskListsUseApp.setEntryValues(mActivity.getResources().getIntArray(R.array.appwidget_tasklists_values_task));
                mPrefTaskListsUseApp.setEntries(mActivity.getResources().getStringArray(R.array.appwidget_tasklists_entries_task));
            }

            mPrefTaskListsUseApp.setValue(mWidgetProperties.getTaskListsUseApp());

            if (mWidgetProperties.getTaskListsIndividual() != null) {

                mPrefTaskListsIndividual.setValues(mWidgetProperties.getTaskListsIndividual());

            } else {

                mPrefTaskListsIndividual.setValues(tasklistList);
            }
        }

        // Do we have the birthday calendar?
        mPrefBirthdaysUseApp = (IntListPreference) findPreference("appwidget_widget_birthdays_use_app");

        // When no birthday calendar exists, the birthday choice is removed from its category
        // instead of being bound to the properties.
        if (SettingsHelper.Birthday.isBirthdayCalendarCreated(mActivity)) {

            if (mPrefBirthdaysUseApp != null) {

                mPrefBirthdaysUseApp.setOnPreferenceChangeListener(this);
                mPrefBirthdaysUseApp.setValue(mWidgetProperties.getBirthdaysUseApp());
            }

        } else {

            PreferenceCategory categoryCalendarsTasksLists = (PreferenceCategory) findPreference("appwidget_widget_calendars_tasklists_category");
            categoryCalendarsTasksLists.removePreference(mPrefBirthdaysUseApp);
        }
    }

    /**
     * Add date click state settings
     */
    protected void setupDateStartsPref() {

        // Stored on the activity rather than in this fragment. addPreference sets the saved value
        // and this fragment as listener, and returns null if the key is absent.
        mActivity.mPrefClickOnDateStarts = (IntListPreference) addPreference("appwidget_date_starts", mWidgetProperties.getDateStarts());

        if (mActivity.mPrefClickOnDateStarts != null) {

            // Disabled while the widget does not show the date.
            mActivity.mPrefClickOnDateStarts.setEnabled(mWidgetProperties.isDateShow());

            String[] clickOnDateStartsEntries = mActivity.mPrefClickOnDateStarts.getEntries();
            int[] clickOnDateStartsEntryVals = mActivity.mPrefClickOnDateStarts.getEntryValues();

            // Entries and values are read as parallel arrays, matched index by index.
            for (int i = 0; i < clickOnDateStartsEntryVals.length; i++) {

                // Append the name of the app's start view to this entry
                if (clickOnDateStartsEntryVals[i] == 42) {

                    // The entry whose value is 42 gets the title of the app's start view appended
                    // in brackets, so an entry X becomes "X (T)" where T is that title.
                    clickOnDateStartsEntries[i] = clickOnDateStartsEntries[i] + " (" + mActivity.getString(DrawerFragment.getTitleText(Settings.Ui.getStartView(mActivity))) + ")";
                }
            }

            // Written back so the list shows the extended text.
            mActivity.mPrefClickOnDateStarts.setEntries(clickOnDateStartsEntries);
        }
    }

    /**
     * Adds a theme pro option to the view. For pro user the option is not visible
     *
     * @param view          view which contains the pro option row
     * @param layoutProTxt  the id of the preference row which shows the pro option
     */
    protected void setupProSettingsPref(View view, int layoutProTxt) {

        // With theming enabled nothing is changed, and the row keeps the visibility set by its
        // layout.
        if (!mIsWidgetThemingEnabled) {

            LinearLayout proLayout = (LinearLayout) view.findViewById(layoutProTxt);

            TextView textProTitle = (TextView) proLayout.findViewById(R.id.appwidget_title);
            textProTitle.setText(getString(R.string.widget_prefs_individual_widget_colors));

            TextView textPro = (TextView) proLayout.findViewById(R.id.appwidget_summary);
            textPro.setText(getString(R.string.pro_feature));
            textPro.setTextColor(mActivity.getResources().getColor(R.color.color_pro));

            CheckBox checkBoxPro = (CheckBox) proLayout.findViewById(R.id.appwidget_preference_checkbox);
            // Always false in this branch, so the checkbox is shown disabled.
            checkBoxPro.setEnabled(mIsWidgetThemingEnabled);

            proLayout.setVisibility(View.VISIBLE);

            // Tapping the row opens the pro dialog.
            proLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    openProDialog();
                }
            });
        }
    }

    /**
     * Opens the go-pro dialog.
     */
    protected void openProDialog() {

        mActivity.callStartActivityForResult(null, GoProDialogFragment.class, null);
    }

    /**
     * Sets layout elements of the transparency preference and adds a listener to the background transparency seekbar
     *
     * @param view               view which contains the seekbar
     * @param transparencyLayout the id of the transparency seekbar
     */
    protected void setupBackgroundTransparencyPref(View view, int transparencyLayout) {

        // The layout must contain a PreferenceSeekBar with this id.
        mPrefSeekBarTransparency = (PreferenceSeekBar) view.findViewById(transparencyLayout);
        mPrefSeekBarTransparency.setValue(mWidgetProperties.getBackgroundTransparency());
        mPrefSeekBarTransparency.setOnValueChangedListener(new PreferenceSeekBar.OnValueChangedListener() {

            @Override
            public void onValueChanged(int value) {

                // The raw seekbar value is saved as it is; the colors below get it converted to an
                // alpha.
                mWidgetProperties.setBackgroundTransparency(value);

                // Treats the value as a percentage and scales it to an alpha from 0 to 255 with
                // rounding. For example, 40 gives 0.4 × 255 = 102, and 50 gives 127.5, rounded to
                // 128.
                int transparency = Math.round(((float) value / 100) * 255);

                // Each setter applies the alpha to its stored color and returns the new color.
                // That color goes into the matching swatch so it shows the change and its picker
                // opens with it.
                int colorBgTrans = mWidgetProperties.setColorBackgroundTransparency(transparency);
                setupColorChooseView(mKeyViewMap.get("appwidget_color_background"), getString(R.string.widget_theme_color_background), colorBgTrans, "appwidget_color_background");

                // The swatches recolored depend on the widget type. Keys never registered in
                // mKeyViewMap give null, which setupColorChooseView skips.
                switch (mWidgetProperties.getWidgetType()) {

                    case DAYPRO:
                    case WEEK:
                    case MONTH: {

                        int colorBgDayProDayTrans = mWidgetProperties.setColorBackgroundDayProDayTransparency(transparency);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_bg_daypro_day"), getString(R.string.widget_theme_color_day), colorBgDayProDayTrans, "appwidget_color_bg_daypro_day");

                        int colorBgDayProSidebarTrans = mWidgetProperties.setColorBackgroundDayProSidebarTransparency(transparency);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_bg_daypro_sidebar"), getString(R.string.widget_theme_color_background_sidebar), colorBgDayProSidebarTrans, "appwidget_color_bg_daypro_sidebar");

                        int colorWeekBgTimelineTrans = mWidgetProperties.setColorWeekBGTimelineTransparency(transparency);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_week_bg_timeline"), getString(R.string.widget_theme_color_hours), colorWeekBgTimelineTrans, "appwidget_color_week_bg_timeline");

                        int colorWeekBgFooterTrans = mWidgetProperties.setColorWeekBGFooterTransparency(transparency);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_week_bg_footer"), getString(R.string.widget_theme_color_footer), colorWeekBgFooterTrans, "appwidget_color_week_bg_footer");

                        int colorWeekAllDayTrans = mWidgetProperties.setColorWeekAllDayTransparency(transparency);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_week_allday_area"), getString(R.string.widget_theme_color_allday), colorWeekAllDayTrans, "appwidget_color_week_allday_area");

                        // Week and month widgets also recolor the today background, which DAYPRO
                        // skips.
                        if (mWidgetProperties.getWidgetType() != WidgetType.DAYPRO) {

                            int colorBgTodayTrans = mWidgetProperties.setColorBackgroundTodayTransparency(transparency);
                            setupColorChooseView(mKeyViewMap.get("appwidget_color_background_today"), getString(R.string.widget_theme_color_background_today), colorBgTodayTrans, "appwidget_color_background_today");

                            // The seven day colors are updated only when individual weekday
                            // backgrounds are used.
                            if (mWidgetProperties.getUseIndividualWeekdaysBackground()) {

                                // Keeps the red, green and blue of the stored color and replaces
                                // only the alpha. For example, with alpha 128 an opaque 0xFF336699
                                // becomes 0x80336699.
                                int colorMondayTrans = Color.argb(transparency, Color.red(mWidgetProperties.getColorMonday()), Color.green(mWidgetProperties.getColorMonday()), Color.blue(mWidgetProperties.getColorMonday()));
                                mWidgetProperties.setColorMonday(colorMondayTrans);
                                setupColorChooseView(mKeyViewMap.get("appwidget_color_monday"), getString(R.string.monday_short), colorMondayTrans, "appwidget_color_monday");

                                int colorTuesdayTrans = Color.argb(transparency, Color.red(mWidgetProperties.getColorTuesday()), Color.green(mWidgetProperties.getColorTuesday()), Color.blue(mWidgetProperties.getColorTuesday()));
                                mWidgetProperties.setColorTuesday(colorTuesdayTrans);
                                setupColorChooseView(mKeyViewMap.get("appwidget_color_tuesday"), getString(R.string.tuesday_short), colorTuesdayTrans, "appwidget_color_tuesday");

                                int colorWednesdayTrans = Color.argb(transparency, Color.red(mWidgetProperties.getColorWednesday()), Color.green(mWidgetProperties.getColorWednesday()), Color.blue(mWidgetProperties.getColorWednesday()));
                                mWidgetProperties.setColorWednesday(colorWednesdayTrans);
                                setupColorChooseView(mKeyViewMap.get("appwidget_color_wednesday"), getString(R.string.wednesday_short), colorWednesdayTrans, "appwidget_color_wednesday");

                                int colorThursdayTrans = Color.argb(transparency, Color.red(mWidgetProperties.getColorThursday()), Color.green(mWidgetProperties.getColorThursday()), Color.blue(mWidgetProperties.getColorThursday()));
                                mWidgetProperties.setColorThursday(colorThursdayTrans);
                                setupColorChooseView(mKeyViewMap.get("appwidget_color_thursday"), getString(R.string.thursday_short), colorThursdayTrans, "appwidget_color_thursday");

                                int colorFridayTrans = Color.argb(transparency, Color.red(mWidgetProperties.getColorFriday()), Color.green(mWidgetProperties.getColorFriday()), Color.blue(mWidgetProperties.getColorFriday()));
                                mWidgetProperties.setColorFriday(colorFridayTrans);
                                setupColorChooseView(mKeyViewMap.get("appwidget_color_friday"), getString(R.string.friday_short), colorFridayTrans, "appwidget_color_friday");

                                int colorSaturdayTrans = Color.argb(transparency, Color.red(mWidgetProperties.getColorSaturday()), Color.green(mWidgetProperties.getColorSaturday()), Color.blue(mWidgetProperties.getColorSaturday()));
                                mWidgetProperties.setColorSaturday(colorSaturdayTrans);
                                setupColorChooseView(mKeyViewMap.get("appwidget_color_saturday"), getString(R.string.saturday_short), colorSaturdayTrans, "appwidget_color_saturday");

                                int colorSundayTrans = Color.argb(transparency, Color.red(mWidgetProperties.getColorSunday()), Color.green(mWidgetProperties.getColorSunday()), Color.blue(mWidgetProperties.getColorSunday()));
                                mWidgetProperties.setColorSunday(colorSundayTrans);
                                setupColorChooseView(mKeyViewMap.get("appwidget_color_sunday"), getString(R.string.sunday_short), colorSundayTrans, "appwidget_color_sunday");
                            }
                        }

                        break;
                    }

                    case TASK:
                    case AGENDA: {

                        // There is no break after this block, so execution continues into the next
                        // case once today's list background is recolored.
                        int colorBgTodayListTrans = mWidgetProperties.setColorBackgroundTodayListTransparency(transparency);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_background_today_list"), getString(R.string.widget_theme_color_background_today), colorBgTodayListTrans, "appwidget_color_background_today_list");
                    }

                    // Task and agenda widgets also have a list background
                    case DAY: {

                        // DAY widgets get only this list background change.
                        int colorBgListTrans = mWidgetProperties.setColorListBackgroundTransparency(transparency);
                        setupColorChooseView(mKeyViewMap.get("appwidget_color_list_background"), getString(R.string.widget_theme_color_list), colorBgListTrans, "appwidget_color_list_background");

                        break;
                    }
                }

                // Redraws once after all swatches are updated, with savePreferenceType false.
                updateWidgetPreview(null, null, false);
            }
        });
    }

    /**
     * Colorize option for the widget
     *
     * @param view           view which contains the CheckBox
     * @param colorizeLayout the id of the preference row which contains the colorize title
     */
    protected void setupColorizeTitle(View view, int colorizeLayout) {

        // The layout must contain this row with the title, summary and checkbox ids.
        LinearLayout colorizeTitleLayout = (LinearLayout) view.findViewById(colorizeLayout);

        TextView colorizeTitle = (TextView) colorizeTitleLayout.findViewById(R.id.appwidget_title);
        TextView colorizeSummary = (TextView) colorizeTitleLayout.findViewById(R.id.appwidget_summary);

        // DAYPRO widgets word this option as colorizing task titles, but the stored setting is the
        // same colorize-title flag for every type.
        if (mWidgetProperties.getWidgetType() == WidgetType.DAYPRO) {

            colorizeTitle.setText(getString(R.string.widget_prefs_colorize_task_title));
            colorizeSummary.setText(mIsWidgetThemingEnabled ? getString(R.string.widget_prefs_colorize_task_title_sum) : getString(R.string.pro_feature));

        } else {

            colorizeTitle.setText(getString(R.string.widget_prefs_colorize_title));
            colorizeSummary.setText(mIsWidgetThemingEnabled ? getString(R.string.widget_prefs_colorize_title_sum) : getString(R.string.pro_feature));
        }

        if (!mIsWidgetThemingEnabled) {

            // The summary gets the pro color only when theming is off.
            colorizeSummary.setTextColor(mActivity.getResources().getColor(R.color.color_pro));
        }

        mCheckBoxColorizeTitle = (CheckBox) colorizeTitleLayout.findViewById(R.id.appwidget_preference_checkbox);
        mCheckBoxColorizeTitle.setEnabled(mIsWidgetThemingEnabled);
        // Shows the stored flag even while the checkbox is disabled.
        mCheckBoxColorizeTitle.setChecked(mWidgetProperties.getColorizeTitle());

        colorizeTitleLayout.setVisibility(View.VISIBLE);

        colorizeTitleLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mIsWidgetThemingEnabled) {

                    // Taps on the row flip the checkbox and copy its new state into the properties
                    // before redrawing, so the checkbox and the stored flag stay equal.
                    mCheckBoxColorizeTitle.setChecked(!mCheckBoxColorizeTitle.isChecked());
                    mWidgetProperties.setColorizeTitle(mCheckBoxColorizeTitle.isChecked());

                    updateWidgetPreview(null, null, false);

                } else {

                    // Without theming, the tap opens the pro dialog and leaves the flag unchanged.
                    openProDialog();
                }
            }
        });
    }
}
