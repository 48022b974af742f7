/*
 * Wires a BirthdayAdapter row's views to its ViewHolder and later releases them. The constructor
 * looks up each of the nine ids in the inflated row and stores the view in the matching holder
 * field. unbind nulls those same fields and drops the holder reference, so it may run only once
 * per binding.
 */
package com.welmerel.bizcal.ui.content;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class BirthdayAdapter$ViewHolder_ViewBinding implements Unbinder {
  private BirthdayAdapter.ViewHolder target;

  public BirthdayAdapter$ViewHolder_ViewBinding(BirthdayAdapter.ViewHolder target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing from source or the view is not of the given class;
    // the quoted text names the holder field in that error.
    target.itemLayout = Utils.findRequiredViewAsType(source, R.id.birthday_item_layout, "field 'itemLayout'", LinearLayout.class);
    target.badge = Utils.findRequiredViewAsType(source, R.id.birthday_badge, "field 'badge'", QuickContactBadge.class);
    target.name = Utils.findRequiredViewAsType(source, R.id.birthday_name, "field 'name'", TextView.class);
    target.labelLayout = Utils.findRequiredViewAsType(source, R.id.birthday_label_layout, "field 'labelLayout'", LinearLayout.class);
    target.label = Utils.findRequiredViewAsType(source, R.id.birthday_label, "field 'label'", TextView.class);
    target.date = Utils.findRequiredViewAsType(source, R.id.birthday_date, "field 'date'", TextView.class);
    target.age = Utils.findRequiredViewAsType(source, R.id.birthday_age, "field 'age'", TextView.class);
    target.description = Utils.findRequiredViewAsType(source, R.id.birthday_description, "field 'description'", TextView.class);
    target.checkbox = Utils.findRequiredViewAsType(source, R.id.birthday_individual_selection_checkbox, "field 'checkbox'", CheckBox.class);
  }

  @Override
  public void unbind() {
    BirthdayAdapter.ViewHolder target = this.target;
    // A second unbind finds target already null and fails at once instead of silently doing
    // nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.itemLayout = null;
    target.badge = null;
    target.name = null;
    target.labelLayout = null;
    target.label = null;
    target.date = null;
    target.age = null;
    target.description = null;
    target.checkbox = null;
  }
}
