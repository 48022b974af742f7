/*
 * Renders the onboarding list of permission-group rows, one row per entry of a String[][] whose
 * entries must be the PermissionGroup constant arrays themselves. getView inflates a row or reuses
 * one through a ViewHolder. It fills the icon, title and description by matching the entry against
 * those constants, then passes the row and a newly built handler for that group to
 * initPermissionGroup. initPermissionGroup asks the handler for the current grant state and sets
 * the icons, visibility and tap action to match. The list defaults to the calendar group alone and
 * can be replaced with setPermissionGroups.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.CalendarPermissionGroupHandler;
import com.welmerel.bizcal.permissions.ContactsPermissionGroupHandler;
import com.welmerel.bizcal.permissions.LocationPermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandler;
import com.welmerel.bizcal.permissions.StoragePermissionGroupHandler;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.PermissionDialogFragment;
import com.welmerel.bizcal.ui.permission.PermissionActivity;
import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;

public class OnboardingPermissionsAdapter extends BaseAdapter {

    /**
     * Entries are compared with == in getView and initPermissionGroup, so only the very array
     * instances held by PermissionGroup are recognised; an equal copy matches no group.
     */
    private String[][] mPermissionGroups;
    private LayoutInflater mInflater;
    /**
     * Resource id resolved from the theme's selectableItemBackground and applied to tappable rows
     * so they show touch feedback; granted rows have their background removed instead.
     */
    private int mBackgroundTouchResource;
    private PermissionActivity mActivity;
    private final String mPermissionNecessary;
    private final String mPermissionDescriptionCalendar;

    /**
     * Caches a row's child views in the row's tag so a recycled row skips the findViewById
     * lookups.
     */
    private static class ViewHolder {
        private LinearLayout mLayout;
        private IconImageView mIconPermissionGroup;
        private TextView mTitle;
        private TextView mDescription;
        private IconImageView mIconCheck;
        private IconImageView mIconCancel;
        private Button mPermissionAllowButton;
    }

    public OnboardingPermissionsAdapter(PermissionActivity activity) {
        super();
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);

        TypedValue outValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        mBackgroundTouchResource = outValue.resourceId;
        // Only the calendar group is listed by default, so getCount is 1 and the calendar row
        // shows mPermissionNecessary until a longer array is set.
        mPermissionGroups = new String[][]{
                PermissionGroup.CALENDAR
        };
        // Both strings are read once here because getView and the click listeners reuse them on
        // every bind.
        mPermissionNecessary = mActivity.getString(R.string.permission_necessary);
        mPermissionDescriptionCalendar = mActivity.getString(R.string.permission_calendar_desc_short);

    }

    public int getCount() {
        // A null array counts as an empty list.
        return mPermissionGroups != null ? mPermissionGroups.length : 0;
    }

    /**
     * Indexes straight into the array, so a position past the end throws; a null array gives null.
     */
    public Object getItem(int i) {
        return mPermissionGroups != null ? mPermissionGroups[i] : null;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds row i, resetting content and state on every call because a recycled view still holds
     * whatever row it showed before.
     */
    public View getView(int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;

        if (view == null) {
            view = mInflater.inflate(R.layout.comp_permissiongroup_layout, viewGroup, false);

            holder = new ViewHolder();

            holder.mLayout = (LinearLayout) view.findViewById(R.id.permission_group_layout);
            holder.mIconPermissionGroup = (IconImageView) view.findViewById(R.id.permission_group_icon);
            holder.mTitle = (TextView) view.findViewById(R.id.permission_group_title);
            holder.mDescription = (TextView) view.findViewById(R.id.permission_group_description);
            holder.mIconCheck = (IconImageView) view.findViewById(R.id.permission_group_icon_check);
            holder.mIconCancel = (IconImageView) view.findViewById(R.id.permission_group_icon_cancel);
            holder.mPermissionAllowButton = (Button) view.findViewById(R.id.permission_group_allow_button);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The allow button is hidden on every bind; rows act through the click listener on the
        // whole layout instead.
        holder.mPermissionAllowButton.setVisibility(View.GONE);
        // Guards against a position past the current array, for example after setPermissionGroups
        // shrank the list; such a row is returned with the state it already had.
        if (mPermissionGroups != null && mPermissionGroups.length > i) {
            // Each branch tests identity against one constant; an entry matching none of the four
            // leaves the row's views as they were.
            if (mPermissionGroups[i] == PermissionGroup.CALENDAR) {
                holder.mIconPermissionGroup.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_event_36dp));
                holder.mTitle.setText(mActivity.getString(R.string.permission_calendar));
                // With a single group, as in the default calendar-only list where getCount() is 1,
                // the row says the permission is necessary; with two or more groups it gets the
                // short calendar description.
                holder.mDescription.setText(getCount() <= 1 ? mPermissionNecessary : mPermissionDescriptionCalendar);
                // A new handler is built on each bind, and the click listeners set in
                // initPermissionGroup keep this instance.
                initPermissionGroup(holder, new CalendarPermissionGroupHandler(mActivity, mActivity), mPermissionGroups[i]);
            } else if (mPermissionGroups[i] == PermissionGroup.CONTACTS) {
                holder.mIconPermissionGroup.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_contacts_36dp));
                holder.mTitle.setText(mActivity.getString(R.string.permission_contacts));
                holder.mDescription.setText(mActivity.getString(R.string.permission_contacts_desc_short));
                initPermissionGroup(holder, new ContactsPermissionGroupHandler(mActivity, mActivity), mPermissionGroups[i]);
            } else if (mPermissionGroups[i] == PermissionGroup.LOCATION) {
                holder.mIconPermissionGroup.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_location_36dp));
                holder.mTitle.setText(mActivity.getString(R.string.permission_location));
                holder.mDescription.setText(mActivity.getString(R.string.permission_location_desc_short));
                initPermissionGroup(holder, new LocationPermissionGroupHandler(mActivity, mActivity), mPermissionGroups[i]);
            } else if (mPermissionGroups[i] == PermissionGroup.STORAGE) {
                holder.mIconPermissionGroup.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_folder_36dp));
                holder.mTitle.setText(mActivity.getString(R.string.permission_storage));
                holder.mDescription.setText(mActivity.getString(R.string.permission_storage_desc_short));
                initPermissionGroup(holder, new StoragePermissionGroupHandler(mActivity, mActivity), mPermissionGroups[i]);
            }
        }
        return view;
    }

    /**
     * Chooses one of three row states from the handler: granted; denied with no rationale to show,
     * treated as permanent; or denied while an explanation can still be shown before asking again.
     */
    private void initPermissionGroup(final ViewHolder holder, final PermissionGroupHandler permissionGroupHandler, final String[] permissionGroup) {
        // permission granted
        if (permissionGroupHandler.hasPermission()) {
            holder.mIconCheck.setVisibility(View.VISIBLE);
            holder.mIconCancel.setVisibility(View.GONE);
            // A granted row hides its description and loses touch feedback, leaving only the check
            // icon.
            holder.mDescription.setVisibility(View.GONE);
            holder.mLayout.setClickable(false);
            holder.mLayout.setBackground(null);
        } else {
            boolean hasPermissionDeniedAndStillErroneous = !permissionGroupHandler.shouldShowPermissionRationale();
            // For calendar the stored "denied and do not show again" setting must also be true, so
            // for that group the missing rationale alone does not put the row in the
            // permanent-denial state.
            if (permissionGroup == PermissionGroup.CALENDAR) {
                hasPermissionDeniedAndStillErroneous = hasPermissionDeniedAndStillErroneous && SettingsHelper.Setup.getCalendarPermissionDeniedAndDoNotShownAgain(mActivity);
            }

            // permission denied permanently, show permission dialog
            if (hasPermissionDeniedAndStillErroneous) {
                holder.mIconCheck.setVisibility(View.GONE);
                holder.mIconCancel.setVisibility(View.VISIBLE);
                holder.mDescription.setVisibility(View.GONE);
                holder.mLayout.setClickable(true);
                holder.mLayout.setBackgroundResource(mBackgroundTouchResource);
                holder.mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Non-calendar groups pass the description already bound to the row, even
                        // though it is hidden in this state. Calendar always passes the short
                        // calendar description, because its row text may be mPermissionNecessary.
                        String description = holder.mDescription.getText().toString();
                        description = permissionGroup == PermissionGroup.CALENDAR ? mPermissionDescriptionCalendar : description;
                        Bundle dialogBundle = PermissionDialogFragment.createBundle(permissionGroup, description, true);

                        // open permission dialog
                        DialogActivity.open(mActivity, 0, PermissionDialogFragment.class, dialogBundle);
                    }
                });
            }
            // permission denied and should show education
            else {
                // Education state: the description stays visible to explain the request, and a tap
                // hands off to the handler to ask again.
                holder.mIconCheck.setVisibility(View.GONE);
                holder.mIconCancel.setVisibility(View.GONE);
                holder.mDescription.setVisibility(View.VISIBLE);
                holder.mLayout.setClickable(true);
                holder.mLayout.setBackgroundResource(mBackgroundTouchResource);
                holder.mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        permissionGroupHandler.requestPermissionAfterEducation();
                    }
                });
            }
        }
    }

    public String[][] getPermissionGroups() {
        return mPermissionGroups;
    }

    /**
     * Only replaces the reference and does not call notifyDataSetChanged, so the caller must
     * refresh the list for the change to appear.
     */
    public void setPermissionGroups(String[][] permissionGroups) {
        mPermissionGroups = permissionGroups;
    }

}
