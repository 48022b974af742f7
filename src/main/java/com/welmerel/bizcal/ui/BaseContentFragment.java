package com.welmerel.bizcal.ui;

import android.os.Bundle;

/**
 * Base for the views MainActivity switches between by navigation index. MainActivity reads these
 * answers to set up the toolbar, the options menu and the favorite bar for the shown fragment.
 */
public abstract class BaseContentFragment extends BaseAnalyticsFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every content view adds its own entries to the activity's options menu.
        setHasOptionsMenu(true);
    }

    /**
     * The navigation index this fragment stands for (0 year ... 11 calendars, -1 detail view).
     */
    public abstract int getFragmentPosition();

    /**
     * True shows the back arrow instead of the drawer icon.
     */
    public abstract boolean showUpIndicator();

    /**
     * False hides the activity's own menu entries (create, today, go to, search in view).
     */
    public abstract boolean showMainMenu();

    /**
     * 0 favorites, 1 tasklists, 2 birthday types, -1 no favorite bar, -2 no favorite bar while
     * searching.
     */
    public abstract int showFavoriteBar();

    /**
     * Called after the activity's shown time changed. scroll is true when the view has to move to
     * the new time, animate when it may do so smoothly.
     */
    public abstract void updateShownTime(boolean scroll, boolean animate);

    public boolean hasActiveActionMode() {
        return false;
    }
}
