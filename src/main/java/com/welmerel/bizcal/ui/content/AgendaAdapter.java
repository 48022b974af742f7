/*
 * Feeds a sticky-header list with agenda rows for events, tasks, birthdays and invites, and runs
 * the contextual action bar used to select and act on those rows. setEvents stores the item list,
 * optionally inserting one placeholder row for each day with nothing on it, and then calls
 * notifyDataSetChanged. getCount, getItem and getItemId map list positions onto that list, adding
 * optional decoration rows at the top and bottom and a trailing spacer row; getItemViewType
 * derives each row's type from the negative ids getItemId returns. getView inflates a layout per
 * type and fills it through a ViewHolder, while getHeaderId and getHeaderView group rows under
 * headers chosen by the sort mode. Selection state lives in mSelectedIds and is shared by
 * itemSelected, markDateRange, bindView, updateViews and the ActionMode callbacks; mActionMode is
 * non-null between onCreateActionMode and onDestroyActionMode.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ActionMode;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.welmerel.Weather;
import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.GoProDialogFragment;
import com.welmerel.bizcal.ui.settings.AgendaPreferences;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.ProFeatureSet;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.util.WeatherUtil;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.bizcal.view.DateDayText;
import com.welmerel.bizcal.view.DayBar;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.TaskCheckbox;
import com.dftsoft.fopz.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as its own ActionMode.Callback, so the selected ids, the menu shown for them and the
 * dimming of rows all live in one object. The same class serves the agenda, the task list, the
 * invite list and the notification popup, switched by the mUsedFor flags that the constructor
 * fixes. Most appearance settings are read once in the constructor, so a settings change takes
 * effect when a new adapter is built, apart from the two public setters that recompute single
 * flags.
 */
public class AgendaAdapter extends BaseAdapter implements ActionMode.Callback, StickyListHeadersAdapter {

    /**
     * The four view type values run from 0 to 3, which matches getViewTypeCount returning 4; a
     * list view expects each type to lie in the range zero to count minus one, so a new type needs
     * both a new constant and a larger count.
     */
    private static final int TYPE_EVENT = 1;
    private static final int TYPE_DECORATION = 0;
    private static final int TYPE_LISTEMPTY_ITEM = 2;
    private static final int TYPE_DUMMY_QUICK_ADD = 3;
    private BaseActivity mActivity;
    protected LayoutInflater mInflater;
    private Typeface mIconTypeface;
    private List<BaseItem> mEventList;
    private boolean mShowHeaderFooter;
    private boolean mUsedForTasks;
    private boolean mUsedForInvites;
    private boolean mUsedForNotificationPopup;
    protected Weather mCurrentWeather;
    protected Weather[] mWeather;
    private boolean mIs24h;
    protected boolean mRightToLeftLayout;
    protected SimpleDateFormat mDateFormatHoursAmPm;
    private Calendar mCalendarWeek;
    private int mHeaderTodayBackground;
    private int mReminderTextColor;
    private int mMinDay;
    private int mMaxDay;
    /**
     * Sort mode passed to setEvents; -1 groups rows by start day in getHeaderId and is also the
     * one mode in which bindView appends the subtask summary line.
     */
    private int mSort = -1;
    private boolean mHighlightToday;
    /**
     * Snapshot taken when the adapter is built; updateToday refreshes mToday, mTodayInMillis and
     * mCurrentYear, while mCalendar itself is reused as scratch space when bindView reformats a
     * start time.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private int mToday = DateTimeUtil.getJulianDay(mCalendar);
    private long mTodayInMillis = mCalendar.getTimeInMillis();
    private int mCurrentYear = mCalendar.get(Calendar.YEAR);
    /**
     * Shared buffer filled by DateTimeUtil.getListItemTimes on every bind: slots 0 to 2 go to the
     * colored box, slot 2 is compared with the pm string, and slot 3 is used in the info line. The
     * values are valid only for the row currently being bound.
     */
    private final String[] mTimes = new String[4];
    private CharSequence mEmptyMessage;
    private MainActivity mMainActivity;
    private int mDescriptionMaxLines;
    protected int mColorBoxLayout;
    private int mColorBoxSize;
    protected int mHeaderPadding;
    private boolean mShowBirthdayBadge;
    private boolean mShowBirthdayBadgeWithPhoto;
    protected int mBadgeSizeInPixels;
    private int mAllDayIndicator;
    private boolean mShowEmptyDays;
    private boolean mContactPermissionGranted;
    private StickyListHeadersListView mListView;
    protected boolean mDrawEmoticonsBeforeTitle;
    protected boolean mDrawEmoticons;
    protected boolean mDrawEmoticonsInTasks;
    protected boolean mDrawEmoticonsInTasksBeforeTitle;
    private float mEmoticonBeforeTitleSize;
    private int mEmoticonBeforeTitlePadding;
    private boolean mFadePastEvents;
    protected int mColorDisabled;
    protected int mColorDefault;
    private int mFadeBirthdayBadgeColor;

    protected ActionMode mActionMode;
    /**
     * Holds BaseItem.getId() strings, not list positions, so a selection survives scrolling and
     * recycling; startActionMode replaces the list object and onDestroyActionMode clears it.
     */
    protected ArrayList<String> mSelectedIds = new ArrayList<String>();
    /**
     * Set when items are added through itemSelected or markDateRange, and read in
     * onPrepareActionMode to decide whether the multi-day copy entry stays visible.
     */
    private boolean mSelectedIdsContainsMoreThanOneParentItem;

    /**
     * Maps each task collection id to a small sequential number, which getHeaderId returns as the
     * header id in sort mode 6.
     */
    private Map<String, Integer> mTaskListIdMap = new HashMap<>();
    /**
     * When true, and the list is not empty, getCount reports one extra trailing position that is
     * drawn as an empty spacer row.
     */
    private boolean mAddDummyTaskItem;

    /**
     * Reads theme attributes and user settings into fields so that getView and getHeaderView need
     * no lookups per row; mainActivity may be null, and the code that navigates, shows snackbars
     * or starts actions on it checks for that first.
     */
    public AgendaAdapter(BaseActivity activity, MainActivity mainActivity, StickyListHeadersListView listView, boolean showHeaderFooter, boolean usedForTasks, boolean usedForNotificationPopup, boolean usedForInvites, Weather currentWeather, Weather[] weather) {
        super();
        mActivity = activity;
        mMainActivity = mainActivity;
        mListView = listView;
        mInflater = LayoutInflater.from(activity);
        mIconTypeface = Util.getBC2IconFont(activity);

        mShowHeaderFooter = showHeaderFooter;
        mUsedForTasks = usedForTasks;
        mUsedForNotificationPopup = usedForNotificationPopup;
        mUsedForInvites = usedForInvites;
        mCurrentWeather = currentWeather;
        mWeather = weather;
        mIs24h = DateFormat.is24HourFormat(activity);
        // In a right-to-left layout with a 12-hour clock, bindView drops the separate AM/PM slot
        // and reformats the start time with this pattern instead. The format is built only under
        // that condition, and bindView reads it only under the same condition, so it is never read
        // while null.
        mRightToLeftLayout = mActivity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        if (mRightToLeftLayout && !mIs24h) {
            Locale locale = Locale.getDefault();
            mDateFormatHoursAmPm = new SimpleDateFormat(DateTimeUtil.getSimpleDateFormatPatternForTime(mIs24h, false, true, locale.getLanguage()), locale);
        }
        mCalendarWeek = DateTimeUtil.getWeekNumberCalendar(activity);

        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.body_bg, typedValue, true);

        // Background used for today's rows and headers when highlighting is on and the activity is
        // not in screenshot mode.
        mHeaderTodayBackground = SettingsHelper.Themecolor.getTodayColor(mActivity);

        activity.getTheme().resolveAttribute(R.attr.agenda_item_text_reminder, typedValue, true);
        mReminderTextColor = ContextCompat.getColor(mActivity, typedValue.resourceId);

        // The number of description lines; 0 means bindView adds no description, and any positive
        // value is added to the info text's line limit.
        mDescriptionMaxLines = Settings.Agenda.getAgendaShowDescription(activity);

        mColorBoxLayout = Settings.Agenda.getAgendaColorBoxLayout(mActivity);
        mColorBoxSize = Settings.Agenda.getAgendaColorBoxSize(mActivity);
        // Header padding depends on the colored box layout and size, so headers and the spacer in
        // empty-day rows line up with item titles after the box.
        mHeaderPadding = ColoredBox.getHeaderPadding(mActivity, mColorBoxLayout, mColorBoxSize);

        // Birthday photo badges are possible only with colored box layout 2; bindView still checks
        // mShowBirthdayBadgeWithPhoto before replacing the box with a badge.
        mShowBirthdayBadge = mColorBoxLayout == 2;
        mShowBirthdayBadgeWithPhoto = Settings.Ui.getBirthdaysShowBadges(mActivity);
        mBadgeSizeInPixels = ColoredBox.getBoxSizeInPixels(mActivity, mColorBoxSize);

        // Tasks and invites pass a fixed indicator value of 3 to getListItemTimes instead of the
        // user's agenda preference.
        if (!mUsedForInvites && !mUsedForTasks) {
            mAllDayIndicator = AgendaPreferences.getAllDayIndicatorInt(mActivity);
        } else {
            mAllDayIndicator = 3;
        }

        // Placeholder rows for days without items are used only in the main agenda; invites, the
        // notification popup and tasks turn them off whatever the setting says.
        mShowEmptyDays = Settings.Agenda.getAgendaShowEmptyDays(mActivity) && !mUsedForInvites && !usedForNotificationPopup && !mUsedForTasks;

        mContactPermissionGranted = PermissionGroupHelper.hasContactsPermission(mActivity);

        // Computed once here from the task and FAB settings; setAddDummyTaskItem is public so the
        // host can recompute it when those settings change.
        setAddDummyTaskItem();

        // Emoticons either sit inside the colored box or before the title, never both. With
        // emoticon view "4" listed and agenda emoticons on, layout 2 gives mDrawEmoticons true and
        // before-title false; layouts 0 and 1 in the main agenda then turn box emoticons off and
        // restore before-title from the view list, so the same settings give false and true.
        if (Settings.UiEmoticons.getEmoticonsEnabled(activity) && Settings.UiEmoticons.getEmoticonViews(activity) != null) {
            mDrawEmoticonsBeforeTitle = Settings.UiEmoticons.getEmoticonViews(activity).contains(String.valueOf(4));
            mDrawEmoticons = Settings.UiEmoticons.getEmoticonsAgenda(activity);
            mDrawEmoticonsBeforeTitle = !mDrawEmoticons && mDrawEmoticonsBeforeTitle;

            // The task flags follow the same rule: an emoticon before a task title is drawn only
            // when task emoticons in the box are off and view "6" is listed.
            mDrawEmoticonsInTasks = Settings.UiEmoticons.getEmoticonsTasks(activity);
            mDrawEmoticonsInTasksBeforeTitle = Settings.UiEmoticons.getEmoticonViews(activity).contains(String.valueOf(6));
            mDrawEmoticonsInTasksBeforeTitle = !mDrawEmoticonsInTasks && mDrawEmoticonsInTasksBeforeTitle;

            if ((mColorBoxLayout == 0 || mColorBoxLayout == 1) && !mUsedForTasks && !mUsedForInvites) {
                mDrawEmoticons = false;
                mDrawEmoticonsBeforeTitle = Settings.UiEmoticons.getEmoticonViews(activity).contains(String.valueOf(4));
            }

            // The before-title emoticon grows with the title font percentage, for example a 24 px
            // dimension at 125 % gives 30 px, which bindView truncates to an int for the drawable
            // bounds.
            mEmoticonBeforeTitleSize = activity.getResources().getDimension(R.dimen.agenda_emoticon_size) * Settings.UiFontsize.getFontAgendaTitle(activity) / 100.0f;
            mEmoticonBeforeTitlePadding = (int) activity.getResources().getDimension(R.dimen.agenda_emoticon_padding);
        } else {
            mDrawEmoticonsBeforeTitle = false;
            mDrawEmoticons = false;
            mDrawEmoticonsInTasks = false;
            mDrawEmoticonsInTasksBeforeTitle = false;
        }
        // If emoticons are enabled but the view list is null, the branch above has already turned
        // every emoticon flag off; this logs a non-fatal exception so that state is recorded
        // without stopping the adapter.
        if (Settings.UiEmoticons.getEmoticonsEnabled(activity) && Settings.UiEmoticons.getEmoticonViews(activity) == null) {
            BizCalApplication.logNonFatalException(new NullPointerException("Emoticons enabled but Settings.UiEmoticons.getEmoticonViews() " +
                    "returns null in AgendaAdapter!"), activity);
        }

