/*
 * Holds a contact linked to a piece of text: name, email, phone and address, plus the contact id,
 * lookup key, photo URI, account and source ids from the Android Contacts provider. A contact can
 * be loaded by id and lookup key, by phone number or from a picker result Intent. Each path
 * queries a contact URI and passes the first row to loadLinkedContactFromEntityCursor, which reads
 * that row and then runs extra queries for the lookup key, email, phone and postal address. The
 * contact is stored inside a description as the marker "Linked Contact" followed by Gson JSON:
 * toDescription adds it, fromDescription reads it back and getDescriptionWithoutContact removes
 * it.
 */
package com.welmerel.bizcal.data.model;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Html;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

@SuppressWarnings("unused")
public class LinkedContact implements Parcelable {
    private String name;
    private String email;
    private String phone;
    private String address;
    private long contactId;
    private String photoThumbUri;
    private String lookUp;
    private String accountType;
    private String accountName;
    private String sourceId;

    public LinkedContact() {

    }

    public LinkedContact(String name, String email, String phone, String address) {
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.address = address;
    }

    public LinkedContact(String name, long contactId, String photoThumbUri) {
        this.name = name;
        this.contactId = contactId;
        this.photoThumbUri = photoThumbUri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getContactId() {
        return contactId;
    }

    public void setContactId(long contactId) {
        this.contactId = contactId;
    }

    public String getLookUp() {
        return lookUp;
    }

    public void setLookUp(String lookUp) {
        this.lookUp = lookUp;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setSourceId(String sourceId) {
        this.sourceId = sourceId;
    }

    public String getPhotoThumbUri() {
        return photoThumbUri;
    }

    public void setPhotoThumbUri(String photoThumbUri) {
        this.photoThumbUri = photoThumbUri;
    }

    /**
     * Reads the cursor's current row, so the caller must have moved it to a row first. This method
     * closes the caller's cursor before running its own queries, so callers must check isClosed
     * before closing it again. Optional columns are read only when getColumnIndex finds them,
     * since it returns -1 for a missing column.
     */
    private LinkedContact loadLinkedContactFromEntityCursor(Context context, Cursor cr, boolean rawContact) {
        this.setName(cr.getString(cr.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME)));
        // Rows from a raw_contacts URI carry the contact id in CONTACT_ID; for any other URI the
        // row's _ID column is taken as the contact id.
        if (rawContact) {
            this.setContactId(cr.getLong(cr.getColumnIndex(ContactsContract.Data.CONTACT_ID)));
        } else {
            this.setContactId(cr.getLong(cr.getColumnIndex(ContactsContract.Data._ID)));
        }

        int columnLookUp = cr.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
        if (columnLookUp > -1) {
            this.setLookUp(cr.getString(columnLookUp));
        }

        int columnPhotoThumbUri = cr.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI);
        if (columnPhotoThumbUri != -1) {
            this.setPhotoThumbUri(cr.getString(columnPhotoThumbUri));
        }

        int columnAccountType = cr.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE);
        if (columnAccountType != -1) {
            this.setAccountType(cr.getString(columnAccountType));
        }

