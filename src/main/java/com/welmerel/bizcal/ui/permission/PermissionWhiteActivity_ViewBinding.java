/*
 * Looks up each view field of PermissionWhiteActivity by id in the given root view and assigns it,
 * and unbind clears them all again. The constructor fills the fields and unbind nulls them, so the
 * activity's view fields are usable only between the two calls.
 */
package com.welmerel.bizcal.ui.permission;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.ClickablePrevNextIconTextView;
import com.welmerel.bizcal.view.component.PermissionGroupLayout;
import com.dftsoft.fopz.app.R;

public class PermissionWhiteActivity_ViewBinding implements Unbinder {
  private PermissionWhiteActivity target;

  public PermissionWhiteActivity_ViewBinding(PermissionWhiteActivity target, View source) {
    this.target = target;

    // ButterKnife's findRequiredViewAsType throws if the id is missing or the view has the wrong
    // type; the quoted field name only goes into that error message.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.permission_scrollview, "field 'mScrollView'", ScrollView.class);
    target.mLayout = Utils.findRequiredViewAsType(source, R.id.permission_layout, "field 'mLayout'", LinearLayout.class);
    target.mLayoutCalendar = Utils.findRequiredViewAsType(source, R.id.permission_group_calendar, "field 'mLayoutCalendar'", PermissionGroupLayout.class);
    target.mLayoutContacts = Utils.findRequiredViewAsType(source, R.id.permission_group_contacts, "field 'mLayoutContacts'", PermissionGroupLayout.class);
    target.mLayoutLocation = Utils.findRequiredViewAsType(source, R.id.permission_group_location, "field 'mLayoutLocation'", PermissionGroupLayout.class);
    target.mLayoutStorage = Utils.findRequiredViewAsType(source, R.id.permission_group_storage, "field 'mLayoutStorage'", PermissionGroupLayout.class);
    target.mLayoutStorageSamsungTrial = Utils.findRequiredViewAsType(source, R.id.permission_group_storage_samsung_trial, "field 'mLayoutStorageSamsungTrial'", PermissionGroupLayout.class);
    target.mTextViewNext = Utils.findRequiredViewAsType(source, R.id.permission_button_next, "field 'mTextViewNext'", ClickablePrevNextIconTextView.class);
  }

  @Override
  public void unbind() {
    PermissionWhiteActivity target = this.target;
    // A second unbind finds target already null and throws instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mScrollView = null;
    target.mLayout = null;
    target.mLayoutCalendar = null;
    target.mLayoutContacts = null;
    target.mLayoutLocation = null;
    target.mLayoutStorage = null;
    target.mLayoutStorageSamsungTrial = null;
    target.mTextViewNext = null;
  }
}
