/*
 * Feeds a swipeable detail view of calendar items from a ring of reused DetailFragmentPage
 * instances and keeps a listener's header in step with paging. Until setData delivers the list,
 * the adapter reports a single page built from the listener's shown event. Building that first
 * page asks the listener to load all events, and the answer comes back through setData, which
 * re-maps the ring around the chosen position. resetData returns to the single-page state. While
 * the user drags, onPageScrolled blends the header colour between neighbouring items and swaps the
 * shown item at the halfway point, using the drag state that onPageScrollStateChanged records.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.animation.ArgbEvaluator;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.SparseIntArray;
import android.view.ViewGroup;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DetailPagerAdapter extends DetailStatePagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Pass positions of fragments to objects in order to give changes in the fragments
     */
    private SparseIntArray mFragmentPositions = new SparseIntArray();

    /**
     * If false we don't have to handle any items here
     */
    private boolean eventsLoaded = false;

    private DetailPageListener mListener;
    private boolean mComingFromBirthdayFragment;
    private DetailSettings mDetailSettings;

    private ArrayList<BaseItem> mItems;
    /**
     * Position of the current page: setData sets it, resetData sets it to 0, and onPageSelected
     * moves it only after events are loaded.
     */
    private int pos;
    private int mScrollState;

    /**
     * Position whose item the listener was last given during a drag; it switches between the start
     * page and its neighbour at the halfway point.
     */
    private int mScrollShowPos;
    private int mScrollEndColor;

    /**
     * Guards nextFragment so loadAllEvents is requested once; restoreState sets it and calls
     * loadAllEvents itself.
     */
    private boolean mFirstItemLoaded;

    /**
     * -1 means no drag is being tracked; otherwise it holds the page position the current drag
     * started from.
     */
    private int mScrollStartPos = -1;
    private int mScrollStartColor;

    private ArgbEvaluator mColorEvaluator = new ArgbEvaluator();

    private int size;

    /**
     * True when the drag heads toward pos + 1, false when it heads toward pos - 1.
     */
    private boolean mScrollRight;

    /**
     * Set when a drag turns into settling and cleared when the pager goes idle, so only user
     * swipes update the last viewed list.
     */
    private boolean mUserScrollChange;

    private boolean mIsFirstPage = true;

    DetailPagerAdapter(FragmentManager fm, @SuppressWarnings("SameParameterValue") int offscreenLimit, DetailPageListener listener, boolean comingFromBirthdayFragment, DetailSettings settings) {
        super(fm, offscreenLimit);
        mComingFromBirthdayFragment = comingFromBirthdayFragment;
        mDetailSettings = settings;
        mListener = listener;
    }

    /**
     * A null fragment means the ring slot is empty, so a new page is created; otherwise the slot's
     * page is reused and only its item is replaced. The fragment's hash code is mapped to pos so
     * the next getItemPosition reports it kept rather than POSITION_NONE.
     */
    @Override
    public Fragment nextFragment(Fragment fragment, int pos) {

        // Load either from loaded items or from the main DetailActivity
        BaseItem newItem;
        if (mItems == null) {
            newItem = mListener.getShownEvent();
        } else {
            newItem = mItems.get(pos);
        }

        DetailFragmentPage ret;
        if (fragment == null) {
            ret = DetailFragmentPage.newInstance(newItem, mComingFromBirthdayFragment, mIsFirstPage, mDetailSettings);
            mIsFirstPage = false;

        } else {
            ret = (DetailFragmentPage) fragment;
            ret.setItem(newItem);
        }
        mFragmentPositions.put(ret.hashCode(), pos);

        setFragmentVisibility(pos, true);

        if (!mFirstItemLoaded) {
            mFirstItemLoaded = true;
            mListener.loadAllEvents();
        }

        return ret;
    }

    @Override
    public int getCount() {

        // We don't throw a null pointer exception if the data isn't loaded yet
        return eventsLoaded ? size : 1;
    }

    /**
     * Reports a page's recorded position once and forgets it. A page without an entry gets
     * POSITION_NONE, which makes the pager instantiate that position again so nextFragment can
     * refill it.
     */
    @Override
    public int getItemPosition(Object object) {
        int p = mFragmentPositions.get(object.hashCode(), -1);
        if(p > -1) {
            mFragmentPositions.delete(object.hashCode());
            return p;

        } else {
            return POSITION_NONE;
        }

    }

    /**
     * Returns null, after logging, when nothing is loaded or position is outside 0 to size - 1.
     */
    BaseItem getBaseItem(int position){
        if (mItems == null || position < 0 || position >= size){
            LogUtil.logE("DetailPagerAdapter", "getBaseItem: no items loaded or no item at position " + position + " available");
            return null;
        }
        return mItems.get(position);
    }

    /**
     * Only drops the position entry; the fragment stays in its ring slot and in the
     * FragmentManager for reuse.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        mFragmentPositions.delete(object.hashCode());
    }

    /**
     * Rotates the ring so the current page's fragment now serves position 0 and shows baseItem
     * there. It then returns to the state where getCount is 1 and nextFragment takes its item from
     * the listener.
     */
    void resetData(BaseItem baseItem) {

        moveFragments(pos, 0, false);
        DetailFragmentPage curPage = getFragment(0);
        if (curPage != null){
            curPage.setItem(baseItem);
        }
        pos = 0;
        mItems = null;
        eventsLoaded = false;

        notifyDataSetChanged();
    }

    /**
     * Runs the base rotation, then records only the target page in the map. With updateData set,
     * the target and whichever neighbours exist in mItems are refilled from the list; on the first
     * load this is skipped and the pages keep their items.
     */
    private void moveFragments(int newPos, int oldPos, boolean updateData) {

        super.moveFragments(newPos, oldPos);

        mFragmentPositions.clear();
        if (mItems == null){
            return;
        }

        // Create/update next fragment
        for (int i = oldPos - 1; i <= oldPos + 1; i++) {
            if (i >= 0 && i < mItems.size()) {
                DetailFragmentPage page = getFragment(i);
                if (page != null) {
                    if (i == oldPos) {
                        mFragmentPositions.put(page.hashCode(), i);
                    }
                    if (updateData){
                        page.setItem(mItems.get(i));
                    }
                }
            }
        }
    }

    /**
     * The list must be an ArrayList for the cast below. The fragment showing the old position is
     * reused for pos, so its focus is saved before the move and restored on that same page
     * afterwards. firstEventsLoaded tells the listener whether this is the first list since
     * creation or since resetData.
     */
    public void setData(List<BaseItem> itemList, int pos) {

        boolean firstEventsLoaded = false;
        if (mItems == null){
            firstEventsLoaded = true;
        }
        mItems = (ArrayList<BaseItem>) itemList;
        size = mItems.size();

        // Save current being edited
        getFragment(this.pos).saveFocus();

        // Move fragments and change their content/position
        moveFragments(this.pos, pos, eventsLoaded);
        this.pos = pos;
        eventsLoaded = true;
        notifyDataSetChanged();

        // Set focus of the current page
        getFragment(this.pos).updateFocus();

        // Update views
        BaseItem item = mItems.get(this.pos);
        mListener.eventsLoaded(this.pos, firstEventsLoaded);
        mListener.updateItem(item, this.pos);
        mListener.updateHeaderColor(item.getColor(), 1f);
    }

    /**
     * A position outside 0 to size - 1, such as -1, falls back to the current page. The list entry
     * is replaced whenever a list is loaded. The page is touched only when updateMonitor or
     * updateFragment is set, and updateFragment is passed on to it.
     */
    void updateItem(BaseItem item, int pos, boolean updateMonitor, boolean updateFragment) {
        if (pos < 0 || pos >= size) {
            pos = this.pos;
        }

        if (mItems != null) {
            mItems.set(pos, item);
        }

        if (updateMonitor || updateFragment) {
            DetailFragmentPage page = getFragment(pos);
            if (page != null) {
                page.setItem(item, updateFragment);
            }
        }
    }

    public int getPosition() {
        return pos;
    }

    boolean eventsLoaded() {
        return eventsLoaded;
    }

    /**
     * pos follows the selected page only when eventsLoaded is set.
     */
    @Override
    public void onPageSelected(int position) {
        if (mItems == null) {
            return;
        }

        // Add to last viewed events if the user has scrolled
        if (mUserScrollChange) {
            mListener.updateLastViewed(position);
        }

        mListener.updateItem(mItems.get(position), position);
        mListener.updateHeaderColor(mItems.get(position).getColor(), 1f);

        if (eventsLoaded){
            pos = position;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        // Settling while pos still equals the drag's start means the page is snapping back. The
        // start item and colour are restored at full alpha, and tracking ends.
        if (mScrollState == ViewPager.SCROLL_STATE_SETTLING && mScrollStartPos == pos) {

            // Update item on false scroll change
            if (mScrollShowPos != mScrollStartPos) {
                mListener.updateItem(mItems.get(mScrollStartPos), -1);
            }

            mListener.updateHeaderColor(mScrollStartColor, 1f);
            mScrollStartPos = -1;
            return;
        }

        if (mItems == null || mScrollState != ViewPager.SCROLL_STATE_DRAGGING) {
            return;
        }

        // ViewPager reports the left page of the visible pair. Position equal to pos means the
        // drag heads right; position pos - 1 means it heads left. Tracking restarts on a new drag
        // or a change of direction. The start colour is pos's own, and the end colour is the
        // neighbour's, or pos's own at the last item.
        if (mScrollStartPos < 0 || mScrollRight != (pos == position)) {

            mScrollStartPos = pos;
            mScrollShowPos = pos;
            mScrollRight = pos == position;

            // Update the colors
            mScrollStartColor = mItems.get(mScrollRight ? position : position + 1).getColor();
            mScrollEndColor = mItems.get(mScrollRight ? (position + 1 < size) ? position + 1 : position : position).getColor();
        }

        // Flips left drags so that offset 0 always means the start page and 1 means the target.
        if (!mScrollRight){
            positionOffset = 1 - positionOffset;
        }

        // Avoid duplicate behaviour
        if (positionOffset == 1) {
            return;
        }

        // Dragging right from pos 2 at offset 0.25 gives a colour a quarter of the way from item
        // 2's colour to item 3's.
        int newHeaderColor = (int) mColorEvaluator.evaluate(positionOffset, mScrollStartColor, mScrollEndColor);

        // Alpha falls from 1 at offset 0 to 0 at 0.5 and rises back to 1, so offsets 0.25 and 0.75
        // both give 0.5. Past 0.5 the neighbour's item is shown, and below it the start item is
        // shown; both are sent with position -1.
        float headerAlphaOffset;
        if (positionOffset <= 0.5f) {
            headerAlphaOffset = (0.5f - positionOffset) * 2;
            if (mScrollShowPos != mScrollStartPos) {
                mScrollShowPos = mScrollStartPos;
                mListener.updateItem(mItems.get(mScrollShowPos), -1);
            }

        } else {
            headerAlphaOffset = (positionOffset - 0.5f) * 2;
            if (mScrollShowPos == mScrollStartPos) {
                mScrollShowPos = mScrollRight ? mScrollStartPos + 1 : mScrollStartPos - 1;
                mListener.updateItem(mItems.get(mScrollShowPos), -1);
            }
        }

        mListener.updateHeaderColor(newHeaderColor, headerAlphaOffset);
    }

    /**
     * The previous state is overwritten only after the comparisons, because both transitions
     * depend on the old and the new state.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mScrollStartPos = -1;
        }

        if (mScrollState == ViewPager.SCROLL_STATE_DRAGGING && state == ViewPager.SCROLL_STATE_SETTLING) {
            mUserScrollChange = true;

        } else if (mScrollState == ViewPager.SCROLL_STATE_SETTLING && state == ViewPager.SCROLL_STATE_IDLE) {
            mUserScrollChange = false;
        }
        mScrollState = state;
    }

    /**
     * Receives every page and header change; updateItem gets -1 as its position when the shown
     * item changes mid-drag.
     */
    public interface DetailPageListener {
        void updateItem(BaseItem event, int position);

        void updateLastViewed(int position);

        void eventsLoaded(int position, boolean firstLoad);

        BaseItem getShownEvent();

        /**
         * Update the header color and its alpha
         * @param alpha must be between 0 and 1
         */
        void updateHeaderColor(int color, float alpha);

        void loadAllEvents();
    }

    /**
     * Adds the position map to the base state as two parallel int arrays of equal length.
     */
    @Override
    public Parcelable saveState() {
        Bundle bundle = (Bundle) super.saveState();
        if (bundle == null) {
            return null;
        }

        // Save mFragmentPositions values
        if (mFragmentPositions != null && mFragmentPositions.size() > 0) {
            int[] keys = new int[mFragmentPositions.size()];
            int[] values = new int[mFragmentPositions.size()];
            for (int i = 0; i < mFragmentPositions.size(); i++) {
                keys[i] = mFragmentPositions.keyAt(i);
                values[i] = mFragmentPositions.valueAt(i);
            }
            bundle.putIntArray("_fragment_position_keys", keys);
            bundle.putIntArray("_fragment_position_values", values);
        }
        return bundle;
    }

    /**
     * Restores the ring and the position map, then requests the events directly; setting
     * mFirstItemLoaded first stops nextFragment from asking a second time.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        super.restoreState(state, loader);
        mFirstItemLoaded = true;

        // Restore mFragmentPositions
        Bundle bundle = (Bundle) state;
        int[] keys = bundle.getIntArray("_fragment_position_keys");
        int[] values = bundle.getIntArray("_fragment_position_values");

        if (keys != null && values != null){
            for (int i = 0; i < keys.length; i++){
                mFragmentPositions.put(keys[i], values[i]);
            }
        }

        mListener.loadAllEvents();

        notifyDataSetChanged();
    }
}