        int columnAccountName = cr.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME);
        if (columnAccountName != -1) {
            this.setAccountName(cr.getString(columnAccountName));
        }

        int columnLSourceID = cr.getColumnIndex(ContactsContract.RawContacts.SOURCE_ID);
        if (columnLSourceID != -1) {
            this.setSourceId(cr.getString(columnLSourceID));
        }

        // The caller's cursor is closed here because cr is reused for the queries below.
        if (cr != null && !cr.isClosed()) {
            cr.close();
        }

        // Some source cursors have no lookup key column, so the key is fetched from the Contacts
        // table by contact id.
        if (this.getLookUp() == null) {
            String[] projection = new String[]{ContactsContract.Contacts.LOOKUP_KEY};
            String[] selectionArgs = new String[]{Long.toString(this.getContactId())};
            cr = context.getContentResolver().query(
                    ContactsContract.Contacts.CONTENT_URI,
                    projection,
                    ContactsContract.Contacts._ID + "=?",
                    selectionArgs, null);
            if (cr != null) {
                if (cr.moveToFirst()) {
                    columnLookUp = cr.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
                    if (columnLookUp > -1) {
                        this.setLookUp(cr.getString(columnLookUp));
                    }
                }

                if (cr != null && !cr.isClosed()) {
                    cr.close();
                }
            }
        }

        // get mail address
        cr = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + this.getContactId(),
                null,
                null);

        // Only the first email row is used, so for a contact with several addresses, the row the
        // provider returns first is kept.
        if (cr != null) {
            if (cr.moveToFirst()) {
                this.setEmail(cr.getString(
                        cr.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
            }

            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }


        // get phone number
        cr = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + this.getContactId(),
                null,
                null);

        // As with email, only the first phone row is taken.
        if (cr != null) {
            if (cr.moveToFirst()) {
                this.setPhone(cr.getString(
                        cr.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA)));
            }

            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        // get address
        cr = context.getContentResolver().query(
                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.StructuredPostal.CONTACT_ID + " = " + this.getContactId(),
                null,
                null);

        // StructuredPostal.DATA holds the formatted address, and only the first postal row is
        // used.
        if (cr != null) {
            if (cr.moveToFirst()) {
                this.setAddress(cr.getString(
                        cr.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.DATA)));
            }

            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        return this;
    }

    @SuppressWarnings("FixedRegexPattern")
    public static LinkedContact fromDescription(String description, Gson gson) {

        if (description != null && !description.isEmpty() && gson != null) {
            if (description.contains("<")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    description = Html.fromHtml(description,
                            Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST_ITEM | Html.FROM_HTML_SEPARATOR_LINE_BREAK_LIST).toString();
                } else {
                    //noinspection deprecation
                    description = Html.fromHtml(description).toString();
                }
            }

            // Pattern.quote makes the marker a literal match. Only the segment after the first
            // marker is parsed.
            String[] sDescription = description.split(Pattern.quote("Linked Contact"));

            if (sDescription.length > 1) {
                String withoutDescription = sDescription[1];

                withoutDescription = withoutDescription.trim();

                // The JSON is cut after the first closing brace when at least two characters
                // follow it. For example, in "{\"name\":\"A\"}\nmore" the brace is at index 11 and
                // the length is 17, which is more than 13, so only the 12-character object is
                // kept.
                int index = withoutDescription.indexOf("}");

                if (index != -1 && withoutDescription.length() > index + 2) {
                    withoutDescription = withoutDescription.substring(0, index + 1);
                }

                try {
                    return gson.fromJson(withoutDescription, LinkedContact.class);
                } catch (JsonSyntaxException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Keeps the trimmed text before the marker and, when at least two characters follow the JSON's
     * first closing brace, appends that trailing text. For example, "Meeting\n\nLinked
     * Contact{...}\nRoom 4" becomes "Meeting" followed by "\nRoom 4". Unlike fromDescription, this
     * does no HTML conversion; a null or empty input is returned unchanged.
     */
    public static String getDescriptionWithoutContact(String description) {
        if (description != null && !description.isEmpty()) {
            String[] sDescription = description.split(Pattern.quote("Linked Contact"));
            String withoutDescription = sDescription[0];
            withoutDescription = withoutDescription.trim();

            if (sDescription.length > 1 && sDescription[1] != null) {
                String suffix = sDescription[1];
                suffix = suffix.trim();

                int index = suffix.indexOf("}");

                if (index != -1 && suffix.length() > index + 2) {
                    // The suffix keeps its leading characters, such as the newline, and is joined
                    // with no added separator.
                    suffix = suffix.substring(index + 1);
                    withoutDescription += suffix;
                }
            }

            return withoutDescription;
        }

        return description;
    }

    /**
     * Appends two newlines, the marker and this object's JSON from Util.getSimpleGson, which is
     * the layout fromDescription and getDescriptionWithoutContact expect.
     */
    public String toDescription(String description) {
        String desc = description;
        Gson gson = Util.getSimpleGson();
        String contact = gson.toJson(this);
        desc += "\n\nLinked Contact" + contact;
        return desc;
    }

    /**
     * Compares name, email, phone, address and photo URI, where two nulls count as equal;
     * contactId, lookup key, account fields and source id are ignored. The argument must be
     * non-null.
     */
    public boolean equalsIgnoreId(LinkedContact contact) {
        if (this.name == null && contact.name != null) {
            return false;
        }

        if (this.name != null && contact.name == null) {
            return false;
        }

        if (this.name != null && !this.name.equals(contact.name)) {
            return false;
        }

        return this.equalsIgnoreIdAndName(contact);
    }

    private boolean equalsIgnoreIdAndName(LinkedContact contact) {
        if (this.email == null && contact.email != null) {
            return false;
        }

        if (this.email != null && contact.email == null) {
            return false;
        }

        if (this.email != null && !this.email.equals(contact.email)) {
            return false;
        }

        if (this.phone == null && contact.phone != null) {
            return false;
        }

        if (this.phone != null && contact.phone == null) {
            return false;
        }

        if (this.phone != null && !this.phone.equals(contact.phone)) {
            return false;
        }


        if (this.address == null && contact.address != null) {
            return false;
        }

        if (this.address != null && contact.address == null) {
            return false;
        }

        if (this.address != null && !this.address.equals(contact.address)) {
            return false;
        }

        if (this.photoThumbUri == null && contact.photoThumbUri != null) {
            return false;
        }

        if (this.photoThumbUri != null && contact.photoThumbUri == null) {
            return false;
        }

        return this.photoThumbUri == null || this.photoThumbUri.equals(contact.photoThumbUri);
    }

    /**
     * Requires a non-null context and lookup key and a positive id, otherwise returns null. The
     * lookup URI is extended with the entity directory, so the result is built from the first
     * entity row.
     */
    public static LinkedContact getLinkedContactFromContactId(Context context, long id, String lookup) {
        LinkedContact contact = null;

        if (context != null && lookup != null && id > 0) {
            Uri c = ContactsContract.Contacts.getLookupUri(id, lookup);
            Uri contactUri = Uri.withAppendedPath(c, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);

            Cursor cr;
            cr = context.getContentResolver().query(contactUri, null, null, null, null);
            if (cr != null) {
                if (cr.moveToFirst()) {
                    contact = new LinkedContact().loadLinkedContactFromEntityCursor(context, cr, false);
                }

                // loadLinkedContactFromEntityCursor has already closed the cursor when a row was
                // found, so the isClosed check avoids a second close.
                if (!cr.isClosed()) {
                    cr.close();
                }
            }
        }

        return contact;
    }

    public static LinkedContact getLinkedContactFromPhoneNumber(Context context, String phoneNumber) {
        LinkedContact contact = null;
        if (phoneNumber != null) {
            // The phone filter URI is wrapped in an Intent only to reuse
            // getLinkedContactFromIntent, which reads nothing but the Intent's data URI.
            Uri phoneLookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
            Intent intent = new Intent(Intent.ACTION_PICK, phoneLookupUri);
            contact = getLinkedContactFromIntent(context, intent);
        }
        return contact;
    }

    public static LinkedContact getLinkedContactFromIntent(Context context, Intent data) {
        LinkedContact contact = null;
        // Without contacts permission, or when the Intent or its data URI is null, null is
        // returned.
        if (context != null && data != null && PermissionGroupHelper.hasContactsPermission(context)) {
            Uri contactUri = data.getData();

            if (contactUri != null) {

                // Lookup URIs are extended with the entity directory so the query returns entity
                // rows and not a single contact summary row.
                if (contactUri.toString().contains("/lookup/")) {
                    contactUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Entity.CONTENT_DIRECTORY);
                }

                boolean rawContact = contactUri != null && contactUri.toString().contains("/raw_contacts/");

                Cursor cr;
                try {
                    if (contactUri != null) {
                        cr = context.getContentResolver().query(contactUri, null, null, null, null);
                        if (cr != null) {
                            if (cr.moveToFirst()) {
                                contact = new LinkedContact().loadLinkedContactFromEntityCursor(context, cr, rawContact);
                            }

                            try {
                                if (!cr.isClosed()) {
                                    cr.close();
                                }
                            } catch (IllegalArgumentException e) {
                            }
                        }
                    }
                } catch (IllegalArgumentException e) {
                }
            }
        }

        return contact;
    }

    /**
     * Opens the photo stream for contactId; highres asks for the full-size photo where one exists.
     * Any exception is logged and the result is null. Both streams are closed in finally.
     */
    public Bitmap loadContactImage(Context c, boolean highres) {
        InputStream input = null;
        BufferedInputStream bufferedInput = null;
        try {
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, this.contactId);
            input = ContactsContract.Contacts.openContactPhotoInputStream(c.getContentResolver(), uri, highres);
            bufferedInput = new BufferedInputStream(input);
            return BitmapFactory.decodeStream(bufferedInput);
        } catch (Exception e) {
            LogUtil.logException(e);
        } finally {
            try {
                if (bufferedInput != null) {
                    bufferedInput.close();
                }

                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                LogUtil.logException(e);
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the read order of the Parcel constructor.
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(phone);
        dest.writeString(address);
        dest.writeLong(contactId);
        dest.writeString(photoThumbUri);
        dest.writeString(lookUp);
        dest.writeString(accountType);
        dest.writeString(accountName);
        dest.writeString(sourceId);
    }

    public static final Creator<LinkedContact> CREATOR = new Creator<LinkedContact>() {
        @Override
        public LinkedContact createFromParcel(Parcel in) {
            return new LinkedContact(in);
        }

        @Override
        public LinkedContact[] newArray(int size) {
            return new LinkedContact[size];
        }
    };

    protected LinkedContact(Parcel in) {
        name = in.readString();
        email = in.readString();
        phone = in.readString();
        address = in.readString();
        contactId = in.readLong();
        photoThumbUri = in.readString();
        lookUp = in.readString();
        accountType = in.readString();
        accountName = in.readString();
        sourceId = in.readString();
    }
}
