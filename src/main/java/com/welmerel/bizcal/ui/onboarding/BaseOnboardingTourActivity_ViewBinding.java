/*
 * Connects the five view fields of BaseOnboardingTourActivity to views found by id under the given
 * root, and clears them in unbind. Each lookup is required, so a missing id or wrong view class
 * throws during construction instead of leaving a null field. unbind may run only once; a second
 * call throws IllegalStateException.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.dftsoft.fopz.app.R;

public class BaseOnboardingTourActivity_ViewBinding implements Unbinder {
  private BaseOnboardingTourActivity target;

  public BaseOnboardingTourActivity_ViewBinding(BaseOnboardingTourActivity target, View source) {
    this.target = target;

    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.tour_view_pager, "field 'mViewPager'", ViewPager.class);
    target.mSlidingTabLayout = Utils.findRequiredViewAsType(source, R.id.tour_page_indicator, "field 'mSlidingTabLayout'", SlidingTabLayout.class);
    target.mNegativeButton = Utils.findRequiredViewAsType(source, R.id.tour_finish_button, "field 'mNegativeButton'", IconImageButton.class);
    target.mPositiveButton = Utils.findRequiredViewAsType(source, R.id.tour_next_button, "field 'mPositiveButton'", IconImageButton.class);
    target.mCreateCalendarButton = Utils.findRequiredView(source, R.id.tour_create_calendar_button, "field 'mCreateCalendarButton'");
  }

  @Override
  public void unbind() {
    // Clearing target before the fields makes any later unbind hit the check above.
    BaseOnboardingTourActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mSlidingTabLayout = null;
    target.mNegativeButton = null;
    target.mPositiveButton = null;
    target.mCreateCalendarButton = null;
  }
}
