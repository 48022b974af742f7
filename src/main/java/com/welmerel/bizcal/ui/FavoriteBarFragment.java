/*
 * Shows a bar of calendar-style collections and lets the user switch each one's visibility. It
 * loads one of three sets: favorites (calendars, tasklists, birthday types and collection groups
 * that have a favorite position), all tasklists, or all birthday types. Each loader queries
 * content providers, hands the list and its visible count to the shared FavoriteBarAdapter, and
 * returns the list to an optional listener. The adapter keeps that list and a running visible
 * count. Taps and long presses change visibility, redraw the bar and persist the change.
 * onCreateView must run before any instance loader, because it creates the adapter.
 */
package com.welmerel.bizcal.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.view.FavoriteBarLayout;
import com.welmerel.bizcal.view.FavoriteBarVerticalLayout;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The fragment owns the inflated bar and its adapter. The static loaders can also fill any adapter
 * without a fragment.
 */
public class FavoriteBarFragment extends Fragment {

    /**
     * Root of the inflated layout, held as a plain View because it may be either the horizontal or
     * the vertical bar class.
     */
    private View mFavoriteBar;
    /**
     * Null until onCreateView runs. Until then setFavoriteBarClickedListener does nothing, and the
     * instance loaders would pass a null adapter.
     */
    private FavoriteBarAdapter mFavoriteBarAdapter;
    private FavoritesLoadedListener mFavoritesLoadedListener;
    /**
     * Last loaded mode (0 favorites, 1 tasklists, 2 birthdays), so the no-argument reload repeats
     * it.
     */
    private int mActivatedFlag = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        mFavoriteBar = inflater.inflate(R.layout.fragment_favoritebar, container, false);

        if (mFavoriteBar instanceof FavoriteBarLayout) {
            mFavoriteBarAdapter = new FavoriteBarAdapter(getActivity(), (FavoriteBarLayout) mFavoriteBar);
            ((FavoriteBarLayout) mFavoriteBar).setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
        } else {
            // Any root that is not a FavoriteBarLayout is cast to the vertical class, so a root of
            // another type throws ClassCastException here.
            mFavoriteBarAdapter = new FavoriteBarAdapter(getActivity(), (FavoriteBarVerticalLayout) mFavoriteBar);
            ((FavoriteBarVerticalLayout) mFavoriteBar).setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
        }


        return mFavoriteBar;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void loadFavoriteBarItems() {
        loadFavoriteBarItems(mActivatedFlag);
    }

    /**
     * Any value other than 1 or 2 loads favorites and resets the stored mode to 0, so a later
     * no-argument reload also shows favorites.
     */
    public void loadFavoriteBarItems(int activated) {

        List<BaseCollection> collections;

        // 0: favorites, 1: tasklists, 2: birthdays
        switch (activated) {
            case 0:
                mActivatedFlag = 0;
                // getActivity() is null while detached. loadFavorites then produces an empty list
                // and clears the bar.
                collections = loadFavorites(getActivity(), mFavoriteBarAdapter);
                break;

            case 1:
                mActivatedFlag = 1;
                collections = loadTasklists(getActivity(), mFavoriteBarAdapter);
                break;

            case 2:
                mActivatedFlag = 2;
                collections = loadBirthdays(getActivity(), mFavoriteBarAdapter);
                break;

            default:
                mActivatedFlag = 0;
                collections = loadFavorites(getActivity(), mFavoriteBarAdapter);
        }

        // The listener receives the same list object the adapter now holds, so later edits through
        // updateCalendar are visible to it.
        if(mFavoritesLoadedListener != null) mFavoritesLoadedListener.onFavoritesLoaded(collections);

    }

