/*
 * Models a user-defined group whose members are calendars, task lists and other collections,
 * stored as one row of the collection-groups table. fromCursor fills the fields from a row and
 * resolves the stored member string against the calendar, task-list and parent lists the caller
 * passes in. toValues turns the object back into column values, and the save and delete methods
 * wrap those values in a CalendarOperation that CalendarQueryHandler runs. The collectionsLoaded
 * flag links reading and writing: when a group is read without any source lists, toValues leaves
 * the members column out instead of writing the empty list it resolved.
 */
package com.welmerel.bizcal.data.model;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.provider.TasksContract.CollectionGroups;
import com.welmerel.bizcal.data.settings.SettingsHelper.UiCalendarColors;
import com.welmerel.bizcal.util.ColorUtil;

import java.util.ArrayList;
import java.util.UUID;

@SuppressLint({"unused", "ParcelCreator"})
public class CollectionGroup extends BaseCollection {
    // Resolved member collections in stored order; stays null after the no-argument constructor
    // until setCollections is called, and getStringFromCollections treats null like an empty list.
    private ArrayList<BaseCollection> collections;
    // Starts true and is cleared only by getCollectionsFromString when all three source lists are
    // null; it is written to the parcel so the rule still applies after the object is passed
    // between components.
    private boolean collectionsLoaded = true;

    public CollectionGroup() {
    }

    protected CollectionGroup(Parcel in) {
        super(in);
        // Reads must follow the order of writeToParcel: base fields first, then the member list,
        // then the flag byte.
        collections = in.readArrayList(BaseCollection.class.getClassLoader());
        collectionsLoaded = in.readByte() != 0;
    }

    public static final Parcelable.Creator<CollectionGroup> CREATOR = new Parcelable.Creator<CollectionGroup>() {
        @Override
        public CollectionGroup createFromParcel(Parcel in) {
            return new CollectionGroup(in);
        }

        @Override
        public CollectionGroup[] newArray(int size) {
            return new CollectionGroup[size];
        }
    };

    public void setCollections(ArrayList<BaseCollection> collections) {
        this.collections = collections;
    }

    public ArrayList<BaseCollection> getCollections() {
        return collections;
    }

    public CollectionGroup fromCursor(Cursor c, Context context, ArrayList<BaseCollection> calendars, ArrayList<BaseCollection> taskLists, BaseCollection[] parentCollections) {
        this.id = c.getString(CollectionGroups.Columns.COLLECTIONGROUP_ID.getIndex());
        this.name = c.getString(CollectionGroups.Columns.COLLECTIONGROUP_NAME.getIndex());
        this.databaseName = this.name;

        // originalColor keeps the stored value for toValues, while color is the display value
        // derived from it below.
        this.originalColor = c.getInt(CollectionGroups.Columns.COLLECTIONGROUP_COLOR.getIndex());
        // A negative stored value is used as is, or as its darker variant when the calendar colour
        // theme setting is on; a non-negative value is negated, so a stored 12345 gives a display
        // colour of -12345.
        if (this.originalColor < 0) {
            if (UiCalendarColors.getCalendarColorTheme(context)) {
                this.color = ColorUtil.getDarkerCalendarColor(this.originalColor);
            } else {
                this.color = this.originalColor;
            }
        } else {
            this.color = this.originalColor * -1;
        }

        // Only a stored 1 counts as visible; 0 or any other number reads as hidden.
        this.visible = c.getInt(CollectionGroups.Columns.COLLECTIONGROUP_VISIBILITY.getIndex()) == 1;
        this.favorite = c.getInt(CollectionGroups.Columns.COLLECTIONGROUP_FAVORITE.getIndex());

        String bsCollections = c.getString(CollectionGroups.Columns.COLLECTIONGROUP_COLLECTIONS.getIndex());
        this.collections = getCollectionsFromString(bsCollections, calendars, taskLists, parentCollections);
        // Every group read from this table gets the same fixed value in all three account fields,
        // whatever the row holds.
        this.accountName = "collection_groups";
        this.accountType = "collection_groups";
        this.accountId = "collection_groups";
        return this;
    }

