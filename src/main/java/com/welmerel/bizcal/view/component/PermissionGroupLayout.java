/*
 * Shows one runtime-permission group as a row whose look follows the group's permission state.
 * init inflates the row, binds its views and reads a group name from the layout attributes; that
 * name picks which one of four handler fields is created and which icon, title, description and
 * permission array are shown. refresh() asks that handler whether the permission is held and
 * passes the answer to refresh(boolean), which switches the row between a granted, a refused and
 * an explaining state and wires the matching click action. refresh() can be called again at any
 * time to bring the row up to date.
 */
package com.welmerel.bizcal.view.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.permissions.CalendarPermissionGroupHandler;
import com.welmerel.bizcal.permissions.ContactsPermissionGroupHandler;
import com.welmerel.bizcal.permissions.LocationPermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.StoragePermissionGroupHandler;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.PermissionDialogFragment;
import com.welmerel.bizcal.ui.permission.PermissionWhiteActivity;
import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;

public class PermissionGroupLayout extends LinearLayout {

    /**
     * Host activity, set only when the view lives inside a PermissionWhiteActivity; it is also
     * used to build the handlers and to open the dialog.
     */
    private PermissionWhiteActivity mActivity;

    /**
     * Theme's selectableItemBackground resource, resolved once in init and applied only in the
     * refused state, so the row shows touch feedback only when it can be tapped.
     */
    private int mBackgroundTouchResource;

    @BindView(R.id.permission_group_layout)
    LinearLayout mLayout;
    @BindView(R.id.permission_group_icon)
    IconImageView mIconPermissionGroup;
    @BindView(R.id.permission_group_title)
    TextView mTitle;
    @BindView(R.id.permission_group_description)
    TextView mDescription;
    @BindView(R.id.permission_group_icon_check)
    IconImageView mIconCheck;
    @BindView(R.id.permission_group_icon_cancel)
    IconImageView mIconCancel;
    @BindView(R.id.permission_group_allow_button)
    Button mPermissionAllowButton;

    /**
     * Group name from the first styleable attribute; it is null when there are no attributes, and
     * then refresh() does nothing.
     */
    private String mPermissionGroupName;
    /**
     * Permission array of the chosen group, passed to the dialog opened from the refused state.
     */
    private String[] mPermissionGroup;

    /**
     * At most one of these four handlers is non-null, chosen by the group name; every method below
     * walks them in the same order and uses the first one that is set.
     */
    private CalendarPermissionGroupHandler mCalendarPermissionGroupHandler;
    private ContactsPermissionGroupHandler mContactsPermissionGroupHandler;
    private LocationPermissionGroupHandler mLocationPermissionGroupHandler;
    private StoragePermissionGroupHandler mStoragePermissionGroupHandler;

    public PermissionGroupLayout(Context context) {
        super(context);
        init(context, null);
    }

