/*
 * Holds the location autocompletion settings of the remote config; Gson fills each field from the
 * JSON key named in its annotation, and the package-private getters are the only way to read them.
 * A key missing from the JSON leaves its field at zero or null.
 */
package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

class AutoCompletion {

    @SerializedName("countries_with_google_autocomplete_api")
    private String[] countriesWithGoogleAutocompleteApi;
    @SerializedName("google_autocomplete_api_percentage")
    private int googleAutocompleteApiPercentage;
    @SerializedName("location_autocomplete_calls_mode")
    private int locationAutocompleteCallsMode;
    @SerializedName("max_input_length_for_api_call")
    private int maxInputLengthForApiCall;

    String[] getCountriesWithGoogleAutocompleteApi() {
        return countriesWithGoogleAutocompleteApi;
    }

    int getGoogleAutocompleteApiPercentage() {
        return googleAutocompleteApiPercentage;
    }

    int getLocationAutocompleteCallsMode() {
        return locationAutocompleteCallsMode;
    }

    int getMaxInputLengthForApiCall() {
        return maxInputLengthForApiCall;
    }
}
