package com.welmerel.bizcal.ui.tour;

import android.content.Context;

/**
 * A sequence of tour pages with the app version it belongs to. Tours travel as JSON between
 * activities and are read back as Tour, so everything shown lives in these fields.
 */
public class Tour {

    private int tourVersion;
    private TourPage[] tourPages;

    public Tour() {
    }

    public Tour(int tourVersion, TourPage... tourPages) {
        this.tourVersion = tourVersion;
        this.tourPages = tourPages;
    }

    /**
     * Subclasses set their version and pages here; a plain tour keeps the ones it was built with.
     */
    public void initTour(boolean proFeaturesActivated, Context context) {
    }

    public int getTourVersion() {
        return tourVersion;
    }

    protected void setTourVersion(int tourVersion) {
        this.tourVersion = tourVersion;
    }

    public TourPage[] getTourPages() {
        return tourPages;
    }

    protected void setTourPages(TourPage... tourPages) {
        this.tourPages = tourPages;
    }
}
