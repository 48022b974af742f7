/*
 * Binds the title and the two buttons of OnboardingActivity by id, with each lookup required so a
 * missing or wrongly typed view throws. Clicks on each button go to onClickTour or onClickGoToApp
 * through DebouncingOnClickListener, which suppresses rapid repeat clicks. The button views are
 * kept in fields so unbind can detach their listeners. unbind may run only once and throws
 * IllegalStateException on a second call.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.ClickablePrevNextIconTextView;
import com.dftsoft.fopz.app.R;

public class OnboardingActivity_ViewBinding implements Unbinder {
  private OnboardingActivity target;

  private View onClickTourView;
  private View onClickGoToAppView;

  public OnboardingActivity_ViewBinding(final OnboardingActivity target, View source) {
    this.target = target;

    target.mTextViewTitle = Utils.findRequiredViewAsType(source, R.id.onboarding_textview_main_title, "field 'mTextViewTitle'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.onboarding_button_tour, "field 'mTextViewTour' and method 'onClickTour'");
    target.mTextViewTour = Utils.castView(view, R.id.onboarding_button_tour, "field 'mTextViewTour'", ClickablePrevNextIconTextView.class);
    onClickTourView = view;
    // The clicked view is passed through unchanged as the handler's argument.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickTour(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.onboarding_button_go_to_app, "field 'mTextViewGoToApp' and method 'onClickGoToApp'");
    target.mTextViewGoToApp = Utils.castView(view, R.id.onboarding_button_go_to_app, "field 'mTextViewGoToApp'", ClickablePrevNextIconTextView.class);
    onClickGoToAppView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickGoToApp(p0);
      }
    });
  }

  @Override
  public void unbind() {
    OnboardingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextViewTitle = null;
    target.mTextViewTour = null;
    target.mTextViewGoToApp = null;

    // The anonymous listeners capture the activity, so removing them stops the views from keeping
    // it reachable.
    onClickTourView.setOnClickListener(null);
    onClickTourView = null;
    onClickGoToAppView.setOnClickListener(null);
    onClickGoToAppView = null;
  }
}
