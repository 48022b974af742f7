/*
 * Lists an item's reminders in a card with an add button, allowing up to five. setItem, given a
 * fragment or an activity, loads the reminders through the content resolver and builds one row per
 * reminder. Adding opens ReminderDialogFragment with request code 1123, and the host must forward
 * results to onActivityResult_2, which also accepts 1124 for edited reminders. In edit screen
 * mode, changes stay in memory and removals are collected in the list given to
 * setDeletedReminders, so that list must be set first. Otherwise each add, edit and removal is
 * written at once.
 */
package com.welmerel.bizcal.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.TaskReminder;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ReminderDialogFragment;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.List;

public class ReminderCard extends LinearLayout {
    @BindView(R.id.reminder_card_container)
    LinearLayout mContainer;
    @BindView(R.id.reminder_card_headline)
    TextView mHeadline;
    @BindView(R.id.reminder_card_add)
    TextView mAddButton;
    @BindView(R.id.reminder_card_divider)
    View mDivider;
    @BindView(R.id.reminder_card_disabled)
    IconTextView mTextViewDisabled;
    @BindView(R.id.reminder_cardview)
    CardView mCardView;
    /**
     * Only one host is expected. When both are set, the fragment wins when opening the dialog.
     */
    Activity mActivity;
    Fragment mFragment;
    BaseItem mEvent;
    /**
     * Rows in mContainer are kept in the same order as this list, and removedReminder relies on
     * that pairing.
     */
    List<BaseReminder> mEventReminders;
    boolean mEditScreenMode;
    private ArrayList<BaseReminder> mDeletedReminders;

    public ReminderCard(Context context) {
        super(context);
        init(context);
    }

