/*
 * Represents one task and moves it between storage and the UI. It is filled either from a
 * tasks-provider cursor (fromCursor) or from a cursor with a different column set
 * (fromBizTaskCursor). It is written back as ContentValues inside insert, update, trash or delete
 * operations, which are either queued on a CalendarQueryHandler or run directly on the
 * ContentResolver. moveOverdueToToday stores the original due time and all-day flag in dedicated
 * fields, and restoreValuesBeforeMoveToToday reads them back, so the move must happen before a
 * restore. Parcel writing and reading must keep exactly the same field order.
 */
package com.welmerel.bizcal.data.model.tasks;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.android.calendarcommon2.EventRecurrence;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.ItemContentLoaderHelper;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.provider.TasksProvider;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.DrawerFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

public class Task extends BaseItem {

    /**
     * Null whenever the task has no parent: both cursor readers turn an empty value into null, and
     * toValues writes it back as an empty string.
     */
    private String parentTaskId;

    private String beforeTaskId;

    /**
     * True means completed; fromBizTaskCursor sets it only when the status column equals
     * "completed".
     */
    private boolean status;

    private int priority;

    private boolean useCompletionDate;

    private boolean trashed;

    /**
     * Taken from the cursor and used by getSubTasks(Context) to decide whether a provider query is
     * needed.
     */
    private boolean hasSubTasks;

    /**
     * Loaded lazily; it stays null until set or until getSubTasks(Context) fills it.
     */
    private ArrayList<Task> subTasks;

    /**
     * Set by fromBizTaskCursor for every row that has a non-empty parent id.
     */
    private boolean extraSubtask;

    private boolean movedToToday;

    /**
     * Holds the all-day flag saved by moveOverdueToToday so that restoreValuesBeforeMoveToToday
     * can put it back.
     */
    private boolean allDayBeforeMoveToToday;

    /**
     * Holds the begin time saved by moveOverdueToToday so that restoreValuesBeforeMoveToToday can
     * put it back.
     */
    private long beginBeforeMoveToToday;

    /**
     * Zero means no emoticon; a non-zero value is removed from the description on load and
     * embedded again by toValues.
     */
    private int emoticon;

