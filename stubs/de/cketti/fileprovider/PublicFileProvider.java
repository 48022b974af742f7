/*
 * Stands in for de.cketti.fileprovider.PublicFileProvider, which no registry serves: an exported,
 * read-only ContentProvider that hands files to other apps (here: ringtone files to the system's
 * sound players) without URI permission grants. It serves files on the device's shared storage
 * volumes only, never the app's private files.
 *
 * URIs look like content://<authority>/<volume index>/<path below the volume root>.
 */
package de.cketti.fileprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Maps content URIs to files on shared storage volumes and serves each file's name, size and MIME
 * type and a read-only descriptor for it. getUriForFile and getFileForUri both index into the list
 * that storageRoots builds, so a URI resolves only while that list keeps the same volume order.
 */
public class PublicFileProvider extends ContentProvider {

    /**
     * Returns the content URI under which this provider serves the file.
     *
     * @throws IllegalArgumentException when the file lies on no shared storage volume
     */
    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonicalPath(file);
        List<File> roots = storageRoots(context);
        for (int i = 0; i < roots.size(); i++) {
            String rootPath = canonicalPath(roots.get(i));
            if (path.startsWith(rootPath + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .appendPath(Integer.toString(i))
                        .appendEncodedPath(Uri.encode(path.substring(rootPath.length() + 1), "/"))
                        .build();
            }
        }
        throw new IllegalArgumentException("Failed to find configured root that contains " + path);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = getFileForUri(uri);
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns.add(column);
                values.add(file.getName());
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns.add(column);
                values.add(file.length());
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns.toArray(new String[0]), 1);
        cursor.addRow(values.toArray());
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        File file = getFileForUri(uri);
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
            if (mime != null) {
                return mime;
            }
        }
        return "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) {
            throw new SecurityException("Files are served read-only, not in mode " + mode);
        }
        return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }

    private File getFileForUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        List<File> roots = storageRoots(getContext());
        int index;
        try {
            index = segments.size() < 2 ? -1 : Integer.parseInt(segments.get(0));
        } catch (NumberFormatException e) {
            index = -1;
        }
        if (index < 0 || index >= roots.size()) {
            throw new IllegalArgumentException("Unable to find configured root for " + uri);
        }
        String root = canonicalPath(roots.get(index));
        String path = canonicalPath(new File(root, TextUtils.join("/", segments.subList(1, segments.size()))));
        // ".." must not lead out of the volume
        if (!path.startsWith(root + "/")) {
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return new File(path);
    }

    /**
     * The primary shared storage, then the root of every further volume the app has a folder on
     * (a folder like /storage/1234-5678/Android/data/<package>/files gives /storage/1234-5678).
     */
    private static List<File> storageRoots(Context context) {
        List<File> roots = new ArrayList<>();
        File primary = Environment.getExternalStorageDirectory();
        if (primary != null) {
            roots.add(primary);
        }
        File[] appDirs = context.getExternalFilesDirs(null);
        if (appDirs != null) {
            for (File dir : appDirs) {
                String path = dir == null ? null : dir.getAbsolutePath();
                int cut = path == null ? -1 : path.indexOf("/Android/data/");
                if (cut > 0) {
                    File root = new File(path.substring(0, cut));
                    if (!roots.contains(root)) {
                        roots.add(root);
                    }
                }
            }
        }
        return roots;
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve canonical path for " + file, e);
        }
    }
}
