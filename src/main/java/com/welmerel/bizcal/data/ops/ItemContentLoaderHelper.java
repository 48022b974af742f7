/*
 * Static loaders that read the detail rows of a single item: reminders, attendees, subtasks and an
 * availability value. They read from the system CalendarContract provider or the app's
 * TasksContract provider, build a model from each row with fromCursor, and close the cursor. Ids
 * arrive as strings and calendar-provider ids are parsed with Long.parseLong. Only
 * loadEventReminders catches a failure from that parse or from its query. An empty result gives an
 * empty list, or 0 for availability.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Reminders;

import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.provider.TasksContract;

import java.util.ArrayList;

public class ItemContentLoaderHelper {

    public static ArrayList<BaseReminder> loadEventReminders(ContentResolver contentResolver, String eventIdString) {

        ArrayList<BaseReminder> reminders = new ArrayList<>();

        Cursor remindersCursor = null;
        // Any exception from the id parse or the query is swallowed, which leaves remindersCursor
        // null, so the method returns an empty list instead of failing.
        try {
            remindersCursor = CalendarContract.Reminders.query(contentResolver,
                    Long.parseLong(eventIdString), new String[]{Reminders._ID, Reminders.EVENT_ID,
                            Reminders.MINUTES, Reminders.METHOD});
        } catch (Exception ignore) {
        }
        if (remindersCursor != null) {
            // moveToFirst returns false on an empty cursor, so the do-while only runs when at
            // least one row exists.
            if (remindersCursor.moveToFirst()) {
                do {
                    reminders.add(new EventReminder().fromCursor(remindersCursor));
                } while (remindersCursor.moveToNext());
            }
            remindersCursor.close();
        }

        return reminders;
    }

    public static ArrayList<EventAttendee> loadEventAttendees(ContentResolver contentResolver, String eventIdString) {

        ArrayList<EventAttendee> attendees = new ArrayList<>();

        Cursor cursor = CalendarContract.Attendees.query(contentResolver, Long.parseLong(eventIdString), new String[]{
                Attendees._ID,
                Attendees.EVENT_ID,
                Attendees.ATTENDEE_NAME,
                Attendees.ATTENDEE_EMAIL,
                Attendees.ATTENDEE_STATUS,
                Attendees.ATTENDEE_RELATIONSHIP,
                Attendees.ATTENDEE_TYPE
        });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    EventAttendee attendee = new EventAttendee().fromCursor(cursor);
                    // The organizer is inserted at index 0 and everyone else is appended. For rows
                    // A, Org, B the list goes [A], then [Org, A], then [Org, A, B]. If several
                    // rows are organizers, the last one read ends up first.
                    attendees.add(attendee.getRelationship() == Attendees.RELATIONSHIP_ORGANIZER ? 0 : attendees.size(), attendee);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return attendees;
    }

    public static ArrayList<BaseReminder> loadTaskReminders(ContentResolver contentResolver, String taskIdString) {

        ArrayList<BaseReminder> reminders = new ArrayList<>();

        // The task-scoped URI limits rows to this task's reminders, so no selection or sort is
        // given.
        Cursor remindersCursor = contentResolver.query(TasksContract.Reminders.getTaskContentUri(taskIdString)
                , null, null, null, null);
        if (remindersCursor.moveToFirst()) {
            do {
                reminders.add(new TaskReminder().fromCursor(remindersCursor));
            } while (remindersCursor.moveToNext());
        }
        remindersCursor.close();

        return reminders;
    }

    public static ArrayList<BaseReminder> loadBirthdayReminders(ContentResolver contentResolver, String birthdayId) {
        ArrayList<BaseReminder> reminders = new ArrayList<>();

        // The birthday-scoped URI limits rows to this birthday's reminders.
        Uri uri = TasksContract.BirthdayReminders.getBirthdayContentUri(birthdayId);
        Cursor remindersCursor = contentResolver.query(uri, null, null, null, null);
        if (remindersCursor.moveToFirst()) {
            do {
                reminders.add(new BirthdayReminder().fromCursor(remindersCursor));
            } while (remindersCursor.moveToNext());
        }
        remindersCursor.close();

        return reminders;
    }

    public static ArrayList<Task> loadSubTasks(String taskId, Context context) {
        ArrayList<Task> subtasks = new ArrayList<>();

        // Only direct children of taskId that are not trashed are loaded, ordered by title.
        String taskSelection = "task_parent_id = ?"
                + " AND " + "task_trashed = 0";

        Cursor cursor = context.getContentResolver().query(TasksContract.Tasks.CONTENT_URI, null, taskSelection
                , new String[] {taskId}, "task_title ASC");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    Task task = new Task().fromCursor(cursor, context);
                    // Flags each loaded task as a subtask on the model.
                    task.setExtraSubtask(true);

                    subtasks.add(task);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        return subtasks;
    }

    public static int loadAvailabilitySamsungExchange(ContentResolver contentResolver, String eventIdString) {
        Uri.Builder eventUriBuilder = CalendarContract.Events.CONTENT_URI.buildUpon();
        // Builds the URI of the single event row with this id.
        ContentUris.appendId(eventUriBuilder, Long.parseLong(eventIdString));

        // The column is named by the literal "availabilityStatus" rather than a CalendarContract
        // constant. The value of the first row is returned, and it stays 0 when the cursor is null
        // or empty.
        Cursor cursor = contentResolver.query(eventUriBuilder.build(),
                new String[]{"availabilityStatus"}, null, null, null);
        int availability = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                availability = cursor.getInt(0);
            }
            cursor.close();
        }

        return availability;

    }
}
