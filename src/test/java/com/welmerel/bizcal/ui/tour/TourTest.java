/*
 * Runs the onboarding path of a new phone under Robolectric: MainActivity leads to
 * OnboardingActivity, the tour button leads back to MainActivity and on to TourActivity, and the
 * test then pages through the tour with its next button. The FirstStart helpers next and tap carry
 * each hop from one activity to the one it starts.
 */
package com.welmerel.bizcal.ui.tour;

import android.Manifest;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.onboarding.FirstStart;
import com.welmerel.bizcal.ui.onboarding.OnboardingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welmerel.bizcal.ui.onboarding.FirstStart.idle;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.next;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The starter tour a new user picks in onboarding: its pages, page by page, then back to the app.
 */
@RunWith(RobolectricTestRunner.class)
public class TourTest {

    @Test
    public void tourFromOnboardingPagesThroughAndEndsWithoutTheProScreen() throws Exception {
        Context context = FirstStart.newPhone();
        // Both calendar permissions are granted before MainActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OnboardingActivity onboarding = next(main, OnboardingActivity.class);
        tap(onboarding, context.getString(R.string.onboarding_button_tour));
        // The tour is reached through a second MainActivity, the one onboarding starts.
        TourActivity tour = next(next(onboarding, MainActivity.class), TourActivity.class);

        // One page each for the favourite bar, the popup, the multi-day view and the slider.
        ViewPager pager = (ViewPager) tour.findViewById(R.id.tour_view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        List<String> headlines = new ArrayList<>();
        // The headline check depends on getFragments listing the page fragments in pager order.
        for (Fragment page : tour.getSupportFragmentManager().getFragments()) {
            headlines.add(((TextView) page.getView().findViewById(R.id.tour_primary_title)).getText().toString());
        }
        assertEquals(Arrays.asList(context.getString(R.string.tour_favorite_headline), context.getString(R.string.tour_popup_headline),
                context.getString(R.string.tour_multi_day_view_headline), context.getString(R.string.tour_slider_headline)), headlines);

        // Each click first checks that the pager is on the expected page and the tour still open;
        // the fourth click, on the last page, ends the tour.
        for (int page = 0; page < 4; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertFalse(tour.isFinishing());
            tour.findViewById(R.id.tour_next_button).performClick();
            idle();
        }

        // Coming from onboarding, the last page closes the tour without offering pro.
        assertTrue(tour.isFinishing());
        assertNull(shadowOf(tour).getNextStartedActivity());
    }
}
