/*
 * Shows one calendar item (event, task or birthday) in a detail screen, either as a swipeable
 * ViewPager whose neighbouring items come from a DetailLoader, or as a single fixed page view when
 * scrolling is disabled. setShownEvent, updateItem and the loader callbacks keep mItem and
 * mPosition in step with the page on screen. switchMode moves between the two modes by detaching
 * or reattaching the loader and shrinking the adapter to one item. The header and toolbar take the
 * item's colour with black or white text chosen from the detail settings, and menu actions hand
 * the current item to MainActivity. The same bundle keys are read from the creation arguments or
 * from saved state.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.animation.ArgbEvaluator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.TaskCheckbox;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * After onCreateView exactly one of mPagerAdapter and mPageView is set: the adapter when scrolling
 * is allowed, the page view otherwise. switchMode returns at once without an adapter, so a
 * fragment that starts as a single page stays one.
 */
public class DetailFragment extends BaseContentFragment implements DetailLoader.DetailLoaderListener, DetailPagerAdapter.DetailPageListener {

    public MainActivity mActivity;
    public DetailPagerAdapter mPagerAdapter;
    @BindView(R.id.pager) ViewPager mPager;
    @BindView(R.id.detail_indicator) DetailPageIndicator mIndicator;
    @BindView(R.id.header) LinearLayout mHeader;
    @BindView(R.id.fragment_detail_layout) FrameLayout mFragmentLayout;
    @BindView(R.id.calender_textview) TextView mCalendarText;
    @BindView(R.id.title_textview) TextView mTitleText;
    @BindView(R.id.check_state) TaskCheckbox mStateCheckbox;
    @BindView(R.id.layout_detail_frame_linearlayout) LinearLayout mLinearLayout;
    private DetailFragmentPageView mPageView;
    /**
     * Black or white from the settings, or a blend of the header colour with one of them while
     * updateHeaderColor runs with an alpha below 1; the menu icons are tinted with it.
     */
    private int mTextIconColor;
    private BaseItem mItem;
    private int mPosition;
    private boolean mComingFromBirthdayFragment;
    /**
     * Records which way the user last swiped, so that after a delete eventDeleted can move toward
     * the page they came from instead of leaving the screen.
     */
    private LastViewed mLastViewedItem = LastViewed.OTHER_VIEW;
    /**
     * True when only the current item is shown, with no pager paging or indicator; saved across
     * recreation.
     */
    private boolean mDisableScrolling = false;
    private boolean mLandscape;
    private boolean mIsTablet;
    private boolean mRightToLeftLayout;
    private ArgbEvaluator mColorEvaluator = new ArgbEvaluator();
    private MenuItem menuEdit;
    private MenuItem menuShare;
    private MenuItem menuDelete;
    private MenuItem menuMoveTo;
    private MenuItem menuMoveBy;
    private MenuItem menuCopy;
    private MenuItem menuCopyMulti;
    private MenuItem menuTransferToCalendar;
    private DetailLoader mLoader;
    /**
     * Makes the refreshActionBar call in startNavigationItemAnimation happen at most once per
     * fragment.
     */
    private boolean mNavigationItemAnimationStarted;
    private DetailSettings mDetailSettings;

