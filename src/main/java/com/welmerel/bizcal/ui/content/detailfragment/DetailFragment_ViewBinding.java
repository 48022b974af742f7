/*
 * Binds a DetailFragment's header, calendar name, title, checkbox, pager, layouts and indicator
 * from source into its fields, and routes checkbox clicks through a debounced listener to
 * onTaskStateClick. unbind clears those fields and that listener, and it throws if called a second
 * time.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.TaskCheckbox;
import com.dftsoft.fopz.app.R;

public class DetailFragment_ViewBinding implements Unbinder {
  private DetailFragment target;

  /**
   * Kept apart from the typed field so unbind can still detach the checkbox listener after
   * mStateCheckbox is nulled.
   */
  private View stateCheckboxView;

  @UiThread
  public DetailFragment_ViewBinding(final DetailFragment target, View source) {
    this.target = target;

    target.mHeader = Utils.findRequiredViewAsType(source, R.id.detail_header, "field 'mHeader'", LinearLayout.class);
    target.mCalendarText = Utils.findRequiredViewAsType(source, R.id.detail_calendar_name, "field 'mCalendarText'", TextView.class);
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.detail_event_title, "field 'mTitleText'", TextView.class);
    // Unlike the page view's binding, the checkbox is required here, so a layout without
    // detail_event_checkbox throws instead of leaving the field null.
    View view = Utils.findRequiredView(source, R.id.detail_event_checkbox, "field 'mStateCheckbox' and method 'onTaskStateClick'");
    target.mStateCheckbox = Utils.castView(view, R.id.detail_event_checkbox, "field 'mStateCheckbox'", TaskCheckbox.class);
    stateCheckboxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTaskStateClick(p0);
      }
    });
    target.mPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mPager'", ViewPager.class);
    target.mFragmentLayout = Utils.findRequiredViewAsType(source, R.id.fragment_detail_layout, "field 'mFragmentLayout'", FrameLayout.class);
    // The only optional view in this binding: mLinearLayout is null when the layout lacks it, so
    // code that uses the field must allow null.
    target.mLinearLayout = Utils.findOptionalViewAsType(source, R.id.fragment_detail_linear_layout, "field 'mLinearLayout'", LinearLayout.class);
    target.mIndicator = Utils.findRequiredViewAsType(source, R.id.detail_indicator, "field 'mIndicator'", DetailPageIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeader = null;
    target.mCalendarText = null;
    target.mTitleText = null;
    target.mStateCheckbox = null;
    target.mPager = null;
    target.mFragmentLayout = null;
    target.mLinearLayout = null;
    target.mIndicator = null;

    // The checkbox was bound as required, so a finished constructor leaves stateCheckboxView
    // non-null and no check is needed.
    stateCheckboxView.setOnClickListener(null);
    stateCheckboxView = null;
  }
}
