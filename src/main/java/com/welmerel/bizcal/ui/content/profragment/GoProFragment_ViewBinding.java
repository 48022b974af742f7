/*
 * Binds the go-pro fragment's views for ButterKnife. The constructor looks up each view by id in
 * the inflated layout and stores it in the matching fragment field, and unbind sets those fields
 * back to null. Every lookup is required, so a layout that lacks an id, or holds a view of another
 * type, fails while binding rather than later on first use.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.SaleBatchTextView;
import com.welmerel.bizcal.view.component.ProFeatureCard;
import com.dftsoft.fopz.app.R;

public class GoProFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null afterwards marks the bindings as cleared.
   */
  private GoProFragment target;

  public GoProFragment_ViewBinding(GoProFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has the wrong type, and
    // uses the quoted field name in its message.
    target.mCardPackageFull = Utils.findRequiredViewAsType(source, R.id.go_pro_card_package_full, "field 'mCardPackageFull'", ProFeatureCard.class);
    target.mCardPackageFullSupport = Utils.findRequiredViewAsType(source, R.id.go_pro_card_package_full_support, "field 'mCardPackageFullSupport'", ProFeatureCard.class);
    target.mCardPackageThemeWidgets = Utils.findRequiredViewAsType(source, R.id.go_pro_card_package_theme_widgets, "field 'mCardPackageThemeWidgets'", ProFeatureCard.class);
    target.mCardPackageTasks = Utils.findRequiredViewAsType(source, R.id.go_pro_card_package_tasks, "field 'mCardPackageTasks'", ProFeatureCard.class);
    target.mCardPackageCreateManipulate = Utils.findRequiredViewAsType(source, R.id.go_pro_card_package_create_manipulate, "field 'mCardPackageCreateManipulate'", ProFeatureCard.class);
    target.mIntroductionFull = Utils.findRequiredViewAsType(source, R.id.go_pro_introduction_full, "field 'mIntroductionFull'", TextView.class);
    target.mIntroductionPackages = Utils.findRequiredViewAsType(source, R.id.go_pro_introduction_packages, "field 'mIntroductionPackages'", TextView.class);
    target.mWarningNoConnection = Utils.findRequiredViewAsType(source, R.id.go_pro_warning_no_connection, "field 'mWarningNoConnection'", TextView.class);
    target.mSaleLayout = Utils.findRequiredViewAsType(source, R.id.go_pro_sale_layout, "field 'mSaleLayout'", FrameLayout.class);
    target.mSaleText = Utils.findRequiredViewAsType(source, R.id.go_pro_sale_text, "field 'mSaleText'", TextView.class);
    target.mSaleImage = Utils.findRequiredViewAsType(source, R.id.go_pro_sale_image, "field 'mSaleImage'", SaleBatchTextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.go_pro_progress_bar, "field 'mProgressBar'", ProgressBar.class);
    target.mTrialLayout = Utils.findRequiredViewAsType(source, R.id.go_pro_trial_layout, "field 'mTrialLayout'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    GoProFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail the check above.
    this.target = null;

    // Dropping the view references lets the view hierarchy be collected while the fragment object
    // itself lives on.
    target.mCardPackageFull = null;
    target.mCardPackageFullSupport = null;
    target.mCardPackageThemeWidgets = null;
    target.mCardPackageTasks = null;
    target.mCardPackageCreateManipulate = null;
    target.mIntroductionFull = null;
    target.mIntroductionPackages = null;
    target.mWarningNoConnection = null;
    target.mSaleLayout = null;
    target.mSaleText = null;
    target.mSaleImage = null;
    target.mProgressBar = null;
    target.mTrialLayout = null;
  }
}
