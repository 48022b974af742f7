/*
 * Base for single-package upgrade screens that drive a buy button and an optional download button
 * from billing, sale and special-offer state. Subclasses pass the inflated view to getContentView,
 * which reads the arguments and finds the progress bar and buttons. init uses those views without
 * null checks, so it must run after getContentView. It picks the buy button's label, clickability
 * and click action, and showSalePrices formats a struck-through price next to a bold one.
 * onActivityResult marks item 7 as bought after a successful purchase.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.PushNotificationsUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public abstract class GoProSinglePackageBaseFragment extends BaseGoProFragment {

    /**
     * SKU of a special offer. It comes from the arguments, may be replaced by the active special
     * offer in init, and is cleared when the sale price is shown.
     */
    protected String mItemSkuOffer;
    protected Button mButtonDownloadPro;
    /**
     * When true, the buy button opens the pro-version link instead of starting a purchase.
     */
    protected boolean mLinkToProVersion = false;
    private ProgressBar mProgressBar;
    private Button mButtonGoPro;

    /**
     * Does nothing for a null view; a missing arguments bundle leaves the field defaults in place.
     */
    public void getContentView(View view) {
        if (view != null) {

            if (getArguments() != null) {
                mLinkToProVersion = getArguments().getBoolean("link_to_pro_version", false);
                mItemSkuOffer = getArguments().getString("item_sku_offer");
            }

            // These ids must exist in the given layout, since the progress bar is dereferenced
            // right after the lookup.
            mProgressBar = view.findViewById(R.id.go_pro_single_progress_bar);
            mButtonGoPro = view.findViewById(R.id.fragment_go_pro_button);
            mButtonDownloadPro = view.findViewById(R.id.fragment_download_pro_button);

            // initially set intermediate progessbar color white
            mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Returns early without an activity, and does nothing without a billing object, which leaves
     * the progress bar showing.
     */
    public void init() {
        if (mActivity == null)
            return;

        final BaseInAppBilling billing = mActivity.getInAppBilling();

        if (billing != null) {

            mProgressBar.setVisibility(View.GONE);

            // Groups as (query failed AND pro not forced AND not linking) OR offline, so being
            // offline disables the button even when linking to the pro version.
            if (!billing.getLastQuerySuccessful() && !SettingsHelper.ProStatus.getForceProStatus(mActivity) && !mLinkToProVersion
                    || !Util.isDeviceOnline(mActivity)) {
                mButtonGoPro.setClickable(false);
                mButtonGoPro.setTypeface(null, Typeface.BOLD);
                mButtonGoPro.setText(R.string.no_internet_connection);
                mButtonDownloadPro.setVisibility(View.GONE);
            } else {
                // Feature 7 is already enabled and the pro app package named here is not
                // installed, so the button only says purchased.
                if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)
                        && !ProUtil.isProAppInstalled(mActivity, "mikado.bizcalpro")) {
                    mButtonGoPro.setTypeface(null, Typeface.BOLD);
                    mButtonGoPro.setText(R.string.purchased);
                    mButtonGoPro.setClickable(false);
                    mButtonDownloadPro.setVisibility(View.GONE);
                } else {
                    // The price may be null when billing has none; that case later shows an error
                    // label.
                    String itemPrice = billing.getPriceForItem(7);

                    boolean itemPurchased = billing.itemPurchased(7);

                    // show the special offer if present for display
                    if (PushNotificationsUtil.isSpecialOfferActive(mActivity)) {
                        // An active special offer overrides any offer SKU taken from the
                        // arguments.
                        mItemSkuOffer = billing.getItemSkuForSpecialOffer();
                    }

                    boolean salePriceShown = false;

                    // Groups as (linking OR (not bought AND price known)) AND sale active AND
                    // feature 7 off. The struck-through first value is the sale's old price, and
                    // the bold second value is the package price stored in settings.
                    if ((mLinkToProVersion || !itemPurchased && itemPrice != null)
                            && UserActivation.getInstance(mActivity, false).isSaleActive()
                            && !ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {

                        int priceInPercent = UserActivation.getInstance(mActivity, false).getPriceInPercent();

                        String oldPrice = SettingsHelper.ProStatus.getProPackagePrice(mActivity);

                        showSalePrices(UserActivation.getInstance(mActivity, false).getOldPriceForSale(mActivity), oldPrice, priceInPercent, itemPrice);

                        // Clearing the offer makes a click buy item 7 and lets the download button
                        // appear.
                        mItemSkuOffer = null;

                        salePriceShown = true;

                        // special offer is active
                    } else if (mItemSkuOffer != null && mItemSkuOffer.equals(billing.getItemSkuForSpecialOffer()) && !mLinkToProVersion && !itemPurchased && itemPrice != null
                            && !ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
                        // Special offer case: item 7's price is struck through, the offer SKU's
                        // price is bold, and the sale text uses a fixed 30 percent.
                        showSalePrices(itemPrice, billing.getPriceForItem(mItemSkuOffer), 30, itemPrice);

                        salePriceShown = true;
                    }

                    // The button state is chosen in order: linking, already bought, no price, or
                    // buyable. Only the last case keeps a plain label, and only when no sale text
                    // was set above.
                    if (mLinkToProVersion) {
                        mButtonGoPro.setTypeface(null, Typeface.BOLD);
                        mButtonGoPro.setText(R.string.upgrade_now);
                        setBiggerStartEndPaddingForButton(mButtonGoPro);
                        mButtonGoPro.setClickable(true);
                        mButtonDownloadPro.setClickable(false);
                    } else if (itemPurchased) {
                        mButtonGoPro.setTypeface(null, Typeface.BOLD);
                        mButtonGoPro.setText(R.string.purchased);
                        setBiggerStartEndPaddingForButton(mButtonGoPro);
                        mButtonGoPro.setClickable(false);
                        mButtonDownloadPro.setClickable(false);
                    } else if (itemPrice == null) {
                        mButtonGoPro.setTypeface(null, Typeface.BOLD);
                        mButtonGoPro.setText(R.string.error_short);
                        setBiggerStartEndPaddingForButton(mButtonGoPro);
                        mButtonGoPro.setClickable(false);
                        mButtonDownloadPro.setClickable(true);
                        // no sale price shown then set just the item price
                    } else {
                        if (!salePriceShown) {
                            SpannableStringBuilder builder = new SpannableStringBuilder(mActivity.getString(R.string.go_pro));
                            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            builder.append("  ");
                            builder.append(itemPrice);
                            setBiggerStartEndPaddingForButton(mButtonGoPro);
                            mButtonGoPro.setText(builder);
                        }
                        setBiggerStartEndPaddingForButton(mButtonGoPro);
                        mButtonGoPro.setClickable(true);
                        mButtonDownloadPro.setClickable(true);
                    }

                    // The listener is attached only when the button is clickable.
                    if (mButtonGoPro.isClickable()) {
                        mButtonGoPro.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mLinkToProVersion) {
                                    if (mActivity != null)
                                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                                Uri.parse(StoreUtil.getLinkToProVersion())));
                                } else {
                                    // if the offer sku is set still use that one
                                    // otherwise just use full package sku
                                    if (mItemSkuOffer != null && mItemSkuOffer.equals(billing.getItemSkuForSpecialOffer())) {
                                        // An offer SKU that still matches the current special
                                        // offer is bought by SKU; otherwise the purchase uses id
                                        // 7.
                                        billing.onProPackageSelected(mItemSkuOffer);
                                    } else {
                                        billing.onProPackageSelected(7);
                                    }
                                }
                            }
                        });
                    }

                    // show the download pro app button
                    final String linkToProVersion = StoreUtil.getLinkToProVersion();
                    // Shown only when the button is still clickable, the setup setting allows it,
                    // a link exists and no special offer is on display.
                    if (mButtonDownloadPro.isClickable() && SettingsHelper.Setup.getShowProAppButton(mActivity) && !TextUtils.isEmpty(linkToProVersion)
                            // but not for the special offer
                            && (mItemSkuOffer == null || !mItemSkuOffer.equals(billing.getItemSkuForSpecialOffer()))) {
                        mButtonDownloadPro.setVisibility(View.VISIBLE);
                        mButtonDownloadPro.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mActivity != null)
                                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
                                            Uri.parse(linkToProVersion)));
                            }
                        });
                    } else {
                        mButtonDownloadPro.setVisibility(View.GONE);
                    }
                }
            }

            // to update padding
            mButtonGoPro.invalidate();
            // Both buttons are invalidated so the padding changes get redrawn.
            mButtonDownloadPro.invalidate();
        }
    }

    /**
     * Fills the buy button with two lines: the tinted, struck-through itemPrice, two spaces and
     * the bold salePrice, then the sale text at 55% size. For example, "9.99" and "6.99" with 30
     * give "9.99  6.99" above the smaller text built from 30. An empty or null itemPrice falls
     * back to the go-pro label followed by itemPriceAlternative.
     */
    private void showSalePrices(String itemPrice, String salePrice, int priceInPercent, String itemPriceAlternative) {
        if (!TextUtils.isEmpty(itemPrice)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(itemPrice);
            builder.setSpan(new StrikethroughSpan(), 0, itemPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new ForegroundColorSpan(0xfffbb4af), 0, itemPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("  ");
            // Each span start is taken from the builder length before the append, so each style
            // covers only its own piece of text.
            int start = builder.length();
            builder.append(salePrice);
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("\n");
            start = builder.length();
            String saleText = mActivity.getString(R.string.sale_dialog_price_long, priceInPercent);
            builder.append(saleText);
            RelativeSizeSpan relativeSpan = new RelativeSizeSpan(0.55f);
            builder.setSpan(relativeSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setBiggerStartEndPaddingForButton(mButtonGoPro);
            mButtonGoPro.setText(builder);
            // no item price could be retrieved
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder(mActivity.getString(R.string.go_pro));
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append("  ");
            builder.append(itemPriceAlternative);
            builder.append("\n");
            int start = builder.length();
            String saleText = mActivity.getString(R.string.sale_dialog_price_long, priceInPercent);
            builder.append(saleText);
            RelativeSizeSpan relativeSpan = new RelativeSizeSpan(0.55f);
            builder.setSpan(relativeSpan, start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setBiggerStartEndPaddingForButton(mButtonGoPro);
            mButtonGoPro.setText(builder);
        }
    }

    /**
     * Only codes 7, 42 and 44 with RESULT_OK are handled: feature 7 is saved, the button reads
     * purchased and the download button is hidden.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {

            if (requestCode == 7 || requestCode == 42 || requestCode == 44) {
                ProUtil.addToFeatureSetAndSave(mActivity, 7);
                mButtonGoPro.setText(mActivity.getString(R.string.purchased));
                mButtonDownloadPro.setVisibility(View.GONE);
            }
        }
    }

    private void setBiggerStartEndPaddingForButton(Button button) {
        if (mActivity != null && button != null) {
            // 32 dp converted to pixels and truncated by the cast; for example, at density 2.0
            // this gives 64 px.
            int paddingStartEndInPixel = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, mActivity.getResources().getDisplayMetrics());
            // Uses relative padding so start and end follow the layout direction, while the
            // existing top and bottom padding are kept.
            button.setPaddingRelative(paddingStartEndInPixel, button.getPaddingTop(), paddingStartEndInPixel, button.getPaddingBottom());
        }
    }
}
