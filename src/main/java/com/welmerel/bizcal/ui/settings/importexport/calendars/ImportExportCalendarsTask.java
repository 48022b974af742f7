/*
 * Runs calendar export or import in the background behind the shared progress dialog, using
 * arguments packed in a Bundle. createExportBundle and createImportBundle fill the bundle, both
 * through createBundle, and the constructor reads it back to build either an ExportCalendars or an
 * ImportCalendars helper. The base task then calls onPreExecute, the export or import step, and
 * the matching finish method. That finish method turns the helper's counters and error flags into
 * a negative result code.
 */
package com.welmerel.bizcal.ui.settings.importexport.calendars;

import android.app.Activity;
import android.os.Bundle;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportExportCalendarsTask extends BaseAsyncTask {

	/**
	 * Keys shared by the bundle builders and the constructor; any renaming must change both sides.
	 */
	private static final String KEY_EXPORT_ATTENDEES = "export_attendees";
	private static final String KEY_IMPORT_ATTENDEES = "import_attendees";
	private static final String KEY_CALENDAR_FILES = "calendar_files";

	private static final String KEY_CALENDAR_IDS = "calendar_ids";
	private static final String KEY_CALENDAR_TITLES = "calendar_titles";
	private static final String KEY_SELECTED_CALENDAR = "selected_calendar";

	private ImportCalendars mImportCalendars;
	private ExportCalendars mExportCalendars;

	private boolean mImportAttendees;
	private boolean mExportAttendees;

	private BaseCollection mSelectedCalendar;

	public static Bundle createExportBundle(boolean attendees, String[] collectionIds, String[] fileNames, boolean sendEmail) {
		// Export arguments: calendar ids, output titles and whether to mail the file instead of
		// only saving it.
		Bundle args = createBundle(true);

		args.putBoolean(KEY_EXPORT_ATTENDEES, attendees);


		args.putStringArray(KEY_CALENDAR_IDS, collectionIds);
		args.putStringArray(KEY_CALENDAR_TITLES, fileNames);
		args.putBoolean("email", sendEmail);

		return args;
	}

	public static Bundle createImportBundle(boolean attendees, String[] files, String selectedCalendar) {
		Bundle args = createBundle(false);

		args.putBoolean(KEY_IMPORT_ATTENDEES, attendees);
		args.putStringArray(KEY_CALENDAR_FILES, files);
		args.putString(KEY_SELECTED_CALENDAR, selectedCalendar);

		return args;
	}

	/**
	 * The "importData" key actually holds the export flag, so true means export, and the
	 * constructor branches on it that way.
	 */
	private static Bundle createBundle(boolean export) {
		Bundle result = new Bundle();

		// Global params
		result.putBoolean("importData", export);
		result.putString("async_task", ImportExportCalendarsTask.class.getName());

		if (export) {
			result.putInt("title_id", R.string.export_calendars);
		} else {
			result.putInt("title_id", R.string.import_calendars);
		}

		// Export shows an indeterminate bar; import reports numeric progress.
		result.putBoolean("indeterminate_bar", export);

		// Result ids
		result.putInt("result_import_success_id", R.plurals.import_calendars_success);
		result.putInt("result_import_invalid_file_plural_id", R.plurals.import_calendars_invalid_ics_file);
		result.putInt("result_import_invalid_items_id", R.plurals.import_calendars_invalid_events);
		result.putInt("result_import_partly_success_id", R.plurals.import_calendars_partly_success);

		result.putInt("result_export_success_id", R.plurals.export_calendars_success);

		return result;
	}

	public ImportExportCalendarsTask(Activity activity, Bundle args) {
		super(activity, args);

		// Extract bundle properties
		String[] collectionIds = args.getStringArray(KEY_CALENDAR_IDS);
		String[] fileNames = args.getStringArray(KEY_CALENDAR_TITLES);
		mExportAttendees = args.getBoolean(KEY_EXPORT_ATTENDEES);
		boolean sendEmail = args.getBoolean("email");
		mImportAttendees = args.getBoolean(KEY_IMPORT_ATTENDEES);

		// Only one helper is created. The other stays null, and onPreExecute and
		// setProgressListener test for that.
		if (args.getBoolean("importData")) {
			mExportCalendars = new ExportCalendars(activity, collectionIds);
			mExportCalendars.initFileStream(!sendEmail, fileNames, false);
		} else {
			String[] files = args.getStringArray(KEY_CALENDAR_FILES);

			List<File> tmp = new ArrayList<>();

			for (String file : files) {
				tmp.add(new File(file));
			}

			mImportCalendars = new ImportCalendars(activity, tmp);
			// Reverses the JSON made by ImportCalendarsFragment.importData, always as a
			// CalendarModel.
			mSelectedCalendar = Util.getGson().fromJson(args.getString(KEY_SELECTED_CALENDAR), CalendarModel.class);
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// Export clears any error flag left from an earlier run. Import starts the bar at 0 and
		// attaches the listener before work begins.
		if (mExportCalendars != null) {
			mExportCalendars.setExportError(false);
		} else {
			progressChanged(0);
			mImportCalendars.setProgressListener(mProgressListener);
		}
	}

	@Override
	protected void exportData() {
		mExportCalendars.export(mExportAttendees, false, null);

		// An export with zero events is reported separately, through noItemsToExport.
		if (mExportCalendars.getNumberOfEvents() == 0) {
			noItemsToExport();
		}
	}

	@Override
	protected int exportFinished(boolean sendMail) {
		progressChanged(mExportCalendars.getNumberOfEvents());

		// The error flag is cleared before returning -6, so the exporter starts clean next time.
		// Mailing returns -8 after startMail, and a plain saved file returns -9.
		if (mExportCalendars.isExportError()) {
			mExportCalendars.setExportError(false);
			return -6;
		} else if (sendMail) {
			startMail(mExportCalendars.getFile());
			return -8;
		} else {
			return -9;
		}
	}

	@Override
	protected void importData() {
		mImportCalendars.importFromIcal(mSelectedCalendar, mImportAttendees);
	}

	@Override
	protected int importFinished() {
		// Total number of events read, used to fill the bar to the end.
		int maxCounter = mImportCalendars.getNumberOfEvents();

		if (mImportCalendars.isCriticalError()) {
			return -2;
		} else if (mImportCalendars.isImportError() && mImportCalendars.getImportedEventCounter() == 0) {
			return -3;
		} else if (mImportCalendars.getmRecEventData().size() == 0 || "com.htc.pcsc".equalsIgnoreCase(mSelectedCalendar.getAccountType()) || "com.motorola.calendar".equalsIgnoreCase(mSelectedCalendar.getAccountType()) || "localhost".equalsIgnoreCase(mSelectedCalendar.getAccountType()) || "local".equalsIgnoreCase(mSelectedCalendar.getAccountType())) {
			progressChanged(maxCounter);

			if (mImportCalendars.isImportError()) {
				return -4;
			}
		}
		// Reached with no errors, or when recurring data exists for other account types; those
		// cases skip the error check and the progress update.
		return -5;
	}

	@Override
	public void setProgressListener(ProgressListener progressListener) {
		super.setProgressListener(progressListener);

		// The import helper reports progress itself, so it needs the same listener. In export mode
		// it is null and only the base gets the listener.
		if (mImportCalendars != null) {
			mImportCalendars.setProgressListener(progressListener);
		}
	}
}
