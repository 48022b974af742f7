/*
 * Connects PermissionGroupLayout's annotated fields to the views of its inflated layout and
 * disconnects them again. ButterKnife.bind in PermissionGroupLayout.init runs this constructor
 * with the layout as both target and view source; unbind() later nulls every field and can run
 * only once per binding.
 */
package com.welmerel.bizcal.view.component;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;

public class PermissionGroupLayout_ViewBinding implements Unbinder {
    private PermissionGroupLayout target;

    public PermissionGroupLayout_ViewBinding(PermissionGroupLayout target, View source) {
        this.target = target;

        // Each lookup finds the view by id under source and casts it to the given class; the
        // quoted field name labels the error raised when a required view is missing or has another
        // type.
        target.mLayout = Utils.findRequiredViewAsType(source, R.id.permission_group_layout, "field 'mLayout'", LinearLayout.class);
        target.mIconPermissionGroup = Utils.findRequiredViewAsType(source, R.id.permission_group_icon, "field 'mIconPermissionGroup'", IconImageView.class);
        target.mTitle = Utils.findRequiredViewAsType(source, R.id.permission_group_title, "field 'mTitle'", TextView.class);
        target.mDescription = Utils.findRequiredViewAsType(source, R.id.permission_group_description, "field 'mDescription'", TextView.class);
        target.mIconCheck = Utils.findRequiredViewAsType(source, R.id.permission_group_icon_check, "field 'mIconCheck'", IconImageView.class);
        target.mIconCancel = Utils.findRequiredViewAsType(source, R.id.permission_group_icon_cancel, "field 'mIconCancel'", IconImageView.class);
        target.mPermissionAllowButton = Utils.findRequiredViewAsType(source, R.id.permission_group_allow_button, "field 'mPermissionAllowButton'", Button.class);
    }

    @Override
    public void unbind() {
        PermissionGroupLayout target = this.target;
        // target is cleared before the fields, so a second unbind() throws instead of running
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mLayout = null;
        target.mIconPermissionGroup = null;
        target.mTitle = null;
        target.mDescription = null;
        target.mIconCheck = null;
        target.mIconCancel = null;
        target.mPermissionAllowButton = null;
    }
}
