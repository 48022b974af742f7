/*
 * Models one birthday source account as a row in the birthday-accounts table, with an id, name,
 * type and visibility flag. fromCursor reads a row by the contract's column indexes, and toValues
 * writes the same four fields back under column names. saveBlocking and
 * getSaveContentProviderOperation both use toValues: they insert when the id is null, giving the
 * object an id first, and otherwise update the row at CONTENT_URI plus the id. Name and type must
 * be set before a first save, because the id is derived from them. Parcel writing and reading use
 * the same id, name, type, visibility order.
 */
package com.welmerel.bizcal.data.model.birthday;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class BirthdayAccount extends Account implements Parcelable {

    /**
     * Stored as 1 or 0 in the visibility column; a row read from the cursor counts as visible only
     * when that column is exactly 1.
     */
    private boolean isVisible;

    public BirthdayAccount() { }

    /**
     * Accounts built this way start visible and without an id, so their first save is an insert.
     */
    public BirthdayAccount(String name, String type) {
        setName(name);
        setType(type);
        setVisible(true);
    }

    @Override
    public BirthdayAccount fromCursor(Cursor cursor) {
        setId(cursor.getString(TasksContract.BirthdayAccounts.Columns.BIRTHDAY_ACCOUNT_ID.getIndex()));
        setName(cursor.getString(TasksContract.BirthdayAccounts.Columns.BIRTHDAY_ACCOUNT_NAME.getIndex()));
        setType(cursor.getString(TasksContract.BirthdayAccounts.Columns.BIRTHDAY_ACCOUNT_TYPE.getIndex()));
        setVisible(cursor.getInt(TasksContract.BirthdayAccounts.Columns.BIRTHDAY_VISIBILITY.getIndex()) == 1);
        return this;
    }

    @Override
    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("birthday_account_id", getId());
        values.put("birthday_account_name", getName());
        values.put("birthday_account_type", getType());
        values.put("birthday_account_visibility", isVisible() ? 1 : 0);
        return values;
    }

    public boolean isVisible() {
        return isVisible;
    }

    public void setVisible(boolean visible) {
        isVisible = visible;
    }

    /**
     * Turns this object into the local account in place. Saving it afterwards with a null id gives
     * it the fixed local id rather than a hash.
     */
    public BirthdayAccount localAccount() {
        setName("LocalBirthdayAccount");
        setType("com.welmerel.bizcal");
        setVisible(true);
        return this;
    }

    /**
     * Runs on the calling thread through the content resolver, and a null context makes it a
     * no-op. When the id is null, getName and getType must be non-null, because equals is called
     * on them.
     */
    public void saveBlocking(Context context) {
        if (context == null) {
            return;
        }

        String id = getId();
        if (id == null) {
            // Create new birthday account
            if (getName().equals("LocalBirthdayAccount") && getType().equals("com.welmerel.bizcal")) {
                // The local account always gets the same fixed id, so re-saving it always targets
                // one row. Every other id is the SHA-1 of the name and the type, so accounts
                // sharing a name but not a type get different ids.
                setId("__local_birthday_account__");
            } else {
                setId(Util.makeSHA1Hash(getName() + getType()));
            }
            Uri newAccountUri = TasksContract.BirthdayAccounts.CONTENT_URI;
            context.getContentResolver().insert(newAccountUri, toValues());
        } else {
            // Update existing birthday account
            Uri updateAccountUri = TasksContract.BirthdayAccounts.CONTENT_URI.buildUpon().appendPath(id).build();
            context.getContentResolver().update(updateAccountUri, toValues(), null, null);
        }
    }

    @Override
    public void delete(Context context) {

    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        // Picks the id the same way as saveBlocking, but returns a deferred operation instead of
        // running it. The id is set on this object right away, so a second call on the same object
        // builds an update rather than an insert.
        String id = getId();
        if (id == null) {
            // Create new birthday account
            if (getName().equals("LocalBirthdayAccount") && getType().equals("com.welmerel.bizcal")) {
                setId("__local_birthday_account__");
            } else {
                setId(Util.makeSHA1Hash(getName() + getType()));
            }
            Uri newAccountUri = TasksContract.BirthdayAccounts.CONTENT_URI;
            return new CalendarOperation(this,
                    2,
                    ContentProviderOperation.newInsert(newAccountUri)
                        .withValues(toValues())
                        .build());
        } else {
            // Update existing birthday account
            Uri updateAccountUri = TasksContract.BirthdayAccounts.CONTENT_URI.buildUpon().appendPath(id).build();
            return new CalendarOperation(this,
                    3,
                    ContentProviderOperation.newUpdate(updateAccountUri)
                        .withValues(toValues())
                        .build());
        }
    }

    @Override
    public CalendarOperation getDeleteContentProviderOperation() {
        return null;
    }

    public static final Parcelable.Creator<BirthdayAccount> CREATOR = new Parcelable.Creator<BirthdayAccount>() {
        public BirthdayAccount createFromParcel(Parcel source) {
            return new BirthdayAccount(source);
        }

        public BirthdayAccount[] newArray(int size) {
            return new BirthdayAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Any account whose type equals the local type shows the localized local-birthdays label,
     * whatever its stored name. With a null context the stored name is returned.
     */
    public String getName(Context context) {
        if (context != null && getType().equals("com.welmerel.bizcal"))
            return context.getString(R.string.local_birthdays);

        return super.getName();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor below; visibility travels as a
        // single byte, 1 or 0.
        dest.writeString(getId());
        dest.writeString(getName());
        dest.writeString(getType());
        dest.writeByte(this.isVisible ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads fields in the order writeToParcel wrote them; any nonzero byte counts as visible.
     */
    protected BirthdayAccount(Parcel in) {
        setId(in.readString());
        setName(in.readString());
        setType(in.readString());
        this.isVisible = in.readByte() != 0;
    }
}
