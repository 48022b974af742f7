/*
 * Retrofit access to a helpdesk's article API: fetch one article by id, list up to 100 articles of
 * a topic, or search by text. getService builds one OkHttpClient with a 10 MiB cache in
 * helpdesk-http-cache on first call and shares it. It creates a new Retrofit on every call.
 */
package com.welmerel.bizcal.data.api;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public final class UserVoice {

    private static OkHttpClient sOkHttpClient;

    private UserVoice() {

    }

    public static interface Service {
        /**
         * Paths start with a slash, so Retrofit resolves them from the host root, not the base
         * URL's path.
         */
        @GET("/api/v1/articles/{article_id}.json?client=YOUR_USERVOICE_CLIENT_KEY")
        Call<UserVoiceArticleResponse> getUserVoiceFromArticleId(@Path("article_id") int articleId);

        @GET("/api/v1/topics/{topicId}/articles.json?client=YOUR_USERVOICE_CLIENT_KEY&per_page=100")
        Call<UserVoiceArticlesResponse> getUserVoiceFromTopicId(@Path("topicId") int topicId);

        @GET("/api/v1/articles/search.json?client=YOUR_USERVOICE_CLIENT_KEY")
        Call<UserVoiceArticlesResponse> getUserVoiceFromSearch(@Query("query") String query);
    }

    public static class UserVoiceArticleResponse {
        public UserVoiceArticle article;
    }

    public static class UserVoiceArticlesResponse {
        public UserVoiceArticle[] articles;
    }

    /**
     * Raw Comparable, so compareTo casts its argument and throws ClassCastException for any other
     * type.
     */
    public static class UserVoiceArticle implements Comparable {
        @SerializedName("id")
        public int id;
        @SerializedName("title")
        public String title;
        /**
         * Maps the JSON key answer_html onto the camel-case field.
         */
        @SerializedName("answer_html")
        public String answerHtml;
        @SerializedName("position")
        public int position;

        @Override
        public int compareTo(Object o) {
            // Orders by ascending position; positions 3 and 7 give -4, so the first sorts earlier.
            return this.position - ((UserVoiceArticle) o).position;
        }
    }

    public static Service getService(Context context) {
        if(sOkHttpClient == null) {
            synchronized(UserVoice.class) {
                final String cachePath = context.getCacheDir().getAbsolutePath();
                final File cacheDir = new File(cachePath, "helpdesk-http-cache");
                int size = 10 * 1024 * 1024;
                Cache cache = new Cache(cacheDir, size);
                sOkHttpClient = new OkHttpClient.Builder()
                        .cache(cache)
                        .build();
            }
        }


        Retrofit retrofit = new Retrofit.Builder().baseUrl(ServerBase.url("https://helpdesk.example"))
                .client(sOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(Service.class);
    }
}
