/*
 * Runs the first onboarding screen. onCreate locks phones to portrait, shows one of two background
 * images, mirrored in right-to-left layouts, applies first-run defaults and starts the one-time
 * favourite bar setup. Both buttons then leave for MainActivity. getOnboardingIntent decides
 * whether onboarding starts here or in OnboardingSwipeActivity. The static helpers are public, and
 * all but flipImage and setupFavoriteBarAndBirthdays return early on a null activity.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.schoolholidays.SchoolHolidaysUpdateJobIntentService;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.onboarding.importbcone.OnboardingImportFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ClickablePrevNextIconTextView;
import com.dftsoft.fopz.app.R;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class OnboardingActivity extends BaseActivity {
	@BindView(R.id.onboarding_textview_main_title)
	TextView mTextViewTitle;

	@BindView(R.id.onboarding_button_tour)
	ClickablePrevNextIconTextView mTextViewTour;

	@BindView(R.id.onboarding_button_go_to_app)
	ClickablePrevNextIconTextView mTextViewGoToApp;

    /**
     * Returns null for a null context, so callers must check. The swipe activity is chosen when
     * either of the two flags from showImportFragment is true.
     */
    public static Intent getOnboardingIntent(Context context) {
        if(context == null) {
            return null;
        }

		boolean[] showImportFragments = OnboardingImportFragment.showImportFragment(context);
		return (showImportFragments[0] || showImportFragments[1]) ? new Intent(context, OnboardingSwipeActivity.class) : new Intent(context, OnboardingActivity.class);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToPortraitOnPhones(this);
		setContentView(R.layout.activity_onboarding);
		ButterKnife.bind(this);
		// Version 0 is stored on every entry; only onClickGoToApp raises it, to 2340, while
		// onClickTour leaves it at 0.
		SettingsHelper.Setup.setVersion(this, 0);

		ImageView onboardingBackground;

		// Tablets in landscape use the bottom-crop image view, and every other case uses the plain
		// one.
		if(Util.isTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			onboardingBackground = ((ImageView) findViewById(R.id.onboarding_background_bottomcropimage));
			onboardingBackground.setVisibility(View.VISIBLE);
		} else {
			onboardingBackground = ((ImageView) findViewById(R.id.onboarding_background_image));
			onboardingBackground.setVisibility(View.VISIBLE);
		}

		if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			// The cast assumes the view's drawable is a BitmapDrawable, and the mirrored copy
			// replaces it.
			onboardingBackground.setImageBitmap(flipImage(((BitmapDrawable) onboardingBackground.getDrawable()).getBitmap()));
		}

		mTextViewTour.setVisibility(View.VISIBLE);
		mTextViewGoToApp.setVisibility(View.VISIBLE);

		setSettingsDefaults(this);

		setupFavoriteBarAndBirthdays(this);

		ColorUtil.saveColorKeyMappingForHuawei(this);

		float shadowRadius = getResources().getDimension(R.dimen.onboarding_main_shadow_radius);
		float shadowDy = getResources().getDimension(R.dimen.onboarding_main_shadow_dy);
		mTextViewTitle.setShadowLayer(shadowRadius, 0, shadowDy, Color.parseColor("#66000000"));
	}

	@OnClick
	public void onClickTour(View view) {
		// Both handlers store onboarding position 1000 and finish this activity after starting
		// MainActivity, so Back from there does not return here.
		SettingsHelper.Setup.setOnboardingPosition(this, 1000);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	@OnClick
	public void onClickGoToApp(View view) {
		SettingsHelper.Setup.setOnboardingPosition(this, 1000);
		SettingsHelper.Setup.setVersion(this, 2340);
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Week start and notification mode 1 are set for every user. Japanese, Korean and Chinese
	 * languages also turn on emoticons, including in the agenda, and store views "1" to "4" as
	 * strings.
	 */
	public static void setSettingsDefaults(Activity activity) {
		if(activity == null) {
			return;
		}

		SettingsHelper.Setup.setWeekStartDayAccordingToLocalHabits(activity, true);

		Settings.ReminderGeneral.setNotificationMode(activity, 1);

		//Set default emoticons if user language is Japanese, Korean or Chinese
		String userLanguage = Locale.getDefault().getLanguage();
		if("ja".equals(userLanguage) || "ko".equals(userLanguage) || "zh".equals(userLanguage)) {
			Settings.UiEmoticons.setEmoticonsEnabled(activity, true);
			Settings.UiEmoticons.setEmoticonsAgenda(activity, true);
			Set<String> emoticonViews = new HashSet<>();
			emoticonViews.add(String.valueOf(1));
			emoticonViews.add(String.valueOf(2));
			emoticonViews.add(String.valueOf(3));
			emoticonViews.add(String.valueOf(4));
			Settings.UiEmoticons.setEmoticonViews(activity, emoticonViews);
		}
	}

	public static void setToPortraitOnPhones(Activity activity) {
		if(activity == null) {
			return;
		}
		if(!Util.isTablet(activity)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * preScale(-1, 1) mirrors horizontally, so in a 100-pixel-wide image the column at x=0 ends at
	 * x=99; the result is a new bitmap of the same size, filtered.
	 */
	public static Bitmap flipImage(Bitmap source) {
		Matrix matrix = new Matrix();
		matrix.preScale(-1, 1);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	/**
	 * The flag is stored before any work starts, so it marks the setup as started, not finished,
	 * and later calls skip it even if the task has not completed. Calendars are loaded on the
	 * calling thread, and the same array feeds the school holidays setup and the async task.
	 */
	public static void setupFavoriteBarAndBirthdays(Context context) {
		if(!SettingsHelper.Setup.getFavoriteBarSetupStarted(context)) {
			SettingsHelper.Setup.setFavoriteBarSetupStarted(context, true);
			CalendarModel[] calendarModels = SetupFavoriteBarAsyncTask.loadCalendarsAndCreateLocalCalendar(context);
			SchoolHolidaysUpdateJobIntentService.initExistingSchoolHolidaysCalendars(context, calendarModels);
			SetupFavoriteBarAsyncTask setupTask = new SetupFavoriteBarAsyncTask(context, calendarModels);
			setupTask.execute();
		}
	}
}
