/*
 * Builds the body of a place-entry dialog. It inflates the layout, makes the delayed auto-complete
 * field the dialog's edit text, attaches a place-suggestion adapter chosen by a setting, and on
 * first creation fills the field from the "text" argument.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.content.LocationAdapter;
import com.welmerel.bizcal.ui.content.LocationAdapterGoogle;
import com.welmerel.bizcal.ui.content.LocationAdapterTomTom;
import com.welmerel.bizcal.view.DelayedAutoCompleteTextView;
import com.dftsoft.fopz.app.R;

/**
 * A place entered by hand, with place suggestions while typing. OK returns it as "text".
 */
public class LocationDialogFragment extends EditTextDialogFragment {

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_location, container, false);
        DelayedAutoCompleteTextView location = (DelayedAutoCompleteTextView) view.findViewById(R.id.dialog_location_text);
        // mEditText is given the suggestion field itself, so whatever the inherited code does with
        // mEditText acts on this view.
        mEditText = location;

        // Mode 1 offers places from the places service only.
        LocationAdapter adapter = SettingsHelper.Setup.getUseGoogleAutocomplete(mActivity)
                ? new LocationAdapterGoogle(mActivity, 1)
                : new LocationAdapterTomTom(mActivity, 1);
        location.setAdapter(adapter);

        // Only on first creation; a recreated dialog skips the argument, so text typed since then
        // is not replaced by it.
        if (savedInstanceState == null) {
            String text = getArguments().getString("text", null);
            if (text != null) {
                location.setText(text);
                // Puts the caret after the last character, e.g. at 7 for "Main St", so typing
                // continues at the end.
                location.setSelection(text.length());
            }
        }
        return view;
    }
}