        mFadePastEvents = Settings.Ui.getFadePastEvents(activity);

        // These colors are resolved only for invites or when past items fade; every read of
        // mColorDisabled in this class sits behind a check of one of the same two flags.
        if (mUsedForInvites || mFadePastEvents) {
            activity.getTheme().resolveAttribute(R.attr.disabled_events_tasks, typedValue, true);
            mColorDisabled = ContextCompat.getColor(mActivity, typedValue.resourceId);

            activity.getTheme().resolveAttribute(R.attr.agenda_item_text_primary, typedValue, true);
            mColorDefault = ContextCompat.getColor(mActivity, typedValue.resourceId);

            activity.getTheme().resolveAttribute(R.attr.fade_birthday_badge, typedValue, true);
            mFadeBirthdayBadgeColor = ContextCompat.getColor(mActivity, typedValue.resourceId);
        }
    }

    /**
     * Convenience form for when the hosting activity is the main activity and so fills both roles.
     */
    public AgendaAdapter(MainActivity activity, StickyListHeadersListView listView, boolean showHeaderFooter, boolean usedForTasks, boolean usedForNotificationPopup, boolean usedForInvites, Weather currentWeather, Weather[] weather) {
        this(activity, activity, listView, showHeaderFooter, usedForTasks, usedForNotificationPopup, usedForInvites, currentWeather, weather);
    }

    /**
     * Keeps the given list object itself, so placeholder rows are inserted into the caller's list.
     * The task collection map is built before placeholders are added. notifyDataSetChanged comes
     * last so the list view sees the final contents once.
     */
    public void setEvents(List<BaseItem> events, int sort, boolean highlightToday, int minDay, int maxDay) {
        mEventList = events;
        mSort = sort;
        mHighlightToday = highlightToday;
        mMinDay = minDay;
        mMaxDay = maxDay;
        if (mUsedForTasks) {
            mTaskListIdMap = generateTasklistIdCounterpartMap(mEventList);
        }
        // Add empty days
        if (mShowEmptyDays) {
            // The gap check compares each item's start day with the day after the previous item,
            // so gaps are found as intended when the incoming list is ordered by start day.
            // Example: minDay 100, maxDay 104, items on days 100, 100 and 103 give placeholders
            // for 101, 102 and 104.
            int lastEmptyDay = minDay;

            ListIterator<BaseItem> listIterator = mEventList.listIterator();

            while (listIterator.hasNext()) {
                BaseItem baseItem = listIterator.next();
                if (lastEmptyDay < baseItem.getStartDay()) {

                    // add empty days
                    while (lastEmptyDay < baseItem.getStartDay()) {
                        BaseItem item = getEmptyDayDummyItem(lastEmptyDay);
                        // ListIterator.add inserts after the item just returned by next(), so the
                        // placeholders for 101 and 102 land after the day-103 item; next() then
                        // resumes past them, and the sort below moves them into place.
                        listIterator.add(item);
                        lastEmptyDay++;
                    }
                }

                lastEmptyDay = baseItem.getStartDay() + 1;
            }

            // add empty days up to the last day
            if (lastEmptyDay <= maxDay) {

                // add empty days
                while (lastEmptyDay <= maxDay) {
                    BaseItem item = getEmptyDayDummyItem(lastEmptyDay);
                    listIterator.add(item);
                    lastEmptyDay++;
                }
            }

            // sort events
            EventUtil.sortEvents(mEventList);
        }

        notifyDataSetChanged();
    }

    /**
     * Builds a placeholder Event for a Julian day that starts and ends at local midnight of that
     * day with zero length. Its id starts with "fake_header_item", which getView tests to route
     * the row to bindEmptyDummyItem, and the id's hashCode becomes its stable item id. Calendar
     * counts months from zero, so the month from julianToGregorian is reduced by one.
     */
    public static BaseItem getEmptyDayDummyItem(int day) {
        int[] date = DateTimeUtil.julianToGregorian(day);

        Calendar calendar = Calendar.getInstance();
        calendar.set(date[0], date[1] - 1, date[2], 0, 0, 0);

        Event item = new Event();
        item.setStartDay(day);
        item.setEndDay(day);
        item.setBegin(calendar.getTimeInMillis());
        item.setEnd(item.getBegin());
        item.setDtstart(item.getBegin());
        item.setDtend(item.getBegin());
        item.setId("fake_header_item" + String.valueOf(day));
        item.setItemId(item.getId());
        item.setAllDay(false);
        return item;
    }

    /**
     * Updates the calender with the current date. If the date changed it updates all the respective variables.
     */
    public void updateToday() {
        // The millisecond value is refreshed on every call, because bindView compares task
        // deadlines with it, but the list is redrawn only when the Julian day has changed, for
        // example after midnight, when highlighting and relative day counts move.
        Calendar calendarToCheck = Calendar.getInstance();
        mTodayInMillis = calendarToCheck.getTimeInMillis();

        int tmpJulianDay = DateTimeUtil.getJulianDay(calendarToCheck);

        if (mToday != tmpJulianDay) {
            mToday = tmpJulianDay;
            mCurrentYear = calendarToCheck.get(Calendar.YEAR);
            notifyDataSetChanged();
        }
    }

    /**
     * Text shown in the empty-list row, which exists only in header and footer mode; it is read
     * when that row is bound, so it should be set before the list is drawn.
     */
    public void setEmptyMessage(CharSequence message) {
        mEmptyMessage = message;
    }

    public List<BaseItem> getEvents() {
        return mEventList;
    }

    @Override
    public int getCount() {
        // With header and footer rows, n items give n + 2 positions (load-earlier row, items,
        // load-later row), and an empty list gives 3 so the empty-message row can sit between
        // them. A null list gives 0 in both modes. Without them, the spacer row adds one position,
        // but only to a non-empty list.
        if (mShowHeaderFooter) {
            int count = 0;
            if (mEventList != null) {
                count = (mEventList.size() > 0) ? mEventList.size() + 2 : 3;
            }
            return count;
        } else {
            int count = 0;
            if (mEventList != null) {
                count = (mAddDummyTaskItem && mEventList.size() > 0) ? mEventList.size() + 1 : mEventList.size();
            }
            return count;
        }
    }

    @Override
    public BaseItem getItem(int position) {
        // Decoration rows, the empty-message row and the spacer map to null. In header and footer
        // mode every other position is shifted down by one, so with 5 items (count 7) position 3
        // returns list index 2. Without header and footer, the spacer at index size falls outside
        // the range check and returns null.
        if (mShowHeaderFooter) {
            if ((mEventList != null && mEventList.size() == 0 && position == 1)) {
                return null;
            }

            if (position == 0) {
                return null;
            } else if (position == getCount() - 1) {
                return null;
            } else {
                position--;
            }
        }
        if (mEventList != null && position < mEventList.size() && position >= 0) {
            return mEventList.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Returns negative sentinels for rows that have no item: -2 for the top row, -3 for the
        // bottom row, -4 for the empty message, -5 for the spacer and -1 for anything else without
        // an item. getItemViewType decodes the row type from these values, so changing one means
        // changing both methods. Real items use the hash of their id string, which keeps ids
        // stable across setEvents calls for hasStableIds.
        if (mShowHeaderFooter) {
            if (mEventList != null && mEventList.size() == 0 && position == 1) {
                return -4;
            }
            if (position == 0) {
                return -2;
            } else if (position == getCount() - 1) {
                return -3;
            }
        }

        if (mAddDummyTaskItem && mEventList != null && mEventList.size() > 0 && position == mEventList.size()) {
            return -5;
        }

        BaseItem baseItem = getItem(position);
        return (baseItem != null) ? baseItem.getId().hashCode() : -1;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public boolean isEnabled(int position) {
        // The spacer row only makes room at the end of the task list, so the list view treats it
        // as not clickable.
        return getItemViewType(position) != TYPE_DUMMY_QUICK_ADD;
    }

    @Override
    public int getItemViewType(int position) {
        long itemViewId = getItemId(position);
        if (itemViewId == -2 || itemViewId == -3) {
            return TYPE_DECORATION;
        } else if (itemViewId == -4) {
            return TYPE_LISTEMPTY_ITEM;
        } else if (itemViewId == -5) {
            return TYPE_DUMMY_QUICK_ADD;
        } else {
            return TYPE_EVENT;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Hook for subclasses; returning false leaves the touch unconsumed so the click handler on the
     * box still fires.
     */
    protected boolean timeBoxTouched(View v, MotionEvent event) {
        return false;
    }

    /**
     * Default click behaviour on the colored box is to toggle selection; subclasses can override
     * it.
     */
    protected void timeBoxClicked(BaseItem item, ColoredBox box) {
        selectItem(item, box);
    }

    /**
     * A box already showing an error ignores further clicks. Modifiable items, and every item in
     * the notification popup, toggle their selection; read-only items put the box into its error
     * state, and a snackbar explains this when a main activity is present.
     */
    protected void selectItem(BaseItem item, ColoredBox box) {
        // don't select if the box already shows an error
        if (box.hasError()) {
            return;
        }

        if (item.isCanModify() || mUsedForNotificationPopup) {
            itemSelected(item.getId());
        } else {
            box.setError();
            if (mMainActivity != null) {
                Snackbar.make(mActivity.getWindow().getDecorView().findViewById(android.R.id.content), mActivity.getString(R.string.event_cant_be_edited), Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @SuppressLint("InlinedApi")
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Recycled views arrive with the same view type, because getViewTypeCount and
        // getItemViewType tell the list view how to pool them, so the tag of a recycled item row
        // is a holder of the kind created here.
        int viewType = getItemViewType(position);

        if (v == null) {
            if (viewType == TYPE_EVENT) {
                ViewHolder viewHolder;
                // Invite rows need the extra day bar and answer buttons, so they get the subclass
                // holder that binds those views too.
                if (mUsedForInvites) {
                    viewHolder = new ViewHolderInvites();
                } else {
                    viewHolder = new ViewHolder();
                }

                if (mUsedForTasks) {
                    v = mInflater.inflate(R.layout.fragment_task_item, parent, false);
                } else if (mUsedForInvites) {
                    v = mInflater.inflate(R.layout.fragment_invite_item, parent, false);
                } else {
                    v = mInflater.inflate(R.layout.fragment_agenda_item, parent, false);
                }
                // The tag must be set before binding, since bindView and bindEmptyDummyItem read
                // the holder back from the tag.
                v.setTag(viewHolder);
                ButterKnife.bind(viewHolder, v);

                if (mRightToLeftLayout) {
                    viewHolder.iconViewPostpone.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_postpone_rtl_24dp));
                }
                // Font scaling runs on the freshly inflated size, for example 42 px at 120 % gives
                // 50.4 px. It sits in the inflation branch because running it again on a recycled
                // view would multiply the size once more on each bind.
                viewHolder.nameText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        viewHolder.nameText.getTextSize() * Settings.UiFontsize.getFontAgendaTitle(mActivity) / 100f);

                if (mUsedForTasks) {
                    viewHolder.nameText.setSingleLine(true);
                } else {
                    viewHolder.nameText.setSingleLine(!Settings.Agenda.getAgendaShowFullTitle(mActivity));
                }

                viewHolder.infoText.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        viewHolder.infoText.getTextSize() * Settings.UiFontsize.getFontAgendaExtra(mActivity) / 100f);
                if (mRightToLeftLayout) {
                    viewHolder.nameText.setTextDirection(View.TEXT_DIRECTION_RTL);
                    viewHolder.infoText.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
            } else if (viewType == TYPE_DECORATION) {
                v = mInflater.inflate(R.layout.fragment_agenda_loading, parent, false);
            } else if (viewType == TYPE_LISTEMPTY_ITEM) {
                v = mInflater.inflate(R.layout.fragment_agenda_listempty, parent, false);
            } else if (viewType == TYPE_DUMMY_QUICK_ADD) {
                // The spacer is an empty view 1 px wide whose height comes from a dimension, which
                // leaves room at the end of the task list.
                v = new View(mActivity);
                v.setLayoutParams(new AbsListView.LayoutParams(1, Math.round(mActivity.getResources().getDimension(R.dimen.fab_dummy_task_item_task_view))));
            } else {
                throw new IllegalArgumentException("invalid view type");
            }
        }

        if (viewType == TYPE_EVENT) {
            // Placeholder rows share the item view type and layout with real items; they are
            // recognised by the id prefix, and only while empty days are enabled.
            if (mShowEmptyDays && getItem(position).getId().startsWith("fake_header_item")) {
                bindEmptyDummyItem(v, position);
            } else {
                bindView(v, position);
            }
        } else if (viewType == TYPE_DECORATION) {
            long itemViewId = getItemId(position);
            IconTextView text = (IconTextView) v.findViewById(R.id.agenda_loading_text);
            // The top row names the first loaded day and shows an up arrow; the bottom row names
            // the last loaded day with a down arrow. Time.setJulianDay converts the stored Julian
            // day back to milliseconds for formatting.
            if (itemViewId == -2) {
                Time time = new Time();
                time.setJulianDay(mMinDay);
                String firstDay = DateTimeUtil.formatMonthDay(mActivity, time.toMillis(false), TimeZone.getDefault(), mCurrentYear, false);

                text.setText(String.format(mActivity.getString(R.string.agenda_load_before), firstDay));
                Drawable upArrow = ContextCompat.getDrawable(mActivity, R.drawable.ic_expand_less_24dp);
                text.setCompoundDrawablesRelativeWithIntrinsicBounds(upArrow, null, null, null);
            } else {
                Time time = new Time();
                time.setJulianDay(mMaxDay);
                String lastDay = DateTimeUtil.formatMonthDay(mActivity, time.toMillis(false), TimeZone.getDefault(), mCurrentYear, false);

                text.setText(String.format(mActivity.getString(R.string.agenda_load_after), lastDay));
                Drawable upArrow = ContextCompat.getDrawable(mActivity, R.drawable.ic_expand_more_24dp);
                text.setCompoundDrawablesRelativeWithIntrinsicBounds(upArrow, null, null, null);
            }
        } else if (viewType == TYPE_LISTEMPTY_ITEM) {
            // The empty-message layout keeps its text view as the first child, and that child
            // receives the text set through setEmptyMessage.
            ViewGroup viewGroup = (ViewGroup) v;
            TextView tv = (TextView) viewGroup.getChildAt(0);
            tv.setText(mEmptyMessage);
        } else if (viewType != TYPE_DUMMY_QUICK_ADD) {
            throw new IllegalArgumentException("invalid view type");
        }
        return v;
    }

    /**
     * Reuses an item layout for a "no events" row. Every child that bindView might have shown is
     * hidden, and bindView sets the visibility of each of them again, so either kind of row can be
     * recycled into the other. Alpha and strike-through are reset because the recycled view may
     * have come from a dimmed read-only row or a finished task.
     */
    public void bindEmptyDummyItem(View v, int position) {
        BaseItem baseItem = getItem(position);

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        viewHolder.baseItem = baseItem;

        v.setBackgroundColor(mToday == baseItem.getStartDay() && mHighlightToday && !mActivity.mScreenshotMode ? mHeaderTodayBackground : Color.TRANSPARENT);

        v.setAlpha(1.0f);

        viewHolder.box.setVisibility(View.GONE);
        viewHolder.infoText.setVisibility(View.GONE);
        viewHolder.badge.setVisibility(View.GONE);
        viewHolder.iconViewPostpone.setVisibility(View.GONE);
        viewHolder.iconViewMap.setVisibility(View.GONE);
        viewHolder.linkedContactBadgeLayout.setVisibility(View.GONE);
        viewHolder.checkBox.setVisibility(View.GONE);

        viewHolder.space.setVisibility(View.VISIBLE);
        // The spacer width is the header padding minus the row's own left padding, so the "no
        // events" text starts where item titles start after the colored box.
        LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(mHeaderPadding - v.getPaddingLeft() /*width*/, Math.round(mActivity.getResources().getDimension(R.dimen.agenda_empty_day_height)));
        viewHolder.space.setLayoutParams(spaceParams);

        viewHolder.nameText.setCompoundDrawables(null, null, null, null);
        viewHolder.nameText.setText(mActivity.getString(R.string.widget_no_events));
        viewHolder.nameText.setPaintFlags(viewHolder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        // A placeholder begins at local midnight, so today's placeholder already counts as past;
        // comparing Julian days keeps today's row in the secondary color and grays out earlier
        // days only.
        if (mFadePastEvents && EventUtil.eventIsInPast(baseItem, mActivity)) {
            Calendar calendar = Calendar.getInstance();
            int eventJulianDay = DateTimeUtil.getJulianDay(baseItem.getBegin(), calendar.getTimeZone().getOffset(baseItem.getBegin()));
            int todayJulianDay = DateTimeUtil.getJulianDay(calendar.getTimeInMillis(), calendar.getTimeZone().getOffset(calendar.getTimeInMillis()));
            if (eventJulianDay != todayJulianDay) {
                viewHolder.nameText.setTextColor(mColorDisabled);
            } else {
                TypedValue typedValue = new TypedValue();
                mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_secondary, typedValue, true);
                viewHolder.nameText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
            }
        } else {
            TypedValue typedValue = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_secondary, typedValue, true);
            viewHolder.nameText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
        }
    }

    /**
     * Fills a recycled or new item row for a real item. Order matters: visibility of the box is
     * decided in several places, and the task block near the end and the fade step at the very end
     * deliberately override colors and visibility set earlier.
     */
    @SuppressLint("NewApi")
    public void bindView(View v, int position) {
        BaseItem baseItem = getItem(position);

        ViewHolder viewHolder = (ViewHolder) v.getTag();
        viewHolder.baseItem = baseItem;

        v.setBackgroundColor(mToday == baseItem.getStartDay() && mHighlightToday && !mActivity.mScreenshotMode ? mHeaderTodayBackground : Color.TRANSPARENT);

        // During selection, read-only rows are drawn at 30 % opacity to show they cannot be
        // picked, except in the notification popup where any row can be selected.
        boolean isInActionMode = isActionModeActive();
        boolean isReadOnly = !baseItem.isCanModify();
        if (isInActionMode && isReadOnly && !mUsedForNotificationPopup) {
            v.setAlpha(0.3f);
        } else {
            v.setAlpha(1.0f);
        }

        // Selection state is skipped when a birthday badge replaces the box. If the box already
        // belongs to this item it is toggled only when its state differs; if the view was recycled
        // from another item, the box gets the new id and its state is set directly.
        if (!(baseItem instanceof Birthday) || !mShowBirthdayBadge || !mShowBirthdayBadgeWithPhoto) {
            boolean isActivated = mSelectedIds.contains(baseItem.getId());
            v.setActivated(isActivated);

            // Only recycle color box if list item view was already selected, or now has to be unselected
            // If id is different, change color box activation
            if (baseItem.getId().equals(viewHolder.box.getItemId())) {
                if (isActivated != viewHolder.box.isChecked()) {
                    viewHolder.box.toggleChecked();
                    if (mUsedForInvites) {
                        ((ViewHolderInvites) viewHolder).dayBar.toggleChecked();
                    }
                }
            } else {
                viewHolder.box.setItemId(baseItem.getId());
                viewHolder.box.setChecked(isActivated);
                if (mUsedForInvites) {
                    ((ViewHolderInvites) viewHolder).dayBar.setChecked(isActivated);
                }
            }
        }

        // Fills mTimes in place; slots 0 to 2 go to the colored box and slot 3 feeds the info line
        // below.
        DateTimeUtil.getListItemTimes(mTimes, baseItem, mActivity, mIs24h, true, mCurrentYear, mToday, false, mAllDayIndicator);

        // For right-to-left 12-hour layouts the separate AM/PM slot is emptied; when it held the
        // pm string, slot 0 is first rewritten with the AM/PM pattern. A 3 PM start therefore gets
        // a reformatted time, while a 9 AM start keeps slot 0 and just loses slot 2.
        if (mRightToLeftLayout && !mIs24h) {
            if (mTimes[2].equals(mActivity.getString(R.string.pm))) {
                mTimes[0] = DateTimeUtil.getTimeAsText(baseItem.getStartMinute(), mCalendar, mDateFormatHoursAmPm, false);
            }
            mTimes[2] = "";
        }

        // The postpone icon appears for unfinished tasks whose deadline has passed or whose end
        // day is today or earlier. It is hidden for tasks due today when the postpone time setting
        // is 0.
        if (baseItem instanceof Task && !((Task) baseItem).isStatus() &&
                ((baseItem.getDtend() > 0 && baseItem.getDtend() < mTodayInMillis) || baseItem.getEndDay() <= mToday)) {

            if (Settings.Tasks.getTasksPostponeTime(mActivity) == 0  && baseItem.getEndDay() == mToday) {
                viewHolder.iconViewPostpone.setVisibility(View.GONE);
            } else {
                TypedValue typedValue = new TypedValue();
                mActivity.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true);
                viewHolder.iconViewPostpone.setVisibility(View.VISIBLE);

                // A task still due later today, or an all-day task ending today or later, gets the
                // theme icon color; anything already past gets brand red. Example: due today at
                // 18:00 while it is 10:00 gives the theme color, and due yesterday gives red.
                if (baseItem.getEndDay() >= mToday && (baseItem.getDtend() >= mTodayInMillis || baseItem.isAllDay()))
                    viewHolder.iconViewPostpone.setImageDrawable(Util.colorizeDrawable(viewHolder.iconViewPostpone.getDrawable(), ContextCompat.getColor(mActivity, typedValue.resourceId)));
                else
                    viewHolder.iconViewPostpone.setImageDrawable(Util.colorizeDrawable(viewHolder.iconViewPostpone.getDrawable(), ContextCompat.getColor(mActivity, R.color.brand_red)));
            }
        } else {
            viewHolder.iconViewPostpone.setVisibility(View.GONE);
        }

        // check if location icon should get displayed
        if (!TextUtils.isEmpty(baseItem.getLocation()) && !mUsedForInvites && ((mUsedForTasks && Settings.Tasks.getTasksShowMapIcon(mActivity)) || (!mUsedForTasks && Settings.Agenda.getAgendaShowMapIcon(mActivity)))) {
            viewHolder.iconViewMap.setVisibility(View.VISIBLE);
        } else {
            viewHolder.iconViewMap.setVisibility(View.GONE);
        }

        // Birthdays are excluded here because their contact can appear as the large badge instead
        // of the small linked-contact badge.
        if (baseItem.getLinkedContact() != null && !(baseItem instanceof Birthday) && !mUsedForInvites &&
                ((mUsedForTasks && Settings.Tasks.getTasksShowLinkedContact(mActivity))
                        || (!mUsedForTasks && Settings.Agenda.getAgendaShowLinkedContact(mActivity)))) {
            viewHolder.linkedContactBadgeLayout.setVisibility(View.VISIBLE);
            Util.fillContactBadge(mActivity, viewHolder.linkedContactBadge, baseItem.getLinkedContact(),
                    mActivity.getResources().getDimensionPixelSize(R.dimen.task_checkbox_small), mContactPermissionGranted);
        } else {
            viewHolder.linkedContactBadgeLayout.setVisibility(View.GONE);
        }

        if (baseItem instanceof Birthday && mShowBirthdayBadge) {
            if (mShowBirthdayBadgeWithPhoto) {
                viewHolder.badge.setVisibility(View.VISIBLE);
                viewHolder.box.setVisibility(View.GONE);

                // The badge is resized to the colored box size so a photo row is as tall as a box
                // row; layout params can be null before the view is attached, in which case the
                // size is left unchanged.
                LinearLayout.LayoutParams badgeParams = (LinearLayout.LayoutParams) viewHolder.badge.getLayoutParams();
                if (badgeParams != null) {
                    badgeParams.width = mBadgeSizeInPixels;
                    badgeParams.height = mBadgeSizeInPixels;

                    viewHolder.badge.requestLayout();
                }
                BirthdayUtil.fillContactBadge(mActivity, viewHolder.badge, (Birthday) baseItem, mBadgeSizeInPixels, mContactPermissionGranted);
                // A birthday whose end lies in the past gets a tint over its photo; the filter is
                // cleared otherwise because the badge may be recycled from a faded row.
                if (mFadePastEvents && baseItem.getEnd() < System.currentTimeMillis()) {
                    viewHolder.badge.setColorFilter(mFadeBirthdayBadgeColor, PorterDuff.Mode.SRC_ATOP);
                } else {
                    viewHolder.badge.setColorFilter(null);
                }
            } else {
                viewHolder.badge.setVisibility(View.GONE);
                viewHolder.box.setVisibility(View.VISIBLE);
                viewHolder.box.setBirthday(true);
                viewHolder.box.setColorBoxLayoutAndSize(mColorBoxLayout, mColorBoxSize);
                viewHolder.box.setTime(mTimes[0], mTimes[1], mTimes[2], baseItem.getColor(), baseItem.getTextColorOnColoredBgIsWhite(), 0, EventUtil.eventIsInPast(baseItem, mActivity));
            }
        } else {
            viewHolder.box.setBirthday(baseItem instanceof Birthday);
            viewHolder.badge.setVisibility(View.GONE);

            viewHolder.box.setVisibility(View.VISIBLE);
            // Invite rows use the day bar rather than the box, so the box is hidden after being
            // made visible above.
            if (mUsedForInvites) {
                viewHolder.box.setVisibility(View.GONE);
            } else if (!mUsedForTasks) {
                viewHolder.box.setColorBoxLayoutAndSize(mColorBoxLayout, mColorBoxSize);
                int emoticon = 0;
                if (mDrawEmoticons && viewHolder.baseItem instanceof Event) {
                    emoticon = ((Event) viewHolder.baseItem).getEmoticon();
                } else if (mDrawEmoticons && viewHolder.baseItem instanceof Task) {
                    emoticon = ((Task) viewHolder.baseItem).getEmoticon();
                }
                viewHolder.box.setTime(mTimes[0], mTimes[1], mTimes[2], baseItem.getColor(), baseItem.getTextColorOnColoredBgIsWhite(), emoticon, EventUtil.eventIsInPast(baseItem, mActivity));
            } else {
                // In the task list the box shows days until the due day for top-level tasks, for
                // example 3 when due in three days or -2 when overdue by two. Subtasks and
                // non-task items pass Integer.MAX_VALUE in place of a day count.
                if (baseItem instanceof Task && ((Task) baseItem).getParentTaskId() == null) {
                    Task task = (Task) baseItem;
                    viewHolder.box.setDays(baseItem.getColor(), baseItem.getTextColorOnColoredBgIsWhite(), baseItem.getEndDay() - mToday, task.getEmoticon(), EventUtil.eventIsInPast(baseItem, mActivity));
                } else {
                    viewHolder.box.setDays(baseItem.getColor(), baseItem.getTextColorOnColoredBgIsWhite(), Integer.MAX_VALUE,
                            (baseItem instanceof Task ? ((Task) baseItem).getEmoticon() : 0),
                            EventUtil.eventIsInPast(baseItem, mActivity));
                }
            }
        }

        // Picks the emoticon drawn before the title: the task list uses the task flag, the popup
        // checks task and event flags in turn, and the main agenda uses the before-title flag.
        // Invites never get one, and 0 means no emoticon.
        int emoticon = 0;
        if (!mUsedForInvites) {
            if (mUsedForTasks) {
                if (mDrawEmoticonsInTasksBeforeTitle && baseItem instanceof Task) {
                    emoticon = ((Task) baseItem).getEmoticon();
                }
            } else if (mUsedForNotificationPopup) {
                if (baseItem instanceof Task && mDrawEmoticonsInTasks) {
                    emoticon = ((Task) baseItem).getEmoticon();
                } else if (mDrawEmoticons && baseItem instanceof Event) {
                    emoticon = ((Event) baseItem).getEmoticon();
                } else if (mDrawEmoticons && baseItem instanceof Task && !mDrawEmoticonsInTasks) {
                    emoticon = ((Task) baseItem).getEmoticon();
                }
            } else {
                if (mDrawEmoticonsBeforeTitle && baseItem instanceof Task) {
                    emoticon = ((Task) baseItem).getEmoticon();
                } else if (mDrawEmoticonsBeforeTitle && baseItem instanceof Event) {
                    emoticon = ((Event) baseItem).getEmoticon();
                }
            }
        }

        if (emoticon != 0) {
            Drawable emoticonDrawable = ContextCompat.getDrawable(mActivity, emoticon);
            // The drawable is given square bounds of the scaled size, and
            // setCompoundDrawablesRelative puts it at the start side, so it moves to the right in
            // right-to-left layouts.
            emoticonDrawable.setBounds(0, 0, (int) mEmoticonBeforeTitleSize, (int) mEmoticonBeforeTitleSize);
            viewHolder.nameText.setCompoundDrawablesRelative(emoticonDrawable, null, null, null);
            viewHolder.nameText.setCompoundDrawablePadding(mEmoticonBeforeTitlePadding);
        } else {
            viewHolder.nameText.setCompoundDrawables(null, null, null, null);
        }
        viewHolder.nameText.setText(baseItem.getEventTitleOrNoTitle(mActivity));

        SpannableStringBuilder builder;

        // Because && binds tighter than ||, this reads as: a task in sort mode 2, 3, 5 or 6 with a
        // due day, or a task marked as extra subtask whose due day differs from the header id at
        // this position. Either way the info line then shows the due date itself, which the header
        // does not show in those cases.
        if (baseItem instanceof Task && ((mSort == 2
                || mSort == 5)
                || mSort == 6
                || mSort == 3)
                && baseItem.getEndDay() != Integer.MAX_VALUE
                || baseItem instanceof Task && ((Task) baseItem).isExtraSubtask() && baseItem.getEndDay() != getHeaderId(position) && baseItem.getEndDay() != Integer.MAX_VALUE) {
            Calendar calendar = Calendar.getInstance();
            // All-day begins are read in UTC, as elsewhere in this adapter, so the month and day
            // shown don't shift with the local offset.
            if (baseItem.isAllDay()) {
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            }
            calendar.setTimeInMillis(baseItem.getBegin());
            // A deadline before now gives an "overdue since" label with the start's short month
            // and day, plus slot 3 unless that slot already holds the overdue text, which would
            // repeat it.
            if (baseItem.getDtend() < mTodayInMillis) {
                String text = calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH);
                builder = new SpannableStringBuilder(mActivity.getString(R.string.overdue_since, text));
                if (!mTimes[3].equalsIgnoreCase(mActivity.getString(R.string.overdue))) {
                    builder.append(", " + mTimes[3]);
                }
            } else {
                if (baseItem instanceof Birthday) {
                    builder = new SpannableStringBuilder(baseItem.getCollectionName());
                } else {
                    builder = new SpannableStringBuilder(" " + calendar.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault()) + " " + calendar.get(Calendar.DAY_OF_MONTH));
                    if (!baseItem.isAllDay()) {
                        builder.append(", " + mTimes[3]);
                    }
                }
            }
        } else if (baseItem instanceof Birthday) {
            builder = new SpannableStringBuilder((((Birthday) baseItem).getType().getName(mActivity)));
        } else {
            // Tasks without a due date have end day Integer.MAX_VALUE and get an explicit "no due
            // date" label; other items use slot 3, or start with an empty builder that later
            // sections may still fill.
            if (baseItem.getEndDay() == Integer.MAX_VALUE) {
                builder = new SpannableStringBuilder(mActivity.getString(R.string.no_due_date));
            } else if (!TextUtils.isEmpty(mTimes[3])) {
                builder = new SpannableStringBuilder(mTimes[3]);
            } else {
                builder = new SpannableStringBuilder();
            }
        }

        // Recurring items get a glyph from the icon font; the span covers just the last character
        // so the following text keeps the normal typeface. Two spaces separate it from earlier
        // text only if there is any.
        if (baseItem.getRrule() != null && baseItem.getRrule().length() > 0) {
            if (builder.length() > 0) {
                builder.append("  ");
            }

            builder.append(Util.fromHtml("&#xE908;"));
            builder.setSpan(new CalligraphyTypefaceSpan(mIconTypeface), builder.length() - 1, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // Shows the reminder that fires first among those still ahead, which is the one with the
        // most minutes whose fire time is after now. Example: start 12:00, now 10:00, reminders
        // 30, 60 and 180 minutes fire at 11:30, 11:00 and 09:00; 09:00 has passed, so 60 is shown.
        // -11111 marks that none qualified.
        if (baseItem.isHasReminders()) {
            ArrayList<BaseReminder> reminders = baseItem.getReminders(mActivity.getContentResolver());

            int time = -11111;
            long baseTime = baseItem.getMultiDayOriginalBegin();

            for (BaseReminder baseReminder : reminders) {
                if ((baseTime - (baseReminder.getMinutes() * 60L * 1000)) > System.currentTimeMillis() && baseReminder.getMinutes() > time) {
                    time = baseReminder.getMinutes();
                }
            }

            if (time != -11111) {
                if (builder.length() > 0) {
                    builder.append("  ");
                }

                builder.append(Util.fromHtml("&#xE90B;"));
                int reminderStart = builder.length() - 1;
                // The icon span starts one character back, and the color span later covers from
                // that character to the end, so the icon and the reminder text share the reminder
                // color.
                builder.setSpan(new CalligraphyTypefaceSpan(mIconTypeface), reminderStart, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                // Birthdays and items using all-day reminders have their offset formatted relative
                // to the day, other items as plain minutes before start.
                if (baseItem instanceof Birthday || EventUtil.useAllDayReminders(baseItem)) {
                    builder.append(DateTimeUtil.formatBirthdayAndAllDayReminderTime(mActivity, time, true));
                } else {
                    builder.append(DateTimeUtil.formatMinutes(mActivity, time, true));
                }

                builder.setSpan(new ForegroundColorSpan(mReminderTextColor), reminderStart, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }

        // Starts at one line for the date or time line and grows by one for the subtask line, one
        // for the location and by the configured description lines, so the text view's line limit
        // fits what was appended.
        int maxLinesInfoText = 1;
        // The subtask summary appears in the default sort only. Example: 3 subtasks with 2 done
        // gives the count line with "2 done"; with all 3 done it shows the all-done text instead.
        if (baseItem instanceof Task && mSort == -1) {
            ArrayList<Task> subTasks = ((Task) baseItem).getSubTasks(mActivity);
            if (subTasks.size() > 0) {
                if (builder.length() > 0) {
                    builder.append("\n");
                }

                builder.append(Util.fromHtml("&#xE90E;"));
                builder.setSpan(new CalligraphyTypefaceSpan(mIconTypeface), builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(" ");
                builder.append(mActivity.getResources().getQuantityString(R.plurals.subtasks, subTasks.size(), subTasks.size()));
                builder.append(" ");

                int count = 0;
                for (Task task : subTasks) {
                    if (task.isStatus()) {
                        count++;
                    }
                }

                if (count == subTasks.size()) {
                    builder.append(mActivity.getString(R.string.all_done));
                } else {
                    builder.append(mActivity.getString(R.string.done_count, count));
                }

                maxLinesInfoText++;
            }
        }

        // Newlines in the location become spaces so it takes a single line of the limit computed
        // above.
        if (baseItem.getLocation() != null && !baseItem.getLocation().isEmpty() && Settings.Agenda.getAgendaShowLocation(mActivity)) {
            if (builder.length() > 0) {
                builder.append("\n");
            }

            builder.append(Util.fromHtml("&#xE90C;"));
            builder.setSpan(new CalligraphyTypefaceSpan(mIconTypeface), builder.length() - 1, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.append(baseItem.getLocation().replaceAll("\n", " "));
            maxLinesInfoText++;
        }

        if (baseItem.getDescription() != null && !baseItem.getDescription().isEmpty() && mDescriptionMaxLines > 0) {
            if (builder.length() > 0) {
                builder.append("\n");
            }

            // The description is converted from HTML using the info text's paint, and may span up
            // to mDescriptionMaxLines lines.
            builder.append(Util.fromHtmlDescription(baseItem.getDescription(), false, viewHolder.infoText.getPaint(), mActivity));
            maxLinesInfoText += mDescriptionMaxLines;
        }

        // An empty builder hides the info text entirely, so a row with nothing to add is a single
        // title line.
        if (builder.length() > 0) {
            viewHolder.infoText.setVisibility(View.VISIBLE);
            viewHolder.infoText.setMaxLines(maxLinesInfoText);
            if (mRightToLeftLayout) {
                viewHolder.infoText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            viewHolder.infoText.setText(builder);
        } else {
            viewHolder.infoText.setVisibility(View.GONE);
        }

        // The postpone icon's touch area is widened by touchAddition on both sides and downwards,
        // with its top moved to 0, and handed to the row as a TouchDelegate so taps near the small
        // icon still postpone the task.
        Rect postPoneHitRect = new Rect();
        int touchAddition = (int) mActivity.getResources().getDimension(R.dimen.task_postpone_touch_addition);

        viewHolder.iconViewPostpone.getHitRect(postPoneHitRect);
        postPoneHitRect.set(postPoneHitRect.left - touchAddition, 0, postPoneHitRect.right + touchAddition, postPoneHitRect.bottom + touchAddition);
        v.setTouchDelegate(new TouchDelegate(postPoneHitRect, viewHolder.iconViewPostpone));

        TypedValue typedValue = new TypedValue();

        if (baseItem instanceof Task) {
            Task task = (Task) baseItem;

            // In the task list, subtasks are indented by the spacer and have no box. During
            // selection they show a smaller box with start and end margins instead of the spacer,
            // so their selection state is visible. Outside the task list the spacer is hidden.
            if (task.getParentTaskId() != null) {
                if (mUsedForTasks) {
                    viewHolder.space.setVisibility(View.VISIBLE);
                    viewHolder.box.setVisibility(View.GONE);

                    if (isActionModeActive()) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) mActivity.getResources().getDimension(R.dimen.task_sub_colored_box), (int) mActivity.getResources().getDimension(R.dimen.task_sub_colored_box));
                        layoutParams.setMargins((int) mActivity.getResources().getDimension(R.dimen.task_sub_colored_box_margin_left),
                                0, (int) mActivity.getResources().getDimension(R.dimen.task_sub_colored_box_margin_right), 0);
                        layoutParams.setMarginStart((int) mActivity.getResources().getDimension(R.dimen.task_sub_colored_box_margin_left));
                        layoutParams.setMarginEnd((int) mActivity.getResources().getDimension(R.dimen.task_sub_colored_box_margin_right));

                        viewHolder.box.setLayoutParams(layoutParams);
                        viewHolder.space.setVisibility(View.GONE);
                        viewHolder.box.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.space.setVisibility(View.VISIBLE);
                        viewHolder.box.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.space.setVisibility(View.GONE);
                }
            } else {
                // Top-level tasks in the task list get the task-sized box with an end margin; this
                // also resets layout params a recycled subtask row may have set.
                if (mUsedForTasks) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) mActivity.getResources().getDimension(R.dimen.task_colored_box), (int) mActivity.getResources().getDimension(R.dimen.task_colored_box));
                    layoutParams.setMargins(0, 0, (int) mActivity.getResources().getDimension(R.dimen.agenda_item_padding), 0);
                    layoutParams.setMarginStart(0);
                    layoutParams.setMarginEnd((int) mActivity.getResources().getDimension(R.dimen.agenda_item_padding));
                    viewHolder.box.setLayoutParams(layoutParams);
                }
                viewHolder.space.setVisibility(View.GONE);
                viewHolder.box.setVisibility(View.VISIBLE);
            }
            viewHolder.checkBox.setVisibility(View.VISIBLE);
            // The checkbox mirrors the stored status and then decides the styling below: finished
            // tasks get strike-through and disabled colors, unfinished ones get normal colors.
            viewHolder.checkBox.setChecked(task.isStatus());

            if (viewHolder.checkBox.isChecked()) {

                viewHolder.nameText.setPaintFlags(viewHolder.nameText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                mActivity.getTheme().resolveAttribute(R.attr.disabled_events_tasks, typedValue, true);
                viewHolder.nameText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
                viewHolder.infoText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));

                // The box day count is set again for finished tasks, with the same values the
                // earlier branch used, for top-level tasks and for subtasks.
                if (mUsedForTasks) {
                    if (task.getParentTaskId() == null) {
                        viewHolder.box.setDays(baseItem.getColor(), baseItem.getTextColorOnColoredBgIsWhite(),
                                baseItem.getEndDay() - mToday,
                                task.getEmoticon(), EventUtil.eventIsInPast(baseItem, mActivity));
                    } else {
                        viewHolder.box.setDays(baseItem.getColor(), baseItem.getTextColorOnColoredBgIsWhite(),
                                Integer.MAX_VALUE, task.getEmoticon(), EventUtil.eventIsInPast(baseItem, mActivity));
                    }
                }

            } else {
                viewHolder.nameText.setPaintFlags(viewHolder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_primary, typedValue, true);

                if(mUsedForTasks){
                    viewHolder.nameText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
                } else {
                    // Outside the task list the title can take the item's own color on a plain
                    // background when the colorize-title setting is on.
                    viewHolder.nameText.setTextColor(Settings.Agenda.getAgendaColorizeEventTitle(mActivity) ? baseItem.getTextColorOnBlankBg() : ContextCompat.getColor(mActivity, typedValue.resourceId));
                }

                mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_secondary, typedValue, true);
                viewHolder.infoText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
            }
            viewHolder.checkBox.setPriority(task.getPriority());
        } else {
            // Non-task rows hide the spacer and checkbox and clear strike-through, since the view
            // may be recycled from a task row.
            viewHolder.space.setVisibility(View.GONE);
            viewHolder.checkBox.setVisibility(View.GONE);
            viewHolder.nameText.setPaintFlags(viewHolder.nameText.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

            mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_primary, typedValue, true);
            if (mUsedForTasks) {
                viewHolder.nameText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
            } else {
                viewHolder.nameText.setTextColor(Settings.Agenda.getAgendaColorizeEventTitle(mActivity) ? baseItem.getTextColorOnBlankBg() : ContextCompat.getColor(mActivity, typedValue.resourceId));
            }

            mActivity.getTheme().resolveAttribute(R.attr.agenda_item_text_secondary, typedValue, true);
            viewHolder.infoText.setTextColor(ContextCompat.getColor(mActivity, typedValue.resourceId));
        }

        // Runs last so that, in the agenda, fading past items overrides every title and info color
        // chosen above.
        if (mFadePastEvents && !mUsedForTasks && !mUsedForInvites && EventUtil.eventIsInPast(baseItem, mActivity)) {
            viewHolder.nameText.setTextColor(mColorDisabled);
            viewHolder.infoText.setTextColor(mColorDisabled);
        }
    }

    /**
     * Decides which rows share a header. Day sorts use the start day; sorts 3 and 4 use
     * Character.getNumericValue of the upper-cased first title character, where "Budget" gives 11,
     * "42 items" gives 4 and an empty title gives 1000; sort 6 uses the collection counter; sorts
     * 2 and 5 use a task's priority. Null items such as decoration rows give -1.
     */
    @Override
    public long getHeaderId(int position) {

        BaseItem baseItem = getItem(position);
        if (baseItem != null) {
            if (mSort == -1) {
                return baseItem.getStartDay();
            } else if (!(baseItem instanceof Task)
                    || ((Task) baseItem).getParentTaskId() == null) {
                if (mSort == 0
                        || mSort == 1
                        || !(baseItem instanceof Task)
                        || (mSort != 2 && mSort != 5)) {
                    if (mSort == 0 || mSort == 1) {
                        return baseItem.getStartDay();
                    } else if (mSort == 3
                            || mSort == 4) {
                        return TextUtils.isEmpty(baseItem.getTitle()) ? 1000 : Character.getNumericValue(baseItem.getTitle().toUpperCase(Locale.US).charAt(0));
                    } else if (mSort == 6) {
                        // Reads the counter built in setEvents for the item's collection id.
                        return mTaskListIdMap.get(baseItem.getCollectionId());
                    } else {
                        // Any other sort value throws, so a new sort mode needs a branch here and
                        // in getHeaderView.
                        throw new IllegalStateException("Invalid sort order");
                    }
                } else {
                    return ((Task) baseItem).getPriority();
                }
            } else {
                // A subtask takes the header of the row before it, recursively, so it stays
                // grouped under its parent's header even when its own date or priority would
                // differ.
                return getHeaderId(position - 1);
            }
        }
        return -1;
    }

    @Override
    public View getHeaderView(int position, View v, ViewGroup parent) {
        if (v == null) {
            if (mUsedForTasks) {
                v = mInflater.inflate(R.layout.fragment_task_header, parent, false);
            } else if (mUsedForInvites) {
                v = mInflater.inflate(R.layout.fragment_invites_header, parent, false);
            } else {
                v = mInflater.inflate(R.layout.fragment_agenda_header, parent, false);
            }
        }

        // Header views are reused across positions, so each branch below sets both visibility and
        // click listeners rather than relying on earlier state.
        if (getCount() != 0) {
            final BaseItem baseItem = getItem(position);
            if (baseItem != null) {
                ViewGroup viewGroup = (ViewGroup) v;
                viewGroup.getChildAt(0).setVisibility(View.VISIBLE);
                if (mUsedForTasks) {
                    viewGroup.getChildAt(1).setVisibility(View.VISIBLE);
                }

                TypedValue typedValue = new TypedValue();

                final long time = baseItem.getBegin();
                mActivity.getTheme().resolveAttribute(R.attr.body_bg, typedValue, true);
                // Today's header uses the highlight color; other headers use the theme body
                // background, which also replaces a highlight left on a recycled header.
                v.setBackgroundColor(mToday == baseItem.getStartDay() && mHighlightToday && !mActivity.mScreenshotMode ? mHeaderTodayBackground : ContextCompat.getColor(mActivity, typedValue.resourceId));

                DateDayText headerText = (DateDayText) v.findViewById(R.id.agenda_header_text);

                if (mUsedForInvites || mFadePastEvents) {
                    headerText.setGrayOutPastDays(true, mColorDisabled);
                }

                // set padding
                if (!mUsedForTasks) {
                    v.findViewById(R.id.agenda_header_layout_padding).setPaddingRelative(mHeaderPadding, 0, 0, 0);
                }

                // The create button starts a new event at the header's day. All-day times have the
                // local offset subtracted, items without a start (Long.MAX_VALUE) pass -1, and the
                // second argument is true when the main activity's selected position is 6.
                final View createButton = v.findViewById(R.id.agenda_header_create);
                createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mMainActivity != null) {
                            long begin = baseItem.isAllDay() ? time - TimeZone.getDefault().getOffset(time) : baseItem.getFakeBegin();
                            if (baseItem.getDtstart() == Long.MAX_VALUE) {
                                begin = -1;
                            }
                            mMainActivity.createEvent(begin, mMainActivity.getSelectedPosition() == 6, null);
                        }
                    }
                });

                // set weather icon
                ImageView weatherIcon = (ImageView) v.findViewById(R.id.agenda_header_weather_icon);
                Drawable weatherDrawable = null;
                // Weather is shown in the agenda for headers from today up to seven days ahead,
                // and only when both the current weather and the daily array are set; outside that
                // range the icon is hidden.
                if (!mUsedForTasks && !mUsedForInvites && !mUsedForNotificationPopup && baseItem.getStartDay() >= mToday && baseItem.getStartDay() <= mToday + 7 && mCurrentWeather != null && mWeather != null && weatherIcon != null) {
                    boolean isTodaysWeather = baseItem.getStartDay() -  mToday == 0;
                    if (isTodaysWeather) {
                        if (mCurrentWeather != null && mCurrentWeather.getCondition() != null && mCurrentWeather.getTemp() != null) {
                            weatherIcon.setVisibility(View.VISIBLE);
                            if (mActivity.mScreenshotMode) {
                                weatherDrawable = ContextCompat.getDrawable(mActivity, R.drawable.ill_weather_clear_day);
                            } else {
                                weatherDrawable = ContextCompat.getDrawable(mActivity, WeatherUtil.getWeatherResource(mCurrentWeather.getCondition(), false));
                            }
                        } else {
                            weatherIcon.setVisibility(View.GONE);
                        }
                    } else {
                        // Future days index the array by their offset from today, so a header
                        // three days ahead reads mWeather[3]; offsets here run from 1 to 7.
                        Weather weather = mWeather[baseItem.getStartDay() - mToday];
                        if (weather != null && weather.getCondition() != null && weather.getMinTemp() != null && weather.getMaxTemp() != null) {
                            weatherIcon.setVisibility(View.VISIBLE);
                            if (mActivity.mScreenshotMode) {
                                weatherDrawable = ContextCompat.getDrawable(mActivity, R.drawable.ill_weather_clear_day);
                            } else {
                                weatherDrawable = ContextCompat.getDrawable(mActivity, WeatherUtil.getWeatherResource(weather.getCondition(), true));
                            }
                        } else {
                            weatherIcon.setVisibility(View.GONE);
                        }
                    }
                    // If no drawable was chosen the icon keeps its old image, but in those cases
                    // its visibility has already been set to gone.
                    if (weatherDrawable != null) {
                        weatherIcon.setImageDrawable(weatherDrawable);
                    }
                } else if (weatherIcon != null) {
                    weatherIcon.setVisibility(View.GONE);
                }

                Calendar calendar = Calendar.getInstance();
                if (baseItem.isAllDay()) {
                    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                }
                calendar.setTimeInMillis(time);

                // The day sorts, including the default, show the month and day in the first text
                // and the weekday in the second. Tasks without a due date show "no due date"
                // instead. The time zone is UTC for all-day items, the item's own zone when it
                // uses fake times, and the default zone otherwise.
                if (mSort == 0 || mSort == 1 || mSort == -1) {

                    String firstText;
                    String secondText;

                    if (baseItem.getDtstart() == Long.MAX_VALUE) {
                        firstText = mActivity.getString(R.string.no_due_date);
                        secondText = "";
                    } else {

                        firstText = DateTimeUtil.formatMonthDay(mActivity, time, baseItem.isAllDay() ? TimeZone.getTimeZone("UTC") : (baseItem.getFakeTimes() ? TimeZone.getTimeZone(baseItem.getTimeZone()) : TimeZone.getDefault()), mCurrentYear, false);
                        secondText = calendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());
                    }

                    // The single | between the two setting checks evaluates both sides but gives
                    // the same result as ||. Tasks without a due date get no week number.
                    if (!mUsedForInvites && (
                            ((!mUsedForTasks && Settings.Agenda.getAgendaShowWeekNumber(mActivity)))
                                    | (mUsedForTasks && Settings.Tasks.getTaskShowWeekNumber(mActivity))) && (!mUsedForTasks || baseItem.getDtstart() != Long.MAX_VALUE)) {
                        mCalendarWeek.setTimeInMillis(time);
                        int week = mCalendarWeek.get(Calendar.WEEK_OF_YEAR);

                        headerText.setText(firstText, secondText, mActivity.getString(R.string.agenda_weeknumber_short_format, week), mToday == baseItem.getStartDay(), mToday > baseItem.getStartDay());
                    } else {
                        headerText.setText(firstText, secondText, mToday == baseItem.getStartDay(), mToday > baseItem.getStartDay());
                    }

                    viewGroup.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Outside selection, clicking a header jumps to that day in another
                            // navigation view; all-day times have the local offset removed so the
                            // shown day matches the header.
                            if (mActionMode == null) {

                                if (mMainActivity != null && time != Long.MAX_VALUE) {
                                    if (Settings.Ui.getFavoriteBarHeight(mActivity) == 1) {
                                        Settings.Ui.setFavoriteBarHeight(mActivity, SettingsHelper.UI.getTmpFavoriteBarHeight(mActivity));
                                    }

                                    // if is all-day the time has to be provided without offset
                                    long finalTime = baseItem.isAllDay() ? time - TimeZone.getDefault().getOffset(time) : time;

                                    mMainActivity.setShownTime(finalTime, false);
                                    mMainActivity.changeNavigation(3, true);
                                }

                            } else {
                                // During selection, with multi-select available, clicking a header
                                // toggles the whole day. Example: a 14:30 time gives the range
                                // from 00:00:00.000 to 23:59:59.999 of that day. Headers without a
                                // date pass Long.MAX_VALUE as both ends, which matches the items
                                // with no start.
                                if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                                    if (time != Long.MAX_VALUE) {
                                        long finalTime = baseItem.isAllDay() ? time - TimeZone.getDefault().getOffset(time) : time;

                                        Calendar calStart = Calendar.getInstance();
                                        calStart.setTimeInMillis(finalTime);
                                        DateTimeUtil.setToMidnight(calStart);
                                        long startTime = calStart.getTimeInMillis();
                                        calStart.add(Calendar.DAY_OF_YEAR, 1);
                                        long endTime = calStart.getTimeInMillis() - 1;

                                        markDateRange(startTime, endTime, true);
                                    } else {
                                        markDateRange(time, time, true);
                                    }

                                } else {
                                    // is pro feature
                                    if (!StoreUtil.hideNotActivatedProFeatures()) {
                                        DialogActivity.open(
                                                mActivity,
                                                -1,
                                                GoProDialogFragment.class,
                                                GoProDialogFragment.createBundle(4, ProFeatureSet.FEATURE_SET_MULTI_SELECT, AgendaAdapter.class.getName()));
                                    }
                                }
                            }
                        }
                    });

                    // show create button
                    createButton.setVisibility(View.VISIBLE);

                } else if (mSort == 2 || mSort == 5) {
                    // Priority headers name the priority; like the title and list headers below,
                    // they hide the create button and remove the day-jump listener a recycled
                    // header may still carry.
                    String firstText = mActivity.getString(EventUtil.getPriorityString(((Task) baseItem).getPriority()));

                    headerText.setText(firstText, "", false);
                    headerText.setOnClickListener(null);

                    // hide create button
                    createButton.setVisibility(View.GONE);
                    viewGroup.getChildAt(0).setOnClickListener(null);
                } else if (mSort == 3 || mSort == 4) {
                    // Title headers show the first character upper-cased in the default locale, or
                    // nothing for an empty title.
                    headerText.setText(TextUtils.isEmpty(baseItem.getTitle()) ? "" : baseItem.getTitle().toUpperCase(Locale.getDefault()).substring(0, 1), "", false);
                    headerText.setOnClickListener(null);

                    // hide create button
                    createButton.setVisibility(View.GONE);
                    viewGroup.getChildAt(0).setOnClickListener(null);
                } else if (mSort == 6) {
                    headerText.setText(baseItem.getCollectionName(), "", false);
                    headerText.setOnClickListener(null);

                    // hide create button
                    createButton.setVisibility(View.GONE);
                    viewGroup.getChildAt(0).setOnClickListener(null);
                } else {
                    throw new IllegalStateException("Invalid sort order");
                }
                return v;
            }
        }

        // Rows without an item, such as decoration, empty-message or spacer rows, get a header
        // whose content is hidden.
        ViewGroup viewGroup = (ViewGroup) v;
        viewGroup.getChildAt(0).setVisibility(View.GONE);
        if (mUsedForTasks) {
            viewGroup.getChildAt(1).setVisibility(View.GONE);
        }
        return v;
    }

    /*
        === ACTION MODE ===
     */

    public void startActionMode(ArrayList<String> ids) {
        // Keeps the given list object as the selection and opens the action bar;
        // onCreateActionMode then sets mActionMode, and updateViews marks the visible rows.
        mSelectedIds = ids;
        mActivity.startSupportActionMode(this);
        updateViews();
    }

    // returns an ArrayList with the selected ids
    public ArrayList<String> getSelectedIds() {
        return mSelectedIds;
    }

    public boolean isActionModeActive() {
        // Action mode counts as active from onCreateActionMode until onDestroyActionMode sets the
        // field back to null.
        return mActionMode != null;
    }

    /**
     * Toggles one item. When it was selected, the loop removes it unless it is a subtask whose
     * parent is also selected, and removes every subtask whose parent is this item; after such
     * subtasks, the first unrelated task ends the loop. When it was not selected it is added if
     * allowed, and with multi-select its subtasks are added too. The action bar is then started if
     * needed and rebuilt, and onPrepareActionMode closes it once nothing is left.
     */
    public void itemSelected(String itemId) {
        boolean containsId = mSelectedIds.contains(itemId);
        boolean containsMoreThanOneParentItem = false;
        if (containsId) {
            for (Iterator<BaseItem> iterator = mEventList.iterator(); iterator.hasNext(); ) {
                BaseItem baseItem = iterator.next();
                if (baseItem instanceof Task) {
                    if (baseItem.getId().equals(itemId)) {
                        String parentTaskId = ((Task) baseItem).getParentTaskId();
                        if (!mSelectedIds.contains(parentTaskId)) {
                            mSelectedIds.remove(itemId);
                        }
                    } else if (((Task) baseItem).getParentTaskId() != null && ((Task) baseItem).getParentTaskId().equals(itemId)) {
                        mSelectedIds.remove(baseItem.getId());
                        containsMoreThanOneParentItem = true;
                    } else {
                        if (containsMoreThanOneParentItem) {
                            break;
                        }
                        continue;
                    }
                } else {
                    mSelectedIds.remove(itemId);
                }
            }
        } else {
            // tryToAddItem(itemId) checks if multiselect is enabled
            tryToAddItem(itemId);
            // Records whether more than one item is now selected; onPrepareActionMode uses it for
            // the multi-day copy entry.
            mSelectedIdsContainsMoreThanOneParentItem = mSelectedIds.size() > 1 || containsMoreThanOneParentItem;

            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                modifySubTasks(itemId, true);
            }
        }

        if (mActionMode == null) {
            mActivity.startSupportActionMode(this);
        }

        updateViews();
        if (mActionMode != null) {
            mActionMode.invalidate();
        }
    }

    /**
     * Adds or removes the subtasks whose parent id equals itemId, touching each one only if its
     * current state differs from the requested one, so nothing is added twice or removed when
     * absent.
     */
    private void modifySubTasks(String itemId, boolean add) {
        for (BaseItem baseItem : mEventList) {
            if (baseItem instanceof Task) {
                // only sub tasks whose selection state differs from the requested one are changed
                boolean shouldModify = !mSelectedIds.contains(baseItem.getId()) == add;
                if (((Task) baseItem).getParentTaskId() != null && ((Task) baseItem).getParentTaskId().equals(itemId) && shouldModify) {
                    if (add) {
                        // tryToAddItem(itemId) checks if multiselect is enabled
                        tryToAddItem(baseItem.getId());
                    } else {
                        mSelectedIds.remove(baseItem.getId());
                    }
                }
            }
        }
    }

    /**
     * Replaces both weather sources and redraws, so headers in the next seven days refresh their
     * icons.
     */
    public void updateWeather(Weather currentWeather, Weather[] weatherWeek) {
        mCurrentWeather = currentWeather;
        mWeather = weatherWeek;
        notifyDataSetChanged();
    }

    public void tryToAddItem(String itemId) {
        // check if multi select is enabled or no item was selected before (this is allowed)
        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)
                || mSelectedIds.size() == 0) {

            // When the add is refused, the selection stays unchanged and the upgrade dialog is
            // shown unless not-activated pro features are hidden.
            mSelectedIds.add(itemId);

        } else {

            // is pro feature
            if (!StoreUtil.hideNotActivatedProFeatures()) {
                DialogActivity.open(
                        mActivity,
                        -1,
                        GoProDialogFragment.class,
                        GoProDialogFragment.createBundle(4, ProFeatureSet.FEATURE_SET_MULTI_SELECT, AgendaAdapter.class.getName()));
            }
        }
    }

    // CONTEXTUAL ACTION BAR
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // Storing the mode here is what makes isActionModeActive true; the menu is inflated from
        // the agenda action menu, with an empty subtitle.
        mActionMode = actionMode;

        mActivity.getMenuInflater().inflate(R.menu.fragment_agenda_am, menu);

        mActionMode.setSubtitle("");

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Redraws the list so bindView dims read-only rows and updates selection as the mode
        // starts or changes.
        notifyDataSetChanged();

        int numSelectedEvents = mSelectedIds.size();

        // An empty selection finishes the mode, which leads to onDestroyActionMode; otherwise
        // editing is offered for exactly one item.
        if (numSelectedEvents == 0) {
            actionMode.finish();
        } else {
            menu.findItem(R.id.agenda_edit).setVisible(numSelectedEvents == 1);
            menu.findItem(R.id.agenda_copy_multi).setVisible(numSelectedEvents == 1 || !mSelectedIdsContainsMoreThanOneParentItem);
        }

        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
            menu.findItem(R.id.agenda_copy_multi).setTitle(R.string.copy_multi_event);
        } else {
            if (StoreUtil.hideNotActivatedProFeatures()) {
                menu.findItem(R.id.agenda_copy_multi).setVisible(false);
            } else {
                menu.findItem(R.id.agenda_copy_multi).setTitle(R.string.copy_multi_event_pro);
            }
        }

        // Marking a date range needs multi-select and is not offered in the task list.
        menu.findItem(R.id.agenda_mark_date_range).setVisible(
                ProUtil.isFeatureEnabled(mActivity, mActivity, 4)
                        && !mUsedForTasks);

        // Both flags start true and are cleared by the kinds found in the selection; any other
        // kind, such as a birthday, clears both and ends the scan, which hides the transfer entry.
        boolean onlyEvents = true;
        boolean onlyTasks = true;
        for (int i = 0; i < getCount(); i++) {
            BaseItem baseItem = getItem(i);
            if (baseItem != null && baseItem.getId() != null) {
                if (mSelectedIds.contains(baseItem.getId())) {
                    if (baseItem instanceof Event) {
                        onlyTasks = false;
                    } else if (baseItem instanceof Task) {
                        onlyEvents = false;
                    } else {
                        onlyEvents = false;
                        onlyTasks = false;
                        break;
                    }
                    if (!onlyEvents && !onlyTasks) {
                        break;
                    }
                }
            }
        }

        // only show if the selection contains only events or only tasks
        menu.findItem(R.id.agenda_transfer_to_calendar)
                .setVisible(onlyEvents || onlyTasks)
                .setTitle(onlyEvents ? R.string.transfer_to_calendar : R.string.transfer_to_tasks_list);

        if (mUsedForTasks) {
            actionMode.setTitle(mActivity.getResources().getQuantityString(R.plurals.tasks_number, numSelectedEvents, numSelectedEvents));
        } else {
            actionMode.setTitle(mActivity.getResources().getQuantityString(R.plurals.event_number, numSelectedEvents, numSelectedEvents));
        }

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // get selected items, number of items that aren't multi-day duplicates and number of recurring events
        ArrayList<BaseItem> selectedBaseItems = new ArrayList<>();
        // Collects the selected items in list order, counting those that are not multi-day
        // duplicates, so an event spanning several days counts once, and recurring events among
        // them, and noting whether every counted recurring event has a sync id. These numbers are
        // passed on to share, delete and move-by.
        int numberOfSingleItems = 0;
        int numberOfRecuringItems = 0;
        boolean allRecurringEventsHaveSyncId = true;
        for (int i = 0; i < getCount(); i++) {
            BaseItem baseItem = getItem(i);
            if (baseItem != null && mSelectedIds.contains(baseItem.getId())) {
                selectedBaseItems.add(baseItem);

                if (!baseItem.isMultiDayDuplicate()) {
                    numberOfSingleItems++;

                    if (baseItem instanceof Event && baseItem.getRrule() != null) {
                        numberOfRecuringItems++;

                        if (allRecurringEventsHaveSyncId && ((Event) baseItem).getSyncId() != null) {
                            allRecurringEventsHaveSyncId = true;
                        } else {
                            allRecurringEventsHaveSyncId = false;
                        }
                    }
                }
            }
        }

        String tracker = getClass().getSimpleName();

        switch (menuItem.getItemId()) {
            case R.id.agenda_edit:
                BizCalApplication.sendEvent(mActivity, tracker, "edit event", null, selectedBaseItems.size());
                // Assumes the main activity is present and that exactly one item is selected,
                // which is the case in which onPrepareActionMode shows the edit entry.
                mMainActivity.editEvent(selectedBaseItems.get(0));

                return true;

            case R.id.agenda_copy:
                boolean copyMultipleEvents = selectedBaseItems.size() > 1;
                // Subtasks are added before copying so a copied parent task brings its subtasks
                // with it.
                addSubTasksCorrectlyToList(selectedBaseItems);
                BizCalApplication.sendEvent(mActivity, tracker, "copy event", null, selectedBaseItems.size());
                mMainActivity.copyEvents(selectedBaseItems.toArray(new BaseItem[selectedBaseItems.size()]), copyMultipleEvents);

                return true;

            case R.id.agenda_copy_multi:
                if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                    addSubTasksCorrectlyToList(selectedBaseItems);

                    BizCalApplication.sendEvent(mActivity, tracker, "multi copy event", null, 1);
                    mMainActivity.copyEventToMultipleDays(selectedBaseItems.toArray(new BaseItem[selectedBaseItems.size()]));
                } else {
                    // buy full version
                    mActivity.startActivityForResult(GoProActivity.getIntent(mActivity, 7, "pro_package_full"), 0);
                }

                return true;

            case R.id.agenda_share:
                BizCalApplication.sendEvent(mActivity, tracker, "share event", null, selectedBaseItems.size());
                mMainActivity.shareEvents(selectedBaseItems.toArray(new BaseItem[selectedBaseItems.size()]), numberOfSingleItems);

                return true;

            case R.id.agenda_delete:
                BizCalApplication.sendEvent(mActivity, tracker, "delete event", null, selectedBaseItems.size());
                mMainActivity.deleteEvents(selectedBaseItems.toArray(new BaseItem[selectedBaseItems.size()]), numberOfRecuringItems, allRecurringEventsHaveSyncId);

                return true;

            case R.id.agenda_move_to:
                BizCalApplication.sendEvent(mActivity, tracker, "move event to", null, selectedBaseItems.size());
                mMainActivity.moveEventsTo(selectedBaseItems.toArray(new BaseItem[selectedBaseItems.size()]));

                return true;

            case R.id.agenda_move_by:
                BizCalApplication.sendEvent(mActivity, tracker, "move event by", null, selectedBaseItems.size());
                mMainActivity.moveEventsBy(selectedBaseItems.toArray(new BaseItem[selectedBaseItems.size()]), numberOfSingleItems);

                return true;

            case R.id.agenda_mark_date_range:
                // Uses the first and last selected items in list order as the ends of the range.
                mMainActivity.selectDateRange(selectedBaseItems.get(0), selectedBaseItems.get(selectedBaseItems.size() - 1));

                return true;

            case R.id.agenda_transfer_to_calendar:
                if (selectedBaseItems.size() > 0) {
                    BizCalApplication.sendEvent(mActivity, tracker, "transfer to another calendar", null, 1);

                    // The first item's kind decides which side the whole array is passed as;
                    // onPrepareActionMode shows this entry only for selections of events only or
                    // tasks only.
                    boolean isTask = selectedBaseItems.get(0) instanceof Task;

                    addSubTasksCorrectlyToList(selectedBaseItems);

                    // split events and tasks before transferring them (sub tasks are already added to list)
                    if (isTask) {
                        mMainActivity.transferToAnotherCalendar(
                                null,
                                selectedBaseItems.toArray(new BaseItem[selectedBaseItems.size()]),
                                false);
                    } else {
                        mMainActivity.transferToAnotherCalendar(
                                selectedBaseItems.toArray(new BaseItem[selectedBaseItems.size()]),
                                null,
                                false);
                    }
                }

                return true;

            default:
                return true;
        }
    }

    /**
     * Expands the selection so each selected parent task is followed by its subtasks. A lone
     * selected subtask is left as it is. Example: [P with two subtasks, one of P's subtasks, E]
     * becomes [P, subtask 1, subtask 2, E].
     */
    private void addSubTasksCorrectlyToList(ArrayList<BaseItem> selectedBaseItems) {
        // add the sub-tasks of the selected tasks to the list
        if (selectedBaseItems != null && !(selectedBaseItems.size() == 1
                && selectedBaseItems.get(0) instanceof Task && !TextUtils.isEmpty(((Task) selectedBaseItems.get(0)).getParentTaskId()))) {

            ArrayList<String> parentTasks = new ArrayList<>();
            for (BaseItem baseItem : selectedBaseItems) {
                if (baseItem instanceof Task && ((Task) baseItem).isHasSubTasks()) {
                    parentTasks.add(baseItem.getItemId());
                }
            }

            // remove old sub-tasks in case the parent is already in the list
            for (Iterator<BaseItem> iterator = selectedBaseItems.iterator(); iterator.hasNext(); ) {
                BaseItem baseItem = iterator.next();
                if (baseItem instanceof Task) {
                    if (!TextUtils.isEmpty(((Task) baseItem).getParentTaskId())) {
                        if (parentTasks.contains(((Task) baseItem).getParentTaskId())) {
                            iterator.remove();
                        }
                    }
                }
            }

            ListIterator<BaseItem> listIterator = selectedBaseItems.listIterator();
            while (listIterator.hasNext()) {
                BaseItem baseItem = listIterator.next();
                if (baseItem instanceof Task) {
                    ArrayList<Task> subTasks = ((Task) baseItem).getSubTasks(mActivity);
                    if (subTasks != null && subTasks.size() > 0) {
                        for (Task task : subTasks) {
                            // ListIterator.add puts each subtask after its parent and before the
                            // cursor, so next() moves on past them and subtasks are not expanded
                            // again.
                            listIterator.add(task);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Clearing also empties the list object passed to startActionMode, since the same list is
        // kept; updateViews and notifyDataSetChanged then remove selection marks and dimming.
        mSelectedIds.clear();
        mActionMode = null;

        updateViews();
        notifyDataSetChanged();
    }

    // updates views of listView items to show selected state (non-recycled views don't get updated)
    protected void updateViews() {

        // Visible child i is at adapter position first + i; getItem accounts for decoration rows,
        // so those positions return null and are skipped.
        int first = mListView.getFirstVisiblePosition();
        int last = mListView.getListChildCount();

        for (int i = 0; i < last; i++) {
            // Decoration and empty-message rows have no agenda_item view and are skipped by the
            // null check below.
            View updateView = mListView.getListChildAt(i).findViewById(R.id.agenda_item);

            BaseItem baseItem = getItem(i + first);
            if (updateView != null && baseItem != null) {
                String itemId = baseItem.getId();

                boolean isInActionMode = isActionModeActive();
                boolean isReadOnly = !baseItem.isCanModify();
                // Repeats bindView's dimming and box logic for rows already on screen, which the
                // list view would not rebind on its own.
                if (isInActionMode && isReadOnly && !mUsedForNotificationPopup) {
                    updateView.setAlpha(0.3f);
                } else {
                    updateView.setAlpha(1.0f);
                }

                boolean isActivated = mSelectedIds.contains(itemId);
                updateView.setActivated(isActivated);

                ColoredBox box = (ColoredBox) updateView.findViewById(R.id.agenda_item_timebox);
                if (itemId.equals(box.getItemId())) {
                    if (isActivated != box.isChecked()) {
                        box.toggleChecked();
                        if (mUsedForInvites) {
                            ((DayBar) updateView.findViewById(R.id.invite_item_daybar)).toggleChecked();
                        }
                    }
                } else {
                    box.setItemId(itemId);
                    box.setChecked(isActivated);
                    if (mUsedForInvites) {
                        ((DayBar) updateView.findViewById(R.id.invite_item_daybar)).setChecked(isActivated);
                    }
                }
            }
        }
    }

    // For tasks only
    private Map<String, Integer> generateTasklistIdCounterpartMap(List<BaseItem> events) {
        // Numbers collections in first-seen order, for example collections A, B, A, C give A 0, B
        // 1 and C 2, so headers follow the order of the list.
        Map<String, Integer> idCounterMap = new HashMap<>();
        int counter = 0;

        for (BaseItem baseItem : events) {
            if (!idCounterMap.containsKey(baseItem.getCollectionId())) {
                idCounterMap.put(baseItem.getCollectionId(), counter);
                counter++;
            }
        }
        return idCounterMap;
    }

    public void setAddDummyTaskItem() {
        // The spacer row is used only in the task list when the FAB is enabled, view "6" is listed
        // among FAB views, at least one FAB action exists and the quick-add bar is off.
        mAddDummyTaskItem = mUsedForTasks
                && Settings.UiFab.getFabEnabled(mActivity)
                && Settings.UiFab.getFabViews(mActivity).contains(String.valueOf(6))
                && Settings.UiFab.getFabActions(mActivity).size() > 0
                && !SettingsHelper.Tasks.getTasksShowQuickAddBar(mActivity);
    }


    public boolean getAddDummyTaskItem() {
        return mAddDummyTaskItem;
    }

    /**
     * Selects or deselects every item whose begin lies in [begin, end]. With setItemToNonSelected
     * true, a first pass checks whether all of them are already selected; if one is not, the call
     * selects instead. Clicking a day with two of three items selected therefore selects the
     * third, and a second click deselects all three. Subtasks are left out when begin is
     * Long.MAX_VALUE.
     */
    public void markDateRange(long begin, long end, boolean setItemToNonSelected) {
        if (mActionMode != null) {
            if (setItemToNonSelected) {
                for (BaseItem baseItem : mEventList) {
                    if (baseItem.getBegin() >= begin && baseItem.getBegin() <= end
                            && !(begin == Long.MAX_VALUE && baseItem instanceof Task && ((Task) baseItem).getParentTaskId() != null)) {
                        if (!mSelectedIds.contains(baseItem.getId())) {
                            setItemToNonSelected = false;
                            break;
                        }
                    }
                    // The agenda stops at the first item that begins after end, which relies on
                    // items being ordered by begin; the task list scans every item.
                    if (baseItem.getBegin() <= end || mUsedForTasks) {
                        continue;
                    }
                    break;
                }
            }

            for (BaseItem baseItem : mEventList) {
                if (baseItem.getBegin() >= begin && baseItem.getBegin() <= end
                        && !(begin == Long.MAX_VALUE && baseItem instanceof Task && ((Task) baseItem).getParentTaskId() != null)) {
                    // Deselecting also drops the items' subtasks; selecting skips read-only items
                    // and goes through tryToAddItem, which may refuse further items without
                    // multi-select.
                    if (setItemToNonSelected) {
                        mSelectedIds.remove(baseItem.getId());
                        modifySubTasks(baseItem.getId(), false);
                    } else if (!mSelectedIds.contains(baseItem.getId()) && baseItem.isCanModify()) {
                        // tryToAddItem(itemId) checks if multiselect is enabled
                        tryToAddItem(baseItem.getId());
                        mSelectedIdsContainsMoreThanOneParentItem = mSelectedIds.size() > 1;

                        if (mUsedForTasks) {
                            modifySubTasks(baseItem.getId(), true);
                        }
                    }
                }

                if (baseItem.getBegin() <= end || mUsedForTasks) {
                    continue;
                }
                break;
            }

            // Refreshes the visible rows and rebuilds the menu, so the title count and entry
            // visibility match the new selection.
            updateViews();
            mActionMode.invalidate();
        }
    }

    public void setShowEmptyDays(boolean showEmptyDays) {
        // Takes effect on the next setEvents, which inserts placeholders, and in getView, which
        // routes placeholder rows by this flag.
        mShowEmptyDays = showEmptyDays;
    }

    /**
     * Bound by ButterKnife to the views of an item layout; baseItem is set on every bind, so the
     * handlers below act on the item currently shown in the row.
     */
    class ViewHolder {
        @BindView(R.id.agenda_item_name)
        TextView nameText;
        @BindView(R.id.agenda_item_info)
        TextView infoText;
        @BindView(R.id.agenda_item_timebox)
        ColoredBox box;
        @BindView(R.id.agenda_item_checkbox)
        TaskCheckbox checkBox;
        @BindView(R.id.agenda_item_postpone_task)
        ImageView iconViewPostpone;
        @BindView(R.id.agenda_item_map)
        ImageView iconViewMap;
        @BindView(R.id.agenda_item_badge)
        QuickContactBadge badge;
        @BindView(R.id.agenda_item_linked_contact)
        QuickContactBadge linkedContactBadge;
        @BindView(R.id.agenda_item_linked_contact_layout)
        LinearLayout linkedContactBadgeLayout;
        @BindView(R.id.agenda_item_layout)
        LinearLayout textLayout;
        @BindView(R.id.agenda_item_subtask)
        View space;

        BaseItem baseItem;

        @SuppressWarnings("unused")
        @OnClick
        public void onTimeBoxClick(View v) {
            timeBoxClicked(baseItem, box);
        }

        @SuppressWarnings("unused")
        @OnTouch
        public boolean onTimeBoxTouch(View v, MotionEvent event) {
            return timeBoxTouched(v, event);
        }

        @SuppressWarnings("unused")
        @OnCheckedChanged
        public void onTaskStateChange(CompoundButton view, boolean check) {
            // Stores the new checked state for task rows; non-task rows keep the checkbox hidden.
            if (baseItem instanceof Task) {
                ((Task) baseItem).saveStatus(mActivity, check);
            }
        }

        @SuppressWarnings("unused")
        @OnClick
        public void onPostponeClick(View v) {
            // Postpones the row's task by the configured postpone time.
            Util.postponeTask(mActivity, baseItem, Settings.Tasks.getTasksPostponeTime(mActivity), false);
        }

        @SuppressWarnings("unused")
        @OnClick
        public void onLocationClick(View v) {
            // Opens the location in a map app when one can handle the intent; otherwise a toast
            // suggests installing one, avoiding a failed activity start.
            Intent intent = IntentUtil.getIntentMaps(baseItem.getLocation());
            if (intent.resolveActivity(mActivity.getPackageManager()) != null) {
                mActivity.startActivity(intent);
            } else {
                Toast.makeText(mActivity, mActivity.getResources().getString(R.string.install_map_application_hint), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Invite rows add the day bar, which bindView and updateViews check and toggle together with
     * the colored box, plus the answer buttons and attendee lines.
     */
    class ViewHolderInvites extends ViewHolder {
        @BindView(R.id.invite_item_daybar)
        DayBar dayBar;
        @BindView(R.id.invite_item_question_yes)
        FrameLayout attendingYesButton;
        @BindView(R.id.invite_item_question_no)
        FrameLayout attendingNoButton;
        @BindView(R.id.invite_item_question_maybe)
        FrameLayout attendingMaybeButton;
        @BindView(R.id.invite_item_attendees_layout_line_1)
        LinearLayout attendeesLayoutLine1;
        @BindView(R.id.invite_item_attendees_layout_line_2)
        LinearLayout attendeesLayoutLine2;
    }
}
