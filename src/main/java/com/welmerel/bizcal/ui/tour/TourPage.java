/*
 * Holds the settings for one tour page, which TourFragment receives as JSON and reads field by
 * field. Resource id fields default to -1 for absent, bullet colors default to black, and only
 * image is fixed at construction.
 */
package com.welmerel.bizcal.ui.tour;

import com.dftsoft.fopz.app.R;

/**
 * Model for single tour pages.
 */
public class TourPage {

    public int textOverlay = -1;
    public int extendedTextOverlay = -1;
    public int imageOverlay = -1;
    public int primaryTitle = -1;
    public int[] primaryText;
    public int primaryBulletColor = R.color.black;
    public int secondaryTitle = -1;
    public int[] secondaryText;
    public int secondaryBulletColor = R.color.black;
    public boolean showProButton = false;
    public boolean isCalendarStoreAdvert = false;
    public int activateFeatureLabel = -1;
    public int activateFeatureIcon = -1;
    public final int image;
    /**
     * True pins the header image to the top; false, the default, pins it to the bottom with a
     * shadow.
     */
    public boolean bottom;

    public TourPage(int image) {
        this.image = image;
    }

    public TourPage(int image, boolean alignToBottom) {
        this.image = image;
        this.bottom = alignToBottom;
    }
}
