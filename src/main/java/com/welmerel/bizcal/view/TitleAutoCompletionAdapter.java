/*
 * Supplies the dropdown rows for a title field with auto-completion, drawing on up to three
 * sources: contact rows, template rows and history rows. runQueryOnBackgroundThread stores the
 * typed text, and a contact filter derived from it, in fields. It then queries each enabled
 * source, shrinking later limits when an earlier source found rows, and merges the cursors.
 * convertToString and bindView read those stored fields to build the inserted text and to bold the
 * matched part. Each row's kind is detected by which columns its cursor exposes. Contact filtering
 * keeps state between queries, so a later query can search on only the last typed word.
 */
package com.welmerel.bizcal.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.TooltipCompat;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.view.component.AttendeeCard;
import com.dftsoft.fopz.app.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class TitleAutoCompletionAdapter extends CursorAdapter {

    /**
     * Loaded only when history is queried; bindView uses it as the icon of every row that is
     * neither a contact nor a template.
     */
    private Drawable mHistoryIcon;
    /**
     * Theme colour used to tint history icons, and template icons whose custom colour is 0.
     */
    private int mIconColorLight;
    private Activity mActivity;
    /**
     * mQueryContacts is also false when the contacts permission was missing at construction time;
     * mBirthdays switches the adapter to return contact rows only.
     */
    private boolean mQueryHistory, mQueryTemplates, mQueryContacts, mBirthdays, mIsTask;
    /**
     * Written by each background query and read later by convertToString and bindView, so those
     * rely on a query having run. mContactsFilter can be only the last word of mConstraint, or
     * mConstraint with a stored prefix removed.
     */
    private String mConstraint, mConstraintLowerCase, mContactsFilter, mContactsFilterLowerCase;
    private ContactActionListener mContactActionListener;
    /**
     * Count of contact rows kept by the previous getContactsCursor call; while it is non-zero, a
     * constraint containing spaces is not split into its last word.
     */
    private int mLastNumberContactSuggestions = 0;

    /**
     * Index 5 holds NAME_RAW_CONTACT_ID, the de-duplication key on API 21 and above; the shorter
     * projection falls back to the display name at index 1.
     */
    private final static String[] CONTACTS_PROJECTION_API_21 = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Data.NAME_RAW_CONTACT_ID};
    private final static String[] CONTACTS_PROJECTION_BELOW_API_21 = new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.DATA, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI, ContactsContract.Contacts.LOOKUP_KEY};
    /**
     * Leading words already set aside from earlier constraints; removed from a new constraint that
     * still starts with them, and reset when it does not.
     */
    private String mContactFilterIgnorePart = "";
    /**
     * When true, contact rows offer no invite action.
     */
    private boolean mIsLocalCollection;

    public TitleAutoCompletionAdapter(Activity activity, boolean queryHistory, boolean queryTemplates, boolean queryContacts, boolean birthdays, ContactActionListener contactActionListener, boolean isTask, boolean isLocalCollection) {
        // Starts without a cursor; rows come from the cursors returned by
        // runQueryOnBackgroundThread.
        super(activity, null, true);
        mActivity = activity;
        mQueryHistory = queryHistory;
        mQueryTemplates = queryTemplates;
        mQueryContacts = queryContacts && PermissionGroupHelper.hasContactsPermission(mActivity);
        mBirthdays = birthdays;
        mContactActionListener = contactActionListener;
        mIsTask = isTask;
        mIsLocalCollection = isLocalCollection;

        if (mQueryHistory) {
            mHistoryIcon = ContextCompat.getDrawable(activity, R.drawable.ic_history_24dp);
        }

        // Resolves the theme attribute to its colour resource, then loads that colour.
        TypedValue outValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.drawer_text_secondary, outValue, true);
        mIconColorLight = mActivity.getResources().getColor(outValue.resourceId);
    }

    public void setIsTask(boolean isTask) {
        mIsTask = isTask;
    }

    public void setIsLocalCollection(boolean isLocalCollection) {
        mIsLocalCollection = isLocalCollection;
    }

    /**
     * Text put into the field when a row is chosen; also used for display, for listener callbacks
     * and for history de-duplication.
     */
    @Override
    public final String convertToString(Cursor cursor) {
        if (cursor == null) {
            return "";
        }

        // Contact rows replace the contact-filter part of the typed text with the full name,
        // keeping whatever was typed before it.
        if (isCursorOfType(cursor, 0)) {
            String name = cursor.getString(1) != null ? cursor.getString(1).trim() : "";

            if (mConstraint.equals(mContactsFilter)) {
                return name;
            } else {
                // Example: typed "Meet John Smi" with filter "Smi" and name "John Smith" gives
                // partBefore "Meet John ". Removing "Smith" leaves "John", and the trimmed
                // partBefore ends with it, so partBefore is cut to "Meet ". The result is "Meet
                // John Smith", without repeating "John".
                int startIndexContact = mConstraint.lastIndexOf(mContactsFilter);
                if (startIndexContact != -1) {
                    String partBefore = mConstraint.substring(0, startIndexContact);

                    String compareTo = name;
                    // Drops trailing words from the name one at a time until the remaining leading
                    // words end the text before the filter. If no such words are found, partBefore
                    // is kept whole.
                    while (compareTo.contains(" ")) {
                        int lastSpaceIndex = compareTo.lastIndexOf(" ");
                        compareTo = compareTo.substring(0, lastSpaceIndex).trim();
                        if (!partBefore.trim().endsWith(compareTo)) {
                            continue;
                        }

                        int lastIndexWord = partBefore.lastIndexOf(compareTo);
                        partBefore = partBefore.substring(0, lastIndexWord);
                        break;
                    }

                    return partBefore.concat(name);
                }
                return name;
            }
        } else if (isCursorOfType(cursor, 1)) {
            return cursor.getString(cursor.getColumnIndex("template_name"));
        } else if (isCursorOfType(cursor, 2)) {
            // History rows are parsed through HistoryItem and their content is returned.
            HistoryItem item = new HistoryItem();
            return item.fromCursor(cursor).getContent();
        }
        return "";
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // Templates are only queried when this ProUtil feature check passes.
        boolean pro = ProUtil.isFeatureEnabled(mActivity, mActivity, 4);

        // With a null constraint there are no suggestions, and the stored constraint fields keep
        // their previous values.
        if (constraint == null) {
            return null;
        }

        mConstraint = constraint == null ? "" : constraint.toString();
        mConstraintLowerCase = mConstraint.toLowerCase();

        Cursor historyCursor = null;
        if (mQueryHistory) {
            HistoryManager m = new HistoryManager(mActivity);
            // Task and event titles use separate history types.
            int historyType = mIsTask ? 5 : 2;
            historyCursor = m.getItemsCursor(historyType, Integer.MAX_VALUE, SettingsHelper.Eventdefaults.getTitleHistorySort(mActivity), constraint, false);
        }

        Cursor templatesCursor = null;
        if (mQueryTemplates && pro) {
            TemplatesManager m = new TemplatesManager(mActivity);
            int typeToQuery = mIsTask ? 0 : 1;

            // Templates get up to 20 rows, but only 2 when history already returned rows.
            int limitTemplate = 20;
            if (mQueryHistory && historyCursor != null && historyCursor.getCount() > 0) {
                limitTemplate = 2;
            }
            templatesCursor = m.getTemplatesCursor(typeToQuery, constraint.toString(), limitTemplate);
        }

        Cursor contactsCursor = null;
        // Contacts are searched once at least three characters are typed; in birthday mode they
        // are searched at any length, including empty.
        if (mQueryContacts && (constraint.length() >= 3 || mBirthdays)) {
            mContactsFilter = constraint.toString();

            // Example: stored prefix "Lunch with " and constraint "Lunch with Ann" give the filter
            // "Ann". A constraint that no longer starts with the prefix clears it.
            if (mContactsFilter.startsWith(mContactFilterIgnorePart)) {
                mContactsFilter = mContactsFilter.substring(mContactFilterIgnorePart.length());
            } else {
                mContactFilterIgnorePart = "";
            }

            // Example: "Lunch with Ann" after a query with no contact hits: the part after the
            // last space is "Ann". The prefix grows by "Lunch with ", and the filter becomes
            // "Ann". A last word shorter than three characters leaves the filter whole, but the
            // prefix still grows.
            if (mContactsFilter.contains(" ") && !mBirthdays && mLastNumberContactSuggestions == 0) {
                String partAftercontactFilter = mContactsFilter;
                int startIndexContact = partAftercontactFilter.lastIndexOf(" ");
                partAftercontactFilter = partAftercontactFilter.substring(startIndexContact + 1);

                mContactFilterIgnorePart += mContactsFilter.substring(0, startIndexContact + 1);

                if (partAftercontactFilter.length() >= 3) {
                    mContactsFilter = partAftercontactFilter;
                }
            }

            // A filter left under three characters gets the prefix put back, so that, for example,
            // "A" is searched as "Lunch with A".
            if (mContactsFilter.length() < 3) {
                mContactsFilter = mContactFilterIgnorePart + mContactsFilter;
            }

            int limitContacts = 20;
            // Contacts are cut to 2 rows when history or templates already produced rows.
            if ((mQueryHistory && historyCursor != null && historyCursor.getCount() > 0) || (mQueryTemplates && templatesCursor != null && templatesCursor.getCount() > 0)) {
                limitContacts = 2;
            }

            mContactsFilterLowerCase = mContactsFilter.toLowerCase();
            // keepAllEntries is set in birthday and task mode; see getContactsCursor for how it
            // changes de-duplication.
            contactsCursor = getContactsCursor(limitContacts, mBirthdays || mIsTask);
        }

        // Birthday mode shows contacts only, so the other cursors, already opened, are closed
        // here.
        if (mBirthdays) {
            if (historyCursor != null) {
                historyCursor.close();
            }
            if (templatesCursor != null) {
                templatesCursor.close();
            }
            return contactsCursor;
        } else if (contactsCursor != null && historyCursor != null) {
            return getMergeCursorWithoutDuplicates(contactsCursor, templatesCursor, historyCursor);
        } else if (templatesCursor != null && historyCursor != null) {
            return new MergeCursor(new Cursor[]{templatesCursor, historyCursor});
        } else if (contactsCursor != null && templatesCursor != null) {
            return new MergeCursor(new Cursor[]{contactsCursor, templatesCursor});
        } else if (contactsCursor != null) {
            return contactsCursor;
        } else if (templatesCursor != null) {
            return templatesCursor;
        } else if (historyCursor != null) {
            return historyCursor;
        }
        return null;
    }

    /**
     * Compares every contact row with every history row by converted text. Any history title equal
     * to a contact's inserted text is dropped. The history cursor is then rebuilt as a
     * MatrixCursor holding only the remaining titles.
     */
    private MergeCursor getMergeCursorWithoutDuplicates(Cursor contactsCursor, Cursor templatesCursor, Cursor historyCursor) {
        if (contactsCursor.getCount() > 0 && historyCursor.getCount() > 0) {
            ArrayList<String> duplicates = new ArrayList<>();
            contactsCursor.moveToPosition(-1);
            while (contactsCursor.moveToNext()) {
                String contactTitle = convertToString(contactsCursor);

                historyCursor.moveToPosition(-1);
                while (historyCursor.moveToNext()) {
                    String historyTitle = convertToString(historyCursor);

                    if (contactTitle.equals(historyTitle)) {
                        duplicates.add(historyTitle);
                    }
                }
            }

            if (duplicates.size() > 0) {
                MatrixCursor wrappedHistoryCursor = new MatrixCursor(HistoryItem.MATRIX_CURSOR_PROJECTION_AUTOCOMPLETION);

                historyCursor.moveToPosition(-1);
                while (historyCursor.moveToNext()) {
                    String historyTitle = convertToString(historyCursor);
                    if (!duplicates.contains(historyTitle)) {
                        // Only the title is carried over; the other columns come from
                        // HistoryItem.getArrayForMatrixCursor with a random id and the current
                        // time.
                        wrappedHistoryCursor.addRow(HistoryItem.getArrayForMatrixCursor(String.valueOf(new Random().nextInt()), "0", historyTitle, String.valueOf(System.currentTimeMillis()), "1"));
                    }
                }
                // The original history cursor has been replaced by the rebuilt one, so it is
                // closed here.
                historyCursor.close();

                if (templatesCursor != null) {
                    return new MergeCursor(new Cursor[]{contactsCursor, templatesCursor, wrappedHistoryCursor});
                } else {
                    return new MergeCursor(new Cursor[]{contactsCursor, wrappedHistoryCursor});
                }
            }
        }

        // Reached when either cursor is empty or nothing matched; the cursors are then merged
        // unchanged.
        if (templatesCursor != null) {
            return new MergeCursor(new Cursor[]{contactsCursor, templatesCursor, historyCursor});
        } else {
            return new MergeCursor(new Cursor[]{contactsCursor, historyCursor});
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // CursorAdapter's getItem returns the cursor moved to this position, so bindView reads the
        // right row.
        Cursor cursor = (Cursor) getItem(position);
        View v;
        if (convertView == null) {
            v = newView(mActivity, cursor, parent);
        } else {
            v = convertView;
        }
        bindView(v, mActivity, cursor);
        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.activity_editevent_name_dropdown, parent, false);
    }

    @Override
    public final void bindView(final View view, final Context context, final Cursor cursor) {
        if (cursor != null) {
            boolean pro = ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
            TextView textTextView = view.findViewById(R.id.editevent_autocompletion_text);
            TextView emailTextView = view.findViewById(R.id.editevent_autocompletion_email);
            IconImageView linkContactView = view.findViewById(R.id.editevent_autocompletion_link);
            IconImageView inviteContactView = view.findViewById(R.id.editevent_autocompletion_invite);

            final CircularImageView imageView = view.findViewById(R.id.editevent_autocompletion_image);
            final IconImageView iconView = view.findViewById(R.id.editevent_autocompletion_icon);
            // Rows are recycled, so the previous image is cleared and its pending load cancelled;
            // otherwise another contact's photo could land here.
            imageView.setImageDrawable(null);
            Picasso.with(context).cancelRequest(imageView);

            final String text = convertToString(cursor);

            if (isCursorOfType(cursor, 0)) {
                // Index 3 is PHOTO_THUMBNAIL_URI in both contact projections.
                String photoUri = cursor.getString(3);
                if (photoUri != null) {
                    Picasso.with(context)
                            .load(Uri.parse(photoUri))
                            .into(imageView, new Callback() {
                                @Override
                                public void onSuccess() {
                                    imageView.setVisibility(View.VISIBLE);
                                    iconView.setVisibility(View.GONE);
                                }

                                @Override
                                public void onError() {
                                }
                            });

                    // The drawable is only non-null here if Picasso set it during into(), such as
                    // from its memory cache. Otherwise the person icon shows until onSuccess swaps
                    // the views.
                    if (imageView.getDrawable() == null) {
                        imageView.setVisibility(View.GONE);
                        iconView.setVisibility(View.VISIBLE);
                        iconView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_person_24dp));
                    } else {
                        imageView.setVisibility(View.VISIBLE);
                        iconView.setVisibility(View.GONE);
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_person_24dp));
                }

                final String contactName = cursor.getString(1);
                final String contactEmail = cursor.getString(2);

                emailTextView.setText(contactEmail);
                emailTextView.setVisibility(View.VISIBLE);

                // Id and lookup key are captured for building the LinkedContact when the link
                // button is pressed.
                final long id = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                final String lookup = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));

                if (mContactActionListener != null) {
                    // The link action appears only when the feature check passes.
                    if (pro) {
                        TooltipCompat.setTooltipText(linkContactView, linkContactView.getContentDescription());
                        linkContactView.setVisibility(View.VISIBLE);
                        linkContactView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                LinkedContact contact = LinkedContact.getLinkedContactFromContactId(mActivity, id, lookup);
                                mContactActionListener.onLinkContact(contact, text);
                            }
                        });
                    } else {
                        linkContactView.setVisibility(View.GONE);
                    }

                    // Invite needs a non-local collection, an event rather than a task, and an
                    // email value containing "@".
                    if (!mIsLocalCollection && !mIsTask && contactEmail != null && contactEmail.contains("@")) {
                        TooltipCompat.setTooltipText(inviteContactView, inviteContactView.getContentDescription());
                        inviteContactView.setVisibility(View.VISIBLE);
                        inviteContactView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EventAttendee attendee = AttendeeCard.getAttendeeFromContactsCursorData(contactName, contactEmail);
                                mContactActionListener.onInviteAttendee(attendee, text);
                            }
                        });
                    } else {
                        inviteContactView.setVisibility(View.GONE);
                    }
                } else {
                    linkContactView.setVisibility(View.GONE);
                    inviteContactView.setVisibility(View.GONE);
                }

                // The bold range starts at the name's beginning or right after a space. Example:
                // name "Anna Smith", filter "smi": indexOf(" smi") is 4, moved to 5, so "Smi" (5
                // to 8) is bolded.
                String textLowerCase = contactName != null ? contactName.toLowerCase() : "";
                int startSpan;
                if (textLowerCase.startsWith(mContactsFilterLowerCase)) {
                    startSpan = 0;
                } else {
                    startSpan = textLowerCase.indexOf(" " + mContactsFilterLowerCase);
                }

                if (startSpan > 0) {
                    startSpan++;
                }

                if (startSpan != -1 && contactName != null) {
                    SpannableString spannableString = new SpannableString(contactName);

                    // Skips the bold span when the filter is longer than what follows the match
                    // start.
                    if (spannableString.length() >= startSpan + mContactsFilterLowerCase.length()) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startSpan, startSpan + mContactsFilterLowerCase.length(), 0);
                    }

                    textTextView.setText(spannableString);
                } else {
                    textTextView.setText(contactName);
                }
            } else {
                boolean isTitleTemplate = isCursorOfType(cursor, 1);

                iconView.setImageDrawable(isTitleTemplate ? ContextCompat.getDrawable(mActivity, mIsTask ? R.drawable.ic_template_task_24dp : R.drawable.ic_template_event_24dp) : mHistoryIcon);
                if (isTitleTemplate) {
                    // A custom colour of 0 means none is set, so the theme colour is used instead.
                    int customCalendarColor = cursor.getInt(TasksContract.Templates.Columns.CUSTOM_COLOR.getIndex());
                    iconView.setIconColor(customCalendarColor != 0 ? customCalendarColor : mIconColorLight);
                } else {
                    iconView.setIconColor(mIconColorLight);
                }
                iconView.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.GONE);
                emailTextView.setVisibility(View.GONE);
                linkContactView.setVisibility(View.GONE);
                inviteContactView.setVisibility(View.GONE);

                // Same bolding as for contacts, but matching the whole typed constraint against
                // the converted row text.
                String textLowerCase = text.toLowerCase();

                int startSpan;
                if (textLowerCase.startsWith(mConstraintLowerCase)) {
                    startSpan = 0;
                } else {
                    startSpan = textLowerCase.indexOf(" " + mConstraintLowerCase);
                }

                if (startSpan > 0) {
                    startSpan++;
                }

                if (startSpan != -1) {
                    SpannableString spannableString = new SpannableString(text);

                    if (spannableString.length() >= startSpan + mConstraintLowerCase.length()) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), startSpan, startSpan + mConstraintLowerCase.length(), 0);
                    }

                    textTextView.setText(spannableString);
                } else {
                    textTextView.setText(text);
                }
            }
        }
    }

    // type 0 = contact, 1 = template, 2 = history item
    public boolean isCursorOfType(Cursor cursor, int type) {
        // On a MergeCursor, the columns are those of the sub-cursor holding the current row, so
        // the test works row by row. The history test matches a "content" column.
        if (type == 0) {
            return cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME) != -1;
        } else if (type == 1) {
            return cursor.getColumnIndex("template_name") != -1;
        } else if (type == 2) {
            return cursor.getColumnIndex("content") != -1;
        } else {
            return false;
        }
    }

    private Cursor getContactsCursor(int limit, boolean keepAllEntries) {
        String[] projection;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            projection = CONTACTS_PROJECTION_API_21;
        } else {
            projection = CONTACTS_PROJECTION_BELOW_API_21;
        }

        // "LIMIT 100" rides on the sort-order string, so the provider caps rows before the
        // in-memory filtering below.
        String order = "times_contacted DESC, " + ContactsContract.Contacts.DISPLAY_NAME + " ASC, " + ContactsContract.CommonDataKinds.Email.DATA + " DESC LIMIT 100";

        // The filter text is URI-encoded and appended to the Contactables filter URI.
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Contactables.CONTENT_FILTER_URI, Uri.encode(mContactsFilter));
        Cursor contactCursor = mActivity.getContentResolver().query(uri, projection, null, null, order);

        if (contactCursor != null && contactCursor.getCount() > 0) {
            HashMap<String, Boolean> addedContactId = new HashMap<>();

            contactCursor.moveToPosition(-1);
            // The kept rows are copied into a MatrixCursor with the same projection, so column
            // indices match the provider cursor.
            MatrixCursor wrappedContactCursor = new MatrixCursor(projection);

            int contactsCount = 0;
            // Stops once limit rows are kept, or when the provider rows run out.
            while (contactCursor.moveToNext() && contactsCount < limit) {
                String nameRawContactId;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    nameRawContactId = contactCursor.getString(5);
                } else {
                    nameRawContactId = contactCursor.getString(1);
                }

                final String emailName = contactCursor.getString(2);
                final String displayName = contactCursor.getString(1);
                final String lowerCaseName = (displayName == null ? null : displayName.toLowerCase());

                boolean hasEmail = (emailName != null && emailName.contains("@"));

                // Precedence makes this "!seen || (hasEmail && !keepAllEntries)". With
                // keepAllEntries, only the first row per key is kept. Without it, later rows for
                // the same key are also kept when they carry an email.
                if (!addedContactId.containsKey(nameRawContactId) || hasEmail && !keepAllEntries) {
                    // Keeps rows whose name starts with the filter or has a word starting with it;
                    // rows with a null name also pass.
                    if (lowerCaseName == null || (lowerCaseName.startsWith(mContactsFilterLowerCase) || lowerCaseName.contains(" " + mContactsFilterLowerCase))) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            wrappedContactCursor.addRow(new String[]{contactCursor.getString(0), displayName, emailName, contactCursor.getString(3), contactCursor.getString(4), nameRawContactId});
                        } else {
                            wrappedContactCursor.addRow(new String[]{contactCursor.getString(0), displayName, emailName, contactCursor.getString(3), contactCursor.getString(4)});
                        }

                        addedContactId.put(nameRawContactId, true);

                        contactsCount++;
                    }
                }
            }

            // Saved so the next query knows whether to split on spaces; the provider cursor is
            // closed because its rows were copied.
            mLastNumberContactSuggestions = contactsCount;
            contactCursor.close();
            return wrappedContactCursor;
        }

        // A null or empty provider cursor is returned as it is.
        mLastNumberContactSuggestions = 0;
        return contactCursor;
    }

    /**
     * Both callbacks receive the row's converted text as the constraint argument, not the raw
     * typed text.
     */
    public interface ContactActionListener {
        void onLinkContact(LinkedContact linkedContact, String constraint);
        void onInviteAttendee(EventAttendee attendee, String constraint);
    }
}
