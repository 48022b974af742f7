/*
 * Connects TourFragment's view fields to the views in an inflated layout and clears them again.
 * The constructor looks up each id under the source view and assigns the result to the matching
 * field of the target. ButterKnife's Utils lookups throw if an id is missing or the view has the
 * wrong type, naming the quoted field in the message. unbind nulls every field and the stored
 * target, so a second call throws. ButterKnife.bind in TourFragment.onCreateView reaches this
 * class.
 */
package com.welmerel.bizcal.ui.tour;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

public class TourFragment_ViewBinding implements Unbinder {
  /**
   * Set only between construction and unbind; null means the bindings are already cleared.
   */
  private TourFragment target;

  @UiThread
  public TourFragment_ViewBinding(TourFragment target, View source) {
    this.target = target;

    // Typed lookups cast to each field's class; headerImageShadow is declared as plain View, so it
    // uses the untyped lookup.
    target.headerImage = Utils.findRequiredViewAsType(source, R.id.tour_image, "field 'headerImage'", ImageView.class);
    target.headerImageShadow = Utils.findRequiredView(source, R.id.tour_image_shadow, "field 'headerImageShadow'");
    target.headerImageOverlay = Utils.findRequiredViewAsType(source, R.id.tour_image_overlay, "field 'headerImageOverlay'", ImageView.class);
    target.headerTextOverlay = Utils.findRequiredViewAsType(source, R.id.tour_text_overlay, "field 'headerTextOverlay'", TextView.class);
    target.headerExtendedTextOverlay = Utils.findRequiredViewAsType(source, R.id.tour_extended_text_overlay, "field 'headerExtendedTextOverlay'", TextView.class);
    target.headerExtendedWelcomeOverlay = Utils.findRequiredViewAsType(source, R.id.tour_extended_welcome_overlay, "field 'headerExtendedWelcomeOverlay'", LinearLayout.class);
    target.primaryTitle = Utils.findRequiredViewAsType(source, R.id.tour_primary_title, "field 'primaryTitle'", TextView.class);
    target.primaryText = Utils.findRequiredViewAsType(source, R.id.tour_primary_text, "field 'primaryText'", TextView.class);
    target.primaryContainer = Utils.findRequiredViewAsType(source, R.id.tour_primary_container, "field 'primaryContainer'", LinearLayout.class);
    target.secondaryTitle = Utils.findRequiredViewAsType(source, R.id.tour_secondary_title, "field 'secondaryTitle'", TextView.class);
    target.secondaryText = Utils.findRequiredViewAsType(source, R.id.tour_secondary_text, "field 'secondaryText'", TextView.class);
    target.secondaryContainer = Utils.findRequiredViewAsType(source, R.id.tour_secondary_container, "field 'secondaryContainer'", LinearLayout.class);
    target.goProLayout = Utils.findRequiredViewAsType(source, R.id.tour_go_pro_layout, "field 'goProLayout'", FrameLayout.class);
    target.activateFeatureButton = Utils.findRequiredViewAsType(source, R.id.tour_activate_feature, "field 'activateFeatureButton'", IconTextView.class);
    target.rateUsLayout = Utils.findRequiredViewAsType(source, R.id.tour_rate_us_layout, "field 'rateUsLayout'", LinearLayout.class);
    target.calendarStoreLayout = Utils.findRequiredViewAsType(source, R.id.tour_calendar_store_advert_layout, "field 'calendarStoreLayout'", LinearLayout.class);
    target.calendarStoreIcon = Utils.findRequiredViewAsType(source, R.id.tour_calendar_store_advert_icon, "field 'calendarStoreIcon'", IconImageView.class);
    target.calendarStoreButton = Utils.findRequiredViewAsType(source, R.id.tour_calendar_store_advert_button, "field 'calendarStoreButton'", Button.class);
    target.calendarStoreEventAdvertButton = Utils.findRequiredViewAsType(source, R.id.tour_calendar_store_event_advert_button, "field 'calendarStoreEventAdvertButton'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    TourFragment target = this.target;
    // Guards against a second unbind, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields keeps the fragment from holding the old view hierarchy after its view is
    // gone.
    target.headerImage = null;
    target.headerImageShadow = null;
    target.headerImageOverlay = null;
    target.headerTextOverlay = null;
    target.headerExtendedTextOverlay = null;
    target.headerExtendedWelcomeOverlay = null;
    target.primaryTitle = null;
    target.primaryText = null;
    target.primaryContainer = null;
    target.secondaryTitle = null;
    target.secondaryText = null;
    target.secondaryContainer = null;
    target.goProLayout = null;
    target.activateFeatureButton = null;
    target.rateUsLayout = null;
    target.calendarStoreLayout = null;
    target.calendarStoreIcon = null;
    target.calendarStoreButton = null;
    target.calendarStoreEventAdvertButton = null;
  }
}
