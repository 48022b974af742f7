/*
 * Defines the pages of the general feature tour, plus a tour type that takes any sequence of them
 * and has version 200. Each page passes an illustration to TourPage and sets inherited title and
 * text string fields. ProPage is also reused as the closing page of the version 2340 changelog
 * when pro features are not activated.
 */
package com.welmerel.bizcal.ui.tour;

import com.welmerel.bizcal.util.ProUtil;
import com.dftsoft.fopz.app.R;

public class NormalTour extends Tour {

    public static class FavoritePage extends TourPage {
        public FavoritePage() {
            super(R.drawable.ill_tour_favorite, true);
            primaryTitle = R.string.tour_favorite_headline;
            primaryText = new int[]{R.string.tour_favorite_explanation};

        }
    }

    public static class SliderPage extends TourPage {
        public SliderPage() {
            super(R.drawable.ill_tour_slider, true);
            primaryTitle = R.string.tour_slider_headline;
            primaryText = new int[]{R.string.tour_slider_explanation};

        }
    }

    public static class SwipePage extends TourPage {
        public SwipePage() {
            super(R.drawable.ill_tour_swipe);
            primaryTitle = R.string.tour_multi_day_view_headline;
            primaryText = new int[]{R.string.tour_multi_day_view_explanation};

        }
    }

    public static class PopupPage extends TourPage {
        public PopupPage() {
            super(R.drawable.ill_tour_popup);
            primaryTitle = R.string.tour_popup_headline;
            primaryText = new int[]{R.string.tour_popup_explanation};

        }
    }

    /**
     * Lists the pro features as bullets in the pro color, with an overlay image drawn over its
     * background illustration.
     */
    public static class ProPage extends TourPage {
        public ProPage() {
            super(R.drawable.ill_tour_pro_bg);
            imageOverlay = R.drawable.ill_tour_pro;
            primaryTitle = R.string.tour_end_headline;
            primaryText = ProUtil.getProFeatureListStrings();
            primaryBulletColor = R.color.color_pro;
        }
    }

    /**
     * The pages are kept in the order they are passed in.
     */
    public NormalTour(TourPage... pages) {
        super(200, pages);
    }
}