    /**
     * Reads every column through the fixed indices in TasksContract, so the cursor must come from
     * a projection in that column order. Returns this, so calls can be chained.
     */
    public Task fromCursor(Cursor cursor, Context context) {
        accountId = cursor.getString(TasksContract.Tasks.Columns.ACCOUNT_ID.getIndex());
        accountName = cursor.getString(TasksContract.Tasks.Columns.ACCOUNT_NAME.getIndex());
        accountType = cursor.getString(TasksContract.Tasks.Columns.ACCOUNT_TYPE.getIndex());
        collectionId = cursor.getString(TasksContract.Tasks.Columns.TASKLIST_ID.getIndex());
        collectionName = cursor.getString(TasksContract.Tasks.Columns.TASKLIST_NAME.getIndex());
        collectionColor = cursor.getInt(TasksContract.Tasks.Columns.TASKLIST_COLOR.getIndex());

        // Negative list colors are kept, and darkened only when the calendar color theme setting
        // is on. Any other value is negated, so a stored 16 becomes -16 and every collection color
        // ends up zero or negative.
        if (collectionColor < 0) {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context)) {
                collectionColor = ColorUtil.getDarkerCalendarColor(collectionColor);
            }
        } else {
            collectionColor *= -1;
        }

        collectionTimeZone = cursor.getString(TasksContract.Tasks.Columns.TASKLIST_TIMEZONE.getIndex());
        collectionRingtoneUri = cursor.getString(TasksContract.Tasks.Columns.TASKLIST_CUSTOM_RINGTONE.getIndex());
        collectionVisible = cursor.getInt(TasksContract.Tasks.Columns.TASKLIST_VISIBILITY.getIndex()) == 1;
        collectionFavorite = cursor.getInt(TasksContract.Tasks.Columns.TASKLIST_FAVORITE.getIndex());
        collectionIsPrimary = cursor.getInt(TasksContract.Tasks.Columns.TASKLIST_IS_PRIMARY.getIndex()) == 1;
        collectionAccessLevel = cursor.getInt(TasksContract.Tasks.Columns.TASKLIST_ACCESS_LEVEL.getIndex());
        id = cursor.getString(TasksContract.Tasks.Columns.TASK_ID.getIndex());
        itemId = cursor.getString(TasksContract.Tasks.Columns.TASK_ID.getIndex());
        parentTaskId = cursor.getString(TasksContract.Tasks.Columns.TASK_PARENT_ID.getIndex());

        // Normalized to null so that later null checks, and toValues, treat "no parent" the same
        // way whether the column held null or an empty string.
        if (TextUtils.isEmpty(parentTaskId)) {
            parentTaskId = null;
        }

        beforeTaskId = cursor.getString(TasksContract.Tasks.Columns.TASK_BEFORE_ID.getIndex());
        title = cursor.getString(TasksContract.Tasks.Columns.TASK_TITLE.getIndex());
        color = cursor.getInt(TasksContract.Tasks.Columns.TASK_COLOR.getIndex());

        // A task color of 0 means the task inherits its list's color; toValues reverses this by
        // writing 0 when the two colors match.
        if (color == 0) {
            color = collectionColor;
        }

        computeTextColorOnColoredBgIsWhite();
        computeTextColorOnBlankBg(!ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context)));
        dtstart = cursor.getLong(TasksContract.Tasks.Columns.TASK_DUEDATE.getIndex());
        // A due date has no duration, so end starts equal to start and only all-day tasks are
        // widened to one full day.
        dtend = dtstart;
        duration = null;
        allDay = cursor.getInt(TasksContract.Tasks.Columns.TASK_ALLDAY.getIndex()) == 1;

        if (allDay) {
            dtend += DateUtils.DAY_IN_MILLIS;
        }

        timeZone = cursor.getString(TasksContract.Tasks.Columns.TASK_TIMEZONE.getIndex());
        begin = dtstart;
        end = dtend;
        startDay = cursor.getInt(TasksContract.Tasks.Columns.TASK_DUEDAY.getIndex());
        startMinute = cursor.getInt(TasksContract.Tasks.Columns.TASK_DUEMINUTE.getIndex());

        // When the home time zone setting is on, the device zone differs from the home zone at
        // begin, and the task's own zone matches the home zone, the displayed times are shifted so
        // the task shows at its home-zone clock time. In every other case the fake times equal the
        // real ones.
        if (!allDay && Settings.Time.getUseHomeTimeZone(context)) {
            if (TimeZone.getDefault().getOffset(begin) != TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(begin)
                    && TimeZone.getTimeZone(timeZone).getOffset(begin) == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(begin)) {

                // Difference in milliseconds between the device offset and the home offset.
                // Example: device at +2h and home at 0 gives 7,200,000, which moves fakeBegin and
                // fakeEnd two hours earlier.
                long diff = TimeZone.getDefault().getOffset(begin) - TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(begin);
                fakeBegin = begin - diff;
                fakeEnd = end - diff;
                fakeTimes = true;

                // Converts the millisecond difference to minutes (7,200,000 / 60000 = 120) and
                // applies it to the minute of day.
                startMinute -= diff / 60000;

                // Wraps into the range 0 to 1439 and carries into the day. Example: minute 60
                // minus 120 gives -60, which becomes 1380 on the previous day.
                if (startMinute < 0) {
                    startMinute += 24 * 60;
                    startDay -= 1;
                } else if (startMinute >= 24 * 60) {
                    startMinute -= 24 * 60;
                    startDay += 1;
                }
            } else {
                fakeBegin = begin;
                fakeEnd = end;
                fakeTimes = false;
            }
        } else {
            fakeBegin = begin;
            fakeEnd = end;
            fakeTimes = false;
        }

        // A task always spans a single day, so the multi-day originals and the end day and minute
        // are copies of the start values.
        multiDayDuplicate = false;
        multiDayOriginalBegin = begin;
        multiDayOriginalStartDay = startDay;
        multiDayOriginalStartMinute = startMinute;
        endDay = startDay;
        endMinute = startMinute;
        location = cursor.getString(TasksContract.Tasks.Columns.TASK_LOCATION.getIndex());
        description = cursor.getString(TasksContract.Tasks.Columns.TASK_DESCRIPTION.getIndex());
        linkedContact = Util.getSimpleGson().fromJson(cursor.getString(TasksContract.Tasks.Columns.TASK_LINKEDCONTACT.getIndex()), LinkedContact.class);
        rrule = cursor.getString(TasksContract.Tasks.Columns.TASK_RRULE.getIndex());
        // Editing is allowed only when the list's access level is at least 400.
        canModify = collectionAccessLevel >= 400;
        status = cursor.getInt(TasksContract.Tasks.Columns.TASK_STATUS.getIndex()) == 1;
        priority = cursor.getInt(TasksContract.Tasks.Columns.TASK_PRIORITY.getIndex());
        useCompletionDate = cursor.getInt(TasksContract.Tasks.Columns.TASK_REPEAT_USE_COMPLETION_TIME.getIndex()) == 1;
        trashed = cursor.getInt(TasksContract.Tasks.Columns.TASK_TRASHED.getIndex()) == 1;
        hasReminders = cursor.getInt(TasksContract.Tasks.Columns.TASK_HAS_REMINDERS.getIndex()) >= 1;
        hasSubTasks = cursor.getInt(TasksContract.Tasks.Columns.TASK_HAS_SUBTASKS.getIndex()) >= 1;

        // Strips the emoticon and any linked-contact text from the description so only the user's
        // text remains. When the contact column is empty, the description itself is parsed for a
        // contact.
        if (!TextUtils.isEmpty(description)) {
            emoticon = EventUtil.getEmoticonFromDescription(context, description);

            if (emoticon != 0) {
                description = EventUtil.getDescriptionWithoutEmoticon(description);
            }

            if (linkedContact != null) {
                description = LinkedContact.getDescriptionWithoutContact(description);
            } else {
                linkedContact = LinkedContact.fromDescription(description, Util.getSimpleGson());

                if (linkedContact != null) {
                    description = LinkedContact.getDescriptionWithoutContact(description);
                }
            }
        }

        return this;
    }

    /**
     * Fills the task from a cursor whose columns are looked up by name, such as "t_id",
     * "ownerList" and "due". All-day and time zone are fixed rather than read from the cursor.
     */
    public Task fromBizTaskCursor(Cursor cursor, Context context) {
        accountName = cursor.getString(cursor.getColumnIndex("account"));
        // An account name containing "@" is treated as a Google account, with a null accountId and
        // its "google_id" kept in flagString1. Any other name becomes the local account.
        accountId = accountName.contains("@") ? null : "local_account";
        accountType = accountName.contains("@") ? "com.google" : "LOCAL";

        if (accountType.equals("com.google")) {
            flagString1 = cursor.getString(cursor.getColumnIndex("google_id"));
        } else {
            flagString1 = null;
        }

        id = cursor.getString(cursor.getColumnIndex("t_id"));
        itemId = cursor.getString(cursor.getColumnIndex("t_id"));
        collectionId = cursor.getString(cursor.getColumnIndex("ownerList"));
        // Collection and task times are both fixed to UTC, which matches all-day handling
        // elsewhere, where all-day dates are read in UTC.
        collectionTimeZone = "UTC";
        collectionRingtoneUri = null;
        parentTaskId = cursor.getString(cursor.getColumnIndex("parent"));

        if (TextUtils.isEmpty(parentTaskId)) {
            parentTaskId = null;
        } else {
            extraSubtask = true;
        }

        title = cursor.getString(cursor.getColumnIndex("title"));
        computeTextColorOnColoredBgIsWhite();
        computeTextColorOnBlankBg(!ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context)));
        dtstart = cursor.getLong(cursor.getColumnIndex("due"));
        dtend = dtstart;
        duration = null;
        // Always true here, so the following branch always adds one day to dtend.
        allDay = true;

        if (allDay) {
            dtend += DateUtils.DAY_IN_MILLIS;
        }

        timeZone = "UTC";
        begin = dtstart;
        end = dtend;
        multiDayDuplicate = false;
        multiDayOriginalBegin = begin;
        // startDay and startMinute are not read from this cursor, so these copies take whatever
        // values the object already holds.
        multiDayOriginalStartDay = startDay;
        multiDayOriginalStartMinute = startMinute;
        endDay = startDay;
        endMinute = startMinute;
        location = "";
        description = cursor.getString(cursor.getColumnIndex("notes"));

        if (description == null) {
            description = "";
        }

        // A non-empty phone number is resolved to a linked contact through the given context; an
        // empty or null value leaves linkedContact untouched.
        String phone = cursor.getString(cursor.getColumnIndex("contact_numbers"));

        if (phone != null && phone.length() > 0) {
            linkedContact = LinkedContact.getLinkedContactFromPhoneNumber(context, phone);
        }

        // A repeat field of 0 means no repetition and gives an empty rrule; any other value is
        // converted by generateRrule.
        if (cursor.getInt(cursor.getColumnIndex("repeatfield")) != 0) {
            rrule = generateRrule(cursor.getInt(cursor.getColumnIndex("repeatfield")),
                    cursor.getInt(cursor.getColumnIndex("repeatinterval")),
                    cursor.getString(cursor.getColumnIndex("repeatweeklydays")));

        } else {
            rrule = "";
        }

        canModify = true;
        status = "completed".equals(cursor.getString(cursor.getColumnIndex("status")));
        // Shifts the stored priority down by one, so a stored 2 becomes 1.
        priority = cursor.getInt(cursor.getColumnIndex("priority")) - 1;
        useCompletionDate = cursor.getInt(cursor.getColumnIndex("repeatusecompletiondate")) == 1;
        trashed = cursor.getInt(cursor.getColumnIndex("deleted")) == 1;
        hasReminders = cursor.getInt(cursor.getColumnIndex("reminder")) != 0;

        return this;
    }

    /**
     * Converts a repeat code, an interval and a comma-separated weekday list into the text form of
     * an EventRecurrence. Codes 1, 2, 3 and 6 map to yearly, monthly, weekly and daily; every
     * other code leaves freq at its default.
     */
    protected String generateRrule(int repeatfield, int repeatinterval, String repeatweeklydays) {
        EventRecurrence recur = new EventRecurrence();

        switch (repeatfield) {
            case 0:
                break;
            case 1:
                recur.freq = EventRecurrence.YEARLY;
                break;
            case 2:
                recur.freq = EventRecurrence.MONTHLY;
                break;
            case 3:
                recur.freq = EventRecurrence.WEEKLY;
                break;
            case 6:
                recur.freq = EventRecurrence.DAILY;
                break;
            default:
                break;
        }

        recur.interval = repeatinterval;

        // Weekdays are applied only to weekly rules; for other frequencies the list is ignored.
        if (repeatweeklydays != null && !repeatweeklydays.isEmpty()) {
            if (recur.freq == EventRecurrence.WEEKLY) {
                String[] split = repeatweeklydays.split(Pattern.quote(","));
                int[] weekdayInts = new int[split.length];
                int[] weekdayNumInts = new int[split.length];
                int i = 0;

                // Each entry is a number from 1 (Sunday) to 7 (Saturday). Example: "2,4" gives MO
                // and WE. A number outside 1 to 7 is stored unmapped, and an entry that is not a
                // number throws NumberFormatException.
                for (String day : split) {
                    int weeks = Integer.parseInt(day);

                    switch (weeks) {
                        case 1:
                            weeks = EventRecurrence.SU;
                            break;
                        case 2:
                            weeks = EventRecurrence.MO;
                            break;
                        case 3:
                            weeks = EventRecurrence.TU;
                            break;
                        case 4:
                            weeks = EventRecurrence.WE;
                            break;
                        case 5:
                            weeks = EventRecurrence.TH;
                            break;
                        case 6:
                            weeks = EventRecurrence.FR;
                            break;
                        case 7:
                            weeks = EventRecurrence.SA;
                            break;
                    }

                    weekdayInts[i] = weeks;
                    // An ordinal of 0 means every such weekday, not for example only the first
                    // Monday of a period.
                    weekdayNumInts[i] = 0;
                    i++;

                }

                recur.byday = weekdayInts;
                recur.bydayNum = weekdayNumInts;
                recur.bydayCount = weekdayInts.length;
            }
        }

        return recur.toString();
    }

    /**
     * Builds provider column values, reversing the normalizations done in fromCursor: a null
     * parent becomes "", a color equal to the list color becomes 0, and the emoticon and contact
     * are put back into the description.
     */
    public ContentValues toValues(Context context) {
        ContentValues values = new ContentValues();

        values.put("tasklist_id", collectionId);
        values.put("task_id", id);
        values.put("task_parent_id", parentTaskId == null ? "" : parentTaskId);
        values.put("task_title", title);
        values.put("task_color", (color == collectionColor) ? 0 : color);
        values.put("task_duedate", dtstart);
        values.put("task_allday", allDay ? 1 : 0);
        values.put("task_timezone", timeZone);
        values.put("task_location", location);

        // The description is rebuilt only when there is something to embed; otherwise the plain
        // text is stored unchanged.
        if (linkedContact != null || emoticon != 0) {
            values.put("task_description", EventUtil.emoticonLinkedContactToDescription(context, description, emoticon, linkedContact));
        } else {
            values.put("task_description", description);
        }

        // The linked contact is also stored as JSON in its own column, next to its copy inside the
        // description.
        values.put("task_linkedcontact", Util.getSimpleGson().toJson(linkedContact));
        values.put("task_rrule", rrule);
        values.put("task_status", status ? 1 : 0);
        values.put("task_priority", priority);
        values.put("task_repeat_use_completion_time", useCompletionDate ? 1 : 0);
        values.put("task_trashed", trashed ? 1 : 0);

        return values;
    }

    @Override
    public void save(Context context, int mAccessLevel, String sourceId) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperations(mAccessLevel, context, sourceId));
    }

    @Override
    public CalendarOperation getSaveContentProviderOperations(int mAccessLevel, Context context, String sourceId) {
        if (id == null || itemId == null || mAccessLevel == -1) {
            if (sourceId != null) {
                id = sourceId;
            } else {
                id = UUID.randomUUID().toString();
            }

            itemId = id;

            Uri uri = TasksContract.Tasks.CONTENT_URI;

            return new CalendarOperation(this, 2,
                    ContentProviderOperation.newInsert(uri)
                            .withValues(toValues(context)).build());
        } else {
            Uri uri = TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(id).build();

            return new CalendarOperation(this, 3,
                    ContentProviderOperation.newUpdate(uri)
                            .withValues(toValues(context)).build());
        }
    }

    @Override
    public void save(Context context, int mAccessLevel, String sourceId, boolean notifyChange) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getSaveContentProviderOperations(context, mAccessLevel, sourceId, notifyChange));
    }

    /**
     * Same operation as the three-argument overload, with the handler's change notification
     * switched on or off.
     */
    public CalendarOperation getSaveContentProviderOperations(Context context, int mAccessLevel, String sourceId, boolean notifyChange) {
        CalendarOperation operation = getSaveContentProviderOperations(mAccessLevel, context, sourceId);
        operation.setNotifyChange(notifyChange);
        return operation;
    }

    /**
     * Writes synchronously on the calling thread, unlike save. Unlike
     * getSaveContentProviderOperations, it checks only id, not itemId, to choose between insert
     * and update. A null context makes it return without writing anything.
     */
    public void saveBlocking(Context context, int mAccessLevel, String sourceId, boolean notifyChange) {
        if (context == null) {
            return;
        }

        if (id == null || mAccessLevel == -1) {
            if (sourceId != null) {
                id = sourceId;
            } else {
                id = UUID.randomUUID().toString();
            }

            itemId = id;

            context.getContentResolver()
                    .insert(TasksContract.Tasks.CONTENT_URI, toValues(context));
        } else {
            Uri uri = TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(id).build();
            context.getContentResolver()
                    .update(uri, toValues(context), null, null);
        }

        // Notifies observers of the whole tasks URI, with syncToNetwork set to false.
        if (notifyChange) {
            context.getContentResolver().notifyChange(TasksContract.Tasks.CONTENT_URI, null, false);
        }
    }

    public void saveStatus(Context context, boolean status) {
        saveStatus(context, status, false);
    }

    /**
     * Does nothing when the status is unchanged, unless forceUpdate is true. The new state is
     * carried in the URI from getContentUriCheck, so the update sends empty values.
     */
    public void saveStatus(Context context, boolean status, boolean forceUpdate) {
        if (status != this.status || forceUpdate) {
            this.status = status;

            Uri uriStatus = TasksContract.Tasks.getContentUriCheck(itemId, parentTaskId, status, false);
            context.getContentResolver().update(uriStatus, new ContentValues(), null, null);
            TasksProvider.notifyChangePrompt(context, TasksContract.Tasks.CONTENT_URI);
            // Casts the context to AppCompatActivity to refresh the drawer list, so this overload
            // needs an activity context.
            DrawerFragment drawer = (DrawerFragment) ((AppCompatActivity) context).getSupportFragmentManager()
                    .findFragmentById(R.id.main_drawer);

            if (drawer != null) {
                drawer.updateList();
            }
        }
    }

    /**
     * Same provider update and notification as the instance method, for a task given only by its
     * ids; it changes no object state and leaves the drawer alone.
     */
    public static void saveStatus(Context context, String taskId, String parentTaskId, boolean status) {
        Uri uriStatus = TasksContract.Tasks.getContentUriCheck(taskId, parentTaskId, status, false);
        context.getContentResolver().update(uriStatus, new ContentValues(), null, null);
        TasksProvider.notifyChangePrompt(context, TasksContract.Tasks.CONTENT_URI);
    }

    public void trash(Context context, boolean trash) {
        // The flag is set before the operation is built, so the values sent by toValues already
        // carry the new trashed state.
        trashed = trash;
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getTrashContentProviderOperation(context, trash));
    }

    public CalendarOperation getTrashContentProviderOperation(Context context, boolean trash) {
        // The trash URI carries the list, task and parent ids as well as the new state, and the
        // full task values are sent with it.
        Uri uriTrash = TasksContract.Tasks.getContentUriTrash(collectionId, id, parentTaskId, trash);
        return new CalendarOperation(this, 3,
                ContentProviderOperation.newUpdate(uriTrash)
                        .withValues(toValues(context)).build());
    }

    @Override
    public void delete(Context context, int mAccessLevel) {
        CalendarQueryHandler queryHandler = new CalendarQueryHandler(context);
        queryHandler.startOperation(getDeleteContentProviderOperation(mAccessLevel, context));

    }

    @Override
    public CalendarOperation getDeleteContentProviderOperation(int mAccessLevel, Context context) {
        // Deletes the row addressed by id alone, with no values.
        Uri uri = TasksContract.Tasks.CONTENT_URI.buildUpon()
                .appendPath(id)
                .build();
        return new CalendarOperation(this, 4,
                ContentProviderOperation.newDelete(uri).build());
    }

    @Override
    public String getCustomNotificationChannelBaseId() {
        // Builds a channel id per task list from the account type, account name and list id.
        return NotificationChannelUtil.getChannelBaseId("task_list", accountType, accountName, collectionId, null);
    }

    /**
     * Puts back the begin and all-day state saved by moveOverdueToToday. Start and end are both
     * set to the saved begin, so even an all-day task gets no one-day end here.
     */
    public void restoreValuesBeforeMoveToToday() {
        begin = beginBeforeMoveToToday;
        end = beginBeforeMoveToToday;
        dtstart = beginBeforeMoveToToday;
        dtend = beginBeforeMoveToToday;
        allDay = allDayBeforeMoveToToday;

        multiDayOriginalBegin = begin;
        // All-day times are read in UTC and timed ones in the task's own zone, so the Julian day
        // and minute match how each kind is stored. All-day tasks get minute 0.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(allDay ? "UTC" : timeZone));
        cal.setTimeInMillis(begin);
        startDay = DateTimeUtil.getJulianDay(cal);
        startMinute = allDay ? 0 : cal.get(Calendar.HOUR_OF_DAY) * 60 +
                cal.get(Calendar.MINUTE);
        multiDayOriginalStartDay = startDay;
        multiDayOriginalStartMinute = startMinute;

        endDay = startDay;
        endMinute = startMinute;
    }

    /**
     * Derives today's Julian day, the current time, and a start value whose UTC clock reads
     * today's local date at midnight. Example: in a +2h zone, local midnight is 22:00 UTC of the
     * previous day, and adding 2h gives 00:00 UTC today, which matches UTC-stored all-day dates.
     */
    public void moveOverdueToToday() {
        Calendar currentTime = Calendar.getInstance();
        int julianCurrentDate = DateTimeUtil.getJulianDay(currentTime);
        long timeInMillis = currentTime.getTimeInMillis();

        DateTimeUtil.setToMidnight(currentTime);
        long newDtstart = currentTime.getTimeInMillis() + currentTime.getTimeZone().getOffset(currentTime.getTimeInMillis());
        moveOverdueToToday(newDtstart, julianCurrentDate, timeInMillis);
    }

    /**
     * Acts only on incomplete tasks due today or earlier. A task from an earlier day is turned
     * into an all-day task at newDtstart, after its original begin and all-day flag are saved. A
     * timed task due earlier today keeps its times and is only flagged as moved, with its state
     * saved.
     */
    public void moveOverdueToToday(long newDtstart, int julianCurrentDate, long timeInMillis) {
        if (startDay <= julianCurrentDate && !status) {
            if (getStartDay() != julianCurrentDate) {
                setAllDayBeforeMoveToToday(isAllDay());
                setBeginBeforeMoveToToday(getBegin());

                setDtstart(newDtstart);
                setDtend(getDtstart());
                setBegin(getDtstart());
                setEnd(getDtstart());
                setStartDay(julianCurrentDate);
                setEndDay(julianCurrentDate);
                setMultiDayOriginalBegin(getDtstart());
                setMultiDayOriginalStartDay(julianCurrentDate);
                setAllDay(true);
                setStartMinute(0);
                setEndMinute(0);
                setMovedToToday(true);

            } else if (getStartDay() == julianCurrentDate && !isAllDay() && getDtstart() < timeInMillis) {
                setAllDayBeforeMoveToToday(isAllDay());
                setBeginBeforeMoveToToday(getBegin());
                setMovedToToday(true);
            }
        }
    }

    public String getParentTaskId() {
        return parentTaskId;
    }

    public void setParentTaskId(String parentTaskId) {
        this.parentTaskId = parentTaskId;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isUseCompletionDate() {
        return useCompletionDate;
    }

    public void setUseCompletionDate(boolean useCompletionDate) {
        this.useCompletionDate = useCompletionDate;
    }

    public boolean isTrashed() {
        return trashed;
    }

    public void setTrashed(boolean trashed) {
        this.trashed = trashed;
    }

    public boolean isHasSubTasks() {
        return hasSubTasks;
    }

    public ArrayList<Task> getSubTasks() {
        return subTasks;
    }

    /**
     * Loads subtasks from the provider on first use when hasSubTasks is set. Otherwise it caches
     * an empty list, so later calls do not query again even if subtasks appear afterwards.
     */
    public ArrayList<Task> getSubTasks(Context context) {
        if (subTasks == null && hasSubTasks) {
            subTasks = ItemContentLoaderHelper.loadSubTasks(itemId, context);
        } else if (subTasks == null) {
            subTasks = new ArrayList<>();
        }

        return subTasks;
    }

    public void setSubTasks(ArrayList<Task> subTasks) {
        this.subTasks = subTasks;
    }

    public boolean isExtraSubtask() {
        return extraSubtask;
    }

    public void setExtraSubtask(boolean extraSubtask) {
        this.extraSubtask = extraSubtask;
    }

    public boolean isMovedToToday() {
        return movedToToday;
    }

    public void setMovedToToday(boolean movedToToday) {
        this.movedToToday = movedToToday;
    }

    public boolean getAllDayBeforeMoveToToday() {
        return allDayBeforeMoveToToday;
    }

    public void setAllDayBeforeMoveToToday(boolean allDayBeforeMoveToToday) {
        this.allDayBeforeMoveToToday = allDayBeforeMoveToToday;
    }

    public long getBeginBeforeMoveToToday() {
        return beginBeforeMoveToToday;
    }

    public void setBeginBeforeMoveToToday(long beginBeforeMoveToToday) {
        this.beginBeforeMoveToToday = beginBeforeMoveToToday;
    }

    /**
     * Long.MAX_VALUE in dtstart marks a task with no due date.
     */
    public boolean hasDueDate() {
        return dtstart != Long.MAX_VALUE;
    }

    public int getEmoticon() {
        return emoticon;
    }

    public void setEmoticon(int emoticon) {
        this.emoticon = emoticon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.parentTaskId);
        dest.writeString(this.beforeTaskId);
        dest.writeByte(this.status ? (byte) 1 : (byte) 0);
        dest.writeInt(this.priority);
        dest.writeByte(this.useCompletionDate ? (byte) 1 : (byte) 0);
        dest.writeByte(this.trashed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasSubTasks ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.subTasks);
        dest.writeByte(this.extraSubtask ? (byte) 1 : (byte) 0);
        dest.writeByte(this.movedToToday ? (byte) 1 : (byte) 0);
        dest.writeLong(this.beginBeforeMoveToToday);
        dest.writeByte(this.allDayBeforeMoveToToday ? (byte) 1 : (byte) 0);
        dest.writeTypedList(this.reminders);
        dest.writeInt(this.emoticon);
    }

    public Task() {
    }

    protected Task(Parcel in) {
        super.baseItem(in);
        this.parentTaskId = in.readString();
        this.beforeTaskId = in.readString();
        this.status = in.readByte() != 0;
        this.priority = in.readInt();
        this.useCompletionDate = in.readByte() != 0;
        this.trashed = in.readByte() != 0;
        this.hasSubTasks = in.readByte() != 0;
        // Subtasks are rebuilt recursively with this class's own CREATOR, and reminders with
        // TaskReminder.CREATOR.
        this.subTasks = in.createTypedArrayList(CREATOR);
        this.extraSubtask = in.readByte() != 0;
        this.movedToToday = in.readByte() != 0;
        this.beginBeforeMoveToToday = in.readLong();
        this.allDayBeforeMoveToToday = in.readByte() != 0;
        this.reminders = in.createTypedArrayList(TaskReminder.CREATOR);
        this.emoticon = in.readInt();
    }

    public static final Parcelable.Creator<Task> CREATOR = new Parcelable.Creator<Task>() {
        @Override
        public Task createFromParcel(Parcel source) {
            return new Task(source);
        }

        @Override
        public Task[] newArray(int size) {
            return new Task[size];
        }
    };
}