    /**
     * A collection counts as a favorite when its favorite position is above -1. The adapter's
     * current count only sizes the new list. With a null context the result is empty, the visible
     * count is 0, and the adapter is still updated.
     */
    @SuppressLint("MissingPermission")
    public static List<BaseCollection> loadFavorites(Context context, FavoriteBarAdapter adapter) {
        List<BaseCollection> favorites = new ArrayList<>(adapter.getCount());

        int visibleCount = 0;

        if (context != null) {

            // 1. Compile a list of all calendars and emui calendars
            ArrayList<BaseCollection> calendarList = new ArrayList<>();

            // A null projection, selection and sort order fetch every column of every calendar in
            // provider order.
            Cursor c = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
            if (c != null) {
                // Evaluated once per query rather than once per row, and handed to every
                // fromCursor call.
                boolean checkEmuiCalendar = EventUtil.deviceHasEmuiRom();
                // Rewinds to before the first row so the following moveToNext visits row 0.
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    CalendarModel calendar = new CalendarModel().fromCursor(context, c, checkEmuiCalendar);
                    // Every calendar is kept, favorite or not, because step 4 builds the groups'
                    // member lists from this full list.
                    calendarList.add(calendar);
                    if (calendar.getFavorite() > -1) {
                        favorites.add(calendar);
                        if (calendar.isVisible()) {
                            visibleCount++;
                        }
                    }
                }
                c.close();
            }

            // 2. Compile a list of all tasklists
            ArrayList<BaseCollection> taskList = new ArrayList<>();

            c = context.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, null, null, null);
            if (c != null) {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    Tasklist tasklist = new Tasklist().fromCursor(c, context);
                    // Kept for the same reason as calendarList: groups may contain non-favorite
                    // tasklists.
                    taskList.add(tasklist);
                    if (tasklist.getFavorite() > -1) {
                        favorites.add(tasklist);
                        if (tasklist.isVisible()) {
                            visibleCount++;
                        }
                    }
                }
                c.close();
            }

            // 3. Compile a list of all birthdays
            BirthdayType[] birthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(context);
            // Unlike steps 1 and 2, birthday types come back as an array, which step 4 also
            // receives.
            for (BirthdayType type : birthdayTypes) {

                if (type.getFavorite() > -1) {
                    favorites.add(type);
                    if (type.isVisible()) {
                        visibleCount++;
                    }
                }
            }

            // 4. Add the favorite collection groups
            c = context.getContentResolver().query(TasksContract.CollectionGroups.CONTENT_URI, null, null, null, null);
            if (c != null) {
                c.moveToPosition(-1);
                while (c.moveToNext()) {
                    // Groups are built last because they take all calendars, tasklists and
                    // birthday types loaded above.
                    CollectionGroup collection = new CollectionGroup().fromCursor(c, context, calendarList, taskList, birthdayTypes);
                    if (collection.getFavorite() > -1) {
                        favorites.add(collection);
                        if (collection.isVisible()) {
                            visibleCount++;
                        }
                    }
                }
                c.close();

            }

        }

        // 5. Sort the collections
        Collections.sort(favorites, new Comparator<BaseCollection>() {
            @Override
            public int compare(BaseCollection collection1, BaseCollection collection2) {
                // Sorts ascending by favorite position: positions 2 and 5 give -3, so 2 comes
                // first. Collections.sort is stable, so equal positions keep load order:
                // calendars, tasklists, birthday types, then groups.
                return collection1.getFavorite() - collection2.getFavorite();
            }
        });

        // visibleCount includes only favorites that were visible when loaded, matching the items
        // the bar shows.
        adapter.setFavorites(favorites, visibleCount);

        return favorites;
    }

    /**
     * Every birthday type is added whether or not it has a favorite position.
     */
    public static List<BaseCollection> loadBirthdays(Context context, FavoriteBarAdapter adapter) {
        List<BaseCollection> birthdays = new ArrayList<>(adapter.getCount());
        int visibleCount = 0;

        BirthdayType[] birthdayTypes = BirthdayLoaderHelper.loadBirthdayTypes(context);
        for (BirthdayType type : birthdayTypes) {
            birthdays.add(type);
            if (type.isVisible()) {
                visibleCount++;
            }
        }

        adapter.setFavorites(birthdays, visibleCount);

        return birthdays;
    }

    public static List<BaseCollection> loadTasklists(Context context, FavoriteBarAdapter adapter) {
        List<BaseCollection> tasklists = TasklistLoaderHelper.loadTasklistsAsBaseCollectionList(context, true, true);
        int visibleCount = 0;


        // Calculate visible ones
        if (tasklists != null && tasklists.size() > 0) {
            for (BaseCollection tasklist : tasklists) {
                if (tasklist.isVisible()) {
                    visibleCount++;
                }
            }
        }

        adapter.setFavorites(tasklists, visibleCount);

        return tasklists;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Asks the bar to measure and lay out again once it is shown after being hidden.
        if (!hidden) {
            mFavoriteBar.requestLayout();
        }
    }

    public FavoriteBarAdapter getFavoriteBarAdapter() {
        return mFavoriteBarAdapter;
    }

    public void setFavoritesLoadedListener(FavoritesLoadedListener listener) {
        mFavoritesLoadedListener = listener;
    }

    public void setFavoriteBarClickedListener(FavoriteBarClickedListener listener) {
        // Called before onCreateView, the listener is dropped without any error.
        if(mFavoriteBarAdapter != null) mFavoriteBarAdapter.setFavoriteBarClickedListener(listener);
    }

    public interface FavoritesLoadedListener {
        void onFavoritesLoaded(List<BaseCollection> collections);
    }

    public interface FavoriteBarClickedListener {
        void onFavoritebarClicked(BaseCollection collection);
    }

    /**
     * Supplies the bar layouts with count, colors, titles and activation state. It also turns taps
     * into visibility changes that are saved through collection save operations.
     */
    public static class FavoriteBarAdapter implements FavoriteBarLayout.FavoriteBarLayoutAdapter {

        private Context mContext;
        private List<BaseCollection> mFavorites;
        /**
         * Running count, adjusted step by step in toggleVisibility and onLongItemClick rather than
         * recounted. Group members change it only when their favorite position is not -1. The
         * single-calendar long-press rule reads it.
         */
        private int mVisibleCount;
        private View mFavoriteBar;
        private FavoriteBarClickedListener mFavoriteBarClickedListener;

        public FavoriteBarAdapter(Context context, FavoriteBarLayout favoriteBar) {
            mContext = context;
            mFavoriteBar = favoriteBar;
        }

        FavoriteBarAdapter(Context context, FavoriteBarVerticalLayout favoriteBar) {
            mContext = context;
            mFavoriteBar = favoriteBar;
        }

        /**
         * Stores the given list reference rather than a copy, then redraws.
         */
        void setFavorites(List<BaseCollection> favorites, int visibleCount) {
            mFavorites = favorites;
            mVisibleCount = visibleCount;

            updateFavoriteBar();
        }

        public List<BaseCollection> getFavorites() {
            return mFavorites;
        }

        /**
         * With deleted true and a favorite position above -1, the collection is appended unsorted.
         * Otherwise the first item with the same id is removed (deleted) or replaced. With no id
         * match the list stays as it is but the bar still redraws. mVisibleCount is not changed
         * here, and mFavorites must be non-null.
         */
        public void updateCalendar(BaseCollection collection, boolean deleted) {

            if (deleted && collection.getFavorite() > -1) {
                // A collection with a favorite position is appended to the favorites
                mFavorites.add(collection);
            } else {
                for (int i = 0; i < mFavorites.size(); i++) {
                    if (mFavorites.get(i).getId().equals(collection.getId())) {
                        if (deleted) {
                            mFavorites.remove(i);
                        } else {
                            mFavorites.set(i, collection);
                        }
                        break;
                    }
                }
            }

            updateFavoriteBar();
        }

        void updateFavoriteBar() {
            // Any bar that is not the horizontal layout is cast to the vertical one.
            if (mFavoriteBar instanceof FavoriteBarLayout) {
                ((FavoriteBarLayout) mFavoriteBar).notifyDataSetChanged();
            } else {
                ((FavoriteBarVerticalLayout) mFavoriteBar).notifyDataSetChanged();
            }
        }

        /**
         * Returns true when a collection with this id is in the list, showing and saving it first
         * if it was hidden. Returns false for a null list or an unknown id.
         */
        boolean activateCollection(String calendarId) {
            if (mFavorites == null) {
                return false;
            }
            for (BaseCollection collection : mFavorites) {
                if (collection.getId().equals(calendarId)) {
                    if (!collection.isVisible()) {
                        toggleVisibility(collection);
                    }
                    return true;
                }
            }
            return false;
        }

        public BaseCollection getItem(int position) {
            // With a non-null list, an out-of-range position throws IndexOutOfBoundsException.
            return mFavorites != null ? mFavorites.get(position) : null;
        }

        @Override
        public int getCount() {
            return mFavorites != null ? mFavorites.size() : 0;
        }

        @Override
        public int getColor(int position) {
            BaseCollection c = getItem(position);
            // Defaults to 0 when no list is loaded, as the title and activation getters default to
            // "" and false.
            return c != null ? c.getColor() : 0;
        }

        @Override
        public String getTitle(int position) {
            BaseCollection c = getItem(position);
            return c != null ? c.getName() : "";
        }

        @Override
        public boolean isActivated(int position) {
            BaseCollection c = getItem(position);
            return c != null && c.isVisible();
        }

        @Override
        public void onItemClick(int position) {
            BaseCollection clickedCollection = getItem(position);
            // toggleVisibility ignores null, but the listener below is still called with the null
            // item.
            toggleVisibility(clickedCollection);
            if (mFavoriteBarClickedListener != null) {
                mFavoriteBarClickedListener.onFavoritebarClicked(clickedCollection);
            }
        }

        private void toggleVisibility(BaseCollection collection) {
            if (collection != null) {
                List<CalendarOperation> operations = new ArrayList<>();

                if (collection.isVisible()) {
                    // The count is adjusted from the old state before the flip on the next line.
                    mVisibleCount--;
                } else {
                    mVisibleCount++;
                }
                collection.setVisible(!collection.isVisible());

                if (collection instanceof CollectionGroup) {
                    List<BaseCollection> children = ((CollectionGroup) collection).getCollections();
                    for (BaseCollection child : children) {
                        // Each child takes the group's new state. The count changes only for
                        // children with a favorite position whose state actually changes. Example:
                        // hiding a visible group with a visible favorite child and a visible child
                        // at -1 lowers the count by 2 (group and favorite child).
                        if (child.isVisible() && !collection.isVisible() && child.getFavorite() != -1) {
                            mVisibleCount--;
                        } else if (!child.isVisible() && collection.isVisible() && child.getFavorite() != -1) {
                            mVisibleCount++;
                        }
                        child.setVisible(collection.isVisible());
                        operations.add(child.getSaveContentProviderOperation());
                    }
                }

                // The bar redraws before the writes are started.
                updateFavoriteBar();

                // A group with children saves children and group in one batch through
                // CalendarQueryHandler. A single collection, or a group with no children, saves
                // itself through save().
                if (operations.size() > 0) {
                    operations.add(collection.getSaveContentProviderOperation());
                    new CalendarQueryHandler(mContext).startOperation(operations.toArray(new CalendarOperation[operations.size()]));
                } else {
                    collection.save(mContext);
                }
            }
        }

        /**
         * A long press shows only the pressed item (or group with its members). If that is already
         * the case, it shows everything again instead.
         */
        @Override
        public void onLongItemClick(int position) {

            BaseCollection clickedCollection = getItem(position);
            if (clickedCollection != null) {
                boolean isClickedCollectionGroup = clickedCollection instanceof CollectionGroup;
                // When true, the others are all hidden now and will be shown. When false, they
                // will be hidden.
                boolean allOthersInvisible = false;

                // Determine, whether to show all others or only the clicked one
                if (isClickedCollectionGroup) {

                    // A hidden group always leads to hiding everything else.
                    if (!clickedCollection.isVisible()) {
                        allOthersInvisible = false;
                    } else {
                        for (int i = 0; i < getCount(); i++) {
                            BaseCollection collection = getItem(i);
                            boolean isGroupMember = collection.getId().equals(clickedCollection.getId());
                            if (!isGroupMember) {
                                List<BaseCollection> groupMembers = ((CollectionGroup) clickedCollection).getCollections();
                                for (BaseCollection groupMember : groupMembers) {
                                    if (collection.getId().equals(groupMember.getId())) {
                                        isGroupMember = true;
                                        break;
                                    }
                                }
                            }
                            // The first visible item outside the group decides false and ends the
                            // scan. Items inside the group leave the value true.
                            if (!isGroupMember && collection.isVisible()) {
                                allOthersInvisible = false;
                                break;
                            } else {
                                allOthersInvisible = true;
                            }
                        }
                        List<BaseCollection> groupMembers = ((CollectionGroup) clickedCollection).getCollections();
                        for (BaseCollection collection : groupMembers) {
                            // If any member of the group is hidden, the group is not yet shown
                            // alone, so the press still hides the others.
                            if (!collection.isVisible()) {
                                allOthersInvisible = false;
                                break;
                            }
                        }
                    }

                } else {
                    // The pressed item counts as alone only when it is visible and is the single
                    // visible item. Example: A visible, B and C hidden, count 1: pressing A shows
                    // B and C (count 3). Pressing A again hides them (count 1).
                    if (mVisibleCount == 1 && clickedCollection.isVisible()) {
                        allOthersInvisible = true;
                    } else {
                        allOthersInvisible = false;
                    }
                }

                List<CalendarOperation> operations = new ArrayList<>();

                for (int i = 0; i < getCount(); i++) {
                    BaseCollection collection = getItem(i);
                    if (isClickedCollectionGroup) { // Group
                        // An item is repeated here when it is the pressed group or one of its
                        // members. Such items are always made visible.
                        boolean repeat = collection.getId().equals(clickedCollection.getId());
                        if (!repeat) {
                            List<BaseCollection> groupMembers = ((CollectionGroup) clickedCollection).getCollections();
                            for (BaseCollection groupMember : groupMembers) {
                                if (collection.getId().equals(groupMember.getId())) {
                                    repeat = true;
                                    break;
                                }
                            }
                        }
                        if (repeat) {
                            if (!collection.isVisible()) {
                                mVisibleCount++;
                            }
                            collection.setVisible(true);
                        } else if (collection.isVisible() != allOthersInvisible) {
                            if (collection.isVisible()) {
                                mVisibleCount--;
                            } else {
                                mVisibleCount++;
                            }
                            collection.setVisible(allOthersInvisible);
                            // When another group is switched, its members follow and are saved,
                            // with favorite members adjusting the count as in toggleVisibility.
                            if (collection instanceof CollectionGroup) {
                                List<BaseCollection> groupMembers = ((CollectionGroup) collection).getCollections();
                                for (BaseCollection groupMember : groupMembers) {
                                    if (groupMember.isVisible() != allOthersInvisible) {
                                        if (groupMember.getFavorite() != -1) {
                                            mVisibleCount += groupMember.isVisible() ? -1 : 1;
                                        }
                                        groupMember.setVisible(allOthersInvisible);
                                        operations.add(groupMember.getSaveContentProviderOperation());
                                    }
                                }
                            }
                        }
                        // Runs after every bar item and makes the pressed group's members visible
                        // again, undoing any hiding done by another group's cascade earlier in the
                        // pass.
                        List<BaseCollection> groupMembers =((CollectionGroup)clickedCollection).getCollections();
                        for(BaseCollection groupMember : groupMembers){
                            if(!groupMember.isVisible()){
                                if(groupMember.getFavorite() != -1) mVisibleCount++;
                                groupMember.setVisible(true);
                                operations.add(groupMember.getSaveContentProviderOperation());
                            }
                        }
                    } else { // Single calendar
                        if (collection.getId().equals(clickedCollection.getId())) {
                            if (!collection.isVisible()) {
                                mVisibleCount++;
                            }
                            collection.setVisible(true);
                        } else if (collection.isVisible() != allOthersInvisible) {
                            if (collection.isVisible()) {
                                mVisibleCount--;
                            } else {
                                mVisibleCount++;
                            }
                            collection.setVisible(allOthersInvisible);
                            if (collection instanceof CollectionGroup) {
                                List<BaseCollection> groupMembers = ((CollectionGroup) collection).getCollections();
                                for (BaseCollection groupMember : groupMembers) {
                                    // The cascade from another group skips the pressed collection,
                                    // so it stays visible after being shown above.
                                    if (!groupMember.getId().equals(clickedCollection.getId())
                                            && groupMember.isVisible() != allOthersInvisible) {
                                        if (groupMember.getFavorite() != -1) {
                                            mVisibleCount += groupMember.isVisible() ? -1 : 1;
                                        }
                                        groupMember.setVisible(allOthersInvisible);
                                        operations.add(groupMember.getSaveContentProviderOperation());
                                    }
                                }
                            }
                        }
                    }
                }

                updateFavoriteBar();

                // Every bar item's save operation is queued, changed or not, after the member
                // operations gathered above.
                for (int i = 0; i < getCount(); i++) {
                    operations.add(getItem(i).getSaveContentProviderOperation());
                }

                // Because the pressed item is in the list, at least one operation is queued
                // whenever this point is reached.
                if (operations.size() > 0) {
                    new CalendarQueryHandler(mContext).startOperation(operations.toArray(new CalendarOperation[operations.size()]));
                }
            }

            // Also reached when the pressed position has no item, so the listener can receive
            // null.
            if (mFavoriteBarClickedListener != null) {
                mFavoriteBarClickedListener.onFavoritebarClicked(clickedCollection);
            }
        }

        void setFavoriteBarClickedListener(FavoriteBarClickedListener listener) {
            mFavoriteBarClickedListener = listener;
        }
    }
}
