/*
 * Shows an upgrade offer inside a host DialogActivity, either as one feature card (TYPE_PRO,
 * TYPE_PRO_HINT) or as a swipeable screenshot pager with a price box (TYPE_SCREENSHOTS). onCreate
 * reads the argument bundle to pick the highlighted feature set and decides whether in-app billing
 * is used. When billing is used, its setup callback queries inventory, and
 * onQueryInventoryFinished then fills price, purchase state and the connection warning into views
 * that getContentView cached. Purchase results come back through onActivityResult, which records
 * the bought item and finishes the host. sendStatistics turns display, button and purchase actions
 * into analytics events.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.inappbilling.BaseInAppBilling;
import com.welmerel.bizcal.inappbilling.BaseQueryInventoryFinishedListener;
import com.welmerel.bizcal.inappbilling.InAppBilling;
import com.welmerel.bizcal.inappbilling.InAppBillingSetupCompletedListener;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.sale.ScreenshotPagerAdapter;
import com.welmerel.bizcal.ui.sale.ScreenshotViewPager;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.welmerel.bizcal.util.AdsUtil;
import com.welmerel.bizcal.util.ProFeatureSet;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.PointPagerIndicator;
import com.welmerel.bizcal.view.component.ProFeatureCard;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Listens to page changes from the screenshot pager and to the billing setup and inventory
 * callbacks, so one instance drives both the UI and the purchase state.
 */
public class GoProDialogFragment extends BaseDialogFragment implements ViewPager.OnPageChangeListener, BaseQueryInventoryFinishedListener, InAppBillingSetupCompletedListener {

	/**
	 * TYPE_SCREENSHOTS selects the pager layout; the other two share the card layout, and
	 * TYPE_PRO_HINT also shows the feature set's description as an introduction.
	 */
	public enum DialogType {
		TYPE_PRO,
		TYPE_PRO_HINT,
		TYPE_SCREENSHOTS
	}

	/**
	 * Read by the toolbar, title and content setup, and forwarded to GoProActivity and to every
	 * statistics event.
	 */
	public DialogType mType;
	private ProFeatureSet mFeatureSet;
	/**
	 * Cast in onCreate, so a host that is not a DialogActivity fails there with a
	 * ClassCastException.
	 */
	private DialogActivity mActivity;

	/**
	 * One indicator per pager page; non-null only after the screenshot layout was built, which
	 * onPageSelectedManual uses as its guard.
	 */
	private PointPagerIndicator[] mScreenshotPagerIndicators;
	/**
	 * Page order of the screenshot pager; the same array indexes the adapter, the indicators and
	 * the page titles, so they stay in step.
	 */
	private ProFeatureSet[] mProFeatureSets;

	/**
	 * Forwarded to statistics and GoProActivity; when true, purchase events get the prefix
	 * "TYPE_RANDOM: " instead of the type name.
	 */
	private boolean mTypeRandomSelected = false;
	private TextSwitcher mTextScreenTitle, mTextDescription;
	private TextView mWarningNoConnection, mProFeatureCardTextViewDescription, mPrice;
	private TextSwitcher mProFeatureCardTextViewDetails;
	private ProFeatureCard mProFeatureCard;
	private FrameLayout mPurchaseLayout;
	private ProgressBar mProgressBar;
	/**
	 * When true no billing object is created, button statistics are skipped and the card is filled
	 * without waiting for an inventory query.
	 */
	private boolean mLinkToProVersion;
	private String mStringOrigin;

	/**
	 * Null whenever mLinkToProVersion is true; every use outside the billing callbacks checks for
	 * that.
	 */
	private BaseInAppBilling mBilling;

