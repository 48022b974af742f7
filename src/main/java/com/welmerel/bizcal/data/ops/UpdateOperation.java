/*
 * Carries the arguments of one ContentResolver update: target URI, new values, selection and its
 * arguments, together with a caller-chosen cookie. All values are set once in the constructor and
 * afterwards only read through getters.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentValues;
import android.net.Uri;

/**
 * Data holder for a content resolver update operation
 */
public class UpdateOperation {
    private Uri uri;
    private int operation = 3;
    private String[] selectionArgs;
    private String selection;
    private ContentValues values;
    /**
     * Opaque object handed back as given, so the caller can tell operations apart when handling
     * them later.
     */
    private Object cookie;

    public UpdateOperation(Object cookie, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        this.cookie = cookie;
        this.uri = uri;
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.values = values;
    }

    public Object getCookie() {
        return cookie;
    }

    public Uri getUri() {
        return uri;
    }

    public String getSelection() {
        return selection;
    }

    public String[] getSelectionArgs() {
        return selectionArgs;
    }

    public ContentValues getContentValues() {
        return values;
    }
}
