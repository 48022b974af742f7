/*
 * Builds the suggestion cursors behind a location input: contact postal addresses, history entries
 * and reverse-geocoded coordinates, each packed into a MatrixCursor whose column layout is chosen
 * by createMatrixCursor. getViewTypeFormCursor and getCursorType later recognise which source a
 * cursor came from by looking for those same column names, so the layout table and both checks
 * must stay in step. doApiCall decides from the typed text, settings and user country whether a
 * remote search should run. stringToLatLong and constraintToLatLong detect typed coordinates that
 * can be passed to getGpsLocationCursor, and the language helper maps the default locale onto a
 * fixed list of language tags.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class PlacesUtil {

	/**
	 * Tags returned unchanged when the default locale matches one exactly; the fallback table in
	 * the language helper below maps bare language codes onto entries of this list.
	 */
	private static final List<String> IETF_LANGUAGE_CODES_LIST = new ArrayList<String>() {
		{
			add("af-ZA");
			add("ar");
			add("bg-BG");
			add("ca-ES");
			add("zh-CN");
			add("zh-TW");
			add("cs-CZ");
			add("da-DK");
			add("nl-BE");
			add("nl-NL");
			add("en-AU");
			add("en-NZ");
			add("en-GB");
			add("en-US");
			add("et-EE");
			add("fi-FI");
			add("fr-CA");
			add("fr-FR");
			add("de-DE");
			add("el-GR");
			add("hr-HR");
			add("hu-HU");
			add("it-IT");
			add("lv-LV");
			add("lt-LT");
			add("ms-MY");
			add("no-NO");
			add("pl-PL");
			add("pt-BR");
			add("pt-PT");
			add("ru-RU");
			add("sk-SK");
			add("sl-SI");
			add("es-ES");
			add("sv-SE");
			add("tr-TR");
		}
	};
	/**
	 * Returns null when there is no constraint or no contacts permission. Otherwise it returns a
	 * type-1 cursor of up to resultLimit contacts whose name, formatted address or street starts
	 * with the constraint. Addresses already present in column 1 of addedCursor are skipped,
	 * compared after trimLocation so that differing line breaks do not defeat the match.
	 */
	public static Cursor getContactsAddressCursor(Context context, CharSequence constraint, int resultLimit, Cursor addedCursor) {
		if(constraint != null && PermissionGroupHelper.hasContactsPermission(context)) {
			List<String> contactLocations = new ArrayList<>();
			// addedCursor is read forward from its current position and left at its end.
			if(addedCursor != null && addedCursor.getCount() > 0) {
				while(addedCursor.moveToNext()) {
					if(addedCursor.getString(1) != null) {
						contactLocations.add(trimLocation(addedCursor.getString(1)));
					}
				}
			}
			MatrixCursor matrixCursor = PlacesUtil.createMatrixCursor(1);

			Uri CONTENT_URI = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
			// DISPLAY_NAME is projected twice so that the formatted address lands at index 3; the
			// loop below reads columns 0, 1 and 3 by position, so reordering this array shifts
			// those reads.
			String[] PROJECTION = {
					ContactsContract.Data.PHOTO_THUMBNAIL_URI,
					ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS,
					ContactsContract.CommonDataKinds.StructuredPostal.STREET,
					ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME_ALTERNATIVE
			};
			// data1 and data4 are the formatted-address and street columns of the postal kind.
			// Each of the five placeholders gets the same prefix pattern, e.g. constraint "Ma"
			// becomes "Ma%", which matches "Main Street" but not "Old Main".
			String SELECTION = "display_name LIKE ? OR display_name LIKE ? OR data1 LIKE ? OR data4 LIKE ? OR display_name_alt LIKE ?";
			String[] SELECTION_ARGS = {constraint.toString() + "%", constraint.toString() + "%", constraint.toString() + "%", constraint.toString() + "%", constraint.toString() + "%"};
			// The LIMIT travels inside the sort-order string, capping the provider at 100 rows
			// before resultLimit applies; most-contacted entries come first, with ties ordered by
			// name.
			String SORT_ORDER = ContactsContract.CommonDataKinds.StructuredPostal.TIMES_CONTACTED + " DESC, "
					+ ContactsContract.CommonDataKinds.StructuredPostal.DISPLAY_NAME
					+ " ASC LIMIT 100";

			Cursor cursor = context.getContentResolver().query(CONTENT_URI, PROJECTION, SELECTION, SELECTION_ARGS, SORT_ORDER);

			if(cursor != null && matrixCursor != null) {
				String photoUri;
				String name;
				String address;
				int id = 0;
				// id is both the row _id and the count of rows added, so the loop stops once
				// resultLimit distinct addresses are taken; rows lacking a name or address use no
				// id.
				while(cursor.moveToNext() && (id < resultLimit)) {
					photoUri = cursor.getString(0);
					name = cursor.getString(1);
					address = cursor.getString(3);
					//remove duplicates
					if(address != null && name != null && !contactLocations.contains(trimLocation(address))) {
						matrixCursor.addRow(new Object[]{id, photoUri, name, address});
						id++;
					}
				}
				cursor.close();
			}
			return matrixCursor;
		}
		return null;
	}

	/**
	 * Returns a type-0 cursor of up to resultLimit non-null history texts read from the "content"
	 * column; the source cursor is closed afterwards.
	 */
	public static Cursor getHistoryMatrixCursor(Activity activity, CharSequence charSequence, int sortOrder, int resultLimit) {
		HistoryManager historyManager = new HistoryManager(activity);
		Cursor cursor = historyManager.getItemsCursor(3, Integer.MAX_VALUE, sortOrder, charSequence);
		MatrixCursor matrixCursor = PlacesUtil.createMatrixCursor(0);
		if(cursor != null && matrixCursor != null) {
			String value;
			int id = 0;
			// Rewinds so the first moveToNext lands on row 0 wherever the history cursor was left.
			cursor.moveToPosition(-1);
			while(cursor.moveToNext() && (id < resultLimit)) {
				value = cursor.getString(cursor.getColumnIndex("content"));
				if(value != null) {
					matrixCursor.addRow(new Object[]{id, value});
					id++;
				}
			}
			cursor.close();
		}
		return matrixCursor;
	}

	/**
	 * Returns a type-3 cursor with at most two first address lines for the coordinate pair; a
	 * malformed pair or a failed lookup gives an empty cursor, not null.
	 */
	public static Cursor getGpsLocationCursor (Activity activity, String[] latlng) {
		MatrixCursor matrixCursor = PlacesUtil.createMatrixCursor(3);
		if(latlng != null && latlng.length == 2) {
			List<Address> addressList = getAddressFromLatLong(activity, latlng);
			if(addressList != null && matrixCursor != null) {
				int id = 0;
				for (Address address : addressList) {
					// Only addresses with at least one address line count, and at most two rows
					// are added, matching the two results requested from the geocoder.
					if(id < 2 && address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
						matrixCursor.addRow(new Object[]{id, address.getAddressLine(0)});
						id++;
					}
				}
			}
		}
		return matrixCursor;
	}

	/**
	 * Reverse-geocodes latitude then longitude, asking for at most two results. A null entry gives
	 * null, while an IOException from the geocoder leaves the initial empty list in place, so the
	 * caller gets an empty list.
	 */
	private static List<Address> getAddressFromLatLong(Context context, String[] latlng) {
		Geocoder coder = new Geocoder(context);
		List<Address> address = null;
		if(latlng != null && latlng.length == 2 && latlng[0] != null && latlng[1] != null) {
			List<Address> addressList = new ArrayList<>();
			try {
				addressList = coder.getFromLocation(Double.valueOf(latlng[0]), Double.valueOf(latlng[1]), 2);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (addressList != null) {
				address = addressList;
			}
		}
		return address;
	}

	/**
	 * Layouts by type: 0 history, 1 contact, 2 plain location, 3 GPS, each starting with "_id".
	 * Any other type returns null, which the builders above check before adding rows.
	 */
	public static MatrixCursor createMatrixCursor(int adapterMatrixType) {
		MatrixCursor matrixCursor = null;
		switch (adapterMatrixType) {
			case 0:
				matrixCursor = new MatrixCursor(new String[]{"_id", "history_location"});
				break;
			case 1:
				matrixCursor = new MatrixCursor(new String[]{"_id", "contact_photo", "contact_name", "contact_location"});
				break;
			case 2:
				matrixCursor = new MatrixCursor(new String[]{"_id", "location"});
				break;
			case 3:
				matrixCursor = new MatrixCursor(new String[]{"_id", "gps_location"});
				break;
			default:
				break;
		}
		return matrixCursor;
	}

	/**
	 * Returns 0 for the single-text layouts (types 0, 2 and 3), 1 for any other cursor such as the
	 * contact layout, and -1 for no cursor.
	 */
	public static int getViewTypeFormCursor(Cursor cursor) {
		if (cursor == null) {
			return -1;
		} else if (cursor.getColumnIndex("location") != -1 || cursor.getColumnIndex("history_location") != -1 || cursor.getColumnIndex("gps_location") != -1){
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Tells history (0) from contact (1) by column name; every other layout, the GPS one included,
	 * falls to 2.
	 */
	public static int getCursorType(Cursor cursor) {
		if(cursor.getColumnIndex("history_location") != -1) {
			return 0;
		} else if(cursor.getColumnIndex("contact_location") != -1) {
			return 1;
		}
		return 2;
	}

	/**
	 * Flattens multi-line addresses, e.g. "12 Elm St \nSpringfield" becomes "12 Elm St,
	 * Springfield". The " \n" pass runs first so that a space before a break is not left in front
	 * of the comma.
	 */
	public static String trimLocation(String address) {
		if (address != null && address.contains(" \n")) {
			address = address.replaceAll(" \n", ", ");
		}
		if(address != null && address.contains("\n")) {
			address = address.replaceAll("\n", ", ");
		}
		return address;
	}

	/**
	 * Checks run in order: text made only of digits, punctuation and spaces is refused, then text
	 * of 1 to 3 characters, then text longer than the configured maximum, then any request while
	 * the user country is "cn". After that, mode 1 always allows the call.
	 */
	public static boolean doApiCall(Context context, int mode, int callMode, CharSequence constraint) {
		if(constraintIsInvalid(constraint)) {
			return false;
		} else if(constraint.length() > 0 && constraint.length() < 4) {
			return false;
		} else if(constraint.length() > SettingsHelper.Setup.getMaxInputLengthApiCall(context)) {
			return false;
		}
		if(!countryIsValid(context)) {
			return false;
		}
		if(mode == 1) {
			return true;
		}
		// callMode throttles by length: 1 fires on even lengths, 2 on length 4 or multiples of 3
		// (4, 6, 9 fire, 5, 7, 8 do not), 3 on multiples of 4, 4 on multiples of 5; 5 and unknown
		// values never fire.
		switch(callMode) {
			case 0: return true;
			case 1: return (constraint.length() % 2) == 0;
			case 2: return (constraint.length() == 4) || (constraint.length() % 3) == 0;
			case 3: return (constraint.length() % 4) == 0;
			case 4: return (constraint.length() % 5) == 0;
			case 5: return false;
			default: return false;
		}
	}

	/**
	 * Separators are tried as ", ", "; ", "," and ";" in that order, e.g. "48.2,16.37" splits into
	 * {"48.2", "16.37"}. Empty text, text without a separator or a split into more than two parts
	 * returns null.
	 */
	public static String[] stringToLatLong(String latLng) {
		if(!TextUtils.isEmpty(latLng)) {
			String latLngArray[] = null;
			if(latLng.contains(", ")) {
				latLngArray = latLng.split(", ");
			} else if(latLng.contains("; ")) {
				latLngArray = latLng.split("; ");
			} else if(latLng.contains(",")) {
				latLngArray = latLng.split(",");
			} else if(latLng.contains(";")) {
				latLngArray = latLng.split(";");
			}
			if(isValidLatLong(latLngArray)) {
				return latLngArray;
			}
		}
		return null;
	}

	public static String[] constraintToLatLong(CharSequence constraint) {
		if(constraint != null) {
			return stringToLatLong(constraint.toString());
		}
		return null;
	}

	private static boolean countryIsValid(Context context) {
		String countryCode = LocaleUtil.getUserCountry(context);
		return !"cn".equalsIgnoreCase(countryCode);
	}

	/**
	 * On API 21 and later the full locale tag such as "en-US" is tried first. Locale.toString()
	 * uses an underscore, as in "en_US", so it only matches list entries without a region, such as
	 * "ar". The bare-code table below is reached only when toString() yields a language with no
	 * region, e.g. "pt" maps to "pt-PT". Returns null when nothing matches.
	 */
	public static String getIETFLanguageCodeSupportedByTomTom() {
		String languageCode;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			languageCode = Locale.getDefault().toLanguageTag();
			if(languageCode != null && IETF_LANGUAGE_CODES_LIST.contains(languageCode)) {
				return languageCode;
			}
		}

		languageCode = Locale.getDefault().toString();
		if(languageCode == null) {
			return null;
		}
		if(IETF_LANGUAGE_CODES_LIST.contains(languageCode)) {
			return languageCode;
		}

		if("af".equalsIgnoreCase(languageCode)) return "af-ZA";
		if("bg".equalsIgnoreCase(languageCode)) return"bg-BG";
		if("ca".equalsIgnoreCase(languageCode)) return "ca-ES";
		if("zh".equalsIgnoreCase(languageCode)) return "zh-TW";
		if("cs".equalsIgnoreCase(languageCode)) return "cs-CZ";
		if("da".equalsIgnoreCase(languageCode)) return "da-DK";
		if("nl".equalsIgnoreCase(languageCode)) return "nl-NL";
		if("en".equalsIgnoreCase(languageCode)) return "en-US";
		if("et".equalsIgnoreCase(languageCode)) return "et-EE";
		if("fi".equalsIgnoreCase(languageCode)) return "fi-FI";
		if("fr".equalsIgnoreCase(languageCode)) return "fr-FR";
		if("de".equalsIgnoreCase(languageCode)) return "de-DE";
		if("el".equalsIgnoreCase(languageCode)) return "el-GR";
		if("hr".equalsIgnoreCase(languageCode)) return "hr-HR";
		if("hu".equalsIgnoreCase(languageCode)) return "hu-HU";
		if("it".equalsIgnoreCase(languageCode)) return "it-IT";
		if("lv".equalsIgnoreCase(languageCode)) return "lv-LV";
		if("lt".equalsIgnoreCase(languageCode)) return "lt-LT";
		if("ms".equalsIgnoreCase(languageCode)) return "ms-MY";
		if("no".equalsIgnoreCase(languageCode)) return "no-NO";
		if("pl".equalsIgnoreCase(languageCode)) return "pl-PL";
		if("pt".equalsIgnoreCase(languageCode)) return "pt-PT";
		if("ru".equalsIgnoreCase(languageCode)) return "ru-RU";
		if("sk".equalsIgnoreCase(languageCode)) return "sk-SK";
		if("sl".equalsIgnoreCase(languageCode)) return "sl-SI";
		if("es".equalsIgnoreCase(languageCode)) return "es-ES";
		if("sv".equalsIgnoreCase(languageCode)) return "sv-SE";
		if("tr".equalsIgnoreCase(languageCode)) return "tr-TR";
		return null;
	}

	/**
	 * True when the text consists only of the listed digits, punctuation and spaces, e.g. "12 -
	 * 34" is invalid while "12 Main" is not. An empty string does not match the "+" pattern and so
	 * counts as valid.
	 */
	private static boolean constraintIsInvalid (CharSequence constraint) {
		String specialChars = "-/@$%^&_+=()" + "1234567890" + "!\"§?`´" + "–;,.<>|#'" + " ";
		String regex = "[" + specialChars + "]+";
		return constraint.toString().matches(regex);
	}

	/**
	 * Requires exactly two numeric parts, with latitude in [-90, 90] and longitude in [-180, 180],
	 * bounds included; e.g. {"91", "0"} fails on latitude.
	 */
	private static boolean isValidLatLong(String[] latLng) {
		if(latLng != null && latLng.length == 2 && latLng[0] != null && latLng[1] != null && isNumeric(latLng[0]) && isNumeric(latLng[1])) {
			if(Double.valueOf(latLng[0]) > 90 || Double.valueOf(latLng[0]) < -90) {
				return false;
			} else if (!(Double.valueOf(latLng[1]) <= 180 && Double.valueOf(latLng[1]) >= -180)) {
				return false;
			} else {
				return true;
			}
		} else {
			return false;
		}
	}

	/**
	 * Accepts whatever Double.parseDouble accepts, including exponent forms such as "1e1" and
	 * surrounding whitespace.
	 */
	private static boolean isNumeric(String str) {
		try {
			Double.parseDouble(str);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}
}
