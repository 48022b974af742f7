package com.welmerel.bizcal.ui.content.profragment;

import android.os.Bundle;

import com.welmerel.bizcal.ui.BaseAnalyticsFragment;
import com.welmerel.bizcal.ui.GoProActivity;

/**
 * Base for the pages of GoProActivity. The activity calls init once the billing setup has
 * finished, so prices and purchase states can be shown.
 */
public abstract class BaseGoProFragment extends BaseAnalyticsFragment {

    /**
     * The host must be a GoProActivity, or the cast in onCreate throws.
     */
    protected GoProActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (GoProActivity) getActivity();
    }

    public abstract void init();
}