    /**
     * The three keys written here are the same ones onCreate reads back and onSaveInstanceState
     * writes, so they must change together.
     */
    public static DetailFragment newInstance(BaseItem baseItem, int position, boolean comingFromBirthdayFragment) {
        Bundle args = new Bundle();
        args.putParcelable("base_item", baseItem);
        args.putInt("position", position);
        args.putBoolean("arg_origin_is_birthday_fragment", comingFromBirthdayFragment);

        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public void setShownEvent(BaseItem baseItem, int position, boolean updateData, boolean withStateCheckbox, int changedField) {
        // When an event's date changed (changedField 2) and the shown event's original begin lies
        // after its dtstart, the new item gets the same offsets from its own dtstart. Example: old
        // dtstart 1000, begin 5000, original begin 3000, end 9000; new dtstart 2000 gives begin
        // 6000, original begin 4000, end 10000.
        if (changedField == 2 && mItem instanceof Event) {
            long diffBetweenFirstDayAndRealBegin = mItem.getMultiDayOriginalBegin() - mItem.getDtstart();
            if (diffBetweenFirstDayAndRealBegin > 0) {
                // Julian days are worked out in the item's own time zone, so each day number
                // matches the local date of the shifted time.
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(baseItem.getTimeZone()));

                long newBegin = baseItem.getDtstart() + (mItem.getBegin() - mItem.getDtstart());
                long newOriginalBegin = baseItem.getDtstart() + diffBetweenFirstDayAndRealBegin;
                long newEnd = baseItem.getDtstart() + (mItem.getEnd() - mItem.getDtstart());

                baseItem.setBegin(newBegin);
                calendar.setTimeInMillis(newBegin);
                baseItem.setStartDay(DateTimeUtil.getJulianDay(calendar));
                calendar.setTimeInMillis(newOriginalBegin);
                baseItem.setMultiDayOriginalBegin(newOriginalBegin);
                baseItem.setMultiDayOriginalStartDay(DateTimeUtil.getJulianDay(calendar));

                baseItem.setEnd(newEnd);
                calendar.setTimeInMillis(newEnd);
                // For all-day items one millisecond is taken off, so an end exactly at midnight
                // counts toward the day before it and not the next one.
                if (baseItem.isAllDay()) {
                    calendar.add(Calendar.MILLISECOND, -1);
                }
                baseItem.setEndDay(DateTimeUtil.getJulianDay(calendar));
            }
        }

        mItem = baseItem;
        // A position of -1 keeps the current pager position.
        mPosition = position > -1 ? position : mPosition;
        // The new item may now call for single-page mode, for example a completed task, or allow
        // paging again; switchMode does nothing if the mode is unchanged.
        boolean disableScrolling = updateDisableScrolling();
        switchMode(disableScrolling);

        if (mPagerAdapter != null) {
            // Reloading the pager data only makes sense while paging. The indicator is hidden
            // here, and eventsLoaded is where it becomes visible again.
            if (updateData && !mDisableScrolling) {
                mPagerAdapter.resetData(mItem);
                mIndicator.setVisibility(View.GONE);
            }
            mPagerAdapter.updateItem(mItem, -1, withStateCheckbox, false);
        } else if (mPageView != null) {
            mPageView.fillView(mItem);
        }
        fillHeader(mItem);
    }

    /**
     * Runs only for an extra subtask while a task is shown. It swaps the changed subtask into the
     * parent's list at the same index, or drops it if it was trashed. It then sets the parent's
     * status to true only if every remaining subtask is done.
     */
    public void updateSubtask(Task changedTask) {
        if (mItem instanceof Task && changedTask.isExtraSubtask()) {
            ArrayList<Task> subTasks = ((Task) mItem).getSubTasks();
            if (subTasks == null || subTasks.isEmpty()) {
                return;
            }

            // Starts true and can only go false, so one open subtask leaves the parent open. If
            // the only subtask is trashed, the list ends up empty and the value stays true.
            boolean allSubtasksDone = true;
            for (int i = 0; i < subTasks.size(); i++) {
                if (subTasks.get(i).getId().equals(changedTask.getId())) {
                    // Removing and then inserting at the same index keeps the order of the other
                    // subtasks.
                    subTasks.remove(i);
                    if (changedTask.isTrashed()) {
                        // the next subtask moved into this index, check it as well
                        i--;
                        continue;
                    }
                    subTasks.add(i, changedTask);
                }
                if (!(allSubtasksDone && subTasks.get(i).isStatus())) {
                    allSubtasksDone = false;
                }
            }
            ((Task) mItem).setSubTasks(subTasks);
            ((Task) mItem).setStatus(allSubtasksDone);
            if (mStateCheckbox != null) {
                mStateCheckbox.setChecked(allSubtasksDone);
            }
            if (mPagerAdapter != null) {
                mPagerAdapter.updateItem(mItem, -1, true, true);
            }
            // A parent that is now complete switches to single-page mode, and a reopened one goes
            // back to paging.
            switchMode(allSubtasksDone);
        }
    }

    /**
     * Marks a deleted task as trashed, then leaves the item: back out if the user came from
     * another screen, otherwise move to the neighbour on the side they arrived from.
     */
    public void eventDeleted() {
        if (mItem instanceof Task) {
            ((Task) mItem).setTrashed(true);
        }

        switch (mLastViewedItem) {
            case OTHER_VIEW:
                mActivity.onBackPressed();
                break;
            case PREVIOUS:
                scroll(true);
                break;
            case NEXT:
                scroll(false);
                break;
        }
    }

    /**
     * Moves to a neighbour whose item id differs from the deleted item's, trying the requested
     * side first and falling back to the other side, then to back navigation. Example: count 3,
     * position 2, next requested: the last page has no next, so it tries position 1 and goes back
     * only if page 1 has the same id.
     */
    private void scroll(boolean isPrevious) {
        if (mDisableScrolling || mPagerAdapter == null || mItem == null || mPagerAdapter.getCount() <= 1) {
            mActivity.onBackPressed();
            return;
        }

        String baseEventId = mItem.getItemId();
        // This branch covers going back from any position above 0 and going forward from the last
        // page; both try position - 1 first. Every other case has a page at position + 1, because
        // the count is above 1 by now.
        if ((mPosition > 0 && isPrevious) || (mPosition == (mPagerAdapter.getCount() - 1) && !isPrevious)) {
            if (!sameItemId(true, baseEventId)) {
                mPager.setCurrentItem(mPosition - 1, true);
            } else if (mPosition + 1 < mPagerAdapter.getCount() && !sameItemId(false, baseEventId)) {
                mPager.setCurrentItem(mPosition + 1, true);
            } else {
                mActivity.onBackPressed();
            }
        } else  {
            if (!sameItemId(false, baseEventId)) {
                mPager.setCurrentItem(mPosition + 1, true);
            } else if (mPosition - 1 >= 0 && !sameItemId(true, baseEventId)) {
                mPager.setCurrentItem(mPosition - 1, true);
            } else {
                mActivity.onBackPressed();
            }
        }
    }

