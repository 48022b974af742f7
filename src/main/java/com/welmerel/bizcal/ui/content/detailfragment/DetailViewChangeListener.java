package com.welmerel.bizcal.ui.content.detailfragment;

import android.view.View;

/**
 * Told when content of a detail page has been filled in after loading.
 */
public interface DetailViewChangeListener {

    /**
     * The page layout changed, e.g. because a card got its loaded items.
     */
    void onDetailViewChanged();

    /**
     * The given card has become visible on the page.
     */
    void onViewVisible(View view);
}
