/*
 * Resolves a linked contact's email or phone to a contacts lookup URI and a photo thumbnail, then
 * applies them to a QuickContactBadge, loading the thumbnail with Picasso. getUrisForLinkedContact
 * produces the LinkedContactUriHolder that fillPopupContactBadge then consumes.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.QuickContactBadge;

import com.welmerel.bizcal.data.model.LinkedContact;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public abstract class PopupLinkedContactUtil {
	/**
	 * The contacts provider is queried only when done is true; otherwise the holder carries just
	 * the id, email and phone, with null URIs. Email is tried first, and phone only when email
	 * yielded no lookup URI. An IllegalArgumentException from a query is logged and treated as no
	 * match. Returns null for a null contact.
	 */
	public static LinkedContactUriHolder getUrisForLinkedContact(Context context, LinkedContact linkedContact, boolean done) {
		if(linkedContact == null) {
			return null;
		}
		String email = linkedContact.getEmail();
		String phone = linkedContact.getPhone();

		Uri lookupUri = null;
		Uri uriThumb = null;

		if(done) {
			if (email != null) {
				Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(email));
				Cursor data = null;
				try {
					data = context.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI}, null, null, null);
				} catch (IllegalArgumentException e) {
					LogUtil.logException(e);
				}
				if(data != null) {
					// Only the first matching row is used when several contacts share the address.
					if(data.moveToFirst()) {
						lookupUri = ContactsContract.Contacts.getLookupUri(data.getLong(data.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID)), data.getString(data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
						String uriString = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
						uriThumb = uriString != null ? Uri.parse(uriString) : null;
					}
					data.close();
				}
			}
			if(lookupUri == null && phone != null) {
				Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone));
				Cursor data = null;
				try {
					// A null projection returns every column the phone filter offers; the id,
					// lookup key and thumbnail are then read by name.
					data = context.getContentResolver().query(uri, null, null, null, null);
				} catch (IllegalArgumentException e) {
					LogUtil.logException(e);
				}
				if(data != null) {
					if(data.moveToFirst()) {
						lookupUri = ContactsContract.Contacts.getLookupUri(data.getLong(data.getColumnIndex(ContactsContract.Contacts._ID)), data.getString(data.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
						String uriString = data.getString(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
						if(uriString != null) {
							uriThumb = Uri.parse(uriString);
						}
					}
					data.close();
				}
			}
		}
		return new LinkedContactUriHolder(linkedContact.getContactId(), email, phone, lookupUri, uriThumb);
	}

	/**
	 * The badge is bound to the lookup URI first, then to the email, then to the phone. The
	 * default image is set before any load, so it shows until the thumbnail arrives, or stays when
	 * there is none. The earlier Picasso request on this view is cancelled so an older load cannot
	 * land after this one. A photoSize of 0 or less loads without resizing.
	 */
	public static void fillPopupContactBadge(Context context, QuickContactBadge imageViewDetails, int photoSize, LinkedContactUriHolder linkedContactUriHolder) {
		if(imageViewDetails != null) {
			if (linkedContactUriHolder.lookupUri != null) {
				imageViewDetails.assignContactUri(linkedContactUriHolder.lookupUri);
			} else if(linkedContactUriHolder.email != null) {
				imageViewDetails.assignContactFromEmail(linkedContactUriHolder.email, true);
			} else if(linkedContactUriHolder.phone != null) {
				imageViewDetails.assignContactFromPhone(linkedContactUriHolder.phone, true);
			}

			imageViewDetails.setImageToDefault();
			if (linkedContactUriHolder.thumbnailUri != null && context != null) {
				RequestCreator requestCreator = Picasso.with(context).load(linkedContactUriHolder.thumbnailUri);
				if(photoSize > 0) {
					requestCreator.resize(photoSize, photoSize).centerCrop();
				}
				Picasso.with(context).cancelRequest(imageViewDetails);
				requestCreator.into(imageViewDetails);
			}
		}
	}

	/**
	 * Fields are set only in the package-private constructor; fillPopupContactBadge reads email,
	 * phone, lookupUri and thumbnailUri directly.
	 */
	public static class LinkedContactUriHolder {
		private long linkedContactId;
		private String email;
		private String phone;
		private Uri lookupUri;
		private Uri thumbnailUri;

		LinkedContactUriHolder(long linkedContactId, String email, String phone, Uri lookupUri, Uri thumbnailUri) {
			this.linkedContactId = linkedContactId;
			this.email = email;
			this.phone = phone;
			this.lookupUri = lookupUri;
			this.thumbnailUri = thumbnailUri;
		}

		public long getLinkedContactId() {
			return linkedContactId;
		}
	}
}
