/*
 * Reacts to finished insert, update and delete results by checking the cookie's type and posting
 * change notifications to the URIs in CustomListenerProvider, TasksContract or CalendarContract.
 * After an event insert, it reads the new row id from the result URI and stamps it onto the
 * event's reminders and attendees. It then queues their save operations, plus Exchange-specific
 * repair operations, in one follow-up startOperation call. After a calendar insert, it stores the
 * calendar's favorite and ringtone values in SharedPreferences. When mContext or mResolver yields
 * null, the step needing it is skipped.
 */
package com.welmerel.bizcal.data.ops;

import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract;

import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.provider.CustomListenerProvider;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.util.EventUtil;

import java.util.ArrayList;

public class CalendarQueryHandler extends AsyncQueryHandler {
	public CalendarQueryHandler(Context context) {
		super(context);
	}

	@Override
	protected void onInsertComplete(Object cookie, ContentProviderResult results, boolean notifyChange) {
		// Notify listeners about the new id of an inserted event
		if (results != null && results.uri != null) {
			// The id is the URI's last segment, so a result URI ending in /42 gives "42".
			String lastId = results.uri.getLastPathSegment();

			if (lastId != null) {
				if (cookie instanceof Event) {
					Event event = (Event) cookie;

					// Only when notifyNewId(true) returns true do listeners get the id, appended
					// as in ID_UPDATE_URI/42.
					if (event.notifyNewId(true)) {
						Uri.Builder builder = CustomListenerProvider.ID_UPDATE_URI.buildUpon();
						builder.appendPath(lastId);
						notifyChange(builder.build());
					}
				}
			}
		}

		if (cookie instanceof CalendarModel) {
			CalendarModel calendarModel = (CalendarModel) cookie;

			// The preference key joins the new calendar id with the account name, so id "7" under
			// account "work" is stored as "7work" in both the Favorite and Ringtone files.
			String calendarId = results.uri.getLastPathSegment();
			Context context = mContext.get();
			if (context != null) {
				context.getSharedPreferences("Favorite", Context.MODE_PRIVATE).edit().putInt(calendarId + calendarModel.getAccountName(), calendarModel.getFavorite()).apply();
				context.getSharedPreferences("Ringtone", Context.MODE_PRIVATE).edit().putString(calendarId + calendarModel.getAccountName(), calendarModel.getRingtoneUri(context)).apply();
			}

			if (notifyChange) {
				notifyChange(CustomListenerProvider.CALENDAR_URI);
			}
		} else if (cookie instanceof Event) {
			Event event = (Event) cookie;
			if (results != null && results.uri != null) {
				// The item id must be set before the loops below, because each reminder and
				// attendee copies it from event.getItemId().
				event.setItemId(results.uri.getLastPathSegment());

				ArrayList<CalendarOperation> operations = new ArrayList<>();

				if (event.getReminders() != null) {
					for (BaseReminder reminders : event.getReminders()) {
						// The old reminder id is cleared, and the new event id is set, so each
						// save operation targets the freshly inserted row.
						reminders.setReminderId(null);
						reminders.setItemId(event.getItemId());
						operations.add(reminders.getSaveContentProviderOperation());
					}
				}

				if (event.getAttendees() != null && event.getAttendees().size() > 0) {
					// This is a substring test, so any account type containing "eas" or "exchange"
					// qualifies. The repair operation is queued ahead of the attendee saves.
					if(event.getAccountType().contains("eas") || event.getAccountType().contains("exchange")) {
						Context context = mContext.get();
						if(context != null) {
							CalendarOperation calendarOperation = event.getRepairExchangeAttendeesContentProviderOperation(context);
							if (calendarOperation != null) {
								operations.add(calendarOperation);
							}
						}
					}

					for (EventAttendee attendee : event.getAttendees()) {
						// Resetting the attendee id to -1 detaches it from any earlier row before
						// it is saved under the new event id.
						attendee.setAttendeeId(-1);
						attendee.setEventId(event.getItemId());
						operations.add(attendee.getSaveContentProviderOperation());
					}
				}

				// A third extra operation is added only for Exchange-type accounts on a device
				// where EventUtil.deviceHasEmuiRom() is true and the API level is N (24) or
				// higher.
				if((event.getAccountType().contains("eas") || event.getAccountType().contains("exchange")) && EventUtil.deviceHasEmuiRom() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Context context = mContext.get();
					if (context != null) {
						operations.add(event.getRepairHuaweiOutlookEventsContentProviderOperation(context));
					}
				}

				// An event with no reminders, no attendees and no matching repair case issues no
				// follow-up call.
				if (operations.size() > 0) {
					startOperation(operations.toArray(new CalendarOperation[operations.size()]));
				}
			}
			// This runs even when results or results.uri was null, so listeners are still told of
			// the insert.
			if (notifyChange) {
				notifyChange(CustomListenerProvider.EVENT_URI);
				// The system Events URI is notified with syncToNetwork true, unlike the custom
				// URIs.
				notifyChange(CalendarContract.Events.CONTENT_URI, true);
			}
		} else if (cookie instanceof EventReminder) {
			if (notifyChange) {
				notifyChange(CustomListenerProvider.EVENT_URI);
			}
		} else if (cookie instanceof EventAttendee) {
			if (notifyChange) {
				notifyChange(CustomListenerProvider.EVENT_URI);
			}
		} else if(cookie instanceof Task) {
			if(notifyChange) {
				notifyChange(TasksContract.Tasks.CONTENT_URI);
			}
		}
	}

