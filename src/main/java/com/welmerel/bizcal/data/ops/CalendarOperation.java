/*
 * Bundles one ContentProviderOperation with a cookie object, an int operation code and a flag
 * saying whether listeners should be told of the change. An optional secondary CalendarOperation
 * can be attached, so callers can carry a follow-up step alongside the main one.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderOperation;

public class CalendarOperation {
	/**
	 * Stays null until setSecondaryOperation is called, and nothing in this class reads or runs
	 * it.
	 */
	private CalendarOperation secondaryOperation;
	private ContentProviderOperation contentProviderOperation;
	private boolean notifyChange;
	private int operation;
	private Object cookie;

	public CalendarOperation(Object cookie, int operation, ContentProviderOperation contentProviderOperation) {
		this.cookie = cookie;
		this.operation = operation;
		this.contentProviderOperation = contentProviderOperation;
		// Notification is on by default, and a caller must call setNotifyChange(false) to suppress
		// it.
		notifyChange = true;
	}

	public ContentProviderOperation getContentProviderOperation() {
		return contentProviderOperation;
	}

	public Object getCookie() {
		return cookie;
	}

	public int getOperation() {
		return operation;
	}

	public CalendarOperation getSecondaryOperation() {
		return secondaryOperation;
	}

	public void setSecondaryOperation(CalendarOperation secondaryOperation) {
		this.secondaryOperation = secondaryOperation;
	}

	public boolean isNotifyChange() {
		return notifyChange;
	}

	public void setNotifyChange(boolean notifyChange) {
		this.notifyChange = notifyChange;
	}
}
