/*
 * Feeds a sticky-header list of birthdays and runs the multi-selection action mode that decides
 * which birthdays are trashed. The fragment loads rows through addBirthdays, passing parallel
 * lists of birthdays and preformatted date strings, then calls loadingFinished. getView and
 * getHeaderView render rows and group headers according to mSortOrder. While the action mode is
 * active, setChecked and the select/deselect menu items keep three id lists in step.
 * onDestroyActionMode writes those changes to the provider as birthday_trashed updates, and the
 * selection survives recreation through getSaveInstanceState and restoreSelectedIds.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.UpdateOperation;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.view.DateDayText;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class BirthdayAdapter extends BaseAdapter implements ActionMode.Callback, StickyListHeadersAdapter {

    private MainActivity mActivity;
    private BirthdayFragment mFragment;
    private ArrayList<Birthday> mBirthdays = new ArrayList<>();
    /**
     * Formatted date text per row; entry i belongs to mBirthdays entry i, so both lists are always
     * added to and cleared together.
     */
    private ArrayList<String> mDates = new ArrayList<>();
    private TimeZone mTimeZone = TimeZone.getTimeZone("UTC");
    /**
     * UTC calendar reused only to look up month names in getHeaderView.
     */
    private Calendar mCalendar = Calendar.getInstance(mTimeZone);
    private Locale mLocale = Locale.getDefault();
    /**
     * Julian day of the current date in the device's default time zone, fixed when the adapter is
     * built; compared with Birthday.getStartDay for the yesterday and today labels.
     */
    private int mToday = DateTimeUtil.getJulianDay(Calendar.getInstance());
    /**
     * Julian day of the next upcoming birthday, set by loadingFinished; while it still equals
     * mToday, the today branch in getView is reached first.
     */
    private int mNextDay = mToday;
    /**
     * Ids currently checked in the action mode; checked birthdays are written back with
     * birthday_trashed 0.
     */
    private ArrayList<String> mSelectedBirthdays = new ArrayList<>();
    /**
     * Changes against the stored state: ids checked during this mode here, ids unchecked in the
     * next field. The toggling code removes an id from one list whenever it adds it to the other,
     * and onDestroyActionMode turns both into updates.
     */
    private ArrayList<String> mNewSelectedBirthdays = new ArrayList<>();
    private ArrayList<String> mNewUnselectedBirthdays = new ArrayList<>();
    private int mBodyBackground;
    // 1/2: by birthday, 3/4: by name, 5/6: by age
    private int mSortOrder;
    private LayoutInflater mInflater;
    private ActionMode mActionMode;
    /**
     * Set by the cancel menu item so onDestroyActionMode skips writing the changes.
     */
    private boolean mActionModeCancelled;
    /**
     * Current year in UTC, passed to BirthdayUtil.setAgeText for each row.
     */
    private int mCurrentYear = Calendar.getInstance(mTimeZone).get(Calendar.YEAR);
    /**
     * While true, addBirthdays and clearAdapter leave the three id lists alone so a restored
     * selection is not replaced by the one that comes with the next load; cleared in
     * loadingFinished.
     */
    private boolean mRestoreSelection = false;
    /**
     * Enables the select-all and deselect-all items in onPrepareActionMode.
     */
    private boolean mLoadingFinished = false;
    /**
     * Set by stopActionMode so onDestroyActionMode neither writes updates nor reloads or navigates
     * back.
     */
    private boolean mActionModeStopped = false;
    private boolean mRightToLeftLayout;
    /**
     * Checked once at construction and passed to fillContactBadge for every row.
     */
    private boolean mContactPermissionGranted;

    /**
     * Row views filled by ButterKnife.bind in getView and cached in the row's tag.
     */
    class ViewHolder {
        @BindView(R.id.birthday_item_layout)
        LinearLayout itemLayout;
        @BindView(R.id.birthday_badge)
        QuickContactBadge badge;
        @BindView(R.id.birthday_name)
        TextView name;
        @BindView(R.id.birthday_label_layout)
        LinearLayout labelLayout;
        @BindView(R.id.birthday_label)
        TextView label;
        @BindView(R.id.birthday_date)
        TextView date;
        @BindView(R.id.birthday_age)
        TextView age;
        @BindView(R.id.birthday_description)
        TextView description;
        @BindView(R.id.birthday_individual_selection_checkbox)
        CheckBox checkbox;

        /**
         * Dims every child except itemLayout itself; getView uses 0.5 for unselected rows in
         * action mode and 1.0 otherwise.
         */
        void setAlpha(float alpha) {
            badge.setAlpha(alpha);
            labelLayout.setAlpha(alpha);
            checkbox.setAlpha(alpha);
            date.setAlpha(alpha);
            age.setAlpha(alpha);
            description.setAlpha(alpha);
            name.setAlpha(alpha);
        }
    }

    public BirthdayAdapter(MainActivity activity, BirthdayFragment fragment) {
        super();
        mActivity = activity;
        mFragment = fragment;

        mInflater = LayoutInflater.from(mActivity);

        // Resolves the theme's body_bg attribute to a color resource and then to the color painted
        // behind headers and rows.
        TypedValue value = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.body_bg, value, true);
        mBodyBackground = mActivity.getResources().getColor(value.resourceId);

        mSortOrder = 1;

        mContactPermissionGranted = PermissionGroupHelper.hasContactsPermission(mActivity);

        mRightToLeftLayout = activity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Inserting at the beginning keeps the incoming order ahead of existing rows, e.g. events
     * [A,B] into [C] give [A,B,C]. Dates go to the same place so indexes stay aligned, and
     * incoming selected ids are dropped while a restored selection is pending.
     */
    public void addBirthdays(boolean addAtBeginning, List<Birthday> events, List<String> dates, List<String> selectedBirthdays) {
        if (events != null) {
            if (addAtBeginning)
                mBirthdays.addAll(0, events);
            else
                mBirthdays.addAll(events);
        }
        if (dates != null) {
            if (addAtBeginning)
                mDates.addAll(0, dates);
            else
                mDates.addAll(dates);
        }
        if (!mRestoreSelection) {
            if (selectedBirthdays != null) {
                if (addAtBeginning)
                    mSelectedBirthdays.addAll(0, selectedBirthdays);
                else
                    mSelectedBirthdays.addAll(selectedBirthdays);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Does not notify the list; the next addBirthdays call does.
     */
    public void clearAdapter() {
        mBirthdays.clear();
        mDates.clear();
        if (!mRestoreSelection) {
            mSelectedBirthdays.clear();
            mNewSelectedBirthdays.clear();
            mNewUnselectedBirthdays.clear();
        }
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = mInflater.inflate(R.layout.fragment_birthday_header, parent, false);

        convertView.setBackgroundColor(mBodyBackground);

        if (mBirthdays == null || mBirthdays.size() == 0 || mBirthdays.size() < position)
            return convertView;

        final Birthday event = mBirthdays.get(position);
        final long time = event.getBegin();

        DateDayText header = (DateDayText) convertView.findViewById(R.id.birthday_header_text);

        String text;
        // Header text follows the same grouping as getHeaderId, so each header describes the rows
        // beneath it.
        switch (mSortOrder) {
            default:
            case 1:
            case 2:
                // Day is set to 1 before the month so a leftover day such as 31 cannot roll a
                // shorter month over into the next when the lenient calendar resolves its fields.
                mCalendar.set(Calendar.DAY_OF_MONTH, 1);
                mCalendar.set(Calendar.MONTH, event.month);
                text = mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, mLocale);
                break;
            case 3:
            case 4:
                // First letter of the upper-cased name, or empty text for a nameless birthday.
                text = (event.name != null && event.name.length() > 0) ? String.valueOf(event.name.toUpperCase(Locale.getDefault()).charAt(0)) : "";
                break;
            case 5:
            case 6:
                text = event.isWithYear() ? String.valueOf(event.age) : mActivity.getString(R.string.unknown_age);
                break;
        }

        header.setText(text, "", false);

        // Only month headers are clickable; in the other orders the header and its first child are
        // disabled.
        if (mSortOrder == 1 || mSortOrder == 2) {
            convertView.setEnabled(true);
            ((ViewGroup) convertView).getChildAt(0).setEnabled(true);

            ((ViewGroup) convertView).getChildAt(0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rechecked at click time because a recycled header can keep this listener
                    // after the sort order changes.
                    if (mSortOrder == 1 || mSortOrder == 2) {
                        mActivity.setShownTime(time, true);
                        mActivity.changeNavigation(1, true);
                    }
                }
            });
        } else {
            convertView.setEnabled(false);
            ((ViewGroup) convertView).getChildAt(0).setEnabled(false);
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with equal ids share one header: month number, first upper-cased letter as a char
        // value (0 for no name), or age. It is -1 for a birthday without a year or an unknown
        // order.
        Birthday event = getItem(position);
        if (event != null) {
            switch (mSortOrder) {
                case 1:
                case 2:
                    return event.month;
                case 3:
                case 4:
                    return (event.name != null && event.name.length() > 0) ? event.name.toUpperCase(Locale.getDefault()).charAt(0) : 0;
                case 5:
                case 6:
                    return (event.isWithYear()) ? event.age : -1;
                default:
                    break;
            }
        }
        return -1;
    }

    @Override
    public int getCount() {
        return mBirthdays != null ? mBirthdays.size() : 0;
    }

    @Override
    public Birthday getItem(int position) {
        // Returns null for positions past the end rather than throwing.
        return mBirthdays != null && mBirthdays.size() > position ? mBirthdays.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return mBirthdays.get(position) != null ? mBirthdays.get(position).hashCode() : -1;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        final Birthday birthday = mBirthdays.get(position);

        // get views
        ViewHolder holder;
        // New rows are inflated, bound and scaled once; recycled rows reuse the holder stored in
        // their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fragment_birthday_item, parent, false);
            ButterKnife.bind(holder, convertView);

            // setup views
            holder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.name.getTextSize() * (float) Settings.UiFontsize.getFontAgendaTitle(mActivity) / 100);
            // Each size, like the name above, is the current size times a user percentage, e.g.
            // 14px at 120 gives 16.8px. Doing this only for freshly inflated views keeps recycled
            // rows from being scaled again.
            holder.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.label.getTextSize() * (float) Settings.UiFontsize.getFontAgendaTitle(mActivity) / 100);
            holder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.date.getTextSize() * (float) Settings.UiFontsize.getFontAgendaExtra(mActivity) / 100);
            holder.age.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.age.getTextSize() * (float) Settings.UiFontsize.getFontAgendaExtra(mActivity) / 100);
            holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.description.getTextSize() * (float) Settings.UiFontsize.getFontAgendaExtra(mActivity) / 100);

            if (mRightToLeftLayout) {
                holder.name.setTextDirection(View.TEXT_DIRECTION_RTL);
                holder.description.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(birthday.name);

        // The age is hidden when sorting by age, since the header already shows it.
        if (mSortOrder == 5 || mSortOrder == 6) {
            holder.age.setVisibility(View.GONE);
        } else {
            BirthdayUtil.setAgeText(mActivity, holder.age, birthday, mCurrentYear, mToday, false);
        }

        // mDates must hold an entry for every row position.
        holder.date.setText(mDates.get(position));

        if (!TextUtils.isEmpty(birthday.getDescription())) {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(birthday.getDescription());
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // Relative labels appear only in birthday order outside action mode: mToday-1 shows
        // yesterday, mToday shows today, and mNextDay shows tomorrow or "+N".
        if (mSortOrder == 1 || mSortOrder == 2) {
            if (!actionModeActive()) {
                if (birthday.getStartDay() == mToday - 1) {
                    holder.labelLayout.setVisibility(View.VISIBLE);
                    holder.label.setText(mActivity.getString(R.string.yesterday));
                } else if (birthday.getStartDay() == mToday) {
                    holder.labelLayout.setVisibility(View.VISIBLE);
                    holder.label.setText(mActivity.getString(com.android.calendar.R.string.today));
                } else if (birthday.getStartDay() == mNextDay) {
                    holder.labelLayout.setVisibility(View.VISIBLE);
                    // E.g. mToday 100 and mNextDay 103 give "+3"; a gap of 1 shows the tomorrow
                    // string.
                    int numDays = mNextDay - mToday;
                    String text = numDays > 1 ? "+" + Integer.toString(numDays) : mActivity.getString(com.android.calendar.R.string.tomorrow);
                    holder.label.setText(text);
                } else {
                    holder.labelLayout.setVisibility(View.GONE);
                }
            } else {
                holder.labelLayout.setVisibility(View.GONE);
            }
        } else {
            holder.labelLayout.setVisibility(View.GONE);
        }

        // The listener is set or cleared on every bind so a recycled row never opens an earlier
        // birthday's date.
        if (holder.labelLayout.getVisibility() == View.VISIBLE) {
            final long time = birthday.getBegin();
            holder.labelLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mActivity.setShownTime(time, true);
                    mActivity.changeNavigation(3, true, true, null);
                }
            });
        } else {
            holder.labelLayout.setOnClickListener(null);
        }

        // In action mode unselected rows are dimmed; selected rows, and all rows outside the mode,
        // get the body background at full opacity.
        if (mActionMode != null && !mSelectedBirthdays.contains(birthday.getId())) {
            holder.setAlpha(0.5f);
        } else {
            holder.itemLayout.setBackgroundColor(mBodyBackground);
            holder.setAlpha(1.0f);
        }

        int backgroundSize = mActivity.getResources().getDimensionPixelSize(R.dimen.detail_linked_badge_size);

        BirthdayUtil.fillContactBadge(mActivity, holder.badge, birthday, backgroundSize, mContactPermissionGranted);

        if (actionModeActive()) {
            holder.checkbox.setVisibility(View.VISIBLE);
            holder.checkbox.setChecked(mSelectedBirthdays.contains(birthday.getId()));
        } else {
            holder.checkbox.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Starts the mode with this adapter as callback. For a FAB click, if the mode is then active
     * and a search is shown, the search view is removed; otherwise the birthdays are reloaded.
     */
    public void startActionMode(boolean isFabClick) {
        mActivity.startSupportActionMode(this);
        if (isFabClick) {
            if (actionModeActive() && mActivity.getSearchActive()) {
                mActivity.removeSearchView();
            } else {
                mFragment.loadBirthdays();
            }
        }
    }

    /**
     * Ends the mode without saving: the flag makes onDestroyActionMode skip the updates, the
     * reload and the back navigation.
     */
    public void stopActionMode() {
        if (actionModeActive()) {
            mActionModeStopped = true;
            mActionMode.finish();
        }
    }

    public boolean actionModeActive() {
        return mActionMode != null;
    }

    /**
     * True only in action mode with no restored selection waiting, which is when addBirthdays will
     * accept selected ids.
     */
    public boolean actionModeLoadVisibleBirthdayIds() {
        return actionModeActive() && !mRestoreSelection;
    }

    /**
     * A negative nextDay keeps the previous mNextDay. Also ends any pending restore and re-enables
     * the select items.
     */
    public void loadingFinished(int nextDay) {
        if (nextDay > -1)
            mNextDay = nextDay;

        mRestoreSelection = false;
        setLoadingFinished(true);
    }

    public int getCurrentYear() {
        return mCurrentYear;
    }

    public int getToday() {
        return mToday;
    }

    /**
     * Only stores the order; rows and headers use it on their next bind.
     */
    public void setSortOrder(int sortOrder) {
        mSortOrder = sortOrder;
    }

    public void setLoadingFinished(boolean loadingFinished) {
        mLoadingFinished = loadingFinished;
        // Invalidating re-runs onPrepareActionMode so the select items follow the new flag.
        if (actionModeActive())
            mActionMode.invalidate();
    }

    /**
     * Toggles the row's id. Checking id X adds it to mSelectedBirthdays and mNewSelectedBirthdays
     * and removes it from mNewUnselectedBirthdays; unchecking does the reverse.
     */
    public void setChecked(int position) {
        String id = mBirthdays.get(position).getId();
        if (mSelectedBirthdays.contains(id)) {
            mSelectedBirthdays.remove(id);
            mNewSelectedBirthdays.remove(mBirthdays.get(position).getId());
            mNewUnselectedBirthdays.add(mBirthdays.get(position).getId());
        } else {
            mSelectedBirthdays.add(id);
            mNewSelectedBirthdays.add(mBirthdays.get(position).getId());
            mNewUnselectedBirthdays.remove(mBirthdays.get(position).getId());
        }
        notifyDataSetChanged();
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        // The stop flag is reset here so an earlier stopActionMode does not suppress saving in
        // this session; the drawer stays disabled until onDestroyActionMode.
        mActionMode = actionMode;
        mActionModeStopped = false;

        MenuInflater inflater = mActivity.getMenuInflater();
        inflater.inflate(R.menu.fragment_birthdays_am, menu);
        mActionMode.setTitle("");
        mActionMode.setSubtitle("");

        mActivity.setDrawerLayoutEnabled(false);

        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        menu.findItem(R.id.birthdays_am_select_all).setEnabled(mLoadingFinished);
        menu.findItem(R.id.birthdays_am_deselect_all).setEnabled(mLoadingFinished);

        return true;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Cancel only sets the flag; onDestroyActionMode then skips the updates.
            case R.id.birthdays_am_cancel:
                mActionModeCancelled = true;

                actionMode.finish();
                return true;
            case R.id.birthdays_am_deselect_all:
                // Both loops touch only ids of loaded rows and update the change lists exactly as
                // setChecked does.
                if (mBirthdays != null) {
                    for (Birthday birthday : mBirthdays) {
                        String id = birthday.getId();
                        if (mSelectedBirthdays.contains(id)) {
                            mSelectedBirthdays.remove(id);
                            mNewSelectedBirthdays.remove(birthday.getId());
                            mNewUnselectedBirthdays.add(birthday.getId());
                        }
                    }
                }

                notifyDataSetChanged();
                return true;
            case R.id.birthdays_am_select_all:
                if (mBirthdays != null) {
                    for (Birthday birthday : mBirthdays) {
                        String id = birthday.getId();
                        if (!mSelectedBirthdays.contains(id)) {
                            mSelectedBirthdays.add(id);
                            mNewSelectedBirthdays.add(birthday.getId());
                            mNewUnselectedBirthdays.remove(birthday.getId());
                        }
                    }
                }

                notifyDataSetChanged();
                return true;
        }
        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // Unchecked ids are marked trashed (1) and checked ids untrashed (0).
        if (!mActionModeCancelled && !mActionModeStopped) {
            // updates are sent in chunks of at most 900 selection arguments
            String birthdayIds[] = new String[mNewUnselectedBirthdays.size() > 900 ? 900 : mNewUnselectedBirthdays.size()];

            ContentValues values = new ContentValues();
            values.put("birthday_trashed", 1);

            String where = "birthday_id IN (";

            // i counts placeholders in the current chunk, handled counts ids placed so far. With
            // 1000 ids the first array holds 900; at the 901st id i is 900, so that chunk is sent,
            // a new array of min(900, 100)=100 is made and the id goes to index 0. The remaining
            // chunk is sent after the loop.
            int i = 0;
            int handled = 0;
            for (String id : mNewUnselectedBirthdays) {
                if (i == 0) {
                    where += "?";
                } else if (i == 900) {
                    where += ")";
                    // Each chunk goes through a new CalendarQueryHandler as an UpdateOperation on
                    // the birthdays content URI.
                    CalendarQueryHandler handler = new CalendarQueryHandler(mActivity);
                    handler.startUpdateOperation(new UpdateOperation(new Birthday(), TasksContract.Birthdays.CONTENT_URI, values, where, birthdayIds));

                    i = 0;
                    birthdayIds = new String[Math.min(900, mNewUnselectedBirthdays.size() - handled)];
                    where = "birthday_id IN (?";
                } else {
                    where += ",?";
                }

                birthdayIds[i] = id;
                i++;
                handled++;
            }

            // Sends the last partial chunk; with no ids nothing is sent.
            if (i > 0) {
                where += ")";
                CalendarQueryHandler handler = new CalendarQueryHandler(mActivity);
                handler.startUpdateOperation(new UpdateOperation(new Birthday(), TasksContract.Birthdays.CONTENT_URI, values, where, birthdayIds));
            }

            // Same chunking for the newly checked ids, now setting birthday_trashed back to 0.
            birthdayIds = new String[mNewSelectedBirthdays.size() > 900 ? 900 : mNewSelectedBirthdays.size()];

            values = new ContentValues();
            values.put("birthday_trashed", 0);

            where = "birthday_id IN (";

            i = 0;
            handled = 0;
            for (String id : mNewSelectedBirthdays) {
                if (i == 0) {
                    where += "?";
                } else if (i == 900) {
                    where += ")";
                    CalendarQueryHandler handler = new CalendarQueryHandler(mActivity);
                    handler.startUpdateOperation(new UpdateOperation(new Birthday(), TasksContract.Birthdays.CONTENT_URI, values, where, birthdayIds));

                    i = 0;
                    birthdayIds = new String[Math.min(900, mNewSelectedBirthdays.size() - handled)];
                    where = "birthday_id IN (?";
                } else {
                    where += ",?";
                }

                birthdayIds[i] = id;
                i++;
                handled++;
            }

            if (i > 0) {
                where += ")";
                CalendarQueryHandler handler = new CalendarQueryHandler(mActivity);
                handler.startUpdateOperation(new UpdateOperation(new Birthday(), TasksContract.Birthdays.CONTENT_URI, values, where, birthdayIds));
            }

            // The change lists are cleared only after a session that was saved.
            mNewSelectedBirthdays.clear();
            mNewUnselectedBirthdays.clear();
        }

        // These resets run on every exit, including cancel and stop.
        mActionModeCancelled = false;
        mActionMode = null;
        mSelectedBirthdays.clear();

        mActivity.setDrawerLayoutEnabled(true);

        // After a stop nothing more happens here; otherwise the screen goes back for individual
        // selection or reloads to show the saved state.
        if (!mActionModeStopped) {
            if (mFragment.mOnlyIndividualSelection) {
                mActivity.onBackPressed();
            } else {
                notifyDataSetChanged();
                mFragment.loadBirthdays();
            }
        }
    }

    /**
     * Keeps the current id lists through the next clearAdapter and addBirthdays cycle, until
     * loadingFinished.
     */
    public void retainSelectedIds() {
        mRestoreSelection = true;
    }

    /**
     * Replaces the three id lists with those stored by getSaveInstanceState; the keys must match.
     */
    public void restoreSelectedIds(Bundle savedInstanceState) {
        mRestoreSelection = true;
        mSelectedBirthdays = savedInstanceState.getStringArrayList("selectedBirthdays");
        mNewSelectedBirthdays = savedInstanceState.getStringArrayList("newSelectedBirthdays");
        mNewUnselectedBirthdays = savedInstanceState.getStringArrayList("newUnselectedBirthdays");
    }

    /**
     * The lists are copied in only while the mode is active; the actionMode flag tells the caller
     * whether there is anything to restore.
     */
    public Bundle getSaveInstanceState() {
        Bundle out = new Bundle();
        out.putBoolean("actionMode", actionModeActive());
        if (actionModeActive()) {
            out.putStringArrayList("selectedBirthdays", new ArrayList<>(mSelectedBirthdays));
            out.putStringArrayList("newSelectedBirthdays", new ArrayList<>(mNewSelectedBirthdays));
            out.putStringArrayList("newUnselectedBirthdays", new ArrayList<>(mNewUnselectedBirthdays));
        }
        return out;
    }

}
