/*
 * Holds the arguments for a content-resolver delete, namely the target URI, the where clause and
 * its selection arguments. It also keeps a cookie identifying the object being deleted.
 */
package com.welmerel.bizcal.data.ops;

import android.net.Uri;

public class DeleteOperation {
	private Object cookie;
	private Uri uri;
	private String where;
	private String[] selectionArgs;
	private int operation;

	public DeleteOperation(Object cookie, Uri uri, String where, String[] selectionArgs) {
		// The operation code is set to 4 for every instance, whatever the arguments.
		this.operation = 4;
		this.cookie = cookie;
		this.uri = uri;
		this.where = where;
		this.selectionArgs = selectionArgs;
	}

	public Object getCookie() {
		return cookie;
	}

	public Uri getUri() {
		return uri;
	}

	public String getWhere() {
		return where;
	}

	public String[] getSelectionArgs() {
		return selectionArgs;
	}
}
