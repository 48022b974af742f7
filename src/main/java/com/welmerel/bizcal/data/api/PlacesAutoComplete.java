/*
 * Builds Retrofit clients for two place-autocomplete services and picks the language code sent
 * with their queries. getService creates one OkHttpClient with a 5 MiB disk cache under the app
 * cache directory on first call and shares it. A new Retrofit is built on every call, with the
 * given base URL passed through ServerBase.url. Gson parses responses into the public-field
 * classes below, whose field names must match the JSON keys. getLanguage maps the default locale
 * onto the supported list and falls back to English.
 */
package com.welmerel.bizcal.data.api;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.http.Url;

public final class PlacesAutoComplete {

    private static OkHttpClient sOkHttpClient;
    /**
     * Entries use the Android resource-qualifier form such as pt-rBR; getLanguage builds its
     * lookup string the same way.
     */
    private static final ArrayList<String> SUPPORTED_LANGUAGES = new ArrayList<>();
    static {
        SUPPORTED_LANGUAGES.addAll(Arrays.asList("ar", "eu", "bg", "bn", "ca", "cs", "da", "de",
                "el", "en", "en-rAU", "en-rGB", "es", "eu", "fa", "fi", "fil", "fr", "gl", "gu",
                "hi", "hr", "hu", "id", "it", "iw", "ja", "kn", "ko", "lt", "lv", "ml", "mr", "nl",
                "no", "pl", "pt", "pt-rBR", "pt-rPT", "ro", "ru", "sk", "sl", "sr", "sv", "tl",
                "ta", "te", "th", "tr", "uk", "vi", "zh-rCN", "zh-rTW", "zh"));
    }

    private PlacesAutoComplete() {

    }

    public static interface WebAPIService {
        /**
         * Retrofit leaves out any query parameter whose argument is null, so location, radius and
         * language can be skipped.
         */
        @GET("autocomplete/json?key=YOUR_GOOGLE_API_KEY")
        Call<AutocompleteResponseGoogle> getPredictions(@Query("input") String input,
                                                        @Query("location") String location,
                                                        @Query("radius") String radius,
                                                        @Query("language") String language);

        /**
         * The url argument is resolved against the base URL, so a full URL replaces it entirely.
         */
        @GET
        Call<AutocompleteResponse> getSuggestions(@Url String url,
                                                  @Query("lat") String latitude,
                                                  @Query("lon") String longitude,
                                                  @Query("limit") String limit,
                                                  @Query("minFuzzyLevel") String minFuzzyLevel,
                                                  @Query("maxFuzzyLevel") String maxFuzzyLevel,
                                                  @Query("idxSet") String idxSet,
                                                  @Query("countrySet") String countrySet);

        /**
         * Same request plus a language parameter.
         */
        @GET
        Call<AutocompleteResponse> getSuggestions(@Url String url,
                                                  @Query("lat") String latitude,
                                                  @Query("lon") String longitude,
                                                  @Query("language") String language,
                                                  @Query("limit") String limit,
                                                  @Query("minFuzzyLevel") String minFuzzyLevel,
                                                  @Query("maxFuzzyLevel") String maxFuzzyLevel,
                                                  @Query("idxSet") String idxSet,
                                                  @Query("countrySet") String countrySet);

    }

    public static class AutocompleteResponseGoogle {
        /**
         * Stays null if the JSON has no predictions key.
         */
        public Prediction[] predictions;
    }

    public static class Prediction {
        public String description;
        // if POI, then:
        // [bar, food, point_of_interest, establishment]
        // else:
        // [route, geocode]
        public List<String> types;
    }

    public static class AutocompleteResponse {
        public Results[] results;
    }

    public static class Results {
        // example: 3.280 m
        public String dist;

        // depending on type
        // PointAddress
        // Street
        // POI
        // example: "POI"
        public String type;

        /**
         * Gson fills poi and address only when the JSON carries them, so either may be null.
         */
        public Poi poi;

        public AddressTom address;

    }

    public static class Poi {
        public String name;
    }

    public static class AddressTom {
        public String freeformAddress;
    }

    public static WebAPIService getService(Context context, String baseUrl) {

        // Built once and shared, so every service uses one connection pool and one cache
        // directory.
        if(sOkHttpClient == null) {
            synchronized(PlacesAutoComplete.class) {
                // 5 MB
                final String cachePath = context.getCacheDir().getAbsolutePath();
                final File cacheDir = new File(cachePath, "places-http-cache");
                Cache cache = new Cache(cacheDir, 5 * 1024 * 1024);
                sOkHttpClient = new OkHttpClient.Builder()
                        .cache(cache)
                        .build();
            }
        }

        // A new Retrofit per call lets callers use different base URLs over the shared client.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(ServerBase.url(baseUrl))
                .client(sOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(WebAPIService.class);
    }

    /**
     * Checks the default-locale language and region against the list, then the part before the first
     * hyphen (for example, "pt-rBR" then "pt"). A match returns the matched entry with "-r"
     * replaced by "-". Anything else gives "en".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        // Builds, for example, pt-rBR for Portuguese in Brazil, or just pt when the locale has no
        // country.
        String language = locale.getCountry().isEmpty() ? locale.getLanguage()
                : locale.getLanguage() + "-r" + locale.getCountry();

        if(SUPPORTED_LANGUAGES.contains(language)) {
            return language.replace("-r", "-");
        } else {
            // Region not listed: retry with the language alone, for example de-rAT falls back to
            // de.
            int splitIndex = language.indexOf("-");

            if(splitIndex != -1) {
                language = language.substring(0, splitIndex);

                if(SUPPORTED_LANGUAGES.contains(language)) {
                    // Returns the locale's language again rather than the trimmed string; for
                    // de-rAT both are de.
                    return Locale.getDefault().getLanguage().replace("-r", "-");
                }
            }
        }

        return "en";
    }
}
