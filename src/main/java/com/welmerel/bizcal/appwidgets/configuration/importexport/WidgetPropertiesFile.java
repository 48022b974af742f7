package com.welmerel.bizcal.appwidgets.configuration.importexport;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.format.DateUtils;

import com.welmerel.bizcal.appwidgets.WidgetProperties;

/**
 * One widget settings file found on the storage: the properties it holds, the title the list
 * shows, its path, when it was last changed and the colour of its swatch.
 */
public class WidgetPropertiesFile implements Comparable<WidgetPropertiesFile> {

    private WidgetProperties mWidgetProperties;
    private String mTitle;
    private String mPath;
    private long mLastMod;
    private int mColor;

    public WidgetPropertiesFile(WidgetProperties widgetProperties, String title, String path, long lastMod, int color) {
        mWidgetProperties = widgetProperties;
        mTitle = title;
        mPath = path;
        mLastMod = lastMod;
        mColor = color;
    }

    public WidgetProperties getWidgetProperties() {
        return mWidgetProperties;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getPath() {
        return mPath;
    }

    public long getLastMod() {
        return mLastMod;
    }

    public String getLastModifiedAsString(Context context) {
        return DateUtils.formatDateTime(context, mLastMod, DateUtils.FORMAT_SHOW_DATE);
    }

    public int getColor() {
        return mColor;
    }

    /**
     * Orders by last modification, older files first.
     */
    @Override
    public int compareTo(@NonNull WidgetPropertiesFile other) {
        return Long.compare(mLastMod, other.mLastMod);
    }
}
