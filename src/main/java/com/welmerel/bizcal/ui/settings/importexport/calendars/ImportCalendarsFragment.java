/*
 * Adds calendar-specific controls to the shared import screen and starts an import of one selected
 * iCalendar file into a chosen device calendar. onCreateView inflates an attendee checkbox and a
 * destination spinner filled by loadCalendars from the system calendar provider. The spinner
 * listener keeps mSelectedCalendar in step with the choice. importData serializes that calendar to
 * JSON and hands it, with the file path and attendee flag, to ImportExportCalendarsTask through a
 * progress dialog. Checking "create local" opens a calendar editor, and onActivityResult reloads
 * the list and selects the new calendar.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.misc.BaseCollectionAdapter;
import com.welmerel.bizcal.ui.dialogs.CalendarEditDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ImportExportProgressDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseImportFragment;
import com.welmerel.bizcal.ui.settings.importexport.FileBaseAdapter;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

public class ImportCalendarsFragment extends BaseImportFragment {

	/**
	 * Bundle key that carries the attendee checkbox state across recreation; onCreateView reads it
	 * back.
	 */
	private static final String KEY_ATTENDEE_CHECKBOX = "attendee_checkbox";

	/**
	 * Calendars listed in the spinner, rebuilt by loadCalendars; the adapter is built from this
	 * array, so after each reload the code sets a new adapter.
	 */
	private CalendarModel[] mCalendars;
	private Spinner mCalendarSpinner;
	private LinearLayout mCalendarSpinnerLayout;

	private CheckBox mCbAttendees;
	private CheckBox mCbCreateLocal;

	/**
	 * Import destination, assigned only by the spinner's item-selected listener and read by
	 * importData.
	 */
	private BaseCollection mSelectedCalendar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Call base method
		LinearLayout fragmentBackground = (LinearLayout) super.onCreateView(inflater, container, savedInstanceState);

		// Inflate Fields
		LinearLayout attendeesField = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.calendars_im_export_attendee_field, container, false);

		// Get Views
		mCbAttendees = attendeesField.findViewById(R.id.calendars_im_export_attendees_cb);
		TextView attendeesText = attendeesField.findViewById(R.id.calendars_im_export_attendees_tv);
		View attendeesLayout = attendeesField.findViewById(R.id.calendars_im_export_attendee_field);

		// Set Text
		attendeesText.setText(R.string.import_calendars_attendees);

		// Set listeners
		attendeesLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCbAttendees.setChecked(!mCbAttendees.isChecked());
			}
		});

		// Handle savedInstanceState
		if (savedInstanceState != null) {
			mCbAttendees.setChecked(savedInstanceState.getBoolean(KEY_ATTENDEE_CHECKBOX));
		}

		// Inflate Destination layout
		LinearLayout destinationBackground = (LinearLayout) LayoutInflater.from(mActivity).inflate(R.layout.import_destination_spinner_layout, container, false);

		// Get Views
		TextView destinationTitle = destinationBackground.findViewById(R.id.import_destination_headline);
		TextView createText = destinationBackground.findViewById(R.id.calendar_task_import_create_calendar_or_tasklist);
		mCalendarSpinner = destinationBackground.findViewById(R.id.import_destination_spinner);
		mCalendarSpinnerLayout = (LinearLayout) destinationBackground.findViewById(R.id.import_destination_spinner_layout);
		mCbCreateLocal = destinationBackground.findViewById(R.id.calendars_import_create_local_cb);
		View createLocalLayout = destinationBackground.findViewById(R.id.calendars_import_create_local_field);

		// Set texts
		destinationTitle.setText(R.string.import_calendars_add_events_into);
		createText.setText(R.string.import_new_calendar_from_import);

		// Set Listeners
		createLocalLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCbCreateLocal.setChecked(!mCbCreateLocal.isChecked());

				if (mCbCreateLocal.isChecked()) {
					createCalendarClick();
				}
			}
		});

		// Calendar spinner
		loadCalendars();

		BaseCollectionAdapter<CalendarModel> baseCollectionAdapter = new BaseCollectionAdapter<>(mActivity, mCalendars);
		mCalendarSpinner.setAdapter(baseCollectionAdapter);

		// Colours the spinner background from the first shown calendar; with no calendars nothing
		// is selected and the colour stays unchanged.
		if (mCalendarSpinner.getSelectedItem() != null) {
			mCalendarSpinnerLayout.setBackgroundColor(((BaseCollection) mCalendarSpinner.getSelectedItem()).getColor());
		}

		mCalendarSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mSelectedCalendar = (BaseCollection) mCalendarSpinner.getSelectedItem();
				mCalendarSpinnerLayout.setBackgroundColor(mSelectedCalendar.getColor());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// Intentionally left blank
			}
		});

		// In landscape both blocks go to the top of the right column. In portrait the attendee
		// field goes first and the destination block goes to index 2, after the base layout's
		// first child, which the first insert moved to index 1.
		if (Util.isLandscape(mActivity)) {
			// Add attendee checkbox
			mRightColumnLayout.addView(attendeesField, 0);

			// Add calendar selection
			mRightColumnLayout.addView(destinationBackground, 1);
		} else {
			// Add view to layout
			fragmentBackground.addView(attendeesField, 0);

			// Add calendar selection
			fragmentBackground.addView(destinationBackground, 2);
		}

		// Return the base backgroundLayout
		return fragmentBackground;
	}

	@Override
	protected int getHeadline() {
		return R.string.import_calendars_files;
	}

	@Override
	protected boolean fileSelected(String filePath) {
		return true;
	}

	@Override
	protected void importData(FileBaseAdapter adapter) {
		// File
		int position = adapter.getSelectedPosition();
		// JSON lets the calendar travel in the bundle as a string; ImportExportCalendarsTask turns
		// it back into a CalendarModel.
		String selectedCalendarString = Util.getGson().toJson(mSelectedCalendar);

		// Start import task
		DialogActivity.open(this, 2342, ImportExportProgressDialogFragment.class, ImportExportCalendarsTask.createImportBundle(mCbAttendees.isChecked(), new String[]{adapter.getFilePath(position)}, selectedCalendarString));
	}

	@Override
	protected String[] searchFileExtensions() {
		// Matching uses whole lower- or upper-case spellings only, so a name like "file.Ics" is
		// not listed.
		return new String[] {"ics", "ical", "icalendar", "icl", "ICS", "ICAL", "ICALENDAR", "ICL"};
	}

	// CALENDAR HANDLING //

	private Cursor getCalendarCursor(String selection, String sortOrder) {
		// A null projection returns every column, which CalendarModel.fromCursor then reads.
		return mActivity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, selection, null, sortOrder);
	}

	private void loadCalendars() {
		// Keeps calendars whose access level is above CAL_ACCESS_OVERRIDE (contributor, editor,
		// owner, root), so new events can be written to them. Results are sorted by display name.
		Cursor cursor = getCalendarCursor(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL + ">" + CalendarContract.Calendars.CAL_ACCESS_OVERRIDE, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME + " ASC");

		if (cursor != null) {
			boolean emui = EventUtil.deviceHasEmuiRom();
			// Places the cursor before the first row, so the loop's first moveToNext reads row
			// one.
			cursor.moveToPosition(-1);

			ArrayList<CalendarModel> calendarModels = new ArrayList<>();

			while (cursor.moveToNext()) {
				CalendarModel dataModel = new CalendarModel().fromCursor(mActivity, cursor, emui);

				calendarModels.add(dataModel);
			}

			cursor.close();

			// When the query returns null, mCalendars keeps whatever it held before.
			mCalendars = calendarModels.toArray(new CalendarModel[calendarModels.size()]);
		}
	}

	/**
	 * Prefills a local-account calendar and opens the editor. Request code 326 routes the editor's
	 * result back to onActivityResult.
	 */
	public void createCalendarClick() {
		// Create calendar model
		CalendarModel calendarModel = new CalendarModel();

		// Set properties
		calendarModel.setAccountId("local_account");
		calendarModel.setAccountName(getString(R.string.local_calendar));
		calendarModel.setAccountType("LOCAL");
		calendarModel.setFavorite(100);

		DialogActivity.open(this, 326, CalendarEditDialogFragment.class, CalendarEditDialogFragment.createBundle(calendarModel, false));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 326:
				// Only a confirmed save reloads the list; cancelling leaves the spinner and the
				// checked "create local" box unchanged.
				if (resultCode == Activity.RESULT_OK && data.getAction().equals("action_save_calendar")) {
					// Get calendar model & reload collections
					loadCalendars();

					// A new adapter is needed because loadCalendars replaced the mCalendars array.
					BaseCollectionAdapter<CalendarModel> baseCollectionAdapter = new BaseCollectionAdapter<>(mActivity, mCalendars);
					mCalendarSpinner.setAdapter(baseCollectionAdapter);

					// Select new calendar in the spinner
					CalendarModel newCalendar = Util.getGson().fromJson(data.getStringExtra("extra_collection"), CalendarModel.class);

					// Find appropriate entry
					for (int i = 0; i < mCalendars.length; i++) {
						CalendarModel model = mCalendars[i];

						// Matches on name, and the first match wins. If nothing matches, the
						// selection stays where it was and the create box stays checked. Selecting
						// an entry lets the item-selected listener update mSelectedCalendar and
						// the colour.
						if (model.getName().equals(newCalendar.getName())) {
							mCalendarSpinner.setSelection(i);
							mCbCreateLocal.setChecked(false);
							break;
						}
					}
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Pairs with the restore in onCreateView under the same key.
		outState.putBoolean(KEY_ATTENDEE_CHECKBOX, mCbAttendees.isChecked());
	}
}
