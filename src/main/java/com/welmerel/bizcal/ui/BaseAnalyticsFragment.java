/*
 * Reports a screen view named after the concrete fragment's simple class name on each onCreate,
 * but only when the host activity's application is a BizCalApplication.
 */
package com.welmerel.bizcal.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welmerel.bizcal.BizCalApplication;

public class BaseAnalyticsFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null && getActivity().getApplication() != null
            && getActivity().getApplication() instanceof BizCalApplication) {
            ((BizCalApplication) getActivity().getApplication()).sendScreenView(getClass().getSimpleName());
        }
    }

}
