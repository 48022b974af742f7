/*
 * Static helpers shared by the calendar screens for events, tasks and birthdays, all handled as
 * BaseItem. They build a new or edited item from an Intent by layering default settings, then an
 * optional Template, then the intent's extras, so each later layer overrides the earlier ones.
 * They also write an item as plain text, sort items and attendees, and assign side-by-side columns
 * to overlapping items for day views. Smaller helpers edit repetition rules, store and strip an
 * emoticon marker in descriptions, read per-account color and name overrides, and query the
 * calendar provider. The static COLLATOR and tmp fields are shared by every caller of the sort and
 * layout helpers.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.TypedValue;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.ops.BirthdayLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.dftsoft.fopz.app.R;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public abstract class EventUtil {
    /**
     * Locale-sensitive collator used only for birthday names in EVENT_COMPARATOR. sortEvents sets
     * it to PRIMARY strength before each sort, so names that differ only in case or accents
     * compare equal.
     */
    private static final Collator COLLATOR = Collator.getInstance(Locale.getDefault());
    /**
     * Shared scratch calendar for removeNonAlldayActiveEvents. Each use overwrites its fields, so
     * its value means nothing between calls.
     */
    private static Calendar tmp = Calendar.getInstance();

    /*
     * Calendar colors
     */
    public static final int[] CALENDAR_COLORS = new int[] {
        -16732312,
        -16719723,
        -12222998,
        -12264632,
        -9377854,
        -6123265,
        -6830615,
        -7674647,
        -5084957,
        -4821415,
        -6232982,
        -3765249,
        -4013374,
        -3294018,
        -2841942,
        -2009114,
        -2072484,
        -31826,
        -65536,
        -50669,
        -11175,
        -266884,
        -39168,
        -21716
    };

    /*
     * Event colors
     */
    public static final int[] EVENT_COLORS = new int[] {
            -16720929,
            -16727733,
            -11109904,
            -13307966,
            -6047490,
            -1466113,
            -983040,
            -1973791,
            -9651,
            -33934,
            -18834
    };

    /**
     * Orders attendees by response: accepted first, then tentative, then invited, then no status.
     * Each pair of checks returns as soon as exactly one side has the status being tested.
     */
    private static final Comparator<EventAttendee> ATTENDEE_COMPARATOR =
            new Comparator<EventAttendee>() {
        @Override
        public int compare(EventAttendee attendee1, EventAttendee attendee2) {

            int status1 = attendee1.getStatus();
            int status2 = attendee2.getStatus();

            // STATUS_ACCEPTED should occur before the others
            if (status1 == Attendees.ATTENDEE_STATUS_ACCEPTED &&
                    status2 != Attendees.ATTENDEE_STATUS_ACCEPTED) {
                return -1;
            }

            if (status1 != Attendees.ATTENDEE_STATUS_ACCEPTED &&
                    status2 == Attendees.ATTENDEE_STATUS_ACCEPTED) {
                return 1;
            }

            // STATUS_TENTATIVE should occur before the others
            if (status1 == Attendees.ATTENDEE_STATUS_TENTATIVE &&
                    status2 != Attendees.ATTENDEE_STATUS_TENTATIVE) {
                return -1;
            }

            if (status1 != Attendees.ATTENDEE_STATUS_TENTATIVE &&
                    status2 == Attendees.ATTENDEE_STATUS_TENTATIVE) {
                return 1;
            }

            // STATUS_INVITED should occur before the others
            if (status1 == Attendees.ATTENDEE_STATUS_INVITED &&
                    status2 != Attendees.ATTENDEE_STATUS_INVITED) {
                return -1;
            }

            if (status1 != Attendees.ATTENDEE_STATUS_INVITED &&
                    status2 == Attendees.ATTENDEE_STATUS_INVITED) {
                return 1;
            }

            // STATUS_NONE should occur before the others
            if (status1 == Attendees.ATTENDEE_STATUS_NONE &&
                    status2 != Attendees.ATTENDEE_STATUS_NONE) {
                return -1;
            }

            if (status1 != Attendees.ATTENDEE_STATUS_NONE &&
                    status2 == Attendees.ATTENDEE_STATUS_NONE) {
                return 1;
            }

            // Equal statuses tie, and so do two statuses outside the four ranked ones, such as
            // declined, which therefore sort last. Collections.sort is stable, so tied attendees
            // keep their incoming order.
            return 0;
        }
    };

    /**
     * Orders events by ascending numeric item id rather than by string, so id 9 sorts before id
     * 10.
     */
    private static final Comparator<Event> EVENT_COMPARATOR_ITEM_ID =
            new Comparator<Event>() {
                @Override
                public int compare(Event event1, Event event2) {
                    // Long.parseLong throws NumberFormatException for a null or non-numeric item
                    // id, which aborts the whole sort.
                    long eventId1 = Long.parseLong(event1.getItemId());
                    long eventId2 = Long.parseLong(event2.getItemId());

                    if (eventId1 < eventId2) {
                        return -1;
                    } else if (eventId1 > eventId2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            };

    // orders items by start day, all day state, start and end time and title
    private static final Comparator<BaseItem> EVENT_COMPARATOR =
            new Comparator<BaseItem>() {

        // Sorts by start day ascending. Within a day the order is all-day items, then items
        // flagged isExchangeAllDay, then multi-day duplicates, then the rest by start minute, end
        // minute and title. Among items of one kind, a later end day comes first: an all-day item
        // from day 10 to 12 precedes one that ends on day 10.
        @Override
        public int compare(BaseItem event1, BaseItem event2) {
            // start day
            if (event1.getStartDay() < event2.getStartDay()) {
                return -1;
            }

            if (event1.getStartDay() > event2.getStartDay()) {
                return 1;
            }

            // Two all-day items are ordered by later end day, then tasks moved to today, then
            // birthdays by name; anything else ties.
            if (event1.isAllDay() && event2.isAllDay()) {
                // end day
                if (event1.getEndDay() > event2.getEndDay()) {
                    return -1;
                }

                if (event1.getEndDay() < event2.getEndDay()) {
                    return 1;
                }

                // Tasks flagged as moved to today sort ahead of other all-day items with the same
                // days. Two such tasks tie.
                if (event1 instanceof Task && ((Task) event1).isMovedToToday()
                        && event2 instanceof Task && ((Task) event2).isMovedToToday()) {
                    return 0;
                }

                if (event1 instanceof Task && ((Task) event1).isMovedToToday()) {
                    return -1;
                }

                if (event2 instanceof Task && ((Task) event2).isMovedToToday()) {
                    return 1;
                }

                // Birthdays compare by name through COLLATOR. A named birthday precedes an unnamed
                // one, and two unnamed ones tie.
                if (event1 instanceof Birthday && event2 instanceof Birthday) {
                    Birthday birthday1 = (Birthday) event1;
                    Birthday birthday2 = (Birthday) event2;
                    if (birthday1.name != null && birthday2.name == null) {
                        return -1;
                    } else if (birthday1.name == null && birthday2.name != null) {
                        return 1;
                    } else if (birthday1.name == null && birthday2.name == null) {
                        return 0;
                    } else {
                        return COLLATOR.compare(birthday1.name, birthday2.name);
                    }
                }

                // A birthday sorts before any other all-day item that is not a task moved to
                // today.
                if (event1 instanceof Birthday) {
                    return -1;
                }

                if (event2 instanceof Birthday) {
                    return 1;
                }

                return 0;

            } else if (event1.isAllDay()) {
                // When only one side is all-day, that side sorts first, ahead of every timed item
                // with the same start day.
                return -1;
            } else if (event2.isAllDay()) {
                return 1;
            } else if (event1.isExchangeAllDay() && event2.isExchangeAllDay()) {
                // When both items are flagged isExchangeAllDay, the later end day comes first.
                // Equal end days tie, with no look at times or titles.
                if (event1.getEndDay() > event2.getEndDay()) {
                    return -1;
                }
                if (event1.getEndDay() < event2.getEndDay()) {
                    return 1;
                }
                return 0;
            } else if (event1.isExchangeAllDay()) {
                return -1;
            } else if (event2.isExchangeAllDay()) {
                return 1;
            } else {
                // Multi-day duplicates are the later-day slices made by
                // getSeparateEventsFromOneMultiDayEvent; they precede ordinary timed items, later
                // end day and then later end minute first. Ordinary items go by earlier start
                // minute, then earlier end minute, then title ignoring case, so 9:00-10:00
                // precedes 9:00-11:00. A null title on either side makes the pair tie.
                if (event1.isMultiDayDuplicate() && event2.isMultiDayDuplicate()) {
                    if (event1.getEndDay() > event2.getEndDay()) {
                        return -1;
                    }
                    if (event1.getEndDay() < event2.getEndDay()) {
                        return 1;
                    }
                    if (event1.getEndMinute() > event2.getEndMinute() ) {
                        return -1;
                    }
                    if (event1.getEndMinute() < event2.getEndMinute() ) {
                        return 1;
                    }
                    return 0;
                } else if (event1.isMultiDayDuplicate()) {
                    return -1;
                } else if (event2.isMultiDayDuplicate()) {
                    return 1;
                } else if (event1.getStartMinute() < event2.getStartMinute()){
                    return -1;
                } else if (event1.getStartMinute() > event2.getStartMinute()) {
                    return 1;
                } else if (event1.getEndMinute() < event2.getEndMinute()){
                    return -1;
                } else if (event1.getEndMinute() > event2.getEndMinute()) {
                    return 1;
                } else if (event1.getTitle() != null && event2.getTitle() != null
                        && event1.getTitle().compareToIgnoreCase(event2.getTitle())
                        < 0) {
                    return -1;
                } else if (event1.getTitle() != null && event2.getTitle() != null
                        && event1.getTitle().compareToIgnoreCase(event2.getTitle())
                        > 0) {
                    return 1;
                }

                return 0;
            }
        }
    };

    /**
     * Returns true only when task is a Task with a parent id and some entry in tasks has that id
     * as its item id. The scan stops at the first match. Non-tasks and tasks without a parent
     * always give false.
     */
    public static boolean isSubtaskOfParentInList(BaseItem task, BaseItem[] tasks) {
        boolean isSubtaskOfList = false;
        if (task instanceof Task && ((Task) task).getParentTaskId() != null) {
            String parentId = ((Task) task).getParentTaskId();
            for (BaseItem currentTask: tasks) {
                if (currentTask.getItemId().equals(parentId)) {
                    isSubtaskOfList = true;
                    break;
                }
            }
        }
        return isSubtaskOfList;
    }

    /**
     * Appends the getEventAsText form of each subtask, each block preceded by a dash line wrapped
     * in blank lines. Returns an empty string for non-tasks, for tasks whose isHasSubTasks flag is
     * false and for a null subtask list.
     */
    public static String getSubtasksText(Context context, BaseItem task, boolean forDeciding) {
        String subtasksText = "";
        if (task instanceof Task && ((Task) task).isHasSubTasks()) {
            ArrayList<Task> subtasks = ((Task) task).getSubTasks();
            if (subtasks != null) {
                for (Task subtask : subtasks) {
                    subtasksText += "\n\n--------------\n\n";
                    subtasksText += getEventAsText(context, subtask, forDeciding);
                }
            }
        }
        return subtasksText;
    }

    /**
     * Full text form, the same as passing forDeciding as false.
     */
    public static String getEventAsText(Context context, BaseItem event) {
        return getEventAsText(context, event, false);
    }

    /**
     * Builds a plain-text summary: time and title, then location, description, task priority,
     * event organizer and attendees, and linked contact. Each block appears only when it has
     * content. When forDeciding is true, description, priority, organizer, attendees and linked
     * contact are all left out.
     */
    public static String getEventAsText(Context context, BaseItem event, boolean forDeciding) {
        StringBuilder eventText = new StringBuilder();

        // A start of Long.MAX_VALUE marks an undated item, which createItem gives to new tasks, so
        // no time prefix is written. Otherwise the text starts with DateTimeUtil's time text and a
        // colon.
        if (event.getDtstart() != Long.MAX_VALUE) {
            eventText.append(DateTimeUtil
                    .getTimeText(context, event, false, true, false,
                            -1, true, false, -1));
            eventText.append(": ");
        }
        eventText.append(event.getTitle());

        if (event.getLocation() != null && !event.getLocation().isEmpty()) {
            eventText.append("\n");
            eventText.append(context.getString(R.string.location));
            eventText.append(": ");
            eventText.append(event.getLocation());
        }

        // HTML descriptions go through MyKnifeParser, so markup tags do not show in the text.
        // Plain descriptions are appended as they are.
        if (event.getDescription() != null && !event.getDescription().isEmpty() && !forDeciding) {
            eventText.append("\n\n");
            eventText.append(context.getString(R.string.description));
            eventText.append(": ");
            if (event.getDescription() != null && Util.textContainsHTML(event.getDescription())) {
                eventText.append(MyKnifeParser.fromHtml(event.getDescription(), new TextPaint(), context));
            } else {
                eventText.append(event.getDescription());
            }
        }

        if (event instanceof Task) {
            Task task = (Task) event;
            // Priority 0 adds no block. Priorities -2, -1, 1 and 2 each map to their own string
            // resource.
            if (task.getPriority() != 0 && !forDeciding) {
                eventText.append("\n\n");
                eventText.append(context.getString(R.string.priority));
                eventText.append(": ");
                switch (task.getPriority()) {
                    case -2:
                        eventText.append(context.getString(R.string.priority_very_low));
                        break;
                    case -1:
                        eventText.append(context.getString(R.string.priority_low));
                        break;
                    case 0:
                        eventText.append(context.getString(R.string.priority_normal));
                        break;
                    case 1:
                        eventText.append(context.getString(R.string.priority_high));
                        break;
                    case 2:
                        eventText.append(context.getString(R.string.priority_very_high));
                        break;
                }
            }
        }

        if (event instanceof Event && !forDeciding) {
            String accountName = ((Event) event).getAccountName();
            // Attendees are loaded through the content resolver. A null list counts as zero
            // attendees.
            List<EventAttendee> attendees = ((Event) event).getAttendees(context.getContentResolver());
            int attendeeCnt = (attendees != null ? attendees.size() : 0);
            boolean userIsOrganizer = ((Event) event).isOrganizer();
            // selfAttendeeExists is true when there is exactly one attendee and that attendee's
            // email equals the event's account name. If the user is also the organizer,
            // hasAttendees is false and neither the organizer nor the attendee block is printed.
            // Example: an event the user organizes, listing only the user's own address, shows
            // neither block.
            boolean selfAttendeeExists =
                    (attendeeCnt == 1 && attendees.get(0).getEmail().equals(accountName));
            boolean hasAttendees = (attendeeCnt > 0
                    && (!userIsOrganizer || !selfAttendeeExists));

            // The organizer line depends on hasAttendees, so an event without other attendees
            // never shows its organizer.
            if (((Event) event).getOrganizer() != null
                    && !((Event) event).getOrganizer().isEmpty() && hasAttendees) {
                eventText.append("\n\n");
                eventText.append(context.getString(R.string.organizer));
                eventText.append(": ");
                eventText.append(((Event) event).getOrganizer());
            }

            if (hasAttendees) {
                eventText.append("\n\n");
                eventText.append(context.getString(R.string.attendees));
                eventText.append(":");

                // Each attendee is written as its name plus a localized answer in parentheses,
                // followed by ", ". Statuses other than accepted, tentative or declined read as
                // invited.
                for (EventAttendee attendee : attendees) {
                    eventText.append("\n");
                    eventText.append(attendee.getName());
                    eventText.append(" (");
                    eventText.append(context.getString(attendee.getStatus() == Attendees.ATTENDEE_STATUS_ACCEPTED
                            ? R.string.yes
                            : attendee.getStatus() == Attendees.ATTENDEE_STATUS_TENTATIVE
                            ? R.string.maybe
                            : attendee.getStatus() == Attendees.ATTENDEE_STATUS_DECLINED
                            ? R.string.no
                            : R.string.invited));
                    eventText.append("), ");
                }
                // Drops the final ", " left by the loop. hasAttendees ensures at least one entry
                // was written, so those two characters exist.
                eventText.replace(eventText.length() - 2, eventText.length(), "");
            }
        }

        // The linked contact block puts the name on its own line, then email, phone and address,
        // each only when non-empty.
        LinkedContact linkedContact = event.getLinkedContact();
        if (linkedContact != null && !forDeciding) {
            eventText.append("\n\n");
            eventText.append(context.getString(R.string.linked_contact));
            eventText.append(":\n");
            eventText.append(linkedContact.getName());

            if (linkedContact.getEmail() != null && !linkedContact.getEmail().isEmpty()) {
                eventText.append("\n");
                eventText.append(linkedContact.getEmail());
            }

            if (linkedContact.getPhone() != null && !linkedContact.getPhone().isEmpty()) {
                eventText.append("\n");
                eventText.append(linkedContact.getPhone());
            }

            if (linkedContact.getAddress() != null && !linkedContact.getAddress().isEmpty()) {
                eventText.append("\n");
                eventText.append(linkedContact.getAddress());
            }
        }

        return eventText.toString();
    }

    /** Computes a position for each event. */
    public static void computePositions(
            List<BaseItem> events, long minClipDuration, boolean computeAllDay, boolean computeNonAllDay) {
        // A null list is ignored. Timed items are laid out before all-day items. Each pass sets
        // columns only on items on its own side of drawAsAllDay.
        if (events == null) {
            return;
        }

        if (computeNonAllDay) {
            doComputePositions(events, minClipDuration, false);
        }

        if (computeAllDay) {
            doComputePositions(events, minClipDuration, true);
        }
    }

    // Column calculation for side-by-side events, either for all-day or for timed events.
    private static void doComputePositions(
            List<BaseItem> events, long minClipDuration, boolean computeAllDay) {
        // Assigns columns greedily in list order. activeEvents holds the items still overlapping
        // the current one. overlapping holds the whole cluster linked through chains of overlaps.
        // In bits, bit n set means column n is taken. Each item gets the lowest free column, and
        // when the active set empties, every member of the finished cluster is given the cluster's
        // width.
        ArrayList<BaseItem> activeEvents = new ArrayList<>();
        ArrayList<BaseItem> overlapping = new ArrayList<>();

        // A negative minimum clip duration is treated as zero.
        if (minClipDuration < 0) {
            minClipDuration = 0;
        }
        long bits = 0;
        int maxColumns = 0;
        for (BaseItem eventIter : events) {
            // Skip over allDay events when laying out regular events and vice versa.
            if (eventIter.drawAsAllDay() != computeAllDay) {
                // Items on the other side of drawAsAllDay are skipped; computePositions runs a
                // separate pass for them.
                continue;
            }

            // When laying out all-day events, only keep multi-day duplicates that are not all-day
            // and start at most one day after the original start day
            if (computeAllDay && eventIter.isMultiDayDuplicate()) {
                // In the all-day pass, a multi-day duplicate is dropped if it is all-day itself,
                // or if its original start day is more than one day before its own start day.
                // Example: with the original on day 100, the duplicate on day 101 is kept and the
                // one on day 102 is dropped.
                if (eventIter.isAllDay() || eventIter.getMultiDayOriginalStartDay()
                        < eventIter.getStartDay() - 1) {
                    continue;
                }
            }

            // Items marked for deletion get no column and do not extend the cluster.
            if (eventIter.isMarkedForDeletion()) {
                continue;
            }

            // Pull out the events that ended before this one started.
            if (!computeAllDay) {
                // Retires active items that no longer overlap this one and frees their column
                // bits. The timed pass compares by time, the all-day pass by day.
                bits = removeNonAlldayActiveEvents(eventIter, activeEvents.iterator(), minClipDuration, bits);
            } else {
                bits = removeAlldayActiveEvents(eventIter, activeEvents.iterator(), bits);
            }

            // If the active list is empty, clear out the overlap list and reset the
            // max column count.
            if (activeEvents.isEmpty()) {
                // With no active items left, the previous cluster is complete: its width is
                // written to every member, and a new cluster starts with all columns free.
                for (BaseItem ev : overlapping) {
                    ev.setMaxColumns(maxColumns);
                }
                overlapping.clear();
                bits = 0;
                maxColumns = 0;
            }

            // Figure out which column we can use.
            int col = findFirstZeroBit(bits);
            // When all 64 bits are set, findFirstZeroBit returns 64. The column is clamped to 63
            // because Java masks long shift counts to six bits, so 1L << 64 would equal 1L << 0
            // and mark column 0.
            if (col == 64) {
                col = 63;
            }
            bits |= (1L << col);

            // Reset the max column count for all overlapping events if we found
            // a new max.
            eventIter.setColumn(col);
            // maxColumns is the largest number of items active at once in the cluster, which is
            // its width. Example: A 9:00-10:00, B 9:30-11:00 and C 10:00-12:00 get columns 0, 1
            // and 0, since A is retired before C starts, and the width is 2.
            activeEvents.add(eventIter);
            overlapping.add(eventIter);
            int activeCount = activeEvents.size();
            if (maxColumns < activeCount) {
                maxColumns = activeCount;
            }
        }

        // The loop never closes the last cluster, so its width is written here.
        for (BaseItem ev : overlapping) {
            ev.setMaxColumns(maxColumns);
        }
    }

    // Find the first 0 bit in bits.
    public static int findFirstZeroBit(long bits) {
        // Scans bits from the lowest upward. For example 0b1011 returns 2, and a value with all
        // bits set returns 64.
        for (int ii = 0; ii < 64; ++ii) {
            if ((bits & (1L << ii)) == 0) {
                return ii;
            }
        }
        return 64;
    }

    /**
     * Removes, through the iterator, each all-day-pass item that no longer overlaps
     * eventConsidering by day, clears its column bit, and returns the updated bits. An item ending
     * before the new start day always leaves. An item ending on the new start day stays only if it
     * is all-day; a timed item ending that day leaves, because endDay - 1 is before the start day.
     */
    private static long removeAlldayActiveEvents(BaseItem eventConsidering,
                                                 Iterator<BaseItem> searchItr, long columnBits) {
        // Remove any that end at or before the start of the event we're considering.
        while (searchItr.hasNext()) {
            final BaseItem event = searchItr.next();

            if (event.getEndDay() >= eventConsidering.getStartDay()) {
                if (!(event.isAllDay() || event.getEndDay() - 1
                        >= eventConsidering.getStartDay())) {
                    // Turn off the column's bit in the bit vector.
                    long eventColumnNumber = event.getColumn();
                    columnBits &= ~(1L << eventColumnNumber);
                    searchItr.remove();
                }
            } else {
                // Turn off the column's bit in the bit vector.
                long eventColumnNumber = event.getColumn();
                columnBits &= ~(1L << eventColumnNumber);
                searchItr.remove();
            }
        }
        return columnBits;
    }

    /**
     * Timed-pass counterpart of removeAlldayActiveEvents. An active item leaves when its drawn
     * span, begin plus duration, ends at or before the fake begin of eventConsidering. The
     * duration is at least minClipDuration, so a very short item keeps its column long enough to
     * be drawn.
     */
    private static long removeNonAlldayActiveEvents(BaseItem eventConsidering,
                                                    Iterator<BaseItem> searchItr, long minClipDuration, long columnBits) {
        long start = eventConsidering.getFakeBegin();

        // Remove any that end at or before the start of the event we're considering.
        while (searchItr.hasNext()) {
            final BaseItem event2 = searchItr.next();

                // end starts as the active item's fake begin; end + duration below is where its
                // drawn span ends.
                long end = event2.getFakeBegin();
                long actualDuration;
                boolean enforceMinDuration;
                long fakeEnd = event2.getFakeEnd();

                // An item spanning several days is measured only up to 23:59 of its begin day in
                // the default time zone, using the shared tmp calendar, and the minimum is not
                // enforced for it.
                if (event2.getStartDay() != event2.getEndDay()) {
                    enforceMinDuration = false;
                    tmp.setTimeInMillis(end);
                    tmp.set(Calendar.HOUR_OF_DAY, 23);
                    tmp.set(Calendar.MINUTE, 59);
                    actualDuration = tmp.getTimeInMillis() - end;
                } else {
                    // Single-day items use their real length. The minimum clip applies only when
                    // that length is shorter.
                    actualDuration = fakeEnd - end;
                    enforceMinDuration = actualDuration < minClipDuration;
                }
                long duration = Math.max(actualDuration, minClipDuration);
                // Keeps a clipped item from running past midnight by moving its span back so that
                // it ends at 24:00. Example: start minute 1430 (23:50) with a 30-minute minimum
                // gives 1430 + 30 > 1440, so end = begin + 600000 - 1800000, which is begin minus
                // 20 minutes, and end + duration is exactly midnight.
                if (enforceMinDuration && event2.getStartMinute() + (duration / 60000) > (24 * 60)) {
                    end = end + 60000 * (24 * 60 - event2.getStartMinute()) - minClipDuration;
                }

            // When the span is over, the column bit is freed and the item is removed through
            // activeEvents' own iterator, which edits the list in place.
            if (end + duration <= start) {
                // Turn off the column's bit in the bit vector.
                long eventColumnNumber = event2.getColumn();
                columnBits &= ~(1L << eventColumnNumber);
                searchItr.remove();
            }
        }
        return columnBits;
    }

    /**
     * Sorts in place with ATTENDEE_COMPARATOR. Null or empty lists are left alone.
     */
    public static void sortAttendees(List<EventAttendee> attendees) {
        if (attendees != null && attendees.size() > 0) {
            Collections.sort(attendees, ATTENDEE_COMPARATOR);
        }
    }

    public static void sortEvents(List<BaseItem> events) {
        if (events != null && events.size() > 0) {
            // Setting the shared COLLATOR to PRIMARY strength makes birthday names compare by base
            // letters only, so "anna" and "Anna" tie.
            COLLATOR.setStrength(Collator.PRIMARY);
            Collections.sort(events, EVENT_COMPARATOR);
        }
    }

    /**
     * Sorts in place by numeric item id. The collator setting has no effect on this comparator.
     */
    public static void sortEventsByItemId(List<Event> events) {
        if (events != null && events.size() > 0) {
            COLLATOR.setStrength(Collator.PRIMARY);
            Collections.sort(events, EVENT_COMPARATOR_ITEM_ID);
        }
    }

    /**
     * Maps priorities -2 to 2 to an icon. Priority 0 reads a theme attribute, so its icon follows
     * the current theme. Any other value throws IllegalArgumentException.
     */
    public static int getPriorityDrawable(Context context, int priority) {
        if (priority == -2) {
            return R.drawable.ic_priority_low2;
        } else if (priority == -1) {
            return R.drawable.ic_priority_low;
        } else if (priority == 0) {
            // resolveAttribute fills outValue with the resource id the active theme gives this
            // attribute.
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.ic_priority_normal, outValue, true);
            return outValue.resourceId;
        } else if (priority == 1) {
            return R.drawable.ic_priority_high;
        } else if (priority == 2) {
            return R.drawable.ic_priority_high2;
        } else {
            throw new IllegalArgumentException("Invalid priority");
        }
    }

    /**
     * Returns the string resource for priorities -2 to 2. Any other value throws
     * IllegalArgumentException.
     */
    public static int getPriorityString(int priority) {
        if (priority == -2) {
            return R.string.prio_very_low;
        } else if (priority == -1) {
            return R.string.prio_low;
        } else if (priority == 0) {
            return R.string.prio_normal;
        } else if (priority == 1) {
            return R.string.prio_high;
        } else if (priority == 2) {
            return R.string.prio_very_high;
        } else {
            throw new IllegalArgumentException("Invalid priority");
        }
    }

    /**
     * Builds a new, unsaved item from intent extras, checked in this order: a JSON event copy, a
     * JSON task copy, a JSON birthday copy, the task-creation flag, then a fresh event. Copies
     * have their ids cleared. Fresh items take defaults from settings, then defaultTemplate, then
     * the intent. Every result ends up modifiable, invitable and at owner access level.
     */
    public static BaseItem createItem(Context context, Intent intent, Template defaultTemplate) {
        BaseItem item;
        if (intent.hasExtra("extra_event")) {
            item = Util.getGson()
                    .fromJson(intent.getStringExtra("extra_event"), Event.class);

            // Attendee ids become -1 and reminder ids null, the same values new attendees and
            // reminders get elsewhere in this file, so the copies no longer point at the source
            // event's rows.
            ArrayList<EventAttendee> attendees = ((Event) item).getAttendees(context.getContentResolver());
            for (EventAttendee attendee : attendees) {
                attendee.setAttendeeId(-1);
            }

            ArrayList<BaseReminder> alarms  = item.getReminders(context.getContentResolver());
            for (BaseReminder alarm : alarms) {
                alarm.setReminderId(null);
            }

            // Clearing the id and item id detaches the copy from the source item.
            item.setId(null);
            item.setItemId(null);

            // Turns a duration string into dtend. The leading "P" and an optional "T" are dropped,
            // so "PT1H30M" becomes "1H30M", read as 1*60 + 30 = 90 minutes. "P3600S" gives 3600
            // seconds, and "P2D" adds two calendar days. A null or empty duration leaves an empty
            // string, which falls through to the all-day case.
            String duration = "";
            if (item.getDuration() != null && item.getDuration().length() > 0) {
                duration = item.getDuration().substring(1);
            }
            if (duration.startsWith("T")) {
                duration = duration.substring(1);
            }
            if (duration.endsWith("M")) {
                int amountOfMinutes;
                if (duration.contains("H")) {
                    amountOfMinutes = (Integer.valueOf(duration.substring(0, duration.indexOf("H")))
                            * 60)
                            + Integer.valueOf(duration.substring(duration.indexOf("H") + 1, duration.length() - 1));
                } else {
                    amountOfMinutes = Integer.valueOf(duration.substring(0, duration.length() - 1));
                }
                item.setDtend(item.getDtstart() + amountOfMinutes * 60 * 1000);
            } else if (duration.endsWith("S")) {
                int amountOfSeconds = Integer.valueOf(duration.substring(0, duration.length() - 1));
                item.setDtend(item.getDtstart() + amountOfSeconds * 1000);
            } else if (duration.endsWith("D")) {
                int amountOfDays = Integer.valueOf(duration.substring(0, duration.length() - 1));
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(item.getDtstart());
                cal.add(Calendar.DAY_OF_MONTH, amountOfDays);
                // Day durations end one millisecond before the same time on the day after the last
                // covered day. Example: a start at 00:00 on day 10 with "P1D" ends at 23:59:59.999
                // on day 10.
                item.setDtend(cal.getTimeInMillis() - 1);
            } else if (item.isAllDay()) {
                // Without a usable duration, an all-day copy's end moves back one day.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(item.getDtend());
                cal.add(Calendar.DAY_OF_YEAR, -1);
                item.setDtend(cal.getTimeInMillis());
            }
            // Intent extras are applied last, without a template, so they override the copied
            // values.
            applyIntentToEvent(context, intent, (Event) item, null);

        } else if (intent.hasExtra("extra_task")) {
            // Task copy: the ids of the task and its subtasks are cleared and reminder ids are
            // nulled, then the intent is applied.
            item = Util.getGson()
                    .fromJson(intent.getStringExtra("extra_task"), Task.class);

            item.setId(null);
            item.setItemId(null);

            ArrayList<Task> subtasks = ((Task) item).getSubTasks(context);
            for (Task subtask : subtasks) {
                subtask.setId(null);
            }

            ArrayList<BaseReminder> alarms  = item.getReminders(context.getContentResolver());
            for (BaseReminder alarm : alarms) {
                alarm.setReminderId(null);
            }

            applyIntentToTask(context, intent, (Task) item, null);

        } else if (intent.hasExtra("extra_birthday")) {
            item = Util.getGson()
                    .fromJson(intent.getStringExtra("extra_birthday"), Birthday.class);
            // The birthday copy gets its type, collection, color and reminder from settings before
            // its id is cleared. applySettingsToBirthday also resets year, month and day to
            // today's date in the default year.
            applySettingsToBirthday(context, (Birthday) item);
            item.setId(null);
            item.setCanInvite(false);
            item.setTimeZone(TimeZone.getDefault().getID());
            item.setAllDay(true);

        } else if (intent.getBooleanExtra("extra_create_task", false)) {
            // A new task starts undated (Long.MAX_VALUE, all-day, UTC). Settings may give it a due
            // date, the template may change that, and the intent may override both.
            item = new Task();
            item.setDtstart(Long.MAX_VALUE);
            item.setDtend(Long.MAX_VALUE);
            item.setAllDay(true);
            item.setTimeZone("UTC");
            applySettingsToTask(context, (Task) item);
            if (defaultTemplate != null) {
                applyTemplateToTask(context, (Task) item, defaultTemplate);
            }
            applyIntentToTask(context, intent, (Task) item, defaultTemplate);
            // A task is a single point in time here, so its end is set equal to its final start.
            item.setDtend(item.getDtstart());
        } else {
            // A new event takes the home zone when that setting is on, otherwise the device zone.
            // The zone is set before the defaults because applyTemplateToEvent reads it.
            item = new Event();
            item.setTimeZone(Settings.Time.getUseHomeTimeZone(context)
                    ? Settings.Time.getHomeTimeZone(context)
                    : TimeZone.getDefault().getID());
            applySettingsToEvent(context, (Event) item);
            if (defaultTemplate != null) {
                applyTemplateToEvent(context, (Event) item, defaultTemplate);
            }
            applyIntentToEvent(context, intent, (Event) item, defaultTemplate);
        }
        item.setCanModify(true);
        item.setCanInvite(true);
        item.setCollectionAccessLevel(CalendarContract.Calendars.CAL_ACCESS_OWNER);
        return item;
    }

    /**
     * Reads the item to edit from the first JSON extra present (event, task, then birthday) and
     * adjusts it for editing; returns null when none is present. Unlike createItem, ids are kept.
     */
    public static BaseItem editEvent(Context context, Intent intent, int mode) {
        BaseItem item;
        if (intent.hasExtra("extra_event")) {
            item = Util.getGson().fromJson(intent.getStringExtra("extra_event"), Event.class);
        } else if (intent.hasExtra("extra_task")) {
            item = Util.getGson().fromJson(intent.getStringExtra("extra_task"), Task.class);
        } else if (intent.hasExtra("extra_birthday")) {
            item = Util.getGson().fromJson(intent.getStringExtra("extra_birthday"), Birthday.class);
        } else {
            return null;
        }

        if (item instanceof Event) {
            // For any mode other than 2, start and end are restored from getMultiDayOriginalBegin
            // and getEnd.
            if (mode != 2) {
                item.setDtstart(item.getMultiDayOriginalBegin());
                item.setDtend(item.getEnd());
            } else if (item.getRrule() != null && !item.getRrule().isEmpty()) {
                String duration = item.getDuration();
                if (duration != null) {
                    // substring(1) removes the leading "P". An empty duration string throws
                    // StringIndexOutOfBoundsException at this call.
                    duration = duration.substring(1);
                    if (duration.startsWith("T")) {
                        duration = duration.substring(1);
                    }
                    if (duration.endsWith("M")) {
                        int amountOfMinutes;
                        if (duration.contains("H")) {
                            amountOfMinutes = (Integer.valueOf(duration.substring(0, duration.indexOf("H")))
                                    * 60)
                                    + Integer.valueOf(duration.substring(duration.indexOf("H") + 1, duration.length() - 1));
                        } else {
                            amountOfMinutes = Integer.valueOf(duration.substring(0, duration.length() - 1));
                        }
                        item.setDtend(item.getDtstart() + amountOfMinutes * 60 * 1000);
                    } else if (duration.endsWith("S")) {
                        int amountOfSeconds = Integer.valueOf(duration.substring(0, duration.length() - 1));
                        item.setDtend(item.getDtstart() + amountOfSeconds * 1000);
                    } else if (duration.endsWith("D")) {
                        int amountOfDays = Integer.valueOf(duration.substring(0, duration.length() - 1));
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(item.getDtstart());
                        cal.add(Calendar.DAY_OF_MONTH, amountOfDays);
                        item.setDtend(cal.getTimeInMillis());
                    } else {
                        item.setDtend(item.getDtstart());
                    }
                } else {
                    item.setDtend(item.getDtstart());
                }
            }
            // Intent extras are applied after the time restore, so they can still override it.
            applyIntentToEvent(context, intent, (Event) item, null);
        } else if (item instanceof Task) {
            // Intent values are applied first. Then a task moved to today gets back the values it
            // had before the move.
            applyIntentToTask(context, intent, (Task) item, null);
            if (((Task) item).isMovedToToday()) {
                ((Task) item).restoreValuesBeforeMoveToToday();
            }
        } else if (item instanceof Birthday) {
            // A birthday's start is rebuilt from its stored year, month and day. It is then shown
            // all-day in the device zone and cannot take invites.
            applyContactBirthdayToBirthday((Birthday) item);
            item.setCanInvite(false);
            item.setTimeZone(TimeZone.getDefault().getID());
            item.setAllDay(true);
        }
        return item;
    }

    /**
     * Splits an event covering several days into one Event per day, from startDay through endDay
     * inclusive, so days 10 to 12 give three events. A single-day event is returned uncloned in a
     * one-element array. A null context or event returns null.
     */
    public static Event[] getSeparateEventsFromOneMultiDayEvent(Context context, Event event) {
        if (context == null || event == null) {
            return null;
        }

        Event[] separatedEvents;
        int separatedEventDays = event.getEndDay() - event.getStartDay();

        if (separatedEventDays > 0) {
            separatedEvents = new Event[separatedEventDays + 1];

            Calendar tmp = Calendar.getInstance();
            Event tmpEvent;
            int j = 0;
            // Every day is a clone. Only the first day passes true for both cloneItem flags and
            // keeps its original begin and start minute.
            for (int i = event.getStartDay(); i <= event.getEndDay(); i++) {
                tmpEvent = (Event) event.cloneItem(
                        context, (i == event.getStartDay()), (i == event.getStartDay()));

                // Midnight of the begin date plus the day offset gives the start of each later
                // day, in the default time zone.
                tmp.setTimeInMillis(event.getBegin());
                DateTimeUtil.setToMidnight(tmp);
                tmp.add(Calendar.DAY_OF_YEAR, i - event.getStartDay());

                // Days after the first are marked as multi-day duplicates that start at minute 0
                // of their own day; EVENT_COMPARATOR and doComputePositions handle these
                // separately.
                tmpEvent.setMultiDayDuplicate(i != event.getStartDay());
                if (tmpEvent.isMultiDayDuplicate()) {
                    tmpEvent.setBegin(tmp.getTimeInMillis());
                    tmpEvent.setStartDay(i);
                    tmpEvent.setStartMinute(0);
                }
                separatedEvents[j] = tmpEvent;
                j++;
            }
        } else {
            separatedEvents = new Event[1];
            separatedEvents[0] = event;
        }

        return separatedEvents;
    }

    /**
     * Fills a new event from default settings: calendar, start and end, reminder, availability and
     * privacy. A negative standard event time gives an all-day default.
     */
    public static void applySettingsToEvent(Context context, Event event) {
        applyDefaultCalendar(context, event);

        long stdEventTime = Settings.EventDefaults.getStandardEventTime(context);
        // A non-negative standard time gives a timed event at the next full hour, lasting that
        // many minutes. At 14:37 with 45 the event runs 15:00 to 15:45; at exactly 14:00 it still
        // starts at 15:00.
        if (stdEventTime >= 0) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            cal.add(Calendar.HOUR_OF_DAY, 1);
            event.setDtstart(cal.getTimeInMillis());
            event.setDtend(cal.getTimeInMillis() + (stdEventTime * 60000));
        } else {
            // All-day default: an unset start (0) becomes today's date as UTC midnight. Local
            // midnight is shifted by the zone offset: at UTC+2, local midnight is 22:00 UTC the
            // day before, and adding 2 hours gives 00:00 UTC today. The end then equals the start
            // and the zone becomes UTC.
            if (event.getDtstart() == 0) {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.HOUR_OF_DAY, 0);
                cal.set(Calendar.MINUTE, 0);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MILLISECOND, 0);
                cal.setTimeInMillis(cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis()));
                event.setDtstart(cal.getTimeInMillis());
            }

            // All day event
            event.setDtend(event.getDtstart());
            event.setAllDay(true);
            event.setTimeZone("UTC");
        }

        // Only exactly -1 selects the all-day reminder setting. Any other negative standard time
        // still builds an all-day event, but reads the timed reminder setting.
        boolean isAllDay = stdEventTime == -1;
        int reminderTime;
        if (isAllDay) {
            reminderTime = Settings.EventDefaults.getStandardReminderTimeEventsAllDay(context);
        } else {
            reminderTime = Settings.EventDefaults.getStandardReminderTimeEvents(context);
        }
        // A reminder is added unless the setting holds the value that suppresses it: -11111 for
        // all-day, -1 for timed.
        if ((isAllDay && reminderTime != -11111)
                || !isAllDay && reminderTime != -1) {
            EventReminder alarm = new EventReminder();
            alarm.setMinutes(reminderTime);
            alarm.setMethod(Reminders.METHOD_ALERT);
            event.getReminders(context.getContentResolver()).add(alarm);
        }

        // Setting 0 maps to busy and 1 to free; anything else throws IllegalArgumentException. A
        // privacy setting outside 0 to 2 throws the same way below.
        int showMeAs = Settings.EventDefaults.getStandardShowMeAs(context);
        if (showMeAs == 0) {
            event.setAvailability(Events.AVAILABILITY_BUSY);
        } else if (showMeAs == 1) {
            event.setAvailability(Events.AVAILABILITY_FREE);
        } else {
            throw new IllegalArgumentException("Position doesn't exist");
        }

        int privacy = Settings.EventDefaults.getStandardPrivacy(context);
        if (privacy == 0) {
            event.setEventAccessLevel(Events.ACCESS_DEFAULT);
        } else if (privacy == 1) {
            event.setEventAccessLevel(Events.ACCESS_PRIVATE);
        } else if (privacy == 2) {
            event.setEventAccessLevel(Events.ACCESS_PUBLIC);
        } else {
            throw new IllegalArgumentException("Position doesn't exist");
        }
    }

    /**
     * Rebuilds the raw start as UTC midnight of the birthday's year, month and day. month goes
     * straight into Calendar.MONTH, so it is zero-based: year 1990, month 4, day 17 gives 17 May
     * 1990 00:00 UTC.
     */
    public static void applyContactBirthdayToBirthday(Birthday birthday) {
        Calendar calendar = DateTimeUtil.setToMidnight(Calendar.getInstance(
                TimeZone.getTimeZone("UTC")));
        calendar.set(Calendar.YEAR, birthday.year);
        calendar.set(Calendar.MONTH, birthday.month);
        calendar.set(Calendar.DAY_OF_MONTH, birthday.dayOfMonth);

        birthday.setDtstartRaw(calendar.getTimeInMillis());
    }

    /**
     * Applies birthday defaults: the type (taken from settings only if unset), the collection id
     * and color from the loaded type, no year for name days, today's date in the default year, and
     * a reminder.
     */
    public static void applySettingsToBirthday(Context context, Birthday birthday) {
        BirthdayType.Type type = birthday.getType();
        if (type == null) {
            type = BirthdayType.Type.get(Settings.EventDefaults.getStandardBirthdayType(context));
            birthday.setType(type, context);
        }

        BirthdayType birthdayType = BirthdayLoaderHelper.loadType(context, type, false);
        birthday.setCollectionId(birthdayType.getId());
        birthday.setCollectionColor(birthdayType.getColor());

        // The second argument is true when theme setting 1 is active, the same check used for
        // template colors.
        birthday.setColor(birthdayType.getColor(), Settings.Themecolor.getTheme(context) == 1);

        if (birthdayType.getType() == BirthdayType.Type.NAME_DAY) {
            birthday.setWithYear(false);
        }

        // The year comes from settings, while month and day come from today's UTC date. The start
        // becomes today's date in that year at UTC midnight.
        birthday.year = SettingsHelper.Birthday.getBirthdayDefaultYear(context);
        Calendar calendar = DateTimeUtil.setToMidnight(Calendar.getInstance(
                TimeZone.getTimeZone("UTC")));
        calendar.set(Calendar.YEAR, birthday.year);
        birthday.month = calendar.get(Calendar.MONTH);
        birthday.dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        birthday.setDtstartRaw(calendar.getTimeInMillis());

        // A reminder is added unless the setting holds -1441, the value that suppresses it.
        int reminderTime = Settings.EventDefaults.getStandardReminderTimeBirthdays(context);
        if (reminderTime != -1441) {
            BirthdayReminder alarm = new BirthdayReminder();
            alarm.setMinutes(reminderTime);
            alarm.setMethod(Reminders.METHOD_ALERT);
            birthday.getReminders(context.getContentResolver()).add(alarm);
        }

    }

    /**
     * The collection id comes from the standard calendar setting. A setting of -1 falls back to
     * the last used calendar; if that is also -1, the event's collection is left unchanged.
     */
    public static void applyDefaultCalendar(Context context, Event event) {

        long standardCalendar =
                Settings.EventDefaults.getStandardCalendar(context);
        if (standardCalendar == -1L) {
            long lastUsedCalendarId = SettingsHelper.Eventdefaults.getLastUsedCalendarId(context);
            if (lastUsedCalendarId != -1L) {
                event.setCollectionId(Long.toString(lastUsedCalendarId));
            }
        } else {
            event.setCollectionId(Long.toString(standardCalendar));
        }
    }

    /**
     * Fills a new task from settings. A standard date of -1 leaves it undated: Long.MAX_VALUE,
     * all-day, UTC, reminders cleared. Otherwise it is due that many days from today, either
     * all-day or at the standard minute of day.
     */
    public static void applySettingsToTask(Context context, Task task) {
        applyDefaultTasklist(context, task);

        int standardTaskDate = Settings.EventDefaults.getStandardTaskDate(context);
        int standardTaskTime = Settings.EventDefaults.getStandardTaskTime(context);
        if (standardTaskDate == -1) {
            task.setDtstart(Long.MAX_VALUE);
            task.setDtend(Long.MAX_VALUE);
            task.setAllDay(true);
            task.setTimeZone("UTC");
            if (task.getReminders() != null) {
                task.getReminders().clear();
            }
        } else {
            long dueDate;
            Calendar cal = DateTimeUtil.setToMidnight(Calendar.getInstance());
            if (standardTaskTime == -1) {
                // Without a standard time the task is all-day, set at noon local time on the
                // target date. The value is then shifted by the zone offset so it lands on the
                // same calendar date in UTC: at UTC+2, local noon is 10:00 UTC, and adding 2 hours
                // gives 12:00 UTC.
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 12, 0, 0);
                cal.add(Calendar.DAY_OF_YEAR, standardTaskDate);
                task.setAllDay(true);
                task.setTimeZone("UTC");
                dueDate = cal.getTimeInMillis() + cal.getTimeZone().getOffset(cal.getTimeInMillis());
            } else {
                // With a standard time, the task is due at local midnight plus the days plus the
                // minutes. A date of 1 and a time of 540 give 09:00 tomorrow.
                cal.add(Calendar.DAY_OF_YEAR, standardTaskDate);
                cal.add(Calendar.MINUTE, standardTaskTime);
                task.setAllDay(false);
                task.setTimeZone(Settings.Time.getUseHomeTimeZone(context)
                        ? Settings.Time.getHomeTimeZone(context)
                        : TimeZone.getDefault().getID());
                dueDate = cal.getTimeInMillis();
            }

            task.setDtstart(dueDate);
            task.setDtend(dueDate);
        }

        // The all-day reminder setting applies only to dated all-day tasks. An undated task reads
        // the timed setting, and its reminder is added after the earlier clear.
        boolean isAllDay = standardTaskTime == -1
                && standardTaskDate != -1;
        int reminderTime;
        if (isAllDay) {
            reminderTime = Settings.EventDefaults.getStandardReminderTimeTasksAllDay(context);
        } else {
            reminderTime = Settings.EventDefaults.getStandardReminderTimeTasks(context);
        }
        if ((isAllDay && reminderTime != -11111)
                || !isAllDay && reminderTime != -1) {
            TaskReminder alarm = new TaskReminder();
            alarm.setMinutes(reminderTime);
            alarm.setMethod(Reminders.METHOD_ALERT);
            task.getReminders(context.getContentResolver()).add(alarm);
        }
    }

    /**
     * The task list id comes from the standard setting. An empty setting falls back to the last
     * used list, and a null last-used id leaves the task unchanged.
     */
    public static void applyDefaultTasklist(Context context, Task task) {
        String standardTaskList = Settings.EventDefaults.getStandardTaskList(context);
        if (TextUtils.isEmpty(standardTaskList)) {
            String id = SettingsHelper.Eventdefaults.getLastUsedTasklistId(context);
            if (id != null) {
                task.setCollectionId(id);
            }
        } else {
            task.setCollectionId(standardTaskList);
        }
    }

    /*
    Only set if not null
     */
    public static void applyTemplateToEvent(Context context, Event event, Template template) {
        // Each template field overrides the event only when it is non-null, in this order:
        // calendar, color, title, time, duration, location, description, reminders, repetition,
        // guests, availability, privacy, linked contact, emoticon. Later steps see the results of
        // earlier ones, so a template duration replaces the end computed from the template time.
        if (template.getCalendar() != null) {
            event.setCollectionId(template.getCalendar());
        }
        if (template.getCustomColorKey() != null) {
            event.setColorKey(template.getCustomColorKey());
            event.setColor(template.getCustomColor(), Settings.Themecolor.getTheme(context) == 1);
        }
        if (template.getEventTitle() != null) {
            event.setTitle(template.getEventTitle());
        }
        if (template.getTime() != null) {
            // The time is either "allday" or a minute of day as a decimal string. "570" sets 09:30
            // on the event's current date in its own time zone. Any other text makes
            // Integer.parseInt throw NumberFormatException.
            if (template.getTime().equals("allday")) {
                event.setAllDay(true);
                event.setTimeZone("UTC");
                event.setDtend(event.getDtstart());
            } else {
                Calendar tmp = Calendar.getInstance(TimeZone.getTimeZone(event.getTimeZone()));
                tmp.setTimeInMillis(event.getDtstart());
                int startMinuteOfDay = Integer.parseInt(template.getTime());
                tmp.set(Calendar.HOUR_OF_DAY, startMinuteOfDay / 60);
                tmp.set(Calendar.MINUTE, startMinuteOfDay % 60);
                event.setDtstart(tmp.getTimeInMillis());

                // The end is the start plus the standard event time, or plus one hour when that
                // setting is negative.
                long stdEventTime = Settings.EventDefaults.getStandardEventTime(context) * 60000;
                if (stdEventTime >= 0) {
                    event.setDtend(tmp.getTimeInMillis() + stdEventTime);
                } else {
                    event.setDtend(tmp.getTimeInMillis() + 60 * 60000);
                }
                event.setAllDay(false);
                event.setTimeZone(Settings.Time.getUseHomeTimeZone(context)
                        ? Settings.Time.getHomeTimeZone(context)
                        : TimeZone.getDefault().getID());
            }
        }
        // A template duration in minutes replaces any end set above, counted from the current
        // start.
        if (template.getDuration() != null) {
            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(event.getDtstart());
            tmp.add(Calendar.MINUTE, template.getDuration());
            event.setDtend(tmp.getTimeInMillis());
        }
        if (template.getLocation() != null) {
            event.setLocation(template.getLocation());
        }
        if (template.getDescription() != null) {
            event.setDescription(template.getDescription());
        }
        // Template reminders replace the event's list. Entries are split on ";" if one is present,
        // otherwise on ",". A trailing "e" marks an email reminder, so "10;60e" gives an alert at
        // 10 minutes and an email at 60. Empty entries are skipped, and non-numeric ones throw
        // NumberFormatException.
        if (template.getReminder() != null) {
            String[] reminder;
            if(template.getReminder().contains(";")){
                reminder = template.getReminder().split(";");
            } else {
                reminder = template.getReminder().split(",");
            }
            ArrayList<BaseReminder> alarms  = event.getReminders(context.getContentResolver());
            alarms.clear();
            for (String aReminder : reminder) {
                if (!aReminder.isEmpty()) {
                    EventReminder alarm = new EventReminder();
                    alarm.setReminderId(null);
                    if (aReminder.endsWith("e")) {
                        aReminder = aReminder.substring(0, aReminder.length() - 1);
                        alarm.setMethod(Reminders.METHOD_EMAIL);
                    } else {
                        alarm.setMethod(Reminders.METHOD_ALERT);
                    }
                    int minutes = Integer.parseInt(aReminder);
                    alarm.setMinutes(minutes);
                    alarms.add(alarm);
                }
            }
        }
        if (template.getRrule() != null) {
            event.setRrule(template.getRrule());
        }
        // Guests replace the attendee list. Each non-empty comma-separated address becomes an
        // invited attendee with id -1, whose name is the address itself.
        if (template.getGuests() != null) {
            String[] mails = template.getGuests().split(",");
            ArrayList<EventAttendee> attendees = event.getAttendees(context.getContentResolver());
            attendees.clear();
            for (String mail : mails) {
                if (!mail.isEmpty()) {
                    EventAttendee attendee = new EventAttendee();
                    attendee.setAttendeeId(-1);
                    attendee.setName(mail);
                    attendee.setEmail(mail);
                    attendee.setRelationship(Attendees.RELATIONSHIP_ATTENDEE);
                    attendee.setType(Attendees.TYPE_NONE);
                    attendee.setStatus(Attendees.ATTENDEE_STATUS_INVITED);
                    attendees.add(attendee);
                }
            }
        }
        // Availability is copied as given, then passed through convertAvailabilityStatus when
        // isSamsungExchange returns true for the event.
        if (template.getShowMeAs() != null) {
            event.setAvailability(template.getShowMeAs());
            if (event.isSamsungExchange(context)) {
                event.convertAvailabilityStatus(context);
            }
        }
        if (template.getPrivacy() != null) {
            event.setEventAccessLevel(template.getPrivacy());
        }
        // A template contact with a null name clears the linked contact instead of setting it.
        if (template.getLinkedContact() != null) {
            if (template.getLinkedContact().getName() == null) {
                event.setLinkedContact(null);
            } else {
                event.setLinkedContact(template.getLinkedContact());
            }
        }
        // The emoticon is stored as a drawable resource name and resolved to its id. getIdentifier
        // returns 0 for an unknown name.
        if (template.getEmoticon() != null && !"".equals(template.getEmoticon())) {
            event.setEmoticon(context.getResources().getIdentifier(template.getEmoticon(), "drawable", context.getPackageName()));
        }
    }

    /*
    Only set if not null
     */
    public static void applyTemplateToTask(Context context, Task task, Template template) {
        // Task version of applyTemplateToEvent, with the same rule that null fields keep the
        // task's value. The differences: the color needs only getCustomColor, reminders split only
        // on ",", a timed template leaves start and end equal, priority is copied, and there are
        // no guests, availability or privacy.
        if (template.getCalendar() != null) {
            task.setCollectionId(template.getCalendar());
        }
        if (template.getCustomColor() != null) {
            task.setColor(template.getCustomColor(), Settings.Themecolor.getTheme(context) == 1);
        }
        if (template.getEventTitle() != null) {
            task.setTitle(template.getEventTitle());
        }
        if (template.getTime() != null) {
            if (template.getTime().equals("allday")) {
                task.setAllDay(true);
                task.setTimeZone("UTC");
                // An undated task with an "allday" template is dated today, as UTC midnight of the
                // local date. A task that already has a date keeps it.
                if (task.getDtstart() == Long.MAX_VALUE ) {
                    Calendar tmp = Calendar.getInstance();
                    DateTimeUtil.setToMidnight(tmp);
                    tmp.setTimeInMillis(tmp.getTimeInMillis() + tmp.getTimeZone().getOffset(tmp.getTimeInMillis()));
                    task.setDtstart(tmp.getTimeInMillis());
                    task.setDtend(tmp.getTimeInMillis());
                }
            } else {
                // A timed template keeps a dated task's day but sets its hour and minute; an
                // undated task is first placed at today's midnight. The calendar uses the task's
                // current zone, and afterwards the task takes the home or device zone.
                Calendar tmp = Calendar.getInstance(TimeZone.getTimeZone(task.getTimeZone()));
                if (task.getDtstart() != Long.MAX_VALUE) {
                    tmp.setTimeInMillis(task.getDtstart());
                } else {
                    DateTimeUtil.setToMidnight(tmp);
                }
                int startMinuteOfDay = Integer.parseInt(template.getTime());
                tmp.set(Calendar.HOUR_OF_DAY, startMinuteOfDay / 60);
                tmp.set(Calendar.MINUTE, startMinuteOfDay % 60);
                task.setDtstart(tmp.getTimeInMillis());
                task.setDtend(tmp.getTimeInMillis());
                task.setAllDay(false);
                task.setTimeZone(Settings.Time.getUseHomeTimeZone(context)
                        ? Settings.Time.getHomeTimeZone(context)
                        : TimeZone.getDefault().getID());
            }
        }
        // A template duration moves only the end, so start and end can differ after this step.
        if (template.getDuration() != null) {
            Calendar tmp = Calendar.getInstance();
            tmp.setTimeInMillis(task.getDtstart());
            tmp.add(Calendar.MINUTE, template.getDuration());
            task.setDtend(tmp.getTimeInMillis());
        }
        if (template.getLocation() != null) {
            task.setLocation(template.getLocation());
        }
        if (template.getDescription() != null) {
            task.setDescription(template.getDescription());
        }
        if (template.getReminder() != null) {
            String[] reminder = template.getReminder().split(",");
            ArrayList<BaseReminder> alarms  = task.getReminders(context.getContentResolver());
            alarms.clear();
            for (String aReminder : reminder) {
                if (!aReminder.isEmpty()) {
                    TaskReminder alarm = new TaskReminder();
                    alarm.setReminderId(null);
                    if (aReminder.endsWith("e")) {
                        aReminder = aReminder.substring(0, aReminder.length() - 1);
                        alarm.setMethod(Reminders.METHOD_EMAIL);
                    } else {
                        alarm.setMethod(Reminders.METHOD_ALERT);
                    }
                    int minutes = Integer.parseInt(aReminder);
                    alarm.setMinutes(minutes);
                    alarms.add(alarm);
                }
            }
        }
        if (template.getPriority() != null) {
            task.setPriority(template.getPriority());
        }
        if (template.getRrule() != null) {
            task.setRrule(template.getRrule());
        }
        if (template.getLinkedContact() != null) {
            if (template.getLinkedContact().getName() == null) {
                task.setLinkedContact(null);
            } else {
                task.setLinkedContact(template.getLinkedContact());
            }
        }
        if (template.getEmoticon() != null && !"".equals(template.getEmoticon())) {
            task.setEmoticon(context.getResources().getIdentifier(template.getEmoticon(), "drawable", context.getPackageName()));
        }
    }

    /**
     * Copies intent extras onto the event: title, begin and end with all-day and home-zone
     * handling, the all-day flag, location, description with linked-contact parsing, invited
     * emails, repetition, access level and availability. A template, when given, supplies the time
     * of day and the duration.
     */
    public static void applyIntentToEvent(Context context, Intent intent, Event event, Template template) {
        // Title
        if (intent.hasExtra(Events.TITLE)) {
            event.setTitle(intent.getStringExtra(Events.TITLE));
        } else if (intent.hasExtra(Intent.EXTRA_SUBJECT)) {
            event.setTitle(intent.getStringExtra(Intent.EXTRA_SUBJECT));
        }

        // The begin time extra is replaced with the template's time of day, unless the intent
        // carries an all-day flag.
        if (intent.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME)) {
            long startTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
            if (template != null && template.getTime() != null
                    && !template.getTime().equals("allday")
                    && !intent.hasExtra(CalendarContract.EXTRA_EVENT_ALL_DAY)) {
                Calendar tmp = Calendar.getInstance();
                tmp.setTimeInMillis(startTime);
                int startMinuteOfDay = Integer.parseInt(template.getTime());
                tmp.set(Calendar.HOUR_OF_DAY, startMinuteOfDay / 60);
                tmp.set(Calendar.MINUTE, startMinuteOfDay % 60);
                startTime = tmp.getTimeInMillis();
            }
            // The event counts as all-day when the intent says so, or when the event is already
            // all-day and the intent has no all-day extra, since the default true is then read.
            boolean isAllDayEvent = intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)
                    || (event.isAllDay() && intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
            // When only the event's own flag makes it all-day, the local begin time is moved by
            // the device offset onto the same date in UTC.
            if (isAllDayEvent && !intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false)) {
                startTime = startTime + TimeZone.getDefault().getOffset(startTime);
            }
            event.setDtstart(startTime);

            // Home zone: when the home zone's offset differs from the device's, a timed start is
            // moved by the device offset minus the home offset, so the chosen wall time holds at
            // home. Device UTC+1, home UTC-5: 10:00 on the device is 09:00 UTC, plus 1 h + 5 h
            // gives 15:00 UTC, which is 10:00 at home. This happens only if the event already has
            // the home offset or the intent marks it not all-day.
            if (Settings.Time.getUseHomeTimeZone(context) && TimeZone.getDefault().getOffset(startTime)
                    != TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime)) {
                if ((TimeZone.getTimeZone(event.getTimeZone()).getOffset(startTime))
                        == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime)
                        || !intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true)) {
                    if (!isAllDayEvent) {
                        event.setDtstart(startTime + TimeZone.getDefault().getOffset(startTime)
                                - TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime));
                    }
                }
            }

            // The duration in milliseconds comes from the template or the standard event time. A
            // negative value with no end extra makes the end equal the start.
            long duration;
            if (template != null && template.getDuration() != null) {
                duration = template.getDuration() * 60000;
            } else {
                duration = Settings.EventDefaults.getStandardEventTime(context) * 60000;
            }

            if (duration < 0 && !intent.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME)) {
                event.setDtend(event.getDtstart());
            } else {
                if (intent.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME)) {
                    // With an end extra, the duration is the intent's end minus its begin. It is
                    // measured before the shifts above, then added to the shifted start.
                    long startTime2 = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
                    long endTime2 = intent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0);
                    duration = endTime2 - startTime2;
                }
                event.setDtend(event.getDtstart() + duration);
            }
        }
        // An explicit all-day extra sets the flag and the zone (UTC for all-day, otherwise home or
        // device zone) and swaps a default reminder for the matching kind.
        if (intent.hasExtra(CalendarContract.EXTRA_EVENT_ALL_DAY)) {
            event.setAllDay(intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));
            if (event.isAllDay()) {
                event.setTimeZone("UTC");
            } else {
                event.setTimeZone(Settings.Time.getUseHomeTimeZone(context)
                        ? Settings.Time.getHomeTimeZone(context)
                        : TimeZone.getDefault().getID());
            }
            EventUtil.replaceDefaultEventReminder(context, event);
        }
        if (intent.hasExtra(Events.EVENT_LOCATION)) {
            event.setLocation(intent.getStringExtra(Events.EVENT_LOCATION));
        }
        if (intent.hasExtra(Events.DESCRIPTION)) {
            String description = intent.getStringExtra(Events.DESCRIPTION);
            // A description with a "Linked Contact" marker and a "}" is parsed with
            // LinkedContact.fromDescription. If splitting on "}" gives exactly two parts and the
            // second contains "@", that tail is dropped before parsing. The contact is taken, and
            // removed from the text, only when the event has none yet.
            if (!TextUtils.isEmpty(description)
                    && description.contains("Linked Contact")
                    && description.contains("}")) {
                String[] descriptionSplit = description.split("\\}");
                if (descriptionSplit.length == 2 && descriptionSplit[1].contains("@")) {
                    description = descriptionSplit[0] + "}";
                }
                LinkedContact linkedContact =
                        LinkedContact.fromDescription(description, Util.getSimpleGson());
                if (linkedContact != null && event.getLinkedContact() == null) {
                    description = LinkedContact.getDescriptionWithoutContact(description);
                    event.setLinkedContact(linkedContact);
                }
            }
            event.setDescription(description);
        } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            String description = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (!TextUtils.isEmpty(description)) {
                // For shared text containing a maps short link with more than three lines, a
                // non-empty second line becomes the location. The full text is still used as the
                // description.
                if (description.contains("\n\nhttps://goo.gl/maps/")) {
                    String[] descriptionSplit = description.split("\n");
                    if (descriptionSplit.length > 3 && !TextUtils.isEmpty(descriptionSplit[1])) {
                        event.setLocation(descriptionSplit[1]);
                    }
                }
                event.setDescription(description);
            }
        }
        // Each address in the extra is appended as an optional, invited attendee with id -1.
        // Existing attendees are kept, whereas template guests replace them.
        if (intent.hasExtra(Intent.EXTRA_EMAIL)) {
            String[] mails = intent.getStringArrayExtra(Intent.EXTRA_EMAIL);
            if (mails != null) {
                ArrayList<EventAttendee> attendees = event.getAttendees(context.getContentResolver());
                for (String mail : mails) {
                    EventAttendee attendee = new EventAttendee();
                    attendee.setAttendeeId(-1);
                    attendee.setEmail(mail);
                    attendee.setRelationship(Attendees.RELATIONSHIP_ATTENDEE);
                    attendee.setType(Attendees.TYPE_OPTIONAL);
                    attendee.setStatus(Attendees.ATTENDEE_STATUS_INVITED);
                    attendees.add(attendee);
                }
            }
        }
        if (intent.hasExtra(Events.RRULE)) {
            event.setRrule(intent.getStringExtra(Events.RRULE));
        }
        if (intent.hasExtra(Events.ACCESS_LEVEL)) {
            event.setEventAccessLevel(intent.getIntExtra(Events.ACCESS_LEVEL, Events.ACCESS_DEFAULT));
        }
        if (intent.hasExtra(Events.AVAILABILITY)) {
            event.setAvailability(intent.getIntExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY));
        }
    }

    /**
     * Task version of applyIntentToEvent. The title comes from the title extra or EXTRA_TEXT. The
     * begin-time extra selects one of four paths: a real begin time, or -1 together with an
     * "allday" template, a timed template, or no template time. Reading with default -42 keeps an
     * absent extra from matching -1. Afterwards the all-day flag, location, description,
     * repetition (only for tasks without a parent) and task list id are copied when present.
     */
    public static void applyIntentToTask(Context context, Intent intent, Task task, Template template) {
        // Title
        if (intent.hasExtra(Events.TITLE)) {
            task.setTitle(intent.getStringExtra(Events.TITLE));
        } else if (intent.hasExtra(Intent.EXTRA_TEXT)) {
            task.setTitle(intent.getStringExtra(Intent.EXTRA_TEXT));
        }

        // A begin time other than -1 leads to the template time, the standard task time, or the
        // given value.
        if (intent.hasExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME)
                && intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -1) != -1) {
            long startTime = intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
            // A timed template sets the time of day on the given date through
            // getBeginTimeFromDefaultTemplate.
            if (template != null && template.getTime() != null && !template.getTime().equals("allday")) {
                startTime = getBeginTimeFromDefaultTemplate(startTime, template);
                task.setDtstart(startTime);
                task.setDtend(startTime);
            } else if (startTime != Long.MAX_VALUE) {

                // Days are compared by Julian day number in the default zone.
                Calendar current = Calendar.getInstance();
                int currentJulianDay = DateTimeUtil.getJulianDay(current);

                Calendar tmp = Calendar.getInstance();
                tmp.setTimeInMillis(startTime);
                int startTimeJulianDay = DateTimeUtil.getJulianDay(tmp);

                // A begin on a day other than today gets the standard task time of day, if one is
                // set. An all-day task is then shifted by the device offset so its date holds in
                // UTC. On today itself the start stays as already set, except that an "allday"
                // template with a standard time set shifts it by the offset.
                if (startTimeJulianDay != currentJulianDay) {
                    int startMinuteOfDay = Settings.EventDefaults.getStandardTaskTime(context);
                    if (startMinuteOfDay != -1) {
                        DateTimeUtil.setToMidnight(tmp);
                        tmp.add(Calendar.MINUTE, startMinuteOfDay);
                    }
                    if (task.isAllDay()) {
                        tmp.setTimeInMillis(tmp.getTimeInMillis() + TimeZone.getDefault().getOffset(startTime));
                    }
                    task.setDtstart(tmp.getTimeInMillis());
                    task.setDtend(tmp.getTimeInMillis());
                } else if (template != null && template.getTime() != null && template.getTime().equals("allday")) {
                    // All-day start time currently not allowed
                    if (Settings.EventDefaults.getStandardTaskTime(context) != -1) {
                        task.setDtstart(task.getDtstart() +
                                TimeZone.getDefault().getOffset(task.getDtstart()));
                        task.setDtend(task.getDtstart());
                    }
                }
                // startTime is reread from the task so the home-zone check below uses the final
                // start. The default reminder is then matched to the all-day state.
                startTime = task.getDtstart();
                EventUtil.replaceDefaultTaskReminder(context, task);
            } else {
                // A begin of Long.MAX_VALUE is copied unchanged, which leaves the task undated.
                task.setDtstart(startTime);
                task.setDtend(startTime);
            }

            // Same home-zone shift as in applyIntentToEvent, applied only to timed tasks whose
            // zone already has the home offset. Start and end move together.
            if (Settings.Time.getUseHomeTimeZone(context)
                    && !task.isAllDay()
                    && TimeZone.getDefault().getOffset(startTime)
                    != TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime)
                    && TimeZone.getTimeZone(task.getTimeZone()).getOffset(startTime)
                    == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime)) {
                long newTime = startTime + TimeZone.getDefault().getOffset(startTime)
                        - TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime);
                task.setDtstart(newTime);
                task.setDtend(newTime);
            }

            // An undated result is forced to all-day in UTC.
            if (task.getDtstart() == Long.MAX_VALUE) {
                task.setAllDay(true);
                task.setTimeZone("UTC");
            }
        } else if (intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -42) == -1
            && template != null && template.getTime() != null && template.getTime() .equals("allday")
            && Settings.EventDefaults.getStandardTaskTime(context) != -1) {
            // All-day start time currently not allowed
            task.setDtstart(task.getDtstart() +
                    TimeZone.getDefault().getOffset(task.getDtstart()));
            task.setDtend(task.getDtstart());
        } else if (intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -42) == -1
                && template != null && template.getTime() != null && !template.getTime().equals("allday")) {
            // Begin -1 with a timed template: without a standard task time, the start is shifted
            // back by the device offset; otherwise the template time of day is applied. The
            // home-zone shift follows, with no check of the all-day flag here.
            if (Settings.EventDefaults.getStandardTaskTime(context) == -1) {
                task.setDtstart(task.getDtstart() - TimeZone.getDefault().getOffset(task.getDtstart()));
                task.setDtend(task.getDtstart());
            } else {
                long startTime = getBeginTimeFromDefaultTemplate(task.getDtstart(), template);
                task.setDtstart(startTime);
                task.setDtend(startTime);
            }
            long startTime = task.getDtstart();
            if (Settings.Time.getUseHomeTimeZone(context)
                    && TimeZone.getDefault().getOffset(startTime)
                    != TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime)
                    && TimeZone.getTimeZone(task.getTimeZone()).getOffset(startTime)
                    == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime)) {
                long newTime = startTime + TimeZone.getDefault().getOffset(startTime)
                        - TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime);
                task.setDtstart(newTime);
                task.setDtend(newTime);
            }
        } else if (intent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, -42) == -1) {
            // Begin -1 without a template time: only the default reminder is refreshed, and timed
            // tasks get the home-zone shift.
            EventUtil.replaceDefaultTaskReminder(context, task);
            long startTime = task.getDtstart();
            if (Settings.Time.getUseHomeTimeZone(context)
                    && !task.isAllDay()
                    && TimeZone.getDefault().getOffset(startTime)
                    != TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime)
                    && TimeZone.getTimeZone(task.getTimeZone()).getOffset(startTime)
                    == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime)) {
                long newTime = startTime + TimeZone.getDefault().getOffset(startTime)
                        - TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(context)).getOffset(startTime);
                task.setDtstart(newTime);
                task.setDtend(newTime);
            }
        }
        // An explicit all-day extra sets the flag and zone and refreshes the default reminder.
        if (intent.hasExtra(CalendarContract.EXTRA_EVENT_ALL_DAY)) {
            task.setAllDay(intent.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, true));
            if (task.isAllDay()) {
                task.setTimeZone("UTC");
            } else {
                task.setTimeZone(Settings.Time.getUseHomeTimeZone(context)
                        ? Settings.Time.getHomeTimeZone(context)
                        : TimeZone.getDefault().getID());
            }
            EventUtil.replaceDefaultTaskReminder(context, task);
        }
        if (intent.hasExtra(Events.EVENT_LOCATION)) {
            task.setLocation(intent.getStringExtra(Events.EVENT_LOCATION));
        }
        if (intent.hasExtra(Events.DESCRIPTION)) {
            task.setDescription(intent.getStringExtra(Events.DESCRIPTION));
        }
        // Tasks with a parent id never take a repetition rule from the intent.
        if (intent.hasExtra(Events.RRULE) && task.getParentTaskId() == null) {
            task.setRrule(intent.getStringExtra(Events.RRULE));
        }
        if (intent.hasExtra("tasklist_id")) {
            task.setCollectionId(intent.getStringExtra("tasklist_id"));
        }
    }

    /**
     * Replaces the reminders with the default for the event's current all-day state in two cases:
     * the list is null or empty, or it holds one reminder equal to the other state's default. A
     * timed event switched to all-day whose only reminder is the timed default gets the all-day
     * default instead. Any other set of reminders is kept.
     */
    public static void replaceDefaultEventReminder(Context context, Event event) {
        if (event.getReminders() != null && event.getReminders().size() == 1
            && (event.isAllDay()
            ? event.getReminders().get(0).getMinutes()
            == Settings.EventDefaults.getStandardReminderTimeEvents(context)
            : event.getReminders().get(0).getMinutes()
            == Settings.EventDefaults.getStandardReminderTimeEventsAllDay(context))) {
            event.setReminders(getCorrectDefaultEventReminder(context, event.isAllDay()));
        } else if (event.getReminders() == null || event.getReminders().size() == 0) {
            event.setReminders(getCorrectDefaultEventReminder(context, event.isAllDay()));
        }
    }

    /**
     * Returns a list with one alert reminder at the matching default minutes, or an empty list
     * when the setting holds its suppressing value (-11111 for all-day, -1 for timed).
     */
    private static ArrayList<BaseReminder> getCorrectDefaultEventReminder(
            Context context, boolean isAllDay) {
        int reminderMinutes;
        if (isAllDay) {
            reminderMinutes = Settings.EventDefaults.getStandardReminderTimeEventsAllDay(context);
        } else {
            reminderMinutes = Settings.EventDefaults.getStandardReminderTimeEvents(context);
        }
        ArrayList<BaseReminder> reminders = new ArrayList<>();
        if ((isAllDay && reminderMinutes != -11111)
                || (!isAllDay && reminderMinutes != -1)) {
            EventReminder alarm = new EventReminder();
            alarm.setMinutes(reminderMinutes);
            alarm.setMethod(Reminders.METHOD_ALERT);
            reminders.add(alarm);
        }
        return reminders;
    }

    /**
     * Same rule as replaceDefaultEventReminder, using the task reminder settings.
     */
    public static void replaceDefaultTaskReminder(Context context, Task task) {
        if (task.getReminders() != null && task.getReminders().size() == 1
            && (task.isAllDay()
            ? task.getReminders().get(0).getMinutes()
            == Settings.EventDefaults.getStandardReminderTimeTasks(context)
            : task.getReminders().get(0).getMinutes()
            == Settings.EventDefaults.getStandardReminderTimeTasksAllDay(context))) {
            task.setReminders(getCorrectDefaultTaskReminder(context, task.isAllDay()));
        } else if (task.getReminders() == null || task.getReminders().size() == 0) {
            task.setReminders(getCorrectDefaultTaskReminder(context, task.isAllDay()));
        }
    }

    /**
     * Task version of getCorrectDefaultEventReminder, producing TaskReminder entries.
     */
    private static ArrayList<BaseReminder> getCorrectDefaultTaskReminder(
            Context context, boolean isAllDay) {
        int reminderMinutes;
        if (isAllDay) {
            reminderMinutes = Settings.EventDefaults.getStandardReminderTimeTasksAllDay(context);
        } else {
            reminderMinutes = Settings.EventDefaults.getStandardReminderTimeTasks(context);
        }
        ArrayList<BaseReminder> reminders = new ArrayList<>();
        if ((isAllDay && reminderMinutes != -11111)
                || (!isAllDay && reminderMinutes != -1)) {
            TaskReminder alarm = new TaskReminder();
            alarm.setMinutes(reminderMinutes);
            alarm.setMethod(Reminders.METHOD_ALERT);
            reminders.add(alarm);
        }
        return reminders;
    }

    public static boolean useAllDayReminders(BaseItem baseItem) {
        return useAllDayReminders(baseItem.isAllDay());
    }

    /**
     * True only for all-day items on devices where deviceHasEmuiRom is false, running API 23 or
     * newer, or API 21 or 22 with one of two fixed Build.BRAND or Build.MANUFACTURER values.
     */
    public static boolean useAllDayReminders(boolean isAllDay) {
        return isAllDay
                && !deviceHasEmuiRom()
                && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && (Build.BRAND.equalsIgnoreCase("google")
                || Build.MANUFACTURER.equalsIgnoreCase("motorola"))));
    }

    /**
     * Keeps only reminders with non-negative minutes. A null or empty list is left untouched.
     */
    public static void deleteAllDayOnlyReminder(BaseItem baseItem) {
        if (baseItem.getReminders() != null && baseItem.getReminders().size() > 0) {
            baseItem.setReminders(getListWithoutAllDayOnlyReminders(baseItem.getReminders()));
        }
    }

    /**
     * Returns a new list, dropping reminders with negative minutes as the all-day-only kind.
     */
    public static ArrayList<BaseReminder> getListWithoutAllDayOnlyReminders(ArrayList<BaseReminder> reminders) {
        ArrayList<BaseReminder> result = new ArrayList<>();
        for (BaseReminder reminder : reminders) {
            if (reminder.getMinutes() >= 0) {
                result.add(reminder);
            }
        }

        return result;
    }

    /**
     * Sets the hour and minute of startTime's local date from the template minute of day, so "480"
     * gives 08:00. Seconds and milliseconds stay as in startTime. The template time must be
     * numeric, not "allday".
     */
    private static long getBeginTimeFromDefaultTemplate(long startTime, Template template) {
        Calendar tmp = Calendar.getInstance();
        tmp.setTimeInMillis(startTime);
        int startMinuteOfDay = Integer.parseInt(template.getTime());
        tmp.set(Calendar.HOUR_OF_DAY, startMinuteOfDay / 60);
        tmp.set(Calendar.MINUTE, startMinuteOfDay % 60);
        return tmp.getTimeInMillis();
    }

    /**
     * Removes "key=value" from a semicolon-separated rule and tidies the separators. Removing
     * COUNT from "FREQ=WEEKLY;COUNT=5;BYDAY=MO" gives "FREQ=WEEKLY;;BYDAY=MO", then
     * "FREQ=WEEKLY;BYDAY=MO". Removing the last pair leaves a trailing ";", which is cut. A rule
     * without the key is returned unchanged.
     */
    public static String deleteKeyFromRepetitionRule(String repetitionRule, String key) {
        String result = repetitionRule;
        if (repetitionRule.contains(key)) {
            result = result.replaceFirst(key.concat("=").concat(getKeyValues(repetitionRule, key)), "").replaceFirst(";;", ";");
            if (result.endsWith(";")) {
                result = result.substring(0, result.length() - 1);
            }
        }
        return result;
    }

    /**
     * Returns the text after the first "key=" up to the next ";" or the end, so INTERVAL in
     * "FREQ=DAILY;INTERVAL=2" gives "2". A rule without the key gives an empty string.
     */
    private static String getKeyValues(String repetitionRule, String key) {
        if (repetitionRule.contains(key)) {
            String result = repetitionRule.substring(repetitionRule.indexOf(key.concat("=")) + key.length() + 1);
            int index = result.indexOf(";");
            result = index == -1 ? result : result.substring(0, index);
            return result;
        }
        return "";
    }

    /**
     * Looks up a user color override keyed by account type, account name and default color joined
     * together; without one, the default is used. A negative value, whose alpha is 128 or more,
     * may be darkened by the calendar color theme setting. A non-negative value is negated. A
     * result with zero alpha is made opaque and keeps its RGB.
     */
    public static int getProperCalendarColor(
            int defaultColor, String accountType, String accountName, Context context) {
        SharedPreferences colorPrefs = context.getSharedPreferences("Color", Context.MODE_PRIVATE);
        int color = colorPrefs.getInt(accountType + accountName + defaultColor, defaultColor);
        if (color < 0) {
            if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(context)) {
                color = ColorUtil.getDarkerCalendarColor(color);
            }
        } else {
            color = color * (-1);
        }
        if (Color.alpha(color) == 0) {
            color = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));
        }
        return color;
    }

    /**
     * Returns the user-chosen calendar name, keyed like the color override, or the default name
     * when none is stored.
     */
    public static String getProperCalendarName(
            String defaultName, String accountType, String accountName, Context context) {
        SharedPreferences namePrefs = context.getSharedPreferences("Name", Context.MODE_PRIVATE);
        return namePrefs.getString(accountType + accountName + defaultName, defaultName);
    }

    /**
     * Finds the "BC2-Emoticon: " marker and resolves the word after it, up to the first newline,
     * as a drawable name. Returns 0 when the description is empty, has no marker, or names an
     * unknown drawable. "Notes\n\nBC2-Emoticon: star\nMore" resolves "star".
     */
    public static int getEmoticonFromDescription(Context context, String description) {
        String emoticon = null;
        if (description != null && !description.isEmpty()) {
            // Pattern.quote makes split treat the marker literally. Only the segment after the
            // first marker is read.
            String[] descriptionSplit = description.split(Pattern.quote("BC2-Emoticon: "));
            if (descriptionSplit.length > 1 && descriptionSplit[1] != null) {
                try {
                    String emoticonPlusText = descriptionSplit[1].trim();
                    int separator = emoticonPlusText.indexOf("\n");
                    emoticon = separator != -1
                            ? emoticonPlusText.substring(0, separator)
                            : emoticonPlusText;
                } catch (NumberFormatException e) {
                    LogUtil.logException(e);
                    return 0;
                }
            }
        }
        if (emoticon != null) {
            return context.getResources().getIdentifier(emoticon, "drawable", context.getPackageName());
        }
        return 0;
    }

    /**
     * Reverses the marker format. It keeps the trimmed text before the marker and appends whatever
     * follows the emoticon line, with no separator, so "Notes\n\nBC2-Emoticon: star\nMore" gives
     * "NotesMore". A description without the marker is only trimmed; null or empty is returned as
     * it is.
     */
    public static String getDescriptionWithoutEmoticon(String description) {
        if (description != null && !description.isEmpty()) {
            String[] descriptionSplit = description.split(Pattern.quote("BC2-Emoticon: "));
            String strippedDescription = descriptionSplit[0].trim();
            if (descriptionSplit.length > 1 && descriptionSplit[1] != null) {
                String emoticonPlusText = descriptionSplit[1].trim();
                int separator = emoticonPlusText.indexOf("\n");
                if (separator != -1 && emoticonPlusText.length() > separator + 1) {
                    strippedDescription = strippedDescription +
                            emoticonPlusText.substring(separator + 1);
                }
            }
            return strippedDescription;
        }
        return description;
    }

    /**
     * Writes the linked contact through LinkedContact.toDescription, then appends a blank line and
     * the marker with the emoticon's resource entry name, the format getEmoticonFromDescription
     * and getDescriptionWithoutEmoticon read back. Each part is added only when present; with
     * neither, the description is unchanged.
     */
    public static String emoticonLinkedContactToDescription(
            Context context, String description, int emoticon, LinkedContact linkedContact) {
        if (emoticon != 0 && linkedContact != null) {
            description = linkedContact.toDescription(description) +
                    "\n\n" + "BC2-Emoticon: " + context.getResources().getResourceEntryName(emoticon);
        } else if (emoticon == 0 && linkedContact != null) {
            description = linkedContact.toDescription(description);
        } else if (emoticon != 0) {
            description = description +
                    "\n\n" + "BC2-Emoticon: " + context.getResources().getResourceEntryName(emoticon);
        }
        return description;
    }

    /**
     * Decides whether an item has ended. With the overdue-to-today setting on, a task whose
     * pre-move begin is more than a day old and whose isStatus flag is false never counts as past.
     */
    public static boolean eventIsInPast(BaseItem event, Context context) {
        if (event instanceof Task
                && Settings.Ui.getTasksShowOverdueToday(context)
                && ((Task) event).getBeginBeforeMoveToToday() + DateUtils.DAY_IN_MILLIS
                    < System.currentTimeMillis()
                && !((Task) event).isStatus()) {
            return false;
        }

        // All-day ends are stored on UTC dates, so the current time is moved by the zone's raw
        // offset, without daylight saving, before comparing. At UTC+2, 23:00 local is 21:00 UTC
        // and becomes 23:00 for the comparison with an end at the next UTC midnight.
        if (event.isAllDay()) {
            return event.getEnd() < System.currentTimeMillis() + TimeZone.getDefault().getRawOffset();
        }
        return event.getEnd() < System.currentTimeMillis();
    }

    // Check if EMUI ROM. Used to disable/enable allDayOnly reminder hack
    public static boolean deviceHasEmuiRom() {
        // True when Build.MANUFACTURER matches one fixed name and Build.BRAND does not match
        // another. useAllDayReminders returns false on such devices.
        return Build.MANUFACTURER.equalsIgnoreCase("huawei")
                && !Build.BRAND.equalsIgnoreCase("google");
    }

    /**
     * Inserts a one-hour event dated 30 days back into the given calendar, with DELETED already
     * set to 1, a yearly rule with one occurrence and confirmed status, then deletes it by the id
     * in the returned Uri. Every exception, including one from a null Uri, is caught and dropped.
     */
    public static void executeWorkaroundForEmuiRoms(Context context, String firstAvailableCalendarId) {
        ContentValues values = new ContentValues();
        values.put(Events.TITLE, "Workaround for Huawei");
        // 30 days in milliseconds. The DURATION value "P3600S" below is one hour.
        long month = 30 * DateUtils.DAY_IN_MILLIS;
        values.put(Events.DTSTART, System.currentTimeMillis() - month);
        values.put(Events.DURATION, "P3600S");
        values.put(Events.RRULE, "FREQ=YEARLY;COUNT=1;INTERVAL=5;WKST=MO");
        values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(Events.CALENDAR_ID, firstAvailableCalendarId);
        values.put(Events.ALL_DAY, false);
        values.put(Events.ACCESS_LEVEL, Events.ACCESS_DEFAULT);
        values.put(Events.STATUS, Events.STATUS_CONFIRMED);
        values.put(Events.DELETED, 1);

        Uri eventUri;
        long eventId;
        try {
            eventUri = context.getContentResolver().insert(Events.CONTENT_URI, values);
            String eventIdString = eventUri.getLastPathSegment();
            if (eventIdString != null) {
                eventId = Long.parseLong(eventIdString);

                context.getContentResolver().delete(ContentUris
                                .withAppendedId(Events.CONTENT_URI, eventId),
                                null, null);
            }
        } catch (Exception e) {
            //Don't log exception
        }
    }

    /**
     * Queries the provider for one account's event colors. The color type is written into the
     * selection, while account type and name are bound as arguments. The caller must close the
     * returned cursor, which ContentResolver.query may return as null.
     */
    public static Cursor getEventColorCursor(
            Activity activity, String accountType, String accountName) {
        String colorSelection =
                CalendarContract.Colors.COLOR_TYPE + "=" + CalendarContract.Colors.TYPE_EVENT
                        + " AND " + CalendarContract.Colors.ACCOUNT_TYPE + "=?"
                        + " AND " + CalendarContract.Colors.ACCOUNT_NAME + "=?";
        String[] colorSelectionArgs = new String[]{
                accountType, accountName
        };

        return activity.getContentResolver().query(
                CalendarContract.Colors.CONTENT_URI, null, colorSelection,
                colorSelectionArgs, null);
    }
}
