/*
 * Shows a scrollable grid of months and shades each day by how busy it is. onActivityCreated reads
 * the settings, computes Julian-day bounds for the shown year through setDataRange, and wires the
 * adapter, the row-snapping layout manager and an idle-scroll listener. onResume registers the
 * fragment with the activity and asks it to load events for those bounds. onLoadComplete then
 * starts a LoadEvents task that turns the list into per-day counts or minutes and hands them to
 * the adapter. Tapping a day opens a Popup built from mEventsList, and mJulianDayNumber tracks
 * which day's popup is open.
 */
package com.welmerel.bizcal.ui.content;

import android.graphics.Rect;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.Popup;
import com.welmerel.bizcal.view.SimpleMonthView;
import com.welmerel.bizcal.view.YearViewRecyclerAdapter;
import com.welmerel.bizcal.view.YearViewRowGridLayoutManager;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearFragment extends BaseContentFragment
		implements View.OnTouchListener, PopupWindow.OnDismissListener, EventLoader2.LoadCompleteListener,
		SimpleMonthView.OnSingleDaySelected {

	private MainActivity mActivity = null;
	private YearViewRecyclerAdapter mYearViewRecyclerAdapter = null;
	/**
	 * Outer Julian-day bounds of the load window; the Center pair below holds the shown year
	 * itself, all four set together by setDataRange.
	 */
	private int mMinimumDay = 0;
	private int mMaximumDay = 0;
	private int mMinimumCenterDay = 0;
	private int mMaximumCenterDay = 0;

	private YearViewRowGridLayoutManager mYearViewRowGridLayoutManager = null;
	private LoadEvents mLoadEvents = null;
	/**
	 * Zero selects event counts per day; any other value selects minutes inside the core window.
	 */
	private int mHeatMapStyle = 0;
	/**
	 * Julian day whose popup is open, or -1 after a toggle-off or touch release (0 before any
	 * selection).
	 */
	private int mJulianDayNumber = 0;
	private long mDayStartTime = 0;
	/**
	 * Minutes credited per all-day event in duration mode; mTasksEventsDuration does the same for
	 * each Task.
	 */
	private int mAllDayEventsDuration = 0;
	private int mTasksEventsDuration = 0;
	/**
	 * Core window in minutes of the day; a timed event only contributes the part that lies inside
	 * it.
	 */
	private int mStartCoreMinute;
	private int mEndCoreMinute;

	private MenuItem mItemSwitchCol;
	private boolean mShow12Months = true;
	private RecyclerView mRecyclerView = null;
	/**
	 * Year whose data range was last requested; expandDataRange reloads only when the shown year
	 * differs from it.
	 */
	private int mScrollStateYear = 0;
	private boolean mContactPermissionGranted = false;

	private List<BaseItem> mEventsList = new ArrayList<>();
	private Popup mPopup = null;
	/**
	 * Pending delayed reset posted by onDismiss, kept so a later selection or dismiss can cancel
	 * it.
	 */
	private Runnable mRunnable;
	private Handler mHandler = new Handler(Looper.getMainLooper());

	private boolean mOnlyShowUpcomingMonth;
	/**
	 * True while a day is selected through a popup; onDestroy resets the shown time to now only
	 * when it is false.
	 */
	private boolean mDayIsSelected = false;
	private int mNumColumns;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (MainActivity) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_year, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Without calendar permission nothing below runs: no settings are read and no adapter is
		// attached.
		if (!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
			return;
		}
		mContactPermissionGranted = PermissionGroupHelper.hasContactsPermission(mActivity);
		mHeatMapStyle = Settings.Year.getYearViewColorBasedOnEventLength(mActivity);
		mOnlyShowUpcomingMonth = Settings.Year.getYearViewOnlyShowUpcomingMonths(mActivity);
		mAllDayEventsDuration = Settings.Year.getYearViewAlldayEventsMinutes(mActivity);
		mTasksEventsDuration = Settings.Year.getYearViewTaskMinutes(mActivity);
		mStartCoreMinute = Settings.Time.getStartTime(mActivity);
		mEndCoreMinute = Settings.Time.getEndTime(mActivity);
		mShow12Months = SettingsHelper.Year.getShow12Months(mActivity);

		// A zero minimumDay matches the field's initial value, so only bounds that setDataRange
		// actually computed are restored; otherwise the range is built from the activity's
		// selected year.
		if (savedInstanceState != null && savedInstanceState.getInt("minimumDay") != 0) {
			mMinimumDay = savedInstanceState.getInt("minimumDay");
			mMaximumDay = savedInstanceState.getInt("maximumDay");
			mMinimumCenterDay = savedInstanceState.getInt("minimumCenterDay");
			mMaximumCenterDay = savedInstanceState.getInt("maximumCenterDay");
			mScrollStateYear = savedInstanceState.getInt("scrollYear");
		} else {
			int year = mActivity.getShownTimeSelected().get(Calendar.YEAR);

			setDataRange(year);

			mScrollStateYear = year;
		}

		mRecyclerView = (RecyclerView) getView().findViewById(R.id.year_grid_view);

		// Adapter positions count months from January 1980, so a position is (year - 1980) * 12 +
		// month, matching getSelectionFromTime.
		mYearViewRecyclerAdapter = new YearViewRecyclerAdapter(mActivity, 1980, 2050);
		mYearViewRecyclerAdapter.setOnlyShowUpcomingMonth(mOnlyShowUpcomingMonth);

		if (mShow12Months) {
			mNumColumns = getResources().getInteger(R.integer.year_grid_view_col_number_default);
		} else {
			mNumColumns = getResources().getInteger(R.integer.year_grid_view_col_number_switched);
		}
		mYearViewRecyclerAdapter.setNumColumns(mNumColumns);

		// Rows per page come from integer division of months per page by columns, e.g. 12 months
		// in 3 columns give 4 rows and 6 give 2.
		final int numberOfMonths = mShow12Months ? 12 : 6;
		mYearViewRowGridLayoutManager = new YearViewRowGridLayoutManager(mActivity, mNumColumns,
				numberOfMonths / mNumColumns, getResources().getInteger(R.integer.snap_to_row_duration));

		mRecyclerView.setLayoutManager(mYearViewRowGridLayoutManager);

		mYearViewRecyclerAdapter.initOnSingleDaySelectedListener(this);

		mRecyclerView.setAdapter(mYearViewRecyclerAdapter);
		mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// Runs before setShownTime below, so it compares against the shown time as it
					// stood before this scroll settled.
					expandDataRange();

					// approximate time from the first visible month position (30.5 days per month)
					double timeInMillis;
					if (mShow12Months) {
						timeInMillis = (365 + 2 + (double) mYearViewRowGridLayoutManager.findFirstVisibleItemPosition()) * 30.5 * 24.0 * 60.0 * 60.0 * 1000.0;
					} else {
						timeInMillis = (365 - 2 + (double) mYearViewRowGridLayoutManager.findFirstVisibleItemPosition()) * 30.5 * 24.0 * 60.0 * 60.0 * 1000.0;
					}

					mActivity.setShownTime((long) (timeInMillis - 630720000000L), false);

					// The bottom check avoids dividing by zero. Integer division exceeds 2 when at
					// most a third of the top row is visible, e.g. height 300 and bottom 90 give 3
					// and snap forward, while bottom 150 gives 2 and snaps back to the first
					// visible month.
					boolean picInUpperRow = mRecyclerView.getChildAt(0).getBottom() != 0
							&& (mRecyclerView.getChildAt(0).getHeight() / mRecyclerView.getChildAt(0).getBottom() > 2);
					if (picInUpperRow) {
						mRecyclerView.smoothScrollToPosition(mYearViewRowGridLayoutManager.findLastVisibleItemPosition());
					} else {
						mRecyclerView.smoothScrollToPosition(mYearViewRowGridLayoutManager.findFirstVisibleItemPosition());
					}
				}
			}
		});

		mDayStartTime = mActivity.getShownTimeSelected().getTimeInMillis();
		mRecyclerView.scrollToPosition(getSelectionFromTime());
		mRecyclerView.setHasFixedSize(true);
		mRecyclerView.setNestedScrollingEnabled(false);

		mActivity.showAds(this);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener is registered before the load request so the result reaches onLoadComplete.
		mActivity.addLoaderListener(this);
		mActivity.loadEvents(mMinimumDay, mMaximumDay, mMinimumCenterDay, mMaximumCenterDay, mActivity.getQuery(), false);
		mActivity.resumeAds(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling the heat-map task and unregistering means results arriving while paused are
		// not applied.
		if (mLoadEvents != null) {
			mLoadEvents.cancel(true);
		}
		mActivity.removeLoaderListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		mActivity.collapseFAB();
		mActivity.pauseAds(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (!PermissionGroupHelper.hasCalendarPermission(mActivity)) {
			return;
		}
		if (isAdded() && !mDayIsSelected && mActivity != null) {
			mActivity.setShownTime(System.currentTimeMillis(), false);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// Keys must match those read in onActivityCreated.
		bundle.putInt("minimumDay", mMinimumDay);
		bundle.putInt("maximumDay", mMaximumDay);
		bundle.putInt("minimumCenterDay", mMinimumCenterDay);
		bundle.putInt("maximumCenterDay", mMaximumCenterDay);
		bundle.putInt("scrollYear", mScrollStateYear);

		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_year, menu);
		mItemSwitchCol = menu.findItem(R.id.switch_year_view_col);

		int color = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
		Util.colorizeDrawable(mItemSwitchCol.getIcon(), color);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		LayerDrawable iconJuliandayLayerDrawable = (LayerDrawable) mItemSwitchCol.getIcon();
		// The badge shows the month count the toggle would switch to, so "6" appears while 12
		// months are shown.
		if (!mShow12Months) {
			Util.setBadgeCount(mActivity, iconJuliandayLayerDrawable, "12");
		} else {
			Util.setBadgeCount(mActivity, iconJuliandayLayerDrawable, "6");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Captured before span and row counts change, so upcoming-month mode can return to the
		// same month.
		int scrollItem = mYearViewRowGridLayoutManager.findFirstVisibleItemPosition();
		mPopup = null;

		switch (item.getItemId()) {
		case R.id.switch_year_view_col:
			mShow12Months = !mShow12Months;

			SettingsHelper.Year.setShow12Months(mActivity, mShow12Months);

			if (mShow12Months) {
				mNumColumns = getResources().getInteger(R.integer.year_grid_view_col_number_default);
			} else {
				mNumColumns = getResources().getInteger(R.integer.year_grid_view_col_number_switched);
			}

			mYearViewRowGridLayoutManager.setSpanCount(mNumColumns);

			if (mShow12Months) {
				mYearViewRowGridLayoutManager.setRowCount(12 / mNumColumns);
			} else {
				mYearViewRowGridLayoutManager.setRowCount(6 / mNumColumns);
			}

			if (mOnlyShowUpcomingMonth) {
				mRecyclerView.scrollToPosition(scrollItem);
				mYearViewRecyclerAdapter.setOnlyShowUpcomingMonth(true);
				mYearViewRecyclerAdapter.setNumColumns(mNumColumns);
			} else {
				// In full-year mode the selected time is re-applied with true instead of keeping
				// the old scroll position.
				mActivity.setShownTime(mActivity.getShownTimeSelected().getTimeInMillis(), true);
				mYearViewRecyclerAdapter.setOnlyShowUpcomingMonth(false);
				mYearViewRecyclerAdapter.setNumColumns(mNumColumns);
			}

			mYearViewRecyclerAdapter.notifyDataSetChanged();
			// Rebuilds the menu so onPrepareOptionsMenu redraws the badge for the new mode.
			mActivity.invalidateOptionsMenu();

			mRecyclerView.scrollToPosition(mYearViewRowGridLayoutManager.findFirstVisibleItemPosition());
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void updateShownTime(boolean scroll, boolean animate) {
		// Only scroll requests do anything; animate is not read. The open popup is closed first
		// because it is anchored to a month view that may scroll away.
		if (scroll) {
			long newTime;
			newTime = mActivity.getShownTimeSelected().getTimeInMillis();

			if (mPopup != null) {
				mPopup.getPopupWindow().dismiss();
				mPopup = null;
			}

			mActivity.setShownTime(newTime, false);
			mRecyclerView.scrollToPosition(getSelectionFromTime());
			expandDataRange();
		}
	}

	@Override
	public void onLoadComplete(List<BaseItem> events, boolean flag, String query, int startDay, int endDay) {
		// Cancelling the running task keeps its onPostExecute from overwriting the values computed
		// from this newer list.
		if (mLoadEvents != null) {
			mLoadEvents.cancel(true);
		}
		mEventsList = events;
		// An open popup is given the new list so its contents match the reloaded data.
		if (mPopup != null && mPopup.getPopupWindow().isShowing()) {
			mPopup.getPopupAdapter().setEventsList(mEventsList);
		}
		mLoadEvents = new LoadEvents(mHeatMapStyle);
		BaseItem[] baseItems = new BaseItem[0];
		baseItems = mEventsList.toArray(baseItems);
		mLoadEvents.execute(baseItems);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// On release the touched-day highlight and selection are cleared; returning false lets the
		// event reach other handlers.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			mYearViewRecyclerAdapter.setTouchedJulianDay(0);
			mJulianDayNumber = -1;
			v.performClick();
		}
		return false;
	}

	/**
	 * Called on idle scroll and on updateShownTime; mScrollStateYear is updated after the load so
	 * the same year is not requested twice.
	 */
	private void expandDataRange() {
		int year = mActivity.getShownTimeSelected().get(Calendar.YEAR);

		// All four bounds are recomputed from the calendar for the new year. Events reload only
		// when the year changes.
		if (year < mScrollStateYear) {
			setDataRange(year);
			mActivity.loadEvents(mMinimumDay, mMaximumDay, mMinimumCenterDay, mMaximumCenterDay, mActivity.getQuery(), false);
			mScrollStateYear = year;
		} else if (year > mScrollStateYear) {
			setDataRange(year);
			mActivity.loadEvents(mMinimumDay, mMaximumDay, mMinimumCenterDay, mMaximumCenterDay, mActivity.getQuery(), false);
			mScrollStateYear = year;
		}
	}

	private void setDataRange(int year) {
		Calendar calendar = Calendar.getInstance();

		calendar.set(year, Calendar.JANUARY, 1);
		mMinimumCenterDay = DateTimeUtil.getJulianDay(calendar);

		calendar.set(year, Calendar.DECEMBER, 31);
		mMaximumCenterDay = DateTimeUtil.getJulianDay(calendar);

		// Day 0 of July rolls back to June 30 because Calendar is lenient by default. For 2020 the
		// centre runs from January 1 to December 31, 2020, and the outer bounds run from June 30,
		// 2019 to June 30, 2021.
		calendar.set((year - 1), Calendar.JULY, 0);
		mMinimumDay = DateTimeUtil.getJulianDay(calendar);

		calendar.set((year + 1), Calendar.JULY, 0);
		mMaximumDay = DateTimeUtil.getJulianDay(calendar);
	}

	private int getSelectionFromTime() {
		int selection;
		// For example, 2021 in full-year mode gives 492; in half-year mode it gives 498 when the
		// end month is after June; in upcoming-month mode March 2021 gives 492 + 2 = 494.
		if (!mOnlyShowUpcomingMonth) {
			selection = (mActivity.getShownTimeSelected().get(Calendar.YEAR) - 1980) * 12;
			if (!mShow12Months && mActivity.getShownTimeEnd().get(Calendar.MONTH) > 5) {
				selection = selection + 6;
			}
		} else {
			selection = ((mActivity.getShownTimeSelected().get(Calendar.YEAR) - 1980) * 12) + mActivity.getShownTimeSelected()
					.get(Calendar.MONTH);
		}

		return selection;
	}

	@Override
	public void onSingleDaySelected(long dayStartTime, int julianDayNumber, Rect singleDay, int xOffset, int yOffset, SimpleMonthView simpleMonthView) {
		this.mDayStartTime = dayStartTime;

		// Selecting a different day opens its popup, and selecting the open day again clears the
		// selection instead.
		if (mJulianDayNumber != julianDayNumber) {
			mDayIsSelected = true;
			mPopup = new Popup(mActivity, julianDayNumber, singleDay, dayStartTime, null, null, mContactPermissionGranted);
			mPopup.getPopupWindow().setOnDismissListener(this);

			mJulianDayNumber = julianDayNumber;
			// Drops the pending reset from the previous dismiss so it cannot later change
			// mJulianDayNumber.
			if (mRunnable != null) {
				mHandler.removeCallbacks(mRunnable);
			}
			mPopup.setYearViewXOffset(xOffset);
			mPopup.setFilteredYearViewYOffset(yOffset);
			mPopup.showInYearView(simpleMonthView, mEventsList);

			// Moves the activity's shown time to the tapped day.
			mActivity.setShownTime(mDayStartTime, false);
		} else {
			mDayIsSelected = false;
			mJulianDayNumber = -1;
			mPopup = null;
		}
	}

	@Override
	public void onDismiss() {
		mYearViewRecyclerAdapter.setTouchedJulianDay(0);
		// Because the reset is delayed 300 ms and only applies if the day is unchanged, a tap on
		// the same day that dismissed the popup still matches mJulianDayNumber and closes rather
		// than reopening it.
		final int julianDay = mJulianDayNumber;

		if (mRunnable != null) {
			mHandler.removeCallbacks(mRunnable);
		}
		mRunnable = new Runnable() {
			@Override
			public void run() {
				if (julianDay == mJulianDayNumber) {
					mJulianDayNumber = -1;
				}

				mRunnable = null;
			}
		};
		mHandler.postDelayed(mRunnable, 300);
	}

	@Override
	public int getFragmentPosition() {
		return 0;
	}

	/**
	 * Builds a sparse map from Julian start day to a heat value; the result lives in
	 * heatMapValues, not in the task's return value.
	 */
	private class LoadEvents extends AsyncTask<BaseItem, Integer, SparseIntArray> {
		SparseIntArray heatMapValues = new SparseIntArray();
		int totalDayEventsDuration = 0;
		/**
		 * Shadows the fragment's field with the style captured when the task was created.
		 */
		private int mHeatMapStyle = 0;

		private LoadEvents(int heatMapStyle) {
			this.mHeatMapStyle = heatMapStyle;
		}

		@Override
		protected SparseIntArray doInBackground(BaseItem... items) {
			Calendar startTime = Calendar.getInstance();
			int previousDay = 0;

			// With no items, previousDay stays 0 and a single entry (0, 0) is stored.
			if (items.length != 0) {
				startTime.setTimeInMillis(items[0].getBegin());
				previousDay = items[0].getStartDay();
			}

			if (mHeatMapStyle == 0) {
				int firstDay = previousDay;
				loadEventsCount(firstDay, 0, items);
				// Pushes the finished map to the adapter on the main thread before onPostExecute
				// does it again.
				publishProgress();
			} else {
				loadEventsDuration(startTime, previousDay, items);
				publishProgress();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			mYearViewRecyclerAdapter.setHeatMapValues(heatMapValues);
		}

		/**
		 * Counts runs of equal start days, so items must be grouped by start day; a day in two
		 * separate runs keeps only the later run's count. For example, days 10, 10 and 11 give
		 * {10: 2, 11: 1}.
		 */
		private void loadEventsCount(int previousDay, int dayEvents, BaseItem... items) {

			for (BaseItem item : items) {
				int eventDay = item.getStartDay();
				if (previousDay == eventDay) {
					dayEvents++;
				} else {
					heatMapValues.put(previousDay, dayEvents);
					dayEvents = 1;
					previousDay = eventDay;
				}
			}
			heatMapValues.put(previousDay, dayEvents);
		}

		private void loadEventsDuration(Calendar startTime, int previousDay, BaseItem... items) {

			for (BaseItem item : items) {
				int eventDay = item.getStartDay();

				// With a core window of 480 to 1020, an event from 420 to 540 adds 60, one from
				// 960 to 1080 adds 60, and one from 420 to 1080 adds nothing, since none of the
				// branches covers an event that starts before and ends after the window.
				int startMinute = item.getStartMinute();
				int endMinute = item.getEndMinute();
				if (previousDay == eventDay) {
					if (item instanceof Task) {
						totalDayEventsDuration += mTasksEventsDuration;
					} else {
						if (item.isAllDay()) {
							totalDayEventsDuration += mAllDayEventsDuration;
						} else if (startMinute >= mStartCoreMinute && endMinute <= mEndCoreMinute) {
							totalDayEventsDuration += (endMinute - startMinute);
						} else {
							if (startMinute >= mStartCoreMinute) {
								totalDayEventsDuration += Math.max(0, mEndCoreMinute - startMinute);
							} else {
								if (endMinute <= mEndCoreMinute) {
									totalDayEventsDuration += Math.max(0, endMinute - mStartCoreMinute);
								}
							}
						}
					}

				} else {
					// On a day change the previous day's total is stored and the sum restarts with
					// this item.
					heatMapValues.put(previousDay, totalDayEventsDuration);
					totalDayEventsDuration = 0;

					if (item instanceof Task) {
						totalDayEventsDuration += mTasksEventsDuration;
					} else {
						if (item.isAllDay()) {
							totalDayEventsDuration += mAllDayEventsDuration;
						} else if (startMinute >= mStartCoreMinute && endMinute <= mEndCoreMinute) {
							totalDayEventsDuration += (endMinute - startMinute);
						} else {
							if (startMinute >= mStartCoreMinute) {
								totalDayEventsDuration += Math.max(0, mEndCoreMinute - startMinute);
							} else {
								if (endMinute <= mEndCoreMinute) {
									totalDayEventsDuration += Math.max(0, endMinute - mStartCoreMinute);
								}
							}
						}
					}

					startTime.setTimeInMillis(item.getBegin());
					previousDay = item.getStartDay();
				}
			}
			// Stores the last day, which the loop never reaches through a day change.
			heatMapValues.put(previousDay, totalDayEventsDuration);
		}

		@Override
		protected void onPostExecute(SparseIntArray result) {
			super.onPostExecute(result);

			mYearViewRecyclerAdapter.setHeatMapValues(heatMapValues);

			// Clearing the reference tells onPause and onLoadComplete there is nothing left to
			// cancel.
			mLoadEvents = null;
		}
	}

	@Override
	public boolean showMainMenu() {
		return true;
	}

	@Override
	public int showFavoriteBar() {
		return 0;
	}

	@Override
	public boolean showUpIndicator() {
		return false;
	}
}
