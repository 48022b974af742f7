/*
 * Builds the three settings pages of the week-grid widget and writes each change back into
 * mWidgetProperties. Pages 0 and 2 register preferences in onCreate, each keyed and given its
 * current value from mWidgetProperties. Page 1 gets its colour rows in onCreateView.
 * onPreferenceChange stores each new value and, for most keys, refreshes the widget preview. The
 * fields keep preferences that other handlers must read or enable later.
 */
package com.welmerel.bizcal.appwidgets.configuration.settings;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.TimePreference;
import com.welmerel.bizcal.ui.settings.TimePreferences;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class WidgetPreferenceFragmentGridWeek extends WidgetPreferenceFragmentGrid {
	/**
	 * Set only on page 0. onPreferenceChange passes both to TimePreferences so a new start or end
	 * time can be checked against the other one.
	 */
	private TimePreference mPrefStart, mPrefEnd;
	private IntListPreference mPrefDaysToScroll;
	/**
	 * Null except on page 2. Its enabled state follows the date-show setting, both at creation and
	 * when that setting changes.
	 */
	private CheckBoxPreference mPrefShowWeekNumbers;

	/**
	 * The lint warning is suppressed because this calls the overloaded super.onCreate(Bundle,
	 * int[]) instead of onCreate(Bundle).
	 */
	@SuppressLint("MissingSuperCall")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The array lines up with the page numbers. Page 1 has 0 and gets no preferences here; its
		// colour rows are built in onCreateView instead.
		super.onCreate(savedInstanceState, new int[]{R.xml.preferences_appwidget_week_basics, 0, R.xml.preferences_appwidget_week_advanced});

		switch (mCurrentPageNumber) {
			case 0:
				addPreference("appwidget_week_numberofdays", mWidgetProperties.getDaysToShow());
				mPrefDaysToScroll = (IntListPreference) addPreference("appwidget_week_daystoscroll", mWidgetProperties.getDaysToScroll());
				mPrefStart = (TimePreference) addPreference("appwidget_week_start_time", mWidgetProperties.getWeekStartTime());
				mPrefEnd = (TimePreference) addPreference("appwidget_week_end_time", mWidgetProperties.getWeekEndTime());
				addPreference("appwidget_week_starts_at", mWidgetProperties.getWeekStartsAt());
				addPreference("appwidget_week_all_day_lines", mWidgetProperties.getShowWeekAllDayLines());
				addPreference("appwidget_week_show_emoticon", mWidgetProperties.isWeekShowEmoticon());
				break;
			case 2:
				addPreference("appwidget_weekday_bar", mWidgetProperties.isShowWeekdayBar());
				mPrefShowWeekNumbers = (CheckBoxPreference) addPreference("appwidget_show_weeknumbers", mWidgetProperties.isShowWeekNumbers());
				// Guards against addPreference returning null for this key. Week numbers can be
				// turned on only while dates are shown.
				if (mPrefShowWeekNumbers != null)
					mPrefShowWeekNumbers.setEnabled(mWidgetProperties.isDateShow());
				addPreference("appwidget_time_bar", mWidgetProperties.isShowTimeBar());
				// When unactivated pro features are hidden, the whole font-size category is
				// removed instead of filling its three entries.
				if (!StoreUtil.hideNotActivatedProFeatures()) {
					addPreference("appwidget_font_title", mWidgetProperties.getFontSizeTitle());
					addPreference("appwidget_font_time", mWidgetProperties.getFontSizeTime());
					addPreference("appwidget_font_location", mWidgetProperties.getFontSizeLocation());
				} else {
					removePreference("appwidget_week_pref_category_fonsizes");
				}
				break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		if (rootView == null) {
			return rootView;
		}

		// Page 1 adds two colour swatches to row 2 and four to row 3, hides row 4, and hides the
		// dim-background divider. It does this only when pro features are not hidden.
		if (mCurrentPageNumber == 1) {
			if (!StoreUtil.hideNotActivatedProFeatures()) {
				// Each swatch is inflated against its row with attachToRoot false and then handed
				// to setupColorChoosePreference, together with that row and its key.
				ViewGroup colorOne = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);
				ViewGroup colorTwo = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow2, false);

				setupColorChoosePreference(mLayoutRow2, colorOne, R.string.widget_theme_color_allday, mWidgetProperties.getColorWeekAllDay(), "appwidget_color_week_allday_area");
				setupColorChoosePreference(mLayoutRow2, colorTwo, R.string.widget_theme_color_timeline, mWidgetProperties.getColorTimeline(), "appwidget_color_timeline");

				mLayoutRow3 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row3);
				// Row 3 is drawn at half opacity while widget theming is disabled, matching the
				// dimmed state of the other rows.
				mLayoutRow3.setAlpha(mIsWidgetThemingEnabled ? 1f : 0.5f);
				colorOne = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
				colorTwo = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
				ViewGroup colorThree = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);
				ViewGroup colorFour = (ViewGroup) inflater.inflate(R.layout.appwidget_preferences_appearance_color_item, mLayoutRow3, false);

				setupColorChoosePreference(mLayoutRow3, colorOne, R.string.widget_theme_color_bg_hours, mWidgetProperties.getColorWeekBGTimeline(), "appwidget_color_week_bg_timeline");
				setupColorChoosePreference(mLayoutRow3, colorTwo, R.string.widget_theme_color_hours, mWidgetProperties.getColorWeekHours(), "appwidget_color_week_hours");
				setupColorChoosePreference(mLayoutRow3, colorThree, R.string.widget_theme_color_footer, mWidgetProperties.getColorWeekBGFooter(), "appwidget_color_week_bg_footer");
				setupColorChoosePreference(mLayoutRow3, colorFour, R.string.widget_theme_color_prev_next, mWidgetProperties.getColorWeekButtonsPrevNext(), "appwidget_color_week_buttons_prevnext");

				mLayoutRow4 = (LinearLayout) rootView.findViewById(R.id.appwidget_appearance_row4);
				mLayoutRow4.setVisibility(View.GONE);

				rootView.findViewById(R.id.appwidget_preference_dim_background_divider).setVisibility(View.GONE);

			}
		}


		return rootView;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		String key = preference.getKey();

		switch (key) {
			case "appwidget_font_time":
				mWidgetProperties.setFontSizeTime((Integer) newValue);
				updateWidgetPreview(preference, newValue, false);
				return true;
			case "appwidget_font_title":
				mWidgetProperties.setFontSizeTitle((Integer) newValue);
				updateWidgetPreview(preference, newValue, false);
				return true;
			case "appwidget_font_location":
				mWidgetProperties.setFontSizeLocation((Integer) newValue);
				updateWidgetPreview(preference, newValue, false);
				return true;
			// Start and end times go through the same validator with both preferences. Only a
			// valid value is stored and previewed. Returning false rejects the change, so the
			// preference keeps its old time.
			case "appwidget_week_end_time": {
				boolean validInput = TimePreferences.handleTimePreferenceChange(preference, newValue, mPrefStart, mPrefEnd);
				if (validInput) {
					mWidgetProperties.setWeekEndTime((Integer) newValue);
					updateWidgetPreview(preference, null, true);
				}
				return validInput;
			}
			case "appwidget_week_start_time": {
				boolean validInput = TimePreferences.handleTimePreferenceChange(preference, newValue, mPrefStart, mPrefEnd);
				if (validInput) {
					mWidgetProperties.setWeekStartTime((Integer) newValue);
					updateWidgetPreview(preference, null, true);
				}
				return validInput;
			}
			// Days to scroll only updates the stored property; the preview is not redrawn.
			case "appwidget_week_daystoscroll":
				mWidgetProperties.setDaysToScroll((Integer) newValue);
				return true;
			case "appwidget_week_starts_at":
				mWidgetProperties.setWeekStartsAt((Integer) newValue);
				updateWidgetPreview(preference, newValue, true);
				return true;
			case "appwidget_week_all_day_lines":
				mWidgetProperties.setShowWeekAllDayLines((Integer) newValue);
				updateWidgetPreview(preference, newValue, true);
				return true;
			case "appwidget_time_bar":
				mWidgetProperties.setShowTimeBar((Boolean) newValue);
				updateWidgetPreview(preference, newValue, false);
				return true;
			case "appwidget_week_show_emoticon":
				mWidgetProperties.setWeekShowEmoticon((Boolean) newValue);
				updateWidgetPreview(preference, newValue, false);
				return true;
			// Changing the number of days also sets the scroll preference to the same number. For
			// example, choosing 5 days makes the widget scroll 5 days by default. Both keys are
			// added together on page 0.
			case "appwidget_week_numberofdays":
				mWidgetProperties.setDaysToShow((Integer) newValue);
				mPrefDaysToScroll.setValue((Integer) newValue);
				updateWidgetPreview(preference, newValue, false);
				return true;
			// Date show is not registered in this class. Toggling it enables or disables both the
			// week-number checkbox and the activity-held click-on-date preference; each is
			// null-checked because it may not exist yet.
			case "appwidget_date_show":
				mWidgetProperties.setDateShow((Boolean) newValue);
				updateWidgetPreview(preference, newValue, false);
				if (mPrefShowWeekNumbers != null) {
					mPrefShowWeekNumbers.setEnabled((Boolean) newValue);
				}
				if (mActivity.mPrefClickOnDateStarts != null) {
					mActivity.mPrefClickOnDateStarts.setEnabled((Boolean) newValue);
				}
				return true;
			// Keys not handled here, such as the shared grid settings, go to the parent handler.
			default:
				return super.onPreferenceChange(preference, newValue);
		}
	}
}
