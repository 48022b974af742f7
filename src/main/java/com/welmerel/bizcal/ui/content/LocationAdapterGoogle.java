/*
 * Sends location queries to a place-prediction service and shows an extra fixed row at position 0,
 * ahead of the cursor rows. The adapter's filter calls runQueryOnBackgroundThread on a worker
 * thread. That method either builds a local cursor through the parent's builders or enqueues an
 * asynchronous request and blocks until its callback hands back one cursor through a queue.
 * getCount, getItem and getItemId shift every cursor position by one to make room for the fixed
 * row, and getView inflates that row separately from the cursor rows.
 */
package com.welmerel.bizcal.ui.content;

import android.app.Activity;
import android.database.Cursor;
import android.database.MergeCursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welmerel.bizcal.data.api.PlacesAutoComplete;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.PlacesUtil;
import com.dftsoft.fopz.app.R;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationAdapterGoogle extends LocationAdapter {

    public LocationAdapterGoogle(Activity activity, int mode) {
        super(activity, mode);
        // Replaces the service built by the parent constructor.
        mService = PlacesAutoComplete.getService(mActivity, "https://maps.googleapis.com/maps/api/place/");
    }

    @Override
    public int getCount() {
        // The fixed row is added only when the cursor has rows; an empty cursor keeps a count of
        // 0.
        int count = super.getCount();
        if(count > 0)
            return ++count;
        else
            return 0;
    }

    @Override
    public Object getItem(int position) {
        // Position 0 has no cursor row; for example, position 3 maps to cursor row 2.
        if(position == 0)
            return null;
        else
            return super.getItem(position - 1);
    }

    @Override
    public long getItemId(int position) {
        // -1 is the id of the fixed row.
        if(position == 0)
            return -1;
        else
            return super.getItemId(position - 1);
    }

    @Override
    public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
        // With every source off and a mode other than 1, no suggestions are built.
        if(!mPlacesAutocomplete)
            return null;
        else if (constraint == null) {
            mConstraintLowerCase = null;
            return null;
        }
        else if(constraint.length() == 0) {
            mConstraintLowerCase = constraint.toString().toLowerCase();
            return null;
        }

        mConstraintLowerCase = constraint.toString().toLowerCase();

        // PlacesUtil.doApiCall decides from the mode, call mode and constraint whether to send a
        // request; otherwise cached predictions are filtered locally.
        if(!PlacesUtil.doApiCall(mActivity, mMode, mCallMode, constraint))
            return getNoApiCallCursor(constraint);

        // The location bias is the last weather location, falling back to the events location. The
        // radius "20" is sent only with a location; otherwise both are null.
        String currLatLon = SettingsHelper.Weather.getLastLocationLatLong(mActivity);
        if(TextUtils.isEmpty(currLatLon)) {
            currLatLon = SettingsHelper.Setup.getLocationFromEventsLatlong(mActivity);
            if(TextUtils.isEmpty(currLatLon))
                currLatLon = null;
        }
        String radius = null;
        if(currLatLon != null)
            radius = "20";
        Call<PlacesAutoComplete.AutocompleteResponseGoogle> call = null;
        // Mode 0 requests only while mDoApiCall holds; other modes always request.
        if (mMode == 0) {
            if(mDoApiCall)
                call = mService.getPredictions(constraint.toString(), currLatLon, radius, PlacesAutoComplete.getLanguage());
        } else {
            call = mService.getPredictions(constraint.toString(), currLatLon, radius, PlacesAutoComplete.getLanguage());
        }
        // A capacity-one queue hands the result from the callback to this thread. Every callback
        // path adds exactly one cursor, so take() returns once per request.
        final BlockingQueue<Cursor> queue = new ArrayBlockingQueue<Cursor>(1);
        if (call != null) {
            // A fresh, empty cache is made before each request. A failed request merges this empty
            // cursor; a successful one fills it.
            mApiCursor = PlacesUtil.createMatrixCursor(2);
            call.enqueue(new Callback<PlacesAutoComplete.AutocompleteResponseGoogle>() {

                @Override
                public void onResponse(Call<PlacesAutoComplete.AutocompleteResponseGoogle> call, Response<PlacesAutoComplete.AutocompleteResponseGoogle> response) {
                    // An unsuccessful HTTP status gets the same fallback as a network failure.
                    if (!response.isSuccessful()) {
                        queue.add(getFailedRequestCursor(constraint));
                        return;
                    }

                    // Mode 0 keeps predictions typed route, establishment or transit_station.
                    // Column 0 holds the prediction's index in the response, so kept rows can skip
                    // numbers. Up to 2 history rows and 1 contact row (2 when history is empty)
                    // come first, and no GPS cursor is added.
                    if (mMode == 0) {
                        PlacesAutoComplete.AutocompleteResponseGoogle placesResponse = response.body();
                        for (int i = 0; i < placesResponse.predictions.length; i++) {
                            PlacesAutoComplete.Prediction prediction = placesResponse.predictions[i];
                            if (prediction.types != null && prediction.description != null
                                    && (prediction.types.contains("route")
                                    || prediction.types.contains("establishment")
                                    || prediction.types.contains("transit_station")))
                                mApiCursor.addRow(new Object[]{i, prediction.description});
                        }
                        Cursor cursorHistory;
                        if(mShowHistory)
                            cursorHistory = PlacesUtil.getHistoryMatrixCursor(mActivity, constraint, mSortOrderHistory, 2);
                        else
                            cursorHistory = PlacesUtil.createMatrixCursor(0);
                        Cursor cursorContacs;
                        int limit = 1;
                        if(cursorHistory != null && cursorHistory.getCount() == 0)
                            limit = 2;
                        if(mShowContacts)
                            cursorContacs = PlacesUtil.getContactsAddressCursor(mActivity, constraint, limit, cursorHistory);
                        else
                            cursorContacs = PlacesUtil.createMatrixCursor(1);
                        MergeCursor mergeCursor = new MergeCursor(new Cursor[]{cursorHistory, cursorContacs, mApiCursor});
                        queue.add(mergeCursor);
                    } else {
                        PlacesAutoComplete.AutocompleteResponseGoogle placesResponse = response.body();
                        // Other modes keep only locality or administrative_area_level_3
                        // predictions, returned alone with no history or contacts.
                        for (int i = 0; i < placesResponse.predictions.length; i++) {
                            PlacesAutoComplete.Prediction prediction = placesResponse.predictions[i];
                            if (prediction.types != null && prediction.description != null
                                    && (prediction.types.contains("locality")
                                    || prediction.types.contains("administrative_area_level_3")))
                                mApiCursor.addRow(new Object[]{i, prediction.description});
                        }
                        MergeCursor mergeCursor = new MergeCursor(new Cursor[]{mApiCursor});
                        queue.add(mergeCursor);
                    }
                }

                @Override
                public void onFailure(Call<PlacesAutoComplete.AutocompleteResponseGoogle> call, Throwable t) {
                    // A transport failure also falls back to local sources plus the empty
                    // prediction cache.
                    MergeCursor cursor = getFailedRequestCursor(constraint);
                    queue.add(cursor);
                }
            });
            try {
                return queue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // No request was sent (mode 0 with requests off), so local sources are used without
            // predictions.
            return getExplicitNoApiCursor(constraint);
        }
        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Position 0 always gets a freshly inflated fixed layout.
        if(position == 0)
            return LayoutInflater.from(mActivity).inflate(R.layout.autocomplete_google_dropdown, parent, false);
        else {
            Cursor mItemCursor = (Cursor) getItem(position);
            // Cursor is at the right position for binding
            if(convertView == null || convertView instanceof ImageView)
                convertView = newView(mActivity, mItemCursor, parent);
            bindView(convertView, mActivity, mItemCursor);
            return convertView;
        }
    }
}
