/*
 * Shows a month picker that previews moving or copying a set of calendar items to a chosen day,
 * then saves the result. The items arrive as JSON in the fragment arguments. Picking a day shifts
 * one of three sets: the loaded entries matching the items (move), the items themselves (copy), or
 * per-day clones of them (multi-copy). The shifted list is then re-sorted and redrawn in the
 * MonthView. EventLoader2 delivers loaded items to onLoadComplete, which rebuilds the preview and
 * re-applies any selection. The positive button runs finish, which turns each item into
 * CalendarOperations via finishItem, runs them through a CalendarQueryHandler and returns the
 * items as JSON to the hosting DialogActivity.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.ops.CalendarOperation;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.MonthView;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class MoveToDialogFragment extends BaseDialogFragment implements CompoundButton.OnCheckedChangeListener, EventLoader2.LoadCompleteListener, MonthView.LoadRequestListener, MonthView.OnMonthViewChangedListener, MonthView.OnSingleDaySelectionChangedListener, MonthView.OnMultiSingleDaysSelectedListener {

	private DialogActivity mActivity;

	private MonthView mDatePicker;
	private LinearLayout mMoveToOneDayLayout;
	private CheckBox mMoveToOneDayCheckbox;

	/**
	 * Millisecond times of the picked days; holds one entry except in multi-copy mode, where its
	 * index matches mMoveItemsToAdditionalDays.
	 */
	private long[] mSelectedDates;
	/**
	 * Earliest Julian start day among the moved items, excluding subtasks whose parent is also
	 * moved; Integer.MAX_VALUE means no items, which turns off keeping the items' relative day
	 * offsets.
	 */
	private int mLowestDay;
	private String mTitle;

	/**
	 * Items parsed from the arguments; in copy mode these are shifted directly and saved as new
	 * items, in move mode they keep their original times until finishItem.
	 */
	private BaseItem[] mMoveItems;
	/**
	 * Most recent list from the loader; in copy mode the moved items are appended to it so copies
	 * are drawn beside the originals.
	 */
	private List<BaseItem> mItems;

	// For copy
	private BaseItem[][] mMoveItemsToAdditionalDays;
	private List<BaseItem> mLoadedItems;
	private EventLoader2 mEventLoader;

    private boolean mCopy;
    private boolean mCopyMulti;

	/**
	 * Arguments for a plain move; the copy flags default to false when read in onCreate.
	 */
	public static Bundle createBundle(String jItems) {
		Bundle extras = new Bundle();
		extras.putString("json", jItems);
		return extras;
	}

	public static Bundle createBundle(String jItems, boolean copy, boolean copyMulti) {
		Bundle extras = new Bundle();
		extras.putString("json", jItems);
        extras.putBoolean("copy", copy);
        extras.putBoolean("copy.multi", copyMulti);
		return extras;
	}

	// ---------- Methods for created views -----------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = (DialogActivity) getActivity();

		// Every parsed item is flagged as an event copy so resetAllMoveEvents can tell it apart
		// from the loaded original with the same id.
		mMoveItems = Util.getGson().fromJson(getArguments().getString("json"), BaseItem[].class);
		for (BaseItem item : mMoveItems) {
			item.setEventCopy(true);
		}
		// Must run after parsing because it reads mMoveItems.
		computeLowestDay();

		mCopy = getArguments().getBoolean("copy", false);
        mCopyMulti = getArguments().getBoolean("copy.multi", false);

		mEventLoader = EventLoader2.getInstance(getActivity().getApplicationContext());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_moveto, container, false);
		mMoveToOneDayLayout = (LinearLayout) view.findViewById(R.id.dialog_onedaylayout);
		mMoveToOneDayCheckbox = (CheckBox) view.findViewById(R.id.dialog_onedaycheckbox);

		TextView moveCopyTextView = (TextView) view.findViewById(R.id.dialog_move_copy_to_one_day_textview);
		// The single-day option label reads copy or move; multi-copy shares the move label but the
		// option is hidden in that mode.
		moveCopyTextView.setText(mCopy ? getResources().getString(R.string.copy_to_singleday) : getResources().getString(R.string.move_to_singleday));

		mMoveToOneDayCheckbox.setOnCheckedChangeListener(this);

		mDatePicker = (MonthView) view.findViewById(R.id.dialog_datepicker);

		LinearLayout weekdayHeader = (LinearLayout) view.findViewById(R.id.themecolor_preview_month_header_weekdays);
		MonthView.addWeekdaysToHeaderLayout(mActivity, inflater, weekdayHeader);

		return view;
	}

	@Override
	public String getTitle(Resources resources) {
		return mTitle;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Calendar now = Calendar.getInstance();

		// The month opens on the first item's begin; an undated item (Long.MAX_VALUE) leaves the
		// calendar on the current time.
		if (mMoveItems.length > 0) {
			long begin = mMoveItems[0].getBegin();
			if (begin == Long.MAX_VALUE) {
				begin = System.currentTimeMillis();
			} else {
				now.setTimeInMillis(begin);
			}

            if (mCopyMulti) {
                mDatePicker.setMoveEventsMultiCopy(mMoveItems, true);
            } else {
			    mDatePicker.setMoveEvents(mMoveItems, mCopy);
			}

			// The single-day option is hidden in multi-copy mode and when the last item already
			// begins on the lowest start day.
			if (mMoveItems[mMoveItems.length-1].getMultiDayOriginalStartDay() == mLowestDay || mCopyMulti) {
				mMoveToOneDayLayout.setVisibility(View.GONE);
			}
		}


		// The multi-day selection listener is passed only in multi-copy mode, so only then does
		// onMultiSingleDaysSelected fire.
		mDatePicker.init(now.getTimeInMillis(), true, this, this, null, this, null, mCopyMulti ? this : null);

		mTitle = DateTimeUtil.formatMonthYear(mActivity, now);

		setPositiveButton(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Cancel is offered only when this fragment started the activity, matching the branch in
		// callFinish that closes the activity with RESULT_CANCELED.
		if (mActivity.getStartFragment().equals(getTag())) {
			setNegativeButton(R.string.cancel, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							callFinish();
						}
					});
		}

		refreshActionBar();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registered here and removed in onStop, so load results never reach the fragment while it
		// is stopped; initialLoad follows so the first result has a listener.
		mEventLoader.addLoadCompleteListener(this);
		mDatePicker.initialLoad();
	}

	@Override
	public void onStop() {
		super.onStop();

		mEventLoader.removeLoadCompleteListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// In move mode re-applying the date is enough, because offsets come from the unshifted
		// mMoveItems. In copy mode the offsets come from the shifted items themselves. Once they
		// have been collapsed onto one day their spacing is lost, so they are first restored from
		// the loaded originals.
		if (mSelectedDates != null && mSelectedDates.length > 0) {
			if (mCopy) {
				resetAllMoveEvents();
			}
			onDateSelected(mSelectedDates[0], mMoveItems);
		}
	}

	private void computeLowestDay() {
		// Ids of moved parent tasks, used to leave their subtasks out so a subtask does not lower
		// the start day its parent defines.
		List<String> parentTaskIds = new ArrayList<>();
		for (BaseItem item : mMoveItems) {
			if (item instanceof Task && ((Task) item).isHasSubTasks()) {
				parentTaskIds.add(item.getItemId());
			}
		}

		mLowestDay = Integer.MAX_VALUE;
		if (mMoveItems != null && mMoveItems.length > 0) {
			for (BaseItem item : mMoveItems) {
				// Subtasks whose parent task is among the moved items are skipped
				if (item instanceof Task) {
					Task task = (Task) item;
					if (!TextUtils.isEmpty(task.getParentTaskId()) && parentTaskIds.contains(task.getParentTaskId())) {
						continue;
					}
				}
				mLowestDay = Math.min(item.getMultiDayOriginalStartDay(), mLowestDay);
			}
		}
	}

	/**
	 * Applies every selected date to its matching item set, then re-lays out the multi-copy
	 * preview list.
	 */
	private void onDatesSelected() {
		if (mSelectedDates != null && mSelectedDates.length > 0) {
			if (mCopyMulti) {
				for (int i = 0; i < mSelectedDates.length; i++) {
					onDateSelected(mSelectedDates[i], mMoveItemsToAdditionalDays[i]);
				}
			} else {
				onDateSelected(mSelectedDates[0], mMoveItems);
			}
		}
		EventUtil.sortEvents(mLoadedItems);
		EventUtil.computePositions(mLoadedItems, 0, false, true);
		mDatePicker.invalidate();
	}

	/**
	 * Shifts items so the earliest lands on the given day and the rest keep their day distance
	 * from it, unless the single-day checkbox puts every item on that day. Example: lowest day
	 * 100, an item starting on day 102, selected day 110; the target is 112 and the item moves by
	 * 12 days. All-day items are shifted in UTC so their midnight boundaries stay aligned.
	 */
	private void onDateSelected(long date, BaseItem[] itemsToDisplace) {
		if (!mCopy && !mCopyMulti) {

			Calendar cal = Calendar.getInstance();
			TimeZone timezone = cal.getTimeZone();

			// Move mode shifts the matching loaded entry in mItems, found by id and day of a
			// multi-day event, not the moved item, so mMoveItems keep their original times for
			// finishItem and for resetting.
			for (BaseItem item : itemsToDisplace) {
				if (item.getDtstart() == Long.MAX_VALUE) continue;

				BaseItem origItem = null;
				for (BaseItem i : mItems) {
					if (i.getId().equals(item.getId()) && i.getDayOfMultiDayEvent() == item.getDayOfMultiDayEvent()) {
						origItem = i;
						break;
					}
				}
				if (origItem == null) continue;

				cal.setTimeZone(timezone);
				cal.setTimeInMillis(date);

				DateTimeUtil.setToMidnight(cal);

				// The offset comes from the unshifted moved item, while the jump is measured from
				// the loaded entry's current day, so re-selecting moves it straight to the new
				// target without a reset.
				if (!mMoveToOneDayCheckbox.isChecked() && mLowestDay != Integer.MAX_VALUE) {
					long original = item.getMultiDayOriginalStartDay() - mLowestDay;
					cal.add(Calendar.DAY_OF_YEAR, (int) original);
				}

				// Begin, multi-day original begin and end are each moved by the same whole-day
				// count, so durations and segment positions are preserved.
				int dayToJump = DateTimeUtil.getJulianDay(cal) - origItem.getMultiDayOriginalStartDay();

				if (item.isAllDay()) {
					cal.setTimeZone(TimeZone.getTimeZone("UTC"));
				}

				cal.setTimeInMillis(origItem.getBegin());
				cal.add(Calendar.DAY_OF_YEAR, dayToJump);
				origItem.setBegin(cal.getTimeInMillis());
				origItem.setStartDay(origItem.getStartDay() + dayToJump);

				cal.setTimeInMillis(origItem.getMultiDayOriginalBegin());
				cal.add(Calendar.DAY_OF_YEAR, dayToJump);
				origItem.setMultiDayOriginalBegin(cal.getTimeInMillis());
				origItem.setMultiDayOriginalStartDay(origItem.getMultiDayOriginalStartDay() + dayToJump);

				cal.setTimeInMillis(origItem.getEnd());
				cal.add(Calendar.DAY_OF_YEAR, dayToJump);
				origItem.setEnd(cal.getTimeInMillis());
				origItem.setEndDay(origItem.getEndDay() + dayToJump);
			}
		} else {

            Calendar cal = Calendar.getInstance();
            TimeZone timezone = cal.getTimeZone();

			// Copy
            for (int j = 0; j < itemsToDisplace.length; j++) {
                BaseItem item = itemsToDisplace[j];
                cal.setTimeZone(timezone);
                cal.setTimeInMillis(date);

                DateTimeUtil.setToMidnight(cal);

                if (!mMoveToOneDayCheckbox.isChecked() && mLowestDay != Integer.MAX_VALUE) {
                    // Multi-copy clones are placed from the unmoved item they were cloned from.
                    BaseItem source = mCopyMulti ? mMoveItems[j] : item;
                    long original = source.getMultiDayOriginalStartDay() - mLowestDay;
                    cal.add(Calendar.DAY_OF_YEAR, (int) original);
                }

                // Here the jump is measured from the item's own current day. Selecting the same
                // day twice therefore yields a jump of 0.
                int dayToJump = DateTimeUtil.getJulianDay(cal) - item.getMultiDayOriginalStartDay();

                if (item.isAllDay()) {
                    cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                }

                cal.setTimeInMillis(item.getBegin());
                cal.add(Calendar.DAY_OF_YEAR, dayToJump);
                item.setBegin(cal.getTimeInMillis());
                item.setStartDay(item.getStartDay() + dayToJump);

                cal.setTimeInMillis(item.getMultiDayOriginalBegin());
                cal.add(Calendar.DAY_OF_YEAR, dayToJump);
                item.setMultiDayOriginalBegin(cal.getTimeInMillis());
                item.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay() + dayToJump);

                cal.setTimeInMillis(item.getEnd());
                cal.add(Calendar.DAY_OF_YEAR, dayToJump);
                item.setEnd(cal.getTimeInMillis());
                item.setEndDay(item.getEndDay() + dayToJump);
			}

			// Recomputed so later offsets are measured from the items' new positions; in copy mode
			// the lowest day becomes the selected day, and in multi-copy mode mMoveItems are
			// unchanged so it stays the same.
			computeLowestDay();
		}

        // Display the loaded events
        if (!mCopyMulti) {
            EventUtil.sortEvents(mItems);
            EventUtil.computePositions(mItems, 0, false, true);
            mDatePicker.invalidate();
        }
	}

	/**
	 * Undoes the preview. In copy mode each moved item takes back the times of the loaded original
	 * with the same id that is not flagged as a copy. In move mode each loaded entry takes back
	 * the times of its unshifted moved item. Only entries of type Event are matched. Multi-copy
	 * previews are rebuilt from fresh clones instead.
	 */
	private void resetAllMoveEvents() {
        if (mItems == null || mCopyMulti) return;

        if (mCopy) {
            // Reset copied items to the times of their originals
            for (BaseItem item : mMoveItems) {
                Event eventToReset = null;
                for (BaseItem i : mItems) {
                    if (i instanceof Event && i.getId().equals(item.getId()) && i.getDayOfMultiDayEvent() == item.getDayOfMultiDayEvent() && !i.isEventCopy()) {
                        eventToReset = (Event) i;
                        break;
                    }
                }
                if (eventToReset != null) {
                    item.setBegin(eventToReset.getBegin());
                    item.setStartDay(eventToReset.getStartDay());
                    item.setMultiDayOriginalBegin(eventToReset.getMultiDayOriginalBegin());
                    item.setMultiDayOriginalStartDay(eventToReset.getMultiDayOriginalStartDay());
                    item.setEnd(eventToReset.getEnd());
                    item.setEndDay(eventToReset.getEndDay());
                }
            }

            // Restores the lowest day to match the restored times.
            computeLowestDay();
        } else {
            // Reset for moving
            for (BaseItem item : mMoveItems) {
                Event eventToReset = null;
                for (BaseItem i : mItems) {
                    if (i instanceof Event && i.getId().equals(item.getId()) && i.getDayOfMultiDayEvent() == item.getDayOfMultiDayEvent()) {
                        eventToReset = (Event) i;
                        break;
                    }
                }
                if (eventToReset != null) {
                    eventToReset.setBegin(item.getBegin());
                    eventToReset.setStartDay(item.getStartDay());
                    eventToReset.setMultiDayOriginalBegin(item.getMultiDayOriginalBegin());
                    eventToReset.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay());
                    eventToReset.setEnd(item.getEnd());
                    eventToReset.setEndDay(item.getEndDay());
                }
            }
        }

        EventUtil.sortEvents(mItems);
		EventUtil.computePositions(mItems, 0, false, true);
	}

	@Override
	public void callFinish() {
        // When this fragment started the activity, the preview is undone and the activity closes
        // as cancelled.
        if (mActivity.getStartFragment().equals(getTag())) {
            mMoveItemsToAdditionalDays = null;
			resetAllMoveEvents();
			mActivity.finish(Activity.RESULT_CANCELED, null);
		} else {
			finish();
		}
	}

	/**
	 * Saves the preview: builds one set of operations per item and selected day, runs them
	 * together, reports a count, and returns the moved items as JSON with RESULT_OK. With no
	 * selected date it falls back to callFinish.
	 */
	public void finish() {

		Calendar cal = Calendar.getInstance();
		TimeZone timezone = cal.getTimeZone();

		if (mSelectedDates != null && mSelectedDates.length > 0) {

			List<CalendarOperation> ops = new ArrayList<>();
			int count = 0;
			int tmpCount;

            String tempCollectionId = null;

			if (mCopyMulti) {
				for (int i = 0; i < mMoveItemsToAdditionalDays.length; i++) {
					for (BaseItem item : mMoveItemsToAdditionalDays[i]) {
						// Multi-day duplicates are day segments of one item, so only the item
						// itself is saved.
						if (item.isMultiDayDuplicate()) {
							continue;
						}
						tmpCount = finishItem(item, cal, timezone, mSelectedDates[i], ops, i);
						count += tmpCount;

                        // The collection of the first recurring event is kept for the EMUI
                        // workaround run after saving.
                        if (tempCollectionId == null && item instanceof Event) {
                            if (!TextUtils.isEmpty(item.getRrule())) {
                                tempCollectionId = item.getCollectionId();
                            }
                        }
					}
				}
			} else {
				for (BaseItem item : mMoveItems) {
					if (item.isMultiDayDuplicate()) {
						continue;
					}
					tmpCount = finishItem(item, cal, timezone, mSelectedDates[0], ops, -1);
					count += tmpCount;

                    if (tempCollectionId == null && item instanceof Event) {
                        if (!TextUtils.isEmpty(item.getRrule())) {
                            tempCollectionId = item.getCollectionId();
                        }
                    }
				}
			}

			if (ops.size() > 0) {
				// count covers only top-level items; when every saved item is a subtask it stays
				// 0, so at least 1 is shown.
				if (count == 0) {
					count = 1;
				}
				CalendarQueryHandler queryHandler = new CalendarQueryHandler(mActivity);
				queryHandler.startOperation(ops.toArray(new CalendarOperation[ops.size()]));


				Toast.makeText(mActivity, mCopy ?
						getResources().getQuantityString(R.plurals.events_copied, count, count) : mCopyMulti ?
                        getResources().getQuantityString(R.plurals.events_multi_copied, count, count) :
                        getResources().getQuantityString(R.plurals.events_moved, count, count), Toast.LENGTH_SHORT).show();

                if (tempCollectionId != null && EventUtil.deviceHasEmuiRom()) {
                    EventUtil.executeWorkaroundForEmuiRoms(mActivity, tempCollectionId);
                }


				// Clear snoozing of the tasks' reminders and save them again
				for (BaseItem item : mMoveItems) {
					if (item instanceof Task) {
						for (BaseReminder reminder : item.getReminders(mActivity.getContentResolver())) {
							reminder.setItemId(item.getItemId());
							if (reminder instanceof TaskReminder) {
								((TaskReminder) reminder).setSnoozedMinutes(0);
							}
							reminder.save(mActivity);
						}
					}
				}
			}

			Intent data = new Intent();
			data.putExtra("json", Util.getGson().toJson(mMoveItems));
			mActivity.finish(Activity.RESULT_OK, data);
		} else {
			callFinish();
		}
	}

	/**
	 * Writes the final times onto one item and appends its save operations, plus reminder
	 * operations for copied tasks, to ops. Returns 1 for a saved top-level item and 0 for
	 * multi-day duplicates and subtasks. index selects the multi-copy clone set, or -1 for
	 * mMoveItems.
	 */
	private int finishItem(BaseItem item, Calendar cal, TimeZone timezone, long selectedDate, List<CalendarOperation> ops, int index) {
		int count = 0;
		if (item.isMultiDayDuplicate()) {
			return count;
		}
		cal.setTimeZone(timezone);
		cal.setTimeInMillis(selectedDate);

		DateTimeUtil.setToMidnight(cal);

		Task task = null;
		if (item instanceof Task) {
			task = (Task) item;
		}
		// A task without a date gets the selected day as an all-day span in UTC; undated subtasks
		// keep no date.
		if (task != null && task.getDtstart() == Long.MAX_VALUE) {
			if (task.getParentTaskId() == null) {
				// An undated task gets the selected day as its date
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
				c.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				c.set(Calendar.MILLISECOND, 0);
				task.setDtstart(c.getTimeInMillis());
				task.setMultiDayOriginalBegin(task.getDtstart());
				// End is the next UTC midnight, and the duration is stored in seconds as "P…S".
				c.add(Calendar.DAY_OF_MONTH, 1);
				task.setDtend(c.getTimeInMillis());
				task.setEnd(task.getDtend());
				task.setDuration("P" + ((task.getEnd() - task.getBegin()) / 1000) + "S");
			}
		} else {
			if (!mMoveToOneDayCheckbox.isChecked() && mLowestDay != Integer.MAX_VALUE) {
				long original = item.getMultiDayOriginalStartDay() - mLowestDay;
				cal.add(Calendar.DAY_OF_YEAR, (int) original);
			}

            int dayToJump = 0;

            // Only move mode shifts here, because the preview shifted loaded entries, not these
            // items; in copy modes onDateSelected already moved the items, so the jump stays 0.
            if (!mCopy && !mCopyMulti) {
                dayToJump = DateTimeUtil.getJulianDay(cal) - item.getMultiDayOriginalStartDay();
            }

			if (item.isAllDay()) {
				cal.setTimeZone(TimeZone.getTimeZone("UTC"));
			}

			// The start is taken from the multi-day original begin, so an item shown as a later
			// day segment still saves from its first day.
			cal.setTimeInMillis(item.getMultiDayOriginalBegin());
			cal.add(Calendar.DAY_OF_YEAR, dayToJump);
			item.setDtstart(cal.getTimeInMillis());
			item.setMultiDayOriginalBegin(item.getDtstart());
			if (task != null) {
				task.setBegin(task.getDtstart());
			}
			item.setStartDay(item.getStartDay() + dayToJump);
			item.setMultiDayOriginalStartDay(item.getMultiDayOriginalStartDay() + dayToJump);

			cal.setTimeInMillis(item.getEnd());
			cal.add(Calendar.DAY_OF_YEAR, dayToJump);
			item.setDtend(cal.getTimeInMillis());
			item.setEnd(item.getDtend());
			item.setEndDay(item.getEndDay() + dayToJump);

			// Duration in seconds from the new start to end; a 90-minute event gives "P5400S".
			item.setDuration("P" + ((item.getEnd() - item.getDtstart()) / 1000) + "S");
		}
        String parentId = null;
		if (task != null) {
			// A copied parent task needs a fresh id, and its subtasks in the same batch must point
			// to that id rather than the original parent. Matching compares against item.getId(),
			// so this must run before the id is cleared below.
			if ((mCopy || mCopyMulti) && task.isHasSubTasks()) {
				// Select a new parent task id for all subtasks
				parentId = UUID.randomUUID().toString();
				for (Task subTask : task.getSubTasks()) {
					if (index > -1) {
						for (BaseItem i : mMoveItemsToAdditionalDays[index]) {
							if (i instanceof Task && i.getId() != null && ((Task) i).getParentTaskId() != null && i.getId().equals(subTask.getId()) && ((Task) i).getParentTaskId().equals(item.getId())) {
								((Task) i).setParentTaskId(parentId);
								break;
							}
						}
					} else {
						for (BaseItem i : mMoveItems) {
							if (i instanceof Task && i.getId() != null && ((Task) i).getParentTaskId() != null && i.getId().equals(subTask.getId()) && ((Task) i).getParentTaskId().equals(item.getId())) {
								((Task) i).setParentTaskId(parentId);
								break;
							}
						}
					}
				}
			} else if (TextUtils.isEmpty(task.getParentTaskId())) {
				parentId = null;
			}
		}
		// Clearing ids and the recurrence rule makes the save create a new, single item instead of
		// updating the original.
		if (mCopy || mCopyMulti) {
			item.setId(null);
			item.setItemId(null);
            item.setRrule(null);
		}
		if (mCopy || mCopyMulti) {
			if (item instanceof Task) {
				((Task) item).setStatus(false);
                if (item.getReminders() != null) {
                    // New id shared by the saved task and its reminders
                    if (parentId == null) {
                        parentId = UUID.randomUUID().toString();
                    }
                }
			}
		}

		CalendarOperation saveOp = item.getSaveContentProviderOperations(0, mActivity, parentId);
		ops.add(saveOp);

		if ((mCopy || mCopyMulti) && item instanceof Task && item.getReminders() != null) {
			// Each copied reminder is saved as new and tied to the same parentId passed to the
			// task's save operation.
			for (BaseReminder reminder : item.getReminders()) {
				reminder.setReminderId(null);
				reminder.setItemId(parentId);
				ops.add(reminder.getSaveContentProviderOperation());
			}
		}

		// Subtasks are not counted, so the toast reports only top-level items.
		if (!(item instanceof Task) || TextUtils.isEmpty(((Task) item).getParentTaskId())) {
			count++;
		}

		return count;
	}

	// ---------- Methods for load listeners -----------
	@Override
	public void onFirstWeekChanged(int firstJulianDay, boolean todayVisible) {
	}

	@Override
	public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
		if (mEventLoader != null) {
			// Dropped so stale multi-copy previews are not kept while the new range loads.
			mLoadedItems = null;
			mEventLoader.loadEvents(startDay, endDay, innerStartDay, innerEndDay, null, false);
		}
	}

	// ---------- Methods for MonthView listeners -----------
	@Override
	public void onMonthChanged(Calendar cal) {
		mTitle = DateTimeUtil.formatMonthYear(mActivity, cal);
		refreshActionBar();
	}

	@Override
	public void onSingleDaySelectionChanged(long time, boolean selected, int julianDay, Rect cellRect) {
        if (!mCopyMulti) {
            if (selected) {
                mSelectedDates = new long[1];
                mSelectedDates[0] = time;
                onDateSelected(time, mMoveItems);
            } else {
                mSelectedDates = null;
                resetAllMoveEvents();
            }
        }
	}

	@Override
	public void onMultiSingleDaysSelected(List<Integer> dates) {
		if (mCopyMulti) {
			if (dates != null && dates.size() > 0) {
				mSelectedDates = new long[dates.size()];
				mMoveItemsToAdditionalDays = new BaseItem[dates.size()][];

				Calendar cal = Calendar.getInstance();
				DateTimeUtil.setToMidnight(cal);

				for (int i = 0; i < dates.size(); i++) {
					int diff = dates.get(i) - DateTimeUtil.getJulianDay(cal);
					cal.add(Calendar.DAY_OF_YEAR, diff);
					mSelectedDates[i] = cal.getTimeInMillis();
					mMoveItemsToAdditionalDays[i] = new BaseItem[mMoveItems.length];
					for (int j = 0; j < mMoveItems.length; j++) {
						mMoveItemsToAdditionalDays[i][j] = mMoveItems[j].cloneItem(mActivity, true, true);
					}
				}

				// The last loaded list is passed back through onLoadComplete to rebuild the
				// preview with the new clones.
				onLoadComplete(mItems, false, null, 0, 0);
			} else {
				mSelectedDates = null;
				mMoveItemsToAdditionalDays = null;
				resetAllMoveEvents();
				onLoadComplete(mItems, false, null, 0, 0);
			}
		}
	}

    @Override
	public void onLoadComplete(List<BaseItem> items, boolean flag, String query, int startDay, int endDay) {

		mItems = items;

        if (mCopy) {
            if (mMoveItems != null && mMoveItems.length > 0) {
                mItems.addAll(Arrays.asList(mMoveItems));
            }

            EventUtil.sortEvents(mItems);
            EventUtil.computePositions(mItems, 0, false, true);

            // Re-selecting is harmless: copied items already on the target day get a jump of 0.
            if (mSelectedDates != null) {
                onDatesSelected();
            }

            mDatePicker.setEvents(mItems);
        } else if (mCopyMulti) {
			// A separate list holds loaded items plus every date's clones, leaving mItems as
			// loaded.
			mLoadedItems = new ArrayList<>();
			mLoadedItems.addAll(mItems);
			if (mSelectedDates != null) {
				if (mMoveItemsToAdditionalDays != null && mMoveItemsToAdditionalDays.length > 0) {
					for (BaseItem[] item : mMoveItemsToAdditionalDays) {
						mLoadedItems.addAll(Arrays.asList(item));
					}
				}
				onDatesSelected();
			} else {
				EventUtil.sortEvents(mLoadedItems);
				EventUtil.computePositions(mLoadedItems, 0, false, true);
			}
			mDatePicker.setEvents(mLoadedItems);
		} else {
            mDatePicker.setEvents(mItems);
        }
	}
}
