package com.welmerel.bizcal.ui.settings.importexport;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import java.io.Serializable;

/**
 * FileItem for holding name, date and path of a File.
 */
public class FileItem implements Serializable, Comparable<FileItem> {

	/**
	 * Keep this unchanged so serialized items still deserialize after the class changes.
	 */
	private static final long serialVersionUID = 7526472295622776147L;

	private String mName;
    private long mLastMod;
    private String mPath;

    /**
     * FileItem
     * @param name Name of File
     * @param lastMod Last Modification of File
     */
    public FileItem(String name, long lastMod) {
        // Leaves the path null, which getFilePath passes on.
        mName = name;
        mLastMod = lastMod;
    }

    /**
     * FileItem
     * @param name Name of File
     * @param lastMod Last Modification of File
     * @param path Path location of File
     */
    public FileItem(String name, long lastMod, String path) {
        mName = name;
        mLastMod = lastMod;
        mPath = path;
    }

    /**
     * Return name
     * @return Name of File
     */
    public String getName() {
        return mName;
    }

    /**
     * Return lastModification
     * @return Last Modification of File
     */
    public long lastModified() {
        return mLastMod;
    }

    /**
     * Return path
     * @return Path location of File
     */
    public String getPath() {
        return mPath;
    }

    /**
     * Format lastModification
     * @param context A Context.
     * @return Formatted date of Last Modification
     */
    public String lastModifiedAsString(Context context) {
        return DateUtils.formatDateTime(context, mLastMod, DateUtils.FORMAT_SHOW_DATE);
    }

    /**
     * Orders by last modification only, oldest first; equal times compare as 0 whatever the names.
     * Comparing instead of subtracting avoids overflow when narrowing the long difference to int.
     */
    @Override
    public int compareTo(@NonNull FileItem another) {
        if (another.lastModified() > mLastMod) {
            return -1;
        } else if (another.lastModified() < mLastMod) {
            return 1;
        } else {
            return 0;
        }
    }

}
