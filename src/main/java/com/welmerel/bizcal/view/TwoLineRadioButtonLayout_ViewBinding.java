/*
 * Fills the layout's three view fields by looking each id up in the source view;
 * findRequiredViewAsType throws if a view is missing or of the wrong type. unbind nulls those
 * fields and drops the target, and a second call throws IllegalStateException.
 */
package com.welmerel.bizcal.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class TwoLineRadioButtonLayout_ViewBinding implements Unbinder {
  private TwoLineRadioButtonLayout target;

  @UiThread
  public TwoLineRadioButtonLayout_ViewBinding(TwoLineRadioButtonLayout target, View source) {
    this.target = target;

    target.mRadioButton = Utils.findRequiredViewAsType(source, R.id.twoline_radiobutton, "field 'mRadioButton'", AppCompatRadioButton.class);
    target.mTextTop = Utils.findRequiredViewAsType(source, R.id.twoline_radiobutton_label_top, "field 'mTextTop'", TextView.class);
    target.mTextBottom = Utils.findRequiredViewAsType(source, R.id.twoline_radiobutton_label_bottom, "field 'mTextBottom'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TwoLineRadioButtonLayout target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared first, so a repeated unbind reaches the check above and throws.
    this.target = null;

    target.mRadioButton = null;
    target.mTextTop = null;
    target.mTextBottom = null;
  }
}
