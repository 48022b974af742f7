/*
 * Opens each way pro is offered to a user who has not paid, and follows it: the start-up sale, the
 * go-pro hint from the week view, the promotion and the subscription-expired dialog. Each test
 * starts from a fresh phone with calendar access and fixed onboarding and version settings. Each
 * dialog appears in DialogActivity as its first fragment, and each test ends in assertUnpaid,
 * which checks that no listed pro feature became enabled.
 */
package com.welmerel.bizcal.ui.sale;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.WeekFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.GoProDialogFragment;
import com.welmerel.bizcal.ui.dialogs.GoProPromotionDialogFragment;
import com.welmerel.bizcal.ui.dialogs.SubscriptionExpiredDialogFragment;
import com.welmerel.bizcal.ui.onboarding.FirstStart;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.welmerel.bizcal.ui.onboarding.FirstStart.idle;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.next;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.shows;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dialogs that offer pro to a user who has not paid: the sale at start-up, the go-pro hint of
 * a pro feature, the promotion and the end of a subscription. They lead to the pro screen and
 * unlock nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ProDialogsTest {

    /**
     * A fresh context per test from FirstStart.newPhone, shared with the settings writes in setUp.
     */
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = FirstStart.newPhone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        SettingsHelper.Setup.setOnboardingPosition(mContext, 1000);
        SettingsHelper.Setup.setVersion(mContext, 2340);
    }

    @Test
    public void saleAtStartShowsTheOldAndNewPriceAndLeadsToTheProScreen() {
        // The sale window runs from yesterday to tomorrow in Julian days, so today lies strictly
        // inside it whatever the date.
        int today = DateTimeUtil.getJulianDay(UserActivation.getCalendarUTCInstance());
        SettingsHelper.Setup.setSaleDataJulianDayStart(mContext, today - 1);
        SettingsHelper.Setup.setSaleDataJulianDayEnd(mContext, today + 1);
        // A 30 percent reduction; the dialog is expected to show that percentage, with US$5,99 as
        // the old price next to the stored US$3,99.
        SettingsHelper.Setup.setSaleDataPriceInPercent(mContext, 30);
        SettingsHelper.Setup.setSaleDataDaysShown(mContext, 1);
        // commit writes synchronously, so the price is stored before MainActivity starts.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putString("package_price", "US$3,99").commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogActivity sale = next(main, DialogActivity.class);
        // The dialog is a fragment hosted by DialogActivity, and the first fragment added must be
        // the sale dialog.
        assertTrue(sale.getSupportFragmentManager().getFragments().get(0) instanceof SaleDialogFragment);
        assertTrue(shows(sale, mContext.getString(R.string.sale_dialog_price_long, 30)));
        assertTrue(shows(sale, "US$5,99"));
        assertTrue(shows(sale, "US$3,99"));

        tap(sale, mContext.getString(R.string.upgrade_now));
        // Upgrading only opens GoProActivity and finishes the dialog; assertUnpaid then confirms
        // that nothing was unlocked.
        assertEquals(GoProActivity.class.getName(), shadowOf(sale).getNextStartedActivity().getComponent().getClassName());
        assertTrue(sale.isFinishing());
        assertUnpaid(main);
    }

    @Test
    public void goProHintOfAProFeatureLeadsToTheProScreenAndUnlocksNothing() {
        // The stored start view must make the main content a WeekFragment, or the cast below
        // throws.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit().putInt("start_view", 2).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the pending fragment transaction complete before the fragment is looked up.
        idle();
        // What the week view does when a user without pro drags an event.
        ((WeekFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_content)).onSelectProFeature(4);

        DialogActivity dialog = next(main, DialogActivity.class);
        assertTrue(dialog.getSupportFragmentManager().getFragments().get(0) instanceof GoProDialogFragment);
        assertTrue(shows(dialog, mContext.getString(R.string.go_pro)));
        tap(dialog, mContext.getString(R.string.go_pro_more_details));
        Intent details = shadowOf(dialog).getNextStartedActivity();
        assertEquals(GoProActivity.class.getName(), details.getComponent().getClassName());
        assertTrue(dialog.isFinishing());
        assertUnpaid(main);
    }

    @Test
    public void promotionForALongtimeUserOffersProAndUnlocksNothing() throws Exception {
        PackageInfo app = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        // Ninety days in milliseconds: 90 × 24 × 60 × 60 × 1000 = 7,776,000,000, which does not
        // fit in an int, hence the long literal 90L.
        app.firstInstallTime = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000;
        shadowOf(mContext.getPackageManager()).installPackage(app);
        // Confirms that the shadow package manager now reports the backdated install time.
        assertEquals(app.firstInstallTime, mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).firstInstallTime);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops the activity starts MainActivity made on its own, so they are not taken for the
        // promotion's start.
        shadowOf(main).clearNextStartedActivities();

        // showDialog returns whether it showed the dialog.
        assertTrue(GoProPromotionDialogFragment.showDialog(main, 7, GoProPromotionDialogFragment.LANGUAGES));
        DialogActivity promotion = next(main, DialogActivity.class);
        assertTrue(shows(promotion, mContext.getString(R.string.go_pro_more_details)));
        tap(promotion, mContext.getString(R.string.not_now));
        assertTrue(promotion.isFinishing());
        // Shown at most once a week.
        assertFalse(GoProPromotionDialogFragment.showDialog(main, 7, GoProPromotionDialogFragment.LANGUAGES));
        assertUnpaid(main);
    }

    @Test
    public void expiredSubscriptionGoesOnFreeWithThePaidSettingsReset() {
        SettingsHelper.ProStatus.setShowSubscriptionExpiredDialog(mContext, true);
        Settings.Agenda.setAgendaShowWeather(mContext, true);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DialogActivity expired = next(main, DialogActivity.class);
        assertTrue(expired.getSupportFragmentManager().getFragments().get(0) instanceof SubscriptionExpiredDialogFragment);
        // Going on free is expected to clear the expired flag and reset the weather setting turned
        // on above.
        tap(expired, mContext.getString(R.string.subscription_expired_free));

        assertTrue(expired.isFinishing());
        assertFalse(SettingsHelper.ProStatus.getShowSubscriptionExpiredDialog(mContext));
        assertFalse(Settings.Agenda.getAgendaShowWeather(mContext));
        assertUnpaid(main);
    }

    private static void assertUnpaid(MainActivity activity) {
        // Each listed feature must report disabled for this activity, and the combined feature set
        // must be 0 as well.
        for (int feature : new int[]{1, 2, 4, 7}) {
            assertFalse(ProUtil.isFeatureEnabled(activity, activity, feature));
        }
        assertEquals(0, ProUtil.getCurrentFeatureSet(activity, activity, null, true));
    }
}
