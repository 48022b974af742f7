package com.welmerel.bizcal.ui.content.detailfragment;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.provider.CustomListenerProvider;
import com.welmerel.bizcal.ui.MainActivity;

import java.util.List;

/**
 * Keeps the shown item located across reloads and across id changes reported by the provider.
 */
public class DetailLoader implements EventLoader2.LoadCompleteListener {

    private DetailLoaderListener mListener;

    private BaseItem mCurrentItem;
    private boolean mCurrentItemIsUpdated;
    private boolean mShowOverdueToday;
    private int mToday;

    private ContentObserver mRemoteObserver;

    /**
     * The settings are read once, so mToday does not change for the life of this loader.
     */
    DetailLoader(DetailLoaderListener detailFragment, MainActivity activity, DetailSettings settings) {
        mShowOverdueToday = settings.showOverdueToday;
        mToday = settings.today;
        mListener = detailFragment;

        setListeners(activity);
    }

    void setListeners(MainActivity activity) {
        activity.addLoaderListener(this);

        if (mRemoteObserver == null) {
            mRemoteObserver = new CalendarProviderObserver();
        }
        // The single observer instance is reused so that removeListeners unregisters the same one.
        // The true flag also delivers changes for URIs below ID_UPDATE_URI.
        activity.getContentResolver().registerContentObserver(CustomListenerProvider.ID_UPDATE_URI, true, mRemoteObserver);
    }

    void removeListeners(MainActivity activity) {
        activity.removeLoaderListener(this);

        activity.getContentResolver().unregisterContentObserver(mRemoteObserver);
    }

    void loadItems() {
        // Reload new item
        mCurrentItem = mListener.getShownEvent();
        mCurrentItemIsUpdated = true;

        // To be sure the event is within the loaded range, we calc it (again)
        int centerDay = mCurrentItem.getMultiDayOriginalStartDay();

        // Task is not on current day but overdue today
        if (mCurrentItem instanceof Task && mShowOverdueToday && centerDay < mToday) {
            centerDay = mToday;
        }

        // Load days 2 weeks surrounding the original event +-14 days
        int startDay = centerDay - 14;
        int endDay = centerDay + 14;
        mListener.load(startDay, endDay, centerDay - 7, centerDay + 7, null, false);
    }

    @Override
    public void onLoadComplete(List<BaseItem> events, boolean flag, String query, int startDay, int endDay) {
        // Null results and results of flagged requests (those of the week, month and day-drawer
        // views) are ignored.
        if (events == null || flag) {
            return;
        }

        // Unless the current item was just updated, take the shown event as current item
        if (!mCurrentItemIsUpdated) {
            mCurrentItem = mListener.getShownEvent();
        }

        // Make sure current showing item was loaded (based on startDay)
        int itemStartDay = mCurrentItem.getStartDay();
        // Task not on current day but overdue today
        if (mCurrentItem instanceof Task && mShowOverdueToday && itemStartDay < mToday) {
            itemStartDay = mToday;
        }
        if (itemStartDay < startDay || itemStartDay > endDay) {
            loadItems();
            return;
        }

        if (events.size() == 0) {
            // No items in the loaded range
            mListener.loadComplete(events, -1);
            return;
        }

        // When the item is not found nothing is delivered and the flag stays set.
        int newPosition = findItem(events);
        if (newPosition >= 0) {
            mListener.loadComplete(events, newPosition);
            mCurrentItemIsUpdated = false;
        }
    }

    /**
     * Match order: the stored position, then same id on the same day, then a recurrence exception
     * whose original id matches on the same day, then the first item with the same id on any day.
     * Returns -1 if none match.
     */
    private int findItem(List<BaseItem> items) {
        String itemId = mCurrentItem.getItemId();
        int startDay = mCurrentItem.getStartDay();
        if (itemId == null)
            return -1;

        // Task not on current day but overdue today
        if (mCurrentItem instanceof Task && mShowOverdueToday && startDay < mToday) {
            startDay = mToday;
        }
        int currentPosition = mListener.getCurrentPosition();

        // Check the stored position first
        if (currentPosition != -1 && currentPosition < items.size()) {
            BaseItem storedItem = items.get(currentPosition);
            // Item ids in the loaded list must be non-null, because equals is called on them.
            if (storedItem.getItemId().equals(itemId)) {
                if (storedItem.getStartDay() == startDay) {
                    return currentPosition;
                }
            }
        }

        // Find event from beginning, until we found it
        int possibleEvent = -1;
        for (int i = 0; i < items.size(); i++) {
            BaseItem checkedItem = items.get(i);
            if (checkedItem.getItemId().equals(itemId)) {

                // Found perfect item
                if (checkedItem.getStartDay() == startDay) {
                    return i;
                }

                if (possibleEvent < 0) {
                    possibleEvent = i;
                }
            } else if (checkedItem instanceof Event) {
                Event checkedEvent = (Event) checkedItem;
                if (TextUtils.equals(checkedEvent.getOriginalId(), itemId) && checkedEvent.getStartDay() == startDay) {
                    // Exception to repeating event
                    return i;
                }
            }
        }
        if (possibleEvent >= 0) {
            return possibleEvent;
        } else {
            return -1;
        }
    }
    public interface DetailLoaderListener {
        BaseItem getShownEvent();
        int getCurrentPosition();
        void load(int startDay, int endDay, int innerStartDay, int innerEndDay, String query, boolean flag);
        void loadComplete(List<BaseItem> items, int newPosition);
        void itemIdChanged(String newId);
    }

    private class CalendarProviderObserver extends ContentObserver {

        CalendarProviderObserver() {
            // Handler() binds to the looper of the constructing thread, so changes are delivered
            // on that thread.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Only URIs carry the new id, so notifications without one are ignored.
            if (uri == null) {
                return;
            }

            String newId = uri.getLastPathSegment();
            if (newId != null) {
                // The id is changed on the current item in place, and the flag makes the next load
                // result search for the new id.
                mCurrentItemIsUpdated = true;
                mCurrentItem.setItemId(newId);
                mListener.itemIdChanged(newId);
            }
        }
    }
}
