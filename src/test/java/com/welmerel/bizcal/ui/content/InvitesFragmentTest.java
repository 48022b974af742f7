/*
 * Robolectric test of the invitations view. It stores a Work calendar with a one-hour event
 * tomorrow whose attendees are the organizer, who has accepted, and OWNER, who is invited. It then
 * starts MainActivity on drawer position 10 and waits for the event title to show. Finally it
 * clicks yes in that title's row and polls the attendees table until OWNER's status reads
 * accepted.
 */
package com.welmerel.bizcal.ui.content;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.view.View;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.concurrent.Callable;

import static com.welmerel.bizcal.ui.content.ContentViews.findText;
import static com.welmerel.bizcal.ui.content.ContentViews.rowOf;
import static com.welmerel.bizcal.ui.content.ContentViews.shown;
import static com.welmerel.bizcal.ui.content.ContentViews.waitFor;
import static org.junit.Assert.assertTrue;

/**
 * The invitations view (drawer position 10): an event the user is invited to, and the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitesFragmentTest {

    /**
     * Organizer's address, distinct from OWNER so the organizer's row and the reply row differ by
     * email.
     */
    private static final String BOSS = "boss@example.com";

    private Context mContext;

    @Before
    public void setUp() throws Exception {
        // No extra permissions are passed, so only calendar read and write are granted.
        mContext = ContentViews.setUp();
    }

    @Test
    public void anInvitationIsListedAndAcceptingItStoresTheReply() {
        // Tomorrow at 09:00 local time, with seconds and milliseconds left as they were; the event
        // ends 3,600,000 ms, one hour, later.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 9);
        tomorrow.set(Calendar.MINUTE, 0);
        long calendarId = ContentViews.insertCalendar(mContext, "Work");
        final long eventId = ContentViews.insertEvent(mContext, calendarId, "Budget meeting",
                tomorrow.getTimeInMillis(), tomorrow.getTimeInMillis() + 3600000L);
        ContentValues organizer = new ContentValues();
        organizer.put(CalendarContract.Events.ORGANIZER, BOSS);
        // The organizer is set by a separate update, since insertEvent takes no organizer value.
        mContext.getContentResolver().update(CalendarContract.Events.CONTENT_URI, organizer,
                CalendarContract.Events._ID + " = ?", new String[]{String.valueOf(eventId)});
        insertAttendee(eventId, BOSS, Attendees.RELATIONSHIP_ORGANIZER, Attendees.ATTENDEE_STATUS_ACCEPTED);
        // OWNER's row starts as invited; it is the row the accept click must change.
        insertAttendee(eventId, ContentViews.OWNER, Attendees.RELATIONSHIP_ATTENDEE, Attendees.ATTENDEE_STATUS_INVITED);

        MainActivity activity = ContentViews.start(mContext, 10);
        // Position 10 must put InvitesFragment in the content frame.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof InvitesFragment);
        View content = ContentViews.content(activity);
        assertTrue(waitFor(shown(content, "Budget meeting", true)));

        // rowOf climbs from the title's text view to its list row, so the yes button clicked
        // belongs to this invitation and not to another row.
        rowOf(findText(content, "Budget meeting")).findViewById(R.id.invite_item_question_yes).performClick();

        assertTrue(waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // queryFirst returns the status as a string, so the expected int is converted
                // before comparing. Any other status, or null when no row matches, compares
                // unequal and polling goes on.
                return String.valueOf(Attendees.ATTENDEE_STATUS_ACCEPTED).equals(ContentViews.queryFirst(mContext,
                        Attendees.CONTENT_URI, Attendees.ATTENDEE_STATUS,
                        Attendees.EVENT_ID + " = ? AND " + Attendees.ATTENDEE_EMAIL + " = ?",
                        String.valueOf(eventId), ContentViews.OWNER));
            }
        }));
    }

    /**
     * Every attendee is stored as required; the caller picks the relationship and status.
     */
    private void insertAttendee(long eventId, String email, int relationship, int status) {
        ContentValues values = new ContentValues();
        values.put(Attendees.EVENT_ID, eventId);
        values.put(Attendees.ATTENDEE_EMAIL, email);
        values.put(Attendees.ATTENDEE_RELATIONSHIP, relationship);
        values.put(Attendees.ATTENDEE_STATUS, status);
        values.put(Attendees.ATTENDEE_TYPE, Attendees.TYPE_REQUIRED);
        mContext.getContentResolver().insert(Attendees.CONTENT_URI, values);
    }
}
