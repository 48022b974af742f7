/*
 * Builds the RemoteViews for a day-style home screen widget on top of the week widget, adding a
 * sidebar with weather, a task list and birthday badges. updateDayProWidget picks a layout by list
 * size and lets updateWeekWidget fill the calendar part. It then shows or hides each sidebar
 * section and finally pushes the views to AppWidgetManager. Weather goes through loadWeather,
 * which refreshes the stored location and forecast in AsyncTasks when they are stale, and always
 * ends in updateWeather, showDummyWeather or showWeatherError writing into the shared mViews.
 * Birthday badges are child RemoteViews added to two rows by showBirthdays and initBirthdayViews.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.welmerel.Weather;
import com.welmerel.WeatherResponse;
import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.settings.DayPreferences;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.util.WeatherUtil;
import com.dftsoft.fopz.app.R;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

/**
 * One instance renders one widget id. Fields set during updateDayProWidget are read by the weather
 * and birthday methods, and by AsyncTask callbacks that can finish after that call has returned.
 */
public class WidgetProviderUtilDayPro extends WidgetProviderUtilWeek {

    private boolean mScreenshotMode;
    /**
     * Text sizes in pixels from dimension resources; the small and tiny sizes also size the rain
     * icon.
     */
    private int mTextSizeSmall;
    private int mTextSizeTiny;
    /**
     * The same sizes converted to scaled pixels for setTextSize, e.g. 24 px at a scaledDensity of
     * 2.0 gives 12.
     */
    private int mTextSizeSmallSp;
    private int mTextSizeTinySp;
    /**
     * Temperature text size in scaled pixels; list size 25 uses 70% of it.
     */
    private int mFontSizeTemperature;

    /**
     * Sidebar text tones: the configured color, then its alpha halved, then halved again, all set
     * once per update.
     */
    private int mFontColorSidebarText;
    private int mFontColorSidebarText2nd;
    private int mFontColorSidebarText3rd;

    /**
     * Current conditions and daily forecast, from the preference cache or the network; a null in
     * either field sends updateWeather to the error state.
     */
    private Weather mCurrentWeather;
    /**
     * Daily forecast indexed by day offset from today; it has eight entries when filled from a
     * response.
     */
    private Weather[] mWeather;

    /**
     * Decoded once per update and reused for every badge that has no contact photo.
     */
    private Bitmap mBitmapBirthdayAnon;

    // sort birthdays: 1. contacts photo, 2. no contacts photo, then by name
    private static final Comparator<BaseItem> BIRTHDAY_COMPARATOR = new Comparator<BaseItem>() {
        @Override
        public int compare(BaseItem o1, BaseItem o2) {
            // Only two Birthday items are ordered; any pair involving another item type compares
            // as equal.
            if (o1 instanceof Birthday && o2 instanceof Birthday) {
                // Having a photo means a linked contact with a non-null thumbnail URI, and the
                // item with a photo sorts first, e.g. a photo-less entry named A still comes after
                // one with a photo named Z.
                if (o1.getLinkedContact() != null && o1.getLinkedContact().getPhotoThumbUri() != null
                        && (o2.getLinkedContact() == null || o2.getLinkedContact().getPhotoThumbUri() == null)) {
                    return -1;
                } else if (o2.getLinkedContact() != null && o2.getLinkedContact().getPhotoThumbUri() != null
                        && (o1.getLinkedContact() == null || o1.getLinkedContact().getPhotoThumbUri() == null)) {
                    return 1;
                } else {
                    // Both or neither have photos, so names decide with String.compareTo, which is
                    // case-sensitive.
                    return ((Birthday) o1).name.compareTo(((Birthday) o2).name);
                }
            }
            return 0;
        }
    };

    /**
     * Year read from mCalendar on each update and used for the age shown on badges.
     */
    private int mCurrentYear;
    /**
     * Permission results are cached per update so the weather and badge code read them without
     * checking again.
     */
    private boolean mHasContactsPermission;
    private boolean mHasLocationPermission;

    /**
     * Passes everything to the week helper; the day-specific fields are filled in by
     * updateDayProWidget, not here.
     */
    public WidgetProviderUtilDayPro(Context context, int appWidgetId, int widgetType, long forceRefreshRetryJulianDay, boolean minimum, boolean withBg, boolean showPreviewVersion) {
        super(context, appWidgetId, widgetType, forceRefreshRetryJulianDay, minimum, withBg, showPreviewVersion);
    }

