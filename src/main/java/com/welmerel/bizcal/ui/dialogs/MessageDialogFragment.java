package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.dftsoft.fopz.app.R;

/**
 * Shows a message with a positive and an optional negative button. The result is RESULT_OK with
 * "choice" true for the positive and false for the negative button.
 */
public class MessageDialogFragment extends BaseDialogFragment {

    /**
     * A null negative text shows no negative button.
     */
    public static Bundle createBundle(String title, String message, String positive, String negative) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        bundle.putString("positive", positive);
        bundle.putString("negative", negative);
        return bundle;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_message, container, false);
        TextView message = (TextView) view.findViewById(R.id.dialog_message_text);
        message.setText(getArguments().getString("message", ""));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPositiveButton(getArguments().getString("positive"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });

        String negative = getArguments().getString("negative");
        if (negative != null) {
            setNegativeButton(negative, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(false);
                }
            });
        }
    }

    @Override
    public String getTitle(Resources resources) {
        return getArguments().getString("title", "");
    }

    /**
     * Dismissing the start page cancels the activity with no data; a pushed page reports false.
     */
    @Override
    public void callFinish() {
        if (getTag() != null && getTag().equals(mActivity.getStartFragment())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish(false);
        }
    }

    public void finish(boolean choice) {
        Intent data = new Intent();
        data.putExtra("choice", choice);
        mActivity.finish(Activity.RESULT_OK, data);
    }
}
