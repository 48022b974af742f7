/*
 * Binds a ReminderCard's card view, disabled notice, headline, container, divider and add button
 * from the source view. Of these, only the add button gets a click listener, which is routed to
 * onAddClick. unbind nulls each field and removes that listener, and it throws if the bindings
 * were already cleared.
 */
package com.welmerel.bizcal.view.component;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

public class ReminderCard_ViewBinding implements Unbinder {
  private ReminderCard target;

  private View view2131297359;

  @UiThread
  public ReminderCard_ViewBinding(final ReminderCard target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType combines lookup and cast, failing with the quoted field name if the
    // id is missing or the view has the wrong type.
    target.mCardView = Utils.findRequiredViewAsType(source, R.id.reminder_cardview, "field 'mCardView'", CardView.class);
    target.mTextViewDisabled = Utils.findRequiredViewAsType(source, R.id.reminder_card_disabled, "field 'mTextViewDisabled'", IconTextView.class);
    target.mHeadline = Utils.findRequiredViewAsType(source, R.id.reminder_card_headline, "field 'mHeadline'", TextView.class);
    target.mContainer = Utils.findRequiredViewAsType(source, R.id.reminder_card_container, "field 'mContainer'", LinearLayout.class);
    // The divider is bound as a plain View, so no cast is made.
    target.mDivider = Utils.findRequiredView(source, R.id.reminder_card_divider, "field 'mDivider'");
    // The add button uses a separate lookup and cast because the same view is also kept for its
    // listener.
    view = Utils.findRequiredView(source, R.id.reminder_card_add, "field 'mAddButton' and method 'onAddClick'");
    target.mAddButton = Utils.castView(view, R.id.reminder_card_add, "field 'mAddButton'", TextView.class);
    view2131297359 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAddClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ReminderCard target = this.target;
    // The guard makes unbind run only once; target is cleared before the fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCardView = null;
    target.mTextViewDisabled = null;
    target.mHeadline = null;
    target.mContainer = null;
    target.mDivider = null;
    target.mAddButton = null;

    // Detaching the listener stops later clicks from reaching onAddClick on an unbound card.
    view2131297359.setOnClickListener(null);
    view2131297359 = null;
  }
}