    public PermissionGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PermissionGroupLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public PermissionGroupLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Sets the view up only when the context is a PermissionWhiteActivity; in any other context
     * nothing is inflated and the bound view fields stay null, so refresh(boolean) must not be
     * called there.
     */
    private void init(Context context, AttributeSet attrs) {
        if (!(context instanceof PermissionWhiteActivity)) {
            return;
        }
        mActivity = (PermissionWhiteActivity) context;
        // Inflates with this as the parent and attaches the result, so ButterKnife.bind(this)
        // below can find the child views by id; binding before inflating would find none of them.
        LayoutInflater.from(getContext()).inflate(R.layout.comp_permissiongroup_layout, this, true);
        ButterKnife.bind(this);

        TypedValue outValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
        mBackgroundTouchResource = outValue.resourceId;

        mTitle.setTypeface(Typeface.createFromAsset(context.getAssets(), "Roboto-Medium.ttf"));
        mDescription.setTypeface(Typeface.createFromAsset(context.getAssets(), "RobotoCondensed-Light.ttf"));

        if (attrs != null) {
            // TypedArray instances are pooled, so the value is read first and the array is
            // recycled right after.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PermissionGroupLayout);
            mPermissionGroupName = a.getString(0);
            a.recycle();
            // Only the four names below are recognised; any other value leaves every handler null,
            // so refresh() treats the group as not granted and not cancelled and shows the
            // explaining state.
            if (mPermissionGroupName != null) {
                switch (mPermissionGroupName) {
                    case "Calendar":
                        mCalendarPermissionGroupHandler = new CalendarPermissionGroupHandler(mActivity, mActivity);
                        mIconPermissionGroup.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_event_36dp));
                        mTitle.setText(context.getString(R.string.permission_calendar));
                        mDescription.setText(context.getString(R.string.permission_calendar_desc_short));
                        mPermissionGroup = PermissionGroup.CALENDAR;
                        break;
                    case "Contacts":
                        mContactsPermissionGroupHandler = new ContactsPermissionGroupHandler(mActivity, mActivity);
                        mIconPermissionGroup.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_contacts_36dp));
                        mTitle.setText(context.getString(R.string.permission_contacts));
                        mDescription.setText(context.getString(R.string.permission_contacts_desc_short));
                        mPermissionGroup = PermissionGroup.CONTACTS;
                        break;
                    case "Location":
                        mLocationPermissionGroupHandler = new LocationPermissionGroupHandler(mActivity, mActivity);
                        mIconPermissionGroup.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_location_36dp));
                        mTitle.setText(context.getString(R.string.permission_location));
                        mDescription.setText(context.getString(R.string.permission_location_desc_short));
                        mPermissionGroup = PermissionGroup.LOCATION;
                        break;
                    case "Storage":
                        mStoragePermissionGroupHandler = new StoragePermissionGroupHandler(mActivity, mActivity);
                        mIconPermissionGroup.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_folder_36dp));
                        mTitle.setText(context.getString(R.string.permission_storage));
                        mDescription.setText(context.getString(R.string.permission_storage_desc_short));
                        mPermissionGroup = PermissionGroup.STORAGE;
                        break;
                }
                // Sets the initial state only after the handler exists, since refresh() depends on
                // it.
                refresh();
            }
        }
    }

    /**
     * Asks the configured handler whether its permission is granted; with no group name it returns
     * before touching any view. Example: a Storage row whose permission is held gets granted =
     * true and shows the checkmark.
     */
    public void refresh() {
        boolean granted = false;
        if (mPermissionGroupName == null) return;

        if (mCalendarPermissionGroupHandler != null) {
            granted = mCalendarPermissionGroupHandler.hasPermission();
        } else if (mContactsPermissionGroupHandler != null) {
            granted = mContactsPermissionGroupHandler.hasPermission();
        } else if (mLocationPermissionGroupHandler != null) {
            granted = mLocationPermissionGroupHandler.hasPermission();
        } else if (mStoragePermissionGroupHandler != null) {
            granted = mStoragePermissionGroupHandler.hasPermission();
        }

        refresh(granted);
    }

    /**
     * Applies one of three states. Granted: checkmark only, row not clickable. Not granted and the
     * handler reports no rationale to show: cancel icon, and tapping the row opens the permission
     * dialog. Otherwise: description plus an Allow button that asks the handler to request the
     * permission.
     */
    public void refresh(boolean granted) {
        if (granted) {
            // checkmark
            mIconCheck.setVisibility(VISIBLE);
            mIconCancel.setVisibility(GONE);
            mDescription.setVisibility(GONE);
            mPermissionAllowButton.setVisibility(GONE);
            mLayout.setClickable(false);
            // Removes the touch background, so a row that cannot be tapped gives no tap feedback.
            mLayout.setBackground(null);
        } else {
            boolean cancel = false;

            // cancel becomes true when the handler says no rationale should be shown; with no
            // handler it stays false.
            if (mCalendarPermissionGroupHandler != null) {
                cancel = !mCalendarPermissionGroupHandler.shouldShowPermissionRationale();
            } else if (mContactsPermissionGroupHandler != null) {
                cancel = !mContactsPermissionGroupHandler.shouldShowPermissionRationale();
            } else if (mLocationPermissionGroupHandler != null) {
                cancel = !mLocationPermissionGroupHandler.shouldShowPermissionRationale();
            } else if (mStoragePermissionGroupHandler != null) {
                cancel = !mStoragePermissionGroupHandler.shouldShowPermissionRationale();
            }

            if (cancel) {
                // cancel
                mIconCheck.setVisibility(GONE);
                mIconCancel.setVisibility(VISIBLE);
                mDescription.setVisibility(GONE);
                mPermissionAllowButton.setVisibility(GONE);
                mLayout.setClickable(true);
                mLayout.setBackgroundResource(mBackgroundTouchResource);
                mLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the group's permissions and the description text to the dialog
                        // through a bundle; the text is still set even though its view is hidden
                        // in this state.
                        Bundle bundle = PermissionDialogFragment.createBundle(mPermissionGroup, mDescription.getText().toString(), true);
                        // Opens the dialog fragment inside DialogActivity, started from the
                        // activity captured in init.
                        DialogActivity.open(mActivity, 0, PermissionDialogFragment.class, bundle);
                    }
                });
            } else {
                // description
                mIconCheck.setVisibility(GONE);
                mIconCancel.setVisibility(GONE);
                mDescription.setVisibility(VISIBLE);
                mPermissionAllowButton.setVisibility(VISIBLE);
                // A new listener replaces the previous one on each refresh, so repeated calls do
                // not stack actions.
                mPermissionAllowButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mCalendarPermissionGroupHandler != null) {
                            mCalendarPermissionGroupHandler.requestPermissionAfterEducation();
                        } else if (mContactsPermissionGroupHandler != null) {
                            mContactsPermissionGroupHandler.requestPermissionAfterEducation();
                        } else if (mLocationPermissionGroupHandler != null) {
                            mLocationPermissionGroupHandler.requestPermissionAfterEducation();
                        } else if (mStoragePermissionGroupHandler != null) {
                            mStoragePermissionGroupHandler.requestPermissionAfterEducation();
                        }
                    }
                });
                // In this state only the button reacts to taps; the row itself is made
                // non-clickable and loses its touch background.
                mLayout.setClickable(false);
                mLayout.setBackground(null);
            }
        }
        // Redraws and re-measures the row, since child views switching between VISIBLE and GONE
        // change its height.
        mLayout.invalidate();
        mLayout.requestLayout();
    }
}
