package com.welmerel.bizcal.data.ops;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * AsyncTask which finds the most often used location and saves the latlong of that location to settings.
 */
public class LocationFinderTask extends AsyncTask<String, Integer, String> {

    /**
     * Only the most recent 100 history entries are considered; each one can trigger a geocoder
     * lookup.
     */
    private static final int NUMBER_OF_HISTORY_ITEMS_TO_LOAD = 100;
    private static final int MAX_LOCATIONS = 10; // max number of found addresses (performance)

    private Context mContext;

    public LocationFinderTask(Context context) {
        mContext = context;
    }

    @SuppressLint("MissingPermission")
    @Override
    protected String doInBackground(String... params) {
        HistoryManager historyManager = new HistoryManager(mContext);
        ArrayList<HistoryItem> historyItems = historyManager.getItems(3,
                NUMBER_OF_HISTORY_ITEMS_TO_LOAD, 1);

        return getLocationFromHistoryItems(historyItems);
    }

    @Override
    protected void onPostExecute(String result) {
        // A null result means no address matched, so the stored value is left as it was.
        if (result != null) {
            SettingsHelper.Setup.setLocationFromEventsLatlong(mContext, result);
        }
    }

    private String getLocationFromHistoryItems(ArrayList<HistoryItem> historyItems) {
        // extract location, add count for internal events of this location to the number
        Geocoder geocoder = new Geocoder(mContext);
        ArrayList<Address> addressList = new ArrayList<>();

        HashMap<String, Integer> countryMap = new HashMap<>();
        HashMap<String, Integer> cityMap = new HashMap<>();

        int bestLocationsPosition = 0;
        int locationsCount = 0;

        for (HistoryItem item : historyItems) {
            try {
                // Asks for a single match per history entry; only that first address is ever used.
                List<Address> addresses = geocoder.getFromLocationName(item.getContent(), 1);

                if (addresses != null && addresses.size() > 0) {
                    Address addressItem = addresses.get(0);
                    addressList.add(addressItem);

                    if (addressItem.getCountryName() != null) {
                        addToMapOrIncreaseCount(countryMap, addressItem.getCountryName(), item.getCount());
                    }

                    if (addressItem.getLocality() != null) {
                        addToMapOrIncreaseCount(cityMap, addressItem.getLocality(), item.getCount());
                    }
                    // Counts successful lookups only; locationsCount below counts every lookup
                    // that did not throw.
                    bestLocationsPosition++;
                }
                locationsCount++;

                // With MAX_LOCATIONS = 10 the loop stops after the 11th found address or the 21st
                // lookup. Lookups that throw IOException skip this check and are not counted.
                if (bestLocationsPosition > MAX_LOCATIONS || locationsCount > 2 * MAX_LOCATIONS) {
                    // stop when we have found too many addresses or searched too many
                    break;
                }
            } catch (IOException e) {
                continue;
            }
        }
        String bestCity = getKeyForHighestValueFromMap(cityMap);
        String bestCountry = getKeyForHighestValueFromMap(countryMap);
        Address bestAddress = null;

        // without a known city the first found address is taken
        for (Address address : addressList) {
            // When bestCity is known, the address needs both that city and the most-weighted
            // country. If that city's country is not bestCountry, nothing matches here and the
            // country fallback below decides.
            if (bestCity == null || (address.getLocality() != null && address.getLocality().equals(bestCity) &&
                    address.getCountryName() != null && address.getCountryName().equals(bestCountry))) {
                bestAddress = address;
                break;
            }
        }

        // Fallback without a break: the last address in bestCountry wins. If bestCountry is null,
        // nothing matches and the task returns null.
        if (bestAddress == null) {
            for (Address address : addressList) {
                if (address.getCountryName() != null && address.getCountryName().equals(bestCountry)) {
                    bestAddress = address;
                }
            }
        }

        if (bestAddress != null) {
            LogUtil.log("BC2_Location", "location from events: " + bestAddress.getLocality() + ", " + bestAddress.getCountryName());

            // Locale.US forces '.' as the decimal mark, so the ',' between the values stays
            // unambiguous. %f gives six decimals, e.g. "48.137154,11.576124".
            return String.format(Locale.US, "%f,%f", bestAddress.getLatitude(), bestAddress.getLongitude());

        }

        return null;
    }

    /*
     * Get key with the highest value from an HashMap.
     */
    private static String getKeyForHighestValueFromMap(HashMap<String, Integer> map) {
        String key = null;
        // Starting at 0 means keys whose total is 0 or below never win. On a tie the first key in
        // HashMap iteration order is kept, and that order is unspecified.
        int highestValue = 0;

        for (String s : map.keySet()) {
            int count = map.get(s);

            if (count > highestValue) {
                key = s;
                highestValue = count;
            }
        }

        return key;
    }

    /*
     * Helper method, adds an entry to HashMap or adds value to an already existing value.
     */
    private static void addToMapOrIncreaseCount(HashMap<String, Integer> map, String key, int addedValue) {
        // Empty names are not counted, so they can never become the best city or country.
        if (key == null || key.isEmpty()) {
            return;
        }

        if (!map.containsKey(key)) {
            map.put(key, addedValue);
        } else {
            map.put(key, map.get(key) + addedValue);
        }
    }

    /**
     * Starts a task to get the best used latlong from past events. The task will only run once a week, and only
     * when the weather settings hold no location.
     */
    public static void startLocationFinderTask(Context context) {
        if (!TextUtils.isEmpty(SettingsHelper.Weather.getLastLocationLatLong(context))) {
            // unneeded, location is already set through the settings
            return;
        }

        long lastRequestTime = SettingsHelper.Setup.getLastLocationFromEventsTime(context);
        long now = System.currentTimeMillis();
        // 604800000 ms is 7 days (7 * 24 * 3600 * 1000). The time is stored before the task
        // starts, so an empty or failed search also waits a full week.
        if (now - 604800000L > lastRequestTime) {
            SettingsHelper.Setup.setLastLocationFromEventsTime(context, now);
            LocationFinderTask locationFinderTask = new LocationFinderTask(context);
            locationFinderTask.execute();
        }

    }

}
