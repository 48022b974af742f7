/*
 * Connects the finish and next buttons of the tour layout to TourActivity's click handlers, after
 * the base binding has bound the shared views. Each view is looked up by id as a required view and
 * kept in a field. Clicks go through a debouncing listener, so a quick double tap does not run a
 * handler twice.
 */
package com.welmerel.bizcal.ui.tour;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.ui.onboarding.BaseOnboardingTourActivity_ViewBinding;
import com.dftsoft.fopz.app.R;

public class TourActivity_ViewBinding extends BaseOnboardingTourActivity_ViewBinding {
  private TourActivity target;

  private View view2131297563;

  private View view2131297568;

  public TourActivity_ViewBinding(final TourActivity target, View source) {
    super(target, source);

    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.tour_finish_button, "method 'onFinishClick'");
    view2131297563 = view;
    // The finish button forwards its click to onFinishClick, which closes the tour.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFinishClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tour_next_button, "method 'onNextClick'");
    view2131297568 = view;
    // The next button forwards its click to onNextClick, which either turns the page or ends the
    // tour.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onNextClick(p0);
      }
    });
  }
}
