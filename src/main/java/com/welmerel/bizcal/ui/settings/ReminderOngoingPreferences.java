/*
 * Builds the ongoing-notification settings screen: an enable checkbox, two "use app" selectors
 * that gate the calendar and task-list multi-selects, and an entry leading to system notification
 * settings. onCreate caches the preferences and the entry's original text, sets the initial
 * enabled states, and fills the multi-selects through Util. It hides pro-hidden selectors and, on
 * Lollipop and later, creates the default channels and calls processAppNotificationSettings, which
 * onResume runs again. That method checks app notifications and the "channel_ongoing_reminders"
 * channel and disables each listed setting while either is off. onPreferenceChange keeps the
 * multi-selects' enabled state and summaries current, and refreshes the ongoing notification when
 * the checkbox changes.
 */
package com.welmerel.bizcal.ui.settings;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NotificationManagerCompat;

import com.welmerel.bizcal.preference.BasePreference;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.reminder.ongoingnotification.OngoingNotificationService;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.Set;

public class ReminderOngoingPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    private MultiSelectListPreference mCalendars;
    private CheckBoxPreference mIsActivated;
    private MultiSelectListPreference mTasklists;
    private IntListPreference mUseAppTasklists;
    private IntListPreference mUseAppCalendars;
    private BasePreference mAppNotification;
    /**
     * Original text kept so it can be restored after the channel-disabled text has been shown.
     */
    private CharSequence mAppNotificationTitle;
    private CharSequence mAppNotificationSummary;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_reminder_ongoing);

        mAppNotification = (BasePreference)findPreference("ongoing_app_notification");
        mAppNotificationTitle = mAppNotification.getTitle();
        mAppNotificationSummary = mAppNotification.getSummary();
        mUseAppCalendars = (IntListPreference) findPreference("use_app_calendars");
        mCalendars = (MultiSelectListPreference) findPreference("ongoing_calendars");
        mUseAppTasklists = (IntListPreference) findPreference("use_app_tasklists");
        mTasklists = (MultiSelectListPreference) findPreference("ongoing_tasklists");
        mIsActivated = (CheckBoxPreference) findPreference("is_enabled");

        // A selector value of 0 disables its list; any other value enables it. The listener
        // applies the same rule on later edits.
        mCalendars.setEnabled(mUseAppCalendars.getValue() != 0);
        mTasklists.setEnabled(mUseAppTasklists.getValue() != 0);

        mIsActivated.setOnPreferenceChangeListener(this);
        mUseAppCalendars.setOnPreferenceChangeListener(this);
        mCalendars.setOnPreferenceChangeListener(this);
        mUseAppTasklists.setOnPreferenceChangeListener(this);
        mTasklists.setOnPreferenceChangeListener(this);

        // Fills both multi-selects through Util before they are shown.
        Util.setActivatedCalendars(getActivity(), mCalendars);
        Util.setActivatedTaskLists(getActivity(), mTasklists);

        if (StoreUtil.hideNotActivatedProFeatures()) {
            getPreferenceScreen().removePreference(mUseAppCalendars);
            getPreferenceScreen().removePreference(mCalendars);
            getPreferenceScreen().removePreference(mUseAppTasklists);
            getPreferenceScreen().removePreference(mTasklists);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NotificationChannelUtil.createDefaultNotificationChannels(mActivity, null);
            processAppNotificationSettings();
        } else {
            getPreferenceScreen().removePreference(mAppNotification);
        }
    }

    private void processAppNotificationSettings() {
        // onResume calls this on every version, so the version check lives inside and earlier
        // versions do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean doShowAppSetting = getPreferenceScreen().findPreference("ongoing_app_notification") != null;

            boolean isNotificationstatusActive = NotificationManagerCompat.from(mActivity).areNotificationsEnabled();
            // Both app notifications and the ongoing channel must be on.
            boolean doDisplaySettings = isNotificationstatusActive && NotificationChannelUtil.isChannelActive(mActivity, "channel_ongoing_reminders");

            // This is the channel-off case while app notifications are on, so the entry shows the
            // disabled text and leads to channel settings.
            if (isNotificationstatusActive && !doDisplaySettings) {
                mAppNotification.setTitle(R.string.pref_reminder_general_notification_channel_disabled);
                mAppNotification.setSummary(R.string.pref_reminder_general_notification_channel_disabled_summary);
                mAppNotification.setOnPreferenceClickListener(mNotificationChannelClickListener);
            } else {
                mAppNotification.setTitle(mAppNotificationTitle);
                mAppNotification.setSummary(mAppNotificationSummary);
                mAppNotification.setOnPreferenceClickListener(mAppNotificationClickListener);
            }

            enableSetting("is_enabled", doDisplaySettings);
            enableSetting("go_back_minutes", doDisplaySettings);
            enableSetting("go_forward_minutes", doDisplaySettings);
            // Combined with the selector value so that a refresh does not re-enable a list its
            // selector has turned off.
            enableSetting("ongoing_calendars", doDisplaySettings && mUseAppCalendars.getValue() != 0);
            enableSetting("ongoing_tasklists", doDisplaySettings && mUseAppTasklists.getValue() != 0);
            enableSetting("show_all_day_events", doDisplaySettings);
            enableSetting("show_if_empty", doDisplaySettings);
            enableSetting("use_app_calendars", doDisplaySettings);
            enableSetting("use_app_tasklists", doDisplaySettings);

            // Presence on the screen is checked first, so the entry is added or removed only once.
            if (doDisplaySettings && doShowAppSetting) {
                getPreferenceScreen().removePreference(mAppNotification);
            } else if (!doDisplaySettings && !doShowAppSetting) {
                getPreferenceScreen().addPreference(mAppNotification);
            }
        }
    }

    /**
     * Entries removed for hidden pro features return null and are skipped.
     */
    private void enableSetting(CharSequence key, boolean enable) {
        Preference setting = findPreference(key);
        if (setting != null) {
            setting.setEnabled(enable);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (mUseAppCalendars == preference) {
            mCalendars.setEnabled((int) newValue != 0);
            return true;
        }
        if (mCalendars == preference) {
            // The summary uses the size of the incoming selection, because the new set has not
            // been stored yet.
            Util.setCalendarSummary(getActivity(), mCalendars, ((Set<String>) newValue).size());
            return true;
        }
        if (mUseAppTasklists == preference) {
            mTasklists.setEnabled((int) newValue != 0);
            return true;
        }
        if (mTasklists == preference) {
            Util.setTasklistSummary(getActivity(), mTasklists, ((Set<String>) newValue).size());
            return true;
        }
        if (mIsActivated == preference) {
            // The checkbox is set directly before the ongoing notification is refreshed with an
            // empty Intent. false is returned so the framework's own change step is not applied on
            // top.
            mIsActivated.setChecked((boolean) newValue);
            OngoingNotificationService.updateOngoingNotification(getActivity(), new Intent());
            return false;
        }
        // Not reached for the five preferences registered in onCreate.
        return false;
    }

    /**
     * From Android 8 this opens the app notification settings by package extra; before that it
     * opens app details through a package: URI.
     */
    private Preference.OnPreferenceClickListener mAppNotificationClickListener = new Preference.OnPreferenceClickListener() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // for Android 8 and above
                intent = new Intent("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
            } else {
                Uri packageUri = new Uri.Builder().scheme("package")
                        .opaquePart(mActivity.getPackageName()).build();
                intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                intent.setData(packageUri);
            }
            startActivity(intent);
            return true;
        }
    };

    private Preference.OnPreferenceClickListener mNotificationChannelClickListener = new Preference.OnPreferenceClickListener() {
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
            // Same channel ID that processAppNotificationSettings checks for activity.
            intent.putExtra("android.provider.extra.CHANNEL_ID", "channel_ongoing_reminders");
            intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
            startActivity(intent);
            return true;
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reruns on every return so that changes made in system settings show up here.
        processAppNotificationSettings();
    }
}