    public ReminderCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.comp_reminder_card, this, true);
        ButterKnife.bind(this);
    }

    public void setItem(Fragment fragment, BaseItem event, boolean editScreenMode) {
        mFragment = fragment;
        setItem(event, editScreenMode);
    }

    public void setItem(Activity activity, BaseItem event, boolean editScreenMode) {
        mActivity = activity;
        setItem(event, editScreenMode);
    }

    private void setItem(BaseItem event, boolean editScreenMode) {
        mEvent = event;
        // Reminders are queried again on every setItem call.
        mEventReminders = event.getReminders(getContext().getContentResolver());
        mEditScreenMode = editScreenMode;
        updateVisibilities();
        updateReminderItems();
    }

    /**
     * Disabling hides the card, shows the disabled text and removes every reminder through
     * removedReminder. In edit mode they are queued as deleted, otherwise they are deleted from
     * storage. The loop ends because each call removes index 0 from the list. Enabling does not
     * bring them back.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mAddButton.setEnabled(enabled);
        if (!enabled) {
            mCardView.setVisibility(GONE);
            mTextViewDisabled.setVisibility(VISIBLE);
            while (mEventReminders.size() > 0) {
                removedReminder((ReminderCardItem) mContainer.getChildAt(0), mEventReminders.get(0));
            }
        } else {
            mCardView.setVisibility(VISIBLE);
            mTextViewDisabled.setVisibility(GONE);
        }
    }

    public ArrayList<BaseReminder> getDeletedReminders() {
        return mDeletedReminders;
    }

    public void setDeletedReminders(ArrayList<BaseReminder> deletedReminders) {
        this.mDeletedReminders = deletedReminders;
    }

    /**
     * Adding is allowed for modifiable items or birthdays with fewer than five reminders. Example:
     * a modifiable event with 5 reminders shows its headline and rows but hides the divider and
     * the add button. The whole card is hidden only when there are no reminders and none can be
     * added.
     */
    private void updateVisibilities() {
        int reminderCount = mEventReminders.size();
        boolean hasReminders = reminderCount > 0;
        boolean canAddReminder = ((mEvent.isCanModify() || mEvent instanceof Birthday) && reminderCount < 5);
        setVisibility(hasReminders || canAddReminder ? VISIBLE : GONE);
        mHeadline.setVisibility(hasReminders ? VISIBLE : GONE);
        mContainer.setVisibility(hasReminders ? VISIBLE : GONE);
        mDivider.setVisibility((hasReminders && canAddReminder) ? VISIBLE : GONE);
        mAddButton.setVisibility(canAddReminder ? VISIBLE : GONE);
    }

    /**
     * Reuses existing rows by index, creates any that are missing, then drops the extras. Example:
     * 3 rows and 2 reminders give removeViews(2, 1).
     */
    private void updateReminderItems() {
        int remindersCount = mEventReminders.size();
        for (int i = 0; i < remindersCount; i++) {
            ReminderCardItem reminderCardItem;
            if (i < mContainer.getChildCount()) {
                reminderCardItem = (ReminderCardItem) mContainer.getChildAt(i);
            } else {
                reminderCardItem = new ReminderCardItem(getContext(), mEvent);
                mContainer.addView(reminderCardItem, i);
            }
            BaseReminder reminder = mEventReminders.get(i);
            if (reminder.getItemId() == null) {
                reminder.setReminderId(String.valueOf(i));
            }
            try {
                // In edit mode, reminders with no id or a negative numeric id get a temporary id
                // of -1000 minus their index. Index 2 gets -1002, so ids are distinct within one
                // pass.
                if (mEditScreenMode && (reminder.getReminderId() == null || Long.parseLong(reminder.getReminderId()) < 0)) {
                    reminder.setReminderId(String.valueOf((-i) - 1000));
                }
            } catch (NumberFormatException e) {
                // non-numeric reminder ids are kept as they are
            }
            reminderCardItem.setEventReminder(this, reminder);
        }
        // remove remaining reminder items
        mContainer.removeViews(remindersCount, mContainer.getChildCount() - remindersCount);
    }

    /**
     * Called by rows and by setEnabled. It also keeps the item's has-reminders flag in step with
     * the list.
     */
    public void removedReminder(ReminderCardItem reminderCardItem, BaseReminder reminder) {
        mEventReminders.remove(reminder);
        mEvent.setHasReminders(mEventReminders.size() > 0);
        mContainer.removeView(reminderCardItem);
        updateVisibilities();
        if (mEditScreenMode) {
            mDeletedReminders.add(reminder);
        } else {
            reminder.delete(getContext());
        }
    }

    /**
     * The reminder type follows the item class: Event, then Task, and anything else is treated as
     * a birthday. Its default minutes come from the matching setting. A null reminder id marks it
     * as new.
     */
    @OnClick
    public void onAddClick(View view) {
        BaseReminder reminder;
        if (mEvent instanceof Event) {
            reminder = new EventReminder();
            reminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeEvents(getContext()));
        } else if (mEvent instanceof Task) {
            reminder = new TaskReminder();
            reminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeTasks(getContext()));
        } else {
            reminder = new BirthdayReminder();
            reminder.setMinutes(Settings.EventDefaults.getStandardReminderTimeBirthdays(getContext()));
        }

        reminder.setReminderId(null);
        reminder.setItemId(mEvent.getItemId());
        reminder.setMethod(1);  // popup/notification

        // The second flag is true only for items from a "com.google" account that are not tasks.
        Bundle bundle = ReminderDialogFragment.createBundle(reminder, mEvent.getAccountType() != null && mEvent.getAccountType().equals("com.google") && !(mEvent instanceof Task), mEvent.isAllDay());
        if (mFragment != null) {
            DialogActivity.open(mFragment, 1123, ReminderDialogFragment.class, bundle);
        } else {
            DialogActivity.open(mActivity, 1123, ReminderDialogFragment.class, bundle);
        }
    }

    /**
     * Returns true for request codes 1123 and 1124 even when the result was cancelled, and false
     * for any other code.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1123) {
            if (resultCode == Activity.RESULT_OK) {
                // The dialog returns the reminder as JSON in the "reminder" extra.
                BaseReminder reminder = Util.getGson().fromJson(data.getStringExtra("reminder"), BaseReminder.class);
                mEventReminders.add(reminder);
                AutoTransition transition = new AutoTransition();
                transition.setDuration(225);
                // The transition starts before the views change, so the new row and visibility
                // changes animate over 225 ms.
                TransitionManager.beginDelayedTransition(mCardView, transition);
                updateVisibilities();
                updateReminderItems();
                if (!mEditScreenMode) {
                    reminder.save(getContext());
                }
            }
            return true;
        } else if (requestCode == 1124) {
            if (resultCode == Activity.RESULT_OK) {
                BaseReminder reminder = Util.getGson().fromJson(data.getStringExtra("reminder"), BaseReminder.class);
                // The edited reminder is found with indexOf, so matching follows BaseReminder's
                // equals.
                int position = mEventReminders.indexOf(reminder);
                mEventReminders.set(position, reminder);
                updateVisibilities();
                updateReminderItems();
                // Status and snooze are reset after the rows are refreshed but before saving, so
                // the stored copy has both at zero.
                if (reminder instanceof TaskReminder) {
                    TaskReminder taskReminder = (TaskReminder) reminder;
                    taskReminder.setStatus(0);
                    taskReminder.setSnoozedMinutes(0);
                }
                if (!mEditScreenMode) {
                    reminder.save(getContext());
                }
            }
            return true;
        }
        return false;
    }
}
