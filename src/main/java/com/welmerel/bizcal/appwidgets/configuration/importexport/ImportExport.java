/*
 * Builds, recognizes, writes and deletes widget settings files. getWidgetFileName composes the
 * default name "widget-prefs_" + widget type + "_" + theme name + "_" + timestamp, and
 * isStringFormattedByDefault checks a name against that same pattern piece by piece.
 * exportWidgetSettings turns the properties into JSON with Gson, Base64-encodes the bytes and
 * writes them as a ".bcw" file in a BusinessCalendar2 folder on external storage, returning the
 * full path. deleteWidgetSettings removes a file by path.
 */
package com.welmerel.bizcal.appwidgets.configuration.importexport;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.dftsoft.fopz.app.R;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImportExport {

	/**
	 * Tests a name like "widget-prefs_<type>_<theme>_<stamp>" step by step: strip the prefix,
	 * strip the widget type text, strip every underscore, then require that what is left
	 * ("<theme><stamp>") starts with one of the theme names. Note that replace() removes every
	 * occurrence, not just the leading one.
	 */
	public static boolean isStringFormattedByDefault(Context context, String fileNameWithoutExtension) {
		if(context != null && !TextUtils.isEmpty(fileNameWithoutExtension) && fileNameWithoutExtension.startsWith("widget-prefs_")) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace("widget-prefs_", "");
		} else {
			return false;
		}

		// The order of the type tests matters wherever one type's text begins with another's.
		// DAYPRO is tested before DAY for this reason.
		if(fileNameWithoutExtension.startsWith(WidgetType.MONTH.toString())) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace(WidgetType.MONTH.toString(), "");
		} else if(fileNameWithoutExtension.startsWith(WidgetType.WEEK.toString())) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace(WidgetType.WEEK.toString(), "");
		} else if(fileNameWithoutExtension.startsWith(WidgetType.DAYPRO.toString())) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace(WidgetType.DAYPRO.toString(), "");
		} else if(fileNameWithoutExtension.startsWith(WidgetType.DAY.toString())) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace(WidgetType.DAY.toString(), "");
		} else if(fileNameWithoutExtension.startsWith(WidgetType.AGENDA.toString())) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace(WidgetType.AGENDA.toString(), "");
		} else if(fileNameWithoutExtension.startsWith(WidgetType.TASK.toString())) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace(WidgetType.TASK.toString(), "");
		} else if(fileNameWithoutExtension.startsWith(WidgetType.ICON.toString())) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace(WidgetType.ICON.toString(), "");
		} else {
			return false;
		}

		if(fileNameWithoutExtension.startsWith("_")) {
			fileNameWithoutExtension = fileNameWithoutExtension.replace("_", "");
			// Theme names come from resources, so context must be non-null, which the first check
			// guarantees.
			String[] themes = context.getResources().getStringArray(R.array.appwidget_theme_names);

			if(themes != null) {
				for(String name : themes) {
					if(fileNameWithoutExtension.startsWith(name)) {
						return true;
					}
				}
			}
		} else {
			return false;
		}

		return false;
	}

	/**
	 * properties.getTheme() is used directly as an index into the theme name array, so it must be
	 * in range or the lookup throws.
	 */
	public static String getWidgetFileName(Context context, WidgetProperties properties) {
		if(context == null || properties == null) {
			return null;
		}

		String date;

		// Locale.US keeps the digits and separators of the timestamp the same on every device
		// locale.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH-mm-ss", Locale.US);
		date = sdf.format(new Date());

		return "widget-prefs_" + properties.getWidgetType().toString() + "_" + context.getResources().getStringArray(R.array.appwidget_theme_names)[properties.getTheme()] + "_" + date;
	}

	public static String exportWidgetSettings(Context context, WidgetProperties properties, String filename) throws IOException {
		if(context == null || properties == null) {
			return null;
		}

		// A null or empty name falls back to the default-formatted name, so the file is later
		// shown with its theme name.
		if(TextUtils.isEmpty(filename)) {
			filename = getWidgetFileName(context, properties);
		}

		if(!filename.endsWith(".bcw")) {
			filename += ".bcw";
		}

		File file = new File(Environment.getExternalStorageDirectory() + "/BusinessCalendar2");
		if (file.exists() || file.mkdirs()) {
			String path = Environment.getExternalStorageDirectory() + "/BusinessCalendar2/" + filename;
			String jsonstring = new Gson().toJson(properties);
			// getBytes() uses the platform default charset. ImportFileBaseAdapter.loadFile
			// reverses this by Base64-decoding and parsing the JSON.
			byte[] encoded = Base64.encodeBase64(jsonstring.getBytes());
			FileOutputStream fileOut = new FileOutputStream(path);
			try {
				fileOut.write(encoded);
			} finally {
				fileOut.close();
			}
			return path;
		} else {
			// Reached only when the folder neither exists nor can be created; callers get null
			// rather than an exception.
			Toast.makeText(context, context.getString(R.string.sdcard_not_available), Toast.LENGTH_LONG).show();
			return null;
		}
	}

	/**
	 * Returns false for a null path, a missing file, or a delete that the file system refuses.
	 */
	public static boolean deleteWidgetSettings(Context context, String filePath) {
		if(context == null || filePath == null) {
			return false;
		}

		File file = new File(filePath);

		if(file.exists()) {
			return file.delete();
		}

		return false;
	}
}
