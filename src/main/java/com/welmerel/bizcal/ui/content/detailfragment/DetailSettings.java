/*
 * Snapshots detail-page display settings once from the app's settings and resources, so pages read
 * plain fields instead of querying a Context. It is Parcelable, and writeToParcel and the Parcel
 * constructor must keep the same field order.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.TimeZone;

public class DetailSettings implements Parcelable {

    boolean adjustTextColor;
    boolean alwaysBlackTextColor;
    boolean isDarkTheme;
    boolean dimmedColors;

    boolean showOverdueToday;
    int today;

    boolean hideCompletedTasks;
    boolean hideDeclinedEvents;

    boolean showEmoticon;
    int emoticonSize;
    int emoticonPadding;

    /**
     * Everything is read once here, so an existing instance does not see later changes to the
     * settings.
     */
    DetailSettings(Context context) {
        // Text colour setting 1 sets adjustTextColor and 2 sets alwaysBlackTextColor; any other
        // value leaves both false.
        adjustTextColor = Settings.Ui.getTextColor(context) == 1;
        alwaysBlackTextColor = Settings.Ui.getTextColor(context) == 2;
        isDarkTheme = ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(context));
        dimmedColors = SettingsHelper.UiCalendarColors.getCalendarColorTheme(context);

        showOverdueToday = Settings.Ui.getTasksShowOverdueToday(context);
        hideCompletedTasks = Settings.Ui.getTasksHideCompleted(context);
        hideDeclinedEvents = Settings.Ui.getHideDeclinedEvents(context);

        // today is a Julian day from a calendar in the local time zone and is only set when overdue
        // tasks show on today; otherwise it stays 0.
        if (showOverdueToday) {
            Calendar now = Calendar.getInstance(TimeZone.getDefault());
            today = DateTimeUtil.getJulianDay(now);
        }

        showEmoticon = Settings.UiEmoticons.getEmoticonsEnabled(context);
        // Dimension resources are truncated to whole pixels; both values stay 0 when emoticons are
        // off.
        if (showEmoticon) {
            emoticonSize = (int) context.getResources().getDimension(R.dimen.detail_emoticon_size);
            emoticonPadding = (int) context.getResources().getDimension(R.dimen.detail_emoticon_padding);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as single bytes, 1 or 0, and read back as true for any non-zero byte;
     * all eleven values go out in declaration order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.adjustTextColor ? (byte) 1 : (byte) 0);
        dest.writeByte(this.alwaysBlackTextColor ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isDarkTheme ? (byte) 1 : (byte) 0);
        dest.writeByte(this.dimmedColors ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showOverdueToday ? (byte) 1 : (byte) 0);
        dest.writeInt(this.today);
        dest.writeByte(this.hideCompletedTasks ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hideDeclinedEvents ? (byte) 1 : (byte) 0);
        dest.writeByte(this.showEmoticon ? (byte) 1 : (byte) 0);
        dest.writeInt(this.emoticonSize);
        dest.writeInt(this.emoticonPadding);
    }

    /**
     * Reads must follow writeToParcel's order exactly, or every later value shifts into the wrong
     * field.
     */
    DetailSettings(Parcel in) {
        this.adjustTextColor = in.readByte() != 0;
        this.alwaysBlackTextColor = in.readByte() != 0;
        this.isDarkTheme = in.readByte() != 0;
        this.dimmedColors = in.readByte() != 0;
        this.showOverdueToday = in.readByte() != 0;
        this.today = in.readInt();
        this.hideCompletedTasks = in.readByte() != 0;
        this.hideDeclinedEvents = in.readByte() != 0;
        this.showEmoticon = in.readByte() != 0;
        this.emoticonSize = in.readInt();
        this.emoticonPadding = in.readInt();
    }

    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<DetailSettings> CREATOR = new Parcelable.Creator<DetailSettings>() {
        public DetailSettings createFromParcel(Parcel source) {
            return new DetailSettings(source);
        }

        public DetailSettings[] newArray(int size) {
            return new DetailSettings[size];
        }
    };
}
