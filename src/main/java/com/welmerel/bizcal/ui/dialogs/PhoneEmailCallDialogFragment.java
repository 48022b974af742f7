/*
 * A list picker dialog whose title resource also chooses the action. When OK closes it with
 * exactly one entry selected, that entry is dialed if the title is the dial-number string, or used
 * as an email address if the title is the send-email string, before the base class finishes.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;

import com.welmerel.bizcal.util.IntentUtil;
import com.dftsoft.fopz.app.R;

public class PhoneEmailCallDialogFragment extends ListPickerDialogFragment {

    private int mTitleResId;

    public static Bundle createBundle(int titleResId, String[] elements) {
        Bundle bundle = new Bundle();
        bundle.putInt("title.resource.id", titleResId);
        bundle.putStringArray("primary_titles", elements);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments mTitleResId stays 0, so finish never launches an intent.
        Bundle extras = getArguments();
        if (extras != null) {
            mTitleResId = extras.getInt("title.resource.id");
        }
    }

    @Override
    public String getTitle(Resources resources) {
        // Reads the id again from the arguments; when there are none, the title is empty.
        if (getArguments() != null) {
            return mActivity.getString(getArguments().getInt("title.resource.id"));
        }
        return "";
    }

    @Override
    public void finish(int resultCode) {
        int[] positions = mAdapter.getSelectedPositions();
        // No selection, several selections or a result other than OK skip the launch; super.finish
        // still runs in every case.
        if (resultCode == Activity.RESULT_OK && positions.length == 1) {
            String number = mAdapter.getItem(positions[0]);
            if (mTitleResId == R.string.dial_number) {
                mActivity.startActivity(IntentUtil.getIntentCall(number));
            } else if (mTitleResId == R.string.send_email) {
                mActivity.startActivity(IntentUtil.getIntentEmail(number));
            }
        }

        super.finish(resultCode);
    }
}
