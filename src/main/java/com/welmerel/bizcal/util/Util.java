package com.welmerel.bizcal.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.util.LinkifyCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.webkit.WebView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseAlert;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayAlert;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAlert;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskAlert;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.google.gson.typeadapters.RuntimeTypeAdapterFactory;
import com.welmerel.bizcal.misc.YearActionBarNumberDrawable;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.preference.MultiSelectListPreference;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.content.detailfragment.DetailFragmentPageView;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.tour.ChangelogV2340Tour;
import com.welmerel.bizcal.ui.tour.NormalTour;
import com.welmerel.bizcal.ui.tour.Tour;
import com.welmerel.bizcal.ui.tour.TourActivity;
import com.welmerel.bizcal.view.PseudoContactBadge;
import com.dftsoft.fopz.app.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Util {
	
	public static Drawable getThemeDrawable(Context context, int drawableId) {
		return (context != null) ? getThemeDrawable(context, ContextCompat.getDrawable(context, drawableId)) : null;
	}

	/**
	 * The theme's iconColor attribute must reference a color resource, because its resourceId is
	 * passed to getColor. mutate() stops the tint from spreading to other drawables loaded from
	 * the same resource.
	 */
	public static Drawable getThemeDrawable(Context context, Drawable unstyledDrawable) {
		if (context == null) {
			return unstyledDrawable;
		}

		TypedValue colorValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.iconColor, colorValue, true);
		unstyledDrawable.mutate();
		// SRC_ATOP keeps the drawable's alpha shape and replaces its colour.
		unstyledDrawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(colorValue.resourceId), PorterDuff.Mode.SRC_ATOP));
		return unstyledDrawable;
	}
	
	public static Bitmap getInvertedThemeBitmap(Context context, Drawable unstyledDrawable) {
		if (context == null) {
			return null;
		}
		
		TypedValue colorValue = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.month_view_add_event_icon_color, colorValue, true);
		// Width and height 0 mean the intrinsic size is used.
		return colorizeDrawable(unstyledDrawable, context.getResources().getColor(colorValue.resourceId), 0, 0);
	}
	
	public static Drawable colorizeDrawable(Drawable unstyledDrawable, int color) {
		if (unstyledDrawable != null) {
			unstyledDrawable.mutate();
			unstyledDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
		}
		return unstyledDrawable;
	}
	
	/**
	 * Draws a drawable with a given color to a bitmap.
	 * @param drawable The drawable to be colored
	 * @param color The color which the drawable is colored
	 * @param relSize A value from 0 to 1 determining the size of the drawable
	 * @return The colored drawable as bitmap or null if creating the bitmap failed
	 */
	public static Bitmap colorizeDrawable(Drawable drawable, int color, float relSize) {
		
		if (drawable == null) {
			return null;
		}
		
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		
		if (relSize > 0) {
			width *= relSize;
			height *= relSize;
		}
		
		drawable.setBounds(0, 0, width, height);
		
		//Memory allocation can fail on devices with low memory. Handle OutOfMemory exception instead of ignore
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ignored) {}

		if (bitmap == null) {
			return null;
		}

		Canvas canvas = new Canvas(bitmap);
		// MULTIPLY tints while keeping the drawable's own shading. The filter is cleared after
		// drawing so the shared drawable is not left tinted.
		drawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		drawable.draw(canvas);
		drawable.setColorFilter(null);
		
		// Detach the drawable's callback after drawing
		drawable.setCallback(null);
		
		return bitmap;
	}
	
	/**
	 * Draws a drawable with a given color to a bitmap. Returns null if creating the bitmap failed
	 * @param requWidth - can be 0. Use original view (icon) size when 0
	 * @param requHeight - can be 0. Use original view (icon) size when 0
	 */
	public static Bitmap colorizeDrawable(Drawable unstyledDrawable, int color, int requWidth, int requHeight, int requWidthBack, int requHeightBack) {
		if (unstyledDrawable == null) {
			return null;
		}
		
		int width;
		if (requWidth > 0) {
			width = requWidth;
		} else {
			width = unstyledDrawable.getIntrinsicWidth();
		}

		int height;
		if (requHeight > 0) {
			height = requHeight;
		} else {
			height = unstyledDrawable.getIntrinsicHeight();
		}
		
		// The background canvas is never smaller than the icon. A value of 0 or less, or one below
		// the icon size, is raised to the icon size.
		if (requWidthBack <= 0 || requWidthBack < width) {
			requWidthBack = width;
		}
		
		if (requHeightBack <= 0 || requHeightBack < height) {
			requHeightBack = height;
		}
		
		int marginLeft, marginTop;
		
		// Centers the icon. Example: a 24 px icon on a 40 px background gets an 8 px margin on
		// each side.
		if (requWidthBack > width) {
			marginLeft = (requWidthBack - width) / 2;
		} else {
			marginLeft = 0;
		}
		
		if (requHeightBack > height) {
			marginTop = (requHeightBack - height) / 2;
		} else {
			marginTop = 0;
		}
		
		unstyledDrawable.mutate();
		unstyledDrawable.setBounds(marginLeft, marginTop, marginLeft + width, marginTop + height);
		
		//Memory allocation can fail on devices with low memory. Handle OutOfMemory exception instead of ignore
		Bitmap bitmap = null;
		try {
			// The bitmap has the background size, and the icon is drawn inside it at the margins
			// set above.
			bitmap = Bitmap.createBitmap(requWidthBack, requHeightBack, Bitmap.Config.ARGB_8888);
		}
		catch (OutOfMemoryError ignored) {
		}
		
		if (bitmap == null) {
			return null;
		}
		
		Canvas canvas = new Canvas(bitmap);
		unstyledDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		unstyledDrawable.draw(canvas);
		unstyledDrawable.setColorFilter(null);
		
		// Detach the drawable's callback after drawing
		unstyledDrawable.setCallback(null);
		return bitmap;
	}
	
	/**
	 * Draws a drawable with a given color to a bitmap. Returns null if creating the bitmap failed
	 * @param requWidth - can be 0. Use original view (icon) size when 0
	 * @param requHeight - can be 0. Use original view (icon) size when 0
	 */
	public static Bitmap colorizeDrawable(Drawable unstyledDrawable, int color, int requWidth, int requHeight) {
		return colorizeDrawable(unstyledDrawable, color, requWidth, requHeight, false);
	}
	
	public static Bitmap colorizeDrawable(Drawable unstyledDrawable, int color, int requWidth, int requHeight, boolean flipHorizontal) {
		if(unstyledDrawable == null) return null;
		
		int width;
		if(requWidth > 0) {
			width = requWidth;
		} else {
			width = unstyledDrawable.getIntrinsicWidth();
		}

		int height;
		if(requHeight > 0) {
			height = requHeight;
		} else {
			height = unstyledDrawable.getIntrinsicHeight();
		}
		
		unstyledDrawable.mutate();
		unstyledDrawable.setBounds(0, 0, width, height);
		
		//Memory allocation can fail on devices with low memory. Handle OutOfMemory exception instead of ignore
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ignored) {}

		if (bitmap == null) {
			return null;
		}

		Canvas canvas = new Canvas(bitmap);
		
		if (flipHorizontal) {
			// Mirrors around the center so the flipped image stays inside the bitmap.
			canvas.scale(-1, 1, width/2, height/2);
		}
		
		unstyledDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		unstyledDrawable.draw(canvas);
		unstyledDrawable.setColorFilter(null);
		
		// Detach the drawable's callback after drawing
		unstyledDrawable.setCallback(null);
		return bitmap;
	}

	/**
	 * Converts a Drawable to a Bitmap
	 * @param drawable the Drawable to be converted
	 * @param relSize A value from 0 to 1 determining the size of the Bitmap
	 * @return the Bitmap generated from the Drawable
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, float relSize) {
		
		if (drawable == null) {
			return null;
		}
		
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		
		if (relSize > 0) {
			width *= relSize;
			height *= relSize;
		}
		
		drawable.setBounds(0, 0, width, height);
		
		//Memory allocation can fail on devices with low memory. Handle OutOfMemory exception instead of ignore
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError ignored) {}

		if (bitmap == null) {
			return null;
		}

		Canvas canvas = new Canvas(bitmap);
		drawable.draw(canvas);
		drawable.setColorFilter(null);
		
		// Detach the drawable's callback after drawing
		drawable.setCallback(null);
		
		return bitmap;
	}
	
	/**
	 * factor should stay within 0..1 so the alpha stays within 0..255. Example: alpha 200 with
	 * factor 0.5 gives 100.
	 */
	public static int reduceAlphaOfColor(int color, float factor) {
		int alpha = Color.alpha(color);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		
		alpha = (int)(alpha * factor);
		return Color.argb(alpha, red, green, blue);
	}
	
	public static int setAlphaOfColor(int color, int alpha) {
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);

		return Color.argb(alpha, red, green, blue);
	}
	
	public static void setBadgeCount(Context context, LayerDrawable icon, String count) {
		
		YearActionBarNumberDrawable badge;
		
		// Reuses the existing badge layer when it is already the number drawable, with the new count.
		Drawable reuse = icon.findDrawableByLayerId(R.id.ic_year_col_switch_badge);
		if (reuse != null && reuse instanceof YearActionBarNumberDrawable) {
			badge = (YearActionBarNumberDrawable) reuse;
			badge.setCount(count);
		} else {
			badge = new YearActionBarNumberDrawable(context, count);
		}

		// Mutates before replacing the layer so other users of the same icon resource keep their
		// own layers.
		icon.mutate();
		icon.setDrawableByLayerId(R.id.ic_year_col_switch_badge, badge);
	}
	
	public static String getQueryParameter(android.net.Uri uri, String key) {
		String query = uri.getEncodedQuery();
		
		if (query == null) {
			return null;
		}

		int queryLength = query.length();
		int keyLength = key.length();
		int index = 0;
		
		while (true) {
			// Searches for the key as plain text in the still-encoded query. When the key is not
			// followed by '=', the search resumes after it.
			index = query.indexOf(key, index);
			
			if (index == -1) {
				return null;
			}
			
			// Moves past the key so the next search cannot find the same position again.
			index += keyLength;
			
			if (queryLength == index) {
				return null; // end of query
			}
			
			if (query.charAt(index) == '=' && (index == keyLength || query.charAt(index - keyLength - 1) == '&')) {
				break;
			}
		}

		// Skips the '='. For "a=1&b=x%20y" and key "b", the value is "x%20y". A key at the very
		// end followed only by "=" yields "".
		int ampIndex = query.indexOf('&', ++index);
		String value;
		
		if (ampIndex == -1) {
			value = query.substring(index);
		} else {
			value = query.substring(index, ampIndex);
		}
		
		// Only the value is decoded, after splitting on '&', so an encoded "%26" inside a value
		// does not end it.
		return android.net.Uri.decode(value);
	}
	
	public static String makeSHA1Hash(String input) {
		
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		
	    md.reset();
	    // Uses the platform default charset, so the same text hashes the same only when that
	    // charset matches.
	    byte[] buffer = input.getBytes();
	    md.update(buffer);
		    
	    byte[] digest = md.digest();
	    String hexStr = "";
	    
	    for (byte aDigest : digest) {
	        // Adding 0x100 forces three hex digits so that dropping the first keeps a leading
	        // zero. Example: byte 0x0a gives 266 = "10a", then "0a". The result is always 40
	        // characters.
	        hexStr += Integer.toString((aDigest & 0xff) + 0x100, 16).substring(1);
	    }
	    
		return hexStr;
	}
	
	/**Checks if application runs on tablet or smartphone **/
	public static boolean isTablet(Context context) {
		// Uses smallest width, so the result does not change with rotation.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}
	
	/**Checks if application runs on landscape or portrait **/
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	public static Gson getSimpleGson() {
		
		return new GsonBuilder().create();
	}
	
	/**
	 * Each base type can be read back only as the subtypes listed here. When a model subclass is
	 * added, it must be registered in this list as well.
	 */
	public static Gson getGson() {

		RuntimeTypeAdapterFactory<BaseCollection> collectionFactory = RuntimeTypeAdapterFactory.of(BaseCollection.class)
				.registerSubtype(CalendarModel.class)
				.registerSubtype(Tasklist.class)
				.registerSubtype(BirthdayType.class);
		
		RuntimeTypeAdapterFactory<BaseItem> itemFactory = RuntimeTypeAdapterFactory.of(BaseItem.class)
				.registerSubtype(Event.class)
				.registerSubtype(Task.class)
				.registerSubtype(Birthday.class);
		
		RuntimeTypeAdapterFactory<BaseReminder> reminderFactory = RuntimeTypeAdapterFactory.of(BaseReminder.class)
				.registerSubtype(EventReminder.class)
				.registerSubtype(TaskReminder.class)
				.registerSubtype(BirthdayReminder.class);

		RuntimeTypeAdapterFactory<BaseAlert> alertFactory = RuntimeTypeAdapterFactory.of(BaseAlert.class)
				.registerSubtype(EventAlert.class)
				.registerSubtype(TaskAlert.class)
				.registerSubtype(BirthdayAlert.class);
		
		return new GsonBuilder()
			.registerTypeAdapterFactory(collectionFactory)
			.registerTypeAdapterFactory(itemFactory)
			.registerTypeAdapterFactory(reminderFactory)
			.registerTypeAdapterFactory(alertFactory)
			.create();
	}
	
	/**
	 * Only reminders get the type-aware adapter here. Collections, items and alerts are handled by
	 * Gson's plain reflection.
	 */
	public static Gson getGsonWithoutBaseFactories() {

		RuntimeTypeAdapterFactory<BaseReminder> reminderFactory = RuntimeTypeAdapterFactory.of(BaseReminder.class)
				.registerSubtype(EventReminder.class)
				.registerSubtype(TaskReminder.class)
				.registerSubtype(BirthdayReminder.class);
		
		return new GsonBuilder()
			.registerTypeAdapterFactory(reminderFactory)
			.create();
	}

	public static Uri fillContactBadge(Context context, QuickContactBadge badge, LinkedContact contact, int thumbnailSize, boolean useExactPhoneInfo) {

		String phone = null, email = null;

		if (contact != null) {
			phone = contact.getPhone();
			email = contact.getEmail();
		}

		return fillContactBadge(context, badge, phone, email, thumbnailSize, useExactPhoneInfo);
	}

	public static void fillPseudoContactBadge(Context context, PseudoContactBadge badge, String email, int thumbnailSize) {

		boolean hasContactsPermission = PermissionGroupHelper.hasContactsPermission(context);

		Uri emailUri = null;

		// Without the contacts permission no query is made and the default picture is shown.
		if (email != null && hasContactsPermission) {
			Uri lookupUri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(email));

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(lookupUri,
						new String[] { Contacts.PHOTO_THUMBNAIL_URI }, null, null, null);
			} catch (IllegalArgumentException e) {
				LogUtil.logException(e);
			}

			if (cursor != null) {
				if (cursor.moveToFirst()){
					String thumbnailString = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));
					emailUri = (thumbnailString != null) ? Uri.parse(thumbnailString) : null;
				}

				cursor.close();
			}
		}

		if (emailUri != null) {
			RequestCreator requestCreator = Picasso.with(context).load(emailUri);
			if (thumbnailSize != -1) {
				requestCreator
						.resize(thumbnailSize, thumbnailSize)
						.centerCrop();
			}
			Picasso.with(context).cancelRequest(badge);
			Picasso.with(context).load(emailUri).into(badge);
		} else {
			badge.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_contact_picture));
		}
	}

	public static Uri fillContactBadge(Context context, QuickContactBadge badge, String phone, String email, int thumbnailSize, boolean useExactPhoneInfo) {

		Uri lookupUri = null, thumbnailUri, contactUri = null;

		// Without useExactPhoneInfo no contacts query runs. The badge then resolves the email or
		// phone itself and gets no thumbnail.
		if (email != null && useExactPhoneInfo) {

			Uri emLookupUri = Uri.withAppendedPath(Email.CONTENT_LOOKUP_URI, Uri.encode(email));

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(emLookupUri,
						new String[] { Email.CONTACT_ID, Contacts.LOOKUP_KEY, Contacts.PHOTO_THUMBNAIL_URI }, null, null, null);
			} catch (IllegalArgumentException e) {
				// A rejected query is logged and treated as "no contact found".
				LogUtil.logException(e);
			}

			if (cursor != null) {
				if (cursor.moveToFirst()){
					long contactId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
					String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
					lookupUri = Contacts.getLookupUri(contactId, lookupKey);
					String thumbnailString = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));
					thumbnailUri = (thumbnailString != null) ? Uri.parse(thumbnailString) : null;
					contactUri =  Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId));
				} else {
					thumbnailUri = null;
				}

				cursor.close();
			} else {
				thumbnailUri = null;
			}
		} else {
			thumbnailUri = null;
		}


		// Phone lookup runs only when the email lookup found no contact.
		if(useExactPhoneInfo && lookupUri == null && phone != null) {

			Uri phoneLookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(phoneLookupUri, null, null, null, null);
			} catch (IllegalArgumentException e) {
				LogUtil.logException(e);
			}

			if(cursor != null) {
				if(cursor.moveToFirst()) {
					long contactId = cursor.getLong(cursor.getColumnIndex(PhoneLookup._ID));
					String lookupKey = cursor.getString(cursor.getColumnIndex(PhoneLookup.LOOKUP_KEY));
					lookupUri = Contacts.getLookupUri(contactId, lookupKey);
					String thumbnailString = cursor.getString(cursor.getColumnIndex(PhoneLookup.PHOTO_THUMBNAIL_URI));
					if (thumbnailString != null) {
						thumbnailUri = Uri.parse(thumbnailString);
					}
					contactUri =  Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId));
				}
				cursor.close();
			}
		}

		// Priority: a resolved contact first, then email, then phone. With none of these the badge
		// is left unassigned.
		if(lookupUri != null) {
			badge.assignContactUri(lookupUri);
		} else if(email != null) {
			badge.assignContactFromEmail(email, true);
		} else if(phone != null) {
			badge.assignContactFromPhone(phone, true);
		}

		// Resets the image first so a recycled badge never keeps a previous contact's photo when
		// no thumbnail is found.
		badge.setImageToDefault();

		if (thumbnailUri != null) {
			RequestCreator requestCreator = Picasso.with(context).load(thumbnailUri);
			if (thumbnailSize != -1) {
				requestCreator
						.resize(thumbnailSize, thumbnailSize)
						.centerCrop();
			}
			// Cancels any pending load for this badge so an earlier request cannot overwrite the
			// new photo.
			Picasso.with(context).cancelRequest(badge);
			Picasso.with(context).load(thumbnailUri).into(badge);
		}

		// Returns the contact's content URI when one was found and the tap setting is not 1.
		// Otherwise it returns a mailto or tel URI, or null when both email and phone are null.
		if(contactUri == null || Settings.Detail.getTapOnContactName(context) == 1) {
			if(email != null) {
				contactUri = Uri.fromParts("mailto", email, null);
			} else if(phone != null) {
				contactUri = Uri.fromParts("tel", phone, null);
			}
		}
		return contactUri;
	}

	/**
	 * This method tries to match the given email addresses with available contact infos on the device.
	 * @param contacts the email addresses to look up
	 * @return a categorized HashMap with an Uri[3] array inside, which contains the contact's lookup uri (lookupUri),
	 * 				thumbnail perhaps (thumbUri) and either a contact uri or a mailto uri (contactUri)
	 */
	public static HashMap<String, Uri[]> getContactBadgeContents(Context context, String[] contacts) {

		// Returns null for null or empty input, but an empty map when the contacts permission is
		// missing.
		if(contacts == null || contacts.length == 0)
			return null;

		boolean hasContactsPermission = PermissionGroupHelper.hasContactsPermission(context);

		int contactCount = contacts.length;

		boolean tapOnContact = (Settings.Detail.getTapOnContactName(context) == 1);

		HashMap<String, Uri[]> lookupInformations = new HashMap<>();

		if (hasContactsPermission) {

			// One placeholder per address. Example: three addresses give "IN (?,?,?)", with the
			// addresses bound as arguments.
			String where = Email.DATA + " IN (?";
			for(int i = 1; i < contactCount; i++) {
				where += ",?";
			}
			where += ")";

			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(Email.CONTENT_URI,
						new String[]{Email.DATA, Email.CONTACT_ID, Email.LOOKUP_KEY, Email.PHOTO_THUMBNAIL_URI}, where, contacts, null);
			} catch (IllegalArgumentException e) {
				LogUtil.logException(e);
			}

			if (cursor != null) {
				while(cursor.moveToNext()) {
					String contact = cursor.getString(cursor.getColumnIndex(Email.DATA));
					long contactId = cursor.getLong(cursor.getColumnIndex(Email.CONTACT_ID));
					String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
					String thumbStr = cursor.getString(cursor.getColumnIndex(Contacts.PHOTO_THUMBNAIL_URI));
					if(contact != null) {
						Uri lookupUri = Contacts.getLookupUri(contactId, lookupKey);
						Uri thumbUri = (thumbStr != null) ? Uri.parse(thumbStr) : null;
						Uri contactUri =  Uri.withAppendedPath(Contacts.CONTENT_URI, String.valueOf(contactId));
						if(contactUri == null || tapOnContact) {
							contactUri = Uri.fromParts("mailto", contact, null);
						}
						// Keyed by the address as stored in contacts. If several rows share an
						// address, the last one wins. The array order is lookup, thumbnail,
						// contact URI.
						lookupInformations.put(contact, new Uri[] {lookupUri, thumbUri, contactUri});
					}
				}

				cursor.close();
			}
		}

		return lookupInformations;
	}

	/**
	 * This method fills a QuickContactBadge so that correct information can be shown and clicked.
	 * If the lookup uri is null, the email is used instead.
	 */
	public static void fillContactBadges(Context context, QuickContactBadge badge, String email, Uri lookupUri, Uri thumbUri, int size) {

		if(lookupUri != null) {
			badge.assignContactUri(lookupUri);
		} else if(email != null) {
			badge.assignContactFromEmail(email, true);
		}

		badge.setImageToDefault();

		if(thumbUri != null) {
			RequestCreator requestCreator = Picasso.with(context).load(thumbUri);
			if(size != -1) {
				requestCreator.resize(size, size).centerCrop();
			}
			Picasso.with(context).cancelRequest(badge);
			Picasso.with(context).load(thumbUri).into(badge);
		}
	}

	public static void emailAll(Event event, Context context, Fragment fragment, Activity activity, boolean finishActivity) {
		String subject = event.getEventTitleOrNoTitle(context) + " (" + DateTimeUtil.getTimeText(context, event, false, true, false, -1, true, false, -1) + ")";
		
		ArrayList<EventAttendee> attendees = event.getAttendees(context.getContentResolver());
		
		StringBuilder emailBuilder = new StringBuilder();
		
		for(EventAttendee attendee : attendees) {

			// The account's own address is left out of the recipients.
			if(!attendee.getEmail().equals(event.getAccountName())) {
				emailBuilder.append(attendee.getEmail()).append(",");
			}

		}
		if(emailBuilder.length() > 0) {
			// Drops the trailing comma. "a@x,b@y," becomes "a@x,b@y".
			emailBuilder.replace(emailBuilder.length() - 1, emailBuilder.length(), "");
		}
		
		TreeSet<String> set = SettingsHelper.Detail.getShortAnswers(context);
		// The array has one more slot than the saved answers. The own-message entry always takes
		// that last slot.
		String[] strings = set.toArray(new String[set.size() + 1]);
		strings[strings.length - 1] = context.getString(R.string.own_message);
		
		if (strings.length > 1) {
			Bundle args = ListPickerDialogFragment.createBundle(context.getString(R.string.choose_message), strings);

			if (fragment != null) {
				// The request code and the subject and recipients are passed on so the picked
				// answer can be sent later.
				DialogActivity.open(fragment, 1125, ListPickerDialogFragment.class, args, subject, emailBuilder.toString());
			} else {
				DialogActivity.open(activity, 1125, ListPickerDialogFragment.class, args, subject, emailBuilder.toString());
			}
			
		} else {
			emailAllImpl(subject, emailBuilder.toString(), "", context);
			if (finishActivity) {
				activity.finish();
			}
		}
	}
	
	public static void emailAllImpl(String subject, String receiver, String message, Context context) {
		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		// Recipients are split on commas. An empty string yields one empty address.
		email.putExtra(Intent.EXTRA_EMAIL, receiver.split(","));
		email.putExtra(Intent.EXTRA_TEXT, message);
		email.setType("plain/text");
		context.startActivity(Intent.createChooser(email, context.getString(R.string.email)));
	}
	
	public static ArrayList<String> setActivatedCalendars(Context context, MultiSelectListPreference mCalendarsPref) {
		String[] entries = null, values = null;

		int[] colors = null;
		ArrayList<String> visibleCalendars = new ArrayList<>();

		if(PermissionGroupHelper.hasCalendarPermission(context)) {

			Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, null);
			if (cursor != null) {

				entries = new String[cursor.getCount()];
				values = new String[cursor.getCount()];

				colors = new int[cursor.getCount() + 1];

				cursor.moveToPosition(-1);

				int i = 0;
				while (cursor.moveToNext()) {

					values[i] = cursor.getString(cursor.getColumnIndex(Calendars._ID));

					String calendarName = cursor.getString(cursor.getColumnIndex(Calendars.CALENDAR_DISPLAY_NAME));
					String accountName = cursor.getString(cursor.getColumnIndex(Calendars.ACCOUNT_NAME));
					entries[i] = EventUtil.getProperCalendarName(calendarName, values[i], accountName, context);

					int calendarColor = cursor.getInt(cursor.getColumnIndex(Calendars.CALENDAR_COLOR));
					calendarColor = EventUtil.getProperCalendarColor(calendarColor, values[i], accountName, context);


					colors[i] = calendarColor;

					if(cursor.getInt(cursor.getColumnIndex(Calendars.VISIBLE)) == 1) {
						visibleCalendars.add(values[i]);
					}
					i++;
				}

				cursor.close();

				mCalendarsPref.setEntries(entries);
				mCalendarsPref.setEntryValues(values);

				mCalendarsPref.setColors(colors);

				SharedPreferences prefs = mCalendarsPref.getSharedPreferences();

				// The stored selection is seeded with the calendars currently visible only when
				// nothing has been saved yet. An existing choice is kept.
				if (prefs.getStringSet(mCalendarsPref.getKey(), null) == null) {
					// if no preference, null is given
					mCalendarsPref.setValues(new TreeSet<>(visibleCalendars));
				}

				setCalendarSummary(context, mCalendarsPref, mCalendarsPref.getValues().size());
			}
		}

		return visibleCalendars;

	}

	public static void setCalendarSummary(Context context, MultiSelectListPreference mCalendarsPref, int calendarItemCount) {
		
		// "All" is checked before "none", so a list with no entries and a count of 0 shows "all".
		if (mCalendarsPref.getEntries() != null && calendarItemCount == mCalendarsPref.getEntries().length) {
			mCalendarsPref.setSummary(context.getString(R.string.calendars_all));
		} else if (calendarItemCount == 0) {
			mCalendarsPref.setSummary(context.getString(R.string.calendars_none));
		} else {
			mCalendarsPref.setSummary(context.getResources().getQuantityString(R.plurals.calendars_num, calendarItemCount, calendarItemCount));
		}
	}
	
	public static ArrayList<String> setActivatedTaskLists(Context context, MultiSelectListPreference mTasksPref) {
		
		String[] entries = null, values = null;
		int[] colors = null;
		ArrayList<String> visibleLists = null;
		Cursor cursor = context.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, null, null, null);
		if (cursor != null) {
			entries = new String[cursor.getCount()];
			values = new String[cursor.getCount()];
			colors = new int[cursor.getCount()];
			
			visibleLists = new ArrayList<String>();
			cursor.moveToPosition(-1);
			
			int count = 0;
			while (cursor.moveToNext()) {
				values[count] = cursor.getString(cursor.getColumnIndex("tasklist_id"));
				entries[count] = cursor.getString(cursor.getColumnIndex("tasklist_name"));
				colors[count] = cursor.getInt(cursor.getColumnIndex("tasklist_color"));
				
				if (cursor.getInt(cursor.getColumnIndex("tasklist_visibility")) == 1) {
					visibleLists.add(values[count]);
				}
				count++;
			}
			
			cursor.close();
		}
		
		mTasksPref.setEntries(entries);
		mTasksPref.setEntryValues(values);
		mTasksPref.setColors(colors);
		
		SharedPreferences prefs = mTasksPref.getSharedPreferences();
		
		// A null visibleLists means the query returned no cursor. In that case the selection is
		// not seeded and null is returned.
		if (prefs.getStringSet(mTasksPref.getKey(), null) == null && visibleLists != null) {
			//if no preference, null is given
			mTasksPref.setValues(new TreeSet<String>(visibleLists));
		}
		
		setTasklistSummary(context, mTasksPref, mTasksPref.getValues().size());
		
		return visibleLists;
	}
	
	public static void setTasklistSummary(Context context, MultiSelectListPreference mTasksPref, int taskListCount) {
		
		if (mTasksPref.getEntries() != null && taskListCount == mTasksPref.getEntries().length) {
			mTasksPref.setSummary(context.getString(R.string.tasklists_all));
		} else if (taskListCount == 0) {
			mTasksPref.setSummary(context.getString(R.string.tasklists_none));
		} else {
			mTasksPref.setSummary(context.getResources().getQuantityString(R.plurals.tasklists_num, taskListCount, taskListCount));
		}
	}
	
	public static boolean isGoogleCalendar5Installed(Context context)  {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.calendar", PackageManager.GET_META_DATA);
		    
		    // Only a version name starting with "5." counts. Any other version returns false.
		    if (info == null || info.versionName == null || !info.versionName.startsWith("5.")) {
		    	return false;
		    }
		    
		    return true;
		    
		} catch (PackageManager.NameNotFoundException e) {
		    return false;
		}
	}
	
	public static boolean isSkypeForBusinessInstalled(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo info = pm.getPackageInfo("com.microsoft.office.lync15", PackageManager.GET_META_DATA);
		    
		    if (info == null) {
		    	return false;
		    }
		    
		    return true;
		    
		} catch (Exception e) {
		    return false;
		}
	}

	public static boolean isGooglePlayServicesAvailable(Context context) {

		// Check if Google Play services is available
		int playServiceStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

		// Any status other than SUCCESS, including updating or update required, counts as
		// unavailable.
		return playServiceStatus == ConnectionResult.SUCCESS;
	}

	public static boolean removeWeatherReportSetting() {
		return isKindleFireDevice() || StoreUtil.removeWeatherReport();
	}
	
	public static boolean isKindleFireDevice() {
		// Both the manufacturer string and the model prefix must match.
		return (android.os.Build.MANUFACTURER.equals("Amazon") && Build.MODEL.startsWith("KF"));
	}
	
	public static String[] getNameAndLatLongFromLocation(Location originalLocation, Context context) throws IOException {
	    final Geocoder geocoder = new Geocoder(context);
	    
	    // Reverse geocoding keeps only the best match. The IOException from Geocoder is passed to
	    // the caller.
	    final List<Address> addresses = geocoder.getFromLocation(
	            originalLocation.getLatitude(),
	            originalLocation.getLongitude(),
	            1);
	    
	    if (addresses != null && !addresses.isEmpty()) {
	        Address address = addresses.get(0);
	        String city = address.getLocality();
	        
	        // Without a locality there is no name to search for, so null is returned.
	        if (city == null) {
	            return null;
	        }
	        
	        StringBuilder position = new StringBuilder(city);
	        
	        if (address.getAdminArea() != null) {
	            position.append(" ").append(address.getAdminArea());
	        }
	        if (address.getCountryName() != null) {
	            position.append(" ").append(address.getCountryName());
	        }
	        
	        // look the position name up again within a small bounding box around the found address
	        final List<Address> thePreviousAddress = geocoder.getFromLocationName(position.toString(), 1,
	                Math.max(address.getLatitude() - 0.25, -90), Math.max(address.getLongitude() - 0.5, -180),
	                Math.min(address.getLatitude() + 0.25, 90), Math.min(address.getLongitude() + 0.5, 180));
	        
	        if (thePreviousAddress != null && !thePreviousAddress.isEmpty()) {
	            Address addr = thePreviousAddress.get(0);
	                        
	            final double lat = addr.getLatitude();
	            final double lng = addr.getLongitude();
	            
	            // Locale.US keeps '.' as the decimal separator whatever the device language is. %f
	            // writes six decimals, e.g. "48.137154,11.575382".
	            return new String[] {city, String.format(Locale.US, "%f,%f", lat, lng)};
	        }
	    }
	    return null;
	}
	
	
	public static String[] getNameAndLatLongFromLocationString(String locationString, Context context) throws IOException {
	    final Geocoder geocoder = new Geocoder(context);
	    
	    final List<Address> addresses = geocoder.getFromLocationName(locationString, 1);
	    
	    if (addresses != null && !addresses.isEmpty()) {
	        Address address = addresses.get(0);
	                    
	        final double lat = address.getLatitude();
	        final double lng = address.getLongitude();
	        String position = String.format(Locale.US, "%f,%f", lat, lng);
	        
	        // The locality may be null even when coordinates are found.
	        return new String[] {address.getLocality(), position};
	    }
	    return null;
	}

	/**
	 * This method postpones a task to its next selected due date <code>postponeTo</code>,
	 * which can be a given number of days in the future (+1/+2/+7/+8)
	 * or the beginning of the next week.<br>
	 * Postponing to 'next week' is given by adding a week and then <em>roll back</em>
	 * the days until the beginning of this week is reached.<br><br>
	 * If <code>saveBlocking</code> is set true, only tasks are saved, in the same thread,
	 * else the item is saved with {@code save}. In both cases the snooze time of the task
	 * reminders is reset.
	 *
	 * @param item          The task to be postponed
	 * @param postponeTo    a value satisfying one of the switch statements below
	 * @param saveBlocking  boolean: true will save the task to DB in same thread
	 *                      e.g. if using this method in a background thread
	 */
	public static void postponeTask(Context context, BaseItem item, int postponeTo, boolean saveBlocking) {
		// Works on a copy of today's local midnight. Begin, original begin and end all move by the
		// same day offset, so the task keeps its duration and the start and end day numbers stay
		// in step with the millisecond fields.
		Calendar calItemDue = DateTimeUtil.setToMidnight(Calendar.getInstance());

		//get no of days between task due date and today
		int postponeOffset = DateTimeUtil.getJulianDay(calItemDue) - item.getEndDay();

		//due dates for allDay tasks are set internally to UTC -> set cal to UTC to avoid
		//issues when adding offsets
		if(item.isAllDay()) {
			calItemDue.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		// postponeOffset starts as the number of days from the current due day to today. Each case
		// adds to that. Example: due on Julian day 100 and today is day 103 gives an offset of 3,
		// so case 1 adds 1 and the task moves 4 days, to tomorrow.
		switch (postponeTo) {

			// Adds nothing, so the task moves to today.
			case 0:

				break;

			case 1: //tomorrow

				postponeOffset += 1;
				break;

			case 2: //2 days ahead

				postponeOffset += 2;
				break;

			case 3: //next week

				postponeOffset += 7;
				break;

			case 4: //1+ week ahead

				postponeOffset += 8;
				break;
			case 5: { //beginning next week

				int currentWeekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK); //normalized to start sunday = 1

				// The week start setting must use the same numbering as Calendar.DAY_OF_WEEK
				// (Sunday = 1), because it is subtracted from the current weekday.
				int weekStart = Settings.Time.getWeekStartDay(context);

				// Example: the week starts Monday (2) and today is Wednesday (4). The offset is 2,
				// so the task moves +7 - 2 = +5 days, to next Monday. If today is Sunday (1), the
				// offset is -1 and the task moves +1 day, to tomorrow's Monday.
				int offset = currentWeekday - weekStart;

				//...we are on or after weekStart day, skip to the next week
				if ( offset >= 0 ) {
					postponeOffset += 7;
				}

				//...and roll back to the beginning of the week
				postponeOffset -= offset;
				break;
			}
			// Unknown values clear the offset, so every date field is shifted by 0 and the task is
			// saved unchanged.
			default:

				postponeOffset = 0;
				break;
		}

		calItemDue.setTimeInMillis(item.getBegin());
		calItemDue.add(Calendar.DAY_OF_YEAR, postponeOffset);

		// Begin is the old begin shifted by the offset, like startDay.
		item.setBegin(calItemDue.getTimeInMillis());
		item.setStartDay(item.getStartDay() + postponeOffset);

		// The same Calendar is reused, so for all-day tasks the UTC time zone set above also
		// applies to the original begin and the end.
		calItemDue.setTimeInMillis(item.getMultiDayOriginalBegin());
		calItemDue.add(Calendar.DAY_OF_YEAR, postponeOffset);

		item.setMultiDayOriginalBegin(calItemDue.getTimeInMillis());
		item.setDtstart(calItemDue.getTimeInMillis());
		item.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay() + postponeOffset);


		calItemDue.setTimeInMillis(item.getEnd());
		calItemDue.add(Calendar.DAY_OF_YEAR, postponeOffset);

		item.setEnd(calItemDue.getTimeInMillis());
		item.setDtend(calItemDue.getTimeInMillis());
		item.setEndDay(item.getEndDay() + postponeOffset);

		if (saveBlocking) {

			// Only Task instances are saved in this branch. Other item types are changed in memory
			// and not written.
			if (item instanceof Task) {

				((Task) item).saveBlocking(context, 1, item.getId(), true);

				// Reset snooze times of the task reminders
				for (BaseReminder oldReminder : item.getReminders(context.getContentResolver())) {

					if (oldReminder instanceof TaskReminder) {
						// Reminders are re-pointed to the item id before saving, so they stay
						// attached to the postponed task.
						oldReminder.setItemId(item.getItemId());
						((TaskReminder) oldReminder).setSnoozedMinutes(0);
						((TaskReminder) oldReminder).saveBlocking(context);
					}
				}
			}
		} else {


			// In this branch every reminder is saved again, but only task reminders get their
			// snooze cleared.
			item.save(context, 1, item.getId(), true);

			// Reset snooze times of the task reminders
			for (BaseReminder oldReminder : item.getReminders(context.getContentResolver())) {

				oldReminder.setItemId(item.getItemId());

				if (oldReminder instanceof TaskReminder) {
					((TaskReminder) oldReminder).setSnoozedMinutes(0);
				}

				oldReminder.save(context);
			}
		}
	}


	/**
	 * Keeps digits and one leading '+', and drops all other characters. Example: "+49 (30) 12-34"
	 * becomes "+4930123 4" without the space, i.e. "+49301234".
	 */
	public static String normalizeNumber(String number) {
		if (TextUtils.isEmpty(number)) {
			return "";
		}
		int len = number.length();

		StringBuilder ret = new StringBuilder();
		for (int i = 0; i < len; i++) {
			char c = number.charAt(i);
			// Character.digit() supports ASCII and Unicode digits (fullwidth, Arabic-Indic, etc.)
			int digit = Character.digit(c, 10);
			if (digit != -1) {
				// Character.digit maps non-ASCII digits to their value, so the result contains
				// only ASCII digits.
				ret.append(digit);
			} else if (ret.length() == 0 && c == '+') {
				// A '+' is kept only when it is the first character kept. Any later '+' is
				// dropped.
				ret.append(c);
			} else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				// Any ASCII letter restarts on the whole input with keypad letters turned into
				// digits ("1-800-ABC" gives "1800222"). The second pass has no ASCII letters left,
				// so it recurses only once.
				return normalizeNumber(PhoneNumberUtils.convertKeypadLettersToDigits(number));
			}
		}

		return ret.toString();
	}

	/**
	 * Sets the movement method only when links are clickable and no link movement method is set
	 * yet, so existing behaviour is not replaced.
	 */
	public static void addLinkMovementMethod(TextView t) {

		MovementMethod m = t.getMovementMethod();

		if ((m == null || !(m instanceof LinkMovementMethod))
				&& t.getLinksClickable()) {

			t.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	/**
	 * Extracts phone numbers and email addresses from a text and returns them as String[][]
	 *
	 * @param message message text
	 * @param returnPhoneNumbers true: return also discovered phone numbers
	 * @param autoLinkEmail true: return also discovered email addresses
	 * @return returning null indicates that there was no context or text given or neither phone numbers nor emails were requested,
	 *         otherwise index 0 holds the phone numbers found and index 1 the emails
	 */
	public static String[][] getPhoneNumbersAndEmailsFromText(Context context, String message, boolean returnPhoneNumbers, boolean autoLinkEmail) {

		//1. return if task message doesn't exist
		if(context == null || TextUtils.isEmpty(message)) {
			return null;
		}

		//2. apply phone and email autolinks

		Spannable spanMessage = new SpannableString(message);

		//a. if returnPhoneNumbers, autolink phone numbers and emails (if autoLinkEmail)
		if(returnPhoneNumbers) {
			// Phone linking is the only path that can also link emails, so both flags are passed
			// in one Linkify call.
			LinkifyCompat.addLinks(spanMessage, Linkify.PHONE_NUMBERS | (autoLinkEmail ? Linkify.EMAIL_ADDRESSES : 0));
		}

		//b. otherwise only autolink email addresses
		else if (autoLinkEmail) {

			LinkifyCompat.addLinks(spanMessage, Linkify.EMAIL_ADDRESSES);
		}

		//c. return null indicating that no autolink type was set
		else {
			return null;
		}


		//3. check for number matches which are matching our regex but not already recognized in the message by Linkify above

		ArrayList<String> activeNumbers = new ArrayList<>();
		ArrayList<String> activeMails = new ArrayList<>();

		//a. define already found links
		URLSpan[] spans = spanMessage.getSpans(0, spanMessage.length(), URLSpan.class);

		//b. search message for number which are included in our regex but not in found telephone numbers
		if (returnPhoneNumbers) {

			// Linkify can miss short or oddly formatted numbers. This pass adds tel links for
			// matches of the wider pattern that no existing link touches.
			Matcher matcher = DetailFragmentPageView.PATTERN_SIMPLE_NUMBER.matcher(spanMessage.toString());
			while (matcher.find()) {

				int matchStart = matcher.start();
				int matchEnd = matcher.end();

				boolean isMatched = false;

				for (URLSpan span : spans) {

					int spanStart = spanMessage.getSpanStart(span);
					int spanEnd = spanMessage.getSpanEnd(span);

					// A match counts as already linked when an existing span starts or ends inside
					// it, ends included.
					if ((spanEnd >= matchStart && spanEnd <= matchEnd) ||
							(spanStart >= matchStart && spanStart <= matchEnd)) {
						isMatched = true;
						break;
					}
				}

				if (!isMatched) {
					//...add a tel link for a number which is not linked yet
					String rawNumber = spanMessage.toString().substring(matcher.start(), matcher.end());
					String number = normalizeNumber(rawNumber);
					// The tel URL carries the normalized number, so different spellings of the
					// same number produce the same link.
					spanMessage.setSpan(new URLSpan("tel:" + number), matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}

		//4. collect the discovered phone numbers and email addresses
		URLSpan[] discoveredSpans = spanMessage.getSpans(0, spanMessage.length(), URLSpan.class);

		if (discoveredSpans != null && discoveredSpans.length > 0) {


			for (URLSpan span : discoveredSpans) {

				String url = span.getURL();

				// Only tel URLs longer than 9 characters are kept, that is numbers of more than 5
				// characters. "tel:12345" is dropped.
				if (url != null) {

					//phone numbers
					if (url.startsWith("tel:") && url.length() > 9) {

						//add the number only if it is not stored yet
						boolean isFriendly = false;
						// Duplicates are removed by a linear scan, so each number and address
						// appears once, in span order.
						for(String number : activeNumbers) {
							if(("tel:" + number).equals(url)) {
								isFriendly = true;
								break;
							}
						}

						if(!isFriendly) {
							activeNumbers.add(url.replace("tel:", ""));
						}
					}
					//mailto links, added only if not stored yet
					else if (url.startsWith("mailto:")) {

						boolean isFriendly = false;

						for(String mail : activeMails) {
							if(("mailto:" + mail).equals(url)) {
								isFriendly = true;
								break;
							}
						}
						if(!isFriendly) {
							activeMails.add(url.replace("mailto:", ""));
						}
					}
				}
			}
		}

		// Both arrays are always present when this is reached; either may be empty.
		String[][] returnValue = new String[2][];
		returnValue[0] = activeNumbers.toArray(new String[activeNumbers.size()]);
		returnValue[1] = activeMails.toArray(new String[activeMails.size()]);

		return returnValue;
	}

	public static boolean canMakePhoneCalls(Context context)
    {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Devices without telephony report PHONE_TYPE_NONE.
		return manager != null && manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	public static boolean isDeviceOnline(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connMgr == null) {
			return false;
		}

		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		// There is no active network info when no default network exists.
		return (networkInfo != null && networkInfo.isConnected());
	}

	public static Tour getStarterTour(Activity activity, boolean forGPlayApiVersion) {

		if (activity != null) {

			// Pro users and the onboarding variant get the tour without the pro page.
			boolean isProUser = (ProUtil.isFeatureEnabled(activity, activity, 7)
					|| StoreUtil.hideNotActivatedProFeatures());

			if (!isProUser && !forGPlayApiVersion) {
				return new NormalTour(
						new NormalTour.FavoritePage(),
						new NormalTour.PopupPage(),
						new NormalTour.SwipePage(),
						new NormalTour.SliderPage(),
						new NormalTour.ProPage());
			} else {
				return new NormalTour(
						new NormalTour.FavoritePage(),
						new NormalTour.PopupPage(),
						new NormalTour.SwipePage(),
						new NormalTour.SliderPage());

			}
		} else {
			return null;
		}
	}

	/**
	 * Shows the starter tour from the onboarding
	 */
	public static void showTourFromOnboarding(Activity activity) {

		if (activity != null) {
			Tour tour = getStarterTour(activity, true);
			if (tour != null) {
				activity.startActivity(TourActivity.getLaunchIntent(activity, tour, true));
			}
		}
	}

	public static void showTour(Fragment fragment, Activity activity) {

		if (fragment != null && activity != null) {

			Tour tour = getStarterTour(activity, false);

			if (tour != null) {
				fragment.startActivity(TourActivity.getLaunchIntent(activity, tour, false));
			}
		}
	}

	public static void showTour(android.app.Fragment fragment, Activity activity) {

		if (fragment != null && activity != null) {

			Tour tour = getStarterTour(activity, false);

			if(tour != null) {
				fragment.startActivity(TourActivity.getLaunchIntent(activity, tour, false));
			}
		}
	}

	public static void showChangelog(Fragment fragment, Activity activity) {
		Tour tour = new ChangelogV2340Tour();
		tour.initTour(
				(ProUtil.isFeatureEnabled(activity, activity, 7)
				|| StoreUtil.hideNotActivatedProFeatures()),
				activity);
		fragment.startActivity(TourActivity.getLaunchIntent(activity, tour, false));
	}

	public static void showChangelog(android.app.Fragment fragment, Activity activity) {
		Tour tour = new ChangelogV2340Tour();
		tour.initTour(
				(ProUtil.isFeatureEnabled(activity, activity, 7)
						|| StoreUtil.hideNotActivatedProFeatures()),
				activity);
		fragment.startActivity(TourActivity.getLaunchIntent(activity, tour, false));
	}

	public static void showOpenSourceLicenses(Activity activity) {
		WebView webView = new WebView(activity);
		webView.loadUrl("file:///android_asset/licenses.html");

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
		alertDialog.setTitle(R.string.open_source_licenses);
		alertDialog.setView(webView);
		alertDialog.setPositiveButton(android.R.string.ok, null);
		alertDialog.show();
	}
		
	public static void performThreeFingerTab(MainActivity activity, int viewNavigation) {
		
		int action = Settings.LanguageAndHandling.getThreeFingerTab(activity);
		
		// Unknown setting values do nothing. Values 3 to 9 map to navigation indices 0, 1, 2, 3,
		// 4, 6 and 8 in that order.
		switch (action) {
		
		case 0:
			activity.searchInView();
			break;
			
		case 1:
			// The create action depends on the current view. Navigation 9 opens the editor for a
			// new birthday.
			if(viewNavigation == 6)
				activity.createEvent(activity.getShownTimeSelected().getTimeInMillis(), true, null);
			else if (viewNavigation == 9)
				activity.startActivity(EditActivity.getCreateIntent(activity, new Birthday()));
			else
				activity.createEvent(activity.getShownTimeSelected().getTimeInMillis());
			break;
			
		case 2:
			activity.goToToday();
			break;
			
		case 3:
			activity.changeNavigation(0, true);
			break;
			
		case 4:
			activity.changeNavigation(1, true);
			break;
			
		case 5:
			activity.changeNavigation(2, true);
			break;
			
		case 6:
			activity.changeNavigation(3, true);
			break;
			
		case 7:
			activity.changeNavigation(4, true);
			break;
			
		case 8:
			activity.changeNavigation(6, true);
			break;
			
		case 9:
			activity.changeNavigation(8, true);
			break;
			
		}
	}

	/**
	 * Checks available apps for the old versions (netgenius.bizcal, mikado.bizcalpro, (com.welmerel.biztasks)) and returns if at least one of them is installed
	 * @param checkForBizTasks true if the old tasks app should be checked as well. false if only the old BizCal Apps should be checked
	 */
	public static boolean checkIfOldAppsInstalled(Context context, boolean checkForBizTasks) {

		if(context != null) {

			PackageManager pm = context.getPackageManager();

			if(pm != null) {
				// Each package is checked independently, so one missing package does not stop the
				// other checks.
				boolean bizCalFound = false, bizCalProFound = false, bizTasksFound = false;
				//check old bizcal
				try {
					PackageInfo info = pm.getPackageInfo("netgenius.bizcal", PackageManager.GET_META_DATA);

					if(info != null) {
						bizCalFound = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					LogUtil.logException(e);
				}

				//check old bizcalpro
				try {
					PackageInfo info = pm.getPackageInfo("mikado.bizcalpro", PackageManager.GET_META_DATA);

					if(info != null) {
						bizCalProFound = true;
					}
				} catch (PackageManager.NameNotFoundException e) {
					LogUtil.logException(e);
				}

				//check biztasks if searching for it was intended in method param
				if(checkForBizTasks) {
					try {
						PackageInfo info = pm.getPackageInfo("com.welmerel.biztasks", PackageManager.GET_META_DATA);

						if(info != null) {
							bizTasksFound = true;
						}
					} catch (PackageManager.NameNotFoundException e) {
						LogUtil.logException(e);
					}
				}

				//return true if at least one old app is installed
				if(bizCalFound || bizCalProFound || bizTasksFound) {
					return true;
				}

				//else none of the old apps is installed
				else {
					return false;
				}
			}
		}

		//else if context unavailable, API cannot judge so again return false
		return false;
	}

	public static boolean premiumCalendarStoreIsPublishedInCountry() {

		String isoCountryCode = null;

		try {
			// getISO3Country throws when the locale has no three-letter code. An empty country
			// also falls back to the language list.
			isoCountryCode = Locale.getDefault().getISO3Country();
		} catch(MissingResourceException ignored) {}

		if(!TextUtils.isEmpty(isoCountryCode)) {

			return (Arrays.asList(LocaleUtil.COUNTRY_CODES_CALENDAR_STORE).contains(isoCountryCode));

		} else {

			String isoLangCode = Locale.getDefault().getLanguage();

			return (Arrays.asList(LocaleUtil.LANGUAGE_CODES_CALENDAR_STORE).contains(isoLangCode));
		}
	}

	public static boolean isPremiumCalendarStoreInstalled(Context context) {

		boolean appInstalled = false;

		if (context != null) {

			PackageManager pm = context.getPackageManager();

			if (pm != null) {
				try {
					appInstalled = (pm.getPackageInfo("com.welmerel.calendarstore", PackageManager.GET_META_DATA) != null);
				} catch (PackageManager.NameNotFoundException ignored) {}
			}
		}
		return appInstalled;
	}

	public static Intent getIntentPlayStoreCalendarStore() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets the intent be started from a non-activity context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.welmerel.calendarstore"));
		return intent;
	}

	public static Intent getIntentAppCalendarStore(Context context) {
		if (context == null) {
			return null;
		} else {
			// The package manager returns null when the app is not installed.
			return context.getPackageManager().getLaunchIntentForPackage("com.welmerel.calendarstore");
		}
	}

	/**
	 * Converts a string with HTML tags to a Spanned (SpannableString). No linkification is applied
	 * @param html the HTML formatted description to convert to Spanned
	 * @return a Spanned containing formatting indicated by HTML tags
	 */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html){
		Spanned result;
		// FROM_HTML_MODE_LEGACY keeps the parsing of the older single-argument call on API 24 and
		// later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			result = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		} else {
			result = Html.fromHtml(html);
		}
		return result;
	}

	/**
	 * Converts a string with HTML tags to a Spanned (SpannableString). Linkification can be applied
	 * @param description the HTML formatted description to convert
	 * @param applyLinks whether linkify should be applied
	 * @return a Spanned containing formatting indicated by HTML tags
	 */
	public static Spanned fromHtmlDescription(String description, boolean applyLinks, TextPaint paint, Context context) {

		Spanned result;

		// Plain text goes straight to Linkify. HTML is parsed first and then linked through
		// linkifyHtml, so links already in the markup survive.
		if (textContainsHTML(description)) {

			MyKnifeTagHandler myKnifeHandler = new MyKnifeTagHandler(paint, context);
			String htmlText = myKnifeHandler.overrideTags(description);

			// The tag handler rewrites the markup before parsing and then handles the tags it
			// produced.
			result = Html.fromHtml(htmlText, null, myKnifeHandler);

			if (applyLinks) {
				result = linkifyHtml(result, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			}
		} else {
			SpannableString spanDescription = new SpannableString(description);
			if (applyLinks) {
				Linkify.addLinks(spanDescription, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
			}
			result = spanDescription;
		}
		return result;
	}

	/**
	 * Apply linkify to a Spanned object AND supports already present links
	 *
	 * @param linkifyMask Mask with values from Linkify WEB | EMAIL | PHONE
	 * @return Spannable
	 */
	public static Spannable linkifyHtml(Spanned spanned, int linkifyMask) {

		// Spans are read from the original because Linkify.addLinks removes existing URLSpans from
		// the text it is given.
		URLSpan[] currentSpans = spanned.getSpans(0, spanned.length(), URLSpan.class);

		SpannableString str = new SpannableString(spanned);

		Linkify.addLinks(str, linkifyMask);

		for (URLSpan span : currentSpans) {
			int end = spanned.getSpanEnd(span);
			int start = spanned.getSpanStart(span);
			// Re-adds the original links after linkification, so markup links are kept alongside
			// the new ones.
			str.setSpan(span, start, end, 0);
		}

		return str;
	}

	/**
	 * Returns a number in the local language digits format, eg. 5 = ٥ when using ar_EG
	 *
	 * @param enNumber a number with english digits
	 * @return a number with local specific digits
	 */
	public static String getLanguageSpecificDigit(int enNumber) {

		return getLanguageSpecificDigit(enNumber, useEasternArabicDigits());
	}

	/**
	 * Returns a number in eastern arabic digits (٥ for five) if forced by parameter
	 *
	 * @param enNumber number with english digits
	 * @param useEastArabicDigits when EAD are forced
	 * @return a number with local specific digits
	 */
	public static String getLanguageSpecificDigit(int enNumber, boolean useEastArabicDigits) {

		if (useEastArabicDigits) {

			//custom array for eastern Arabic digits number 0 to 31
			String[] ead = {"٠","١","٢","٣","٤","٥","٦","٧","٨","٩","١٠","١١","١٢","١٣","١٤",
					"١٥","١٦","١٧","١٨","١٩","٢٠","٢١","٢٢","٢٣","٢٤","٢٥",
					"٢٦","٢٧","٢٨","٢٩","٣٠","٣١"};

			String negative = "";

			//set all negative numbers as positive
			if (enNumber < 0) {
				negative = "-";
				enNumber = Math.abs(enNumber);
			}

			// Numbers up to 31 come straight from the table. Larger ones are built digit by digit:
			// 42 becomes ead[4] + ead[2]. Above 999 the western form is returned.
			if (enNumber <= 31) {
				return (negative + ead[enNumber]);

			} else if (enNumber <= 99) {

				int firstDigit = enNumber / 10;
				int restDigit = enNumber - (firstDigit * 10);

				return (negative + ead[firstDigit] + ead[restDigit]);

			} else if (enNumber <= 999) {

				int firstDigit = enNumber / 100;
				int restDigit = enNumber - (firstDigit * 100);
				int restDigit2 = restDigit / 10;
				restDigit = restDigit - (restDigit2 * 10);

				return (negative + ead[firstDigit] + ead[restDigit2] + ead[restDigit]);
			}
		}

		return String.valueOf(enNumber);
	}

	public static boolean useEasternArabicDigits() {

		Locale locale = Locale.getDefault();

		// Only Arabic locales use eastern digits. They are used unless the country is in the
		// western-numeral list, or when the country is empty.
		if (locale.getLanguage().equals("ar")) {

			String country = locale.getISO3Country();

			if (country != null && country.length() > 0) {

				return (!Arrays.asList(LocaleUtil.COUNTRY_CODES_WESTERN_ARABIC_NUMERALS).contains(country));

			} else {

				return true;
			}


		} else {
			return false;
		}
	}

	public static Typeface getBC2IconFont(Context context) {

		if (context != null) {
			// Creates a new Typeface from the asset on every call.
			return Typeface.createFromAsset(context.getAssets(), "bc2_iconfont.ttf");
		}
		return null;
	}

	public static boolean isAndroidCalendarStorageEnabled(Context context) {

		if (context == null) {
			return false;
		}

		ApplicationInfo info = null;
		try {
			info = context.getPackageManager().getApplicationInfo("com.android.providers.calendar", 0);
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.logException(e);
		}
		// A missing or disabled calendar provider both report false.
		return (info != null && info.enabled);
	}

	public static boolean textContainsHTML(String description) {

		// Only the listed tags count. Attributes are allowed only on a, meta and img. Example:
		// "Hello<br>" and "</B>" match, while "a < b > c" and "<p class=x>" do not.
		String regex = "</?(br|b|i|u|ol|ul|li|a|a\\shref=.*|html|head|meta.*|body|header|footer|" +
													"article|section|nav|style|h[1-6]|p|hr|pre|blockquote|dl|" +
													"figure|div|strong|em|small|sub|sup|cite|q|code|var|abbr|span|" +
													"img.*|picture|iframe|" +
													"table|tbody|tr|td|th)\\s?/?>";

		Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(description);

		return matcher.find();
	}

	public static void performPrivacyPolicyClick(Activity activity) {

		String url = activity.getString(R.string.gdpr_dialog_privacy_police_link);

		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			activity.startActivity(i);

		} catch (ActivityNotFoundException anfe) {

			LogUtil.logException(anfe);

			Snackbar.make(activity.getWindow().getDecorView(),
					activity.getString(R.string.gdpr_text_link_error),
					Snackbar.LENGTH_SHORT)
					.show();
		}
	}


	public static boolean isCallActive(Context context) {
		AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		if(manager != null) {
			int mode = manager.getMode();
			// A ringing phone counts as an active call.
			return (mode == AudioManager.MODE_RINGTONE
					|| mode == AudioManager.MODE_IN_CALL
					|| mode == AudioManager.MODE_IN_COMMUNICATION);
		}
		return false;
	}

	public static void showMissedCallRemoveDialog(Activity activity) {

		if(activity == null) {
			return;
		}

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);

		if(sharedPrefs == null) {
			return;
		}

		// With the default of 2 the dialog is never shown.
		final int missedCallStatus = sharedPrefs.getInt("missed_call_action", 2);

		if(missedCallStatus == 0 || missedCallStatus == 1) {

			Intent intent = DialogActivity.getIntent(
					activity,
					MessageDialogFragment.class,
					MessageDialogFragment.createBundle(
							activity.getString(R.string.pref_reminder_calls),
							activity.getString(R.string.missed_call_feature_removed),
							activity.getString(R.string.ok),
							null));

			activity.startActivity(intent);

			SharedPreferences.Editor editor = sharedPrefs.edit();

			// Adding 100 records that the notice was shown (1 becomes 101), so the 0/1 check never
			// matches again and the dialog appears only once.
			editor.putInt("missed_call_action", missedCallStatus + 100).apply();

		}
	}


		
}
