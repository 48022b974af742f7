package com.welmerel.bizcal.ui.settings.importexport;

import android.os.AsyncTask;
import android.os.Environment;
import android.widget.BaseAdapter;

import com.welmerel.bizcal.appwidgets.configuration.importexport.ImportFileBaseAdapter;
import com.welmerel.bizcal.ui.settings.importexport.settings.ImportExportSettings;
import com.welmerel.bizcal.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Searches the external storage for files whose names end with one of the given extensions, the
 * app folder first, and adds each one to the file adapter on the UI thread. A file handed to
 * findFile is added before the search and reported to the listeners as found. A cancelled search
 * can go on later: getState gives the folders still to search, and the constructors taking a state
 * pick up there.
 */
public class SearchSdCard extends AsyncTask<Void, File, Boolean> {

    private static final String STATE_FOLDERS = "folders";
    private static final String STATE_FINISHED = "finished";
    private static final String STATE_FILES_FOUND = "files_found";
    private static final String STATE_FILE = "file";

    private final BaseAdapter mAdapter;
    private final String[] mExtensions;
    private final ArrayList<SearchFinished> mListeners = new ArrayList<>();

    /**
     * Folders still to search, in order. Null until the search starts, or a restored state sets it.
     */
    private LinkedList<String> mFolders;
    private boolean mFinished;
    private boolean mFilesFound;
    private String mFilePath;

    public SearchSdCard(FileBaseAdapter adapter, String... extensions) {
        this(null, (BaseAdapter) adapter, extensions);
    }

    public SearchSdCard(String state, FileBaseAdapter adapter, String... extensions) {
        this(state, (BaseAdapter) adapter, extensions);
    }

    public SearchSdCard(ImportFileBaseAdapter adapter, String... extensions) {
        this(null, (BaseAdapter) adapter, extensions);
    }

    public SearchSdCard(String state, ImportFileBaseAdapter adapter, String... extensions) {
        this(state, (BaseAdapter) adapter, extensions);
    }

    private SearchSdCard(String state, BaseAdapter adapter, String[] extensions) {
        mAdapter = adapter;
        mExtensions = extensions;
        if (state != null) {
            try {
                JSONObject json = new JSONObject(state);
                mFinished = json.optBoolean(STATE_FINISHED);
                mFilesFound = json.optBoolean(STATE_FILES_FOUND);
                mFilePath = json.optString(STATE_FILE, null);
                JSONArray folders = json.optJSONArray(STATE_FOLDERS);
                if (folders != null) {
                    mFolders = new LinkedList<>();
                    for (int i = 0; i < folders.length(); i++) {
                        mFolders.add(folders.getString(i));
                    }
                }
            } catch (JSONException e) {
                // An unreadable state searches again from the start.
                LogUtil.logException(e);
            }
        }
    }

    public interface SearchFinished {
        void finished(boolean filesFound);

        void fileFound(int position);
    }

    public void addListener(SearchFinished listener) {
        mListeners.add(listener);
    }

    public void removeListener(SearchFinished listener) {
        mListeners.remove(listener);
    }

    /**
     * The file at this path is listed first and reported through fileFound.
     */
    public void findFile(String filePath) {
        mFilePath = filePath;
    }

    public boolean alreadyFinished() {
        return mFinished;
    }

    public boolean filesFound() {
        return mFilesFound;
    }

    /**
     * A file the caller added to the adapter itself counts as found.
     */
    public void fileAddedManually() {
        mFilesFound = true;
    }

    public String getState() {
        JSONObject json = new JSONObject();
        try {
            json.put(STATE_FINISHED, mFinished);
            json.put(STATE_FILES_FOUND, mFilesFound);
            if (mFilePath != null) {
                json.put(STATE_FILE, mFilePath);
            }
            if (mFolders != null) {
                JSONArray folders = new JSONArray();
                synchronized (mFolders) {
                    for (String folder : mFolders) {
                        folders.put(folder);
                    }
                }
                json.put(STATE_FOLDERS, folders);
            }
        } catch (JSONException e) {
            LogUtil.logException(e);
        }
        return json.toString();
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        if (mFilePath != null) {
            File file = new File(mFilePath);
            if (file.isFile()) {
                publishProgress(file);
            }
        }

        String appFolder = new File(Environment.getExternalStorageDirectory(),
                ImportExportSettings.BIZCAL_FOLDER_ON_SD_CARD).getAbsolutePath();
        if (mFolders == null) {
            mFolders = new LinkedList<>();
            mFolders.add(appFolder);
            mFolders.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        while (!isCancelled()) {
            String folderPath;
            synchronized (mFolders) {
                folderPath = mFolders.peek();
            }
            if (folderPath == null) {
                break;
            }

            File[] files = new File(folderPath).listFiles();
            ArrayList<String> subFolders = new ArrayList<>();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        // Hidden folders are left out, and the app folder is searched first
                        // already.
                        if (!file.getName().startsWith(".") && !file.getAbsolutePath().equals(appFolder)) {
                            subFolders.add(file.getAbsolutePath());
                        }
                    } else if (hasExtension(file.getName())) {
                        publishProgress(file);
                    }
                }
            }

            // A folder leaves the list only once it is searched, so a search cancelled in between
            // searches it again.
            synchronized (mFolders) {
                mFolders.poll();
                mFolders.addAll(subFolders);
            }
        }
        return mFilesFound;
    }

    private boolean hasExtension(String fileName) {
        for (String extension : mExtensions) {
            if (fileName.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onProgressUpdate(File... files) {
        for (File file : files) {
            int position;
            if (mAdapter instanceof FileBaseAdapter) {
                position = ((FileBaseAdapter) mAdapter).addItem(file);
            } else {
                position = ((ImportFileBaseAdapter) mAdapter).addItem(file);
            }
            if (position == -1) {
                continue;
            }
            mFilesFound = true;
            mAdapter.notifyDataSetChanged();

            if (mFilePath != null && new File(mFilePath).getAbsolutePath().equals(file.getAbsolutePath())) {
                for (SearchFinished listener : new ArrayList<>(mListeners)) {
                    listener.fileFound(position);
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Boolean filesFound) {
        mFinished = true;
        for (SearchFinished listener : new ArrayList<>(mListeners)) {
            listener.finished(mFilesFound);
        }
    }
}
