/*
 * Runs off the main thread to turn a snapshot of calendar items into history entries: collect
 * groups the trimmed event titles, event locations and task titles by type and text and counts
 * them, and the second pass merges those counts into the stored history through HistoryManager.
 * Texts already stored get their count raised one by one; the rest go in one bulk insert. A
 * failure while writing is only logged.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.util.LogUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fills the title and location history from loaded items: event titles (history type 2),
 * locations (3) and task titles (5). Each text counts once per item; known texts get their count
 * raised.
 */
public class HistoryInitTask extends AsyncTask<String, Void, Void> {

    private final List<BaseItem> mItems;
    private final Context mContext;

    public HistoryInitTask(List<BaseItem> items, Context context) {
        // Copies the list, so changes the caller makes after construction do not reach the
        // background run; a null list gives a run with nothing to collect.
        mItems = items != null ? new ArrayList<>(items) : new ArrayList<BaseItem>();
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Keyed by type, newline and trimmed text, so one text under two types stays apart;
        // insertion order keeps the first-seen order for the bulk insert.
        Map<String, HistoryItem> collected = new LinkedHashMap<>();
        for (BaseItem item : mItems) {
            // Copies of multi-day events are the same item.
            if (item.isMultiDayDuplicate()) {
                continue;
            }
            if (item instanceof Event) {
                collect(collected, 2, item.getTitle(), item.getBegin());
                collect(collected, 3, item.getLocation(), item.getBegin());
            } else if (item instanceof Task) {
                collect(collected, 5, item.getTitle(), item.getBegin());
            }
        }

        try {
            HistoryManager historyManager = new HistoryManager(mContext);
            List<HistoryItem> newItems = new ArrayList<>();
            for (Map.Entry<String, HistoryItem> entry : collected.entrySet()) {
                HistoryItem item = entry.getValue();
                // Reads the type back from the key as the digits before the first newline, so
                // "3\nRoom A" gives 3.
                int type = Integer.parseInt(entry.getKey().substring(0, entry.getKey().indexOf('\n')));
                HistoryItem known = historyManager.getItem(type, item.getContent());
                if (known != null) {
                    known.setCount(known.getCount() + item.getCount());
                    historyManager.addOrEditItem(known);
                } else {
                    newItems.add(item);
                }
            }
            if (newItems.size() > 0) {
                historyManager.bulkInsert(newItems.toArray(new HistoryItem[0]));
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return null;
    }

    private static void collect(Map<String, HistoryItem> collected, int type, String text, long time) {
        if (TextUtils.isEmpty(text) || text.trim().isEmpty()) {
            return;
        }
        String content = text.trim();
        String key = type + "\n" + content;
        HistoryItem item = collected.get(key);
        if (item == null) {
            item = new HistoryItem(type, content);
            // Only the first item seen with this text sets the timestamp; every later one just
            // adds one to the count.
            item.setTimestamp(time);
            collected.put(key, item);
        }
        item.setCount(item.getCount() + 1);
    }
}
