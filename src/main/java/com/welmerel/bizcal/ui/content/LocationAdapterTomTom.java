/*
 * Feeds an Android location autocomplete list from an HTTP place search at the configured base
 * URL. The constructor fixes the query settings once: the stored coordinates, a country fallback,
 * the language and a result limit. runQueryOnBackgroundThread picks a search type, builds the
 * request URL and starts the Retrofit call asynchronously. It then blocks the background thread on
 * a one-slot queue until the callback supplies a cursor. In mode 0 that cursor merges saved
 * history, contact addresses and the API rows, in that order; in other modes it holds the API rows
 * alone.
 */
package com.welmerel.bizcal.ui.content;

import android.app.Activity;
import android.database.Cursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.welmerel.bizcal.data.api.PlacesAutoComplete;
import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LocaleUtil;
import com.welmerel.bizcal.util.PlacesUtil;

import java.util.ArrayList;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class LocationAdapterTomTom extends LocationAdapter {
    /**
     * Two slots, latitude then longitude, passed unchanged to every request; both are null when no
     * location is stored.
     */
    private String[] mLatLon;
    private String mCountry = null;
    private String mLanguage;
    private String mLimit;

    private boolean mUseDistance;

    public LocationAdapterTomTom(Activity activity, int mode) {
        super(activity, mode);
        mService = PlacesAutoComplete.getService(mActivity, "https://api.tomtom.com/");
        mLatLon = getUserLocation();
        // The user's country is sent only when no coordinates exist; with coordinates it stays
        // null.
        mCountry = mLatLon[0] == null ? LocaleUtil.getUserCountry(mActivity).toUpperCase() : null;

        // When a latitude is present, mode 0 orders its plain address results by the returned
        // distance instead of by response order.
        mUseDistance = mLatLon[0] != null;

        mLanguage = PlacesUtil.getIETFLanguageCodeSupportedByTomTom();

        // Mode 1 asks for 5 results, search results without POIs ask for 10, and any other setting
        // asks for 100.
        mLimit = mMode == 1 ? "5" : mShowSearchResults && !mShowPoi ? "10" : "100";
    }

    @Override
    public int getCount() {
        return super.getCount();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Runs off the UI thread and returns null when suggestions are disabled, meaning no query is
     * made. Otherwise it returns whichever cursor the request's callback delivers, or a local
     * cursor when no request is sent.
     */
    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence str) {
        if (!mPlacesAutocomplete) {
            // Do not perform query when user doesn't want to use Locationsuggestions
            return null;
        }

        // no constraint, return null -> don't perform query
        if(str==null)
            return null;
        // empty constraint, return null
        if(str.length()==0)
            return null;

        // Stored before any early return that follows, so the inherited adapter code sees the
        // current constraint even when no API call is made.
        mConstraintLowerCase = str.toString().toLowerCase();

        Call<PlacesAutoComplete.AutocompleteResponse> call = null;
        if(!PlacesUtil.doApiCall(mActivity, mMode, mCallMode, str)) {
            // always return cursor with results from contact addresses and history
            return getNoApiCallCursor(str);
        }

        // Any mode other than 0 searches only geographies. In mode 0 the type comes from the two
        // display flags, for example both set gives "Str,POI", and neither set leaves it empty.
        String type = "";
        if(mMode != 0) {
            type = "GEO";

        } else {

            if(mShowSearchResults && mShowPoi) {
                type =  "Str".concat(",").concat("POI");

            } else if(mShowSearchResults) {
                type = "Str";

            } else if(mShowPoi) {
                type = "POI";

            }
        }

        // Uses the raw constraint, not the lower-cased copy, so the search keeps the user's
        // capitalisation.
        final String string = buildUrl(str.toString());

        if (mMode != 0) {
            // Both getSuggestions forms take the same arguments, except that the language is left
            // out when no supported language code was found.
            if(mLanguage != null) {
                call = mService.getSuggestions(
                        string,
                        mLatLon[0],
                        mLatLon[1],
                        mLanguage,
                        mLimit,
                        "1",
                        "2",
                        type,
                        mCountry
                );
            } else {
                call = mService.getSuggestions(
                        string,
                        mLatLon[0],
                        mLatLon[1],
                        mLimit,
                        "1",
                        "2",
                        type,
                        mCountry
                );
            }


        } else if (mDoApiCall) {
            // In mode 0 a request is built only when mDoApiCall is set; otherwise call stays null
            // and the explicit no-API cursor is returned below.
            if(mLanguage != null) {
                call = mService.getSuggestions(
                        string,
                        mLatLon[0],
                        mLatLon[1],
                        mLanguage,
                        mLimit,
                        "1",
                        "2",
                        type,
                        mCountry
                );
            } else {
                call = mService.getSuggestions(
                        string,
                        mLatLon[0],
                        mLatLon[1],
                        mLimit,
                        "1",
                        "2",
                        type,
                        mCountry
                );
            }
        }

        // Block this background thread until the asynchronous call delivers a cursor
        final BlockingQueue<Cursor> queue = new ArrayBlockingQueue<>(1);

        if (call != null) {
            // Built fresh for each request so rows from an earlier query never carry over.
            mApiCursor = PlacesUtil.createMatrixCursor(2);
            call.enqueue(new Callback<PlacesAutoComplete.AutocompleteResponse>() {
                @Override
                public void onResponse(Call<PlacesAutoComplete.AutocompleteResponse> call, Response<PlacesAutoComplete.AutocompleteResponse> response) {
                    // A failed HTTP status, a missing body, a missing results array and a network
                    // failure all add the failed-request cursor. The queue therefore always gets
                    // an item and take() below can return.
                    if (response != null && response.isSuccessful()) {
                        PlacesAutoComplete.AutocompleteResponse autocompleteResponse = response.body();
                        if (mMode != 0) {
                            if (autocompleteResponse == null || autocompleteResponse.results == null) {
                                queue.add(getFailedRequestCursor(str));
                                return;
                            }
                            // Only entries with a freeform address become rows, and each keeps its
                            // index in the response as its id.
                            for (int i = 0; i < autocompleteResponse.results.length; i++) {
                                if (autocompleteResponse.results[i] != null
                                        && autocompleteResponse.results[i].address != null
                                        && autocompleteResponse.results[i].address.freeformAddress != null) {
                                    mApiCursor.addRow(new Object[]{i, autocompleteResponse.results[i].address.freeformAddress});
                                }
                            }

                            MergeCursor mergeCursor = new MergeCursor(new Cursor[]{mApiCursor});
                            queue.add(mergeCursor);

                        } else {
                            if (autocompleteResponse == null || autocompleteResponse.results == null) {
                                queue.add(getFailedRequestCursor(str));
                                return;
                            }
                            int count = 0;
                            ArrayList<String> poiAndAddress = new ArrayList<>();
                            TreeMap<Double, String> results = new TreeMap<>();
                            for (int i = 0; i < autocompleteResponse.results.length; i++) {
                                // An entry typed POI that has a name and an address goes to the
                                // POI list. Any other entry is kept by distance or added directly,
                                // depending on mUseDistance.
                                if (autocompleteResponse.results[i].type != null
                                        && autocompleteResponse.results[i].type.equalsIgnoreCase("POI")
                                        && autocompleteResponse.results[i].poi.name != null
                                        && autocompleteResponse.results[i].address != null
                                        && autocompleteResponse.results[i].address.freeformAddress != null) {

                                    poiAndAddress.add(autocompleteResponse.results[i].poi.name + ", " + autocompleteResponse.results[i].address.freeformAddress);

                                } else if (mUseDistance){
                                    if (autocompleteResponse.results[i].address != null && autocompleteResponse.results[i].address.freeformAddress != null && autocompleteResponse.results[i].dist != null) {
                                        // The map is keyed by distance, so two results at exactly
                                        // the same distance keep only the one seen last.
                                        results.put(Double.valueOf(autocompleteResponse.results[i].dist), autocompleteResponse.results[i].address.freeformAddress);
                                    }
                                } else {
                                    if (autocompleteResponse.results[i].address != null && autocompleteResponse.results[i].address.freeformAddress != null) {
                                        mApiCursor.addRow(new Object[]{i, autocompleteResponse.results[i].address.freeformAddress});
                                    }

                                    // Counts every non-POI entry, including ones skipped for
                                    // lacking an address, so the POI ids below start after the
                                    // highest index that was used.
                                    count++;
                                }
                            }


                            if (mUseDistance) {
                                count = 0;
                                Set<Double> keys = results.keySet();
                                SortedSet<Double> sortedKeys = new TreeSet<>(keys);
                                for (Double key : sortedKeys) {
                                    // The check runs before each add, so ids 0 through 10 are
                                    // written and up to 11 entries are taken in ascending
                                    // distance.
                                    if(count > 10) {
                                        break;
                                    }
                                    mApiCursor.addRow(new Object[]{count, results.get(key)});
                                    count++;
                                }
                            }

                            // POI rows follow with ids that don't clash with the address rows. For
                            // example, after 3 distance rows count is 3 and the first POI gets id
                            // 4. At most 20 POI rows are added.
                            int poiId = count + 1;
                            int poiCount = 0;
                            for (String pa : poiAndAddress) {
                                if(poiCount >= 20) {
                                    break;
                                }
                                mApiCursor.addRow(new Object[]{poiId, pa});
                                poiCount++;
                                poiId++;
                            }

                            Cursor historyCursor;
                            if (mShowHistory) {
                                historyCursor = PlacesUtil.getHistoryMatrixCursor(mActivity, str, mSortOrderHistory, 2);
                            } else {
                                historyCursor = PlacesUtil.createMatrixCursor(0);
                            }

                            // Whether any history matched decides which of the two display modes
                            // is passed to the contacts cursor, which also receives the history
                            // cursor itself.
                            boolean onlyShowGoogleEntries = (historyCursor != null && historyCursor.getCount() == 0);
                            Cursor contactAdrCursor;
                            if (mShowContacts) {
                                contactAdrCursor = PlacesUtil.getContactsAddressCursor(mActivity, str, onlyShowGoogleEntries ? 2 : 1, historyCursor);
                            } else {
                                contactAdrCursor = PlacesUtil.createMatrixCursor(1);
                            }

                            // This order fixes the list layout: history rows first, then contact
                            // addresses, then API results.
                            MergeCursor mergeCursor = new MergeCursor(new Cursor[]{historyCursor, contactAdrCursor, mApiCursor});
                            queue.add(mergeCursor);
                        }
                    } else {
                        queue.add(getFailedRequestCursor(str));
                    }
                }

                @Override
                public void onFailure(Call<PlacesAutoComplete.AutocompleteResponse> call, Throwable t) {
                    queue.add(getFailedRequestCursor(str));
                }
            });
        } else {
            return getExplicitNoApiCursor(str);
        }
        // If the wait is interrupted, the stack trace is printed and null is returned, just as
        // when no query runs.
        Cursor cursor = null;
        try {
            cursor = queue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return cursor;

    }

    private String buildUrl(String location) {
        String baseService = "search/2/search";
        String apiKey = "key=YOUR_TOMTOM_API_KEY";

        // The encoded constraint forms the last path segment, for example "Main St" gives
        // ".../search/2/search/Main%20St.json?...", with typeahead enabled. ServerBase.url then
        // processes the full string.
        return ServerBase.url("https://api.tomtom.com/" + baseService + "/" + Uri.encode(location) + ".json?" + apiKey + "&typeahead=true");
    }


    private String[] getUserLocation() {

        // Prefers the last weather location and falls back to the location taken from events; an
        // empty value from both means no location.
        String latlong = SettingsHelper.Weather.getLastLocationLatLong(mActivity);
        if(TextUtils.isEmpty(latlong)) {
            latlong = SettingsHelper.Setup.getLocationFromEventsLatlong(mActivity);
            if(TextUtils.isEmpty(latlong)) {
                latlong = null;
            }
        }

        String[] latlonSplit = new String[2];
        if(latlong != null) {
            // A stored "lat,lon" string splits into the two slots. With no location, the array
            // keeps its two null entries.
            latlonSplit = latlong.split(",");
        }

        return latlonSplit;
    }
}
