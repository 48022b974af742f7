/*
 * Provides a Retrofit client for a weather backend whose single call sends an Authorization header
 * and a location query. The OkHttpClient with its 5 MiB cache is created on first use and kept in
 * a static field for later calls.
 */
package com.welmerel.bizcal.data.api;

import android.content.Context;

import com.welmerel.WeatherResponse;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Query;

public abstract class WeatherService {

    private static OkHttpClient sOkHttpClient;

    public static interface ApiServiceWeather {
        /**
         * The caller passes the full Authorization header value on each call.
         */
        @GET("weather")
        Call<WeatherResponse> getWeather(@Header("Authorization") String authorization, @Query("location") String location);
    }

    public static ApiServiceWeather getWeatherService(Context context) {
        if(sOkHttpClient == null) {
            // 5 MB
            final String cachePath = context.getCacheDir().getAbsolutePath();
            final File cacheDir = new File(cachePath, "weather-http-cache");
            Cache cache = new Cache(cacheDir, 5 * 1024 * 1024);
            sOkHttpClient = new OkHttpClient.Builder()
                    .cache(cache)
                    .build();
        }
        // Each call builds a new Retrofit over the shared client.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(ServerBase.url("https://weather-backend.example"))
                .client(sOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(ApiServiceWeather.class);
    }
}
