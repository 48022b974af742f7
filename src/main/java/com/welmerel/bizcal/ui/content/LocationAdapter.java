/*
 * Cursor-backed autocomplete for location input that merges several suggestion sources into one
 * MergeCursor: history, contact addresses, cached place predictions and a GPS cursor built by
 * PlacesUtil from the constraint. The constructor reads the chosen sources and the pro check once,
 * and the cursor builders assemble their results from those flags. LocationAdapterGoogle supplies
 * the query step that sends requests and fills mApiCursor. Rows have two view types from
 * PlacesUtil.getViewTypeFormCursor: type 0 rows are plain location text, and other rows are
 * contact rows with a photo, name and address. Binding bolds the part of the text that matches
 * mConstraintLowerCase, which the query step sets first.
 */
package com.welmerel.bizcal.ui.content;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmerel.bizcal.data.api.PlacesAutoComplete;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.PlacesUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.view.CircularImageView;
import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;
import com.squareup.picasso.Picasso;

import java.util.Set;

public class LocationAdapter extends CursorAdapter {

    protected Activity mActivity;
    /**
     * Service bound to a base URL; the subclass constructor replaces it with its own.
     */
    PlacesAutoComplete.WebAPIService mService;
    /**
     * Lowercased current query text; it is null before any query and after a null constraint.
     */
    String mConstraintLowerCase;
    /**
     * Cached prediction rows with two columns (index, description). getNoApiCallCursor filters
     * them again on later keystrokes.
     */
    MatrixCursor mApiCursor;
    /**
     * Mode 0 runs full autocomplete with highlighting; any other value binds plain rows, and in
     * the subclass always sends a request.
     */
    int mMode;

    boolean mPlacesAutocomplete, mDoApiCall;
    boolean mShowSearchResults, mShowPoi, mShowHistory, mShowContacts;
    int mSortOrderHistory;
    /**
     * Passed to PlacesUtil.doApiCall, together with the mode and the constraint.
     */
    int mCallMode;

    LocationAdapter(Activity activity, int mode) {
        super(activity, null, true);
        mActivity = activity;
        mService = PlacesAutoComplete.getService(mActivity, "https://api.tomtom.com/");
        mMode = mode;
        // A null set means the defaults: search results, history and contacts on, POI off.
        // Otherwise keys "1" to "4" switch each source on.
        Set<String> types = Settings.CreateEdit.getPlacesAutocompleteMulti(mActivity);
        mShowSearchResults = types == null || types.contains("1");
        mShowPoi = types != null && types.contains("2");
        mShowHistory = types == null || types.contains("3");
        mShowContacts = types == null || types.contains("4");
        // Mode 1 enables autocomplete even when every source is switched off.
        mPlacesAutocomplete = mShowSearchResults || mShowPoi
                || mShowHistory || mShowContacts
                || mMode == 1;
        // Remote requests need search results or POI enabled and a passing ProUtil feature check.
        mDoApiCall = (mShowSearchResults || mShowPoi)
                && ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
        mSortOrderHistory = SettingsHelper.Eventdefaults.getLocationHistorySort(mActivity);
        mCallMode = SettingsHelper.Setup.getLocationAutocompleteCallsMode(mActivity);
    }

