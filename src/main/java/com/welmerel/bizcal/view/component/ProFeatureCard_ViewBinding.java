/*
 * Binds ProFeatureCard's view fields to children of a source view by id and clears them again. The
 * constructor looks up each required view by id and type, and the field name is passed so a
 * missing or mistyped view can be reported. unbind nulls the fields and may run only once.
 */
package com.welmerel.bizcal.view.component;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class ProFeatureCard_ViewBinding implements Unbinder {
  private ProFeatureCard target;

  public ProFeatureCard_ViewBinding(ProFeatureCard target, View source) {
    this.target = target;

    // Each lookup casts the found view to the given class, so a layout id holding a different
    // widget type fails here.
    target.mFeatureHeadline = Utils.findRequiredViewAsType(source, R.id.pro_feature_card_headline, "field 'mFeatureHeadline'", TextView.class);
    target.mFeatureDescription = Utils.findRequiredViewAsType(source, R.id.pro_feature_card_description, "field 'mFeatureDescription'", TextView.class);
    target.mDetails = Utils.findRequiredViewAsType(source, R.id.pro_feature_card_more_details, "field 'mDetails'", TextView.class);
    target.mPrice = Utils.findRequiredViewAsType(source, R.id.pro_feature_card_price, "field 'mPrice'", TextView.class);
    target.mPurchaseLayout = Utils.findRequiredViewAsType(source, R.id.pro_feature_card_purchase_layout, "field 'mPurchaseLayout'", FrameLayout.class);
    target.mProFeatureCardLayout = Utils.findRequiredViewAsType(source, R.id.pro_feature_card_layout, "field 'mProFeatureCardLayout'", LinearLayout.class);
    target.mCardView = Utils.findRequiredViewAsType(source, R.id.pro_feature_cardview, "field 'mCardView'", CardView.class);
  }

  @Override
  public void unbind() {
    ProFeatureCard target = this.target;
    // A second unbind throws, because target is cleared on the first call before the fields are
    // nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFeatureHeadline = null;
    target.mFeatureDescription = null;
    target.mDetails = null;
    target.mPrice = null;
    target.mPurchaseLayout = null;
    target.mProFeatureCardLayout = null;
    target.mCardView = null;
  }
}
