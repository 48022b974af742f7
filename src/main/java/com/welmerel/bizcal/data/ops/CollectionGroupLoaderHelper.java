/*
 * Reads collection groups from TasksContract.CollectionGroups and turns each row into a
 * CollectionGroup through fromCursor, passing along whichever calendar lists the caller supplies.
 * The two-argument overload passes null for all of them. The single lookup filters on
 * collectiongroup_id. List loads come back sorted by name from the query, and can be re-sorted by
 * favorite rank. Each cursor is closed after reading, and a null cursor yields null or an empty
 * list.
 */
package com.welmerel.bizcal.data.ops;

import android.content.Context;
import android.database.Cursor;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.CollectionGroup;
import com.welmerel.bizcal.data.provider.TasksContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class CollectionGroupLoaderHelper {

    public static CollectionGroup loadCollectionGroup(Context context, String id, ArrayList<BaseCollection> eventCalendarList, ArrayList<BaseCollection> birthdayCalendarList, BaseCollection[] allCalendarList) {
        String selection = "collectiongroup_id = ?";
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor cursor = context.getContentResolver().query(TasksContract.CollectionGroups.CONTENT_URI, null, selection, selectionArgs, null);
        CollectionGroup collectionGroup = null;
        if (cursor != null) {
            // Only the first matching row is read, and when nothing matches the method returns
            // null.
            if (cursor.moveToFirst()) {
                collectionGroup = new CollectionGroup().fromCursor(cursor, context, eventCalendarList, birthdayCalendarList, allCalendarList);
            }

            cursor.close();
        }

        return collectionGroup;
    }

    public static CollectionGroup[] loadCollectionGroups(Context context, boolean sortByFavorite, ArrayList<BaseCollection> eventCalendarList, ArrayList<BaseCollection> allEventCalendarList, BaseCollection[] allCalendarList) {
        ArrayList<CollectionGroup> collectionGroups = loadCollectionGroupsList(context, sortByFavorite, eventCalendarList, allEventCalendarList, allCalendarList);
        // This wraps the list loader, so the array keeps the same order, including the favorite
        // sort when requested.
        return collectionGroups.toArray(new CollectionGroup[collectionGroups.size()]);
    }

    public static ArrayList<CollectionGroup> loadCollectionGroupsList(Context context, boolean sortByFavorite) {
        return loadCollectionGroupsList(context, sortByFavorite, null, null, null);
    }

    public static ArrayList<CollectionGroup> loadCollectionGroupsList(Context context, boolean sortByFavorite, ArrayList<BaseCollection> eventCalendarList, ArrayList<BaseCollection> birthdayCalendarList, BaseCollection[] allCalendarList) {
        ArrayList<CollectionGroup> collections = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TasksContract.CollectionGroups.CONTENT_URI, null, null, null, "collectiongroup_name ASC");
        if (cursor != null) {
            // Positioning before the first row lets the moveToNext loop visit every row starting
            // with the first.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                collections.add(new CollectionGroup().fromCursor(cursor, context, eventCalendarList, birthdayCalendarList, allCalendarList));
            }
            cursor.close();
        }

        if(sortByFavorite) {
            // Groups with a favorite other than -1 come first in ascending favorite order,
            // followed by -1 groups. Ties and pairs of -1 groups fall back to the name. For
            // example, favorites 2, -1, 0 sort as 0, 2, -1. Collections.sort is stable, so equal
            // groups keep their query order.
            Collections.sort(collections, new Comparator<CollectionGroup>() {
                @Override
                public int compare(CollectionGroup collection, CollectionGroup collection2) {
                    if (collection.getFavorite() != -1 && collection2.getFavorite() != -1) {
                        if (collection.getFavorite() > collection2.getFavorite()) {
                            return 1;
                        } else if (collection.getFavorite() < collection2.getFavorite()) {
                            return -1;
                        }
                    } else if (collection.getFavorite() != -1) {
                        return -1;
                    } else if (collection2.getFavorite() != -1) {
                        return 1;
                    }
                    // String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
                    return collection.getName().compareTo(collection2.getName());
                }
            });
        }

        return collections;
    }
}
