/*
 * Shows a permission request dialog. The arguments built by createBundle name a permission group,
 * a rationale text, and whether to point the user to system settings. onCreate reads those
 * arguments and wires the buttons, and getContentView then fills an icon, a title and a
 * description from them. The positive button either opens the app's settings screen and ends the
 * host activity as cancelled, or ends it as OK and hands back the activity's own intent. The
 * negative button ends it as cancelled.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;

import java.util.Arrays;

public class PermissionDialogFragment extends BaseDialogFragment {

    private boolean mSystemSettings;
    private String[] mPermissionGroup;
    private String mRationale;

    /**
     * Creates a bundle for a PermissionDialogFragment
     *
     * @param permission String[] the permissions to be listed
     * @param rationale String the rationale to show
     * @param systemSettings boolean if a SYSTEM Settings link should be shown
     *
     * @return Intent.getExtras() of an intent of PermissionDialogFragment
     */
    public static Bundle createBundle(String[] permission, String rationale, boolean systemSettings) {
        // The three keys here must match the ones read back in onCreate; a key spelled differently
        // would leave its field at its default of null or false.
        Bundle bundle = new Bundle();
        bundle.putStringArray("dialog.intent.extras.permission.group", permission);
        bundle.putString("dialog.intent.extras.rationale", rationale);
        bundle.putBoolean("dialog.intent.extras.system.settings", systemSettings);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must be a DialogActivity, because the cast fails for any other activity. The
        // button handlers, callFinish and finish all go through this reference.
        mActivity = (DialogActivity) getActivity();

        // Keeps this fragment object, with its parsed fields, across configuration changes instead
        // of creating a new one.
        setRetainInstance(true);

        Bundle extras = getArguments();
        // Without arguments the group and rationale stay null and the settings flag stays false.
        // The dialog then shows an OK button and no settings hint, and leaves the icon and title
        // as inflated.
        if (extras != null) {
            mPermissionGroup = extras.getStringArray("dialog.intent.extras.permission.group");
            mRationale = extras.getString("dialog.intent.extras.rationale");
            mSystemSettings = extras.getBoolean("dialog.intent.extras.system.settings");
        }

        // The label and the click action both follow mSystemSettings. Settings opens the app's
        // system settings page and then closes as cancelled; OK closes with RESULT_OK.
        setPositiveButton(mSystemSettings ? R.string.settings : R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSystemSettings) {
                    PermissionGroupHelper.openAppSettings(mActivity);
                    callFinish();
                } else {
                    finish();
                }
            }
        });

        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callFinish();
            }
        });

    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_permission, container, false);

        mPositiveButton.setTextColor(ContextCompat.getColor(mActivity, R.color.brand_purple));
        mPositiveButton.setTypeface(mPositiveButton.getTypeface(), Typeface.BOLD);

        IconImageView icon = (IconImageView) view.findViewById(R.id.dialog_permission_group_icon);
        TextView title = (TextView) view.findViewById(R.id.dialog_permission_group_title);
        TextView description = (TextView) view.findViewById(R.id.dialog_permission_group_description);
        LinearLayout systemSettings = (LinearLayout) view.findViewById(R.id.dialog_system_settings);

        // Groups are matched with Arrays.equals, so the array must hold the same permissions in
        // the same order as one of the PermissionGroup constants. An unmatched or null array
        // leaves the icon and title as inflated from the layout.
        if (mPermissionGroup != null) {
            if (Arrays.equals(mPermissionGroup, PermissionGroup.CALENDAR)) {
                icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_event_36dp));
                title.setText(mActivity.getString(R.string.permission_calendar));
            } else if (Arrays.equals(mPermissionGroup, PermissionGroup.CONTACTS)) {
                icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_contacts_36dp));
                title.setText(mActivity.getString(R.string.permission_contacts));
            } else if (Arrays.equals(mPermissionGroup, PermissionGroup.LOCATION)) {
                icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_location_36dp));
                title.setText(mActivity.getString(R.string.permission_location));
            } else if (Arrays.equals(mPermissionGroup, PermissionGroup.STORAGE)) {
                icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_folder_36dp));
                title.setText(mActivity.getString(R.string.permission_storage));
            }
        }

        // A null rationale leaves the description empty.
        description.setText(mRationale);

        // The settings hint block is shown only when the positive button leads to system settings.
        if (mSystemSettings) {
            systemSettings.setVisibility(View.VISIBLE);
        } else {
            systemSettings.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(R.string.permission_allow);
    }

    @Override
    public void callFinish() {
        // Cancelled result with no data; the negative button uses it, and so does the positive
        // button after it opens settings.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    protected void finish() {
        // Returns the activity's own launch intent as the result data, so the caller gets back the
        // extras it started the dialog with.
        mActivity.finish(Activity.RESULT_OK, mActivity.getIntent());
    }
}
