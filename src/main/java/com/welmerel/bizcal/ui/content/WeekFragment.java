/*
 * Shows a calendar grid of one or more days in a MultiDayView, with an optional side column for
 * weather, tasks and birthday badges, and hosts drag-and-drop editing of events. The lifecycle
 * runs onCreate (settings and saved drag state), onCreateView (view lookup and badge list) and
 * onActivityCreated (day count, grid init, listeners), then onResume, which registers for loads
 * and starts the first load. Loaded items arrive in onLoadComplete, which splits tasks and
 * birthdays off for the side column. The seek bar, double taps and date changes alter mDaysToShow,
 * and that value decides whether the side column appears. Drag and drop runs inside a support
 * ActionMode; when it finishes, the changed items become CalendarOperations run by one
 * CalendarQueryHandler.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.AppCompatImageView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.welmerel.Weather;
import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentWeatherFragment;
import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.GoProDialogFragment;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProFeatureSet;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.util.WeatherUtil;
import com.welmerel.bizcal.view.ContactBadge;
import com.welmerel.bizcal.view.MultiDayView;
import com.welmerel.bizcal.view.TaskCheckbox;
import com.dftsoft.fopz.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment implements every listener and callback itself, so the grid, seek bar, task list,
 * event loader and action mode all call back into this one object. The same instance is passed
 * several times to MultiDayView.init.
 */
