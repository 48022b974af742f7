package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Loads the events (CalendarContract.Instances), tasks and birthdays of a range of Julian days on
 * a background thread, through ItemLoaderHelper, and hands the sorted items to every registered
 * LoadCompleteListener on the main thread. One loader serves the whole application.
 * <p>
 * A request names the range to load and an inner range (the part on screen). When the inner
 * range is smaller, it is loaded and delivered first, then the whole range. The request's flag
 * and search text come back with each result, so listeners can tell their own results apart. A
 * queued request is dropped when a newer one with the same flag and search text arrives.
 */
public class EventLoader2 {

    public interface LoadCompleteListener {
        /**
         * @param items    the items of the range, sorted; tasks and birthdays included
         * @param flag     the flag of the request
         * @param query    the search text of the request (null for none)
         * @param startDay first Julian day of the delivered range
         * @param endDay   last Julian day of the delivered range
         */
        void onLoadComplete(List<BaseItem> items, boolean flag, String query, int startDay, int endDay);
    }

    private static EventLoader2 sInstance;

    private final Context mContext;
    private final List<LoadCompleteListener> mListeners = new CopyOnWriteArrayList<>();
    private final LinkedList<Request> mQueue = new LinkedList<>();
    private final Handler mWorkerHandler;
    private final Handler mMainHandler;

    private static class Request {
        final int startDay;
        final int endDay;
        final int innerStartDay;
        final int innerEndDay;
        final String query;
        final boolean flag;

        Request(int startDay, int endDay, int innerStartDay, int innerEndDay, String query, boolean flag) {
            this.startDay = startDay;
            this.endDay = endDay;
            this.innerStartDay = innerStartDay;
            this.innerEndDay = innerEndDay;
            this.query = query;
            this.flag = flag;
        }

        boolean sameKind(Request other) {
            return flag == other.flag && TextUtils.equals(query, other.query);
        }

        boolean hasInnerRange() {
            return innerStartDay <= innerEndDay
                    && (innerStartDay > startDay || innerEndDay < endDay)
                    && innerStartDay <= endDay && innerEndDay >= startDay;
        }
    }

    /**
     * The loader of the application the context belongs to.
     */
    public static synchronized EventLoader2 getInstance(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != applicationContext) {
            if (sInstance != null) {
                sInstance.mWorkerHandler.getLooper().quitSafely();
            }
            sInstance = new EventLoader2(applicationContext);
        }
        return sInstance;
    }

    private EventLoader2(Context context) {
        mContext = context;
        HandlerThread thread = new HandlerThread("EventLoader2");
        thread.start();
        mWorkerHandler = new Handler(thread.getLooper());
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    public void addLoadCompleteListener(LoadCompleteListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeLoadCompleteListener(LoadCompleteListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Loads the Julian days startDay to endDay, the days innerStartDay to innerEndDay first.
     *
     * @param query the search text, null for all items
     * @param flag  handed back to the listeners with the result
     */
    public void loadEvents(int startDay, int endDay, int innerStartDay, int innerEndDay, String query, boolean flag) {
        Request request = new Request(startDay, endDay, innerStartDay, innerEndDay, query, flag);
        synchronized (mQueue) {
            Iterator<Request> it = mQueue.iterator();
            while (it.hasNext()) {
                if (it.next().sameKind(request)) {
                    it.remove();
                }
            }
            mQueue.add(request);
        }
        mWorkerHandler.post(new Runnable() {
            @Override
            public void run() {
                Request next;
                synchronized (mQueue) {
                    next = mQueue.poll();
                }
                if (next != null) {
                    process(next);
                }
            }
        });
    }

    private void process(Request request) {
        if (request.hasInnerRange()) {
            int innerStart = Math.max(request.innerStartDay, request.startDay);
            int innerEnd = Math.min(request.innerEndDay, request.endDay);
            deliver(load(innerStart, innerEnd, request.query), request, innerStart, innerEnd);
        }
        deliver(load(request.startDay, request.endDay, request.query), request, request.startDay, request.endDay);
    }

    /**
     * The items starting in the range; an empty list when nothing could be read.
     */
    private List<BaseItem> load(int startDay, int endDay, String query) {
        try {
            ArrayList<BaseItem>[] result = ItemLoaderHelper.load(mContext, startDay, endDay, query);
            if (result != null && result.length > 1 && result[1] != null) {
                return result[1];
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return new ArrayList<>();
    }

    private void deliver(final List<BaseItem> items, final Request request, final int startDay, final int endDay) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (LoadCompleteListener listener : mListeners) {
                    // Each listener gets its own list, as some of them change it.
                    listener.onLoadComplete(new ArrayList<>(items), request.flag, request.query, startDay, endDay);
                }
            }
        });
    }
}
