/*
 * Shows a sale dialog for the pro upgrade inside a DialogActivity. getContentView inflates the
 * layout, styles the header and button, fills the feature bullet list and builds one point
 * indicator per screenshot page. onActivityCreated later fills the price area, showing either
 * struck-through old and new prices or a percent badge. onPageSelected keeps the indicator dots in
 * step with the screenshot pager, and onClick sends taps on the content to the upgrade path and
 * taps on the cancel icon to a plain close. mActivity is set in onCreate and used by every later
 * callback.
 */
package com.welmerel.bizcal.ui.sale;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.tour.TourFragment;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.PointPagerIndicator;
import com.welmerel.bizcal.view.SaleBatchTextView;
import com.dftsoft.fopz.app.R;

/**
 * Provides a fragment to show the sale dialog
 *
 */
public class SaleDialogFragment extends BaseDialogFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private TextView mOldPrice;
    private TextView mNewPrice;
    private SaleBatchTextView mImgSale;
    private LinearLayout mPriceContainer;
    private PointPagerIndicator[] mScreenshotPagerIndicators;

    /**
     * Returns an empty Bundle; this fragment reads no arguments from it.
     */
    public static Bundle createBundle() {
        return new Bundle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is cast to DialogActivity so that callFinish can use its finish(int, Intent);
        // the theme is applied in onCreate, before onCreateView inflates the layout.
        mActivity = (DialogActivity) getActivity();
        if(mActivity != null) {
            mActivity.setTheme(R.style.Theme_BizCal);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The base class toolbar is hidden because the sale layout carries its own header views,
        // which is also why getTitle returns null.
        if(mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_sale, container, false);

        LinearLayout linearLayoutPagerIndicator = (LinearLayout) view.findViewById(R.id.sale_dialog_pagerindicator_layout);
        LinearLayout linearLayoutButton = (LinearLayout) view.findViewById(R.id.sale_dialog_button_upgrade_layout);
        Button buttonUpgrade = (Button) view.findViewById(R.id.sale_dialog_button_upgrade);
        IconImageView imgCancelUpgrade = (IconImageView) view.findViewById(R.id.sale_dialog_button_cancel);
        mPriceContainer = (LinearLayout) view.findViewById(R.id.dialog_sale_price_container);
        mOldPrice = (TextView) view.findViewById(R.id.sale_dialog_price_old);
        mNewPrice = (TextView) view.findViewById(R.id.sale_dialog_price_new);
        mImgSale = (SaleBatchTextView) view.findViewById(R.id.sale_dialog_half_price);
        TextView textViewHeader = (TextView) view.findViewById(R.id.sale_dialog_header_title);
        TextView textViewPrice = (TextView) view.findViewById(R.id.sale_dialog_header_subtitle);
        LinearLayout bulletPointLayout = (LinearLayout) view.findViewById(R.id.sale_dialog_desc_layout);
        ScreenshotViewPager screenshotPager = (ScreenshotViewPager) view.findViewById(R.id.sale_dialog_screenshot_pager);

        // Both fonts are loaded from assets each time the content view is built; the "medium" face
        // comes from the Regular file.
        Typeface typefaceMedium = Typeface.createFromAsset(mActivity.getAssets(), "RobotoCondensed-Regular.ttf");
        Typeface typefaceLight = Typeface.createFromAsset(mActivity.getAssets(), "RobotoCondensed-Light.ttf");

        buttonUpgrade.setTypeface(typefaceMedium);
        textViewHeader.setTypeface(typefaceLight);

        int upgradeColor = getResources().getColor(R.color.brand_red);
        linearLayoutButton.setBackgroundColor(upgradeColor);
        textViewPrice.setTextColor(upgradeColor);
        imgCancelUpgrade.setIconColor(Color.BLACK);

        // The percentage is the format argument for sale_dialog_price_long; onActivityCreated
        // reads the same value again for the badge.
        int percentPrice = UserActivation.getInstance(mActivity, false).getPriceInPercent();
        textViewPrice.setText(getString(R.string.sale_dialog_price_long, percentPrice));

        int[] proFeatureTitles = ProUtil.getProFeatureListStrings();

        // Fills bulletPointLayout with one dialog_sale_bulletpoint row per pro feature title; the
        // remaining slots are passed as null or 0.
        TourFragment.setContent(mActivity, inflater, getResources(), null, null, bulletPointLayout,
                0, proFeatureTitles, R.color.week_day_number, R.layout.dialog_sale_bulletpoint,
                0, 0, null);

        ScreenshotPagerAdapter pagerAdapter = new ScreenshotPagerAdapter(mActivity.getSupportFragmentManager());

        // Converts 6 dp to pixels and truncates, e.g. density 2.0 gives a 12 px gap between dots.
        int margin = (int) (6 * getResources().getDisplayMetrics().density);
        int viewPagerIndicatorWidth = getResources().getDimensionPixelSize(R.dimen.upgrade_dialog_viewpagerindicator);
        // One indicator per adapter page (three with this adapter constructor), so array indices
        // match the page positions that onPageSelected receives.
        mScreenshotPagerIndicators = new PointPagerIndicator[pagerAdapter.getCount()];
        int primaryColor = ContextCompat.getColor(mActivity, R.color.week_day_number);
        for(int i = 0; i < mScreenshotPagerIndicators.length; i++) {
            mScreenshotPagerIndicators[i] = new PointPagerIndicator(mActivity);
            mScreenshotPagerIndicators[i].setColorEnabled(primaryColor);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(viewPagerIndicatorWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            // The pager starts on page 0, so only the first dot starts enabled; every later dot
            // gets a leading margin (set both absolute and relative for RTL), which leaves no gap
            // before the first dot.
            if(i == 0) {
                mScreenshotPagerIndicators[i].setEnabled(true);
            } else {
                params.setMargins(margin, 0, 0,0);
                params.setMarginStart(margin);
                params.setMarginEnd(0);
            }
            mScreenshotPagerIndicators[i].setLayoutParams(params);
            linearLayoutPagerIndicator.addView(mScreenshotPagerIndicators[i]);
        }
        // The listener is registered after the indicator array is filled, so onPageSelected can
        // rely on it.
        screenshotPager.setAdapter(pagerAdapter);
        screenshotPager.setOnPageChangeListener(this);

        // Several views share this fragment as their click listener, and onClick tells them apart
        // by view id.
        textViewHeader.setOnClickListener(this);
        textViewPrice.setOnClickListener(this);
        bulletPointLayout.setOnClickListener(this);
        buttonUpgrade.setOnClickListener(this);
        imgCancelUpgrade.setOnClickListener(this);
        mPriceContainer.setOnClickListener(this);

        return view;
    }

    @Override
    public void callFinish() {
        // Finishes with RESULT_OK and no data, whether the user chose to upgrade or cancelled.
        mActivity.finish(Activity.RESULT_OK, null);
    }

    @Override
    public void onClick(View view) {
        // All five content ids take the upgrade path, the cancel icon only closes, and any other
        // id is ignored.
        switch (view.getId()) {
            case R.id.dialog_sale_price_container:
            case R.id.sale_dialog_button_upgrade:
            case R.id.sale_dialog_desc_layout:
            case R.id.sale_dialog_header_subtitle:
            case R.id.sale_dialog_header_title:
                //store 3 opens the pro version link directly
                if(StoreUtil.getActiveStore() == 3) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getLinkToProVersion())));
                } else {
                    startActivity(GoProActivity.getLaunchIntent(mActivity));
                }
                // The dialog closes after starting the upgrade screen, so going back from that
                // screen does not return to the dialog.
                callFinish();
                break;
            case R.id.sale_dialog_button_cancel:
                callFinish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

    @Override
    public void onPageScrollStateChanged(int state) { }

    @Override
    public void onPageSelected(int position) {
        // Enables only the dot at position and disables the rest, e.g. position 1 of 3 turns on
        // the middle dot.
        if(mScreenshotPagerIndicators != null) {
            for (int i = 0; i < mScreenshotPagerIndicators.length; i++) {
                if (i == position) {
                    mScreenshotPagerIndicators[i].setEnabled(true);
                } else {
                    mScreenshotPagerIndicators[i].setEnabled(false);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after getContentView, so the price views it writes to are already bound.
        String sPriceNew = SettingsHelper.ProStatus.getProPackagePrice(mActivity);
        String sPriceOld = UserActivation.getInstance(mActivity, false).getOldPriceForSale(mActivity);
        int percentPrice = UserActivation.getInstance(mActivity, false).getPriceInPercent();

        //if the old price is known, show old and new price
        if (sPriceOld != null && sPriceOld.length() > 0) {
            // A non-empty old price shows the two-price container and hides the percent badge; the
            // else branch does the reverse.
            mPriceContainer.setVisibility(View.VISIBLE);
            mImgSale.setVisibility(View.GONE);

            //auto adjust pro package price text
            mNewPrice.setText(sPriceNew);

            //auto adjust non-discounted (old) price text
            mOldPrice.setText(sPriceOld);

            //if text too long, text will be smaller
            if (sPriceOld.length() > 7) {
                // Both prices shrink together once the old price exceeds 7 characters, e.g. "12,99
                // €" (7) keeps the default size while "US$12.99" (8) switches both to the small
                // size.
                float oldPriceTextSize = getResources().getDimension(R.dimen.upgrade_dialog_sale_old_price_small_size);
                float newPriceTextSize = getResources().getDimension(R.dimen.upgrade_dialog_sale_new_price_small_size);

                // getDimension already returns pixels, so the unit is set to PX to keep the size
                // from being scaled a second time.
                mOldPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, oldPriceTextSize);
                mNewPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, newPriceTextSize);
            }

            // OR-ing keeps the existing paint flags and adds the strike-through.
            mOldPrice.setPaintFlags(mOldPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            // With no old price, the badge shows the percentage, e.g. 50 becomes "50%".
            mPriceContainer.setVisibility(View.GONE);

            //auto adjust pro package price percent text
            mImgSale.setText(String.valueOf(percentPrice) + "%");

            mImgSale.setVisibility(View.VISIBLE);
        }
    }
}
