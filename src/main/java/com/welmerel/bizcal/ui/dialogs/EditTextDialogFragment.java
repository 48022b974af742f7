/*
 * A dialog page with one text field. getContentView inflates the field and fills it from the
 * "text" argument only on a fresh start, so a recreated page keeps what it restored. OK calls
 * finish, which returns the field's text; Cancel and callFinish return RESULT_CANCELED with no
 * data. The title comes from the "title" argument.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.dftsoft.fopz.app.R;

/**
 * One text field, prefilled with the "text" argument. OK returns the entered text as "text".
 */
public class EditTextDialogFragment extends BaseDialogFragment {

    protected EditText mEditText;

    /**
     * A null text starts with an empty field.
     */
    public static Bundle createBundle(String title, String text) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("text", text);
        return bundle;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_edit_text, container, false);
        mEditText = (EditText) view.findViewById(R.id.dialog_edit_text);
        // The prefill runs only when there is no saved state, so recreating the page does not
        // overwrite the text with the argument again.
        if (savedInstanceState == null) {
            String text = getArguments().getString("text", null);
            if (text != null) {
                mEditText.setText(text);
                // Puts the cursor after the last character; for "Memo" the selection is set to 4.
                mEditText.setSelection(text.length());
            }
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel takes the same path as the back key, which DialogActivity sends to
                // callFinish.
                callFinish();
            }
        });
    }

    @Override
    public String getTitle(Resources resources) {
        return getArguments().getString("title", "");
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    public void finish() {
        Intent data = new Intent();
        // The extra is never null: an empty field returns "".
        data.putExtra("text", mEditText.getText().toString());
        mActivity.finish(Activity.RESULT_OK, data);
    }
}