	@Override
	protected void onUpdateComplete(Object cookie, ContentProviderResult results, boolean notifyChange) {
		// Birthday cookies get a notification only from updates, and any cookie type not listed
		// produces no notification.
		if (notifyChange) {
			if (cookie instanceof CalendarModel) {
				notifyChange(CustomListenerProvider.CALENDAR_URI);
			} else if (cookie instanceof Event) {
				notifyChange(CustomListenerProvider.EVENT_URI);
				notifyChange(CalendarContract.Events.CONTENT_URI, true);
			} else if (cookie instanceof EventReminder) {
				notifyChange(CustomListenerProvider.EVENT_URI);
			} else if (cookie instanceof EventAttendee) {
				notifyChange(CustomListenerProvider.EVENT_URI);
			} else if (cookie instanceof Birthday) {
				notifyChange(CustomListenerProvider.BIRTHDAY_URI);
			} else if(cookie instanceof Task) {
				notifyChange(TasksContract.Tasks.CONTENT_URI);
			}
		}
	}

	@Override
	protected void onDeleteComplete(Object cookie, ContentProviderResult results, boolean notifyChange) {
		if (notifyChange) {
			if (cookie instanceof CalendarModel) {
				notifyChange(CustomListenerProvider.CALENDAR_URI);
			} else if (cookie instanceof Event) {
				// If notifyNewId(false) returns true, the generic EVENT_URI notification for this
				// delete is suppressed.
				if (!((Event) cookie).notifyNewId(false)) {
					notifyChange(CustomListenerProvider.EVENT_URI);
				}
			} else if (cookie instanceof EventReminder) {
				notifyChange(CustomListenerProvider.EVENT_URI);
			} else if (cookie instanceof EventAttendee) {
				notifyChange(CustomListenerProvider.EVENT_URI);
			} else if(cookie instanceof  Task) {
				notifyChange(TasksContract.Tasks.CONTENT_URI);
			}
		}
	}

	/**
	 * Custom listener URIs default to syncToNetwork false.
	 */
	private void notifyChange(Uri uri) {
		notifyChange(uri, false);
	}

	private void notifyChange(Uri uri, boolean syncToNetwork) {
		ContentResolver resolver = mResolver.get();
		if (resolver != null) {
			resolver.notifyChange(uri, null, syncToNetwork);
		}
	}
}
