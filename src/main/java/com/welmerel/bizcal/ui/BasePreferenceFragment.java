/*
 * Base for preference screens in a BaseActivity: it reports a screen view named after the concrete
 * subclass, removes list dividers, passes some activity results on to the preference that asked
 * for them, and sets themed icons on preferences by key.
 */
package com.welmerel.bizcal.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.util.Util;

public class BasePreferenceFragment extends PreferenceFragment  {

    protected BaseActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The next call reports the runtime subclass's simple name as the screen view, not this
        // base class's name.
        mActivity = (BaseActivity) getActivity();
        ((BizCalApplication) getActivity().getApplication()).sendScreenView(this.getClass().getSimpleName());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Dividers are removed once the view exists; a missing view or list is skipped.
        View v = getView();

        if (v != null) {
            ListView list = (ListView) v.findViewById(android.R.id.list);
            if (list != null) {
                list.setDivider(null);
            }
        }
    }

    // Forwards results to the preference whose key the result intent carries
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request codes of 10000 or more that come with data are routed: the extra named
        // untouched_value_1 gives the preference key, and the result reaches that preference only
        // if it implements OnActivityResultListener. The superclass is called in every case.
        if (requestCode >= 10000 && data != null) {
            String key = data.getStringExtra("untouched_value_1");
            Preference preference = findPreference(key);
            if (preference instanceof PreferenceManager.OnActivityResultListener) {
                ((PreferenceManager.OnActivityResultListener) preference).onActivityResult(requestCode, resultCode, data);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the icon resource, themes it with Util.getThemeDrawable and sets it on the preference;
     * a null key or a key with no matching preference does nothing.
     */
    protected void setPreferenceThemeIcon(String key, int icon) {
        if (key != null) {
            Preference preference = findPreference(key);
            if (preference != null) {
                Drawable drawable = mActivity.getResources().getDrawable(icon);
                drawable = Util.getThemeDrawable(mActivity, drawable);
                preference.setIcon(drawable);
            }
        }
    }
}
