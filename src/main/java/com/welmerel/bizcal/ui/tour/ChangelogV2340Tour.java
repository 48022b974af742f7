/*
 * Builds the tour for version 2340 by choosing its pages and the bullet text on its welcome page.
 * initTour records the tour version and checks whether the user's country is in the stored list of
 * countries with school holidays. It keeps that answer in a static flag and only then builds the
 * pages, because WelcomePage reads the flag in its constructor. The school holidays page is added
 * only for those countries, and the pro page only when pro features are not activated.
 */
package com.welmerel.bizcal.ui.tour;

import android.content.Context;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LocaleUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.dftsoft.fopz.app.R;

public class ChangelogV2340Tour extends Tour {
    /**
     * Shared by every instance. initTour sets it and WelcomePage's constructor reads it, so a
     * WelcomePage built outside initTour sees the last value set, or false if none was set.
     */
    private static boolean sSchoolHolidaysAvailable;

    /**
     * First page: a version number overlay, the pro button, and a bullet list whose strings depend
     * on the store check and on the school holidays flag.
     */
    public static class WelcomePage extends TourPage {

        WelcomePage() {
            super(R.drawable.ill_tour_welcome);
            extendedTextOverlay = R.string.changelog_v2340_version_number;
            showProButton = true;

            // Both branches set the same bullet color and title; they differ only in which set of
            // strings is listed.
            if (!StoreUtil.useAlternativeUpdateNotes()) {
                primaryBulletColor = R.color.color_pro;
                primaryTitle = R.string.changelog_without_pro;

                // Without school holidays the first highlight is dropped, which leaves three
                // bullets instead of four.
                if (sSchoolHolidaysAvailable)
                    primaryText = new int[]{
                            R.string.changelog_v2340_highlight_one,
                            R.string.changelog_v2340_highlight_two,
                            R.string.changelog_v2340_highlight_three,
                            R.string.changelog_v2340_highlight_four};
                else
                    primaryText = new int[]{
                            R.string.changelog_v2340_highlight_two,
                            R.string.changelog_v2340_highlight_three,
                            R.string.changelog_v2340_highlight_four};
            }
            else {
                primaryBulletColor = R.color.color_pro;
                primaryTitle = R.string.changelog_without_pro;

                // The alternative notes follow the same rule: seven bullets with school holidays,
                // or six without, dropping the first.
                if (sSchoolHolidaysAvailable)
                    primaryText = new int[]{
                            R.string.changelog_v2340_alternative_one,
                            R.string.changelog_v2340_alternative_two,
                            R.string.changelog_v2340_alternative_three,
                            R.string.changelog_v2340_alternative_four,
                            R.string.changelog_v2340_alternative_five,
                            R.string.changelog_v2340_alternative_six,
                            R.string.changelog_v2340_alternative_seven};
                else
                    primaryText = new int[]{
                            R.string.changelog_v2340_alternative_two,
                            R.string.changelog_v2340_alternative_three,
                            R.string.changelog_v2340_alternative_four,
                            R.string.changelog_v2340_alternative_five,
                            R.string.changelog_v2340_alternative_six,
                            R.string.changelog_v2340_alternative_seven};
            }
        }
    }

    /**
     * Offers to add the school holidays calendar through its feature label and icon; initTour
     * includes it only when the flag is true.
     */
    public static class SchoolHolidaysPage extends TourPage {

        SchoolHolidaysPage() {
            super(R.drawable.ill_school_holidays, false);
            showProButton = true;
            primaryTitle = R.string.changelog_v2340_school_holidays_title;
            primaryText = new int[]{R.string.changelog_v2340_school_holidays_text};
            activateFeatureLabel = R.string.add_school_holidays_calendar;
            activateFeatureIcon = R.drawable.ic_add_18dp;
        }
    }

    @Override
    public void initTour(boolean proFeaturesActivated, Context context) {
        // TourActivity.getTourForVersion compares this number against the version it is given to
        // decide whether this tour is shown.
        setTourVersion(2340);

        // The user's country code is lowercased before it is looked up in the stored collection.
        sSchoolHolidaysAvailable = SettingsHelper.Setup.getCountriesWithSchoolHolidays(context)
                .contains(LocaleUtil.getUserCountry(context).toLowerCase());

        // The two flags give four page layouts. For example, a country with school holidays and no
        // pro features gets the welcome, school holidays and pro pages, while no school holidays
        // with pro features gets only the welcome page.
        if (sSchoolHolidaysAvailable) {
            if (proFeaturesActivated)
                setTourPages(new WelcomePage(), new SchoolHolidaysPage());
            else
                setTourPages(new WelcomePage(), new SchoolHolidaysPage(), new NormalTour.ProPage());
        }
        else {
            if (proFeaturesActivated)
                setTourPages(new WelcomePage());
            else
                setTourPages(new WelcomePage(), new NormalTour.ProPage());
        }
    }
}