    /**
     * The caller has already checked that the neighbour index lies inside the adapter's range.
     */
    private boolean sameItemId(boolean isPrevious, String baseEventId) {
        return mPagerAdapter.getBaseItem(isPrevious ? mPosition - 1 : mPosition + 1).getItemId().equals(baseEventId);
    }

    public void moveIndicatorDown() {
        mIndicator.moveDown();
    }

    /**
     * NEXT means the current page is one after the page viewed before it, and PREVIOUS one before
     * it; OTHER_VIEW means no swipe has been seen yet.
     */
    private enum LastViewed {
        PREVIOUS,
        NEXT,
        OTHER_VIEW
    }

    @Override
    public BaseItem getShownEvent() {
        return mItem;
    }

    @Override
    public int getCurrentPosition() {
        return mPosition;
    }

    @Override
    public void loadComplete(List<BaseItem> baseItemList, int position) {
        // An empty result or a negative position drops to single-page mode instead of filling the
        // pager.
        if (baseItemList.size() > 0 && position >= 0) {
            mPagerAdapter.setData(baseItemList, position);
        } else {
            switchMode(true);
        }
    }

    @Override
    public void itemIdChanged(String newId) {
        mItem.setItemId(newId);
    }

    @Override
    public void load(int startDay, int endDay, int innerStartDay, int innerEndDay, String query, boolean flag) {
        mActivity.loadEvents(startDay, endDay, innerStartDay, innerEndDay, query, flag);
    }


    /**
     * Fixed answers to the base fragment: no position of its own, an up arrow, no main menu and no
     * favourites bar.
     */
    @Override
    public int getFragmentPosition() {
        return -1;
    }

    @Override
    public boolean showUpIndicator() {
        return true;
    }

    @Override
    public boolean showMainMenu() {
        return false;
    }

    @Override
    public void updateShownTime(boolean scroll, boolean animate) {
        // No dateRange to show
    }

    @Override
    public int showFavoriteBar() {
        return -1;
    }


    /**
     * Reads the orientation, tablet and layout-direction flags once. On first creation the item
     * comes from the arguments and the scroll mode is computed; after recreation the saved mode is
     * restored as it was, not recomputed.
     */
    @Override
    @SuppressWarnings("ResourceType")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        mLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mIsTablet = Util.isTablet(mActivity);
        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        mDetailSettings = new DetailSettings(mActivity);

        if (savedInstanceState == null) {
            Bundle args = getArguments();
            if (args != null) {
                mItem = args.getParcelable("base_item");
                mComingFromBirthdayFragment = args.getBoolean("arg_origin_is_birthday_fragment");
                mPosition = args.getInt("position");
            }
            mDisableScrolling = updateDisableScrolling();
        } else {
            mPosition = savedInstanceState.getInt("position");
            mItem = savedInstanceState.getParcelable("base_item");
            mComingFromBirthdayFragment = savedInstanceState.getBoolean("arg_origin_is_birthday_fragment");
            mLastViewedItem = (LastViewed) savedInstanceState.getSerializable("last_viewed");
            mDisableScrolling = savedInstanceState.getBoolean("disable_scrolling");
        }

