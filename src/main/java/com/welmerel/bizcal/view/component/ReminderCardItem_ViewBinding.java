/*
 * Wires a ReminderCardItem to its inflated views with ButterKnife. The constructor looks up the
 * text and remove views, stores them in the item's fields and attaches click listeners that call
 * onTextClick and onRemoveClick. unbind reverses this and may run only once per binding.
 */
package com.welmerel.bizcal.view.component;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.SpinnerButton;
import com.dftsoft.fopz.app.R;

public class ReminderCardItem_ViewBinding implements Unbinder {
  private ReminderCardItem target;

  /**
   * Clicked views are kept here so unbind can still detach their listeners after the target's
   * fields are cleared.
   */
  private View view2131297365;

  private View view2131297364;

  @UiThread
  public ReminderCardItem_ViewBinding(final ReminderCardItem target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an error naming the field and method when the view is missing
    // from the layout.
    view = Utils.findRequiredView(source, R.id.reminder_card_item_text, "field 'mText' and method 'onTextClick'");
    target.mText = Utils.castView(view, R.id.reminder_card_item_text, "field 'mText'", SpinnerButton.class);
    view2131297365 = view;
    // The debouncing listener ignores clicks that follow one another too quickly, so a double tap
    // does not open two dialogs.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTextClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.reminder_card_item_remove, "field 'mRemoveButton' and method 'onRemoveClick'");
    target.mRemoveButton = Utils.castView(view, R.id.reminder_card_item_remove, "field 'mRemoveButton'", ImageButton.class);
    view2131297364 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRemoveClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReminderCardItem target = this.target;
    // A second unbind throws, since target is already null after the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mText = null;
    target.mRemoveButton = null;

    view2131297365.setOnClickListener(null);
    view2131297365 = null;
    view2131297364.setOnClickListener(null);
    view2131297364 = null;
  }
}
