/*
 * Downloads one region's school-holiday text file for the caller and hands the lines back through
 * a PendingIntent. The request extras give the country code and file id, which are appended to the
 * server base path. A HEAD request decides whether the "_schoolholidays.txt" file exists; if it
 * does not, the "_regions.txt" file is read instead. Non-blank lines are returned with an
 * "is_regions" flag telling the caller which file they came from, and an I/O failure is reported
 * as result code 1.
 */
package com.welmerel.bizcal.data.schoolholidays;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;

import com.welmerel.bizcal.data.api.ServerBase;
import com.welmerel.bizcal.util.LogUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class SchoolHolidaysDownloadIntentService extends IntentService {

    private static final String TAG = SchoolHolidaysDownloadIntentService.class.getSimpleName();

    public SchoolHolidaysDownloadIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The caller must supply this PendingIntent; it carries both the success data and the
        // failure code back.
        PendingIntent reply = intent.getParcelableExtra("pending_result");
        String id = intent.getStringExtra("file_path");
        String country_code = intent.getStringExtra("country_code");

        String serverUrl = ServerBase.url("https://files.holidaydata.example/schoolholidays/");

        serverUrl += country_code + "/" + id;

        ArrayList<String> result = new ArrayList<>();

        try {
            URL urlHolidays = new URL(serverUrl + "_schoolholidays.txt");
            boolean writeRegions = false;
            InputStream input = null;

            // If the HEAD check itself throws, the stream is opened directly: success means the
            // holidays file is used and the open stream is reused below, while an IOException
            // switches to the regions file.
            try {
                writeRegions = !fileExists(urlHolidays);
            } catch (Exception e) {
                try {
                    input = urlHolidays.openStream();
                } catch (IOException io) {
                    writeRegions = true;
                }
            }

            if (writeRegions) {
                urlHolidays = new URL(serverUrl + "_regions.txt");
            }

            // Skips reopening when the fallback above already opened the holidays stream.
            if (input == null) {
                input = urlHolidays.openStream();
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String line = "";

            try {
                while ((line = reader.readLine()) != null) {
                    // Blank or whitespace-only lines are dropped so the receiver only sees content
                    // rows.
                    if (line.trim().length() > 0) {
                        result.add(line);
                    }
                }
            } finally {
                reader.close();
            }

            Intent extras = new Intent();
            extras.putStringArrayListExtra("lines", result);
            extras.putExtra("is_regions", writeRegions);
            // Result code 0 marks success; the extras Intent is merged into the reply.
            reply.send(this, 0, extras);
        } catch (IOException e) {
            if (reply != null) {
                try {
                    reply.send(1);
                } catch (PendingIntent.CanceledException unlikely) {
                    LogUtil.logException(unlikely);
                }
            }
        } catch (PendingIntent.CanceledException unlikely) {
            LogUtil.logException(unlikely);
        }
    }

    /**
     * Sends a HEAD request so existence is checked without downloading the body; only HTTP 200
     * counts as existing, so redirects or 404 lead to the regions file.
     */
    private boolean fileExists(URL url) throws Exception {
        HttpURLConnection urlConnection = null;

        try {
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("HEAD");
            return (urlConnection.getResponseCode() == 200);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