    @Override
    public final String convertToString(Cursor cursor) {
        if (cursor == null) {
            return "";
        }
        else if(PlacesUtil.getViewTypeFormCursor(cursor) == 0)
            return PlacesUtil.trimLocation(cursor.getString(1));
        else
            return cursor.getString(3);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
        // The layout chosen here must match getItemViewType, so recycled views always have the
        // fields bindView looks up.
        if(PlacesUtil.getViewTypeFormCursor(cursor) == 0)
            return LayoutInflater.from(context).inflate(R.layout.auto_complete_location_row, parent, false);
        return LayoutInflater.from(context).inflate(R.layout.auto_complete_location_contact_row, parent, false);
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {
        if (cursor == null) {
            return;
        }
        // Any mode other than 0 shows every plain row as location text from column 1, with no
        // highlighting.
        if(mMode != 0 && PlacesUtil.getViewTypeFormCursor(cursor) == 0) {
            TextView text = (TextView) view.findViewById(R.id.autocomplete_location_row_text);
            IconImageView icon = (IconImageView) view.findViewById(R.id.autocomplete_location_row_icon);
            icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_location_36dp));
            text.setText(cursor.getString(1));
        }
        else if(PlacesUtil.getViewTypeFormCursor(cursor) == 0){
            final TextView text = (TextView) view.findViewById(R.id.autocomplete_location_row_text);
            IconImageView icon = (IconImageView) view.findViewById(R.id.autocomplete_location_row_icon);
            // A match counts either at the start or right after a space. For example, with "Main
            // Street" and the constraint "str" there is no prefix match, indexOf(" str") is 4, so
            // startPos is 5 and "Str" is bolded.
            String locationText = convertToString(cursor);
            String lower = locationText.toLowerCase();
            int startPos = -1;
            if(mConstraintLowerCase != null && lower.startsWith(mConstraintLowerCase)) {
                startPos = 0;
            } else if (mConstraintLowerCase != null && lower.indexOf(" " + mConstraintLowerCase) != -1) {
                startPos = lower.indexOf(" " + mConstraintLowerCase) + 1;
            }
            if(startPos != -1) {
                text.setText(getSpannable(locationText, startPos));
            }
            else {
                text.setText(locationText);
            }
            // History rows are recognised by the presence of a history_location column.
            if(cursor.getColumnIndex("history_location") != -1) {
                icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_history_24dp));
            }
            else {
                icon.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_location_36dp));
            }
        }
        else {
            final CircularImageView contactPicture = (CircularImageView) view.findViewById(R.id.autocomplete_location_contact_row_icon);
            final ImageView contactPicturePseudo = (ImageView) view.findViewById(R.id.autocomplete_location_contact_row_pseudo_icon);
            final TextView name = (TextView) view.findViewById(R.id.autocomplete_location_contact_row_name);
            final TextView location = (TextView) view.findViewById(R.id.autocomplete_location_contact_row_location);

            String photoUri = cursor.getString(1);
            // The drawable is checked straight after Picasso is asked to load the photo. If the
            // view has no drawable at that moment, the placeholder icon stays visible instead.
            if(photoUri != null) {
                contactPicturePseudo.setVisibility(View.GONE);
                contactPicture.setVisibility(View.VISIBLE);
                Picasso.with(mActivity).load(Uri.parse(photoUri)).into(contactPicture);
                if(contactPicture.getDrawable() == null) {
                    contactPicturePseudo.setVisibility(View.VISIBLE);
                    contactPicture.setVisibility(View.GONE);
                }
                else {
                    contactPicturePseudo.setVisibility(View.GONE);
                    contactPicture.setVisibility(View.VISIBLE);
                }
            }
            else {
                contactPicturePseudo.setVisibility(View.VISIBLE);
                contactPicture.setVisibility(View.GONE);
            }

            // The contact name is highlighted by the same prefix-or-after-space rule as location
            // rows.
            int startPosName = -1;
            String locationNameText = cursor.getString(2);
            String lowerName = locationNameText.toLowerCase();
            if(mConstraintLowerCase != null && lowerName.startsWith(mConstraintLowerCase)) {
                startPosName = 0;
            } else if (mConstraintLowerCase != null && lowerName.indexOf(" " + mConstraintLowerCase) != -1) {
                startPosName = lowerName.indexOf(" " + mConstraintLowerCase) + 1;
            }
            if(startPosName != -1) {
                name.setText(getSpannable(locationNameText, startPosName));
            }
            else {
                name.setText(locationNameText);
            }

            String fullAddress = convertToString(cursor);

            // The address is bolded only when it starts with the constraint, not when the match
            // follows a space.
            if(mConstraintLowerCase != null && fullAddress.toLowerCase().startsWith(mConstraintLowerCase)) {
                location.setText(getSpannable(convertToString(cursor), 0));
            }
            else {
                location.setText(convertToString(cursor));
            }
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types, one per row layout in newView.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // getItem moves the cursor to the position, so the type is read from that row.
        return PlacesUtil.getViewTypeFormCursor((Cursor) getItem(position));
    }

    /**
     * Builds suggestions without sending a request. Constraints shorter than 4 characters take up
     * to 50 history rows and unlimited contacts. Longer ones take 2 history rows and 1 contact
     * row, or 2 contact rows when history found nothing.
     */
    MergeCursor getNoApiCallCursor(CharSequence constraint) {
        Cursor cursorHistory;
        if(mShowHistory)
            cursorHistory = PlacesUtil.getHistoryMatrixCursor(mActivity, constraint, mSortOrderHistory, constraint.length() < 4 ? 50 : 2);
        else
            cursorHistory = PlacesUtil.createMatrixCursor(0);
        Cursor cursorContacts;
        int limit = Integer.MAX_VALUE;
        if(constraint.length() >= 4) {
            limit = 1;
            if(cursorHistory != null && cursorHistory.getCount() == 0)
                limit = 2;
        }
        if(mShowContacts)
            cursorContacts = PlacesUtil.getContactsAddressCursor(mActivity, constraint, limit, cursorHistory);
        else
            cursorContacts = PlacesUtil.createMatrixCursor(1);

        String[] gpsCoordinates = PlacesUtil.constraintToLatLong(constraint);
        Cursor cursorGps = PlacesUtil.getGpsLocationCursor(mActivity, gpsCoordinates);
        // Short constraints drop the cached API results
        if(constraint.length() < 4) {
            mApiCursor = null;
        }
        // With no cached predictions the result is history, contacts and GPS only.
        if(mApiCursor == null)
            return new MergeCursor(new Cursor[]{cursorHistory, cursorContacts, cursorGps});

        // Keeps cached predictions whose text contains the current lowercased constraint, with
        // their original index in column 0. For example, a cache holding "Berlin Hbf" and "Bern"
        // keeps only the first for "berl".
        MatrixCursor finalApiCursor = PlacesUtil.createMatrixCursor(2);
        mApiCursor.moveToPosition(-1);
        while(mApiCursor.moveToNext()) {
            if(mApiCursor.getString(1) != null && mApiCursor.getString(1).toLowerCase().contains(mConstraintLowerCase)) {
                finalApiCursor.addRow(new Object[]{mApiCursor.getInt(0), mApiCursor.getString(1)});
            }
        }
        // Rewinds the cache after the scan, since the loop leaves it past the last row.
        mApiCursor.moveToFirst();
        return new MergeCursor(new Cursor[]{cursorHistory, cursorContacts, finalApiCursor, cursorGps});
    }

    /**
     * Fallback after a request fails: history capped at 50, unlimited contacts, and mApiCursor
     * merged as it stands.
     */
    MergeCursor getFailedRequestCursor(CharSequence constraint) {
        Cursor cursorHistory;
        if(mShowHistory)
            cursorHistory = PlacesUtil.getHistoryMatrixCursor(mActivity, constraint, mSortOrderHistory, 50);
        else
            cursorHistory = PlacesUtil.createMatrixCursor(0);
        Cursor cursorContacts;
        if(mShowContacts)
            cursorContacts = PlacesUtil.getContactsAddressCursor(mActivity, constraint, Integer.MAX_VALUE, cursorHistory);
        else
            cursorContacts = PlacesUtil.createMatrixCursor(1);
        String[] gpsCoordinates = PlacesUtil.constraintToLatLong(constraint);
        Cursor cursorGps = PlacesUtil.getGpsLocationCursor(mActivity, gpsCoordinates);
        return new MergeCursor(new Cursor[]{cursorHistory, cursorContacts, mApiCursor, cursorGps});
    }

    /**
     * Used when no request is sent: the same sources and limits, with no predictions.
     */
    MergeCursor getExplicitNoApiCursor(CharSequence constraint) {
        Cursor cursorHistory;
        if(mShowHistory)
            cursorHistory = PlacesUtil.getHistoryMatrixCursor(mActivity, constraint, mSortOrderHistory, 50);
        else
            cursorHistory = PlacesUtil.createMatrixCursor(0);
        Cursor cursorContacts;
        if(mShowContacts)
            cursorContacts = PlacesUtil.getContactsAddressCursor(mActivity, constraint, Integer.MAX_VALUE, cursorHistory);
        else
            cursorContacts = PlacesUtil.createMatrixCursor(1);
        String[] gpsCoordinates = PlacesUtil.constraintToLatLong(constraint);
        Cursor cursorGps = PlacesUtil.getGpsLocationCursor(mActivity, gpsCoordinates);
        return new MergeCursor(new Cursor[]{cursorHistory, cursorContacts, cursorGps});
    }

    /**
     * Bolds the constraint's length from startPos. Callers only reach this after a match, so
     * mConstraintLowerCase is non-null and the span stays inside the text.
     */
    private Spannable getSpannable(String text, int startPos) {

        int start = startPos;
        int end = start + mConstraintLowerCase.length();

        Spannable span = new SpannableString(text);
        span.setSpan(new StyleSpan(Typeface.BOLD), start, end, 0);
        return span;
    }

    /**
     * Stops requests only where mode 0 checks mDoApiCall; other modes request regardless.
     */
    public void deactivateApiCalls() {
        mDoApiCall = false;
    }

    /**
     * Recomputes the constructor's condition, so requests stay off if no remote source is enabled
     * or the feature check fails.
     */
    public void activateApiCalls() {
        mDoApiCall = (mShowSearchResults || mShowPoi)
                && ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
    }
}
