/*
 * Builds and refreshes one page of the item detail screen for events, tasks and birthdays:
 * createView binds the views with ButterKnife, scales fonts and fills every section, and fillView
 * refills them later for another or changed item. The description, title and location pass through
 * updateLinks, which adds tel links for number-like text and merges trailing dial codes into one
 * clickable span. The URLs it returns go to updateIcons, which turns them into dial, email, web
 * and meeting buttons plus the location map button. mItem holds the current item, actionsForCard
 * collects description actions for each fill, and mAnimatedViews records which cards already ran
 * their appearance transition on the start page.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.transition.ChangeBounds;
import android.support.transition.Fade;
import android.support.transition.Scene;
import android.support.transition.TransitionManager;
import android.support.transition.TransitionSet;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.text.util.LinkifyCompat;
import android.support.v7.widget.CardView;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.android.calendar.EventRecurrenceFormatter;
import com.android.calendarcommon2.EventRecurrence;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.PlacesUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.welmerel.bizcal.view.TaskCheckbox;
import com.welmerel.bizcal.view.component.AttendeeCard;
import com.welmerel.bizcal.view.component.LinkedContactCard;
import com.welmerel.bizcal.view.component.PriorityCard;
import com.welmerel.bizcal.view.component.ReminderCard;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DetailFragmentPageView implements DetailViewChangeListener, AttendeeCard.AttendeeStatusListener {

    /**
     * Matches the first character that is not a digit, ';', ',' or '#'; updateLinks uses it to
     * find where dial codes after a linked number stop.
     */
    public final static Pattern PATTERN_END_OF_NUMBER = Pattern.compile("[^;,#0123456789]");
    /**
     * One or more ',' or ';', at least one digit, then an optional '#', commas, digits and '#';
     * used with matches(), so the whole suffix must fit, e.g. ",,1234#" does and " ext" does not.
     */
    public final static Pattern PATTERN_CONFERENCE_INFO = Pattern.compile("[,;]+\\d+#?,*\\d*#?");
    /**
     * After an optional '+', a run that starts with a digit or '(' and continues with 8 to 23
     * digits, dots, spaces, parentheses or hyphens before one closing character, so runs shorter
     * than 10 characters are never matched.
     */
    public final static Pattern PATTERN_SIMPLE_NUMBER = Pattern.compile("\\+?[0-9(]{1}[0-9. ()-]{8,23}[0-9){1}]");
    /**
     * A string made only of newlines, dots, commas, '!', spaces or hyphens; used with matches() to
     * decide that nothing but punctuation is left of a location.
     */
    public final static Pattern PATTERN_NO_ADDRESS = Pattern.compile("[\n.,! \\-]++");
    public final static Pattern PATTERN_EMAIL = Pattern.compile("\\+?[0-9(]{1}[0-9. ()-]{8,23}[0-9){1}]");
    /**
     * Bundle keys that saveInstanceState writes and setBundleArguments reads back.
     */
    private static final String ARG_EXPANDED_DESCRIPTION = "arg_expanded_description";
    private static final String ARG_ORIGIN_IS_BIRTHDAY_FRAGMENT = "arg_origin_is_birthday_fragment";
    private static final String ARG_IS_FIRST_PAGE = "arg_is_first_page";
    private static final String ARG_SETTINGS = "arg_settings";
    /**
     * Prefix of the URLs of the tel spans built in updateLinks; it is stripped before a number is
     * dialled or listed.
     */
    private static final String TEL_PREFIX = "tel:";
    private static final String MAILTO_PREFIX = "mailto:";

    /**
     * Fields annotated with @BindView are bound with ButterKnife. They must always be set before
     * using their values on {@link #createView(View, BaseItem)} or with {@link #fillView(BaseItem)}
     */
    @BindView(R.id.scrollView) ScrollView mScrollView;
    @BindView(R.id.detail_layout) LinearLayout mLayout;
    @BindView(R.id.detail_title_text) TextView mTitleText;
    @BindView(R.id.detail_state_checkbox) TaskCheckbox mStateCheckbox;
    @BindView(R.id.detail_description_text) TextView mDescriptionText;
    @BindView(R.id.detail_expand_button) ImageButton mExpandButton;
    @BindView(R.id.detail_description_divider) View mDescriptionDivider;
    @BindView(R.id.detail_time_text) TextView mTimeText;
    @BindView(R.id.detail_time_original_text) TextView mTimeOriginalText;
    @BindView(R.id.detail_time_addition) TextView mTimeAdditionText;
    @BindView(R.id.detail_subtask_container) LinearLayout mSubtaskContainer;
    @BindView(R.id.detail_subtask_new_container) FrameLayout mSubtaskNewContainer;
    @BindView(R.id.detail_subtask_new_button) ImageButton mSubtaskNewButton;
    @BindView(R.id.detail_subtask_new_edit) EditText mSubtaskNewEdit;
    @BindView(R.id.detail_location_card) View mLocationCard;
    @BindView(R.id.detail_location_map) IconImageButton mLocationMapButton;
    @BindView(R.id.detail_location_dial) IconImageButton mLocationDialButton;
    @BindView(R.id.detail_location_email) IconImageButton mLocationEmailButton;
    @BindView(R.id.detail_location_web) IconImageButton mLocationWebButton;
    @BindView(R.id.detail_location_text) TextView mLocationText;
    @BindView(R.id.detail_description_actions_card) CardView mDescriptionActionsCard;
    @BindView(R.id.detail_description_divider1) View mDescriptionActionsDivider1;
    @BindView(R.id.detail_description_divider2) View mDescriptionActionsDivider2;
    @BindView(R.id.detail_description_divider3) View mDescriptionActionsDivider3;
    @BindView(R.id.detail_description_dial) IconTextView mDescriptionDialButton;
    @BindView(R.id.detail_description_email) IconTextView mDescriptionEmailButton;
    @BindView(R.id.detail_description_web) IconTextView mDescriptionWebButton;
    @BindView(R.id.detail_description_skype) IconTextView mDescriptionSkypeButton;
    @BindView(R.id.detail_task_postpone_button) IconImageButton mButtonPostponeTask;
    @BindView(R.id.detail_reminder_card) ReminderCard mReminderCard;
    @BindView(R.id.detail_priority_card) PriorityCard mPriorityCard;
    @BindView(R.id.detail_attendee_card) AttendeeCard mAttendeeCard;
    @BindView(R.id.detail_linked_contact_card) LinkedContactCard mLinkedContactCard;

    /**
     * Action URLs from the description links, rebuilt on each fillViewInternal and handed to
     * updateIcons in description mode.
     */
    private ArrayList<String> actionsForCard;
    /**
     * Whether the description is shown in full; toggled by the expand button and kept across
     * recreation through the bundle.
     */
    private boolean mExpanded;
    /**
     * Kept so fillDescription can remove the previous listener before adding a new one; without
     * that every refill would add another listener to the description view.
     */
    private View.OnLayoutChangeListener mDescriptionLayoutListener;

    private MainActivity mActivity;
    private Fragment mFragment;
    /**
     * Current item; set by fillViewInternal and setSubtasks, replaced when a task state change
     * returns an updated task, and cleared by destroy.
     */
    private BaseItem mItem;
    private DetailManager mManager;

    /**
     * Title and state checkbox are only filled in landscape; fillCheckboxAndTitle returns at once
     * otherwise.
     */
    private boolean mLandscape;
    private boolean mRightToLeftLayout;
    /**
     * Collapse setting read once; when false the description gets 999 lines and the expand button
     * stays hidden.
     */
    private boolean mEnableCollapse;
    private Drawable mExpandIcon, mCollapseIcon;
    private int mEmoticonSize;
    private int mEmoticonPadding;

    /**
     * Defaults built from the activity in the constructor; setBundleArguments replaces it with the
     * parcelable from the arguments.
     */
    private DetailSettings mDetailSettings;
    /**
     * Set from the birthday-origin flag in the arguments; for birthdays it flips one flag that
     * fillTimes passes to DateTimeUtil.getTimeText.
     */
    private boolean mShowCurrentAge;
    /**
     * Hash codes of views that already played their appearance transition on the start page;
     * fillView clears it when the start page ends.
     */
    private HashSet<Integer> mAnimatedViews = new HashSet<>();
    /**
     * True until the first fillView call; only the start page animates cards as they appear.
     */
    private boolean mIsStartPage;
    /**
     * Julian day and time in milliseconds captured once at construction; the overdue checks in
     * fillViewInternal compare against these values.
     */
    private int mToday;
    private long mTodayInMillis;

    /**
     * Both scenes are created lazily on mLayout and share the transition built in initAnimations.
     */
    private Scene mScene;
    private Scene mSceneCards;
    private TransitionSet mTransitionChangeBorder;

    /**
     * Passing null settings makes the other constructor build defaults from the activity.
     */
    DetailFragmentPageView(MainActivity activity, Fragment fragment) {
        this(activity, fragment, null);
    }

    /**
     * Registers this page as listener on the shared DetailManager instance and reads orientation,
     * layout direction, collapse setting and icons once, so these values stay fixed for the life
     * of the page.
     */
    DetailFragmentPageView(MainActivity activity, Fragment fragment, DetailSettings detailSettings) {
        mActivity = activity;
        mFragment = fragment;
        mDetailSettings = (detailSettings != null) ? detailSettings : new DetailSettings(activity);
        mManager = DetailManager.getInstance();
        mManager.setListener(this);
        mLandscape = mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        mRightToLeftLayout = mActivity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        mEnableCollapse = Settings.Detail.getCollapseDescription(mActivity);
        mExpandIcon = Util.getThemeDrawable(mActivity, ContextCompat.getDrawable(mActivity, R.drawable.ic_expand_more_24dp));
        mCollapseIcon = Util.getThemeDrawable(mActivity, ContextCompat.getDrawable(mActivity, R.drawable.ic_expand_less_24dp));
        // Emoticon size and padding are only loaded when emoticons are enabled; otherwise both
        // stay 0.
        if (mDetailSettings.showEmoticon) {
            mEmoticonSize = (int) mActivity.getResources().getDimension(R.dimen.detail_emoticon_size);
            mEmoticonPadding = (int) mActivity.getResources().getDimension(R.dimen.detail_emoticon_padding);
        }

        mIsStartPage = true;
        Calendar calendar = Calendar.getInstance();
        mToday = DateTimeUtil.getJulianDay(calendar);
        mTodayInMillis = calendar.getTimeInMillis();
    }

    /**
     * The expanded state is restored only when shouldTrack is true, so an untracked page always
     * opens collapsed.
     */
    void setBundleArguments(Bundle args, boolean shouldTrack) {
        mShowCurrentAge = args.getBoolean(ARG_ORIGIN_IS_BIRTHDAY_FRAGMENT);
        mExpanded = shouldTrack && args.getBoolean(ARG_EXPANDED_DESCRIPTION);
        mIsStartPage = args.getBoolean(ARG_IS_FIRST_PAGE);
        mDetailSettings = (DetailSettings) args.getParcelable(ARG_SETTINGS);
    }

    /**
     * Writes the same four keys that setBundleArguments reads.
     */
    void saveInstanceState(Bundle args) {
        args.putBoolean(ARG_EXPANDED_DESCRIPTION, mExpanded);
        args.putBoolean(ARG_ORIGIN_IS_BIRTHDAY_FRAGMENT, mShowCurrentAge);
        args.putBoolean(ARG_IS_FIRST_PAGE, mIsStartPage);
        args.putParcelable(ARG_SETTINGS, mDetailSettings);
    }

    @SuppressLint("NewApi")
    void createView(View rootView, BaseItem item) {
        ButterKnife.bind(this, rootView);

        // scale fonts
        mTimeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTimeText.getTextSize() * (((float) Settings.UiFontsize.getFontEventDate(mActivity)) / 100));
        mTimeOriginalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTimeOriginalText.getTextSize() * (((float) Settings.UiFontsize.getFontEventZoneRepeat(mActivity)) / 100));
        mTimeAdditionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTimeAdditionText.getTextSize() * (((float) Settings.UiFontsize.getFontEventZoneRepeat(mActivity)) / 100));
        mDescriptionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mDescriptionText.getTextSize() * (((float) Settings.UiFontsize.getFontEventDescription(mActivity)) / 100));
        mLocationText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mLocationText.getTextSize() * (((float) Settings.UiFontsize.getFontEventLocation(mActivity)) / 100));
        // The description typeface is loaded from the app assets on each call.
        mDescriptionText.setTypeface(Typeface.createFromAsset(mActivity.getAssets(), "RobotoSlab-Regular.ttf"));
        // The title is only scaled in landscape, the only orientation in which this page fills it.
        if (mLandscape) {
            mTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTitleText.getTextSize() * (((float) Settings.UiFontsize.getFontEventTitle(mActivity)) / 100));
            if (mRightToLeftLayout) {
                mTitleText.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
        }

        // RTL
        if (mRightToLeftLayout) {
            mDescriptionText.setTextDirection(View.TEXT_DIRECTION_RTL);
            mLocationText.setTextDirection(View.TEXT_DIRECTION_RTL);
            // The postpone icon gets a mirrored drawable in right-to-left layouts.
            mButtonPostponeTask.setImageResource(R.drawable.ic_postpone_rtl_24dp);
        }

        // init animations
        initAnimations();

        // fill item
        fillViewInternal(item);
    }

    /**
     * Makes the scroll view fill its parent's height and stretch its content to that height; the
     * layout params class is chosen by orientation, FrameLayout params in landscape and
     * LinearLayout params otherwise.
     */
    void setLayoutHeightMatchParent() {
        mScrollView.setFillViewport(true);
        if (mLandscape) {
            mScrollView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            mScrollView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Returns without work after destroy, when mActivity is null, or for a null item; otherwise
     * mItem is replaced before any section reads it.
     */
    private void fillViewInternal(final BaseItem item) {
        if (mActivity == null) return;
        if (item == null) return;

        mItem = item;

        // Must be fresh before fillDescription appends to it, or actions from the previous item
        // would stay in the card.
        actionsForCard = new ArrayList<>();
        fillCheckboxAndTitle(item);
        fillSubtasks(item);
        fillTimes(item);
        fillDescription(item);
        fillLocationCard(item);

        // When the action-button setting is off, the description action card is not touched here.
        if (Settings.Detail.getShowActionButtons(mActivity)) {
            updateIcons(actionsForCard, true);
        }

        // reminder, priority and attendee card
        boolean isTask = item instanceof Task;
        // A task whose start is Long.MAX_VALUE, the value onSubtaskAddClick gives new subtasks,
        // gets no reminder card.
        if (isTask && item.getDtstart() == Long.MAX_VALUE) {
            mReminderCard.setVisibility(View.GONE);
        } else {
            mReminderCard.setItem(mFragment, item, false);
        }
        // An open task counts as due when it has a positive end time before the captured now, or
        // when its end day is today or earlier.
        if (isTask && !((Task) item).isStatus()
                && ((item.getDtend() > 0 && item.getDtend() < mTodayInMillis) || item.getEndDay() <= mToday)) {
            // open task that ends today or earlier
            if (Settings.Tasks.getTasksPostponeTime(mActivity) == 0 && item.getEndDay() == mToday) {
                mButtonPostponeTask.setVisibility(View.GONE);
            } else {
                TypedValue typedValue = new TypedValue();
                Resources.Theme theme = mActivity.getTheme();
                theme.resolveAttribute(R.attr.iconColor, typedValue, true);

                mButtonPostponeTask.setVisibility(View.VISIBLE);
                // Red when the end day is before today, or when a timed task's end time has
                // already passed; otherwise the theme icon colour resolved above is used.
                if (item.getEndDay() < mToday || (item.getDtend() < mTodayInMillis && !item.isAllDay())) {
                    mButtonPostponeTask.setImageDrawable(Util.colorizeDrawable(mButtonPostponeTask.getDrawable(), ContextCompat.getColor(mActivity, R.color.brand_red)));
                } else {
                    mButtonPostponeTask.setImageDrawable(Util.colorizeDrawable(mButtonPostponeTask.getDrawable(), ContextCompat.getColor(mActivity, typedValue.resourceId)));
                }
                mButtonPostponeTask.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Util.postponeTask(mActivity, item, Settings.Tasks.getTasksPostponeTime(mActivity), true);
                        // The page is only refreshed through the activity when it is hosted by a
                        // DetailFragment.
                        if (mFragment instanceof DetailFragment) {
                            mActivity.updateDetailViewItem(mItem, true);
                        }
                    }
                });
            }
        } else {
            mButtonPostponeTask.setVisibility(View.GONE);
        }
        if (item instanceof Event) {
            mPriorityCard.setVisibility(View.GONE);
            mAttendeeCard.setEventDetail(mActivity, mFragment, (Event) item);
            mAttendeeCard.setListener(this);
            mAttendeeCard.setDetailViewListener(this);
            // On the start page the attendee card is made visible only if it has not yet played
            // its transition; DetailManager then loads data for the card.
            if (mIsStartPage && !mAnimatedViews.contains(mAttendeeCard.hashCode())) {
                mAttendeeCard.setVisibility(View.VISIBLE);
            }
            mManager.load(mActivity.getApplicationContext(), (Event) item, mAttendeeCard);
        } else if (isTask) {
            mPriorityCard.setItem((Task) item, false, priorityCardListener);
            mPriorityCard.setVisibility(View.VISIBLE);
            mAttendeeCard.setVisibility(View.GONE);
        } else {
            mPriorityCard.setVisibility(View.GONE);
            mAttendeeCard.setVisibility(View.GONE);
        }

        // Runs after the type-specific blocks so the feature check hides subtasks and the priority
        // card even where they were just made visible.
        if (!ProUtil.isFeatureEnabled(mActivity, mActivity, 2)) {
            mSubtaskContainer.setVisibility(View.GONE);
            mSubtaskNewContainer.setVisibility(View.GONE);
            mPriorityCard.setVisibility(View.GONE);
        }

        mLinkedContactCard.setItem(item);
    }

    /**
     * The first call ends start-page mode and clears the animation record, so cards on later
     * refreshes do not animate.
     */
    void fillView(BaseItem item) {
        if (mIsStartPage) {
            mIsStartPage = false;
            mAnimatedViews.clear();
        }
        fillViewInternal(item);
    } 

    /**
     * Only attached to the priority card for tasks, so mItem is a Task here. Position minus 2
     * gives the priority, e.g. position 0 gives -2 and position 4 gives 2; an unchanged priority
     * returns early. The activity and the title checkbox are updated, a task moved to today gets
     * its values from before that move restored, and only then is it saved.
     */
    private SlidingTabLayout.SimplePageChangeListener priorityCardListener = new SlidingTabLayout.SimplePageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            if (mItem == null) return;
            position = position - 2; // get real priority from position in pager
            if (position == ((Task) mItem).getPriority()) return;
            ((Task) mItem).setPriority(position);
            mActivity.updateDetailViewItem(mItem, false);
            fillCheckboxAndTitle(mItem);
            if (((Task) mItem).isMovedToToday()) {
                ((Task) mItem).restoreValuesBeforeMoveToToday();
            }
            mItem.save(mActivity, 2, null);
        }
    };

    /**
     * One 300 ms transition that moves bounds and fades in together; both the expand toggle and
     * the card appearance use it.
     */
    private void initAnimations() {
        // Card Change Transition
        mTransitionChangeBorder = new TransitionSet()
                .setOrdering(TransitionSet.ORDERING_TOGETHER)
                .setDuration(300)
                .addTransition(new ChangeBounds())
                .addTransition(new Fade(Fade.IN));
    }

    /**
     * Replaces every subtask row from the task's in-memory list; old rows are removed even when
     * the list is null, and null or non-task items are ignored.
     */
    public void setSubtasks(BaseItem item) {
        if (item == null || !(item instanceof Task)) {
            return;
        }
        mItem = item;
        List<Task> subTasks = ((Task) mItem).getSubTasks();
        mSubtaskContainer.removeViews(0, mSubtaskContainer.getChildCount());
        if (subTasks == null) {
            return;
        }
        for (Task subTask : subTasks) {
            View subTaskView = mActivity.getLayoutInflater().inflate(R.layout.fragment_detail_subtask, mSubtaskContainer, false);
            fillSubtask(subTask, subTaskView);
            mSubtaskContainer.addView(subTaskView);
        }
    }

    /**
     * Bottom edge of the layout in window coordinates, e.g. a top at 200 px and a height of 800 px
     * give 1000.
     */
    public int getHeight() {
        int[] location = new int[2];

        mLayout.getLocationInWindow(location);
        return location[1] + mLayout.getHeight();
    }

    @SuppressLint("NewApi")
    private void fillSubtasks(BaseItem item) {
        if (!(item instanceof Task) || ((Task) item).getParentTaskId() != null) {
            mSubtaskContainer.setVisibility(View.GONE);
            mSubtaskContainer.removeAllViews();
            mSubtaskNewContainer.setVisibility(View.GONE);
            return;
        }
        Task task = (Task) item;
        ArrayList<Task> subTasks = task.getSubTasks(mActivity);
        mSubtaskContainer.setVisibility(View.VISIBLE);
        // Surplus rows are removed from the front of the container; the rest are refilled in order
        // below.
        mSubtaskContainer.removeViews(0, Math.max(mSubtaskContainer.getChildCount() - subTasks.size(), 0));

        // update existing views
        for (int i = 0 ; i < Math.min(mSubtaskContainer.getChildCount(), subTasks.size()); ++i) {
            fillSubtask(subTasks.get(i), mSubtaskContainer.getChildAt(i));
        }
        // add new views
        for (int i = Math.min(mSubtaskContainer.getChildCount(), subTasks.size()); i < subTasks.size(); ++i) {
            View subTaskView = mActivity.getLayoutInflater().inflate(R.layout.fragment_detail_subtask, mSubtaskContainer, false);
            if (mRightToLeftLayout) {
                // Only newly inflated rows get the right-to-left padding; reused rows already have
                // it.
                subTaskView.setPaddingRelative((int) mActivity.getResources().getDimension(R.dimen.detail_card_padding), 0, 0, 0);
            }
            fillSubtask(subTasks.get(i), subTaskView);

            mSubtaskContainer.addView(subTaskView);
        }

        mSubtaskNewContainer.setVisibility(View.VISIBLE);
        // The key listener is set again on every fill. Enter runs the same path as the add button;
        // a key press reaches the listener for both down and up, and the second call returns early
        // because the first one cleared the text.
        mSubtaskNewEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    onSubtaskAddClick(mSubtaskNewButton);
                    return true;
                }
                return false;
            }
        });
    }

    @OnClick(R.id.detail_subtask_new_button)
    void onSubtaskAddClick(View v) {
        if (mSubtaskNewEdit.getText().length() == 0) return;
        Task task = new Task();
        task.setParentTaskId(mItem.getItemId());
        task.setCollectionId(mItem.getCollectionId());
        task.setCollectionName(mItem.getCollectionName());
        task.setColor(mItem.getCollectionColor(), Settings.Themecolor.getTheme(mActivity) == 1);
        task.setTitle(mSubtaskNewEdit.getText().toString());
        task.setDtstart(Long.MAX_VALUE);
        task.setAllDay(true);
        task.setTimeZone("UTC");
        task.setLocation("");
        task.setDescription("");
        task.setExtraSubtask(true);
        boolean success = false;
        // insert sorted by title
        for (int i = 0; i< ((Task) mItem).getSubTasks().size(); i++) {
            if (((Task) mItem).getSubTasks().get(i).getTitle().compareToIgnoreCase(task.getTitle()) > 0) {
                ((Task) mItem).getSubTasks().add(i, task);
                success = true;
                break;
            }
        }
        if (!success) {
            ((Task) mItem).getSubTasks().add(task);
        }
        // The activity, the input and the rows are updated from the in-memory list before the new
        // task is saved.
        mActivity.updateDetailViewItem(mItem, false);
        mSubtaskNewEdit.setText("");
        fillSubtasks(mItem);
        task.save(mActivity, 0, null);
    }

    @SuppressLint("NewApi")
    private void fillSubtask(final Task subtask, View view) {
        final TaskCheckbox checkbox = (TaskCheckbox) view.findViewById(R.id.detail_event_subtask_checkbox);
        checkbox.setChecked(subtask.isStatus());
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Completed subtasks are counted before the status changes. Action 1 means the
                // last open subtask was checked, e.g. 3 subtasks with 2 done; action 2 means one
                // was unchecked while all were done, e.g. 3 of 3. Either one sets the parent to
                // the same status, but only while the activity has a detail fragment.
                List<Task> subtasks = ((Task) mItem).getSubTasks(mActivity);
                int tasksCount = subtasks.size();
                int completedCount = 0;
                for (Task task : subtasks) {
                    if (task.isStatus()) {
                        completedCount++;
                    }
                }
                boolean status = !subtask.isStatus();
                subtask.saveStatus(mActivity, status);
                checkbox.setChecked(status);
                int action = status && completedCount == (tasksCount - 1) ? 1 :
                        !status && completedCount == tasksCount ? 2 : 0;
                if (action > 0) {
                    Task parentTask = (Task) mItem;
                    DetailFragment detailFragment = mActivity.getDetailFragment();
                    if (detailFragment != null) {
                        parentTask.setStatus(status);
                        mItem = parentTask;
                        detailFragment.checkTask(parentTask, status);
                        if (mStateCheckbox != null) {
                            mStateCheckbox.setChecked(status);
                        }
                        // With hide-completed on, a parent task with a due date also makes the
                        // fragment switch mode by its new status.
                        if (DetailFragmentPageView.this.mDetailSettings.hideCompletedTasks && parentTask.hasDueDate()) {
                            detailFragment.switchMode(status);
                        }
                    }
                }
            }
        });
        checkbox.setPriority(subtask.getPriority());
        TextView name = (TextView) view.findViewById(R.id.detail_event_subtask_name);
        name.setText(subtask.getTitle());
        if (mRightToLeftLayout) {
            name.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showEvent(subtask, -1, true, false, -1);
            }
        });
    }

    private void fillTimes(BaseItem item) {
        // A single line is shown when the home time zone setting is on, the home zone differs from
        // the device zone at the item's begin, the item's zone has the same offset as the home
        // zone, and the item is timed. Otherwise a second line in the item's own zone appears when
        // that zone's offset differs from the device zone, e.g. an item at UTC+9 viewed on a UTC+1
        // device.
        if (item.getTimeZone() != null
                && Settings.Time.getUseHomeTimeZone(mActivity)
                && TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(mActivity)).getOffset(item.getBegin()) != TimeZone.getDefault().getOffset(item.getBegin())
                && TimeZone.getTimeZone(item.getTimeZone()).getOffset(item.getBegin()) == TimeZone.getTimeZone(Settings.Time.getHomeTimeZone(mActivity)).getOffset(item.getBegin())
                && !item.isAllDay()) {
            mTimeText.setText(DateTimeUtil.getTimeText(mActivity, item, false, false, true, -1, true, mDetailSettings.showOverdueToday, mDetailSettings.today));
            mTimeOriginalText.setVisibility(View.GONE);
        } else {
            boolean isBirthday = item instanceof Birthday;
            // A birthday's year is passed only when it has one; any other item passes -1.
            mTimeText.setText(DateTimeUtil.getTimeText(mActivity, item, false, true, true, isBirthday && ((Birthday) item).isWithYear() ? ((Birthday) item).year : -1, !isBirthday || !mShowCurrentAge, mDetailSettings.showOverdueToday, mDetailSettings.today));
            if (item.getTimeZone() != null
                    && TimeZone.getTimeZone(item.getTimeZone()).getOffset(item.getBegin()) != TimeZone.getDefault().getOffset(item.getBegin())
                    && !item.isAllDay()) {
                mTimeOriginalText.setVisibility(View.VISIBLE);
                mTimeOriginalText.setText(DateTimeUtil.getTimeText(mActivity, item, false, false, false, -1, true, false, -1));
            } else {
                mTimeOriginalText.setVisibility(View.GONE);
            }
        }

        // A rule without a start date gets one from dtstart, in the item's zone or the default
        // zone; tasks that repeat from their completion date get an extra text appended.
        if (!TextUtils.isEmpty(item.getRrule())) {
            EventRecurrence eventRecurrence = new EventRecurrence();
            eventRecurrence.parse(item.getRrule());
            if (eventRecurrence.startDate == null) {
                Time time;
                if (item.getTimeZone() != null) {
                    time = new Time(item.getTimeZone());
                } else {
                    time = new Time();
                }
                time.set(item.getDtstart());
                eventRecurrence.setStartDate(time);
            }
            String repeatText = EventRecurrenceFormatter.getRepeatString(mActivity, mActivity.getResources(), eventRecurrence, true, item.getTimeZone());
            if (item instanceof Task && ((Task) item).isUseCompletionDate()) {
                repeatText += " " + mActivity.getString(R.string.tasks_is_use_completion_date);
            }
            mTimeAdditionText.setText(repeatText);
            mTimeAdditionText.setVisibility(View.VISIBLE);
        } else {
            mTimeAdditionText.setVisibility(View.GONE);
        }
    }

    private void fillDescription(BaseItem item) {
        // A null or empty description hides text and expand button. Otherwise the text is cut to 5
        // lines when collapse is on and it is not expanded. After each layout the button shows
        // when expanded, when there are more than 5 lines, or when the last or second-to-last line
        // is ellipsized, and then the indicator is moved down.
        String description = item.getDescription();
        if (description == null || description.isEmpty()) {
            mExpandButton.setVisibility(View.GONE);
            mDescriptionText.setVisibility(View.GONE);
        } else {

            mExpandButton.setImageDrawable(mExpanded ? mCollapseIcon : mExpandIcon);

            mDescriptionText.setVisibility(View.VISIBLE);

            int maxLines = mEnableCollapse && !mExpanded ? 5 : 999;
            mDescriptionText.setMaxLines(maxLines);
            mDescriptionText.removeOnLayoutChangeListener(mDescriptionLayoutListener);
            mDescriptionLayoutListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    Layout layout = mDescriptionText.getLayout();
                    if (mEnableCollapse) {
                        if (mExpanded || layout.getLineCount() > 5) {
                            mExpandButton.setVisibility(View.VISIBLE);
                        } else if (layout.getLineCount() > 0 && layout.getEllipsisCount(layout.getLineCount() - 1) > 0) {
                            mExpandButton.setVisibility(View.VISIBLE);
                        } else if (layout.getLineCount() > 1 && layout.getEllipsisCount(layout.getLineCount() - 2) > 0) {
                            mExpandButton.setVisibility(View.VISIBLE);
                        } else {
                            mExpandButton.setVisibility(View.GONE);
                        }
                    } else {
                        mExpandButton.setVisibility(View.GONE);
                    }
                    moveIndicatorDown();
                }
            };
            mDescriptionText.addOnLayoutChangeListener(mDescriptionLayoutListener);
            // The listener is attached before setText, so it also sees the layout pass caused by
            // the new text.
            mDescriptionText.setText(Util.fromHtmlDescription(description, true, mDescriptionText.getPaint(), mActivity));
            mDescriptionText.setClickable(true);
            // Setting a movement method makes the TextView keep its text as a Spannable, which the
            // cast in updateLinks relies on.
            mDescriptionText.setMovementMethod(LinkMovementMethod.getInstance());

            // These actions wait in actionsForCard until fillViewInternal passes them to
            // updateIcons.
            actionsForCard.addAll(updateLinks(mDescriptionText, mActivity));
        }
    }

    @SuppressLint("NewApi")
    private void fillCheckboxAndTitle(BaseItem item) {
        if (!mLandscape) return;

        mTitleText.setText(item.getEventTitleOrNoTitle(mActivity));
        if (!(item instanceof Birthday)) {
            LinkifyCompat.addLinks(mTitleText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            updateLinks(mTitleText, mActivity);
        }
        int emoticonDrawableId = 0;
        if (mDetailSettings.showEmoticon && item instanceof Event) {
            emoticonDrawableId = ((Event) item).getEmoticon();
        } else if (item instanceof Task) {
            emoticonDrawableId = ((Task) item).getEmoticon();
        }
        if (emoticonDrawableId != 0) {
            Drawable emoticonDrawable = ContextCompat.getDrawable(mActivity, emoticonDrawableId);
            emoticonDrawable.setBounds(0, 0, mEmoticonSize, mEmoticonSize);
            mTitleText.setCompoundDrawablesRelative(emoticonDrawable, null, null, null);
            mTitleText.setCompoundDrawablePadding(mEmoticonPadding);
        } else {
            mTitleText.setCompoundDrawables(null, null, null, null);
        }

        if (item instanceof Task) {
            mStateCheckbox.setVisibility(View.VISIBLE);
            Task task = (Task) item;
            mStateCheckbox.setChecked(task.isStatus());
            mStateCheckbox.setPriority(task.getPriority());
        } else {
            mStateCheckbox.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.detail_expand_button)
    public void onDescriptionExpandClick(View v) {
        if (mExpandButton.getVisibility() != View.VISIBLE) {
            return;
        }
        mExpanded = !mExpanded;
        mDescriptionText.scrollTo(0,0); // scroll to top
        if (mScene == null) {
            mScene = new Scene(mLayout);
        }
        TransitionManager.go(mScene, mTransitionChangeBorder);
        fillDescription(mItem);
    }

    @Optional
    @OnClick(R.id.detail_state_checkbox)
    public void onTaskStateClick(View v) {
        boolean checked = !((Task) mItem).isStatus();
        DetailFragment detailFragment = mActivity.getDetailFragment();
        if (detailFragment != null) {
            mItem = detailFragment.onTaskStateChange((Task) mItem, checked);
        } else {
            ((Task) mItem).saveStatus(mActivity, checked);

            ArrayList<Task> subTasks = ((Task) mItem).getSubTasks();
            if (subTasks != null) {
                for (Task subTask : subTasks) {
                    subTask.setStatus(checked);
                }
            }
            // update sub task view
            for (int i = 0; i < mSubtaskContainer.getChildCount(); ++i) {
                TaskCheckbox subTaskCheckbox = (TaskCheckbox) mSubtaskContainer.getChildAt(i).findViewById(R.id.detail_event_subtask_checkbox);
                subTaskCheckbox.setChecked(checked);
            }
        }
    }

    /**
     * A location with a '.' and a ',' or ';' is tried as coordinates; what remains after removing
     * both parts decides whether links are added. E.g. "48.1, 11.5" leaves ", ", trimmed to one
     * character, so no links are added, actions stays null and updateIcons shows only the map
     * button.
     */
    private void fillLocationCard(BaseItem item) {
        if (!TextUtils.isEmpty(item.getLocation())) {
            mLocationCard.setVisibility(View.VISIBLE);

            mLocationText.setText(item.getLocation());
            String latLongString = null;
            if (item.getLocation().contains(".") && (item.getLocation().contains(",") || item.getLocation().contains(";"))) {
                String[] latLong = PlacesUtil.stringToLatLong(item.getLocation());
                if (latLong != null && latLong.length == 2) {
                    latLongString = item.getLocation().replace(latLong[0], "").replace(latLong[1], "");
                }
            }
            ArrayList<String> actions = null;
            if (latLongString == null || latLongString.trim().length() > 3) {
                LinkifyCompat.addLinks(mLocationText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                actions = updateLinks(mLocationText, mActivity);
            }
            // Location mode configures the map, dial, email and web buttons of the location card.
            updateIcons(actions, false);
        } else {
            mLocationCard.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.detail_location_map)
    public void showLocation(View v) {
        Intent mapsIntent = IntentUtil.getIntentMaps(mItem.getLocation());
        if (mapsIntent.resolveActivity(mActivity.getPackageManager()) != null) {
            mActivity.startActivity(mapsIntent);
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.install_map_application_hint), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Detaches the attendee card and clears activity and item; fillViewInternal and
     * moveIndicatorDown return early once mActivity is null.
     */
    void destroy() {
        if (mAttendeeCard != null) {
            mAttendeeCard.removeDetailViewListener();
        }
        mActivity = null;
        mItem = null;
    }

    /**
     * Text must already be Spannable. When the device can place calls, number-like runs get tel
     * spans, then all URL spans are walked in text order. A tel span followed by a conference
     * suffix is replaced by a clickable span over number and suffix, e.g. a number then ",,1234#"
     * followed by a space dials both parts and yields the action "tel:" plus number plus
     * ",,1234#". Returns action URLs in text order.
     */
    static ArrayList<String> updateLinks(final TextView textView, final Activity activity) {
        boolean canMakePhoneCalls = Util.canMakePhoneCalls(activity);
        Spannable text = (Spannable) textView.getText();
        // Captured before new spans are added, so detected numbers are only compared with links
        // that were already there.
        URLSpan[] existingSpans = text.getSpans(0, text.length(), URLSpan.class);
        if (canMakePhoneCalls) {
            Matcher matcher = PATTERN_SIMPLE_NUMBER.matcher(text.toString());
            while (matcher.find()) {
                int linkStart = matcher.start();
                int linkEnd = matcher.end();
                boolean hasLink = false;
                for (URLSpan span : existingSpans) {
                    int existingStart = text.getSpanStart(span);
                    int existingEnd = text.getSpanEnd(span);
                    // A detected number is skipped when an existing URL span starts or ends inside
                    // it, bounds inclusive, or encloses it, so numbers already linked by Linkify
                    // are not linked twice.
                    if ((existingEnd >= linkStart && existingEnd <= linkEnd)
                            || (existingStart >= linkStart && existingStart <= linkEnd)
                            || (existingStart <= linkStart && existingEnd >= linkEnd)) {
                        hasLink = true;
                        break;
                    }
                }
                if (!hasLink) {
                    // The span covers the original characters, while its URL holds the number as
                    // Util.normalizeNumber returns it.
                    String tel = text.toString().substring(matcher.start(), matcher.end());
                    tel = Util.normalizeNumber(tel);
                    URLSpan urlSpan = new URLSpan(TEL_PREFIX + tel);
                    text.setSpan(urlSpan, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        URLSpan[] sortedSpans = text.getSpans(0, text.length(), URLSpan.class);

        // The movement method is only added when this call created the first links; text that
        // already had spans keeps its existing setup.
        if (existingSpans.length == 0 && sortedSpans.length > 0) {
            Util.addLinkMovementMethod(textView);
        }

        // getSpans gives no ordering by position, so spans are sorted by start for the overlap
        // check below.
        Arrays.sort(sortedSpans, new Comparator<URLSpan>(){
            @Override
            public int compare(URLSpan span1, URLSpan span2) {
                return Integer.compare(text.getSpanStart(span1), text.getSpanStart(span2));
            }
        });

        ArrayList<String> actions = new ArrayList<>();
        int lastEnd = 0;
        for (final URLSpan span : new ArrayList<>(Arrays.asList(sortedSpans))) {
            final int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);

            // drop spans overlapping a conference number span
            if (spanStart < lastEnd) {
                text.removeSpan(span);
                continue;
            }

            final String spanUrl = span.getURL();
            if (spanUrl.contains(TEL_PREFIX) && canMakePhoneCalls) {

                // Everything after the span, cut at the first character that is not part of a dial
                // code.
                String textUntilSpaceOrEnd = text.toString().substring(spanEnd);

                Matcher matcher = PATTERN_END_OF_NUMBER.matcher(textUntilSpaceOrEnd);
                boolean found = matcher.find();

                // With no such character the whole rest of the text is the suffix, and lastEnd
                // below becomes the text length.
                int end = found ? matcher.start() : -1;
                if (end != -1) {
                    textUntilSpaceOrEnd = textUntilSpaceOrEnd.substring(0, end);
                }

                matcher = PATTERN_CONFERENCE_INFO.matcher(textUntilSpaceOrEnd);
                // An empty suffix never matches, since the pattern needs at least one separator
                // and one digit; such spans keep their plain URL.
                boolean containsConferenceInfo = matcher.matches();
                if (containsConferenceInfo) {
                    text.removeSpan(span);
                    // lastEnd is the position of the first character after the suffix, so any
                    // later span starting before it is dropped.
                    lastEnd = end != -1 ? spanEnd + end : text.length();
                    final String textUntilSpaceOrEndFinal = textUntilSpaceOrEnd;
                    ClickableSpan actionChooserSpan = new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // The click dials the tel URL with the suffix appended, not the URL of
                            // the removed span.
                            dialNumber(spanUrl.concat(textUntilSpaceOrEndFinal), activity);
                        }
                    };
                    text.setSpan(actionChooserSpan, spanStart, lastEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    actions.add(spanUrl.concat(textUntilSpaceOrEnd));
                } else {
                    actions.add(spanUrl);
                }
            } else {
                actions.add(spanUrl);
            }
        }
        return actions;
    }

    private static void dialNumber(String number, Activity activity) {
        // A ',' or ';' in the number marks a conference dial. Uri.encode escapes '#', ',' and ';'
        // in the tel URI, so a '#' is not read as a URI fragment.
        number = number.replace(TEL_PREFIX, "");
        boolean wantsConference = number.contains(",") || number.contains(";");
        // On one manufacturer a view intent with a custom scheme is tried first; if starting it
        // throws, a plain dial intent is used and the number is copied with a toast.
        if (Build.MANUFACTURER.contains("samsung")) {
            Intent dialIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel-action-no-chooser:" + number));
            try {
                activity.startActivity(dialIntent);
                if (wantsConference) {
                    copyNumberToClipboard(number, false, activity);
                }
            } catch (Exception e) {
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(TEL_PREFIX + Uri.encode(number))));
                if (wantsConference) {
                    copyNumberToClipboard(number, true, activity);
                }
            }
        } else {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(TEL_PREFIX + Uri.encode(number))));
            // On other devices the full number is copied to the clipboard, with a toast, unless
            // conferenceNumbersAreWorking reports otherwise.
            if (wantsConference && !conferenceNumbersAreWorking()) {
                copyNumberToClipboard(number, true, activity);
            }
        }
    }

    private static boolean conferenceNumbersAreWorking() {
        // && binds tighter than ||, so the API level 23 check applies only to the model test, not
        // to the two manufacturer tests.
        return Build.MANUFACTURER.contains("HTC")
                || Build.MANUFACTURER.contains("Sony")
                || Build.MODEL.contains("Nexus") && Build.VERSION.SDK_INT >= 23;
    }

    /**
     * The copy is skipped when no clipboard service is returned; the toast is shown only when
     * asked for.
     */
    private static void copyNumberToClipboard(String number, boolean showToast, Activity activity) {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            ClipData clip = ClipData.newPlainText(activity.getString(R.string.phone_number), number);
            clipboard.setPrimaryClip(clip);
        }
        if (showToast) {
            Toast.makeText(activity, activity.getString(R.string.number_copied_to_clipboard), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sorts action URLs into per-type lists without duplicates and sets bits: map 1, dial 2, email
     * 4, web 8, meeting 16. A tel action only sets the dial bit when longer than 9 characters,
     * i.e. more than 5 after the prefix, e.g. "tel:12345" is listed but sets no bit. When calls
     * are not possible, tel actions match no branch and are ignored.
     */
    private void updateIcons(ArrayList<String> actions, boolean showInDescription) {
        final int ACTION_DIAL = 2;
        final int ACTION_EMAIL = 4;
        final int ACTION_WEB = 8;
        final int ACTION_LYNC = 16;
        final int ACTION_MAP = 1;
        int actionBits = 0;
        ArrayList<String> telActions = new ArrayList<>();
        ArrayList<String> webActions = new ArrayList<>();
        ArrayList<String> mailActions = new ArrayList<>();
        ArrayList<String> lyncActions = new ArrayList<>();
        ArrayList<String> lyncActionsWithSl = new ArrayList<>();
        ArrayList<String> lyncSubActions = new ArrayList<>();

        boolean canMakePhoneCalls = Util.canMakePhoneCalls(mActivity);
        if (actions != null && actions.size() > 0) {
            for (String action : actions) {
                if (action.startsWith(TEL_PREFIX) && canMakePhoneCalls) {
                    if (!telActions.contains(action)) {
                        telActions.add(action);
                    }
                    if (action.length() > 9) {
                        actionBits = actionBits | ACTION_DIAL;
                    }
                    continue;
                }
                if (action.startsWith(MAILTO_PREFIX)) {
                    if (!mailActions.contains(action)) {
                        mailActions.add(action);
                    }
                    actionBits = actionBits | ACTION_EMAIL;
                    continue;
                }
                if (action.startsWith("http")) {
                    // don't show 'r.office.microsoft' links if there is a 'meet.lync.com' link
                    if (showInDescription && action.startsWith("https://meet.lync.com")) {
                        // Meeting links are kept once per URL part before '?'; those containing
                        // "sl=1" are also kept in a separate list.
                        int endIndex = action.indexOf("?");
                        String subAction = endIndex != -1 ? action.substring(0, endIndex) : action;
                        if (!lyncSubActions.contains(subAction)) {
                            lyncSubActions.add(subAction);
                            lyncActions.add(action);
                        }
                        if (action.contains("sl=1") && !lyncActionsWithSl.contains(action)) {
                            lyncActionsWithSl.add(action);
                        }
                        actionBits = actionBits | ACTION_LYNC;
                        continue;
                    }
                    // The meeting bit is tested while reading, so links under the second host are
                    // only dropped when a meeting link came earlier in the list.
                    if (showInDescription && (actionBits & ACTION_LYNC) != 0 && action.startsWith("http://r.office.microsoft.com")) {
                        continue;
                    }
                    if (!webActions.contains(action)) {
                        webActions.add(action);
                    }
                    actionBits = actionBits | ACTION_WEB;
                }
            }
        }
        // Fixed width given to location buttons whenever more than one of them is shown.
        int width = Math.round(mActivity.getResources().getDimension(R.dimen.detail_map_button_height));

        if (!showInDescription) {
            // Every clickable span's text and any "tel:" is stripped from the location; if nothing
            // or only punctuation remains, the map button is hidden. E.g. "Main St 5, " plus a
            // linked number leaves "Main St 5, ", so the map bit is set; with no actions at all
            // the map bit is always set.
            if (actionBits != 0) {
                // check if any address text remains besides the links
                Spannable spannable = (Spannable) mLocationText.getText();
                ClickableSpan[] spans = spannable.getSpans(0, mLocationText.length(), ClickableSpan.class);
                String originalText = spannable.toString();
                String text = originalText;
                for (ClickableSpan span : spans) {
                    int start = spannable.getSpanStart(span);
                    int end = spannable.getSpanEnd(span);
                    if (start == -1 || end == -1) {
                        continue;
                    }
                    text = text.replace(originalText.substring(start, end), "");
                }
                text = text.replaceAll(TEL_PREFIX, "");
                Matcher matcher = PATTERN_NO_ADDRESS.matcher(text);
                if (text.length() == 0 || matcher.matches()) {
                    mLocationMapButton.setVisibility(View.GONE);
                } else {
                    actionBits = actionBits | ACTION_MAP;
                }
            } else {
                actionBits = actionBits | ACTION_MAP;
            }
            if ((actionBits & ACTION_MAP) != 0) {
                mLocationMapButton.setVisibility(View.VISIBLE);
                // Any bit above 1 means another button shares the row, so the map button gets the
                // fixed width.
                if (actionBits > ACTION_MAP) {
                    mLocationMapButton.getLayoutParams().width = width;
                }
            }
        }
        initButton(telActions, ACTION_DIAL, actionBits, width, showInDescription);
        initButton(mailActions, ACTION_EMAIL, actionBits, width, showInDescription);
        // The web button is configured unless map, dial and email are all set, or dial, email and
        // meeting are all set; e.g. bits 1+2+4=7 skip it.
        if ((actionBits & (ACTION_MAP + ACTION_DIAL + ACTION_EMAIL)) != (ACTION_MAP + ACTION_DIAL + ACTION_EMAIL)
              && (actionBits & (ACTION_DIAL + ACTION_EMAIL + ACTION_LYNC)) != (ACTION_DIAL + ACTION_EMAIL + ACTION_LYNC)) {
            initButton(webActions, ACTION_WEB, actionBits, width, showInDescription);
        }
        if (showInDescription) {
            // When the check in Util reports the meeting app as installed, all meeting links are
            // offered; otherwise the "sl=1" links are preferred when any exist.
            boolean lyncMeeting = lyncActions.size() > 0;
            if (lyncMeeting && Util.isSkypeForBusinessInstalled(mActivity)) {
                lyncMeeting = false;
            }
            initButton(lyncMeeting && lyncActionsWithSl.size() != 0 ? lyncActionsWithSl : lyncActions, ACTION_LYNC, actionBits, width, true);
            // Divider 1 separates the meeting button from any other, divider 2 follows dial when
            // email or web is present, and divider 3 sits between email and web; the card hides
            // when none of the four description bits is set.
            if ((actionBits & ACTION_LYNC) != 0 && (actionBits & (ACTION_DIAL + ACTION_EMAIL + ACTION_WEB)) != 0) {
                mDescriptionActionsDivider1.setVisibility(View.VISIBLE);
            } else {
                mDescriptionActionsDivider1.setVisibility(View.GONE);
            }
            if ((actionBits & ACTION_DIAL) != 0 && (actionBits & (ACTION_EMAIL + ACTION_WEB)) != 0) {
                mDescriptionActionsDivider2.setVisibility(View.VISIBLE);
            } else {
                mDescriptionActionsDivider2.setVisibility(View.GONE);
            }
            if ((actionBits & ACTION_EMAIL) != 0 && (actionBits & ACTION_WEB) != 0) {
                mDescriptionActionsDivider3.setVisibility(View.VISIBLE);
            } else {
                mDescriptionActionsDivider3.setVisibility(View.GONE);
            }
            if ((actionBits & (ACTION_DIAL + ACTION_EMAIL + ACTION_LYNC + ACTION_WEB)) == 0) {
                mDescriptionActionsCard.setVisibility(View.GONE);
            } else {
                mDescriptionActionsCard.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * actionBit uses the bit values from updateIcons: 2 dials, 4 opens an email chooser with the
     * mailto prefix removed, 8 views the URL in a new task, and 16 opens a meeting link, wrapped
     * in the app's join scheme when the app is installed. Any other value does nothing.
     */
    static void executeAction(String action, int actionBit, Activity activity) {
        switch (actionBit) {
            case 2:
                dialNumber(action, activity);
                break;
            case 4:
                final Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {action.replaceFirst(MAILTO_PREFIX, "")});
                i.setType("plain/text");
                activity.startActivity(Intent.createChooser(i, activity.getString(R.string.email)));
                break;
            case 8:
                final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(webIntent);
                break;
            case 16:
                if (Util.isSkypeForBusinessInstalled(activity)) {
                    action = "lync://confjoin?url=" + Uri.encode(action);
                }
                final Intent lyncIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(action));
                lyncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(lyncIntent);
                break;
        }
    }

    /**
     * When the bit is set, picks the description or location button, the meeting button always
     * being in the description. The long label is used only in the description when this is the
     * only bit, e.g. bits 2 alone give the long dial label and bits 6 the short one. In location
     * mode a button gets the fixed width when any other bit is set.
     */
    private void initButton(final ArrayList<String> actions, final int buttonType, int actionBits, int width, boolean showInDescription) {
        View button = null;
        if ((actionBits & buttonType) == buttonType) {
            switch (buttonType) {
                case 2:
                    button = showInDescription ? mDescriptionDialButton : mLocationDialButton;
                    if (!showInDescription || actionBits != buttonType) {
                        mDescriptionDialButton.setText(R.string.dial_short);
                    } else {
                        mDescriptionDialButton.setText(R.string.dial_number);
                    }
                    break;
                case 4:
                    button = showInDescription ? mDescriptionEmailButton : mLocationEmailButton;
                    if (!showInDescription || actionBits != buttonType) {
                        mDescriptionEmailButton.setText(R.string.email);
                    } else {
                        mDescriptionEmailButton.setText(R.string.send_email);
                    }
                    break;
                case 8:
                    button = showInDescription ? mDescriptionWebButton : mLocationWebButton;
                    if (!showInDescription || actionBits != buttonType) {
                        mDescriptionWebButton.setText(R.string.web_short);
                    } else {
                        mDescriptionWebButton.setText(R.string.open_website);
                    }
                    break;
                case 16:
                    button = mDescriptionSkypeButton;
                    if (!showInDescription || actionBits != buttonType) {
                        mDescriptionSkypeButton.setText(R.string.skype_short);
                    } else {
                        mDescriptionSkypeButton.setText(R.string.skype_meeting);
                    }
                    break;
            }
            if (button != null) {
                button.setVisibility(View.VISIBLE);

                if (!showInDescription) {
                    if (actionBits > buttonType) {
                        button.getLayoutParams().width = width;
                    }
                }
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // One action runs directly; several open a list picker with the button
                        // type as tag, e.g. "4" for email. For dialling, numbers of 5 characters
                        // or fewer after the prefix are left out, and if only one remains it is
                        // dialled at once.
                        if (actions.size() == 1) {
                            executeAction(actions.get(0), buttonType, mActivity);
                        } else {
                            String title = null;
                            List<String> items = new ArrayList<>();
                            switch (buttonType) {
                                case 2:
                                    title = mActivity.getString(R.string.dial_number);
                                    for (int i = 0; i < actions.size(); ++i) {
                                        if (actions.get(i).length() > 9) {
                                            items.add(actions.get(i).replaceFirst(TEL_PREFIX, ""));
                                        }
                                    }
                                    if (items.size() == 1) {
                                        executeAction(items.get(0), buttonType, mActivity);
                                        return;
                                    }
                                    break;
                                case 4:
                                    title = mActivity.getString(R.string.send_email);
                                    for (int i = 0; i < actions.size(); ++i) {
                                        items.add(actions.get(i).replaceFirst(MAILTO_PREFIX, ""));
                                    }
                                    break;
                                case 8:
                                    title = mActivity.getString(R.string.open_website);
                                    items.addAll(actions);
                                    break;
                                case 16:
                                    title = mActivity.getString(R.string.skype_meeting);
                                    items.addAll(actions);
                                    break;
                            }
                            Bundle args = ListPickerDialogFragment.createBundle(title, items.toArray(new String[items.size()]));
                            DialogActivity.open(mFragment, 33, ListPickerDialogFragment.class, args, String.valueOf(buttonType));
                        }
                    }
                });
            }
        } else {
            // Without its bit, the button of this type is hidden.
            switch (buttonType) {
                case 2:
                    button = showInDescription ? mDescriptionDialButton : mLocationDialButton;
                    break;
                case 4:
                    button = showInDescription ? mDescriptionEmailButton : mLocationEmailButton;
                    break;
                case 8:
                    button = showInDescription ? mDescriptionWebButton : mLocationWebButton;
                    break;
                case 16:
                    button = mDescriptionSkypeButton;
                    break;
            }
            if (button != null) {
                button.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDetailViewChanged() {
        moveIndicatorDown();
    }

    @Override
    public void onViewVisible(View view) {
        if (!mIsStartPage) {
            return;
        }
        boolean animate = false;
        if (!mAnimatedViews.contains(view.hashCode())) {
            animate = true;
            mAnimatedViews.add(view.hashCode());
        }
        if (animate) {
            if (mSceneCards == null) {
                mSceneCards = new Scene(mLayout);
            }
            TransitionManager.go(mSceneCards, mTransitionChangeBorder);
        }
    }

    @Override
    public void onSelfAttendeeStatusChanged(Event event) {
        if (mDetailSettings.hideDeclinedEvents) {
            boolean hide = event.getSelfAttendeeStatus() == 2;
            DetailFragment detailFragment = mActivity.getDetailFragment();
            if (detailFragment != null) {
                detailFragment.switchMode(hide);
            }
        }
    }

    /**
     * Forwards to the detail fragment; does nothing after destroy or when the activity has no
     * detail fragment.
     */
    private void moveIndicatorDown() {
        if (mActivity == null) {
            return;
        }
        DetailFragment detailFragment = mActivity.getDetailFragment();
        if (detailFragment != null) {
            detailFragment.moveIndicatorDown();
        }
    }
}