    /**
     * Builds a fresh helper and renders the widget. When updateWithoutSidebarSmall is set it
     * renders once without the sidebar and then again with it; both calls push to the same widget
     * id, so the sidebar version is pushed last.
     */
    public static void createDayProWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, int widgetType, long forceRefreshRetryJulianDay, boolean minimum, boolean launchIntent, boolean withBg,
                                        boolean showPreviewVersion, boolean shownNow, boolean updateWithoutSidebarSmall) {
        WidgetProviderUtilDayPro helper = new WidgetProviderUtilDayPro(context, appWidgetId, widgetType, forceRefreshRetryJulianDay, minimum, withBg, showPreviewVersion);

        //without sidebar
        if (updateWithoutSidebarSmall) {
            helper.updateDayProWidget(appWidgetManager, null, launchIntent, true, 0, 0, shownNow, true);
        }
        helper.updateDayProWidget(appWidgetManager, null, launchIntent, true, 0, 0, shownNow, false);
    }

    /**
     * Renders the whole widget into mViews and returns it. updateWeekWidget has to run first,
     * because it creates mViews. After it, the method reads the fields mWidgetProperties,
     * mCalendar, mJulianToday and mJulianFirstDay rather than the parameter. The sidebar is then
     * configured, and the views are pushed to the widget only outside preview mode.
     */
    public RemoteViews updateDayProWidget(AppWidgetManager appWidgetManager, WidgetProperties widgetProperties, boolean launchIntent, boolean updateViews, int headerFlags, int yearOffset, boolean shownNow, boolean withoutSidebar) {
        // Without passed-in properties the stored preferences for this widget id are loaded.
        if (widgetProperties == null) {
            widgetProperties = SettingsHelper.Widget.getWidgetPreferences(mContext, mAppWidgetId);
        }

        int xml;

        // List size picks the layout variant. 25, 40 and 50 each have their own layout, while any
        // other value, or missing properties, falls back to the 33 layout.
        if (widgetProperties != null) {
            int listSize = widgetProperties.getDayProListSize();

            if (listSize == 25) {
                xml = R.layout.appwidget_layout_daypro_25;
            } else if (listSize == 40) {
                xml = R.layout.appwidget_layout_daypro_40;
            } else if (listSize == 50) {
                xml = R.layout.appwidget_layout_daypro_50;
            } else {
                xml = R.layout.appwidget_layout_daypro_33;
            }
        } else {
            xml = R.layout.appwidget_layout_daypro_33;
        }

        mViews = updateWeekWidget(appWidgetManager, widgetProperties, xml, launchIntent, updateViews, headerFlags, yearOffset, withoutSidebar);

        // Checked on every update so that a permission granted or revoked since the last render
        // takes effect.
        mHasLocationPermission = PermissionGroupHelper.hasLocationPermission(mContext);
        mHasContactsPermission = PermissionGroupHelper.hasContactsPermission(mContext);

        // Falls back to the current time when the week update left no calendar.
        if (mCalendar == null) {
            mCalendar = Calendar.getInstance();
        }
        mCurrentYear = mCalendar.get(Calendar.YEAR);

        if (mWidgetProperties != null && mViews != null) {
            // Birthday columns default to 2. Only when content is shrunk outside preview can the
            // widget's current minimum width raise that number.
            int columnBirthday = 2;

            if (!mShowPreviewVersion) {
                if (mWidgetProperties.isShrinkContent()) {
                    Bundle options = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
                    if (options != null) {

                        // Width thresholds come from integer resources and are tested from widest
                        // down, e.g. a width at or above the big value but below the very big one
                        // gives 3 columns.
                        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);

                        if (minWidth >= mResources.getInteger(R.integer.appwidget_daypro_width_veryextrabig)) {
                            columnBirthday = 5;
                        } else if (minWidth >= mResources.getInteger(R.integer.appwidget_daypro_width_verybig)) {
                            columnBirthday = 4;
                        } else if (minWidth >= mResources.getInteger(R.integer.appwidget_daypro_width_big)) {
                            columnBirthday = 3;
                        } else {
                            columnBirthday = 2;
                        }
                    }
                }
            }

            // Without the pro feature a banner is shown and wired through callProUtilIntent. The
            // small preview uses its own text view, so only one of the two texts is visible.
            if (!mIsProFeatureEnabled) {
                callProUtilIntent(R.id.appwidget_layout_daypro_protext);
                mViews.setViewVisibility(R.id.appwidget_layout_daypro_protext, View.VISIBLE);
                if (mShowPreviewVersion && mShowSmallVersion) {
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_protext_txt, View.GONE);
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_protext_txt_preview, View.VISIBLE);
                } else {
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_protext_txt, View.VISIBLE);
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_protext_txt_preview, View.GONE);
                }
            } else {
                mViews.setViewVisibility(R.id.appwidget_layout_daypro_protext, View.GONE);
            }

            // Decoded here, before showBirthdays runs, because initBirthdayViews reads it for
            // badges without photos.
            mBitmapBirthdayAnon = BitmapFactory.decodeResource(mResources, R.drawable.ic_contact_picture);
            // Weather covers today through today+7 inclusive, which matches the eight-entry
            // forecast array.
            long endJulian = mJulianToday + 7;

            mScreenshotMode = SettingsHelper.Debug.getScreenshotMode(mContext);

            mViews.setInt(R.id.day_weather, "setBackgroundColor", mWidgetProperties.getColorBackgroundDayProSidebar());
            mViews.setInt(R.id.appwidget_layout_daypro_tasks, "setBackgroundColor", mWidgetProperties.getColorBackgroundDayProSidebar());
            mViews.setInt(R.id.appwidget_layout_daypro_birthday_badges, "setBackgroundColor", mWidgetProperties.getColorBackgroundDayProSidebar());
            mViews.setInt(R.id.appwidget_layout_daypro_sidecolumn_divider_1, "setBackgroundColor", mWidgetProperties.getColorDivider());
            mViews.setInt(R.id.appwidget_layout_daypro_sidecolumn_divider_2, "setBackgroundColor", mWidgetProperties.getColorDivider());

            // getDimension returns pixels; the cast to int drops any fraction.
            mTextSizeSmall = (int) mResources.getDimension(R.dimen.appwidget_textsize_daypro_small);
            mTextSizeTiny = (int) mResources.getDimension(R.dimen.appwidget_textsize_daypro_tiny);
            // Converted back to sp because setTextSize through setFloat takes a value in sp units.
            mTextSizeSmallSp = (int) (mTextSizeSmall / mResources.getDisplayMetrics().scaledDensity);
            mTextSizeTinySp = (int) (mTextSizeTiny / mResources.getDisplayMetrics().scaledDensity);

            mFontSizeTemperature = (int) (mResources.getDimension(R.dimen.week_weather_today_temp_size_widget) / mResources.getDisplayMetrics().scaledDensity);

            // Headlines keep their color at 70% of the configured alpha, e.g. 255 becomes 178.
            int tempFontColorHeadlines = mWidgetProperties.getColorDayProHeadlines();
            tempFontColorHeadlines = Color.argb((int) (Color.alpha(tempFontColorHeadlines) * 0.7f), Color.red(tempFontColorHeadlines), Color.green(tempFontColorHeadlines), Color.blue(tempFontColorHeadlines));
            mFontColorSidebarText = mWidgetProperties.getColorDayProText();
            // The second and third tones each halve the alpha of the previous one, e.g. 255 gives
            // 127 and then 63.
            mFontColorSidebarText2nd = Color.argb((int) (Color.alpha(mFontColorSidebarText) * 0.5f), Color.red(mFontColorSidebarText), Color.green(mFontColorSidebarText), Color.blue(mFontColorSidebarText));
            mFontColorSidebarText3rd = Color.argb((int) (Color.alpha(mFontColorSidebarText2nd) * 0.5f), Color.red(mFontColorSidebarText2nd), Color.green(mFontColorSidebarText2nd), Color.blue(mFontColorSidebarText2nd));

            mViews.setInt(R.id.day_tasks_title, "setTextColor", tempFontColorHeadlines);
            mViews.setInt(R.id.day_birthdays_title, "setTextColor", tempFontColorHeadlines);

            // Tints the add icon with the faded headline color; a null bitmap leaves the layout's
            // own image.
            Bitmap placeholder = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_add_18dp), tempFontColorHeadlines, 0, 0);
            if (placeholder != null) {
                mViews.setImageViewBitmap(R.id.day_tasks_title_add, placeholder);
            }

            // Click targets are wired only for the live pro widget. Each PendingIntent takes a new
            // request code so that FLAG_UPDATE_CURRENT does not make them replace one another's
            // extras.
            if (!mShowPreviewVersion && mIsProFeatureEnabled) {
                long datetime = getStartTimeForAddNewEvent();

                Intent addIntent = IntentUtil.getIntentEditViewAndCloseMain(mContext, 34672342, null, datetime, false);
                PendingIntent addPendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, addIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mViews.setOnClickPendingIntent(R.id.day_tasks_title_add_layout, addPendingIntent);

                Intent birthdaysIntent = IntentUtil.getIntentAppView(9, datetime);
                PendingIntent birthdaysPendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, birthdaysIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mViews.setOnClickPendingIntent(R.id.day_birthdays_title, birthdaysPendingIntent);


                Intent gridIntent = IntentUtil.getIntentAppView(3, datetime);
                PendingIntent gridPendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, gridIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mViews.setOnClickPendingIntent(R.id.appwidget_layout_grid_canvas, gridPendingIntent);
            }

            // The whole sidebar hides when all three sections are off or the caller asked for the
            // variant without it. In that case weather, tasks and birthdays are not prepared at
            // all.
            if ((!mWidgetProperties.isDayproShowWeather() && !mWidgetProperties.isDayproShowTasks() && !mWidgetProperties.isDayproShowBirthdays()) || withoutSidebar) {
                mViews.setViewVisibility(R.id.appwidget_layout_daypro_sidecolumn, View.GONE);
                mViews.setViewVisibility(R.id.appwidget_layout_daypro_sidecolumn_divider_1, View.GONE);
            } else {
                mViews.setViewVisibility(R.id.appwidget_layout_daypro_sidecolumn, View.VISIBLE);
                mViews.setViewVisibility(R.id.appwidget_layout_daypro_sidecolumn_divider_1, View.VISIBLE);

                // Weather shows only on non-mini widgets whose first shown day lies in the
                // eight-day window. For example, a first day of today+3 qualifies, while today+8
                // or any past day hides the section.
                if (!mMini && mWidgetProperties.isDayproShowWeather() && mJulianFirstDay >= mJulianToday && mJulianFirstDay <= endJulian) {
                    mViews.setViewVisibility(R.id.day_weather, View.VISIBLE);
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_sidecolumn_divider_2, View.VISIBLE);

                    // Colors are set before loadWeather so that views filled later, including by
                    // async callbacks, already use them.
                    mViews.setInt(R.id.day_weather_today_temperature, "setTextColor", mFontColorSidebarText);
                    mViews.setInt(R.id.day_weather_today_rain, "setTextColor", mFontColorSidebarText2nd);
                    mViews.setInt(R.id.day_weather_today_minmax, "setTextColor", mFontColorSidebarText2nd);
                    mViews.setInt(R.id.day_weather_forecast_rain, "setTextColor", mFontColorSidebarText2nd);
                    mViews.setInt(R.id.day_weather_forecast_temperature, "setTextColor", mFontColorSidebarText);
                    mViews.setInt(R.id.day_weather_city, "setTextColor", tempFontColorHeadlines);
                    mViews.setInt(R.id.day_weather_empty_text, "setTextColor", mFontColorSidebarText2nd);
                    mViews.setInt(R.id.day_weather_powered, "setTextColor", mFontColorSidebarText3rd);

                    // May finish synchronously or start AsyncTasks that change mViews and push it
                    // later.
                    loadWeather();
                } else {
                    mViews.setViewVisibility(R.id.day_weather, View.GONE);
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_sidecolumn_divider_2, View.GONE);
                }

                // Tasks come from a collection list. The empty layout and its click are set even
                // in preview, but the adapter service intent needs the live pro widget.
                if (mWidgetProperties.isDayproShowTasks()) {
                    mViews.setViewVisibility(R.id.day_tasks_title_add_layout, View.VISIBLE);
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_tasks_empty, View.VISIBLE);
                    mViews.setViewVisibility(R.id.appwidget_layout_list, View.VISIBLE);

                    // Right-to-left layouts get the emoticon padding on the list's right side.
                    if (mRightToLeftLayout) {
                        mViews.setViewPadding(R.id.appwidget_layout_list, 0, 0, Math.round(mContext.getResources().getDimension(R.dimen.agenda_emoticon_padding)), 0);
                    }

                    if (!mShowPreviewVersion && mIsProFeatureEnabled) {
                        initFillInIntent();
                        initWidgetServiceIntent(mJulianFirstDay, mShownNowInMillis, shownNow);
                    }

                    initEmptyLayout();
                } else {
                    mViews.setViewVisibility(R.id.day_tasks_title_add_layout, View.GONE);
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_tasks_empty, View.GONE);
                    mViews.setViewVisibility(R.id.appwidget_layout_list, View.GONE);
                }


                // Badges need the setting, at least one birthday and a non-mini widget; the list
                // is sorted in place before it is drawn.
                if (mWidgetProperties.isDayproShowBirthdays() && mBirthdays != null && mBirthdays.size() > 0 && !mMini) {
                    Collections.sort(mBirthdays, BIRTHDAY_COMPARATOR);

                    // Small widgets get a single badge row.
                    int rows = mSmall ? 1 : 2;

                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_birthday_badges, View.VISIBLE);

                    showBirthdays(rows, columnBirthday);
                } else {
                    mViews.setViewVisibility(R.id.appwidget_layout_daypro_birthday_badges, View.GONE);
                }
            }

            // A preview render only returns the views; the live widget gets them pushed here.
            if (!mShowPreviewVersion) {
                if (appWidgetManager == null) {
                    appWidgetManager = AppWidgetManager.getInstance(mContext);
                }
                appWidgetManager.updateAppWidget(mAppWidgetId, mViews);
            }

            // Tells the list collection to reload from its service, so task changes appear after
            // each update.
            if (mWidgetProperties.isDayproShowTasks()) {
                appWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.appwidget_layout_list);
            }
        }

        return mViews;
    }


    /**
     * Replaces the week helper's empty state for the task list. The text and illustration use the
     * faded sidebar tones, the message differs between today and other days, and the empty view
     * opens the app when tapped.
     */
    @Override
    protected void initEmptyLayout() {
        mViews.setInt(R.id.appwidget_layout_daypro_tasks_empty_text, "setTextColor", mFontColorSidebarText2nd);
        mViews.setTextViewText(R.id.appwidget_layout_daypro_tasks_empty_text, mContext.getString(((mJulianFirstDay == mJulianToday) ? R.string.day_tasks_empty : R.string.day_tasks_empty_other_day)));

        Bitmap placeholder = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ill_empty_smile_alpha), mFontColorSidebarText3rd, 0, 0);
        if (placeholder != null) {
            mViews.setImageViewBitmap(R.id.appwidget_layout_daypro_tasks_empty_icon, placeholder);
        }

        // setEmptyView makes the launcher show the empty layout whenever the list adapter reports
        // no items.
        mViews.setEmptyView(R.id.appwidget_layout_list, R.id.appwidget_layout_daypro_tasks_empty);

        Intent intent = IntentUtil.getIntentAppView(6, 0L);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mViews.setOnClickPendingIntent(R.id.appwidget_layout_daypro_tasks_empty, pendingIntent);
    }

    /**
     * Chooses the weather source. Without pro, fixed values are shown. Otherwise a stored location
     * at least one hour old (3,600,000 ms) is refreshed when the device is online or no location
     * was ever stored (time 0). A typed location takes precedence over the device position, and
     * with neither a typed location nor permission the error state is shown. A recent location
     * goes straight to loadWeatherForLocation with the stored name and coordinates.
     */
    private void loadWeather() {
        if (!mIsProFeatureEnabled) {
            showDummyWeather();
        } else if (SettingsHelper.Weather.getLastLocationTime(mContext) <= (System.currentTimeMillis() - (60 * 60 * 1000))
                && (Util.isDeviceOnline(mContext) || SettingsHelper.Weather.getLastLocationTime(mContext) == 0)) {
            // A non-empty stored string means the user typed a location.
            if (!"".equals(Settings.Day.getDayWeatherLocation(mContext))) {
                loadManuallyEnteredWeatherLocation();
            } else if (mHasLocationPermission) {
                loadWeatherLocation();
            } else {
                showWeatherError();
            }
        } else {
            loadWeatherForLocation(SettingsHelper.Weather.getLastLocationName(mContext), SettingsHelper.Weather.getLastLocationLatLong(mContext), false);
        }
    }

    private void loadWeatherLocation() {
        // Re-checks the one-hour age and connectivity; when either check fails, the method returns
        // without touching the views.
        if (SettingsHelper.Weather.getLastLocationTime(mContext) <= (System.currentTimeMillis() - (60 * 60 * 1000)) && Util.isDeviceOnline(mContext)) {
            new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                    // Only the cached network fix is read and no new location request is made, so
                    // a device without one yields null and the location is reset.
                    Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (location == null) {
                        return null;
                    } else {
                        try {
                            // Geocoding failures arrive as IOException and are treated like a
                            // missing location.
                            return Util.getNameAndLatLongFromLocation(location, mContext);
                        } catch (IOException e) {
                            return null;
                        }
                    }
                }

                @Override
                protected void onPostExecute(String[] result) {
                    // Runs on the main thread; index 0 is the name and index 1 the coordinate
                    // string, in the order saveLocation takes them.
                    if (result != null) {
                        saveLocation(result[0], result[1]);
                    } else {
                        resetLocation();
                    }
                }
            }.execute();
        }
    }

    /**
     * Same flow as loadWeatherLocation, but it geocodes the typed location string instead of
     * reading the device position.
     */
    private void loadManuallyEnteredWeatherLocation() {
        if (SettingsHelper.Weather.getLastLocationTime(mContext) <= (System.currentTimeMillis() - (60 * 60 * 1000)) && Util.isDeviceOnline(mContext)) {
            new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    try {
                        return Util.getNameAndLatLongFromLocationString(Settings.Day.getDayWeatherLocation(mContext), mContext);
                    } catch (IOException e) {
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(String[] result) {
                    if (result != null) {
                        saveLocation(result[0], result[1]);
                    } else {
                        resetLocation();
                    }
                }
            }.execute();
        }
    }

    /**
     * Stores the resolved location and passes it on. The boolean returned by
     * WeatherUtil.saveLocation becomes the reset flag, and true makes loadWeatherForLocation skip
     * the cache and query the network.
     */
    private void saveLocation(String name, String latLong) {
        loadWeatherForLocation(name, latLong, WeatherUtil.saveLocation(mContext, name, latLong));
    }

    /**
     * Clears the stored location and drops the weather, which shows the error state in mViews; it
     * does not push the views itself.
     */
    private void resetLocation() {
        WeatherUtil.resetLocation(mContext);
        resetWeather();
    }

    /**
     * Uses the cached forecast unless reset is set or the cache is stale, otherwise queries the
     * network in an AsyncTask. The cache counts as fresh when it was loaded under an hour ago on
     * the same day, or, while offline, under 24 hours (86,400,000 ms) ago on the same day. For
     * example, weather loaded five hours ago is reused offline but queried again online.
     */
    private void loadWeatherForLocation(final String name, final String latLong, boolean reset) {
        if (!reset && ((SettingsHelper.Weather.getLastWeatherTime(mContext) > (System.currentTimeMillis() - (60 * 60 * 1000)) && !WeatherUtil.dayChangedSinceWeatherLoaded(mContext))
                || (!Util.isDeviceOnline(mContext) && SettingsHelper.Weather.getLastWeatherTime(mContext) > (System.currentTimeMillis() - (24 * 60 * 60 * 1000)) && !WeatherUtil.dayChangedSinceWeatherLoaded(mContext)))) {
            //no refresh necessary
            mCurrentWeather = WeatherUtil.getLastCurrentWeather(mContext);
            mWeather = WeatherUtil.getLastForecastWeather(mContext);

            // When reached directly from loadWeather, this fills mViews before updateDayProWidget
            // pushes it.
            updateWeather(name, latLong);
        } else if (mContext != null) {
            new AsyncTask<Void, Void, WeatherResponse>() {
                @Override
                protected WeatherResponse doInBackground(Void... params) {
                    // Runs off the main thread; a null response means the query failed.
                    return WeatherUtil.queryWeatherResponse(mContext, latLong);
                }

                @Override
                protected void onPostExecute(WeatherResponse response) {

                    // The manager field may be unset when the callback runs, so it is fetched
                    // here; preview mode never pushes.
                    if (mAppWidgetManager == null && !mShowPreviewVersion) {
                        mAppWidgetManager = AppWidgetManager.getInstance(mContext);
                    }

                    // On failure the error state is written and pushed, because the callback
                    // finishes apart from updateDayProWidget's own push.
                    if (response == null) {
                        resetWeather();
                        if (!mShowPreviewVersion) {
                            mAppWidgetManager.updateAppWidget(mAppWidgetId, mViews);
                        }
                        return;
                    }

                    // These current conditions later overwrite the condition and temperature of
                    // today's daily entry in updateWeather.
                    mCurrentWeather = response.getCurrently();

                    // Exactly 8 daily entries are kept, matching the today-to-today+7 range. A
                    // response with fewer entries makes arraycopy throw, the weather is reset, and
                    // this path pushes the views with the error state.
                    Weather[] weather = new Weather[8];
                    try {
                        System.arraycopy(response.getDaily().getData().toArray(new Weather[response.getDaily().getData().size()]), 0, weather, 0, weather.length);
                    } catch (Exception e) {
                        resetWeather();
                        if (!mShowPreviewVersion) {
                            mAppWidgetManager.updateAppWidget(mAppWidgetId, mViews);
                        }
                        return;
                    }
                    mWeather = weather;

                    // The JSON and timestamp stored here are what the fresh-cache branch above
                    // reads back on later updates.
                    SettingsHelper.Weather.setLastCurrentWeather(mContext, new Gson().toJson(mCurrentWeather));
                    SettingsHelper.Weather.setLastForecastWeather(mContext, new Gson().toJson(mWeather));
                    SettingsHelper.Weather.setLastWeatherTime(mContext, System.currentTimeMillis());

                    updateWeather(name, latLong);
                    if (!mShowPreviewVersion) {
                        mAppWidgetManager.updateAppWidget(mAppWidgetId, mViews);
                    }
                }
            }.execute();
        }
    }

    /**
     * Clearing both fields sends updateWeather into showWeatherError.
     */
    private void resetWeather() {
        mCurrentWeather = null;
        mWeather = null;
        updateWeather(null, null);
    }

    /**
     * Fills the weather section for mJulianFirstDay. Today uses the today layout with current
     * temperature, rain and min-max, while other days use the forecast layout with min-max and
     * rain. Missing weather or an unusable day entry falls back to showWeatherError.
     */
    private void updateWeather(String name, String latLong) {
        boolean today = mJulianFirstDay == mJulianToday;

        if (mCurrentWeather == null || mWeather == null) {
            showWeatherError();
        } else {
            // Offset of the shown day from today, e.g. a first day of today+2 reads mWeather[2];
            // loadWeather runs only for offsets 0 to 7.
            int index = mJulianFirstDay - mJulianToday;
            Weather weatherDay = mWeather[index];
            // A day entry is usable when, for today, it has a condition or a temperature, or, for
            // another day, it has a condition, a minimum or a maximum.
            if (weatherDay == null || (today && weatherDay.getCondition() == null && weatherDay.getTemp() == null) || (!today && weatherDay.getCondition() == null && weatherDay.getMinTemp() == null && weatherDay.getMaxTemp() == null)) {
                showWeatherError();
            } else {
                // Today's entry takes the current condition and temperature; this changes the
                // array element itself.
                if (today) {
                    weatherDay.setCondition(mCurrentWeather.getCondition());
                    weatherDay.setTemp(mCurrentWeather.getTemp());
                }

                String currentTemp = null;
                String forecastTemp = null;
                String rain = null;
                final String degreeChar = "\u00B0";

                Bitmap placeholder = BitmapFactory.decodeResource(mResources, WeatherUtil.getWeatherResource(weatherDay.getCondition(), !today));

                // Temperatures are rounded to whole degrees in the default locale, e.g. 21.6 gives
                // 22°. Without pro, fixed literal values are shown instead of the weather values.
                if (weatherDay.getTemp() != null) {
                    if (!mIsProFeatureEnabled) {
                        currentTemp = String.format(Locale.getDefault(), "%.0f" + degreeChar, 32.0f);
                    } else {
                        currentTemp = String.format(Locale.getDefault(), "%.0f" + degreeChar, mCurrentWeather.getTemp());
                    }
                }

                if (weatherDay.getMinTemp() != null && weatherDay.getMaxTemp() != null) {
                    if (!mIsProFeatureEnabled) {
                        forecastTemp = String.format(Locale.getDefault(), "%.0f" + degreeChar + " - %.0f" + degreeChar, 28.0f, 36.0f);
                    } else {
                        forecastTemp = String.format(Locale.getDefault(), "%.0f" + degreeChar + " - %.0f" + degreeChar, weatherDay.getMinTemp(), weatherDay.getMaxTemp());
                    }
                }

                // Only when coordinates are known does a tap open the weather intent; otherwise
                // any earlier click target stays.
                if (!mShowPreviewVersion && mIsProFeatureEnabled && latLong != null) {
                    Intent intent = IntentUtil.getIntentWeather(latLong);
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mViews.setOnClickPendingIntent(R.id.day_weather_click, pendingIntent);
                }


                // Probability is a fraction, e.g. 0.35 formats as " 35%" with a leading space.
                if (weatherDay.getRainProbability() != null) {
                    rain = String.format(Locale.getDefault(), " %.0f%%", weatherDay.getRainProbability() * 100);
                }

                // The rain icon is 1.2 times the text size in pixels, using the tiny size for list
                // sizes 25 and 33, e.g. 20 px text gives a 24 px icon.
                int textsize = mTextSizeSmall;
                int rainIndicatorSize;

                if (mWidgetProperties.getDayProListSize() == 25 || mWidgetProperties.getDayProListSize() == 33) {
                    textsize = mTextSizeTiny;
                }

                rainIndicatorSize = (int) (1.2f * textsize);

                Bitmap rainIndicator = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_appwidget_umbrella_light), mFontColorSidebarText2nd, rainIndicatorSize, rainIndicatorSize);

                int todayVisibility;
                int forecastVisibility;

                // The forecast layout serves other days, and also the small preview even when the
                // day is today.
                if (!today || (mShowPreviewVersion && mShowSmallVersion)) {
                    if (placeholder != null) {
                        mViews.setImageViewBitmap(R.id.day_weather_forecast_icon, placeholder);
                        mViews.setImageViewBitmap(R.id.day_weather_forecast_icon_small, placeholder);
                    }

                    mViews.setTextViewText(R.id.day_weather_forecast_rain, rain);

                    if (rainIndicator != null) {
                        mViews.setImageViewBitmap(R.id.day_weather_forecast_rain_icon, rainIndicator);
                    }

                    mViews.setTextViewText(R.id.day_weather_forecast_temperature, forecastTemp);

                    todayVisibility = View.GONE;
                    forecastVisibility = View.VISIBLE;

                    mViews.setViewVisibility(R.id.day_weather_today_layout, View.GONE);
                    mViews.setViewVisibility(R.id.day_weather_forecast_layout, View.VISIBLE);
                } else {
                    if (!mIsProFeatureEnabled) {
                        placeholder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ill_weather_clear_day);
                        if (placeholder != null) {
                            mViews.setImageViewBitmap(R.id.day_weather_today_icon, placeholder);
                            mViews.setImageViewBitmap(R.id.day_weather_today_icon_small, placeholder);
                        }
                    } else {
                        if (placeholder != null) {
                            mViews.setImageViewBitmap(R.id.day_weather_today_icon, placeholder);
                            mViews.setImageViewBitmap(R.id.day_weather_today_icon_small, placeholder);
                        }
                    }

                    mViews.setTextViewText(R.id.day_weather_today_temperature, currentTemp);

                    if (rainIndicator != null) {
                        mViews.setImageViewBitmap(R.id.day_weather_today_rain_icon, rainIndicator);
                    }

                    mViews.setTextViewText(R.id.day_weather_today_rain, rain);
                    mViews.setTextViewText(R.id.day_weather_today_minmax, forecastTemp);

                    todayVisibility = View.VISIBLE;
                    forecastVisibility = View.GONE;

                    mViews.setViewVisibility(R.id.day_weather_today_layout, View.VISIBLE);
                    mViews.setViewVisibility(R.id.day_weather_forecast_layout, View.GONE);
                }

                // Without pro the city label is a fixed string. Right-to-left layouts prefix
                // U+200F so the name runs right to left.
                if (!mIsProFeatureEnabled) {
                    mViews.setTextViewText(R.id.day_weather_city, mContext.getString(R.string.widget_label_city));

                } else {
                    mViews.setTextViewText(R.id.day_weather_city, mRightToLeftLayout ? "\u200F" + name : name);
                }

                // List size 25 shrinks the temperature to 70% and swaps in the small icons. Size
                // 33 keeps the large icons with tiny rain and min-max text, and other sizes use
                // the small text size.
                if (mWidgetProperties.getDayProListSize() == 25) {
                    mViews.setFloat(R.id.day_weather_today_rain, "setTextSize", mTextSizeTinySp);
                    mViews.setFloat(R.id.day_weather_today_minmax, "setTextSize", mTextSizeTinySp);
                    mViews.setFloat(R.id.day_weather_forecast_rain, "setTextSize", mTextSizeTinySp);
                    mViews.setFloat(R.id.day_weather_today_temperature, "setTextSize", mFontSizeTemperature * 0.7f);

                    mViews.setViewVisibility(R.id.day_weather_today_icon, View.GONE);
                    mViews.setViewVisibility(R.id.day_weather_today_icon_small, todayVisibility);

                    mViews.setViewVisibility(R.id.day_weather_forecast_icon, View.GONE);
                    mViews.setViewVisibility(R.id.day_weather_forecast_icon_small, forecastVisibility);
                } else {
                    if (mWidgetProperties.getDayProListSize() == 33) {
                        mViews.setFloat(R.id.day_weather_today_rain, "setTextSize", mTextSizeTinySp);
                        mViews.setFloat(R.id.day_weather_today_minmax, "setTextSize", mTextSizeTinySp);
                        mViews.setFloat(R.id.day_weather_forecast_rain, "setTextSize", mTextSizeTinySp);
                    } else {
                        mViews.setFloat(R.id.day_weather_today_rain, "setTextSize", mTextSizeSmallSp);
                        mViews.setFloat(R.id.day_weather_today_minmax, "setTextSize", mTextSizeSmallSp);
                        mViews.setFloat(R.id.day_weather_forecast_rain, "setTextSize", mTextSizeSmallSp);
                    }

                    mViews.setFloat(R.id.day_weather_today_temperature, "setTextSize", mFontSizeTemperature);

                    mViews.setViewVisibility(R.id.day_weather_today_icon, todayVisibility);
                    mViews.setViewVisibility(R.id.day_weather_today_icon_small, View.GONE);

                    mViews.setViewVisibility(R.id.day_weather_forecast_icon, forecastVisibility);
                    mViews.setViewVisibility(R.id.day_weather_forecast_icon_small, View.GONE);
                }

                // Hides the error state that an earlier render may have left visible.
                mViews.setViewVisibility(R.id.day_weather_empty_text, View.GONE);
                mViews.setViewVisibility(R.id.day_weather_empty_picture, View.GONE);

                mViews.setViewVisibility(R.id.day_weather_city, View.VISIBLE);
                mViews.setViewVisibility(R.id.day_weather_powered, (mShowPreviewVersion && mShowSmallVersion ? View.GONE : View.VISIBLE));

                if (mRightToLeftLayout) {
                    mViews.setTextViewText(R.id.day_weather_powered, "\u200F" + mContext.getString(R.string.powered_by_forecast));
                }
            }
        }
    }

    /**
     * Fills the today layout with fixed literal values for widgets without the pro feature,
     * whatever day is shown; neither the network nor the cache is used.
     */
    private void showDummyWeather() {
        String currentTemp = null;
        String forecastTemp = null;
        String rain;
        final String degreeChar = "\u00B0";

        currentTemp = String.format(Locale.getDefault(), "%.0f" + degreeChar, 32.0f);
        forecastTemp = String.format(Locale.getDefault(), "%.0f" + degreeChar + " - %.0f" + degreeChar, 28.0f, 36.0f);

        // Formatted with Locale.US, unlike the temperatures, and gives " 10%".
        rain = String.format(Locale.US, " %.0f%%", 0.10 * 100);

        int textsize = mTextSizeSmall;
        int rainIndicatorSize;

        if (mWidgetProperties.getDayProListSize() == 25 || mWidgetProperties.getDayProListSize() == 33) {
            textsize = mTextSizeTiny;
        }

        rainIndicatorSize = (int) (1.2f * textsize);

        Bitmap rainIndicator = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_appwidget_umbrella_light), mFontColorSidebarText2nd, rainIndicatorSize, rainIndicatorSize);

        // The small preview skips today's contents but still gets the label and visibilities set
        // below.
        if (!mShowPreviewVersion || !mShowSmallVersion) {
            Bitmap placeholder = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ill_weather_clear_day);
            if (placeholder != null) {
                mViews.setImageViewBitmap(R.id.day_weather_today_icon, placeholder);
                mViews.setImageViewBitmap(R.id.day_weather_today_icon_small, placeholder);
            }

            mViews.setTextViewText(R.id.day_weather_today_temperature, currentTemp);

            if (rainIndicator != null) {
                mViews.setImageViewBitmap(R.id.day_weather_today_rain_icon, rainIndicator);
            }

            mViews.setTextViewText(R.id.day_weather_today_rain, rain);
            mViews.setTextViewText(R.id.day_weather_today_minmax, forecastTemp);
        }

        mViews.setTextViewText(R.id.day_weather_city, mContext.getString(R.string.widget_label_city));

        // Size 25 uses the small today icon and a 70% temperature size. Both forecast icons stay
        // hidden because only the today layout is shown.
        if (mWidgetProperties.getDayProListSize() == 25) {
            mViews.setFloat(R.id.day_weather_today_temperature, "setTextSize", mFontSizeTemperature * 0.7f);

            mViews.setViewVisibility(R.id.day_weather_today_icon, View.GONE);
            mViews.setViewVisibility(R.id.day_weather_today_icon_small, View.VISIBLE);

            mViews.setViewVisibility(R.id.day_weather_forecast_icon, View.GONE);
            mViews.setViewVisibility(R.id.day_weather_forecast_icon_small, View.GONE);
        } else {
            mViews.setFloat(R.id.day_weather_today_temperature, "setTextSize", mFontSizeTemperature);

            mViews.setViewVisibility(R.id.day_weather_today_icon, View.VISIBLE);
            mViews.setViewVisibility(R.id.day_weather_today_icon_small, View.GONE);

            mViews.setViewVisibility(R.id.day_weather_forecast_icon, View.GONE);
            mViews.setViewVisibility(R.id.day_weather_forecast_icon_small, View.GONE);
        }

        mViews.setViewVisibility(R.id.day_weather_empty_text, View.GONE);
        mViews.setViewVisibility(R.id.day_weather_empty_picture, View.GONE);

        mViews.setViewVisibility(R.id.day_weather_city, View.VISIBLE);
        mViews.setViewVisibility(R.id.day_weather_powered, (mShowPreviewVersion && mShowSmallVersion ? View.GONE : View.VISIBLE));

        mViews.setViewVisibility(R.id.day_weather_today_layout, View.VISIBLE);
        mViews.setViewVisibility(R.id.day_weather_forecast_layout, View.GONE);
    }

    /**
     * Shows the empty weather state, picking the message by priority. A typed location comes
     * first. Next is missing permission while the weather location setting was never used, then
     * missing permission alone, and finally the stored failed-location flag versus not loaded.
     * Tapping opens the day settings with a request to set the weather location.
     */
    private void showWeatherError() {
        boolean settingsCalled = SettingsHelper.Weather.hasWeatherLocationSettingBeenUsed(mContext);

        if (!"".equals(Settings.Day.getDayWeatherLocation(mContext))) {
            mViews.setTextViewText(R.id.day_weather_empty_text, mContext.getString(R.string.day_weather_nolocation));
        } else if (!settingsCalled && !mHasLocationPermission) {
            mViews.setTextViewText(R.id.day_weather_empty_text, mContext.getString(R.string.day_weather_touch_to_setup));
        } else if (!mHasLocationPermission) {
            mViews.setTextViewText(R.id.day_weather_empty_text, mContext.getString(R.string.day_weather_nopermission));
        } else {
            mViews.setTextViewText(R.id.day_weather_empty_text, mContext.getString(SettingsHelper.Weather.getWeatherFailedLocation(mContext) ? R.string.day_weather_nolocation : R.string.day_weather_notloaded));
        }

        Bitmap placeholder = Util.colorizeDrawable(ContextCompat.getDrawable(mContext, R.drawable.ill_empty_cloud_alpha), mFontColorSidebarText3rd, 0, 0);

        if (placeholder != null) {
            mViews.setImageViewBitmap(R.id.day_weather_empty_picture, placeholder);
        }

        mViews.setViewVisibility(R.id.day_weather_empty_text, View.VISIBLE);
        mViews.setViewVisibility(R.id.day_weather_empty_picture, View.VISIBLE);

        mViews.setViewVisibility(R.id.day_weather_city, View.GONE);
        mViews.setViewVisibility(R.id.day_weather_powered, View.GONE);
        mViews.setViewVisibility(R.id.day_weather_today_layout, View.GONE);
        mViews.setViewVisibility(R.id.day_weather_forecast_layout, View.GONE);

        Intent intent = SettingsActivity.getIntent(mContext, DayPreferences.class.getName(), mContext.getString(R.string.day));
        intent.putExtra("set_weather_location", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Set on the same view as the click in updateWeather, so in the error state the tap always
        // leads to settings.
        mViews.setOnClickPendingIntent(R.id.day_weather_click, pendingIntent);
    }


    /**
     * Fills up to rows times column badge slots across the two rows, in the sorted order.
     */
    private void showBirthdays(int rows, int column) {
        // Both rows are cleared first because addView appends to a row.
        mViews.removeAllViews(R.id.day_birthdays_row_1);
        mViews.removeAllViews(R.id.day_birthdays_row_2);

        if (mBirthdays == null || mBirthdays.size() <= 0) {
            return;
        }

        // Below 600 dp only list size 50 keeps the width-based column count; every other size is
        // held at 2 columns.
        if (mResources.getInteger(R.integer.sw_dp) < 600 && mWidgetProperties.getDayProListSize() != 50) {
            column = 2;
        }

        // A second row is used only when the birthdays overflow the first and two rows are
        // allowed, e.g. 3 birthdays with 2 columns use both rows, while 2 birthdays drop to one
        // row.
        if (mBirthdays.size() > column && rows == 2) {
            mViews.setViewVisibility(R.id.day_birthdays_row_2, View.VISIBLE);
        } else {
            mViews.setViewVisibility(R.id.day_birthdays_row_2, View.GONE);
            rows = 1;
        }

        // The index runs across both rows, so row 2 continues where row 1 stopped.
        int index = 0;

        // Half the margin goes on each side of a gap between neighbouring badges.
        int paddingSide = mResources.getDimensionPixelSize(R.dimen.week_birthday_contact_margins_large) / 2;

        for (int row = 1; row <= rows; row++) {

            int rowId;

            if (row == 1) {
                rowId = R.id.day_birthdays_row_1;
            } else {
                rowId = R.id.day_birthdays_row_2;
            }

            for (int currentColumn = 1; currentColumn <= column; currentColumn++, index++) {

                RemoteViews remoteViews;

                // Slots past the last birthday still get a badge, set invisible, so every row
                // holds column slots.
                if (index < mBirthdays.size()) {
                    // last visible slot shows the count of the remaining birthdays
                    if (mBirthdays.size() > rows * column && index == (rows * column) - 1 && rows == 2) {
                        remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_birthday_badge_more);
                        remoteViews.setInt(R.id.day_birthday_more, "setTextColor", mFontColorSidebarText);
                        remoteViews.setTextViewText(R.id.day_birthday_more, "+" + Integer.toString(mBirthdays.size() - ((rows * column) - 1)));
                        if (!mShowPreviewVersion && mIsProFeatureEnabled) {
                            Intent intent = IntentUtil.getIntentAppView(9, mCalendarTime);
                            remoteViews.setOnClickPendingIntent(R.id.day_birthday_more, PendingIntent.getActivity(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        }

                        mViews.addView(rowId, remoteViews);
                    } else {
                        remoteViews = initBirthdayViews(mBirthdays.get(index), rowId);
                    }

                    remoteViews.setViewVisibility(R.id.appwidget_layout_birthday_badge_layout, View.VISIBLE);
                } else {
                    remoteViews = initBirthdayViews(null, rowId);
                    remoteViews.setViewVisibility(R.id.appwidget_layout_birthday_badge_layout, View.INVISIBLE);
                }

                // setViewPadding replaces all four sides, so a column that has neighbours on both
                // sides keeps only the left padding set below.
                if (currentColumn < column) {
                    remoteViews.setViewPadding(R.id.appwidget_layout_birthday_badge_layout_padding, 0, 0, paddingSide, 0);
                }

                if (currentColumn > 1) {
                    remoteViews.setViewPadding(R.id.appwidget_layout_birthday_badge_layout_padding, paddingSide, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Creates a badge and adds it to the given row before filling it. For a Birthday it sets the
     * name, age, photo and click; a null item yields an empty badge for the caller to hide.
     */
    private RemoteViews initBirthdayViews(BaseItem item, int rowId) {
        RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_birthday_badge);
        mViews.addView(rowId, remoteViews);

        if (item != null && item instanceof Birthday) {
            Birthday birthday = (Birthday) item;

            remoteViews.setTextViewText(R.id.appwidget_layout_birthday_badge_txt_name, birthday.name);

            if (birthday.isWithYear()) {
                remoteViews.setViewVisibility(R.id.appwidget_layout_birthday_badge_txt_age, View.VISIBLE);
                // The age is the plain difference of years, e.g. a year 40 below mCurrentYear
                // shows 40, whether or not the day has passed yet this year.
                remoteViews.setTextViewText(R.id.appwidget_layout_birthday_badge_txt_age, Integer.toString(mCurrentYear - birthday.year));
            } else {
                remoteViews.setViewVisibility(R.id.appwidget_layout_birthday_badge_txt_age, View.GONE);
            }

            // Uses the shared anonymous picture when contacts cannot be read, no contact is linked
            // or the thumbnail URI is empty.
            if (!mHasContactsPermission || birthday.getLinkedContact() == null || TextUtils.isEmpty(birthday.getLinkedContact().getPhotoThumbUri())) {
                if (mBitmapBirthdayAnon != null) {
                    remoteViews.setImageViewBitmap(R.id.appwidget_layout_birthday_badge_img, mBitmapBirthdayAnon);
                }
            } else {
                Bitmap birthdayContact = birthday.getLinkedContact().loadContactImage(mContext, false);

                if (birthdayContact != null) {
                    remoteViews.setImageViewBitmap(R.id.appwidget_layout_birthday_badge_img, birthdayContact);
                }
            }

            if (birthday.getAccountName().equals("LocalBirthdayAccount") && birthday.getAccountType().equals("com.welmerel.bizcal")) {
                // local birthdays have no contact to open
                return remoteViews;
            } else {
                // Other birthdays link to their contact through a broadcast to WidgetProvider that
                // carries the contact lookup URI as its data.
                if (!mShowPreviewVersion && mIsProFeatureEnabled) {
                    // getLookupUri combines the contact id and the lookup key; a null result
                    // leaves the badge without a click.
                    Uri contactUri = ContactsContract.Contacts.getLookupUri(birthday.contactId, birthday.lookupKey);

                    if (contactUri != null) {
                        Intent intent = new Intent(mContext, WidgetProvider.class);
                        intent.setAction("appwidget.factory.intent.action.birthday.contact.info");
                        intent.setData(contactUri);

                        remoteViews.setOnClickPendingIntent(R.id.appwidget_layout_birthday_badge_layout, PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                }
            }
        }

        return remoteViews;
    }
}
