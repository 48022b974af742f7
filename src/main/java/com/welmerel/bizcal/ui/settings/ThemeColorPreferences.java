package com.welmerel.bizcal.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.preference.ColorPreference;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ThemeColorPreferencePreviewDialogFragment;
import com.welmerel.bizcal.util.ThemeUtil;

/**
 * Theme and the day colours of the current theme. The theme row opens the preview grid; the theme
 * picked there is stored, and SettingsActivity restarts in it when it resumes
 * (BaseActivity.restartIfNeeded). The colour rows are declared with the keys of the Dark theme and
 * take the keys of the current theme here ("monday_color_blue_sky"), as Settings.Themecolor reads
 * them.
 */
public class ThemeColorPreferences extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {

    private static final int REQUEST_CODE_THEME = 3300;

    /**
     * Key part of each theme id, 0 to 21, in the order of Settings.Themecolor.
     */
    private static final String[] THEME_KEY_PARTS = {"light", "dark", "white", "full_dark", "blue_diamond",
            "dark_blue_diamond", "cyan", "dark_cyan", "violet_bloom", "dark_violet_bloom", "light_red", "dark_red",
            "mother_nature", "dark_mother_nature", "warm_sunset", "dark_warm_sunset", "grey", "dark_grey",
            "strawberry_cake", "pink_lady", "blue_sky", "caramel_coffee"};

    /**
     * Style of each theme id, in the order of THEME_KEY_PARTS.
     */
    private static final int[] THEME_STYLES = {R.style.Theme_BizCal, R.style.Theme_BizCal_Dark,
            R.style.Theme_BizCal_White, R.style.Theme_BizCal_FullDark, R.style.Theme_BizCal_BlueDiamond,
            R.style.Theme_BizCal_DarkBlueDiamond, R.style.Theme_BizCal_Cyan, R.style.Theme_BizCal_DarkCyan,
            R.style.Theme_BizCal_VioletBloom, R.style.Theme_BizCal_DarkVioletBloom, R.style.Theme_BizCal_LightRed,
            R.style.Theme_BizCal_DarkRed, R.style.Theme_BizCal_MotherNature, R.style.Theme_BizCal_DarkMotherNature,
            R.style.Theme_BizCal_WarmSunset, R.style.Theme_BizCal_DarkWarmSunset, R.style.Theme_BizCal_Grey,
            R.style.Theme_BizCal_DarkGrey, R.style.Theme_BizCal_StrawberryCake, R.style.Theme_BizCal_PinkLady,
            R.style.Theme_BizCal_BlueSky, R.style.Theme_BizCal_CaramelCoffee};

    /**
     * The style an activity takes for the theme id; an unknown id gets the Light style.
     */
    public static int getSelectedTheme(int theme) {
        return THEME_STYLES[theme >= 0 && theme < THEME_STYLES.length ? theme : 0];
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_theme_colors);

        findPreference("theme").setOnPreferenceClickListener(this);

        int theme = Settings.Themecolor.getTheme(mActivity);
        String themeKeyPart = THEME_KEY_PARTS[theme >= 0 && theme < THEME_KEY_PARTS.length ? theme : 0];
        int[] currentColors = {SettingsHelper.Themecolor.getTodayColor(mActivity),
                SettingsHelper.Themecolor.getMondayColor(mActivity),
                SettingsHelper.Themecolor.getTuesdayColor(mActivity),
                SettingsHelper.Themecolor.getWednesdayColor(mActivity),
                SettingsHelper.Themecolor.getThursdayColor(mActivity),
                SettingsHelper.Themecolor.getFridayColor(mActivity),
                SettingsHelper.Themecolor.getSaturdayColor(mActivity),
                SettingsHelper.Themecolor.getSundayColor(mActivity),
                ThemeUtil.getLastNextMonthColor(mActivity, theme)};

        // The rows follow the order of currentColors; each takes the key of the current theme
        // and shows the colour Settings reads under it.
        PreferenceCategory colors = (PreferenceCategory) findPreference("theme_day_colors");
        for (int i = 0; i < colors.getPreferenceCount() && i < currentColors.length; i++) {
            ColorPreference preference = (ColorPreference) colors.getPreference(i);
            String key = preference.getKey();
            preference.setKey(key.substring(0, key.length() - "dark".length()) + themeKeyPart);
            preference.setValue(currentColors[i]);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        DialogActivity.open(this, REQUEST_CODE_THEME, ThemeColorPreferencePreviewDialogFragment.class, null);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_THEME) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Settings.Themecolor.setTheme(mActivity, data.getIntExtra("selected_theme", Settings.Themecolor.getTheme(mActivity)));
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
