/*
 * Shows the task list in a sticky-header list, with a toolbar spinner that picks the sort group
 * and an optional quick-add bar for entering new all-day tasks. Loading runs through two cursor
 * loaders. Loader 0 reads tasklists, and each time it finishes it restarts loader 1, which reads
 * tasks using the current sort order and hide-completed flag and hands them to the AgendaAdapter.
 * The sort order is an int from 0 to 6. The spinner, the sort-arrow menu item and the saved-state
 * bundle all read and write it, and the date, title and priority groups each remember their own
 * direction. The quick-add bar tracks a target tasklist and due date, while a global layout
 * listener watches the soft keyboard to swap the bar's label row for its text field and to hide or
 * show the activity's floating buttons.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.CalendarQueryHandler;
import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.ops.UpdateOperation;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.FavoriteBarFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.TasklistChooseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as its own listener for loaders, list touches and clicks, the toolbar spinner, the
 * quick-add editor and the favorite bar, so all of these callbacks share the fields below.
 */
public class TasksFragment extends BaseContentFragment
		implements LoaderManager.LoaderCallbacks<Cursor>, View.OnTouchListener,
		ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener,
		AdapterView.OnItemLongClickListener, AdapterView.OnItemSelectedListener,
		TextView.OnEditorActionListener, FavoriteBarFragment.FavoriteBarClickedListener,
		FavoriteBarFragment.FavoritesLoadedListener {

	/**
	 * Remembered direction of each spinner group: date holds 0 or 1, title 3 or 4, priority 2 or
	 * 5. The defaults 0, 3 and 2 are the values the sort arrow shows as pointing down.
	 */
	protected int mDateMode = 0;
	protected int mTitleMode = 3;
	protected int mPriorityMode = 2;

	/**
	 * Sort order passed to TaskLoaderHelper.getTaskSortOrder: 6 when spinner position 0 is
	 * selected, otherwise one of the group values above.
	 */
	private int mSortOrder;
	/**
	 * Position of the last opened row, set in onItemClick and applied again in onResume.
	 */
	private int mScrollState = ListView.INVALID_POSITION;
	private AgendaAdapter mAdapter;
	boolean mHideCompletedTasks;
	private Spinner mSpinner;
	private ToolbarSpinnerAdapter mSpinnerAdapter;
	/**
	 * Due date for quick-added tasks in UTC-midnight milliseconds, or -1 for no due date. It is
	 * restored from the bundle and replaced by the tasklist chooser's result.
	 */
	private long mTasklistQuickAddTimeInMillisToday;
	/**
	 * Tasklist that quick-added tasks go into. When it is null, handleEnterInQuickAdd adds
	 * nothing.
	 */
	private Tasklist mTasklistQuickAdd;
	/**
	 * Reused UTC calendar for formatting the quick-add due date; mCurrentYear is taken from it and
	 * passed to the formatter.
	 */
	private Calendar mCalendar;

	private int mCurrentYear;

	private Animation mAnimScaleIn;
	private Animation mAnimScaleOut;
	private Animation mAnimSlideInBottom;
	private Animation mAnimSlideOutBottom;

	/**
	 * Keyboard state from the last onGlobalLayout pass. Both start false, so the first pass always
	 * applies one branch, and showKeyboard only acts once mSoftKeyBoardClosed has been set.
	 */
	private boolean mSoftKeyBoardOpened;
	private boolean mSoftKeyBoardClosed;

	private MainActivity mActivity;

	/**
	 * Bound by ButterKnife in onCreateView; these views cannot be used before that bind call.
	 */
	@BindView(R.id.content_tasks_listview)
	StickyListHeadersListView mListView;

	@BindView(R.id.content_tasks_button_quick_add_tasklist)
	TextView mQuickAddTextTasklist;

	@BindView(R.id.content_tasks_button_quick_add_duedate)
	TextView mQuickAddTextWhen;

	@BindView(R.id.content_tasks_button_quick_add_iconimageview_choose_tasklist)
	IconImageView mImageViewQuickAddChooseTaskList;

	@BindView(R.id.content_tasks_button_quick_add_duedate_textview_date)
	TextView mQuickAddTextDueDate;

	@BindView(R.id.content_tasks_button_quick_add_text_layout)
	LinearLayout mQuickAddTextLayout;

	@BindView(R.id.content_tasks_button_quick_add_iconimageview_add_task)
	IconImageView mImageViewQuickAddAdd;

	@BindView(R.id.content_tasks_edittext)
	EditText mEditTextQuickAdd;

	@BindView(R.id.content_tasks_layout_quick_add)
	LinearLayout mQuickAddLayout;

	@BindView(R.id.content_tasks_layout_mQuickAddHint)
	LinearLayout mQuickAddHintLayout;

	@BindView(R.id.content_tasks_emptyview_layout)
	LinearLayout mEmptyView;

	@BindView(R.id.content_tasks_emptyview_textview_tasks_empty)
	TextView mEmptyTextView;

	@BindView(R.id.content_base_emptyview_textview_layout)
	LinearLayout mEmptyTextViewGravityLayout;

	@BindView(R.id.content_tasks_emptyview_arrow_view)
	View mEmptyViewArrow;

	@BindView(R.id.content_tasks_emptyview_arrow_layout)
	LinearLayout mEmptyViewArrowLayout;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = (MainActivity) getActivity();
		if (mActivity != null) {
			// Keeps the soft keyboard hidden when the fragment opens, so the quick-add field does
			// not bring it up at once.
			mActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		// Loaded once and reused: the scale animations are for the quick-add add icon, the slide
		// animations for the activity's floating buttons.
		mAnimScaleIn = AnimationUtils.loadAnimation(mActivity, R.anim.imageview_in);
		mAnimScaleOut = AnimationUtils.loadAnimation(mActivity, R.anim.imageview_out);
		mAnimSlideInBottom = AnimationUtils.loadAnimation(mActivity, R.anim.slide_in_bottom);
		mAnimSlideOutBottom = AnimationUtils.loadAnimation(mActivity, R.anim.slide_out_bottom);
		// Midnight in UTC of the current day, matching the UTC timezone given to quick-added
		// all-day tasks.
		mCalendar = DateTimeUtil.setToMidnight(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		mCurrentYear = mCalendar.get(Calendar.YEAR);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_tasks, container, false);
		ButterKnife.bind(TasksFragment.this, root);

		// Set the visibility of the quick add layout
		if (SettingsHelper.Tasks.getTasksShowQuickAddBar(mActivity)) {
			mQuickAddLayout.setVisibility(View.VISIBLE);
			// With the FAB shown here, the add icon stays hidden until the keyboard opens;
			// onGlobalLayout then scales it in and out.
			if (this.isFABShownInTasksFragment()) {
				mImageViewQuickAddAdd.setVisibility(View.GONE);
			} else {
				mImageViewQuickAddAdd.setVisibility(View.VISIBLE);
			}
		} else {
			mQuickAddLayout.setVisibility(View.GONE);
		}

		// Register the detection of the softkeyboard
		mActivity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(this);
		return root;
	}

	/**
	 * Leaves the button INVISIBLE rather than GONE, because the keyboard-closed branch of
	 * onGlobalLayout looks for the INVISIBLE button to bring back.
	 */
	private void hideFABView(View fabview) {
		fabview.startAnimation(mAnimSlideOutBottom);
		fabview.setVisibility(View.INVISIBLE);
	}

	private void showFABView(View fabview) {
		fabview.startAnimation(mAnimSlideInBottom);
		fabview.setVisibility(View.VISIBLE);
	}

	@Override
	@SuppressLint("ClickableViewAccessibility")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is only created here, so hasActiveActionMode and onSaveInstanceState check
		// it for null before use.
		mAdapter = new AgendaAdapter(mActivity, mListView, false, true, false, false, null, null);
		mListView.setAdapter(mAdapter);
		mListView.setAreHeadersSticky(true);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnTouchListener(this);
		mEditTextQuickAdd.setOnEditorActionListener(this);

		mHideCompletedTasks = SettingsHelper.Tasks.getTasksCompletedHideStatus(mActivity);
		// On recreation the saved sort order and modes are taken back and tasks are reloaded
		// directly with loader 1. A fresh start goes through loader 0, whose completion starts
		// loader 1.
		if (savedInstanceState != null) {
			// Restore sort order
			mSortOrder = savedInstanceState.getInt("sort_order");

			// Restore date mode
			mDateMode = savedInstanceState.getInt("date_mode");

			// Restore title mode
			mTitleMode = savedInstanceState.getInt("title_mode");

			// Restore priority mode
			mPriorityMode = savedInstanceState.getInt("priority_mode");

			mTasklistQuickAddTimeInMillisToday = savedInstanceState.getLong("quickadd_duedate_in_millis");
			ArrayList<String> multiselection = savedInstanceState.getStringArrayList("multiselection");
			// A non-empty saved selection re-enters the adapter's action mode with the same task
			// ids.
			if (multiselection != null && multiselection.size() > 0) {
				mAdapter.startActionMode(multiselection);
			}

			// Load tasks
			getLoaderManager().restartLoader(1, null, this);
		} else {
			// A setting value of 0 means quick-added tasks default to today; any other value
			// starts with no due date (-1).
			if (SettingsHelper.Tasks.getQuickaddDueDate(mActivity) == 0) {
				Calendar time = Calendar.getInstance();
				time.set(Calendar.HOUR_OF_DAY, 0);
				time.set(Calendar.MINUTE, 0);
				time.set(Calendar.SECOND, 0);
				time.set(Calendar.MILLISECOND, 0);
				// Local midnight plus the zone offset gives UTC midnight of the same date. At
				// UTC+2, local midnight is 22:00 UTC the day before, and adding 7,200,000 ms moves
				// it to 00:00 UTC of today, the form used for all-day tasks stored with timezone
				// "UTC".
				long offset = time.getTimeZone().getOffset(time.getTimeInMillis());
				mTasklistQuickAddTimeInMillisToday = time.getTimeInMillis() + offset;
			} else {
				mTasklistQuickAddTimeInMillisToday = -1;
			}
			mSortOrder = Settings.Tasks.getTasksDefaultSort(mActivity);

			// 7 means the last used sort order
			if (mSortOrder == 7) {
				mSortOrder = SettingsHelper.Tasks.getSortOrderLastUsed(mActivity);
			}

			// Load tasklists
			getLoaderManager().initLoader(0, null, this);
		}

		// Registering here lets setCurrentTaskList pick the quick-add tasklist once favorites
		// arrive and again whenever one is tapped.
		if (mActivity != null && mActivity.getFavoriteBarFragment() != null) {
			mActivity.getFavoriteBarFragment().setFavoritesLoadedListener(this);
			mActivity.getFavoriteBarFragment().setFavoriteBarClickedListener(this);
		}

		// Load the toolbar
		if (mActivity != null) {
			Toolbar toolbar = mActivity.getToolbar();
			// Inflated with the toolbar's context so it takes the toolbar's styling. It is added
			// to the toolbar below and removed again in onDestroyView.
			mSpinner = (Spinner) LayoutInflater.from(toolbar.getContext())
					.inflate(R.layout.toolbar_spinner, toolbar, false);
			// The adapter gets the three group directions for display; setSortModes passes them
			// again after every change.
			mSpinnerAdapter = new ToolbarSpinnerAdapter(
					mActivity,
					getString(R.string.tasks),
					mActivity.getResources().getStringArray(R.array.task_spinner_dropdown_entries),
					new int[] {mDateMode, mTitleMode, mPriorityMode});
			mSpinner.setAdapter(mSpinnerAdapter);
			// Maps the current sort order to its group position; for example, order 4 selects
			// position 2, the title group.
			mSpinner.setSelection(getSpinnerStartSelection(mSortOrder));
			mSpinner.setOnItemSelectedListener(this);
			toolbar.setTitle(null);
			toolbar.addView(mSpinner);
			// Search may already be active when the fragment is set up, in which case the spinner
			// and quick-add bar are hidden at once.
			if (mActivity.getSearchActive()) {
				prepareForSearchInView(true);
			}
		}

		// Show the quick add hint if it was not shown yet
		showQuickAddHint();
		mActivity.showAds(this);
	}

	/**
	 * Resolves the quick-add tasklist from the freshly loaded favorites with no preferred choice,
	 * so the saved id or a fallback decides.
	 */
	@Override
	public void onFavoritesLoaded(List<BaseCollection> items) {
		setCurrentTaskList(items, null);
	}

	/**
	 * A tapped favorite becomes the quick-add target only if it is a visible Tasklist; anything
	 * else falls back to the saved or first visible tasklist.
	 */
	@Override
	public void onFavoritebarClicked(BaseCollection selected) {
		setCurrentTaskList(selected);
	}

	/**
	 * Infers the keyboard state from the visible window frame on each decor layout. The listener
	 * first removes itself and re-adds itself in a posted runnable, so the visibility changes made
	 * below do not call back into this method during the same pass. The re-add is skipped once the
	 * fragment has no view. Detection does nothing while search is active or the quick-add bar is
	 * turned off.
	 */
	@Override
	public void onGlobalLayout() {
		mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
		if (SettingsHelper.Tasks.getTasksShowQuickAddBar(mActivity) && !mActivity.mSearchActive) {
			Rect r = new Rect();
			mActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			// On a 1920 px screen the threshold is 288 px. A frame ending at 1100 leaves 820 px
			// and counts as open, while a frame ending at 1794 above a 126 px button bar counts as
			// closed.
			int screenHeight = mActivity.getWindow().getDecorView().getRootView().getHeight();


			// r.bottom is the position above soft keypad or device button.
			// if keypad is shown, the r.bottom is smaller than that before.
			double keypadHeight = screenHeight - r.bottom;

			// 0.15 ratio is perhaps enough to determine keypad height.
			if (keypadHeight > screenHeight * 0.15) {
				// keyboard opened
				if (!mSoftKeyBoardOpened) {
					// Runs once per transition, guarded by mSoftKeyBoardOpened: the label row
					// gives way to the text field, which takes focus.
					if (mQuickAddTextLayout.getVisibility() != View.GONE) {
						mQuickAddTextLayout.setVisibility(View.GONE);
					}
					if (mEditTextQuickAdd.getVisibility() != View.VISIBLE) {
						mEditTextQuickAdd.setVisibility(View.VISIBLE);
						if (!mEditTextQuickAdd.hasFocus()) {
							mEditTextQuickAdd.requestFocus();
						}
					}
					mListView.smoothScrollToPosition(mAdapter.getCount());
					// Only the first visible button in this order is hidden, and the add icon
					// inside the quick-add bar takes its place.
					if (this.isFABShownInTasksFragment()) {
						if (mActivity.mFabMenu.getVisibility() == View.VISIBLE) {
							// The menu is collapsed before it slides out, so it is not left
							// expanded while hidden.
							mActivity.mFabMenu.collapseImmediately();
							hideFABView(mActivity.mFabMenu);
						} else if (mActivity.mFab.getVisibility() == View.VISIBLE) {
							hideFABView(mActivity.mFab);
						} else if (mActivity.mFabEvents.getVisibility() == View.VISIBLE) {
							hideFABView(mActivity.mFabEvents);
						} else if (mActivity.mFabTasks.getVisibility() == View.VISIBLE) {
							hideFABView(mActivity.mFabTasks);
						} else if (mActivity.mFabToday.getVisibility() == View.VISIBLE) {
							hideFABView(mActivity.mFabToday);
						} else if (mActivity.mFabSearchInView.getVisibility() == View.VISIBLE) {
							hideFABView(mActivity.mFabSearchInView);
						}
						if (mImageViewQuickAddAdd.getVisibility() != View.VISIBLE) {
							mImageViewQuickAddAdd.startAnimation(mAnimScaleIn);
							mImageViewQuickAddAdd.setVisibility(View.VISIBLE);
						}
					}
				}
				mSoftKeyBoardClosed = false;
				mSoftKeyBoardOpened = true;
			} else {
				// keyboard closed
				if (!mSoftKeyBoardClosed) {
					// Reverses the opened branch once per transition: the label row returns, and
					// any typed text is cleared before the field is hidden.
					if (mQuickAddTextLayout.getVisibility() != View.VISIBLE) {
						mQuickAddTextLayout.setVisibility(View.VISIBLE);
					}
					if (mEditTextQuickAdd.getVisibility() != View.GONE) {
						clearEditTextText();
						mEditTextQuickAdd.setVisibility(View.GONE);
					}
					if (this.isFABShownInTasksFragment()) {
						// Brings back the first button found INVISIBLE, which is the state
						// hideFABView leaves it in.
						if (mActivity.mFabMenu.getVisibility() == View.INVISIBLE) {
							showFABView(mActivity.mFabMenu);
						} else if (mActivity.mFab.getVisibility() == View.INVISIBLE) {
							showFABView(mActivity.mFab);
						} else if (mActivity.mFabEvents.getVisibility() == View.INVISIBLE) {
							showFABView(mActivity.mFabEvents);
						} else if (mActivity.mFabTasks.getVisibility() == View.INVISIBLE) {
							showFABView(mActivity.mFabTasks);
						} else if (mActivity.mFabToday.getVisibility() == View.INVISIBLE) {
							showFABView(mActivity.mFabToday);
						} else if (mActivity.mFabSearchInView.getVisibility() == View.INVISIBLE) {
							showFABView(mActivity.mFabSearchInView);
						}
						if (mImageViewQuickAddAdd.getVisibility() != View.GONE) {
							mImageViewQuickAddAdd.startAnimation(mAnimScaleOut);
							mImageViewQuickAddAdd.setVisibility(View.GONE);
						}
					}
				}
				mSoftKeyBoardClosed = true;
				mSoftKeyBoardOpened = false;
			}
		}

		mActivity.getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				if (getView() != null) {
					mActivity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(
							TasksFragment.this);
				}
			}
		});
	}

	/**
	 * Handles the enter key of the quick-add field. DONE or NEXT without a KeyEvent, or IME_NULL
	 * on key down, adds a task with the trimmed text, clears the field and consumes the action.
	 * Key-up events and other actions return false and go to the system.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		String title = "";
		if (v != null) {
			title = v.getText().toString().trim();
		}
		if (event == null) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				// Capture soft enters in a singleLine EditText that is the last EditText.
				handleEnterInQuickAdd(title);
				clearEditTextText();
				return true;
			} else if (actionId == EditorInfo.IME_ACTION_NEXT) {
				// Capture soft enters from the next action the same way
				handleEnterInQuickAdd(title);
				clearEditTextText();
				return true;
			} // Let system handle all other null KeyEvents
		} else if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (actionId == EditorInfo.IME_NULL) {
				// Capture most soft and hard enters
				handleEnterInQuickAdd(title);
				clearEditTextText();
				return true;
			}
		}
		// Let system handle all other situations
		return false;
	}

	/**
	 * Opens the text field and keyboard only when the keyboard is known to be closed, and in that
	 * case records the hint as shown.
	 */
	@OnClick(R.id.content_tasks_button_quick_add_iconimageview_add_task)
	public void onQuickAddClick() {
		mQuickAddHintLayout.setVisibility(View.GONE);
		if (mSoftKeyBoardClosed) {
			mQuickAddTextLayout.setVisibility(View.GONE);
			mEditTextQuickAdd.setVisibility(View.VISIBLE);
			showKeyboard();
			SettingsHelper.Tasks.setQuickaddHintShown(mActivity, true);
		}
	}

	/**
	 * Opens the tasklist chooser with the current due date. Request code 13423 ties the result to
	 * onActivityResult.
	 */
	@OnClick(R.id.content_tasks_button_quick_add_iconimageview_choose_tasklist)
	public void onChooseTasklistClick() {
		mQuickAddHintLayout.setVisibility(View.GONE);
		DialogActivity.open(this,
				13423,
				TasklistChooseDialogFragment.class,
				TasklistChooseDialogFragment.getBundle(mTasklistQuickAddTimeInMillisToday));
	}

	/**
	 * Bound to the due-date icon. Typed text is added as a task first; if the field was empty and
	 * the keyboard is closed, the field is opened for typing instead.
	 */
	@OnClick(R.id.content_tasks_button_quick_add_iconimageview_choose_duedate)
	public void onAddTaskClick() {
		mQuickAddHintLayout.setVisibility(View.GONE);
		String title = "";
		if (mEditTextQuickAdd != null) {
			title = mEditTextQuickAdd.getText().toString().trim();
		}
		handleEnterInQuickAdd(title);
		clearEditTextText();
		if (TextUtils.isEmpty(title) && mSoftKeyBoardClosed) {
			mQuickAddTextLayout.setVisibility(View.GONE);
			mEditTextQuickAdd.setVisibility(View.VISIBLE);
			showKeyboard();
			SettingsHelper.Tasks.setQuickaddHintShown(mActivity, true);
		}
	}

	/**
	 * The length check skips setText when the field is already empty.
	 */
	private void clearEditTextText() {
		if (mEditTextQuickAdd != null && mEditTextQuickAdd.length() > 0) {
			mEditTextQuickAdd.setText("");
		}
	}

	/**
	 * Resolves against the favorites the bar currently holds. A null or non-Tasklist argument
	 * means no preferred choice, which onResume relies on.
	 */
	private void setCurrentTaskList(BaseCollection selectedItem) {
		setCurrentTaskList(mActivity.getFavoriteBarFragment().getFavoriteBarAdapter().getFavorites(),
				selectedItem instanceof Tasklist ? (Tasklist) selectedItem : null);
	}

	/**
	 * Picks the quick-add tasklist in this order: the given visible tasklist, which is also saved
	 * as the preferred id; the local tasklist from the database when that is the saved id; the
	 * visible favorite tasklist matching the saved id; the first visible favorite tasklist; the
	 * local tasklist from the database; otherwise null. Only the first step writes the saved id.
	 * Apart from the first step, nothing happens without an activity.
	 */
	@SuppressLint("SetTextI18n")
	private void setCurrentTaskList(List<BaseCollection> items, Tasklist selectedItem) {
		if (selectedItem != null && selectedItem.isVisible()) {
			// Returned item was the correct Tasklist
			mTasklistQuickAdd = selectedItem;
			SettingsHelper.Tasks.setQuickaddTasklistId(mActivity, selectedItem.getId());
			setQuickAddTexts();
		} else {
			// Check if there is one already saved
			if (mActivity != null) {
				String savedId = SettingsHelper.Tasks.getQuickaddTasklistId(mActivity);
				if (savedId != null && "local_tasklist".equals(savedId)) {
					// Check if the local tasklist exists in the db
					Tasklist tasklist = TasklistLoaderHelper.loadTasklist(mActivity, "local_tasklist");
					if (tasklist != null) {
						// Show local tasklist
						mTasklistQuickAdd = tasklist;
						setQuickAddTexts();
						return;
					}
				}
				// Find a fav tasklist
				List<Tasklist> tasklists = new ArrayList<>();
				if (items != null && items.size() > 0) {
					for (BaseCollection item : items) {
						if (item instanceof Tasklist && item.isVisible()) {
							if (savedId != null && item.getId().equals(savedId)) {
								// Saved favorite tasklist was found and will be used
								mTasklistQuickAdd = (Tasklist) item;
								setQuickAddTexts();
								return;
							}
							// Visible tasklist without the saved id
							tasklists.add((Tasklist) item);
						}
					}
				}
				// Saved tasklist was not found, show one from the other visible ones
				if (tasklists.size() > 0) {
					mTasklistQuickAdd = tasklists.get(0);
				} else {
					// Check if the local tasklist exists in the db
					Tasklist tasklist = TasklistLoaderHelper.loadTasklist(mActivity, "local_tasklist");
					if (tasklist != null) {
						// Show local tasklist
						mTasklistQuickAdd = tasklist;
					} else {
						// Give up
						mTasklistQuickAdd = null;
					}
				}
				setQuickAddTexts();
			}
		}
	}

	/**
	 * Callers pass the field's text unchecked, because an empty title adds nothing. The task is
	 * all-day in UTC, and a due date of -1 is stored as Long.MAX_VALUE.
	 */
	private void handleEnterInQuickAdd(String title) {
		// If no tasklist is selected, die here
		if (mTasklistQuickAdd == null) {
			return;
		}

		// 1. Check if there is a title
		if (!TextUtils.isEmpty(title)) {
			// 2. Add the task to the found tasklist with the found due date
			Task task = new Task();
			task.setParentTaskId(null);
			task.setCollectionId(mTasklistQuickAdd.getId());
			task.setTitle(title);
			task.setDtstart(mTasklistQuickAddTimeInMillisToday == -1 ? Long.MAX_VALUE : mTasklistQuickAddTimeInMillisToday);
			task.setAllDay(true);
			task.setTimeZone("UTC");
			task.setLocation("");
			task.setDescription("");
			task.save(mActivity, 0, null);
			// The local tasklist is made visible once it holds a task, and the favorite bar is
			// reloaded so it appears there.
			if ("local_tasklist".equals(mTasklistQuickAdd.getId())) {
				if (!mTasklistQuickAdd.isVisible()) {
					// Show the local tasklist after a new task was added to it
					mTasklistQuickAdd.setVisible(true);
					mTasklistQuickAdd.save(mActivity);
				}
				mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
			}
			mListView.smoothScrollToPosition(mAdapter.getCount());
		}
	}

	/**
	 * The hint appears only when the quick-add bar is on, the FAB is shown here and the hint has
	 * not been shown yet. Touching it hides it and records it as shown.
	 */
	@SuppressLint("ClickableViewAccessibility")
	private void showQuickAddHint() {
		// 1. Only show when quick add is visible
		if (SettingsHelper.Tasks.getTasksShowQuickAddBar(mActivity)) {
			// 2. Don't show when the hint was shown in meantime
			if (!SettingsHelper.Tasks.getQuickaddHintShown(mActivity) && this.isFABShownInTasksFragment()) {
				mQuickAddHintLayout.setVisibility(View.VISIBLE);
				mQuickAddHintLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						mQuickAddHintLayout.setVisibility(View.GONE);
						SettingsHelper.Tasks.setQuickaddHintShown(mActivity, true);
						return true;
					}
				});
			}
		}
	}

	/**
	 * Handles the tasklist chooser started with request code 13423. Other codes and non-OK results
	 * change nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 13423:
				if (resultCode == Activity.RESULT_OK) {
					// The due date is taken even when no tasklist comes back. A missing extra
					// gives 0, which setQuickAddTexts shows as no due date.
					mTasklistQuickAddTimeInMillisToday = data.getLongExtra("calendar.choose.dialog.intent.return.item.DUEDATE", 0);
					String json = data.getStringExtra("calendar.choose.dialog.intent.return.item.TASKLIST");
					BaseCollection item = null;
					if (json != null) {
						item = Util.getGson().fromJson(json, BaseCollection.class);
					}
					// The chosen tasklist is made visible and saved with saveBlocking before the
					// favorite bar reloads, so the reload can include it.
					if (item != null && item instanceof Tasklist) {
						mTasklistQuickAdd = (Tasklist) item;
						mTasklistQuickAdd.setVisible(true);
						mTasklistQuickAdd.saveBlocking(mActivity);
						setQuickAddTexts();
						mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
					}
				}
				break;
		}
	}

	/**
	 * A due date above 0 shows the "when" label with the formatted date; -1 or 0 shows the
	 * no-due-date text and hides the date. The tasklist label keeps its previous text when no
	 * tasklist is set.
	 */
	private void setQuickAddTexts() {
		if (mTasklistQuickAdd != null) {
			mQuickAddTextTasklist.setText(mTasklistQuickAdd.getName());
		}
		if (mTasklistQuickAddTimeInMillisToday > 0) {
			// Change the text and show dueDate
			mQuickAddTextWhen.setText(mActivity.getString(R.string.when));
			mCalendar.setTimeInMillis(mTasklistQuickAddTimeInMillisToday);
			String date = DateTimeUtil.formatMonthDayWithName(mActivity, mCalendar, mCurrentYear, true, -1, true);
			mQuickAddTextDueDate.setText(date);
			mQuickAddTextDueDate.setVisibility(View.VISIBLE);
		} else {
			// Change the text and hide dueDate
			mQuickAddTextWhen.setText(mActivity.getString(R.string.no_due_date));
			mQuickAddTextDueDate.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (mAdapter != null) {
			mAdapter.updateToday();
		}

		// Returns to the row last opened through showEvent.
		if (mScrollState != ListView.INVALID_POSITION) {
			mListView.setSelection(mScrollState);
		}

		// Re-resolves the quick-add tasklist with no preferred choice, since the saved id or
		// favorites may have changed while the fragment was paused.
		setCurrentTaskList(null);
		updateEmptyViewArrow();
		mActivity.getFavoriteBarFragment().loadFavoriteBarItems();
		mActivity.resumeAds(this);
	}

	/**
	 * Only acts when the last layout pass saw the keyboard open; showKeyboard likewise needs it to
	 * have been seen closed.
	 */
	private void hideKeyboard() {
		if (mActivity != null && mEditTextQuickAdd != null && mSoftKeyBoardOpened) {
			InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				inputManager.hideSoftInputFromWindow(mEditTextQuickAdd.getWindowToken(), 0);
			}
		}
	}

	private void showKeyboard() {
		if (mActivity != null && mEditTextQuickAdd != null && mSoftKeyBoardClosed) {
			InputMethodManager inputManager = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputManager != null) {
				// Focus is requested first because showSoftInput targets the given view, which
				// must be focused to receive input.
				mEditTextQuickAdd.requestFocus();
				inputManager.showSoftInput(mEditTextQuickAdd, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}

	/**
	 * Called with true when search starts and false when it ends. The spinner, empty-view text and
	 * quick-add bar follow that state, and the empty arrow is recomputed only when search ends.
	 */
	public void prepareForSearchInView(boolean isSearching) {
		if (mSpinner != null) {
			mSpinner.setVisibility(isSearching ? View.GONE : View.VISIBLE);
			mEmptyTextViewGravityLayout.setGravity(Gravity.CENTER);
			mEmptyTextView.setText(getString(isSearching ? R.string.search_noresults_tasks : R.string.tasks_empty));
			mEmptyViewArrowLayout.setVisibility(View.INVISIBLE);
		}
		if (!isSearching) {
			updateEmptyViewArrow();
		}
		if (SettingsHelper.Tasks.getTasksShowQuickAddBar(mActivity) && (mQuickAddLayout != null)) {
			if (isSearching) {
				mQuickAddLayout.setVisibility(View.GONE);
			} else {
				mQuickAddLayout.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Uses the same keys onActivityCreated reads back. The selection is saved only when the
	 * adapter has one.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save sort order
		outState.putInt("sort_order", mSortOrder);

		// Save date mode
		outState.putInt("date_mode", mDateMode);

		// Save title mode
		outState.putInt("title_mode", mTitleMode);

		// Save priority mode
		outState.putInt("priority_mode", mPriorityMode);

		// Save multiselection and quick add duedate
		if (mAdapter != null && mAdapter.getSelectedIds() != null) {
			outState.putStringArrayList(
					"multiselection", mAdapter.getSelectedIds());
		}
		outState.putLong("quickadd_duedate_in_millis", mTasklistQuickAddTimeInMillisToday);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_tasks, menu);
	}

	/**
	 * Menu items follow the current state: the completed-tasks item shows the action it will
	 * perform, and only one of show and hide quick add is visible.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		int color = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
		// Configure the hide completed option
		if (mHideCompletedTasks) {
			menu.findItem(R.id.tasks_hide_completed).setIcon(Util.colorizeDrawable(ContextCompat.getDrawable(mActivity,
					R.drawable.ic_hide_completed), color));
			menu.findItem(R.id.tasks_hide_completed).setTitle(getString(R.string.tasks_show_completed));
		} else {
			menu.findItem(R.id.tasks_hide_completed).setIcon(Util.colorizeDrawable(ContextCompat.getDrawable(mActivity,
					R.drawable.ic_show_completed), color));
			menu.findItem(R.id.tasks_hide_completed).setTitle(getString(R.string.tasks_hide_completed));
		}


		if (SettingsHelper.Tasks.getTasksShowQuickAddBar(mActivity)) {
			menu.findItem(R.id.tasks_show_quickadd).setVisible(false);
			menu.findItem(R.id.tasks_hide_quickadd).setVisible(true);
		} else {
			menu.findItem(R.id.tasks_show_quickadd).setVisible(true);
			menu.findItem(R.id.tasks_hide_quickadd).setVisible(false);
		}

		// The sort arrow appears for groups 1 to 3 and points down for that group's default
		// direction; for example, the date group with mDateMode 0 shows the down arrow. Position 0
		// has no direction, so the arrow is hidden.
		if (mSpinner.getSelectedItemPosition() != 0) {
			Drawable icon = ContextCompat.getDrawable(mActivity, R.drawable.ic_arrow_down);
			if (mSpinner.getSelectedItemPosition() == 1) {
				icon = ContextCompat.getDrawable(mActivity, (mDateMode == 0) ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
			} else if (mSpinner.getSelectedItemPosition() == 2) {
				icon = ContextCompat.getDrawable(mActivity, (mTitleMode == 3) ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
			} else if (mSpinner.getSelectedItemPosition() == 3) {
				icon = ContextCompat.getDrawable(mActivity, (mPriorityMode == 2) ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up);
			}
			menu.findItem(R.id.tasks_sort_arrow).setIcon(Util.colorizeDrawable(icon, color));
			menu.findItem(R.id.tasks_sort_arrow).setVisible(true);
		} else {
			menu.findItem(R.id.tasks_sort_arrow).setVisible(false);
		}
		// Refreshed here because invalidateOptionsMenu follows each sort and setting change in
		// this fragment.
		updateEmptyViewArrow();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int i = item.getItemId();
		if (i == R.id.tasks_hide_completed) {
			// The flag is saved and the task loader restarted, since onCreateLoader reads
			// mHideCompletedTasks into its selection.
			mHideCompletedTasks = !mHideCompletedTasks;
			SettingsHelper.Tasks.setTasksCompletedHideStatus(mActivity, mHideCompletedTasks);
			mActivity.invalidateOptionsMenu();
			getLoaderManager().restartLoader(1, null, this);
			return true;
		} else if (i == R.id.tasks_show_quickadd) {
			SettingsHelper.Tasks.setTasksShowQuickAddBar(mActivity, true);
			// Called after the setting changes so the adapter's trailing add row matches it; item
			// clicks skip that row.
			mAdapter.setAddDummyTaskItem();
			if (mActivity.mSearchActive == false) {
				mQuickAddLayout.setVisibility(View.VISIBLE);
			}
			mActivity.invalidateOptionsMenu();
			return true;
		} else if (i == R.id.tasks_hide_quickadd) {
			SettingsHelper.Tasks.setTasksShowQuickAddBar(mActivity, false);
			hideKeyboard();
			mAdapter.setAddDummyTaskItem();
			mQuickAddLayout.setVisibility(View.GONE);
			mActivity.invalidateOptionsMenu();
			return true;
		} else if (i == R.id.tasks_sort_arrow) {
			switch (mSpinner.getSelectedItemPosition()) {
				case 0:
					mSortOrder = 6;
					break;
				case 1:
					mSortOrder = mDateMode == 0 ? 1 : 0;
					mDateMode = mSortOrder;
					break;
				case 2:
					mSortOrder = mTitleMode == 3 ? 4 : 3;
					mTitleMode = mSortOrder;
					break;
				case 3:
					mSortOrder = mPriorityMode == 2 ? 5 : 2;
					mPriorityMode = mSortOrder;
					break;
			}
			SettingsHelper.Tasks.setSortOrderLastUsed(mActivity, mSortOrder);
			mSpinnerAdapter.setSortModes(new int[]{mDateMode, mTitleMode, mPriorityMode});
			mActivity.invalidateOptionsMenu();
			getLoaderManager().restartLoader(1, null, this);
			return true;
		} else if (i == R.id.tasks_delete_done) {
			// Get all done task ids
			List<BaseItem> items = new ArrayList<>();
			for (BaseItem event : mAdapter.getEvents()) {
				if (event instanceof Task && ((Task) event).isStatus()) {
					items.add(event);
				}
			}
			// Mark as trashed
			ContentValues values = new ContentValues();
			values.put("task_trashed", 1);
			String[] taskIds = new String[items.size()];
			// Builds one placeholder per completed task; two tasks give "task_id IN (?,?)".
			String select = "task_id IN (";
			for (int idx = 0; idx < items.size(); ++idx) {
				if (idx == 0) {
					select += "?";
				} else {
					select += ",?";
				}
				taskIds[idx] = items.get(idx).getItemId();
			}
			select += ")";
			// Each completed task gets its own update against its item URI, sent through a new
			// CalendarQueryHandler with task_trashed set to 1. With no completed tasks, no update
			// starts.
			for (String taskId : taskIds) {
				Uri uri = TasksContract.Tasks.CONTENT_URI.buildUpon().appendPath(taskId).build();
				CalendarQueryHandler handler = new CalendarQueryHandler(mActivity);
				UpdateOperation currentOperation = new UpdateOperation(new Task(), uri, values, select, null);
				handler.startUpdateOperation(currentOperation);
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The main menu is hidden while the adapter's multi-selection action mode is active.
	 */
	@Override
	public boolean showMainMenu() {
		return !hasActiveActionMode();
	}

	@Override
	public boolean hasActiveActionMode() {
		return mAdapter != null && mAdapter.isActionModeActive();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Collapse the fab
		mActivity.collapseFAB();
		mActivity.pauseAds(this);
	}

	/**
	 * Removes what view setup added outside the fragment: the toolbar spinner and the layout
	 * listener. The posted re-add in onGlobalLayout checks getView(), so it does not register the
	 * listener again afterwards.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Toolbar toolbar = mActivity.getToolbar();
		toolbar.removeView(mSpinner);
		mActivity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	/**
	 * Loader 0 reads all tasklists, favorites first, then visible ones, then by name. Loader 1
	 * reads tasks filtered by the hide-completed flag and the activity's search query, sorted by
	 * mSortOrder. Any other id returns null.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;

		// Tasklists
		if (id == 0) {
			loader = new CursorLoader(mActivity, TasksContract.Tasklists.CONTENT_URI, null, null, null,
					"tasklist_favorite DESC, tasklist_visibility DESC, tasklist_name ASC");
		} else if (id == 1) {
			// Tasks
			String selection = TaskLoaderHelper.getTaskSelection(
					null, mHideCompletedTasks, true, false, mActivity.getQuery(), true);
			String sort = TaskLoaderHelper.getTaskSortOrder(mSortOrder);
			loader = new CursorLoader(mActivity, TasksContract.Tasks.CONTENT_URI, null, selection, null, sort);
		}

		return loader;
	}

	/**
	 * Tasklist results only act as a trigger: the cursor is rewound and the task loader restarted,
	 * so tasks reload each time the tasklist cursor delivers. Task results replace the adapter's
	 * items, and a null or empty list shows the empty view.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (loader.getId() == 0) {
			cursor.moveToPosition(-1);
			getLoaderManager().restartLoader(1, null, this);
		} else if (loader.getId() == 1) {
			ArrayList<BaseItem> tasks =
					TaskLoaderHelper.getTasksFromCursor(mActivity, cursor, true, mHideCompletedTasks, false);
			mAdapter.setEvents(tasks, mSortOrder, false, 0, 0);
			if (tasks != null && tasks.size() > 0) {
				mEmptyView.setVisibility(View.GONE);
			} else {
				mEmptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	/**
	 * Skips the trailing add row when the adapter has one. During action mode a tap is forwarded
	 * to the row's ColoredBox. Otherwise the item opens through the activity, and its position is
	 * kept for onResume.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Return if add dummy view is clicked
		if (mAdapter.getAddDummyTaskItem() && position == mListView.getCount() - 1) {
			return;
		}
		if (mAdapter.isActionModeActive()) {
			// Can be colorbox or a part of it, simulate it is clicked
			ColoredBox colorBox = (ColoredBox) view.findViewById(R.id.agenda_item_timebox);
			colorBox.callOnClick();
			return;
		}
		BaseItem event = (BaseItem) mListView.getItemAtPosition(position);
		// Save the position to scroll back to
		mScrollState = position;
		mActivity.showEvent(event, position);
	}

	/**
	 * Always consumed. On a task row it forwards to the row's ColoredBox, so a long press has the
	 * same effect as a tap on the box.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Return if add dummy view is long clicked
		if (mAdapter.getAddDummyTaskItem() && position == mListView.getCount() - 1) {
			return true;
		}
		// This view is from adapter and getting it from the view. So simulate the event click
		// when colorbox is pressed
		ColoredBox colorBox = (ColoredBox) view.findViewById(R.id.agenda_item_timebox);
		colorBox.callOnClick();
		return true;
	}

	/**
	 * The outgoing order's direction is first stored in its group via setSavedModeDirection, then
	 * the new group's remembered direction becomes the order. Moving from order 4 to position 1
	 * stores mTitleMode 4 and takes mDateMode.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		switch (position) {
			case 0:
				setSavedModeDirection(mSortOrder);
				mSortOrder = 6;
				break;
			case 1:
				setSavedModeDirection(mSortOrder);
				mSortOrder = mDateMode;
				break;
			case 2:
				setSavedModeDirection(mSortOrder);
				mSortOrder = mTitleMode;
				break;
			case 3:
				setSavedModeDirection(mSortOrder);
				mSortOrder = mPriorityMode;
				break;
			default:
				mSortOrder = 0;
				break;
		}
		SettingsHelper.Tasks.setSortOrderLastUsed(mActivity, mSortOrder);
		// The reload goes through loader 0, whose completion restarts loader 1 with the new order.
		mSpinnerAdapter.setSortModes(new int[]{mDateMode, mTitleMode, mPriorityMode});

		// Reload the tasks
		getLoaderManager().initLoader(0, null, this);

		// Prepare the other ui elements
		mActivity.invalidateOptionsMenu();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void updateShownTime(boolean scroll, boolean animate) {
	}

	/**
	 * When the FAB is not used here and the activity has a create button, the empty view points an
	 * arrow at that button. The arrow is as wide as the button, and its layout spans from the
	 * start edge to the button's far edge. In LTR, a button at x 900 and 120 wide gives 1020; in
	 * RTL on a 1080 px screen, a button at x 60 also gives 1020, measured from the right.
	 * Otherwise the arrow is hidden and the text is centered in landscape and end-aligned in
	 * portrait.
	 */
	protected void updateEmptyViewArrow() {
		View v = mActivity.findViewById(R.id.main_create);
		if (mEmptyView != null && v != null && !isFABShownInTasksFragment()) {
			mEmptyTextViewGravityLayout.setGravity(Gravity.END);
			mEmptyTextView.setText(getString(R.string.tasks_empty));
			int[] location = new int[2];
			v.getLocationOnScreen(location);


			mEmptyViewArrow.getLayoutParams().width = v.getWidth();

			if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
				mEmptyViewArrowLayout.getLayoutParams().width =
						mActivity.getResources().getDisplayMetrics().widthPixels - location[0];
			} else {
				mEmptyViewArrowLayout.getLayoutParams().width = location[0] + v.getWidth();
			}

			mEmptyViewArrowLayout.setVisibility(View.VISIBLE);
		} else if (mEmptyView != null) {
			mEmptyViewArrowLayout.setVisibility(View.INVISIBLE);
			if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				mEmptyTextViewGravityLayout.setGravity(Gravity.CENTER);
			} else {
				mEmptyTextViewGravityLayout.setGravity(Gravity.END);
			}
		}
	}

	/**
	 * Stores an outgoing sort order into its group: 0 and 1 go to date, 3 and 4 to title, 2 and 5
	 * to priority. Order 6 and unknown values change nothing.
	 */
	private void setSavedModeDirection(int sortOrder) {
		// Save the direction
		switch (sortOrder) {
			case 0:
				mDateMode = 0;
				break;
			case 1:
				mDateMode = 1;
				break;
			case 2:
				mPriorityMode = 2;
				break;
			case 3:
				mTitleMode = 3;
				break;
			case 4:
				mTitleMode = 4;
				break;
			case 5:
				mPriorityMode = 5;
				break;
		}
	}

	/**
	 * Any touch on the list closes the keyboard. Unless the three-finger setting is 10, a second
	 * finger removes the item listeners so a multi-finger gesture does not open or select a row,
	 * and the next first-finger down restores them. Exactly three pointers fire the three-finger
	 * action with 6, this fragment's position. Returning false leaves scrolling and clicks to the
	 * list.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		// Close the keyboard
		hideKeyboard();

		if (Settings.LanguageAndHandling.getThreeFingerTab(mActivity) != 10) {
			switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					mListView.setOnItemClickListener(this);
					mListView.setOnItemLongClickListener(this);
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					mListView.setOnItemClickListener(null);
					mListView.setOnItemLongClickListener(null);
					if (motionEvent.getPointerCount() == 3) {
						Util.performThreeFingerTab(mActivity, 6);
					}

			}
		}
		return false;
	}

	/**
	 * True when the FAB is enabled, "6" (this fragment's position) is among its views and at least
	 * one FAB action exists. The quick-add add icon, the hint and the empty-view arrow all depend
	 * on this.
	 */
	private boolean isFABShownInTasksFragment() {
		return Settings.UiFab.getFabEnabled(mActivity)
				&& Settings.UiFab.getFabViews(mActivity).contains(String.valueOf(6/* Tasks */))
				&& Settings.UiFab.getFabActions(mActivity).size() > 0;
	}

	/**
	 * The same value identifies this fragment in the FAB view list and in the three-finger call.
	 */
	@Override
	public int getFragmentPosition() {
		return 6;
	}

	@Override
	public boolean showUpIndicator() {
		return false;
	}

	@Override
	public int showFavoriteBar() {
		return 1;
	}

	/**
	 * Maps a sort order to its spinner group: 0 and 1 to date (1), 3 and 4 to title (2), 2 and 5
	 * to priority (3), and 6 to position 0. Unknown values fall back to the date group.
	 */
	protected int getSpinnerStartSelection(int currentMode) {
		int selectionPosition;
		switch (currentMode) {
			case 1:
				selectionPosition = 1;
				break;
			case 0:
				selectionPosition = 1;
				break;
			case 3:
				selectionPosition = 2;
				break;
			case 4:
				selectionPosition = 2;
				break;
			case 2:
				selectionPosition = 3;
				break;
			case 5:
				selectionPosition = 3;
				break;
			case 6:
				selectionPosition = 0;
				break;
			default:
				selectionPosition = 1;
				break;
		}
		return selectionPosition;
	}
}
