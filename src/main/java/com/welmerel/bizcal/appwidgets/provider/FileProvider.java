package com.welmerel.bizcal.appwidgets.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.util.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Serves the drawn month and week widget images to the home screen, which could not take bitmaps
 * of that size through RemoteViews. Each widget has one PNG file in the app's files directory,
 * content://&lt;package&gt;.widgetfileprovider/&lt;type&gt;_&lt;id&gt;.png; only those files are served, read-only.
 */
public class FileProvider extends ContentProvider {

    private static final String DIRECTORY = "appwidget_images";

    /**
     * Writes the bitmap to the widget's file and returns its URI. The URI carries the time of the
     * write, so the home screen loads the new image instead of a cached one. Null when the file
     * could not be written.
     */
    public static Uri saveWidgetImage(Context context, Bitmap bitmap, WidgetType widgetType, int appWidgetId) {
        if (context == null || bitmap == null) {
            return null;
        }
        String fileName = widgetType.toString().toLowerCase(Locale.US) + "_" + appWidgetId + ".png";
        File directory = new File(context.getFilesDir(), DIRECTORY);
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        File file = new File(directory, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                return null;
            }
        } catch (IOException e) {
            LogUtil.logException(e);
            return null;
        }
        return new Uri.Builder()
                .scheme("content")
                .authority(context.getPackageName() + ".widgetfileprovider")
                .appendPath(fileName)
                .appendQueryParameter("t", Long.toString(file.lastModified()))
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String fileName = uri.getLastPathSegment();
        if (fileName == null || fileName.contains("/") || fileName.startsWith(".")) {
            throw new FileNotFoundException(uri.toString());
        }
        File file = new File(new File(getContext().getFilesDir(), DIRECTORY), fileName);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
