/*
 * Shows a promotion dialog for buying the pro package and records what the user does in it. The
 * static showDialog applies language, pro-state, install-age and day-interval checks and then
 * launches this fragment inside a DialogActivity. On creation the fragment randomly picks a
 * screenshot pager or a bullet list layout plus a starting feature set, and starts billing setup.
 * When the inventory query finishes, the price box shows the price, a purchased or error state, or
 * a store link. Purchase results come back through onActivityResult, and the button clicks,
 * purchases and display are reported through sendStatistics.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.inappbilling.BaseQueryInventoryFinishedListener;
import com.welmerel.bizcal.inappbilling.InAppBilling;
import com.welmerel.bizcal.inappbilling.InAppBillingSetupCompletedListener;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.sale.ScreenshotPagerAdapter;
import com.welmerel.bizcal.ui.sale.ScreenshotViewPager;
import com.welmerel.bizcal.ui.tour.TourFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProFeatureSet;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.PushNotificationsUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.PointPagerIndicator;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class GoProPromotionDialogFragment extends BaseDialogFragment implements
        ViewPager.OnPageChangeListener, BaseQueryInventoryFinishedListener, InAppBillingSetupCompletedListener {

    /**
     * One dot per screenshot page; it stays null in list mode, which is how onPageSelectedManual
     * knows to do nothing.
     */
    private PointPagerIndicator[] mScreenshotPagerIndicators;
    private BaseInAppBilling mBilling;
    private TextView mPrice;
    private FrameLayout mPurchaseLayout;
    private ProgressBar mProgressBar;
    private TextView mWarningNoConnection;
    private ProFeatureSet[] mProFeatureSets;
    /**
     * Set in onCreate when the active store id is 3; it replaces the in-app purchase box with a
     * link to a separate pro version and skips the no-connection warning.
     */
    private boolean mLinkToProVersion = false;

    private TextSwitcher mTextDescription;
    private TextSwitcher mTextScreenTitle;
    private DialogType mType;

    /**
     * The feature set the screenshot pager opens on, drawn at random from mProFeatureSets.
     */
    private ProFeatureSet mFeatureSet;

    /**
     * Two-letter language codes in the same form that showDialog compares against
     * Locale.getDefault().getLanguage().
     */
    public static final String[] LANGUAGES = {"zh", "ko"};

    public enum DialogType {
        TYPE_LIST,
        TYPE_SCREENSHOTS
    }

    public static Bundle createBundle() {
        return new Bundle();
    }

    /**
     * Returns true only when it actually starts the dialog activity; every failed check returns
     * false without side effects, except the missing-package case, which only logs.
     */
    public static boolean showDialog(Activity a, int minFreeDays, String[] exceptLanguages) {
        if (a == null) {
            return false;
        }
        // Any match against the current locale's language suppresses the dialog; a null array
        // disables this filter.
        if (exceptLanguages != null) {
            String currentLanguage = Locale.getDefault().getLanguage();

            for (String exceptLanguage : exceptLanguages) {
                if (exceptLanguage.equals(currentLanguage)) {
                    return false;
                }
            }
        }

        // Promotes only when no pro feature is on yet and no special offer is running.
        if (!ProUtil.isAnyProFeatureEnabled() && !PushNotificationsUtil.isSpecialOfferActive(a)) {
            if (a.getPackageManager() == null) {
                return false;
            }
            try {
                // getPackageInfo throws NameNotFoundException rather than returning null when the
                // package is absent, so that case ends in the catch block below.
                PackageInfo packageInfo = a.getPackageManager().getPackageInfo("com.welmerel.bizcal.huawei", 0);
                if (packageInfo != null) {
                    // The threshold is 60 days: 60*24*60*60 stays an int (5,184,000), and the
                    // final 1000L makes it the long 5,184,000,000 ms.
                    if (packageInfo.firstInstallTime < System.currentTimeMillis() - 60*24*60*60*1000L) {
                        int curDay = DateTimeUtil.getJulianDay(Calendar.getInstance());
                        int lastShownDay = SettingsHelper.Setup.getLastDayGoProPromotionDialogShown(a);

                        // Days are Julian day numbers, so for example last shown on day 100, today
                        // 103 and minFreeDays 3 gives 3 >= 3 and the dialog shows. The day is
                        // stored before launching so the next call counts from today.
                        if (curDay - lastShownDay >= minFreeDays) {
                            SettingsHelper.Setup.setLastDayGoProPromotionDialogShown(a, curDay);
                            a.startActivity(DialogActivity.getIntent(a, GoProPromotionDialogFragment.class, createBundle()));
                            return true;
                        }
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                sendStatistics(a, "packageManager not found", 1, null);
                LogUtil.logException(e);
            }
        }

        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the fragment to be hosted by a DialogActivity, as showDialog does.
        mActivity = (DialogActivity) getActivity();
        mActivity.setTheme(R.style.Theme_BizCal);
        if (StoreUtil.getActiveStore() == 3) {
            mLinkToProVersion = true;
        }

        // nextInt(2) yields 0 or 1, so each DialogType has an equal chance.
        mType = DialogType.values()[new Random().nextInt(2)];
        mProFeatureSets = ProFeatureSet.values();
        // Only the screenshot layout is filtered, keeping the feature sets flagged as available
        // for the device the Util check detects; the list layout uses its own strings.
        if (Util.isKindleFireDevice() && mType == DialogType.TYPE_SCREENSHOTS && mProFeatureSets != null) {
            List<ProFeatureSet> tempFeatureSets = new ArrayList<>();

            for (ProFeatureSet f : mProFeatureSets) {
                if (f.isAvailableOnKindleFire()) {
                    tempFeatureSets.add(f);
                }
            }

            mProFeatureSets = null;
            mProFeatureSets = tempFeatureSets.toArray(new ProFeatureSet[tempFeatureSets.size()]);
        }

        if (mProFeatureSets != null) {
            // The starting page is random; it must come from the same array the pager adapter is
            // built from so the index search in getContentView can find it.
            mFeatureSet = mProFeatureSets[new Random().nextInt(mProFeatureSets.length)];
        }

        mBilling = new InAppBilling(mActivity);
        // Passing this makes onInAppBillingSetupCompleted run after setup, which then queries the
        // inventory.
        mBilling.setupInAppBilling(this);

        setPositiveButton(R.string.go_pro_more_details, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatistics(mActivity, "button more details", 1, mType);
                // The dialog is finished before GoProActivity is started, and the listener passes
                // the current layout type along.
                callFinish();
                startActivity(GoProActivity.getIntent(mActivity, 7, null, mType));
            }
        });

        setNegativeButton(R.string.not_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendStatistics(mActivity, "button not now", 1, mType);
                callFinish();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The dialog has no title (getTitle returns null), so the toolbar the base view may
        // provide is hidden.
        if (mToolbar != null) {
            mToolbar.setVisibility(View.GONE);
        }

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mProgressBar != null) {
            // The spinner runs until onQueryInventoryFinished hides it.
            mProgressBar.setIndeterminate(true);
        }

        // In link mode no inventory is needed, so the price box is set up right away instead of
        // waiting for billing.
        if (mLinkToProVersion) {
            onQueryInventoryFinished();
        }
    }

    @Override
    public String getTitle(Resources resources) {
        return null;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Counted each time the content view is built.
        sendStatistics(mActivity, "dialog shown", 1, mType);

        final View view = inflater.inflate(R.layout.dialog_go_pro_promotion, container, false);

        mWarningNoConnection = (TextView)view.findViewById(R.id.dialog_go_pro_warning_no_connection);
        mProgressBar = (ProgressBar)view.findViewById(R.id.dialog_go_pro_progress_bar);
        mPurchaseLayout = (FrameLayout)view.findViewById(R.id.pro_feature_card_purchase_layout);
        mPrice = (TextView)view.findViewById(R.id.pro_feature_card_price);
        mPrice.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Medium.ttf"));

        if (mType == DialogType.TYPE_SCREENSHOTS) {
            view.findViewById(R.id.dialog_promotion_list).setVisibility(View.GONE);
            view.findViewById(R.id.dialog_promotion_screenshot).setVisibility(View.VISIBLE);
            // INVISIBLE instead of GONE keeps the spacer's space in the layout for the screenshot
            // layout, while the list layout removes it.
            view.findViewById(R.id.dialog_promotion_emptyspace).setVisibility(View.INVISIBLE);

            mTextScreenTitle = (TextSwitcher)view.findViewById(R.id.dialog_go_pro_title);
            mTextScreenTitle.setInAnimation(mActivity, R.anim.fade_in);
            mTextScreenTitle.setOutAnimation(mActivity, R.anim.fade_out);

            mTextDescription = (TextSwitcher)view.findViewById(R.id.dialog_go_pro_description);
            // With false, the switcher sizes itself from its visible child only, so its height
            // follows the current description instead of the longest one.
            mTextDescription.setMeasureAllChildren(false);
            mTextDescription.setInAnimation(mActivity, R.anim.fade_in);
            mTextDescription.setOutAnimation(mActivity, R.anim.fade_out);

            LinearLayout pagerIndicatorLayout = (LinearLayout)view.findViewById(R.id.dialog_go_pro_pagerindicator_layout);

            ScreenshotViewPager screenshotPager = (ScreenshotViewPager)view.findViewById(R.id.dialog_go_pro_screenshot_pager);

            ScreenshotPagerAdapter adapter = new ScreenshotPagerAdapter(mActivity.getSupportFragmentManager(), mProFeatureSets);

            float scale = getResources().getDisplayMetrics().density;
            // Converts 6 dp to pixels; at density 2.0 the gap is 12 px.
            int indicatorDistance = (int) (6 * scale);
            int indicatorSize = getResources().getDimensionPixelSize(R.dimen.upgrade_dialog_viewpagerindicator);

            mScreenshotPagerIndicators = new PointPagerIndicator[adapter.getCount()];
            // set pager indicator

            TypedValue typedValue = new TypedValue();
            // Resolves the theme's iconColor attribute to a color resource id so the active dot
            // matches the theme.
            mActivity.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true);
            int colourEnabled = mActivity.getResources().getColor(typedValue.resourceId);

            for (int i = 0; i < mScreenshotPagerIndicators.length; i++) {
                mScreenshotPagerIndicators[i] = new PointPagerIndicator(mActivity);
                mScreenshotPagerIndicators[i].setColorEnabled(colourEnabled);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(indicatorSize, ViewGroup.LayoutParams.MATCH_PARENT);
                // The first dot has no leading margin and each later dot is offset by
                // indicatorDistance; the start/end calls set the same gap for right-to-left
                // layouts.
                if (i != 0) {
                    lp.setMargins(indicatorDistance, 0, 0, 0);
                    lp.setMarginStart(indicatorDistance);
                    lp.setMarginEnd(0);
                }
                mScreenshotPagerIndicators[i].setLayoutParams(lp);
                pagerIndicatorLayout.addView(mScreenshotPagerIndicators[i]);
            }

            screenshotPager.setAdapter(adapter);
            // The listener is registered before the start page is chosen so setCurrentItem below
            // already triggers onPageSelected.
            screenshotPager.setOnPageChangeListener(this);

            for (int i = 0; i < mProFeatureSets.length; i++) {
                if (mProFeatureSets[i] == mFeatureSet) {
                    // Setting the item the pager already shows fires no page-change callback, so
                    // the title, description and dots are filled in manually for that case (for
                    // example when the chosen set is at index 0).
                    if (screenshotPager.getCurrentItem() == i) {
                        onPageSelectedManual(i);
                    } else {
                        screenshotPager.setCurrentItem(i);
                    }
                    break;
                }
            }
        } else {
            view.findViewById(R.id.dialog_promotion_screenshot).setVisibility(View.GONE);
            view.findViewById(R.id.dialog_promotion_emptyspace).setVisibility(View.GONE);

            LinearLayout list = (LinearLayout)view.findViewById(R.id.dialog_promotion_list);
            list.setVisibility(View.VISIBLE);
            // The list layout shows the pro feature strings as bullet points in the brand red
            // color.
            TourFragment.setContent(
                    mActivity
                    , inflater
                    , getResources()
                    , null
                    , null
                    , list
                    , 0
                    , ProUtil.getProFeatureListStrings()
                    , R.color.brand_red
                    , R.layout.dialog_promotion_bulletpoint
                    , 0
                    , 0
                    , null
            );
        }

        return view;
    }

    @Override
    public void callFinish() {
        // Closes the host activity with RESULT_OK on every exit path, including "not now".
        mActivity.finish(Activity.RESULT_OK, null);
    }

    @Override
    public void onInAppBillingSetupCompleted() {
        // The true flag and this listener are passed on to the inventory update, whose completion
        // is expected to arrive in onQueryInventoryFinished.
        mBilling.updateInventory(true, this);
    }

    public void onQueryInventoryFinished() {
        // Billing callbacks can arrive after the fragment is detached; views and resources are not
        // usable then.
        if (!isAdded()) {
            return;
        }

        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }

        // A failed query only warns in purchase mode, because link mode never uses the billing
        // price.
        if (!mBilling.getLastQuerySuccessful() && !mLinkToProVersion) {
            mWarningNoConnection.setText(getString(R.string.go_pro_no_connection_warning_free_users));
            mWarningNoConnection.setVisibility(View.VISIBLE);
        } else {
            mWarningNoConnection.setVisibility(View.GONE);
        }

        if (!mLinkToProVersion) {
            // Item 7 is the same id used for the purchase click and the GoProActivity intent.
            String price = mBilling.getPriceForItem(7);

            // An already bought item is recorded locally as well, so the pro state is restored
            // even if it was lost on this device; a null price means the item was not loaded.
            if (mBilling.itemPurchased(7)) {
                mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_price_purchased));
                mPrice.setText(R.string.purchased);
                ProUtil.addToFeatureSetAndSave(mActivity, 7);
            } else if (price == null) {	// item could not be loaded
                mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_price_purchased));
                mPrice.setText(R.string.error_short);
            } else {
                mPrice.setText(price);
            }

            mPurchaseLayout.setBackground(getResources().getDrawable(R.drawable.billing_box_highlight));

            mPurchaseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendStatistics(mActivity, "button price", 1, mType);
                    mBilling.onProPackageSelected(7);
                }
            });
        } else {
            // Link mode uses a wrap-content box with larger padding and an "upgrade now" label
            // instead of a price.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mPurchaseLayout.setLayoutParams(layoutParams);
            // set padding manually
            int padding = Math.round(getResources().getDimension(R.dimen.pro_feature_card_padding_big));
            mPrice.setPadding(padding, padding, padding, padding);
            mPrice.setText(R.string.upgrade_now);
            mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_upgrade_now));
            mPurchaseLayout.setBackground(getResources().getDrawable(R.drawable.billing_box_highlight));

            mPurchaseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the store URL for the separate pro version with a generic view intent.
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtil.getLinkToProVersion())));
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Billing sees every result first; request code 899 ends here, and other codes are handled
        // as feature purchases below.
        mBilling.handlePurchaseResult(requestCode, resultCode, data);

        // InApp-Billing intent results
        if (requestCode == 899) {
            return;
        }

        // The dialog activity reports the same result code to its caller.
        mActivity.setResult(resultCode);

        if (resultCode == Activity.RESULT_OK) {
            // Here the request code itself is used as the feature id that gets saved.
            ProUtil.addToFeatureSetAndSave(mActivity, requestCode);
            mPrice.setText(R.string.purchased);

            sendStatistics(mActivity, "purchased", 1, mType);
            callFinish();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Billing is released on every stop; mBilling can be null if the fragment stops before
        // onCreate completes.
        if (mBilling != null) {
            mBilling.finish();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        onPageSelectedManual(position);
    }

    private void onPageSelectedManual(int position) {
        // Does nothing in list mode, where no pager or text switchers exist.
        if (mScreenshotPagerIndicators != null) {
            mTextScreenTitle.setText(mActivity.getString(mProFeatureSets[position].getStringResourceIdTitle()));
            String description = mActivity.getString(mProFeatureSets[position].getStringResourceIdDescription());

            // The tasks description holds several paragraphs separated by blank lines; only the
            // first fits here. split always returns at least one element, so a text with no blank
            // line is kept whole.
            if (mProFeatureSets[position].getStringResourceIdDescription() == R.string.pro_package_details_tasks_description) {
                String[] tmpStrings = description.split("\n\n");

                if (tmpStrings.length > 0) {
                    description = tmpStrings[0];
                }
            }

            mTextDescription.setText(description);

            // Exactly one dot, the one at the shown position, is enabled.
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
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Events are sent only when the app object is a BizCalApplication, and a null label sends
     * nothing.
     */
    public static void sendStatistics(Activity activity, String label, long value, DialogType type) {
        if (activity == null || activity.getApplication() == null) {
            return;
        } else if (!(activity.getApplication() instanceof BizCalApplication)) {
            return;
        }

        if (label != null) {
            // Purchases go under their own event category so they can be counted apart from the
            // dialog's other events; other labels use the class name as category. The label gets
            // the type prefix when known, e.g. "TYPE_LIST: button not now".
            if ("purchased".equals(label)) {
                BizCalApplication.sendEvent(activity, "GoProPromotionPurchased"
                        , (type != null ? type.toString() + ": " : "") + label, null, value);
            } else {
                BizCalApplication.sendEvent(activity, GoProPromotionDialogFragment.class.getSimpleName()
                        , (type != null ? type.toString() + ": " : "") + label, null, value);
            }
        }
    }

}