	/**
	 * Returns an argument bundle that can be used to start the dialog.
	 *
	 * @param featurePackage the feature package
	 * @param featureSet     the feature set to show
	 * @param origin         an optional origin, from where the fragment was shown
	 * @return Bundle that can be passed to setArguments
	 */
	public static Bundle createBundle(int featurePackage, ProFeatureSet featureSet, String origin) {
		Bundle bundle = new Bundle();
		bundle.putInt("feature_package", featurePackage);
		// Stored as ordinal + 1 and decoded with - 1 in onCreate; e.g. the first constant (ordinal
		// 0) is stored as 1 and read back as index 0. featureSet must be non-null.
		bundle.putInt("feature_set", featureSet.ordinal() + 1);
		if (origin != null) {
			bundle.putString("feature_origin", origin);
		}

		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (DialogActivity) getActivity();

		if (mActivity != null) {
			mActivity.setTheme(R.style.Theme_BizCal);
		}

		// Store id 3 switches the dialog to link mode instead of in-app billing.
		mLinkToProVersion = StoreUtil.getActiveStore() == 3;

		mType = DialogType.TYPE_PRO;

		mProFeatureSets = ProFeatureSet.values();

		Bundle bundle = getArguments();
		if (bundle != null) {
			// getInt yields 0 when the key is absent, which the package switch below treats as no
			// package.
			int packageId = bundle.getInt("feature_package");
			// -1 marks a missing feature_set key so the package id is used instead.
			int featureSetId = -1;
			if (bundle.containsKey("feature_set")) {
				featureSetId = bundle.getInt("feature_set");
			}

			if (featureSetId >= 0) {
				mFeatureSet = mProFeatureSets[featureSetId - 1];
			} else if (packageId != 0) {
				switch (packageId) {
					case 1:
						mFeatureSet = ProFeatureSet.FEATURE_SET_WIDGETS;
						break;
					case 2:
						mFeatureSet = ProFeatureSet.FEATURE_SET_TASKS;
						break;
					case 4:
						mFeatureSet = ProFeatureSet.FEATURE_SET_DRAG_N_DROP;
						break;
					case 7:
						mFeatureSet = ProFeatureSet.FEATURE_SET_WEATHER;
						break;
				}
			}
			mStringOrigin = bundle.getString("feature_origin");
		}

		// Only the screenshot mode filters, replacing the array so the pager, indicators and
		// titles all see the same reduced list.
		if (Util.isKindleFireDevice()) {
			if (mType == DialogType.TYPE_SCREENSHOTS && mProFeatureSets != null) {
				List<ProFeatureSet> kindleFireFeatureSets = new ArrayList<>();
				for (ProFeatureSet pFeatureSet : mProFeatureSets) {
					if (pFeatureSet.isAvailableOnKindleFire()) {
						kindleFireFeatureSets.add(pFeatureSet);
					}
				}
				mProFeatureSets = null;
				mProFeatureSets = kindleFireFeatureSets.toArray(new ProFeatureSet[]{});
			}
		}

		// Setup completes asynchronously: onInAppBillingSetupCompleted asks for inventory, which
		// then calls onQueryInventoryFinished.
		if (!mLinkToProVersion) {
			mBilling = new InAppBilling(mActivity);
			mBilling.setupInAppBilling(this);
		}

		// Finishes the host before starting GoProActivity; the start still goes through this
		// fragment, with item 7 and the dialog's type and origin.
		setPositiveButton(R.string.go_pro_more_details, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLinkToProVersion) {
					GoProDialogFragment.sendStatistics(mActivity, "button more details", 1, mType, mTypeRandomSelected, mStringOrigin);
				}

				callFinish();
				startActivity(GoProActivity.getIntent(mActivity, 7, null, mType, mTypeRandomSelected, mStringOrigin));
			}
		});
		setNegativeButton(R.string.not_now, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLinkToProVersion) {
					GoProDialogFragment.sendStatistics(mActivity, "button not now", 1, mType, mTypeRandomSelected, mStringOrigin);
				}

				callFinish();
			}
		});
	}

	/**
	 * True for German and English, where sendStatistics drops purchase events.
	 */
	private static boolean languageWhereTypeGoProAlreadyHasWon() {
		String language = Locale.getDefault().getLanguage();
		return "de".equals(language) || "en".equals(language);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// The screenshot layout has its own title, so the toolbar is hidden; otherwise an active
		// sale recolours it and shows the discount in percent.
		if (mToolbar != null && mType == DialogType.TYPE_SCREENSHOTS) {
			mToolbar.setVisibility(View.GONE);
		} else {
			if (mToolbar != null && UserActivation.getInstance(mActivity, false).isSaleActive()) {
				mToolbar.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.brand_red));
				mToolbar.setTitle(getString(R.string.sale_dialog_price_short, UserActivation.getInstance(mActivity, false).getPriceInPercent()));
			}
		}

		return view;
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sent each time the content view is built, so a recreated dialog counts as shown again.
		sendStatistics(mActivity, "dialog shown", 1, mType, mTypeRandomSelected, mStringOrigin);

		View view;
		if (mType == DialogType.TYPE_SCREENSHOTS) {
			view = inflater.inflate(R.layout.dialog_go_pro_screenshots, container, false);

			mTextDescription = (TextSwitcher) view.findViewById(R.id.dialog_go_pro_description);

			// With false, the switcher sizes itself to the visible text only, not the largest
			// child.
			mTextDescription.setMeasureAllChildren(false);
			mTextDescription.setInAnimation(mActivity, R.anim.fade_in);
			mTextDescription.setOutAnimation(mActivity, R.anim.fade_out);

			mWarningNoConnection = (TextView) view.findViewById(R.id.dialog_go_pro_warning_no_connection);
			mProgressBar = (ProgressBar) view.findViewById(R.id.dialog_go_pro_progress_bar);
			mPurchaseLayout = (FrameLayout) view.findViewById(R.id.pro_feature_card_purchase_layout);

			mProFeatureCardTextViewDescription = (TextView) view.findViewById(R.id.pro_feature_card_description);
			mPrice = (TextView) view.findViewById(R.id.pro_feature_card_price);
			mProFeatureCardTextViewDetails = (TextSwitcher) view.findViewById(R.id.pro_feature_card_more_details_switcher);
			mProFeatureCardTextViewDetails.setInAnimation(mActivity, R.anim.fade_in);
			mProFeatureCardTextViewDetails.setOutAnimation(mActivity, R.anim.fade_out);

			Typeface robotoCondensedLight = Typeface.createFromAsset(mActivity.getAssets(), "RobotoCondensed-Light.ttf");
			Typeface robotoMedium = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-Medium.ttf");

			mProFeatureCardTextViewDescription.setTypeface(robotoCondensedLight);
			mPrice.setTypeface(robotoMedium);

			// Kindle Fire takes precedence over the ads variant, which takes precedence over the
			// plain description.
			String description;
			if (Util.isKindleFireDevice()) {
				description = mActivity.getString(R.string.pro_package_full_description_kindle_fire);
			} else if (AdsUtil.showAdsForUser(mActivity)) {
				description = mActivity.getString(R.string.pro_package_full_description_ads);
			} else {
				description = mActivity.getString(R.string.pro_package_full_description);
			}
			mProFeatureCardTextViewDescription.setText(description);
			mProFeatureCardTextViewDescription.setPadding(0, 0, 0, 0);
			mProFeatureCardTextViewDescription.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));

			mTextScreenTitle = (TextSwitcher) view.findViewById(R.id.dialog_go_pro_title);
			mTextScreenTitle.setInAnimation(mActivity, R.anim.fade_in);
			mTextScreenTitle.setOutAnimation(mActivity, R.anim.fade_out);

			LinearLayout layoutPagerIndicator = (LinearLayout) view.findViewById(R.id.dialog_go_pro_pagerindicator_layout);
			ScreenshotViewPager viewPager = (ScreenshotViewPager) view.findViewById(R.id.dialog_go_pro_screenshot_pager);

			FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
			ScreenshotPagerAdapter pagerAdapter = new ScreenshotPagerAdapter(fragmentManager, mProFeatureSets);

			// 6 dp converted to pixels; e.g. at density 2.0 the gap is 12 px.
			final int pointMargin = (int) (6 * getResources().getDisplayMetrics().density);
			final int pointWidth = getResources().getDimensionPixelSize(R.dimen.upgrade_dialog_viewpagerindicator);

			mScreenshotPagerIndicators = new PointPagerIndicator[pagerAdapter.getCount()];

			TypedValue colorTypedValue = new TypedValue();
			// Resolves the theme attribute to a resource id first, so iconColor must reference a
			// colour resource, not a literal.
			mActivity.getTheme().resolveAttribute(R.attr.iconColor, colorTypedValue, true);
			int colorEnabled = mActivity.getResources().getColor(colorTypedValue.resourceId);
			for (int i = 0; i < mScreenshotPagerIndicators.length; i++) {
				mScreenshotPagerIndicators[i] = new PointPagerIndicator(mActivity);
				mScreenshotPagerIndicators[i].setColorEnabled(colorEnabled);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pointWidth, LinearLayout.LayoutParams.MATCH_PARENT);
				// Only points after the first get a leading margin, so gaps appear between points
				// and not before the row.
				if (i != 0) {
					params.setMargins(pointMargin, 0, 0, 0);
					params.setMarginStart(pointMargin);
					params.setMarginEnd(0);
				}
				mScreenshotPagerIndicators[i].setLayoutParams(params);
				layoutPagerIndicator.addView(mScreenshotPagerIndicators[i]);
			}

			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(this);

			// Shows the requested feature set's page. If that page is already current,
			// setCurrentItem would not fire onPageSelected, so the texts are filled directly. If
			// no set matches (null or filtered out), titles stay empty until the user swipes.
			for (int i = 0; i < mProFeatureSets.length; i++) {
				if (mProFeatureSets[i] == mFeatureSet) {
					if (viewPager.getCurrentItem() == i) {
						onPageSelectedManual(i);
					} else {
						viewPager.setCurrentItem(i);
					}
					break;
				}
			}

			// Posted so the scroll runs after layout, when the content height is known.
			final ScrollView sv = (ScrollView) view.findViewById(R.id.dialog_go_pro_scrollview);
			sv.post(new Runnable() {
				@Override
				public void run() {
					sv.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		} else {
			view = inflater.inflate(R.layout.dialog_go_pro, container, false);

			TextView tvIntroduction = (TextView) view.findViewById(R.id.dialog_go_pro_introduction);

			initCard(view);

			if (mType == DialogType.TYPE_PRO_HINT) {
				if (mFeatureSet != null) {
					tvIntroduction.setText(mFeatureSet.getStringResourceIdDescription());
				}

				tvIntroduction.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
			} else if (mType == DialogType.TYPE_PRO) {
				tvIntroduction.setVisibility(View.GONE);
				view.findViewById(R.id.dialog_go_pro_divider).setVisibility(View.GONE);
			}

			// No billing callback will arrive in link mode, so the card is filled right away.
			if (mLinkToProVersion) {
				onQueryInventoryFinished();
			}
		}

		return view;
	}

	/**
	 * Caches the card views that updateCard and onQueryInventoryFinished write to later, so it
	 * must run before either.
	 */
	private void initCard(View contentView) {
		mProFeatureCard = (ProFeatureCard) contentView.findViewById(R.id.dialog_go_pro_feature_card);
		mWarningNoConnection = (TextView) contentView.findViewById(R.id.dialog_go_pro_warning_no_connection);
		mProgressBar = (ProgressBar) contentView.findViewById(R.id.dialog_go_pro_progress_bar);

		mProFeatureCard.removeCardView();

		TextView tvHeadline = (TextView) mProFeatureCard.findViewById(R.id.pro_feature_card_headline);
		mProFeatureCardTextViewDescription = (TextView) mProFeatureCard.findViewById(R.id.pro_feature_card_description);

		mProFeatureCard.findViewById(R.id.pro_feature_card_more_details).setVisibility(View.GONE);
		mProFeatureCardTextViewDetails = (TextSwitcher) mProFeatureCard.findViewById(R.id.pro_feature_card_more_details_switcher);
		mProFeatureCardTextViewDetails.setInAnimation(mActivity, R.anim.fade_in);
		mProFeatureCardTextViewDetails.setOutAnimation(mActivity, R.anim.fade_out);

		tvHeadline.setVisibility(View.INVISIBLE);

		tvHeadline.setPadding(0, 0, 0, 0);
		mProFeatureCardTextViewDescription.setPadding(0, 0, 0, 0);
		mProFeatureCardTextViewDescription.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
	}

	private void updateCard() {
		if (mFeatureSet != null) {
			// The switcher's grandparent is treated as the scroll container; its start, top and
			// bottom padding are zeroed while the end padding is kept.
			View parentScrollView = (View) mProFeatureCardTextViewDetails.getParent().getParent();
			if (parentScrollView != null) {
				parentScrollView.setPadding(0, 0, parentScrollView.getPaddingEnd(), 0);
			}

			mProFeatureCardTextViewDetails.setVisibility(View.VISIBLE);
			mProFeatureCardTextViewDetails.setText(mActivity.getString(R.string.incl, mActivity.getString(mFeatureSet.getStringResourceIdTitle())));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Spins until onQueryInventoryFinished hides it.
		if (mProgressBar != null) {
			mProgressBar.setIndeterminate(true);
		}
	}

	@Override
	public String getTitle(Resources resources) {
		// A hint without a feature set, and the screenshot type, both fall back to the generic
		// extended-feature title.
		if (mType == DialogType.TYPE_PRO) {
			return resources.getString(R.string.go_pro);
		} else if (mType == DialogType.TYPE_PRO_HINT && mFeatureSet != null) {
			return resources.getString(R.string.pro_feature_short) + " " + resources.getString(mFeatureSet.getStringResourceIdTitle());
		} else {
			return resources.getString(R.string.extended_feature);
		}
	}

	@Override
	public void callFinish() {
		// The dialog lives in its own activity, so closing it means finishing that activity.
		if (mActivity != null) {
			mActivity.finish();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		onPageSelectedManual(position);
	}

	/**
	 * Separate from onPageSelected so getContentView can fill the texts when the initial page does
	 * not change. Does nothing outside the screenshot layout.
	 */
	private void onPageSelectedManual(int position) {
		if (mScreenshotPagerIndicators != null) {
			mTextScreenTitle.setText(mActivity.getString(R.string.pro_feature_short) + " " + mActivity.getString(mProFeatureSets[position].getStringResourceIdTitle()));
			String description = mActivity.getString(mProFeatureSets[position].getStringResourceIdDescription());
			// The tasks description is cut to its first paragraph; e.g. "A\n\nB" shows only "A".
			if (mProFeatureSets[position].getStringResourceIdDescription() == R.string.pro_package_details_tasks_description) {
				String[] splitDescription = description.split("\n\n");
				if (splitDescription.length > 0) {
					description = splitDescription[0];
				}
			}
			mTextDescription.setText(description);
			mProFeatureCardTextViewDetails.setText(mActivity.getString(R.string.incl, mActivity.getString(mProFeatureSets[position].getStringResourceIdTitle())));

			// Exactly one point, the current page, is shown as enabled.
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

	@Override
	public void onInAppBillingSetupCompleted() {
		// Passes this fragment as listener, so the result lands in onQueryInventoryFinished.
		mBilling.updateInventory(true, this);
	}

	public void onQueryInventoryFinished() {
		// Hidden before the isAdded check so the spinner stops even if the fragment was detached
		// meanwhile.
		if (mProgressBar != null) {
			mProgressBar.setVisibility(View.GONE);
		}

		// Stops here when detached, because getString and getResources below need an attached
		// fragment.
		if (!isAdded()) {
			return;
		}

		// The warning is hidden when there is no billing, the last query succeeded, or link mode
		// is on.
		if ((mBilling == null || mBilling.getLastQuerySuccessful()) || mLinkToProVersion) {
			mWarningNoConnection.setVisibility(View.GONE);
		} else {
			mWarningNoConnection.setText(getString(R.string.go_pro_no_connection_warning_free_users));
			mWarningNoConnection.setVisibility(View.VISIBLE);
		}

		// In the screenshot layout this runs only from the billing callback, where mBilling is
		// set.
		if (mType == DialogType.TYPE_SCREENSHOTS) {
			String price = mBilling.getPriceForItem(7);

			// A purchased item is also saved into the local feature set; a missing price shows an
			// error text in the smaller purchased-size font.
			if (mBilling.itemPurchased(7)) {
				mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_price_purchased));
				mPrice.setText(R.string.purchased);

				ProUtil.addToFeatureSetAndSave(mActivity, 7);
			} else if (price == null) {
				mPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.pro_feature_card_price_purchased));
				mPrice.setText(R.string.error_short);
			} else {
				mPrice.setText(price);
			}

			mPurchaseLayout.setBackground(getResources().getDrawable(R.drawable.billing_box_highlight));
			// Starts the purchase flow for item 7; the outcome arrives in onActivityResult.
			mPurchaseLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mBilling.onProPackageSelected(7);
					sendStatistics(mActivity, "button price", 1, mType, mTypeRandomSelected, mStringOrigin);
				}
			});
		} else {
			// In card mode the card renders price and purchase state itself from the billing
			// object.
			mProFeatureCard.setItem(7, true, mBilling, null, mActivity, mType, mTypeRandomSelected, mStringOrigin, mLinkToProVersion);
		}

		// Runs after either branch so the "incl." line reflects mFeatureSet; without a feature set
		// it changes nothing.
		updateCard();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Billing sees every result first; request code 899 then returns before the host's result
		// is touched.
		if (mBilling != null) {
			mBilling.handlePurchaseResult(requestCode, resultCode, data);
		}

		if (requestCode == 899) {
			return;
		}

		// Passes the result code on to whoever started the host activity.
		mActivity.setResult(resultCode);

		if (resultCode == Activity.RESULT_OK) {
			// successful purchase: update featureset
			ProUtil.addToFeatureSetAndSave(mActivity, requestCode);

			if (mType == DialogType.TYPE_SCREENSHOTS) {
				mPrice.setText(R.string.purchased);
			} else {
				mProFeatureCard.setPurchaseText(mActivity.getString(R.string.purchased));
			}

			sendStatistics(mActivity, "purchased", 1, mType, mTypeRandomSelected, mStringOrigin);
			callFinish();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Billing is released on every stop, not only when the dialog closes.
		if (mBilling != null) {
			mBilling.finish();
		}
	}

	public static void sendStatistics(Activity activity, String action, long value, DialogType type, boolean isRandomType, String origin) {
		// Events go only through BizCalApplication; any other application object, or a null
		// action, sends nothing.
		if (activity == null || activity.getApplication() == null || !(activity.getApplication() instanceof BizCalApplication) || action == null) {
			return;
		}

		// Purchases outside German and English are sent twice, to a language-specific category and
		// to a combined one; the origin is left out. E.g. TYPE_PRO in French sends "TYPE_PRO:
		// purchased" to GoProDialogPurchasedFrench and to GoProDialogPurchasedAllButEnglishGerman.
		if ("purchased".equals(action)) {
			if (languageWhereTypeGoProAlreadyHasWon()) {
				return;
			} else {
				String prefix = type != null ? type.toString() + ": " : "";
				prefix = isRandomType ? "TYPE_RANDOM: " : prefix;
				String language = Locale.getDefault().getLanguage();
				String category = "GoProDialogPurchasedOtherLanguages";
				if ("it".equals(language)) {
					category = "GoProDialogPurchasedItalian";
				} else if ("fr".equals(language)) {
					category = "GoProDialogPurchasedFrench";
				} else if ("ja".equals(language)) {
					category = "GoProDialogPurchasedJapanese";
				} else if ("nl".equals(language)) {
					category = "GoProDialogPurchasedDutch";
				} else if ("ko".equals(language)) {
					category = "GoProDialogPurchasedKorean";
				} else if ("cs".equals(language)) {
					category = "GoProDialogPurchasedCzech";
				} else if ("pl".equals(language)) {
					category = "GoProDialogPurchasedPolish";
				} else if ("ru".equals(language)) {
					category = "GoProDialogPurchasedRussian";
				} else if ("pt".equals(language)) {
					category = "GoProDialogPurchasedPortuguese";
				} else if ("es".equals(language)) {
					category = "GoProDialogPurchasedSpanish";
				}
				BizCalApplication.sendEvent(activity, category, prefix + action, null, value);

				category = "GoProDialogPurchasedAllButEnglishGerman";
				BizCalApplication.sendEvent(activity, category, prefix + action, null, value);
			}
		} else {
			// Other actions carry type and origin; e.g. type TYPE_PRO, origin "x", action "button
			// not now" gives "TYPE_PRO: x: button not now" in GoProDialogFragmentNEU.
			String prefix = type != null ? type.toString() + ": " : "";
			prefix += origin != null ? origin + ": " : "";
			String category = "GoProDialogFragmentNEU";
			BizCalApplication.sendEvent(activity, category, prefix + action, null, value);
		}
	}

}
