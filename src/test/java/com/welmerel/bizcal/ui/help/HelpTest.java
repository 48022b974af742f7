/*
 * Opens help from the main screen's drawer on a freshly set-up phone that has calendar permission
 * and has finished onboarding. The first test opens the knowledge base, waits for a topic's
 * article titles, opens one and checks the HTML handed to the WebView. The second switches to
 * another view before help, so the help page's last-visited row opens an article. Both tests reach
 * HelpActivity through FirstStart.next, which fails unless MainActivity started exactly that
 * activity.
 */
package com.welmerel.bizcal.ui.help;

import android.Manifest;
import android.content.Context;
import android.webkit.WebView;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.onboarding.FirstStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static com.welmerel.bizcal.ui.onboarding.FirstStart.next;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.showing;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.shows;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.tap;
import static com.welmerel.bizcal.ui.onboarding.FirstStart.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Help from the drawer: the start page lists the knowledge base, a topic lists its articles from the
 * help desk (the host server stand-in) and an article opens with its text.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void topicListsItsArticlesAndAnArticleOpens() throws Exception {
        Context context = FirstStart.newPhone();
        MainActivity main = startAfterOnboarding(context);
        // next throws unless this navigation change started HelpActivity.
        main.onNavigationChange(13);
        HelpActivity help = next(main, HelpActivity.class);
        assertTrue(shows(help, context.getString(R.string.help_knowledge_base_one)));

        tap(help, context.getString(R.string.help_knowledge_base_one));
        // The article titles appear only after loading, so waitFor idles until one is shown; the
        // second title is then checked once.
        assertTrue(waitFor(showing(help, "How do I change the start view?")));
        assertTrue(shows(help, "How do I create an event?"));

        tap(help, "How do I change the start view?");
        assertTrue(shows(help, "How do I change the start view?"));
        WebView article = (WebView) help.findViewById(R.id.help_web_view);
        // The shadow records the last loadDataWithBaseURL call, so the article body is checked
        // without rendering it.
        ShadowWebView.LoadDataWithBaseURL page = shadowOf(article).getLastLoadDataWithBaseURL();
        assertTrue(page.data, page.data.contains("Settings"));
    }

    @Test
    public void lastVisitedViewOpensAnArticleFromTheBirthdayView() throws Exception {
        Context context = FirstStart.newPhone();
        MainActivity main = startAfterOnboarding(context);
        // Visiting view 9 before opening help makes it the last visited view.
        main.onNavigationChange(9);
        main.onNavigationChange(13);
        HelpActivity help = next(main, HelpActivity.class);

        // The birthday view has no article of its own; its row names the month view and opens that.
        tap(help, context.getString(R.string.english_month_view));
        final WebView article = (WebView) help.findViewById(R.id.help_web_view);
        // The article may load later, so the test only polls until any loadDataWithBaseURL call is
        // recorded.
        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(article).getLastLoadDataWithBaseURL() != null;
            }
        }));
    }

    /** The main screen of a phone whose user has allowed the calendar and finished onboarding. */
    private static MainActivity startAfterOnboarding(Context context) {
        // The calendar permissions are granted on the application before MainActivity is built, so
        // its setup sees them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        // The onboarding position and version are stored before the activity is built, so it
        // starts as on a phone that has finished onboarding.
        SettingsHelper.Setup.setOnboardingPosition(context, 1000);
        SettingsHelper.Setup.setVersion(context, 2340);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }
}
