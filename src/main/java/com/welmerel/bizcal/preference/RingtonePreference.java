/*
 * Stores a ringtone URI as a string and shows the ringtone's title as the summary. When the URI is
 * empty or names no ringtone, the summary shows a silent label instead. A click opens a ringtone
 * picker in a SettingsActivity host, unless clicks were switched off with setProcessClicks. The
 * chosen URI returns through onActivityResult.
 */
package com.welmerel.bizcal.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.welmerel.bizcal.ui.dialogs.RingtonePickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.dftsoft.fopz.app.R;

public class RingtonePreference extends BasePreference implements PreferenceManager.OnActivityResultListener {

    public RingtonePreference(Context context) {
        super(context);
    }

    public RingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RingtonePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Holds the current URI. Null or empty means silent.
     */
    String mUri;

    public void setValue(String uri) {
        if (callChangeListener(uri)) {
            mUri = uri;
            persistString(mUri);
            notifyChanged();
        }
    }

    public void setUri(String uri) {
        // Unlike setValue, this neither asks the change listener nor persists. It only replaces
        // the URI and refreshes the shown title.
        mUri = uri;
        setSummary(getRingtoneTitle());
    }

    /**
     * When false, a click still runs the base handling but opens no picker.
     */
    boolean mProcessClicks = true;

    @Override
    protected void onClickPass() {
        super.onClickPass();

        if (mProcessClicks) {
            final Bundle b = RingtonePickerDialogFragment.createBundle(getTitle().toString(), mUri, true);
            ((SettingsActivity) getContext()).callStartActivityForResult(this, RingtonePickerDialogFragment.class, b);
        }
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            setValue(data.getStringExtra("primary_titles"));
            // The summary is refreshed even if the listener rejected the value, so it always
            // reflects mUri as it stands.
            setSummary(getRingtoneTitle());
        }

        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // With nothing stored, getPersistedString("") yields empty, which shows as silent.
        setValue(restoreValue ? getPersistedString("") : (String) defaultValue);
        setSummary(getRingtoneTitle());
    }

    private String getRingtoneTitle() {
        if (!TextUtils.isEmpty(mUri)) {
            // Asks RingtoneManager on every call. A URI it cannot resolve to a ringtone falls back
            // to the silent label.
            Ringtone ringtone = RingtoneManager.getRingtone(getContext(), Uri.parse(mUri));
            if (ringtone != null) {
                return ringtone.getTitle(getContext());
            } else {
                return getContext().getString(R.string.silent);
            }
        } else {
            return getContext().getString(R.string.silent);
        }
    }

    public void setProcessClicks(boolean processClicks) {
        mProcessClicks = processClicks;
    }
}
