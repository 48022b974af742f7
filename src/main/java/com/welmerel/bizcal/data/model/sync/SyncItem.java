/*
 * Lets generic sync code create an item and fill it from one cursor row.
 */
package com.welmerel.bizcal.data.model.sync;

import android.content.Context;
import android.database.Cursor;

public interface SyncItem<T> {

    public T fromCursor(Cursor cursor, Context context);
    public T newInstance();

}
