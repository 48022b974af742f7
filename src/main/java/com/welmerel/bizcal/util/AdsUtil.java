/*
 * Holds the app's ad and upgrade-prompt helpers. Each of the five show checks returns false, and
 * openUberLink has an empty body. getGoProText picks a random upgrade message from string
 * resources. setBlinkingChevron styles an icon-font glyph in a TextView and starts an endless
 * flash animation on it. appInstalledAfterAdTargetDate compares a package's first install time
 * with the date supplied by StoreUtil.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.misc.FlashAnimation;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.dftsoft.fopz.app.R;

import java.util.Random;

public abstract class AdsUtil {


	public static boolean showAdsForFragment(BaseContentFragment fragment, Context context) {
		return false;
	}


	public static boolean showProAd(Context context) {
		return false;
	}


	/**
	 * A new Random is made on every call, and nextInt(5) yields 0 to 4. Results 0 and 1 both fall
	 * through to text 1, so it gets two chances in five and texts 2 to 4 get one each.
	 */
	public static String getGoProText(Context context) {
		// text 1 is picked twice as often as the others
		switch (new Random().nextInt(5)) {
			case 0:
			case 1:
				return context.getResources().getString(R.string.pro_ad_text_1);
			case 2:
				return context.getResources().getString(R.string.pro_ad_text_2);
			case 3:
				return context.getResources().getString(R.string.pro_ad_text_3);
			case 4:
				return context.getResources().getString(R.string.pro_ad_text_4);
			default:
				return context.getResources().getString(R.string.pro_ad_text_1);
		}
	}


	public static boolean showUberAd(Context context) {
		return false;
	}


	public static void setBlinkingChevron(Context context, TextView chevron, LinearLayout rootLayout) {
		// The typeface is loaded from the assets on every call. The two spans that follow both run
		// from 0 to the builder's full length, so the icon font and bold style cover the whole
		// glyph text.
		Typeface typeface = Typeface.createFromAsset(context.getResources().getAssets(), "bc2_iconfont.ttf");
		SpannableStringBuilder builder = new SpannableStringBuilder(Util.fromHtml("&#xE910;"));
		builder.setSpan(new CustomTypefaceSpan("", typeface, 1.0f), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		chevron.setText(builder);

		// Each cycle lasts 600 ms and the first starts after a 200 ms offset. REVERSE makes every
		// second cycle run backwards, and INFINITE keeps it going until the view's animation is
		// cleared.
		FlashAnimation animation = new FlashAnimation(0.1f, 1.0f, rootLayout);
		animation.setDuration(600);
		animation.setStartOffset(200);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		chevron.startAnimation(animation);
	}


	public static void openUberLink(Context context) {

	}


	public static boolean showAdsForEditActivity(Context context) {
		return false;
	}


	public static boolean showAdsForUser(Context context) {
		return false;
	}


	public static boolean appInstalledAfterAdTargetDate(Context context) {
		PackageInfo packageInfo = null;
		try {
			// The package name is fixed. If it is not installed, the exception is only logged and
			// packageInfo stays null.
			packageInfo = context.getPackageManager().getPackageInfo("com.welmerel.bizcal.huawei", 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.logException(e);
		}

		// True only when the package's first install time is strictly later than the millisecond
		// date given by StoreUtil.
		if (packageInfo != null)
			return (packageInfo.firstInstallTime > StoreUtil.getDateWhenStartToShowAdsInMillis());
		else
			return false;
	}
}