        // Black when the always-black setting is on, or when text adjustment is on and the item
        // does not want white text on its colour; white otherwise.
        mTextIconColor = (mDetailSettings.alwaysBlackTextColor || (mDetailSettings.adjustTextColor && mItem != null && !mItem.getTextColorOnColoredBgIsWhite())) ? Color.BLACK : Color.WHITE;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity.showAds(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loader listeners are attached only while the fragment is resumed; onPause removes them.
        if (mLoader != null) {
            mLoader.setListeners(mActivity);
        }
        mActivity.resumeAds(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mLoader != null) {
            mLoader.removeListeners(mActivity);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        mActivity.pauseAds(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // removeFragments also shuts the detail manager down, so it runs either on explicit
        // removal or at destroy.
        DetailManager.shutdown();
    }

    /**
     * Removes loader listeners, takes the adapter off the pager before its pages are destroyed,
     * and shuts down the detail manager.
     */
    public void removeFragments() {
        if (mLoader != null) {
            mLoader.removeListeners(mActivity);
        }

        if (mPager != null) {
            mPager.setAdapter(null);
        }

        if (mPagerAdapter != null) {
            mPagerAdapter.destroyItems();
        }

        DetailManager.shutdown();
    }

    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail, container, false);



        // In landscape only the pager, indicator and frame are looked up. The header fields stay
        // unbound there and the toolbar shows the calendar name, which is why later code checks
        // mLandscape before using them.
        if (!mLandscape) {
            ButterKnife.bind(this, rootView);
        } else {
            mPager = (ViewPager) rootView.findViewById(R.id.pager);
            mIndicator = (DetailPageIndicator) rootView.findViewById(R.id.detail_indicator);
            mFragmentLayout = (FrameLayout) rootView.findViewById(R.id.fragment_detail_layout);
        }

        fillHeader(mItem);

        // Single-page mode: the pager is hidden and one page layout is inflated and filled
        // directly by DetailFragmentPageView.
        if (mDisableScrolling) {
            mPager.setVisibility(View.GONE);
            //since we are not using the indicator here we remove it from the layout
            mFragmentLayout.removeView(mIndicator);
            View pageLayout = inflater.inflate(R.layout.fragment_detail_page, container, false);

            if (mLandscape) {
                mFragmentLayout.addView(pageLayout);
            } else {
                mLinearLayout.addView(pageLayout);
                // Stretches the linear layout to fill the frame so the single page uses the full
                // height.
                mLinearLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

            mPageView = new DetailFragmentPageView(mActivity, this, mDetailSettings);
            mPageView.createView(pageLayout, mItem);
            mPageView.setLayoutHeightMatchParent();
            startNavigationItemAnimation();
        } else {
            // Paging mode: the adapter also listens for page changes on the pager.
            mPagerAdapter = new DetailPagerAdapter(getChildFragmentManager(), 1, this, mComingFromBirthdayFragment, mDetailSettings);
            mPager.setAdapter(mPagerAdapter);
            mPager.addOnPageChangeListener(mPagerAdapter);

            // Passes the indicator's window y and its top to the indicator whenever the frame's
            // top or bottom moves, and keeps measuring until two layouts in a row give the same y.
            // Example: stored y 0, first layout reads 300, which is not yet confirmed; the next
            // layout reads 300 again, which is confirmed; later layouts skip the check until the
            // bounds change. Nothing happens while the indicator's top is still 0.
            mFragmentLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

                int indicatorY;
                boolean indicatorPositionVerified;

                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if(mIndicator.getTop() > 0) {
                        if (oldBottom != bottom || oldTop != top || !indicatorPositionVerified) {
                            int[] loc = new int[2];
                            mIndicator.getLocationInWindow(loc);
                            indicatorPositionVerified = indicatorY == loc[1];
                            indicatorY = loc[1];
                            mIndicator.setPositions(indicatorY, mIndicator.getTop());
                        }
                    }
                }
            });