public class WeekFragment extends BaseContentWeatherFragment implements MultiDayView.OnShowEventListener, MultiDayView.OnDaysChangedListener,
        MultiDayView.LoadRequestListener, SeekBar.OnSeekBarChangeListener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, EventLoader2.LoadCompleteListener,
        MultiDayView.OnNewEventPutInPlaceListener, MultiDayView.ActionModeDragAndDropListener,
        ActionMode.Callback, MultiDayView.OnDoubleTapOnEventAreaListener, MultiDayView.OnSelectProFeatureListener {

    /**
     * Scratch calendar used by getActionModeSubtitleText for time formatting and for finding the
     * year. It is not the shown date.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private SeekBar mDaySeekBar;
    private MultiDayView mMultiDayView;
    private LinearLayout mDaySlider;
    private TextView mDayTextView;
    /**
     * Number of shown days minus one: 0 is a one-day view and 6 a seven-day view. The starting
     * value of -1 tells onActivityCreated that the count has not been computed yet.
     */
    private int mDaysToShow = -1;
    private boolean mSettingShowTasks;
    private boolean mSettingShowBirthdays;
    private boolean mShowSideColumn;
    private LinearLayout mSideColumn;
    private LinearLayout mWeatherContainer;
    private ImageView mWeatherEmptyPicture;
    private TextView mWeatherEmptyText;
    private TextView mWeatherCityText;
    private TextView mWeatherPoweredBy;

    private ViewGroup mWeatherTodayLayout;
    private ImageView mWeatherTodayImageView;
    private TextView mWeatherTodayTemperatureText;
    private TextView mWeatherTodayRainText;
    private TextView mWeatherTodayMinMaxText;

    private ViewGroup mWeatherForecastLayout;
    private ImageView mWeatherForecastImageView;
    private TextView mWeatherForecastTemperatureText;
    private TextView mWeatherForecastRainText;

    /**
     * Julian day shown by the side column. Weather is looked up for it, birthdays are filtered by
     * it and tasks are reloaded for it.
     */
    protected int mWeatherCurrentDay;
    /**
     * Together with mWeatherMinDay, this bounds the window from today to seven days ahead, set in
     * onActivityCreated. Weather shows only while mWeatherCurrentDay lies inside it, and mWeather
     * is indexed by the offset from mWeatherMinDay.
     */
    protected int mWeatherMaxDay;
    protected int mWeatherMinDay;

    private ViewGroup mTasksHeader;
    private ViewGroup mBirthdayHeader;
    private ViewGroup mBirthdayBadgeRow2;
    private TextView mMoreContacts;
    /**
     * Badge views in row order, three to eight of them depending on which layout ids exist. The
     * list stays null when birthdays are not shown in the side column.
     */
    private List<ContactBadge> mContactBadges;
    private ListView mTasksList;
    private TextView mTasksEmptyText;
    private TaskAdapter mTaskAdapter;
    /**
     * Rebuilt on every onLoadComplete: all loaded tasks, the all-day subset of them, and all
     * birthdays. When the view grows from one day to more, these lists are handed back to the
     * grid.
     */
    private List<BaseItem> mDayTasks;
    private List<BaseItem> mAllDayTasks;
    private List<BaseItem> mBirthdays;
    private int mColorFadeOutDayTasks;
    private boolean mFadePastEvents;
    private int mFadePastEventsAlpha;
    private int mIconColor;
    /**
     * Julian day of today as seen at the last onResume. It is 0 until the first resume, so that
     * resume always refreshes the action bar title.
     */
    private int mToday;
    private ActionMode mActionMode;
    private boolean mActionModeUndoIconEnabled;
    private boolean mActionModeDeleteIconEnabled;
    private boolean mActionModeShowDateRange;
    /**
     * Saved when a double tap narrows the view to one day, so that a second double tap on the same
     * day can restore the earlier start date and day count.
     */
    private long mDoubleTapStartDateTappedDay;
    private long mDoubleTapStartDateWeek;
    private int mDoubleTapDayNumberWeek;
    /**
     * Badges per row: half the badge count when a second row exists, otherwise all of them.
     * updateBirthdays pads the last used row to this width.
     */
    private int mBirthdayBadgesRowCount;
    private boolean mIs24HourFormat;
    private boolean mContactPermissionGranted;
    private boolean mShowEmoticon;
    private boolean mRestoreActionMode;
    /**
     * Drag-and-drop state read back in onCreate. It is handed to MultiDayView.restoreActionMode
     * once the grid has been initialised.
     */
    private int mDragAndDropModeToRestore;
    private Event[] mDraggedOriginalEvents;
    private Event[] mDraggedChangedEvents;
    private boolean mShowFab;
    /**
     * Birthdays opened by the header click and by the "+ n" click. Both are set by fillBadge.
     */
    private Birthday mFirstBirthday;
    private Birthday mFirstBirthdayWithoutBadge;
    private boolean mShowDaySlider;
    private boolean mRightToLeftLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These settings are read once here, so later changes to them take effect only when the
        // fragment is created again.
        mSettingShowWeather = Settings.Day.getDayShowWeather(mActivity) && !StoreUtil.removeWeatherReport();
        mSettingShowTasks = Settings.Day.getDayShowTasks(mActivity);
        mSettingShowBirthdays = Settings.Day.getDayShowBirthdays(mActivity);

        // Emoticons appear in task rows only when they are enabled and the emoticon view list
        // contains the entry "3". A null list counts as not containing it and is reported below as
        // a non-fatal error.
        mShowEmoticon = Settings.UiEmoticons.getEmoticonsEnabled(mActivity) && Settings.UiEmoticons.getEmoticonViews(mActivity) != null && Settings.UiEmoticons.getEmoticonViews(mActivity).contains(String.valueOf(3));
        if (Settings.UiEmoticons.getEmoticonsEnabled(mActivity) && Settings.UiEmoticons.getEmoticonViews(mActivity) == null) {
            BizCalApplication.logNonFatalException(new NullPointerException("Emoticons enabled but Settings.UiEmoticons.getEmoticonViews() returns null in WeekFragment!"), mActivity);
        }

        mIs24HourFormat = DateFormat.is24HourFormat(mActivity);
        mContactPermissionGranted = PermissionGroupHelper.hasContactsPermission(mActivity);

        // Drag and drop is restored only when the saved state says an action mode was running. The
        // mode defaults to 1 when missing, and both event arrays are parsed from the JSON written
        // by onSaveInstanceState.
        mRestoreActionMode = savedInstanceState != null && savedInstanceState.getBoolean("action_mode_started", false);

        if (mRestoreActionMode) {
            mDragAndDropModeToRestore = savedInstanceState.getInt("drag_and_drop_mode", 1);
            mDraggedOriginalEvents = Util.getGson().fromJson(savedInstanceState.getString("dragged_events_originals_json"), Event[].class);
            mDraggedChangedEvents = Util.getGson().fromJson(savedInstanceState.getString("dragged_events_changed_json"), Event[].class);
        }

        // Stored so that the weather texts and the undo icon can switch to right-to-left.
        mRightToLeftLayout = (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // State is saved only while an action mode is active. These keys must match the ones read
        // in onCreate.
        if (mActionMode != null) {
            outState.putBoolean("action_mode_started", true);
            outState.putInt("drag_and_drop_mode", getDragAndDropMode());
            outState.putString("dragged_events_originals_json", getDraggedOriginalEventsJSON());
            outState.putString("dragged_events_changed_json", getDraggedEventsJSON());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Both dragged-event arrays are taken from the grid at save time and written as Gson JSON, so
     * they fit into the state bundle as strings.
     */
    private String getDraggedOriginalEventsJSON() {
        Object[] derivedEventsArray = mMultiDayView.getDraggedOriginalEventsAsArray();
        return Util.getGson().toJson(derivedEventsArray);
    }

    private String getDraggedEventsJSON() {
        Object[] derivedEventsArray = mMultiDayView.getDraggedChangedEventsAsArray();
        return Util.getGson().toJson(derivedEventsArray);
    }

    private int getDragAndDropMode() {
        return mMultiDayView.getDragAndDropMode();
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View returnView = inflater.inflate(R.layout.fragment_week, container, false);

        mMultiDayView = (MultiDayView) returnView.findViewById(R.id.day_multidayview);

        // Maps the sidebar size setting to the grid's layout weight: 25 gives 3, 33 gives 2, 40
        // gives 1.5 and 50 gives 1. Any other value leaves the weight from the layout file
        // unchanged.
        int sideColumnWidth = Settings.Day.getDaySidebarSize(mActivity);
        LinearLayout.LayoutParams multiDayViewLayoutParams = (LinearLayout.LayoutParams) mMultiDayView.getLayoutParams();
        if (sideColumnWidth == 25) {
            multiDayViewLayoutParams.weight = 3f;
        } else if (sideColumnWidth == 33) {
            multiDayViewLayoutParams.weight = 2f;
        } else if (sideColumnWidth == 40) {
            multiDayViewLayoutParams.weight = 1.5f;
        } else if (sideColumnWidth == 50) {
            multiDayViewLayoutParams.weight = 1f;
        }
        mMultiDayView.setLayoutParams(multiDayViewLayoutParams);

        mDaySlider = (LinearLayout) returnView.findViewById(R.id.day_dayslider);
        mDayTextView = (TextView) returnView.findViewById(R.id.day_daycounttext);
        mDaySeekBar = (SeekBar) returnView.findViewById(R.id.day_daycountseekbar);
        mSideColumn = (LinearLayout) returnView.findViewById(R.id.day_sidecolumn);

        // Weather
        mWeatherContainer = (LinearLayout) returnView.findViewById(R.id.day_weather);
        // The weather, task and birthday views are searched inside mSideColumn, so they must be
        // its descendants in the layout.
        mWeatherEmptyPicture = (ImageView) mSideColumn.findViewById(R.id.day_weather_empty_picture);
        mWeatherEmptyText = (TextView) mSideColumn.findViewById(R.id.day_weather_empty_text);
        mWeatherCityText = (TextView) mSideColumn.findViewById(R.id.day_weather_city);
        mWeatherPoweredBy = (TextView) mSideColumn.findViewById(R.id.day_weather_powered);

        mWeatherTodayLayout = (ViewGroup) mSideColumn.findViewById(R.id.day_weather_today_layout);
        mWeatherTodayImageView = (ImageView) mSideColumn.findViewById(R.id.day_weather_today_icon);
        mWeatherTodayTemperatureText = (TextView) mSideColumn.findViewById(R.id.day_weather_today_temperature);
        mWeatherTodayRainText = (TextView) mSideColumn.findViewById(R.id.day_weather_today_rain);
        mWeatherTodayMinMaxText = (TextView) mSideColumn.findViewById(R.id.day_weather_today_minmax);

        mWeatherForecastLayout = (ViewGroup) mSideColumn.findViewById(R.id.day_weather_forecast_layout);
        mWeatherForecastImageView = (ImageView) mSideColumn.findViewById(R.id.day_weather_forecast_icon);
        mWeatherForecastTemperatureText = (TextView) mSideColumn.findViewById(R.id.day_weather_forecast_temperature);
        mWeatherForecastRainText = (TextView) mSideColumn.findViewById(R.id.day_weather_forecast_rain);

        // Tasks
        mTasksHeader = (ViewGroup) mSideColumn.findViewById(R.id.day_tasks_header);
        mTasksList = (ListView) mSideColumn.findViewById(R.id.day_tasks_list);
        mTasksEmptyText = (TextView) mSideColumn.findViewById(R.id.day_tasks_empty_text);

        // Binds this fragment's ButterKnife annotations, among them the onWeatherClick handler, to
        // the inflated view.
        ButterKnife.bind(this, returnView);

        // Birthday header
        if (Settings.Day.getDaySidebarSize(mActivity) == 50) {
            // At sidebar size 50, the header from the layout is removed and replaced by one from a
            // separate layout, appended as the side column's last child. The row and "more"
            // lookups below then search the side column, which now holds the replacement header.
            View birthdayHeaderView = LayoutInflater.from(mActivity).inflate(R.layout.dayview_birthday_badges_50, null, false);
            mBirthdayHeader = (ViewGroup) birthdayHeaderView.findViewById(R.id.day_birthdays_header);
            mSideColumn.removeView(mSideColumn.findViewById(R.id.day_birthdays_header));
            mSideColumn.addView(mBirthdayHeader);
        } else {
            mBirthdayHeader = (ViewGroup) mSideColumn.findViewById(R.id.day_birthdays_header);
        }

        mBirthdayBadgeRow2 = (ViewGroup) mSideColumn.findViewById(R.id.day_birthdays_row_2);
        mMoreContacts = (TextView) mSideColumn.findViewById(R.id.day_birthday_more);

        // Badges are collected only when birthdays go into the side column. Badges 1 to 3 are
        // always taken; each further id is tried only if the previous one exists, up to eight
        // badges.
        if (showBirthdaysSideColumn()) {

            mContactBadges = new ArrayList<>();
            mContactBadges.add((ContactBadge) mSideColumn.findViewById(R.id.day_birthday_badge_1));
            mContactBadges.add((ContactBadge) mSideColumn.findViewById(R.id.day_birthday_badge_2));
            mContactBadges.add((ContactBadge) mSideColumn.findViewById(R.id.day_birthday_badge_3));

            ContactBadge contactBadge4 = (ContactBadge) mSideColumn.findViewById(R.id.day_birthday_badge_4);
            if (contactBadge4 != null) {
                mContactBadges.add(contactBadge4);

                ContactBadge contactBadge5 = (ContactBadge) mSideColumn.findViewById(R.id.day_birthday_badge_5);
                if (contactBadge5 != null) {
                    mContactBadges.add(contactBadge5);

                    ContactBadge contactBadge6 = (ContactBadge) mSideColumn.findViewById(R.id.day_birthday_badge_6);
                    if (contactBadge6 != null) {
                        mContactBadges.add(contactBadge6);

                        ContactBadge contactBadge7 = (ContactBadge) mSideColumn.findViewById(R.id.day_birthday_badge_7);
                        if (contactBadge7 != null) {
                            mContactBadges.add(contactBadge7);
                            mContactBadges.add((ContactBadge) mSideColumn.findViewById(R.id.day_birthday_badge_8));
                        }
                    }
                }
            }

            // Example: eight badges with a second row give four per row; three badges without a
            // second row give three.
            if (mBirthdayBadgeRow2 != null) {
                mBirthdayBadgesRowCount = (mContactBadges.size() / 2);
            } else {
                mBirthdayBadgesRowCount = mContactBadges.size();
            }

        }

        return returnView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without calendar permission, setup stops here and the grid is left uninitialised with no
        // listeners set.
        if (!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
            return;
        }

        // The weather window runs from today's Julian day to the day seven days later, for example
        // 100 to 107.
        Calendar cal = DateTimeUtil.setToMidnight(Calendar.getInstance());
        mWeatherMinDay = DateTimeUtil.getJulianDay(cal);
        cal.add(Calendar.DAY_OF_WEEK, 7);
        mWeatherMaxDay = DateTimeUtil.getJulianDay(cal);

        mWeatherCurrentDay = DateTimeUtil.getJulianDay(mActivity.getShownTimeSelected());

        // The FAB counts as shown only if it is enabled, this view's position is listed for it and
        // at least one action exists. In that case the birthday header gets extra bottom padding,
        // and the task adapter adds a spacer row.
        mShowFab = Settings.UiFab.getFabEnabled(mActivity) && Settings.UiFab.getFabViews(mActivity).contains(String.valueOf(getFragmentPosition())) && Settings.UiFab.getFabActions(mActivity).size() > 0;
        if (mShowFab) {
            mBirthdayHeader.setPaddingRelative(mBirthdayHeader.getPaddingStart(), mBirthdayHeader.getPaddingTop(), mBirthdayHeader.getPaddingEnd(), Math.round(getResources().getDimension(R.dimen.fab_birthday_padding_day_view)));
        }

        // MultiDayView
        boolean firstTime = (mDaysToShow == -1);
        Calendar start;

        // A day view, or a week view already at one day, starts at the selected date. A multi-day
        // view starts at the start of the shown range.
        if (this instanceof DayFragment || mDaysToShow == 0) {
            start = mActivity.getShownTimeSelected();
        } else {
            start = mActivity.getShownTimeStart();
        }

        Calendar end = mActivity.getShownTimeEnd();

        // The day count is taken from the shown range only on the first run: start day 100 and end
        // day 106 give 6, that is seven days. Later runs keep the count set by the slider or by a
        // double tap.
        if (firstTime) {
            mDaysToShow = DateTimeUtil.getJulianDay(end) - DateTimeUtil.getJulianDay(start);
        }

        // DayFragment always shows one day and sets its start time on the activity again.
        if (this instanceof DayFragment) {
            // Always show one day
            mDaysToShow = 0;

            // Make sure, that a correct date is set
            long startTimeFixed = start.getTimeInMillis();
            mActivity.setShownTime(startTimeFixed, false);
        } else if (firstTime && mDaysToShow == 0) {
            // If a first run would show one day but the startup setting is not 1, the view uses
            // the setting instead. For example, a setting of 5 gives mDaysToShow 4, and the
            // activity's range is rebuilt from the selected date.
            if (Settings.Week.getWeekViewStartupDays(mActivity) != 1) {
                // Fix startup details for Week View > 1 day
                mDaysToShow = Settings.Week.getWeekViewStartupDays(mActivity) - 1;
                mActivity.setShownTime(mActivity.getShownTimeSelected().getTimeInMillis(), false, false, false, mDaysToShow, false);
            }
        }

        // The grid receives the real day count, not the zero-based one, plus this fragment for
        // each of its listeners.
        mMultiDayView.init(start.getTimeInMillis(), mDaysToShow + 1, this, this, this, this, this, this, this);

        // Restoring must follow init so that the grid is set up. Clearing the flag stops a later
        // onActivityCreated from restoring the same drag again.
        if (mRestoreActionMode) {
            mMultiDayView.restoreActionMode(mDraggedOriginalEvents, mDraggedChangedEvents, mDragAndDropModeToRestore);
            mRestoreActionMode = false;
        }

        TypedValue value = new TypedValue();

        mFadePastEvents = Settings.Ui.getFadePastEvents(mActivity);
        ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity));
        // Alpha, out of 255, applied to the color strip of past tasks when fading is on.
        mFadePastEventsAlpha = 75;

        // The faded task color is resolved only when fading is on. Otherwise mColorFadeOutDayTasks
        // keeps its default and is not read.
        if (mFadePastEvents) {
            mActivity.getTheme().resolveAttribute(R.attr.fade_day_tasks, value, true);
            mColorFadeOutDayTasks = ContextCompat.getColor(mActivity, value.resourceId);
        }

        mActivity.getTheme().resolveAttribute(R.attr.iconColor, value, true);
        mIconColor = ContextCompat.getColor(mActivity, value.resourceId);

        // Must run after the settings above are read, because it combines them with the day count.
        updateShowSideColumn(mDaysToShow);

        // Slider visibility is stored separately for one-day and multi-day views. The menu toggle
        // uses the same split.
        if (mDaysToShow == 0) {
            mShowDaySlider = SettingsHelper.Day.getShowDaySlider(mActivity);
        } else {
            mShowDaySlider = SettingsHelper.Week.getShowDaySlider(mActivity);
        }

        mActivity.invalidateOptionsMenu();

        mDaySlider.setVisibility(mShowDaySlider ? View.VISIBLE : View.GONE);
        // On the first run the listener is attached only after the progress is set, so this
        // initial value does not go through onProgressChanged.
        mDaySeekBar.setProgress(mDaysToShow);
        mDaySeekBar.setOnSeekBarChangeListener(this);
        // Plural label for the shown days; for example, mDaysToShow 6 selects the form for seven.
        mDayTextView.setText(getResources().getQuantityString(R.plurals.day_number, mDaysToShow + 1, (mDaysToShow + 1)));

        mSideColumn.setVisibility(mShowSideColumn ? View.VISIBLE : View.GONE);

        // Clicking the tasks header starts creating a new item at the selected date.
        mTasksHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.createEvent(mActivity.getShownTimeSelected().getTimeInMillis(), true, null);
            }
        });

        mTaskAdapter = new TaskAdapter();

        mTasksList.setAdapter(mTaskAdapter);
        mTasksList.setOnItemClickListener(this);
        mTasksList.setOnItemLongClickListener(this);
        // When the adapter has no rows, the list shows this text with a theme-resolved
        // illustration above it.
        mTasksList.setEmptyView(mTasksEmptyText);
        mTasksEmptyText.setText(R.string.day_tasks_empty);
        mActivity.getTheme().resolveAttribute(R.attr.ill_empty_smile, value, true);
        mTasksEmptyText.setCompoundDrawablesWithIntrinsicBounds(0, value.resourceId, 0, 0);

        mBirthdayHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header click does nothing until fillBadge has filled badge 0.
                if (mFirstBirthday != null) {
                    Bundle args = BirthdayFragment.getBundle(mFirstBirthday, false);
                    mActivity.changeNavigation(9, true, false, args);
                }
            }
        });

        mMoreContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the birthday last placed in the final badge. The "+ n" text is visible
                // only when that badge is hidden because of overflow.
                Bundle args = BirthdayFragment.getBundle(mFirstBirthdayWithoutBadge, false);
                mActivity.changeNavigation(9, true, false, args);
            }
        });

        mActivity.showAds(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Compares today's Julian day with the value from the last resume. A change, including the
        // first resume, refreshes the title.
        int currentDay = DateTimeUtil.getJulianDay(Calendar.getInstance(TimeZone.getDefault()));
        if (currentDay != mToday) {
            mToday = currentDay;
            // The day has changed, so the actionbar title has to be refreshed
            mActivity.refreshActionBarTitle(false);
        }

        // Paired with removeLoaderListener in onPause, so load results reach this fragment only
        // between resume and pause.
        mActivity.addLoaderListener(this);
        mMultiDayView.initialLoad();
        mActivity.resumeAds(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivity.removeLoaderListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.collapseFAB();
        mActivity.pauseAds(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_week, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (menu == null) {
            return;
        }

        // While an action mode runs, every item here is hidden. The drag-and-drop items also need
        // pro feature 4, and exactly one of show slider and hide slider is visible, following
        // mShowDaySlider.
        boolean isMenuVisible = showMainMenu();
        boolean isDragAndDropAllowed = ProUtil.isFeatureEnabled(mActivity, mActivity, 4);
        int iconColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));

        final MenuItem actionMoveDrag = menu.findItem(R.id.week_drag_and_drop_move);
        actionMoveDrag.setVisible(isMenuVisible && isDragAndDropAllowed);
        final MenuItem actionCopyDrag = menu.findItem(R.id.week_drag_and_drop_copy);
        actionCopyDrag.setVisible(isMenuVisible && isDragAndDropAllowed);

        Util.colorizeDrawable(menu.findItem(R.id.week_drag_and_drop_move).getIcon(), iconColor);
        Util.colorizeDrawable(menu.findItem(R.id.week_drag_and_drop_copy).getIcon(), iconColor);

        final MenuItem actionShowSlider = menu.findItem(R.id.week_show_slider);
        actionShowSlider.setVisible(isMenuVisible && !mShowDaySlider);
        final MenuItem actionHideSlider = menu.findItem(R.id.week_hide_slider);
        actionHideSlider.setVisible(isMenuVisible && mShowDaySlider);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case (R.id.week_drag_and_drop_copy):
                BizCalApplication.sendEvent(mActivity, "WeekFragment", "drag and drop copy", null, 1L);
                startDragAndDropCopy();
                return true;
            case (R.id.week_drag_and_drop_move):
                BizCalApplication.sendEvent(mActivity, "WeekFragment", "drag and drop move", null, 1L);
                startDragAndDropMove();
                return true;
            case (R.id.week_hide_slider):
                BizCalApplication.sendEvent(mActivity, "WeekFragment", "hide slider", null, 1L);
                mShowDaySlider = false;
                mDaySlider.setVisibility(View.GONE);
                mActivity.invalidateOptionsMenu();

                // Progress 0 means one day, so the choice is stored in the day setting. Any other
                // value goes to the week setting, which onActivityCreated reads for multi-day
                // views.
                if (mDaySeekBar.getProgress() == 0) {
                    SettingsHelper.Day.setShowDaySlider(mActivity, false);
                } else {
                    SettingsHelper.Week.setShowDaySlider(mActivity, false);
                }

                return true;
            case (R.id.week_show_slider):
                BizCalApplication.sendEvent(mActivity, "WeekFragment", "show slider", null, 1L);
                mShowDaySlider = true;
                mDaySlider.setVisibility(View.VISIBLE);
                mActivity.invalidateOptionsMenu();

                if (mDaySeekBar.getProgress() == 0) {
                    SettingsHelper.Day.setShowDaySlider(mActivity, true);
                } else {
                    SettingsHelper.Week.setShowDaySlider(mActivity, true);
                }

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getFragmentPosition() {
        // Before onCreateView has run the seek bar is null, so the class decides the result.
        // Afterwards the current day count decides: 3 for one day, 2 otherwise.
        if (mDaySeekBar == null) {
            return this instanceof DayFragment ? 3 : 2;
        } else {
            return mDaysToShow == 0 ? 3 : 2;
        }
    }

    @Override
    public boolean showMainMenu() {
        return !hasActiveActionMode();
    }

    @Override
    public boolean hasActiveActionMode() {
        return mActionMode != null;
    }

    @Override
    public int showFavoriteBar() {
        return 0;
    }

    @Override
    public boolean showUpIndicator() {
        return false;
    }

    @Override
    public void onLoadComplete(List<BaseItem> events, boolean flag, String query, int startDay, int endDay) {
        // The three lists are replaced on every load, not cleared, so lists handed out earlier
        // keep their contents.
        mDayTasks = new ArrayList<>();
        mAllDayTasks = new ArrayList<>();
        mBirthdays = new ArrayList<>();

        // Splits tasks and birthdays off the loaded items. In a one-day view, all-day tasks and
        // all birthdays are also removed from the list given to the grid, since the side column
        // lists them, and i-- keeps the loop from skipping the item that moves into the freed
        // slot. This changes the caller's list.
        if (mSettingShowTasks || showBirthdaysSideColumn()) {
            for (int i = 0; i < events.size(); i++) {
                if (mSettingShowTasks && events.get(i) instanceof Task) {
                    mDayTasks.add(events.get(i));

                    if (events.get(i).isAllDay()) {
                        mAllDayTasks.add(events.get(i));
                    }

                    if (mDaysToShow == 0 && events.get(i).isAllDay()) {
                        events.remove(i);
                        i--;
                    }
                } else if (showBirthdaysSideColumn() && events.get(i) instanceof Birthday) {
                    mBirthdays.add(events.get(i));

                    if (mDaysToShow == 0) {
                        events.remove(i);
                        i--;
                    }
                }
            }
        }

        // updateTasks uses mDayTasks only to check whether any task was loaded; the rows
        // themselves are reloaded for the single current day.
        mMultiDayView.setEvents(events);
        updateTasks(mDayTasks);
        updateBirthdays(mBirthdays);
    }

    @Override
    public void updateShownTime(boolean scroll, boolean animate) {
        // May be called while no activity is attached; in that case nothing is updated.
        if (mActivity == null) {
            return;
        }
        // One-day views follow the selected date and multi-day views the range start. The same
        // choice sets the side column's day, so weather, birthdays and tasks follow it.
        Calendar calendar = mDaysToShow == 0 ? mActivity.getShownTimeSelected() : mActivity.getShownTimeStart();
        long timeInMillis = calendar.getTimeInMillis();

        if (scroll) {
            mMultiDayView.scrollToDate(timeInMillis, false);
        }

        mWeatherCurrentDay = DateTimeUtil.getJulianDay(mDaysToShow == 0 ? mActivity.getShownTimeSelected() : mActivity.getShownTimeStart());
        loadWeather();

        updateBirthdays(mBirthdays);
        updateTasks(mDayTasks);
    }

    @Override
    public void onDaysChanged(long startDate, long endDate) {
        // When the visible range contains today, the current time becomes the selected date;
        // otherwise the first visible day does. A single-day range uses the shorter form of
        // setShownTime.
        boolean todayInRange = DateTimeUtil.timeRangeIncludesToday(startDate, endDate);
        long date = startDate;

        if (todayInRange) {
            date = System.currentTimeMillis();
        }

        if (startDate != endDate) {
            mActivity.setShownTime(date, startDate, endDate, false);
        } else {
            mActivity.setShownTime(date, false);
        }

        // In date-range mode the subtitle is rebuilt from the action bar title after the range
        // changes. The other arguments are ignored in that mode.
        if (mActionMode != null && mActionModeShowDateRange) {
            onActionModeSubtitleChanged(true, 0, 0, 0L, 0, true);
        }
    }

    @Override
    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
        // Passes on the grid's outer and inner Julian-day ranges together with the activity's
        // current search query.
        mActivity.loadEvents(startDay, endDay, innerStartDay, innerEndDay, mActivity.getQuery(), true);
    }

    @Override
    public void onShowEvent(BaseItem event) {
        mActivity.showEvent(event, -1);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // oneDay records whether a single day was shown before this change, so items go back into
        // the grid only when the view leaves the one-day state.
        boolean oneDay = mDaysToShow == 0;
        mDaysToShow = progress;
        int numberOfDays = progress + 1;

        // Progress 0 to 13 gives 1 to 14 days. Progress 14 only sets the label to month; releasing
        // the slider there switches views in onStopTrackingTouch.
        if (numberOfDays <= 14) {
            updateShowSideColumn(numberOfDays -1);

            mSideColumn.setVisibility(mShowSideColumn ? View.VISIBLE : View.GONE);
            mMultiDayView.setDayNumber(numberOfDays);
            mDayTextView.setText(getResources().getQuantityString(R.plurals.day_number, numberOfDays, numberOfDays));

            // Entering one day removes birthdays and tasks from the grid, since the side column
            // shows them. Leaving it adds back the birthdays and only the all-day tasks, which are
            // the ones onLoadComplete took out of the grid.
            if (showBirthdaysSideColumn()) {
                if (numberOfDays == 1) {
                    mMultiDayView.removeBirthdays();
                } else if (numberOfDays > 1 && oneDay) {
                    mMultiDayView.addBirthdays(mBirthdays);
                }
            }

            if (numberOfDays == 1 && mSettingShowTasks) {
                mMultiDayView.removeTasks();
            } else if (numberOfDays > 1 && oneDay) {
                mMultiDayView.addTasks(mAllDayTasks);
            }
        } else {
            mDayTextView.setText(R.string.month);
        }

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Do nothing
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Switch to month view
        if (seekBar.getProgress() == 14) {
            mActivity.changeNavigation(1, false, R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    private void startDragAndDropMove() {
        // Both drag modes first open the support action mode with this fragment as its callback,
        // then switch the grid into the matching mode.
        onActionModeStarted();
        mMultiDayView.startDragAndDropModeMove(false);
    }

    private void startDragAndDropCopy() {
        onActionModeStarted();
        mMultiDayView.startDragAndDropModeCopy(false);
    }

    @SuppressLint("NewApi")
    @Override
    protected void updateWeather(String location, String forecastDay) {
        // Weather can arrive after the fragment is detached; then no view is touched.
        if (!isAdded()) {
            return;
        }

        int sizeOfSideColumn = Settings.Day.getDaySidebarSize(mActivity);
        Resources resources = getResources();

        // Shrinks the weather icons and the temperature text when the side column is at size 25 on
        // screens under 600dp. Each update applies these sizes again.
        if (sizeOfSideColumn == 25 && resources.getInteger(R.integer.sw_dp) < 600) {
            // Configure if side column is at 25% AND the device is not at least a 600dp device
            int padding = (int) resources.getDimension(R.dimen.week_weather_icon_height_small);

            LinearLayout.LayoutParams iconViewParams = (LinearLayout.LayoutParams) mWeatherTodayImageView.getLayoutParams();
            iconViewParams.width = padding;
            iconViewParams.height = padding;
            mWeatherTodayImageView.setLayoutParams(iconViewParams);

            iconViewParams = (LinearLayout.LayoutParams) mWeatherForecastImageView.getLayoutParams();
            iconViewParams.width = padding;
            iconViewParams.height = padding;
            mWeatherForecastImageView.setLayoutParams(iconViewParams);

            LinearLayout.LayoutParams tempTextViewParams = (LinearLayout.LayoutParams) mWeatherTodayTemperatureText.getLayoutParams();
            tempTextViewParams.height = padding;
            mWeatherTodayTemperatureText.setLayoutParams(tempTextViewParams);
            mWeatherTodayTemperatureText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.week_weather_today_temp_size_small));
            mWeatherForecastTemperatureText.setTextSize(11F);
        }

        // Real weather needs the setting, pro feature 7 and a current day inside the window. For
        // example, min day 100 and current day 103 read mWeather[3].
        if (mSettingShowWeather
                && ProUtil.isFeatureEnabled(mActivity, mActivity, 7)
                && (mWeatherCurrentDay >= mWeatherMinDay && mWeatherCurrentDay <= mWeatherMaxDay)) {
            boolean isToday = mWeatherCurrentDay == mWeatherMinDay;

            // Both the current conditions and the daily array are required; if either is missing,
            // the error view is shown.
            if (mCurrentWeather == null || mWeather == null) {
                showWeatherError();
                return;
            }

            // Fill the correct object
            Weather currentWeather = mWeather[mWeatherCurrentDay - mWeatherMinDay];

            // Today needs a condition or a temperature; other days need a condition, a minimum or
            // a maximum. An entry with none of these counts as missing.
            if (currentWeather == null
                    || (isToday && currentWeather.getCondition() == null && currentWeather.getTemp() == null)
                    || (!isToday && currentWeather.getCondition() == null && currentWeather.getMinTemp() == null && currentWeather.getMaxTemp() == null)) {
                showWeatherError();
                return;
            }

            // For today, the daily entry's condition and temperature are overwritten with the
            // current conditions, so the icon and temperature show the present state. This changes
            // the stored array entry.
            if (isToday) {
                currentWeather.setCondition(mCurrentWeather.getCondition());
                currentWeather.setTemp(mCurrentWeather.getTemp());
            }

            // Build all data strings and the icon resource
            int drawableResource = WeatherUtil.getWeatherResource(currentWeather.getCondition(), !isToday);
            String todayTempText = null;

            if (currentWeather.getTemp() != null) {
                todayTempText = String.format(Locale.getDefault(), "%.0f°", mCurrentWeather.getTemp());
            }

            String todayMinMaxText = null;

            if (currentWeather.getMinTemp() != null && currentWeather.getMaxTemp() != null) {
                todayMinMaxText = String.format(Locale.getDefault(), "%.0f° - %.0f°", currentWeather.getMinTemp(), currentWeather.getMaxTemp());
            }

            SpannableStringBuilder rainString = null;

            // Rain probability is a fraction, so 0.35 becomes " 35%". It follows a single glyph
            // that the span draws in the app's icon font.
            if (currentWeather.getRainProbability() != null) {
                rainString = new SpannableStringBuilder();
                rainString.append(Util.fromHtml("&#xE90D;"));
                rainString.setSpan(new CalligraphyTypefaceSpan(Util.getBC2IconFont(mActivity)), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                rainString.append(String.format(" %.0f%%", currentWeather.getRainProbability() * 100));
            }

            int todayLayoutVisibility;
            int forecastLayoutVisibility;

            // Start filling the layouts with data
            if (isToday) {
                // Today fills the today layout with its temperature and min-max range. Forecast
                // days put the min-max range into the forecast temperature field instead. Only the
                // filled layout is made visible.
                mWeatherTodayImageView.setImageResource(drawableResource);
                mWeatherTodayTemperatureText.setText(todayTempText);
                mWeatherTodayRainText.setText(rainString);
                if (mRightToLeftLayout) {
                    mWeatherTodayRainText.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                mWeatherTodayMinMaxText.setText(todayMinMaxText);

                todayLayoutVisibility = View.VISIBLE;
                forecastLayoutVisibility = View.GONE;
            } else {
                mWeatherForecastImageView.setImageResource(drawableResource);
                mWeatherForecastRainText.setText(rainString);
                if (mRightToLeftLayout) {
                    mWeatherForecastRainText.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                mWeatherForecastTemperatureText.setText(todayMinMaxText);

                todayLayoutVisibility = View.GONE;
                forecastLayoutVisibility = View.VISIBLE;
            }

            mWeatherCityText.setText(location);
            if (mRightToLeftLayout) {
                mWeatherCityText.setTextDirection(View.TEXT_DIRECTION_RTL);
                mWeatherPoweredBy.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            mWeatherContainer.setVisibility(View.VISIBLE);
            mWeatherEmptyText.setVisibility(View.GONE);
            mWeatherEmptyPicture.setVisibility(View.GONE);
            mWeatherCityText.setVisibility(View.VISIBLE);
            mWeatherPoweredBy.setVisibility(View.VISIBLE);

            mWeatherTodayLayout.setVisibility(todayLayoutVisibility);
            mWeatherForecastLayout.setVisibility(forecastLayoutVisibility);

            return;
        } else if (mShowDummyWeather && mWeatherCurrentDay == mWeatherMinDay) {
            if (mWeatherContainer == null) {
                // Views are not available
                return;
            }

            // Sample branch, used when a sample is requested and the current day is today: fixed
            // values of 32° and 28° - 36°, a sample city text and a pro-colored hint fill the
            // today layout.
            String todayTempText = String.format(Locale.getDefault(), "%.0f°", 32F);
            String todayMinMaxText = String.format(Locale.getDefault(), "%.0f° - %.0f°", 28F, 36F);

            // Start filling the layouts with data
            mWeatherTodayTemperatureText.setText(todayTempText);
            mWeatherTodayMinMaxText.setText(todayMinMaxText);

            mWeatherCityText.setText(getString(R.string.day_weather_example));
            if (mRightToLeftLayout) {
                mWeatherCityText.setTextDirection(View.TEXT_DIRECTION_RTL);
                mWeatherPoweredBy.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            mWeatherTodayImageView.setImageResource(R.drawable.ill_weather_clear_day);

            mWeatherPoweredBy.setText(getString(R.string.pref_themecolor_color_view_pro_text).concat(" - ")
                    .concat(getString(R.string.day_weather_example_hint)));
            mWeatherPoweredBy.setTextColor(ContextCompat.getColor(mActivity, R.color.color_pro));

            mWeatherContainer.setVisibility(View.VISIBLE);
            mWeatherEmptyText.setVisibility(View.GONE);
            mWeatherEmptyPicture.setVisibility(View.GONE);
            mWeatherCityText.setVisibility(View.VISIBLE);
            mWeatherPoweredBy.setVisibility(View.VISIBLE);

            mWeatherTodayLayout.setVisibility(View.VISIBLE);
            return;
        }

        // Reached when neither real nor sample weather applies, so the whole weather area is
        // hidden.
        if (mWeatherContainer == null) {
            // Views are not available
            return;
        }

        mWeatherContainer.setVisibility(View.GONE);
        mWeatherEmptyText.setVisibility(View.GONE);
        mWeatherEmptyPicture.setVisibility(View.GONE);
        mWeatherCityText.setVisibility(View.GONE);
        mWeatherPoweredBy.setVisibility(View.GONE);
        mWeatherTodayLayout.setVisibility(View.GONE);
        mWeatherForecastLayout.setVisibility(View.GONE);
    }

    /**
     * Bound in onCreateView; the click handling is inherited from the base class.
     */
    @OnClick
    public void onWeatherClick(View weatherContainerLayout) {
        handleClickOnWeather();
    }

    @Override
    protected void showWeatherError() {
        if (mWeatherContainer == null) {
            // Views are not available
            return;
        }

        mWeatherContainer.setVisibility(View.VISIBLE);

        // The message is chosen in this order. A stored location that is not the empty string
        // reports no location. If the location setting was never used and permission is missing,
        // the text asks the user to set it up. If permission alone is missing, that is reported.
        // Otherwise the flag for a failed location lookup picks between no location and not
        // loaded.
        if (!"".equals(Settings.Day.getDayWeatherLocation(mActivity))) {
            mWeatherEmptyText.setText(R.string.day_weather_nolocation);
        } else if (!SettingsHelper.Weather.hasWeatherLocationSettingBeenUsed(mActivity) && !PermissionGroupHelper.hasLocationPermission(mActivity)) {
            mWeatherEmptyText.setText(R.string.day_weather_touch_to_setup);
        } else if (!PermissionGroupHelper.hasLocationPermission(mActivity)) {
            mWeatherEmptyText.setText(R.string.day_weather_nopermission);
        } else {
            mWeatherEmptyText.setText(SettingsHelper.Weather.getWeatherFailedLocation(mActivity) ? R.string.day_weather_nolocation : R.string.day_weather_notloaded);
        }

        mWeatherEmptyText.setVisibility(View.VISIBLE);
        mWeatherEmptyPicture.setVisibility(View.VISIBLE);
        mWeatherCityText.setVisibility(View.GONE);
        mWeatherPoweredBy.setVisibility(View.GONE);
        mWeatherTodayLayout.setVisibility(View.GONE);
        mWeatherForecastLayout.setVisibility(View.GONE);
    }

    private void updateTasks(List<BaseItem> tasks) {
        // With tasks switched off, the header, list and empty text are all hidden. With tasks on,
        // the header stays visible even before the adapter exists.
        if (mSettingShowTasks) {
            mTasksHeader.setVisibility(View.VISIBLE);

            if (mTaskAdapter == null) {
                return;
            }

            // The passed list only decides whether anything was loaded. The rows come from a fresh
            // TaskLoaderHelper query for the single current day, using the hide-completed and sort
            // settings, and include overdue tasks only when that day is today. Non-Task results
            // are dropped.
            if (tasks != null && tasks.size() > 0) {
                List<BaseItem> tasksUnfilteredIds = TaskLoaderHelper.loadTasks(mActivity, mWeatherCurrentDay, mWeatherCurrentDay, mWeatherCurrentDay, null, false,
                        Settings.Ui.getTasksHideCompleted(mActivity), mToday == mWeatherCurrentDay && Settings.Ui.getTasksShowOverdueToday(mActivity), Settings.Day.getDayTasksSort(mActivity));
                List<Task> filteredTasks = new ArrayList<>();

                for (BaseItem task : tasksUnfilteredIds) {
                    if (task instanceof Task) {
                        filteredTasks.add((Task) task);
                    }
                }

                mTaskAdapter.setTasks(filteredTasks);
            } else {
                // A null list makes getCount return 0, so the list shows its empty view.
                mTaskAdapter.setTasks(null);
            }
        } else {
            mTasksHeader.setVisibility(View.GONE);
            mTasksList.setVisibility(View.GONE);
            mTasksEmptyText.setVisibility(View.GONE);
        }
    }

    private void updateBirthdays(List<BaseItem> birthdays) {
        // When birthdays are not in the side column, the header is hidden and nothing else
        // changes; mContactBadges is null in that case.
        if (!showBirthdaysSideColumn()) {
            mBirthdayHeader.setVisibility(View.GONE);
            return;
        }

        // badgesUsed counts the badge slots taken. badgesToShowTotally counts the current day's
        // birthdays that arrive after every badge is already taken.
        int badgesUsed = 0;
        int badgesToShowTotally = 0;
        List<Birthday> hiddenBirthdays = new ArrayList<>();

        if (birthdays != null && birthdays.size() > 0) {
            for (BaseItem baseItem : birthdays) {
                if (baseItem instanceof Birthday) {
                    Birthday birthday = (Birthday) baseItem;

                    // Only birthdays on the current day count. Those with a contact photo take
                    // badges first; the others wait in hiddenBirthdays and fill the remaining
                    // badges afterwards.
                    if (baseItem.getStartDay() == mWeatherCurrentDay) {
                        // Example with eight badges and ten birthdays that all have photos: the
                        // first eight fill badges, then the ninth and tenth find 0+8 and 1+8 at or
                        // above 8, so badgesToShowTotally ends at 2.
                        if ((hiddenBirthdays.size() + badgesUsed) >= mContactBadges.size()) {
                            badgesToShowTotally++;
                        }

                        if (badgesUsed < mContactBadges.size() && birthday.getLinkedContact() != null && birthday.getLinkedContact().getPhotoThumbUri() != null) {
                            fillBadge(badgesUsed, birthday);
                            badgesUsed++;
                        } else {
                            hiddenBirthdays.add(birthday);
                        }
                    }
                }
            }
        }

        for (Birthday birthday : hiddenBirthdays) {
            if (!(badgesUsed < mContactBadges.size())) {
                break;
            }

            fillBadge(badgesUsed, birthday);
            badgesUsed++;
        }

        // Pads the last used row with invisible badges so the row keeps its width. With four per
        // row and five used, badges 5 to 7 become invisible and badgesUsed becomes 8. With four
        // used, the loop stops at once because 4 % 4 is 0.
        if (badgesUsed > 0) {
            // Fill the rest of the current row with invisible badges
            for (int i = badgesUsed; i < mContactBadges.size(); i++) {
                if (i % mBirthdayBadgesRowCount == 0) {
                    break;
                }

                mContactBadges.get(i).setVisibility(View.INVISIBLE);
                badgesUsed++;
            }
        }

        // Every badge after the used ones is removed from the layout.
        if (mContactBadges != null) {
            for (int i = badgesUsed; i < mContactBadges.size(); i++) {
                mContactBadges.get(i).setVisibility(View.GONE);
            }
        }

        mBirthdayHeader.setVisibility(badgesUsed == 0 ? View.GONE : View.VISIBLE);

        // The second row shows only when more badges are used than fit in one row.
        if (mBirthdayBadgeRow2 != null) {
            mBirthdayBadgeRow2.setVisibility(badgesUsed <= mBirthdayBadgesRowCount ? View.GONE : View.VISIBLE);
        }

        // On overflow, the last badge is hidden and the "+ n" text counts the overflow plus that
        // hidden badge, so two overflow birthdays show "+ 3".
        if (badgesToShowTotally > 0) {
            mContactBadges.get(mContactBadges.size() - 1).setVisibility(View.GONE);
            mMoreContacts.setVisibility(View.VISIBLE);
            mMoreContacts.setText("+ ".concat(String.valueOf(badgesToShowTotally + 1)));
        } else {
            mMoreContacts.setVisibility(View.GONE);
        }
    }

    /**
     * Age text is computed for the year of the selected date. Index 0 sets the birthday opened by
     * the header click; the last index sets the one opened by the "+ n" click.
     */
    private void fillBadge(int index, Birthday birthday) {
        int date = mActivity.getShownTimeSelected().get(Calendar.YEAR);

        mContactBadges.get(index).setContactInfo(birthday.name, BirthdayUtil.getAgeText(mActivity, birthday, date, mToday, true));
        BirthdayUtil.fillContactBadge(mActivity, mContactBadges.get(index), birthday, -1, mContactPermissionGranted);
        // Past birthdays fade when fading is on, and the dark-theme flag adjusts the fade.
        // Otherwise fading is switched off explicitly, since the same badge view is reused on
        // every update and may still be faded from an earlier birthday.
        if (mFadePastEvents && EventUtil.eventIsInPast(birthday, mActivity)) {
            mContactBadges.get(index).setFadeOutBadge(true, ThemeUtil.isDarkTheme(Settings.Themecolor.getTheme(mActivity)));
        } else {
            mContactBadges.get(index).setFadeOutBadge(false, false);
        }

        mContactBadges.get(index).setVisibility(View.VISIBLE);

        if ((index == 0)) {
            mFirstBirthday = birthday;
        } else if (index == mContactBadges.size() - 1) {
            mFirstBirthdayWithoutBadge = birthday;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Task currentTask = (Task) mTaskAdapter.getItem(position);
        mActivity.showEvent(currentTask, position);

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Task currentTask = (Task) mTaskAdapter.getItem(position);
        mActivity.editEvent(currentTask);

        return true;
    }

    @Override
    public void onSelectProFeature(int featureId) {
        // featureId is ignored; the pro dialog always opens for the drag-and-drop feature set with
        // id 4 and names this class as its source.
        DialogActivity.open(mActivity, -1, GoProDialogFragment.class,
                GoProDialogFragment.createBundle(4, ProFeatureSet.FEATURE_SET_DRAG_N_DROP, WeekFragment.class.getName()));
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // The mode is kept so that hasActiveActionMode and the title, subtitle and icon callbacks
        // can reach it. Both icons start disabled until the grid reports otherwise, and
        // invalidating the options menu hides its items.
        mActionMode = mode;

        mActionModeUndoIconEnabled = false;
        mActionModeDeleteIconEnabled = false;

        MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(R.menu.fragment_week_am, menu);
        mActivity.invalidateOptionsMenu();

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Delete and undo visibility follow the flags set by onActionIconStatusChanged, which
        // calls invalidate to run this again. In right-to-left layouts the undo icon is swapped
        // for its mirrored drawable.
        MenuItem deleteItem = menu.findItem(R.id.week_drag_and_drop_delete);
        deleteItem.setVisible(mActionModeDeleteIconEnabled);

        if (mRightToLeftLayout) {
            MenuItem undoItem = menu.findItem(R.id.week_drag_and_drop_undo);
            undoItem.setIcon(ContextCompat.getDrawable(mActivity, R.drawable.ic_undo_rtl_24dp));
        }
        MenuItem undoItem = menu.findItem(R.id.week_drag_and_drop_undo);
        undoItem.setVisible(mActionModeUndoIconEnabled);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

        // Both items keep the action mode open; it ends only through onDestroyActionMode.
        if (item.getItemId() == R.id.week_drag_and_drop_undo) {
            // Keep action mode and undo current changes
            mMultiDayView.executeUndo();
        } else if (item.getItemId() == R.id.week_drag_and_drop_delete) {
            // Keep action mode but mark event for deletion
            mMultiDayView.deleteDraggedEvent();
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing mActionMode re-enables the main menu items once invalidateOptionsMenu runs
        // onPrepareOptionsMenu again.
        mMultiDayView.endDragAndDrop();
        mActionMode = null;
        mActivity.invalidateOptionsMenu();
    }

    @Override
    public void onActionModeStarted() {
        mActivity.startSupportActionMode(this);
    }

    @Override
    public void onActionIconStatusChanged(boolean deleteEnabled, boolean undoEnabled) {
        // The action mode's close icon becomes a check mark while dragging, and
        // onActionModeFinished restores the back arrow. The view id comes from an R class other
        // than the app's own.
        AppCompatImageView closeButton = (AppCompatImageView) mActivity.findViewById(com.android.calendar.R.id.action_mode_close_button);
        closeButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_check_24dp));

        mActionModeDeleteIconEnabled = deleteEnabled;
        mActionModeUndoIconEnabled = undoEnabled;

        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    @Override
    public void onActionModeTitleChanged(String title) {
        if (mActionMode != null) {
            mActionMode.setTitle(title);
            mActionMode.invalidate();
        }
    }

    @Override
    public void onActionModeSubtitleChanged(boolean dateRangeMode, int startMinuteLocal, int endMinuteLocal, long startDateLocalMillis, int startDayOffset, boolean isEvent) {
        // The flag is kept so that onDaysChanged goes on refreshing the range subtitle. Otherwise
        // the subtitle shows the dragged item's times and date.
        mActionModeShowDateRange = dateRangeMode;

        if (mActionMode != null) {
            if (mActionModeShowDateRange) {
                mActionMode.setSubtitle(mActivity.getSupportActionBar() != null ? mActivity.getSupportActionBar().getTitle() : "");
            } else {
                mActionMode.setSubtitle(getActionModeSubtitleText(startMinuteLocal, endMinuteLocal, startDateLocalMillis, startDayOffset));
            }
        }
    }

    @Override
    public void onActionModeFinished(List<BaseItem> cachedObjects, List<BaseItem> passedObjects, List<BaseItem> derivedObjects, int mode) {
        AppCompatImageView closeButton = (AppCompatImageView) mActivity.findViewById(com.android.calendar.R.id.action_mode_close_button);
        closeButton.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_arrow_back_24dp));

        // Outside copy mode, a timed multi-day event exists as a primary item plus duplicates. For
        // each such duplicate among the passed items, the cached primary with the same id and
        // original begin takes its end minute and end from the matching cached duplicate, so the
        // stored event ends where that duplicate ends.
        if (mode != 2) {
            // Multi-day duplicate events could have been changed. Copy their end back to the primary item
            for (BaseItem derivedEvent : passedObjects) {
                if (derivedEvent.isMultiDayDuplicate() && !derivedEvent.drawAsAllDay()) {
                    int derivedPrimaryIndex = -1;
                    int derivedDuplicateIndex = -1;
                    int currentIndex = 0;

                    // The scan ends at the first matching duplicate. Unless both a primary and
                    // that duplicate were found, nothing is copied.
                    for (BaseItem event : cachedObjects) {
                        if (event.getItemId().equals(derivedEvent.getItemId()) && event.getMultiDayOriginalBegin() == derivedEvent.getMultiDayOriginalBegin() && !event.isMultiDayDuplicate()) {
                            derivedPrimaryIndex = currentIndex;
                        } else if (event.getItemId().equals(derivedEvent.getItemId()) && event.getMultiDayOriginalBegin() == derivedEvent.getMultiDayOriginalBegin()
                                && event.isMultiDayDuplicate() == derivedEvent.isMultiDayDuplicate()
                                && event.drawAsAllDay() == derivedEvent.drawAsAllDay()) {

                            derivedDuplicateIndex = currentIndex;
                            break;
                        }

                        currentIndex++;
                    }

                    if (derivedPrimaryIndex != -1 && derivedDuplicateIndex != -1) {
                        cachedObjects.get(derivedPrimaryIndex).setEndMinute(cachedObjects.get(derivedDuplicateIndex).getEndMinute());
                        cachedObjects.get(derivedPrimaryIndex).setEnd(cachedObjects.get(derivedDuplicateIndex).getEnd());
                    }
                }
            }
        }

        // Update events
        List<CalendarOperation> operations = new ArrayList<>();
        String originalEventIdToSyncOnOutlook = null;

        // Each cached primary is matched against the passed items. Duplicates are skipped because
        // their changes were folded into the primary above.
        for (BaseItem cachedEvent : cachedObjects) {
            if (cachedEvent.isMultiDayDuplicate()) {
                continue;
            }

            for (BaseItem passedEvent : passedObjects) {
                // In copy mode, cached items whose id starts with COPIEDEVENT are saved as new
                // items with -1 as the first argument, unless marked for deletion. Any other
                // cached item goes through the change check below, as in update mode.
                if (mode == 2 && cachedEvent.getItemId().startsWith("COPIEDEVENT")) {
                    // Copy mode
                    if (cachedEvent.getItemId().equals(passedEvent.getItemId())) {
                        if (!cachedEvent.isMarkedForDeletion()) {
                            cachedEvent.setDtstart(cachedEvent.getBegin());
                            cachedEvent.setDtend(cachedEvent.getEnd());
                            // Duration is stored in seconds: a begin-to-end span of 90 minutes, 5
                            // 400 000 ms, gives P5400S.
                            cachedEvent.setDuration("P" + (((cachedEvent.getEnd() - cachedEvent.getBegin()) / 1000)) + "S");
                            operations.add(cachedEvent.getSaveContentProviderOperations(-1, mActivity, null));
                        }
                        break;
                    }
                } else if (cachedEvent.getItemId().equals(passedEvent.getItemId()) && cachedEvent.getMultiDayOriginalBegin() == passedEvent.getMultiDayOriginalBegin() &&
                        itemHasBeenModified(cachedEvent, passedEvent, derivedObjects)) {

                    // Update or delete mode
                    if (cachedEvent.isMarkedForDeletion()) {
                        // Mark Event/Task for deletion
                        String rrule = cachedEvent.getRrule();
                        // For recurring events, the first collection id seen is kept for the
                        // device-specific workaround that runs after the operations.
                        operations.add(cachedEvent.getDeleteContentProviderOperation(0, mActivity));

                        if (cachedEvent instanceof Event && rrule != null && !rrule.isEmpty() && originalEventIdToSyncOnOutlook == null) {
                            originalEventIdToSyncOnOutlook = cachedEvent.getCollectionId();
                        }
                    } else {

                        // Update Event/Task
                        cachedEvent.setDtstart(cachedEvent.getBegin());
                        cachedEvent.setDtend(cachedEvent.getEnd());
                        cachedEvent.setDuration("P" + (((cachedEvent.getEnd() - cachedEvent.getBegin()) / 1000)) + "S");

                        String rrule = cachedEvent.getRrule();
                        operations.add(cachedEvent.getSaveContentProviderOperations(0, mActivity, null));

                        if (cachedEvent instanceof Event && rrule != null && !rrule.isEmpty()) {
                            // For recurring events with a sync id, reminders and attendees are
                            // read from the content resolver and saved again under this item's id,
                            // after the item's own save operation.
                            Event event = (Event) cachedEvent;
                            // Re-save reminders and attendees of synced recurring events

                            if (event.getSyncId() != null) {
                                for (BaseReminder reminder : cachedEvent.getReminders(mActivity.getContentResolver())) {
                                    reminder.setItemId(cachedEvent.getItemId());
                                    operations.add(reminder.getSaveContentProviderOperation());
                                }

                                for (EventAttendee attendee : event.getAttendees(mActivity.getContentResolver())) {
                                    attendee.setEventId(cachedEvent.getItemId());
                                    operations.add(attendee.getSaveContentProviderOperation());
                                }
                            }
                        }

                        // Same rule as for deletions: only the first recurring event's collection
                        // id is kept.
                        if (cachedEvent instanceof Event && rrule != null && !rrule.isEmpty() && originalEventIdToSyncOnOutlook == null) {
                            originalEventIdToSyncOnOutlook = cachedEvent.getCollectionId();
                        }
                    }

                    break;
                }
            }
        }

        // All operations go into one CalendarQueryHandler call; nothing starts when none were
        // collected.
        if (operations.size() > 0) {

            CalendarOperation[] operationsArray = operations.toArray(new CalendarOperation[operations.size()]);

            CalendarQueryHandler queryHandler = new CalendarQueryHandler(mActivity);
            queryHandler.startOperation(operationsArray);
        }

        // The workaround in EventUtil runs only when a recurring event was changed or deleted and
        // deviceHasEmuiRom returns true.
        if (originalEventIdToSyncOnOutlook != null && EventUtil.deviceHasEmuiRom()) {
            EventUtil.executeWorkaroundForEmuiRoms(mActivity, originalEventIdToSyncOnOutlook);
        }
    }

    private boolean itemHasBeenModified(BaseItem cachedEvent, BaseItem passedEvent, List<BaseItem> derivedEvents) {
        // Returns true as soon as the passed item differs from the cached one. Otherwise the first
        // derived item with the same id and original begin decides: if equal, the item is
        // unchanged; if different, its times, days and deletion mark are copied into the cached
        // item, which the caller then saves, and true is returned. With no derived match, the item
        // counts as unchanged.
        if (!passedEvent.partialCopyEquals(cachedEvent)) {
            // Cached item differs from the passed item
            return true;
        }

        for (BaseItem currentDerivedEvent : derivedEvents) {

            if (cachedEvent.getItemId().equals(currentDerivedEvent.getItemId()) && cachedEvent.getMultiDayOriginalBegin() == currentDerivedEvent.getMultiDayOriginalBegin()) {

                if (currentDerivedEvent.partialCopyEquals(cachedEvent)) {
                    // Derived item matches the cached item
                    return false;
                } else {
                    // Update the cached item with the derived item values
                    cachedEvent.setBegin(currentDerivedEvent.getBegin());
                    cachedEvent.setStartDay(currentDerivedEvent.getStartDay());
                    cachedEvent.setEndDay(currentDerivedEvent.getEndDay());
                    cachedEvent.setStartMinute(currentDerivedEvent.getStartMinute());
                    cachedEvent.setMultiDayOriginalStartDay(currentDerivedEvent.getMultiDayOriginalStartDay());
                    cachedEvent.setMultiDayOriginalStartMinute(currentDerivedEvent.getMultiDayOriginalStartMinute());
                    cachedEvent.setEndMinute(currentDerivedEvent.getEndMinute());
                    cachedEvent.setEnd(currentDerivedEvent.getEnd());
                    cachedEvent.setMarkedForDeletion(currentDerivedEvent.isMarkedForDeletion());
                    return true;
                }
            }
        }

        return false;
    }

    private CharSequence getActionModeSubtitleText(int startMinuteLocal, int endMinuteLocal, long date, int dayOffset) {
        boolean isRTLLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        SpannableStringBuilder returnValue = new SpannableStringBuilder();

        // Offset 0 shows the times and date of one day, such as a start and end time followed by
        // the month and day; equal start and end minutes show only the start time. A nonzero
        // offset shows only the date range from date to date plus that many days.
        if (dayOffset == 0) {
            Locale locale = Locale.getDefault();
            SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(
                    mIs24HourFormat, true, true, locale.getLanguage()), locale);

            String startTime = DateTimeUtil.getTimeAsText(startMinuteLocal, mCalendar, dateFormat, !mIs24HourFormat);
            returnValue.append(startTime);

            if (startMinuteLocal != endMinuteLocal) {
                // Different start and end time
                if (isRTLLayout) {
                    // Right-to-left mark keeps the '-' character in place
                    returnValue.append("\u200f");
                }

                returnValue.append(" - ");
                String endTime = DateTimeUtil.getTimeAsText(endMinuteLocal, mCalendar, dateFormat, !mIs24HourFormat);
                returnValue.append(endTime);
            }

            returnValue.append("  ");
            // mCalendar is set to the given date only to read its year, which formatMonthDay
            // receives.
            mCalendar.setTimeInMillis(date);
            int currentYear = mCalendar.get(Calendar.YEAR);
            String formattedDate = DateTimeUtil.formatMonthDay(mActivity, date, TimeZone.getDefault(), currentYear, true);
            returnValue.append(formattedDate);
        } else {
            // The end date uses the default time zone of a new Calendar, and that zone's id is
            // passed to the range formatter.
            Calendar endDate = Calendar.getInstance();
            endDate.setTimeInMillis(date);
            endDate.add(Calendar.DAY_OF_YEAR, dayOffset);
            String formattedDate = DateTimeUtil.formatDateRange(mActivity, date, endDate.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH, endDate.getTimeZone().getID());
            returnValue.append(formattedDate);
        }

        return returnValue;
    }

    @Override
    public void onNewEventPutInPlace(long startDateMillis, boolean isAllDay) {
        // For all-day items, the zone offset at that instant is added. Local midnight in a zone
        // two hours ahead of UTC is 22:00 UTC the day before, and adding 7 200 000 ms moves it to
        // 00:00 UTC on the same calendar date.
        if (isAllDay) {
            long offset = Calendar.getInstance().getTimeZone().getOffset(startDateMillis);
            startDateMillis += offset;
        }

        // Guests are editable only for timed items and only when the create-shows setting is 0.
        boolean editGuests = !isAllDay && Settings.CreateEdit.getCreateShows(mActivity) == 0;

        startActivity(EditActivity.getCreateIntent(mActivity, startDateMillis, isAllDay, editGuests));
    }

    @Override
    public void onDoubleTapOnEventArea(long startDateMillis, long startDateWeek, int dayNumber) {
        long newStartDate;

        // dayNumber is the grid's current day count. From a one-day view, tapping the same day
        // that was saved returns to the saved range and count.
        if (dayNumber == 1) {
            if (startDateMillis == mDoubleTapStartDateTappedDay) {
                // Update range and go back to "n" days view
                newStartDate = mDoubleTapStartDateWeek;
                dayNumber = mDoubleTapDayNumberWeek;
            } else {
                // Keep range but change to one day view
                dayNumber = mDoubleTapDayNumberWeek == 0 ? Settings.Week.getWeekViewStartupDays(mActivity) : mDoubleTapDayNumberWeek;
                // Otherwise the saved count, or the startup setting when none was saved, is kept
                // and the tapped day is placed near the middle. Seven days give ceil(3.5) - 1 = 3,
                // so the range starts three days before the tapped day; four days give 1.
                int zeroBasedDayNumber = (int) Math.ceil(dayNumber / 2.0f) - 1;

                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(startDateMillis);
                cal.add(Calendar.DAY_OF_YEAR, -zeroBasedDayNumber);

                newStartDate = cal.getTimeInMillis();
            }

            // Leaving the one-day view puts the side-column items back into the grid.
            mMultiDayView.addTasks(mDayTasks);
            mMultiDayView.addBirthdays(mBirthdays);
        } else {
            // Switch to "one day" view but save startDate and dayNumber for getting back to m days view
            newStartDate = startDateMillis;
            // Saving the tapped day and the previous range lets the next double tap on the same
            // day return to them.
            mDoubleTapStartDateTappedDay = startDateMillis;
            mDoubleTapStartDateWeek = startDateWeek;
            mDoubleTapDayNumberWeek = dayNumber;
            dayNumber = 1;
            mMultiDayView.removeTasks();
            mMultiDayView.removeBirthdays();
        }

        mActivity.setShownTime(newStartDate, false);
        mMultiDayView.scrollToDate(newStartDate, true);
        // Moving the seek bar to the new count runs onProgressChanged when the value changes,
        // which updates the side column and the label.
        mDaysToShow = dayNumber - 1;
        mDaySeekBar.setProgress(mDaysToShow);
    }

    private void updateShowSideColumn(int zeroBasedNumberOfDaysInView) {
        boolean isOneDayView = zeroBasedNumberOfDaysInView == 0;
        // The column shows only in a one-day view. Without pro feature 7 it needs tasks or
        // birthdays switched on; with it, weather also counts unless the weather report setting is
        // removed.
        boolean isFreeUserAndWantsToShowTasksAndOrBirthdays = !ProUtil.isFeatureEnabled(mActivity, mActivity, 7)
                && (mSettingShowTasks || mSettingShowBirthdays);
        boolean isProUserAndWantsToShowAtLeastOneOfAllSettings = ProUtil.isFeatureEnabled(mActivity, mActivity, 7)
                && (mSettingShowTasks || mSettingShowBirthdays || (mSettingShowWeather && !Util.removeWeatherReportSetting()));
        mShowSideColumn = isOneDayView && (isFreeUserAndWantsToShowTasksAndOrBirthdays || isProUserAndWantsToShowAtLeastOneOfAllSettings);
    }

    private boolean showBirthdaysSideColumn() {
        // Birthdays go into the side column when their setting is on and the screen is in portrait
        // or the device is a tablet.
        return (!Util.isLandscape(mActivity) || Util.isTablet(mActivity)) && mSettingShowBirthdays;
    }

    /**
     * Adapter for the side column's task list. When the FAB is shown and at least one task exists,
     * it appends a blank spacer row after the tasks.
     */
    private class TaskAdapter extends BaseAdapter {

        private List<Task> mTasks;

        public void setTasks(List<Task> tasks) {
            mTasks = tasks;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Example: three tasks with the FAB give 4 rows, with position 3 as the spacer;
            // without the FAB they give 3; a null list gives 0.
            return mTasks != null ? (mShowFab && mTasks.size() > 0 ? mTasks.size() + 1 : mTasks.size()) : 0;
        }

        @Override
        public Object getItem(int position) {
            return mTasks != null ? (mShowFab && mTasks.size() > 0 && position == getCount() -1 ? null : mTasks.get(position)) : null;
        }

        @Override
        public long getItemId(int position) {
            // The spacer row has id -2, which getItemViewType uses to tell it apart; task rows use
            // the hash of the task id.
            return mTasks != null ? (mShowFab && mTasks.size() > 0 && position == getCount() -1 ? -2L : mTasks.get(position).getId().hashCode()) : -1L;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (getItemId(position) == -2L) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int type = getItemViewType(position);
            TaskViewHolder holder = null;

            // Task rows reuse the recycled view and the holder stored in its tag. The spacer is
            // built anew each time as a 1-pixel-wide view with the FAB dummy height.
            if (type == 1) {
                if (view == null) {
                    holder = new TaskViewHolder();
                    view = LayoutInflater.from(mActivity).inflate(R.layout.fragment_week_task, parent, false);
                    view.setTag(holder);
                    ButterKnife.bind(holder, view);
                } else {
                    holder = (TaskViewHolder) view.getTag();
                }
            } else if (type == 0) {
                // Empty spacer item below the tasks to keep room for the FAB
                view = new View(mActivity);
                view.setLayoutParams(new AbsListView.LayoutParams(1, Math.round(getResources().getDimension(R.dimen.fab_dummy_task_item_day_view))));
            }

            if (type == 1) {
                Task currentTask = (Task) getItem(position);

                // holder.task must be set before setChecked. On a recycled row, a changed checked
                // state fires the bound listener, which saves the status to holder.task.
                holder.task = currentTask;
                holder.checkbox.setChecked(currentTask.isStatus());
                holder.checkbox.setPriority(currentTask.getPriority());
                holder.title.setText(currentTask.getEventTitleOrNoTitle(mActivity));

                // Past tasks get the strip color at alpha 75 and a checkbox tinted with the faded
                // theme color; other tasks keep full color with the icon color tint.
                if (mFadePastEvents && EventUtil.eventIsInPast(currentTask, mActivity)) {
                    int color = ColorUtils.setAlphaComponent(currentTask.getColor(), mFadePastEventsAlpha);
                    holder.color.setBackgroundColor(color);

                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(mColorFadeOutDayTasks, PorterDuff.Mode.MULTIPLY);
                    holder.checkbox.setColorFilter(porterDuffColorFilter);
                } else {
                    holder.color.setBackgroundColor(currentTask.getColor());
                    PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(mIconColor, PorterDuff.Mode.MULTIPLY);
                    holder.checkbox.setColorFilter(porterDuffColorFilter);
                }
                // Called directly with a null button to apply the strike-through and text color
                // for the status. This also saves the status again and invalidates the grid.
                holder.onTaskStateChange(null, currentTask.isStatus());

                // Extra subtasks keep the strip's space but hide it.
                holder.color.setVisibility(currentTask.isExtraSubtask() ? View.INVISIBLE : View.VISIBLE);
                if (mShowEmoticon && currentTask.getEmoticon() != 0) {
                    holder.emoticon.setVisibility(View.VISIBLE);
                    holder.emoticon.setImageDrawable(ContextCompat.getDrawable(mActivity, currentTask.getEmoticon()));
                } else {
                    holder.emoticon.setVisibility(View.GONE);
                }
            }

            return view;
        }
    }

    /**
     * Row views bound by annotation ids; getView sets task on every bind, before the checkbox
     * state is set.
     */
    class TaskViewHolder {
        @BindView(R.id.week_task_item_color)
        ImageView color;
        @BindView(R.id.week_task_emoticon)
        ImageView emoticon;
        @BindView(R.id.week_task_item_checkbox)
        TaskCheckbox checkbox;
        @BindView(R.id.week_task_item_title)
        TextView title;
        private Task task;

        @OnCheckedChanged
        void onTaskStateChange(CompoundButton buttonView, boolean isItemStatusNow) {
            // The status is saved first, then the title is styled. Checked tasks are struck
            // through and use the disabled color, or the faded color when past with fading on.
            // Unchecked tasks lose the strike and use the normal or faded color. The grid is then
            // invalidated so it redraws.
            task.saveStatus(mActivity, isItemStatusNow);

            TypedValue value = new TypedValue();

            if (isItemStatusNow) {
                // OR sets only the strike-through bit and keeps the other paint flags.
                title.setPaintFlags(title.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                // Check if item is currently a "past" event
                if (mFadePastEvents && EventUtil.eventIsInPast(task, mActivity)) {
                    mActivity.getTheme().resolveAttribute(R.attr.fade_day_tasks, value, true);
                    title.setTextColor(ContextCompat.getColor(mActivity, value.resourceId));
                } else {
                    mActivity.getTheme().resolveAttribute(R.attr.disabled_events_tasks, value, true);
                    title.setTextColor(ContextCompat.getColor(mActivity, value.resourceId));
                }
            } else {
                // AND with the inverted bit clears only the strike-through flag.
                title.setPaintFlags(title.getPaintFlags() & (~ Paint.STRIKE_THRU_TEXT_FLAG));

                if (mFadePastEvents && EventUtil.eventIsInPast(task, mActivity)) {
                    mActivity.getTheme().resolveAttribute(R.attr.fade_day_tasks, value, true);
                    title.setTextColor(ContextCompat.getColor(mActivity, value.resourceId));
                } else {
                    mActivity.getTheme().resolveAttribute(R.attr.day_tasks, value, true);
                    title.setTextColor(ContextCompat.getColor(mActivity, value.resourceId));
                }
            }

            mMultiDayView.invalidate();
        }
    }
}
