/*
 * Bundles a caller-supplied cookie object, a content URI and a list of ContentValues rows into one
 * object. These three are set only in the constructor and read back through getters, with no
 * setters.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentValues;
import android.net.Uri;

import java.util.ArrayList;

public class BulkOperation {
    private Object cookie;
    private Uri uri;
    private ArrayList<ContentValues> contentValues;
    private int operation = 2;

    public BulkOperation(Object cookie, Uri uri, ArrayList<ContentValues> contentValues) {
        this.cookie = cookie;
        this.uri = uri;
        this.contentValues = contentValues;
    }

    public Object getCookie() {
        return cookie;
    }

    public Uri getUri() {
        return uri;
    }

    public ArrayList<ContentValues> getContentValues() {
        return contentValues;
    }
}
