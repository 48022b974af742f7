package com.welmerel.bizcal.data.settings;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A settings backup, written to JSON the way ImportExportSettings writes it and restored on a
 * device with cleared preferences, brings back the user's settings but not the pro status.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsModelTest {

    @Test
    public void backupRestoresSettingsButNotProStatus() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Time.setWeekStartDay(context, 2);
        Settings.Themecolor.setMondayColorDark(context, 0xFF123456);
        SettingsHelper.ProStatus.setForceProStatus(context, true);

        SettingsModel backup = new SettingsModel();
        backup.loadFromPreferences(context);
        String json = new Gson().toJson(backup);

        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        new Gson().fromJson(json, SettingsModel.class).writeToPreferences(context);

        assertEquals(2, Settings.Time.getWeekStartDay(context));
        assertEquals(0xFF123456, Settings.Themecolor.getMondayColorDark(context));
        assertEquals(60, Settings.EventDefaults.getStandardEventTime(context));
        assertFalse(SettingsHelper.ProStatus.getForceProStatus(context));
    }
}
