/*
 * Builds the general reminder settings screen and keeps it in step with system notification state.
 * onCreate caches the preferences and the app-notification entry's original text, registers
 * listeners, and drops pro-hidden and version-dependent entries. On Lollipop and later it then
 * creates the default channels and runs processAppNotificationSettings, which onResume runs again
 * on return from system screens. onPreferenceChange pushes LED, ringtone and vibration edits into
 * the notification channels through NotificationChannelUtil. processAppNotificationSettings reads
 * the app and reminder-channel state and disables the reminder settings while either is off. In
 * that case it shows the app-notification entry, pointing it at app or channel system settings.
 */
package com.welmerel.bizcal.ui.settings;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.NotificationManagerCompat;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.preference.BasePreference;
import com.welmerel.bizcal.preference.CheckBoxPreference;
import com.welmerel.bizcal.preference.IntListPreference;
import com.welmerel.bizcal.preference.NumberPreference;
import com.welmerel.bizcal.preference.RingtonePreference;
import com.welmerel.bizcal.reminder.alerts.AlertUtils;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class ReminderGeneralPreferences extends BasePreferenceFragment implements Preference.OnPreferenceChangeListener {
    RingtonePreference mRingtone;
    IntListPreference mRepeatSound;
    NumberPreference mRepeatSoundMax;
    CheckBoxPreference mUseLed;
    BasePreference mAppNotification;
    IntListPreference mVibration;
    IntListPreference mVibrationPattern;
    /**
     * The original title and summary are kept so that processAppNotificationSettings can restore
     * them after showing the channel-disabled text.
     */
    private CharSequence mAppNotificationTitle;
    private CharSequence mAppNotificationSummary;

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences_reminder_general);

        mRingtone = (RingtonePreference) findPreference("ringtone");
        mRepeatSound = (IntListPreference) findPreference("repeat_sound");
        mRepeatSoundMax = (NumberPreference) findPreference("repeat_sound_max");
        mUseLed = (CheckBoxPreference) findPreference("use_led");
        mAppNotification = (BasePreference) findPreference("app_notification");
        mAppNotificationTitle = mAppNotification.getTitle();
        mAppNotificationSummary = mAppNotification.getSummary();
        mVibration = (IntListPreference) findPreference("vibration");
        mVibrationPattern = (IntListPreference) findPreference("vibration_length");

        mRingtone.setOnPreferenceChangeListener(this);
        mRepeatSound.setOnPreferenceChangeListener(this);
        mUseLed.setOnPreferenceChangeListener(this);
        // Sets the initial enabled state from the stored value, because the change listener only
        // fires on later edits.
        refreshRepeatSoundMaxState(mRepeatSound.getValue());

        // When pro features are hidden, the vibration entries are removed and get no listener.
        // Otherwise they are wired up so edits reach the channels.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            getPreferenceScreen().removePreference(mVibration);
            getPreferenceScreen().removePreference(mRepeatSound);
            getPreferenceScreen().removePreference(mRepeatSoundMax);
            
            IntListPreference vibrationPattern = (IntListPreference) findPreference("vibration_length");
            getPreferenceScreen().removePreference(vibrationPattern);
        }else {
            mVibration.setOnPreferenceChangeListener(this);
            mVibrationPattern.setOnPreferenceChangeListener(this);
        }

        BasePreference notificationChannel = (BasePreference) findPreference("notification_channel");
        // Channel settings exist only from Android 8; below that the entry is removed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel.setOnPreferenceClickListener(mNotificationChannelClickListener);
        } else {
            getPreferenceScreen().removePreference(notificationChannel);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Channels are created before processAppNotificationSettings reads their ringtone,
            // vibration and importance.
            NotificationChannelUtil.createDefaultNotificationChannels(mActivity, null);
            processAppNotificationSettings();
        } else {
            getPreferenceScreen().removePreference(mAppNotification);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reruns on every return so that changes made in the system notification screens show up
        // here.
        processAppNotificationSettings();
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the new value be saved. The final false rejects any other
        // preference, but every preference registered above is handled before it.
        if (preference == mRepeatSound) {
            refreshRepeatSoundMaxState((Integer) newValue);
            return true;
        }

        if (preference == mUseLed) {
            // update the notification channel
            NotificationChannelUtil.updateAllNotificationChannels(mActivity, (Boolean) newValue, null, null);
            NotificationChannelUtil.updateVibrateWhenSilentNotificationChannel(mActivity, null, (Boolean) newValue);

            // update the setting
            processAppNotificationSettings();
            return true;
        }

        if (preference == mRingtone) {
            NotificationChannelUtil.updateReminderNotificationChannel(mActivity, (String) newValue);
            return true;
        }

        if (preference == mVibration) {
            // List value 0 means vibrate, matching processAppNotificationSettings. When turning
            // vibration on, the pattern comes from the stored vibration length; when turning it
            // off, null is passed.
            boolean doVibrate = (Integer) newValue == 0;
            long[] vibrationPattern = doVibrate ? AlertUtils.getVibrationPattern(Settings.ReminderGeneral.getVibrationLength(mActivity)) : null;
            NotificationChannelUtil.updateAllNotificationChannels(mActivity, null, doVibrate, vibrationPattern);
            return true;
        }
        if (preference == mVibrationPattern) {
            // The new length index is turned into a pattern and applied to every channel and to
            // the vibrate-when-silent channel.
            long[] vibrationPattern = AlertUtils.getVibrationPattern((Integer) newValue);
            NotificationChannelUtil.updateAllNotificationChannels(mActivity, null, null, vibrationPattern);
            NotificationChannelUtil.updateVibrateWhenSilentNotificationChannel(mActivity, vibrationPattern, null);
            return true;
        }
        return false;
    }

    // disable the repeat sound max setting if repeat sound is set to off
    private void refreshRepeatSoundMaxState(int repeatSoundValue) {
        // Value 0 means repeat sound is off, so the maximum count has no effect and is greyed out.
        mRepeatSoundMax.setEnabled(repeatSoundValue != 0);
    }

    private void processAppNotificationSettings() {
        // The ringtone shown is read from the channel rather than from the stored preference.
        mRingtone.setUri(NotificationChannelUtil.getReminderRingtone(mActivity, null));

        // From Android 8 the channel's vibration flag overrides the list. A vibrating channel
        // forces value 0; a silent channel moves 0 to 2. Any other non-zero value is left as it
        // is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean doVibrate = NotificationChannelUtil.getReminderChannelVibrationEnabled(mActivity);
            if (doVibrate && mVibration.getValue() != 0) {
                mVibration.setValue(0);
            } else if (!doVibrate && mVibration.getValue() == 0) {
                mVibration.setValue(2);
            }
        }

        // update the NotificationChannel status
        NotificationChannelUtil.updateNotificationStatus(mActivity);

        boolean isNotificationstatusActive = NotificationManagerCompat.from(mActivity).areNotificationsEnabled();
        String channelId = NotificationChannelUtil.getReminderChannelId(mActivity);
        boolean isNotificationChannelActive = NotificationChannelUtil.isChannelActive(mActivity, channelId);
        // Reminder settings are usable only when app notifications are enabled and the reminder
        // channel is active.
        boolean doDisplaySettings = isNotificationstatusActive && isNotificationChannelActive;

        // Notifications are on but the channel is off, so the entry shows the channel-disabled
        // text and opens channel settings. In every other case it gets its original text and opens
        // app notification settings.
        if (isNotificationstatusActive && !isNotificationChannelActive) {
            mAppNotification.setTitle(R.string.pref_reminder_general_notification_channel_disabled);
            mAppNotification.setSummary(R.string.pref_reminder_general_notification_channel_disabled_summary);
            mAppNotification.setOnPreferenceClickListener(mNotificationChannelClickListener);
        } else {
            mAppNotification.setTitle(mAppNotificationTitle);
            mAppNotification.setSummary(mAppNotificationSummary);
            mAppNotification.setOnPreferenceClickListener(mAppNotificationClickListener);
        }

        // fill the list preference with the current saved value
        IntListPreference notificationMode = (IntListPreference) findPreference("notification_mode");
        notificationMode.setValue(Settings.ReminderGeneral.getNotificationMode(mActivity));

        // enableSetting skips keys already removed from the screen, such as the pro-hidden
        // vibration entries.
        enableSetting("notification_mode", doDisplaySettings);
        enableSetting("vibration", doDisplaySettings);
        enableSetting("vibration_length", doDisplaySettings);
        enableSetting("repeat_sound", doDisplaySettings);
        enableSetting("repeat_sound_max", doDisplaySettings);
        enableSetting("ringtone", doDisplaySettings);
        enableSetting("use_led", doDisplaySettings);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel entry only needs app notifications on, not an active channel.
            findPreference("notification_channel").setEnabled(isNotificationstatusActive);

            int importance = NotificationChannelUtil.getChannelImportance(mActivity, channelId);
            // At IMPORTANCE_LOW or below a channel makes no sound. The ringtone entry therefore
            // shows a warning, and a tap opens channel settings with the entry's own click
            // processing turned off.
            if (doDisplaySettings && importance <= NotificationManager.IMPORTANCE_LOW) {
                mRingtone.setIsWarning(true);
                mRingtone.setSummary(R.string.channel_importance_to_low_for_sound);
                mRingtone.setOnPreferenceClickListener(mNotificationChannelClickListener);
                mRingtone.setProcessClicks(false);
            } else {
                mRingtone.setIsWarning(false);
                mRingtone.setOnPreferenceClickListener(null);
                mRingtone.setProcessClicks(true);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Checking whether the entry is on the screen keeps it from being added twice or
            // removed when absent. It is hidden when everything is active and shown when something
            // is off.
            boolean doShowAppSetting = getPreferenceScreen().findPreference("app_notification") != null;
            if (doDisplaySettings && doShowAppSetting) {
                getPreferenceScreen().removePreference(mAppNotification);
            } else if (!doDisplaySettings && !doShowAppSetting) {
                getPreferenceScreen().addPreference(mAppNotification);
            }
        }
    }

    /**
     * findPreference returns null for entries removed from the screen, so those are skipped.
     */
    private void enableSetting(CharSequence key, boolean enable) {
        Preference setting = findPreference(key);
        if (setting != null) {
            setting.setEnabled(enable);
        }
    }

    /**
     * From Android 8 this opens the app's notification settings page by package extra. Earlier
     * versions open the app details page through a package: URI.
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

    /**
     * Opens the system settings of the reminder channel, whose ID comes from
     * NotificationChannelUtil, for this app's package.
     */
    private Preference.OnPreferenceClickListener mNotificationChannelClickListener = new Preference.OnPreferenceClickListener() {
        @TargetApi(Build.VERSION_CODES.O)
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
            intent.putExtra("android.provider.extra.CHANNEL_ID", NotificationChannelUtil.getReminderChannelId(mActivity));
            intent.putExtra("android.provider.extra.APP_PACKAGE", getContext().getPackageName());
            startActivity(intent);
            return true;
        }
    };
}
