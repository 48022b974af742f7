/*
 * Binding helper for ButterKnife: its constructor looks up the three required child views of the
 * given source by id, casts them and stores them in the target's fields, failing if any is absent.
 * unbind nulls those fields and drops the target, so a second unbind throws IllegalStateException.
 */
package com.welmerel.bizcal.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class ClickablePrevNextIconTextView_ViewBinding implements Unbinder {
  private ClickablePrevNextIconTextView target;

  public ClickablePrevNextIconTextView_ViewBinding(ClickablePrevNextIconTextView target,
      View source) {
    this.target = target;

    target.mLayout = Utils.findRequiredViewAsType(source, R.id.layout, "field 'mLayout'", LinearLayout.class);
    target.mText = Utils.findRequiredViewAsType(source, com.android.calendar.R.id.text, "field 'mText'", TextView.class);
    target.mTextChevron = Utils.findRequiredViewAsType(source, R.id.text_chevron, "field 'mTextChevron'", TextView.class);
  }

  @Override
  public void unbind() {
    ClickablePrevNextIconTextView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLayout = null;
    target.mText = null;
    target.mTextChevron = null;
  }
}
