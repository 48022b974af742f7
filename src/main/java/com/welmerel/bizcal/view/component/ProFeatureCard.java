/*
 * Shows one purchasable pro package as a card with a headline, a description, a price or status
 * box and an optional "more details" link. The public setItem overloads turn a product id or SKU
 * into texts, a price and a purchase state through BaseInAppBilling, then pass everything to the
 * ten-argument setItem, which fills the views and wires the click handlers. Product ids or SKUs
 * that no branch matches leave the card unchanged. The nine-argument overload stores the activity,
 * dialog type, origin and link flag in fields that the final overload and its click listener read
 * later. Without it, statistics are skipped and link mode stays off.
 */
package com.welmerel.bizcal.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.inappbilling.ProPackageSelectedListener;
import com.welmerel.bizcal.ui.dialogs.GoProDialogFragment;
import com.welmerel.bizcal.util.AdsUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.PushNotificationsUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class ProFeatureCard extends LinearLayout {
    /**
     * Used for string lookups, font assets and theme attributes.
     */
    private Context mContext;
    @BindView(R.id.pro_feature_card_more_details)
    TextView mDetails;
    @BindView(R.id.pro_feature_card_headline)
    TextView mFeatureHeadline;
    @BindView(R.id.pro_feature_card_layout)
    LinearLayout mProFeatureCardLayout;
    @BindView(R.id.pro_feature_cardview)
    CardView mCardView;
    @BindView(R.id.pro_feature_card_description)
    TextView mFeatureDescription;
    @BindView(R.id.pro_feature_card_purchase_layout)
    FrameLayout mPurchaseLayout;
    @BindView(R.id.pro_feature_card_price)
    TextView mPrice;
    /**
     * Set only by the nine-argument setItem. While mActivity or mType is null, price clicks send
     * no statistics. Link-mode clicks need mActivity to start the store intent.
     */
    private Activity mActivity;
    private GoProDialogFragment.DialogType mType;
    private boolean mTypeRandomSelected;
    private String mOrigin;

    /**
     * When true, the price box shows "upgrade now" and opens the store link instead of calling the
     * purchase listener. It is a field, so it stays set for later setItem calls until the
     * nine-argument overload changes it.
     */
    private boolean mLinkToProVersion = false;


    public ProFeatureCard(Context context) {
        super(context);
        mContext = context;
        init();
    }

    public ProFeatureCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        init();
    }

    /**
     * The layout is inflated straight into this view before ButterKnife.bind, so the bound ids can
     * be found among its children. Both fonts are loaded from assets on every construction.
     */
    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.comp_pro_feature_card, this, true);
        ButterKnife.bind(this);
        Typeface font = Typeface.createFromAsset(mContext.getAssets(), "Roboto-Medium.ttf");
        Typeface font2 = Typeface.createFromAsset(mContext.getAssets(), "RobotoCondensed-Light.ttf");
        mFeatureHeadline.setTypeface(font);
        mFeatureDescription.setTypeface(font2);
        mDetails.setTypeface(font);
        mPrice.setTypeface(font);
    }

    /**
     * Only the two upgrade SKUs are handled, both highlighted and reported as product 7 together
     * with their SKU. Any other SKU does nothing. BaseInAppBilling is also passed as the purchase
     * listener.
     */
    public void setItem(String sku, boolean fromTasks, BaseInAppBilling baseInAppBilling, ProPackageShowDetailsListener proPackageShowDetailsListener) {
        if (sku.equals(baseInAppBilling.getItemSkuForUpgradePackage())) {
            setItem(mContext.getString(R.string.pro_package_full_upgrade_headline), mContext.getString(R.string.pro_package_full_upgrade_description),
                    baseInAppBilling.getPriceForItem(sku), true, baseInAppBilling.itemPurchased(sku), 7, sku, baseInAppBilling, fromTasks, proPackageShowDetailsListener);
        } else if (sku.equals(baseInAppBilling.getItemSkuForUpgradePackageSupport())) {
            setItem(mContext.getString(R.string.pro_package_full_upgrade_support_headline), mContext.getString(R.string.pro_package_full_upgrade_support_description),
                    baseInAppBilling.getPriceForItem(sku), true, baseInAppBilling.itemPurchased(sku), 7, sku, baseInAppBilling, fromTasks, proPackageShowDetailsListener);
        }
    }

    public void setItem(int productId, boolean fromTasks, BaseInAppBilling baseInAppBilling, ProPackageShowDetailsListener proPackageShowDetailsListener) {
        // Link mode ignores productId. It passes no price, not purchased and no SKU, so the status
        // box is set up entirely by the link-mode branch below.
        if (mLinkToProVersion) {
            String headline = mContext.getString(R.string.pro_package_full_headline);
            // Kindle Fire devices get their own text. Otherwise the text depends on whether ads
            // are shown to this user.
            String description = mContext.getString(Util.isKindleFireDevice() ? R.string.pro_package_full_description_kindle_fire : (AdsUtil.showAdsForUser(mContext) ? R.string.pro_package_full_description_ads : R.string.pro_package_full_description));
            setItem(headline, description, null, true, false, 7, null, baseInAppBilling, fromTasks, proPackageShowDetailsListener);
        } else {
            // Only ids 1, 2, 4 and 7 are handled, and only 7 is highlighted. For any other id the
            // card is left as it was.
            switch (productId) {
                case 1: {
                    String headline = mContext.getString(Util.isKindleFireDevice() ? R.string.pro_package_theme_widgets_headline_kindle_fire : R.string.pro_package_theme_widgets_headline);
                    String description = mContext.getString(Util.isKindleFireDevice() ? R.string.pro_package_theme_widgets_description_kindle_fire : R.string.pro_package_theme_widgets_description);
                    setItem(headline, description, baseInAppBilling.getPriceForItem(1),
                            false, baseInAppBilling.itemPurchased(1), 1, null, baseInAppBilling, fromTasks, proPackageShowDetailsListener);
                    break;
                }
                case 2: {
                    String headline = mContext.getString(R.string.pro_package_tasks_headline);
                    String description = mContext.getString(R.string.pro_package_tasks_description);
                    setItem(headline, description, baseInAppBilling.getPriceForItem(2),
                            false, baseInAppBilling.itemPurchased(2), 2, null, baseInAppBilling, fromTasks, proPackageShowDetailsListener);
                    break;
                }
                case 4: {
                    String headline = mContext.getString(R.string.pro_package_create_manipulate_headline);
                    String description = mContext.getString(R.string.pro_package_create_manipulate_description);
                    setItem(headline, description, baseInAppBilling.getPriceForItem(4),
                            false, baseInAppBilling.itemPurchased(4), 4, null, baseInAppBilling, fromTasks, proPackageShowDetailsListener);
                    break;
                }
                case 7: {
                    // While a special offer is active, its SKU replaces product 7 for the price
                    // and purchase state. It is also passed on, so a click reports the SKU instead
                    // of 7.
                    String itemSpecialOffer = PushNotificationsUtil.isSpecialOfferActive(mContext) ? baseInAppBilling.getItemSkuForSpecialOffer() : null;
                    String purchasePrice = itemSpecialOffer != null ? baseInAppBilling.getPriceForItem(itemSpecialOffer) : baseInAppBilling.getPriceForItem(7);
                    boolean purchased = itemSpecialOffer != null ? baseInAppBilling.itemPurchased(itemSpecialOffer) : baseInAppBilling.itemPurchased(7);

                    String headline = mContext.getString(R.string.pro_package_full_headline);
                    String description = mContext.getString(Util.isKindleFireDevice() ? R.string.pro_package_full_description_kindle_fire : (AdsUtil.showAdsForUser(mContext) ? R.string.pro_package_full_description_ads : R.string.pro_package_full_description));
                    setItem(headline, description, purchasePrice, true, purchased, 7, itemSpecialOffer, baseInAppBilling, fromTasks, proPackageShowDetailsListener);
                    break;
                }
            }
        }
    }

    /**
     * Stores the statistics context and the link flag, then delegates. It must run before the card
     * is bound if the click should send statistics or open the store.
     */
    public void setItem(int productId, boolean fromTasks, BaseInAppBilling baseInAppBilling, ProPackageShowDetailsListener proPackageShowDetailsListener, Activity activity, GoProDialogFragment.DialogType type, boolean typeRandomSelected, String origin, boolean linkToProVersion) {
        mActivity = activity;
        mType = type;
        mTypeRandomSelected = typeRandomSelected;
        mOrigin = origin;
        mLinkToProVersion = linkToProVersion;
        setItem(productId, fromTasks, baseInAppBilling, proPackageShowDetailsListener);
    }

    /**
     * The branch order in the status box is link mode, then purchased, then missing price, then
     * price. For example, a purchased item with a null price shows "purchased", not the error
     * text.
     */
    public void setItem(String headline, String description, String price, boolean highlight, boolean purchased, final int productId, final String SKU,
                        final ProPackageSelectedListener proPackageSelectedListener, boolean fromTasks, final ProPackageShowDetailsListener proPackageShowDetailsListener) {
        // Cards shown from tasks lose their elevation and take the theme's body_bg colour, the
        // same change removeCardView makes.
        if (fromTasks) {
            mCardView.setCardElevation(0f);
            TypedValue a = new TypedValue();
            // With resolveRefs true, resourceId holds the colour resource that body_bg points to,
            // which is then read as a colour.
            mContext.getTheme().resolveAttribute(R.attr.body_bg, a, true);
            mCardView.setCardBackgroundColor(mContext.getResources().getColor(a.resourceId));
        }
        mFeatureHeadline.setText(headline);
        mFeatureDescription.setText(description);
        if (mLinkToProVersion) {
            // The box is switched to wrap content and given the big padding so "upgrade now" fits
            // in larger text.
            mPurchaseLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            int bigPadding = Math.round(getResources().getDimension(R.dimen.pro_feature_card_padding_big));
            mPrice.setText(R.string.upgrade_now);
            mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_upgrade_now));
            mPrice.setPadding(bigPadding, bigPadding, bigPadding, bigPadding);
        } else if (purchased) {
            mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_price_purchased));
            mPrice.setText(R.string.purchased);
            // Each time a purchased item is shown, its productId is saved to the pro feature set.
            // Upgrade SKU cards save 7.
            ProUtil.addToFeatureSetAndSave(mContext, productId);
        } else if (price == null) {
            mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_price_purchased));
            mPrice.setText(R.string.error_short);
        } else {
            mPrice.setText(price);
        }
        if (highlight) {
            mFeatureHeadline.setTextColor(getResources().getColor(R.color.color_pro));
            mPurchaseLayout.setBackground(getResources().getDrawable(R.drawable.billing_box_highlight));
        } else {
            mPurchaseLayout.setBackground(getResources().getDrawable(R.drawable.billing_box_standard));
        }
        // The listener reads mLinkToProVersion, mActivity and mType when clicked, not when bound.
        // A non-null SKU is reported instead of productId. For example, an active special offer
        // reports its SKU rather than 7.
        mPurchaseLayout.setOnClickListener(view -> {
            if (mLinkToProVersion) {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getLinkToProVersion())));
            } else {
                if (SKU == null) {
                    proPackageSelectedListener.onProPackageSelected(productId);
                } else {
                    proPackageSelectedListener.onProPackageSelected(SKU);
                }
                if (mActivity != null && mType != null) {
                    GoProDialogFragment.sendStatistics(mActivity, "button price", 1L, mType, mTypeRandomSelected, mOrigin);
                }
            }
        });

        // When a details listener is given, the whole card layout reports productId and SKU on
        // click. INVISIBLE rather than GONE keeps the link's space, so the layout does not shift.
        if (proPackageShowDetailsListener != null) {
            mProFeatureCardLayout.setOnClickListener(view -> proPackageShowDetailsListener.onProPackageShowDetails(productId, SKU));
            mDetails.setVisibility(VISIBLE);
        } else {
            mDetails.setVisibility(INVISIBLE);
        }
    }

    /**
     * Flattens the card the same way the fromTasks branch of setItem does.
     */
    public void removeCardView() {
        mCardView.setCardElevation(0f);
        TypedValue a = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.body_bg, a, true);
        mCardView.setCardBackgroundColor(mContext.getResources().getColor(a.resourceId));
    }

    /**
     * Uses the smaller "purchased" text size and replaces whatever the price box showed.
     */
    public void setPurchaseText(String text) {
        mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_price_purchased));
        mPrice.setText(text);
    }

    /**
     * Receives the product id and, for SKU-based items, the SKU, which is otherwise null.
     */
    public interface ProPackageShowDetailsListener {
        void onProPackageShowDetails(int productId, String SKU);
    }

}