    // Each entry is one type letter followed by an id, so "C12;T7" yields the calendar whose id is
    // "12", then the task list whose id is "7", in that order. The first match in the matching
    // source list is taken. Entries with an unknown letter, with a null source list, or whose id
    // is not found are dropped without notice.
    private ArrayList<BaseCollection> getCollectionsFromString(String bsCollections, ArrayList<BaseCollection> calendars, ArrayList<BaseCollection> taskLists, BaseCollection[] parentCollections) {

        // without any source lists the stored collections are kept untouched on save
        if (calendars == null && taskLists == null && parentCollections == null) {
            collectionsLoaded = false;
        }

        ArrayList<BaseCollection> collectionList = new ArrayList<>();
        if (bsCollections != null && bsCollections.length() > 0) {
            String[] split = bsCollections.split(";");
            for (String aSplit : split) {
                String type = aSplit.substring(0, 1);
                String id = aSplit.substring(1);
                if (type.equals("C") && calendars != null) {
                    for (BaseCollection collection : calendars) {
                        if (id.equals(collection.getId())) {
                            collectionList.add(collection);
                            break;
                        }
                    }
                } else if (type.equals("T") && taskLists != null) {
                    for (BaseCollection taskList : taskLists) {
                        if (id.equals(taskList.getId())) {
                            collectionList.add(taskList);
                            break;
                        }
                    }
                } else if (type.equals("B") && parentCollections != null) {
                    for (BaseCollection parentCollection : parentCollections) {
                        if (id.equals(parentCollection.getId())) {
                            collectionList.add(parentCollection);
                            break;
                        }
                    }
                }
            }
        }
        return collectionList;
    }

    // Inverse of getStringFromCollections' parser: a CalendarModel is written as C, a Tasklist as
    // T and any other collection as B, and the trailing separator is cut off. For example,
    // calendar "12" plus task list "7" gives "C12;T7". A null or empty list gives "".
    private String getStringFromCollections() {
        String s = "";
        if (collections != null && collections.size() > 0) {
            for (BaseCollection collection : collections) {
                s += (collection instanceof CalendarModel ? "C" : collection instanceof Tasklist ? "T" : "B") + collection.getId() + ";";
            }
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public ContentValues toValues() {
        ContentValues values = new ContentValues();
        values.put("collectiongroup_id", id);
        values.put("collectiongroup_name", name);
        // The raw stored colour is written, not the display colour, so a colour darkened for the
        // theme is never saved back.
        values.put("collectiongroup_color", originalColor);
        values.put("collectiongroup_visibility", visible);
        values.put("collectiongroup_favorite", favorite);

        // When the members were never resolved, the column is left out, so the stored member
        // string is not replaced by an empty one.
        if (collectionsLoaded) {
            values.put("collectiongroup_collections", getStringFromCollections());
        }

        return values;
    }

    @Override
    public void save(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperation());
    }

    @Override
    public CalendarOperation getSaveContentProviderOperation() {
        CalendarOperation operation;
        // A null id marks an unsaved group. A random UUID is set before toValues so the inserted
        // row carries it, and so later update or delete calls on this object find the same row.
        if (this.id == null) {
            this.id = UUID.randomUUID().toString();

            Uri uri = CollectionGroups.CONTENT_URI;
            ContentValues values = this.toValues();

            // The insert is paired with operation code 2; the update below uses 3 and the delete
            // uses 4.
            operation = new CalendarOperation(this, 2, ContentProviderOperation.newInsert(uri).withValues(values).build());

        } else {
            // Updates target the row URI made by appending the group id to the table URI.
            Uri uri = CollectionGroups.CONTENT_URI.buildUpon()
                    .appendPath(this.id)
                    .build();
            ContentValues values = this.toValues();

            operation = new CalendarOperation(this, 3, ContentProviderOperation.newUpdate(uri).withValues(values).build());
        }
        return operation;
    }

    @Override
    public void save(Context context, boolean notifyChange) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperation(notifyChange));
    }

    // Builds the same insert or update as the no-argument version and then sets the notify-change
    // flag on it.
    public CalendarOperation getSaveContentProviderOperation(boolean notifyChange) {
        CalendarOperation operation = getSaveContentProviderOperation();
        operation.setNotifyChange(notifyChange);
        return operation;
    }

    @Override
    public void delete(Context context) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getDeleteContentProviderOperation());
    }

    public CalendarOperation getDeleteContentProviderOperation() {
        Uri uri = CollectionGroups.CONTENT_URI.buildUpon()
                .appendPath(this.id)
                .build();

        return new CalendarOperation(this, 4, ContentProviderOperation.newDelete(uri).build());
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        // Returns null, so no custom notification channel base id exists for a group.
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields are written first, then the list and the flag, matching the read order in
        // the Parcel constructor.
        super.writeToParcel(dest, flags);
        dest.writeList(collections);
        dest.writeByte((byte) (collectionsLoaded ? 1 : 0));
    }
}