            if (!showIndicator()) {
                mIndicator.setVisibility(View.GONE);
            }
        }

        if (!mLandscape) {
            if (mRightToLeftLayout) {
                mHeader.setTextDirection(View.TEXT_DIRECTION_RTL);
                mCalendarText.setTextDirection(View.TEXT_DIRECTION_RTL);
                mTitleText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }

            // The settings give font sizes as percentages, so 20px at 120 becomes 24px.
            mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleText.getTextSize() * Settings.UiFontsize.getFontEventTitle(mActivity) / 100);
            mCalendarText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mCalendarText.getTextSize() * Settings.UiFontsize.getFontEventCalendar(mActivity) / 100);
        } else {
            // Toolbar elevation exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mActivity.getToolbar().setElevation(mActivity.getResources().getDimension(R.dimen.elevation_toolbar));
            }
        }

        return rootView;
    }

    /**
     * Creates the loader on first use and then asks it for the items around the shown one.
     */
    @Override
    public void loadAllEvents() {
        if (mLoader == null) {
            mLoader = new DetailLoader(this, mActivity, mDetailSettings);
        }

        mLoader.loadItems();
    }

    @Override
    public void onActivityResult(int origin, int returnCode, Intent data) {
        // Request 33 runs the action named by the returned title, with an integer read from a
        // string extra.
        if (origin == 33) {
            if (returnCode == Activity.RESULT_OK) {
                int intent = Integer.valueOf(data.getStringExtra("untouched_value_1"));
                DetailFragmentPageView.executeAction(data.getStringExtra("title"), intent, mActivity);
            }
        } else {
            // Otherwise the reminder card and then the attendee card of the single page may claim
            // the result; the first that returns true ends handling.
            if (mPageView != null) {
                if (mPageView.mReminderCard.onActivityResult_2(origin, returnCode, data)) {
                    return;
                }

                if (mPageView.mAttendeeCard.onActivityResult_2(origin, returnCode, data)) {
                    return;
                }
            }

            super.onActivityResult(origin, returnCode, data);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_detail, menu);
    }

    /**
     * Edit and delete need a modifiable item, except birthdays, which always get them. Moving
     * needs a modifiable task, or a modifiable event that is either not recurring or has a sync
     * id. Copy, multi-copy and transfer are hidden for birthdays and when no item is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        boolean modifiable = mItem != null && mItem.isCanModify();
        boolean moveable = (mItem instanceof Event && (mItem.getRrule() == null || ((Event)mItem).getSyncId() != null) || mItem instanceof Task);
        menuEdit = menu.findItem(R.id.detail_edit).setVisible(modifiable || mItem instanceof Birthday);
        menuShare = menu.findItem(R.id.detail_share).setVisible(mItem != null);
        menuDelete = menu.findItem(R.id.detail_delete).setVisible(modifiable || mItem instanceof Birthday);
        menuMoveTo = menu.findItem(R.id.detail_move_to).setVisible(modifiable && moveable);
        menuMoveBy = menu.findItem(R.id.detail_move_by).setVisible(modifiable && moveable);
        menuCopy = menu.findItem(R.id.detail_copy).setVisible(mItem != null && !(mItem instanceof Birthday));
        menuCopyMulti = menu.findItem(R.id.detail_copy_multi).setVisible(mItem != null && !(mItem instanceof Birthday));
        // With feature 4 off, multi-copy is either hidden or shown with the pro title, depending
        // on the store setting.
        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
            menuCopyMulti.setTitle(R.string.copy_multi_event);
        } else {
            if (StoreUtil.hideNotActivatedProFeatures()) {
                menuCopyMulti.setVisible(false);
            } else {
                menuCopyMulti.setTitle(R.string.copy_multi_event_pro);
            }
        }
        menuTransferToCalendar = menu.findItem(R.id.detail_transfer_to_calendar).setVisible(mItem != null && !(mItem instanceof Birthday));
        menuTransferToCalendar.setTitle(mItem instanceof Event ? R.string.transfer_to_calendar : R.string.transfer_to_tasks_list);
        colorizeMenuItems(mTextIconColor);
    }

    /**
     * All seven items are assigned together in onPrepareOptionsMenu, so a null menuEdit means the
     * menu has not been prepared yet.
     */
    private void colorizeMenuItems(int color) {
        if (menuEdit == null) {
            // Not yet initialized.
            return;
        }
        Util.colorizeDrawable(menuEdit.getIcon(), color);
        Util.colorizeDrawable(menuShare.getIcon(), color);
        Util.colorizeDrawable(menuDelete.getIcon(), color);
        Util.colorizeDrawable(menuMoveTo.getIcon(), color);
        Util.colorizeDrawable(menuMoveBy.getIcon(), color);
        Util.colorizeDrawable(menuCopy.getIcon(), color);
        Util.colorizeDrawable(menuCopyMulti.getIcon(), color);
    }

    /**
     * Each action logs an analytics event and then passes the current item to the activity,
     * usually as a one-element array.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String className = getClass().getSimpleName();
        switch (item.getItemId()) {
            case R.id.detail_edit:
                BizCalApplication.sendEvent(mActivity, className, "edit event", null, 1l);
                mActivity.editEvent(mItem);
                break;
            case R.id.detail_copy:
                BizCalApplication.sendEvent(mActivity, className, "copy event", null, 1l);
                mActivity.copyEvents(new BaseItem[]{mItem}, false);
                break;
            case R.id.detail_copy_multi:
                if (ProUtil.isFeatureEnabled(mActivity, mActivity, 4)) {
                    BizCalApplication.sendEvent(mActivity, className, "multi copy event", null, 1l);

                    // Multi-day events are split into one event per day. Tasks with subtasks go as
                    // the parent at index 0 followed by its subtasks, so two subtasks give an
                    // array of three.
                    if (mItem instanceof Event && mItem.getEndDay() != mItem.getStartDay()) {
                        mActivity.copyEventToMultipleDays(EventUtil.getSeparateEventsFromOneMultiDayEvent(mActivity, (Event)mItem));
                    } else if (mItem instanceof Task && ((Task)mItem).isHasSubTasks()) {
                        ArrayList<Task> subTasks = ((Task)mItem).getSubTasks(mActivity);
                        if (subTasks.size() > 0) {
                            BaseItem[] selected = new BaseItem[subTasks.size() + 1];
                            selected[0] = mItem;
                            for (int i = 1; i < selected.length; i++) {
                                selected[i] = subTasks.get(i - 1);
                            }
                            mActivity.copyEventToMultipleDays(selected);
                        } else {
                            mActivity.copyEventToMultipleDays(new BaseItem[]{mItem});
                        }
                    } else {
                        mActivity.copyEventToMultipleDays(new BaseItem[]{mItem});
                    }
                } else {
                    // Without the feature, the pro purchase screen opens instead.
                    startActivityForResult(GoProActivity.getIntent(mActivity, 7, "pro_package_full"), 0);
                }
                break;
            case R.id.detail_delete:
                BizCalApplication.sendEvent(mActivity, className, "delete event", null, 1l);
                // The second argument is 1 for recurring events and 0 otherwise; the third says
                // whether the event has a sync id.
                mActivity.deleteEvents(new BaseItem[]{mItem}, (mItem instanceof Event && mItem.getRrule() != null) ? 1 : 0, (mItem instanceof Event && ((Event)mItem).getSyncId() != null));
                break;
            case R.id.detail_share:
                BizCalApplication.sendEvent(mActivity, className, "share event", null, 1l);
                mActivity.shareEvents(new BaseItem[]{mItem}, 1);
                break;
            case R.id.detail_move_to:
                BizCalApplication.sendEvent(mActivity, className, "move event to", null, 1l);
                mActivity.moveEventsTo(new BaseItem[]{mItem});
                break;
            case R.id.detail_move_by:
                BizCalApplication.sendEvent(mActivity, className, "move event by", null, 1l);
                mActivity.moveEventsBy(new BaseItem[]{mItem}, 1);
                break;
            case R.id.detail_transfer_to_calendar:
                BizCalApplication.sendEvent(mActivity, className, "transfer to another calendar", null, 1l);
                if (mItem instanceof Event) {
                    mActivity.transferToAnotherCalendar(new Event[]{(Event) mItem}, null, true);
                } else if (mItem instanceof Task) {
                    // As with multi-copy, a task moves together with its subtasks, with the parent
                    // first.
                    if (((Task)mItem).isHasSubTasks()) {
                        ArrayList<Task> subTasks = ((Task)mItem).getSubTasks(mActivity);
                        Task[] selected = new Task[subTasks.size() + 1];
                        selected[0] = (Task)mItem;
                        for (int i = 1; i < selected.length; i++) {
                            selected[i] = subTasks.get(i - 1);
                        }
                        mActivity.transferToAnotherCalendar(null, selected, true);
                    } else {
                        mActivity.transferToAnotherCalendar(null, new Task[]{(Task) mItem}, true);
                    }
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter's position is preferred, so a swipe made after creation survives recreation.
        outState.putInt("position", mPagerAdapter != null ? mPagerAdapter.getPosition() : mPosition);
        outState.putParcelable("base_item", mItem);
        outState.putBoolean("arg_origin_is_birthday_fragment", mComingFromBirthdayFragment);
        outState.putSerializable("last_viewed", mLastViewedItem);
        outState.putBoolean("disable_scrolling", mDisableScrolling);
    }

    /**
     * The checkbox is visible only when the header shows a task, so the cast matches what
     * updateItem put on screen.
     */
    @OnClick(R.id.check_state)
    public void onTaskStateClick(View v) {
        boolean status = !((Task) mItem).isStatus();
        mItem = onTaskStateChange((Task) mItem, status);
    }

    /**
     * Does nothing if the status is already as requested. Otherwise it sets it on the task and
     * every subtask, refreshes the pager page or single page, and saves. With hiding of completed
     * tasks on, a dated task that is completed switches to single-page mode and a reopened one
     * switches back to paging.
     */
    public Task onTaskStateChange(Task task, boolean status) {
        if (task.isStatus() != status) {
            task.setStatus(status);
            ArrayList<Task> subTasks = task.getSubTasks();
            if (subTasks != null) {
                for (Task subTask : subTasks) {
                    subTask.setStatus(status);
                }
            }
            if (mPagerAdapter != null) {
                mPagerAdapter.updateItem(task, -1, false, true);
            } else if (mPageView != null) {
                mPageView.setSubtasks(task);
            }
            task.saveStatus(mActivity, status, true);


            if (mDetailSettings.hideCompletedTasks && task.hasDueDate()) {
                switchMode(status);
            }
        }

        return task;
    }

    /**
     * Only updates the field and the checkbox; nothing is saved here.
     */
    public void checkTask(Task item, boolean checked) {
        mItem = item;
        if (mStateCheckbox != null) {
            mStateCheckbox.setChecked(checked);
        }
    }

    /**
     * Sets the text colour, fills the header text through updateItem, then applies the item colour
     * at alpha 1, giving pure black or white text.
     */
    private void fillHeader(BaseItem baseItem) {
        if (baseItem == null) return;
        mTextIconColor = (mDetailSettings.alwaysBlackTextColor || (mDetailSettings.adjustTextColor && !mItem.getTextColorOnColoredBgIsWhite())) ? Color.BLACK : Color.WHITE;

        updateItem(baseItem, -1);
        updateHeaderColor(baseItem.getColor(), 1f);
    }

    @SuppressLint("NewApi")
    @Override
    public void updateHeaderColor(int newColor, float alpha) {
        // With alpha at 0 the text takes the header colour itself; at 1 it is pure black or
        // white. Values in between blend the two. Example: 0.5 gives the midpoint. The task
        // checkbox fades with the same fraction.
        if (mDetailSettings.alwaysBlackTextColor || (mDetailSettings.adjustTextColor && !mItem.getTextColorOnColoredBgIsWhite())) {
            mTextIconColor = (int) mColorEvaluator.evaluate(alpha, newColor, Color.BLACK);
        } else {
            mTextIconColor = (int) mColorEvaluator.evaluate(alpha, newColor, Color.WHITE);
        }

        // The toolbar gets the plain colour and the blended text colour, and the menu icons follow
        // the same text colour.
        mActivity.setToolbarColor(newColor, mTextIconColor);

        colorizeMenuItems(mTextIconColor);

        if (!mLandscape) {
            if (mHeader != null) {
                mHeader.setBackgroundColor(newColor);
            }
            mTitleText.setTextColor(mTextIconColor);
            mCalendarText.setTextColor(mTextIconColor);


            if (mItem instanceof Task) {
                mStateCheckbox.setAlpha(alpha);
            }

        } else {
            // In landscape the title in the toolbar carries the text colour instead of the header
            // views.
            mActivity.getToolbar().setTitleTextColor(mTextIconColor);
        }
    }

    /**
     * A negative position keeps the current one. In portrait it fills the header's calendar name,
     * title, link and checkbox colours, task checkbox and emoticon; in landscape it puts the
     * calendar name in the toolbar. It always ends by invalidating the options menu, so
     * onPrepareOptionsMenu recomputes visibility for the new item.
     */
    @SuppressLint("NewApi")
    @Override
    public void updateItem(BaseItem baseItem, int position) {
        if (baseItem == null) return;
        mItem = baseItem;
        if (position >= 0) {
            mPosition = position;
        }

        if (!mLandscape) {
            if (mCalendarText != null) {
                mCalendarText.setText(baseItem.getCollectionName());
            }

            // The exact negation of the black-text rule in onCreate and fillHeader, so header text
            // is white in every case where that rule gives white.
            if (!mDetailSettings.alwaysBlackTextColor && (!mDetailSettings.adjustTextColor || baseItem.getTextColorOnColoredBgIsWhite())) {
                mCalendarText.setTextColor(Color.WHITE);
                mTitleText.setTextColor(Color.WHITE);
                mTitleText.setLinkTextColor(Color.WHITE);
                if (mStateCheckbox != null && baseItem instanceof Task) {
                    mStateCheckbox.setPlainColor(Color.WHITE);
                }
            } else {
                mCalendarText.setTextColor(Color.BLACK);
                mTitleText.setTextColor(Color.BLACK);
                mTitleText.setLinkTextColor(Color.BLACK);
                if (mStateCheckbox != null && baseItem instanceof Task) {
                    mStateCheckbox.setPlainColor(Color.BLACK);
                }
            }

            if (baseItem instanceof Task) {
                mStateCheckbox.setVisibility(View.VISIBLE);
                mStateCheckbox.setChecked(((Task) baseItem).isStatus());
                mStateCheckbox.setPriority(((Task) baseItem).getPriority());
                mStateCheckbox.refreshDrawableState();
            } else {
                mStateCheckbox.setVisibility(View.GONE);
            }

            mTitleText.setText(baseItem.getEventTitleOrNoTitle(mActivity));

            // Birthday titles get no links; others link web addresses, e-mails and phone numbers.
            if (!(baseItem instanceof Birthday)) {
                Linkify.addLinks(mTitleText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                DetailFragmentPageView.updateLinks(mTitleText, mActivity);
            }

            int emoticonRes = 0;
            // Event emoticons depend on the showEmoticon setting, while task emoticons are shown
            // whatever that setting is.
            if (mDetailSettings.showEmoticon && mItem instanceof Event) {
                emoticonRes = ((Event) mItem).getEmoticon();
            } else if (mItem instanceof Task) {
                emoticonRes = ((Task) mItem).getEmoticon();
            }

            if (emoticonRes != 0) { // has an emoticon?
                Drawable emoticon = ContextCompat.getDrawable(mActivity, emoticonRes);

                // Square bounds of emoticonSize. The relative call puts the icon at the start
                // side, which is the right side in right-to-left layouts.
                emoticon.setBounds(0, 0, mDetailSettings.emoticonSize, mDetailSettings.emoticonSize);

                mTitleText.setCompoundDrawablesRelative(emoticon, null, null, null);
                mTitleText.setCompoundDrawablePadding(mDetailSettings.emoticonPadding);
            } else {
                mTitleText.setCompoundDrawables(null, null, null, null);
            }
        } else {
            mActivity.getToolbar().setTitle(baseItem.getCollectionName());
        }

        mActivity.invalidateOptionsMenu();
    }

    /**
     * Example: last viewed 4, now 5 gives NEXT; now 3 gives PREVIOUS. Jumps of more than one page,
     * or negative positions, leave the earlier value in place.
     */
    @Override
    public void updateLastViewed(int lastViewedPosition) {
        if (mPosition >= 0 && lastViewedPosition >= 0) {
            if (mPosition - lastViewedPosition == 1) {
                mLastViewedItem = LastViewed.NEXT;
            } else if (mPosition - lastViewedPosition == -1) {
                mLastViewedItem = LastViewed.PREVIOUS;
            }
        }
    }

    @Override
    public void eventsLoaded(int position, boolean firstLoad) {
        // The loader may report after the fragment started leaving, so such reports are ignored.
        if (!isRemoving() && !isDetached()) {
            if (!mDisableScrolling) {
                // The indicator is set up only in paging mode and shown only where showIndicator
                // allows it.
                mIndicator.init(mPager, position, mDetailSettings.isDarkTheme, mDetailSettings.dimmedColors, firstLoad);
                if (showIndicator()) {
                    mIndicator.setVisibility(View.VISIBLE);
                }
            }
            startNavigationItemAnimation();
        }
    }

    private void startNavigationItemAnimation() {
        if (!mNavigationItemAnimationStarted) {
            mNavigationItemAnimationStarted = true;
            mActivity.refreshActionBar(false, true);
        }
    }



    /**
     * Sets the toolbar to the item colour with pure white or black text, by the same rule
     * updateItem uses.
     */
    public void updateToolbarColor() {
        if (!mDetailSettings.alwaysBlackTextColor && (!mDetailSettings.adjustTextColor || mItem.getTextColorOnColoredBgIsWhite())) {
            mActivity.setToolbarColor(mItem.getColor(), Color.WHITE);
        } else {
            mActivity.setToolbarColor(mItem.getColor(), Color.BLACK);
        }
    }

    /**
     * Turning paging off detaches the loader, hides the indicator and reduces the adapter to the
     * current item at position 0. Turning it on reattaches or creates the loader and reloads the
     * neighbours. The header is refilled in both cases.
     */
    public void switchMode(boolean disableScrolling) {
        if (mPagerAdapter == null) return;
        if (mDisableScrolling == disableScrolling) return;
        mDisableScrolling = disableScrolling;

        if (mDisableScrolling) {
            if (mLoader != null) {
                mLoader.removeListeners(mActivity);
            }
        } else {
            if (mLoader == null) {
                mLoader = new DetailLoader(this, mActivity, mDetailSettings);
            } else {
                mLoader.setListeners(mActivity);
            }
            mLoader.loadItems();
        }

        mIndicator.setVisibility(mDisableScrolling ? View.GONE : View.VISIBLE);

        if (mDisableScrolling) {
            List<BaseItem> data = new ArrayList<>(1);
            data.add(mItem);
            mPagerAdapter.setData(data, 0);
        }

        fillHeader(mItem);
    }

    /**
     * Paging is always off below API 21. Otherwise it is off for declined events when those are
     * hidden, and for tasks that are extra subtasks, have no due date, or are completed while
     * completed tasks are hidden.
     */
    public boolean updateDisableScrolling() {
        boolean disableScrolling = disableDetailSwype();

        if (!disableScrolling) {
            if (mItem instanceof Event) {
                disableScrolling = mDetailSettings.hideDeclinedEvents && ((Event) mItem).getSelfAttendeeStatus() == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED;
            } else if (mItem instanceof Task) {
                Task task = (Task) mItem;
                disableScrolling = task.isExtraSubtask() || !task.hasDueDate() || (mDetailSettings.hideCompletedTasks && task.isStatus());
            }
        }

        return disableScrolling;
    }

    /**
     * The indicator appears in portrait, or on tablets in any orientation, and only if the user
     * setting enables it.
     */
    private boolean showIndicator() {
        return (!mLandscape || mIsTablet) && Settings.Detail.getShowIndicator(mActivity);
    }

    /**
     * Swiping between details needs API 21 (Lollipop) or later.
     */
    public static boolean disableDetailSwype() {
        return Build.VERSION.SDK_INT < 21;
    }
}
