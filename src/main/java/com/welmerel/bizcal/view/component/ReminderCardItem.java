/*
 * Shows one reminder inside a ReminderCard as a tappable time label with a bell or mail icon and
 * an optional remove button. The constructor inflates the row layout and binds its views, and
 * setEventReminder must then be called before any click, because both click handlers read the card
 * and reminder it stores. Tapping the label opens a ReminderDialogFragment for that reminder.
 * Tapping remove animates the card's root view and hands the reminder back to the card through
 * removedReminder.
 */
package com.welmerel.bizcal.view.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.ReminderDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.SpinnerButton;
import com.dftsoft.fopz.app.R;

public class ReminderCardItem extends LinearLayout {

	/**
	 * Theme-tinted icons, loaded once per row in the constructor and picked per reminder in
	 * setEventReminder.
	 */
	private Drawable mBellIcon;
	private Drawable mMailIcon;

	@BindView(R.id.reminder_card_item_text) SpinnerButton mText;
	@BindView(R.id.reminder_card_item_remove) ImageButton mRemoveButton;

	private ReminderCard mReminderCard;
	private BaseReminder mReminder;
	/**
	 * Event passed to the constructor; it is only used for the Birthday check, while the other
	 * decisions read the card's own event.
	 */
	private BaseItem mEvent;


	public ReminderCardItem(Context context, BaseItem event) {
        super(context);
		// Views must be inflated and bound before any setter touches mText or mRemoveButton.
		init();

		mBellIcon = Util.getThemeDrawable(context, context.getResources().getDrawable(R.drawable.ic_notifications_18dp));
		mMailIcon = Util.getThemeDrawable(context, context.getResources().getDrawable(R.drawable.ic_mail_18dp));

		mEvent = event;
    }

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.comp_reminder_card_item, this, true);
		ButterKnife.bind(this);
	}

	public void setEventReminder(ReminderCard reminderCard, BaseReminder reminder) {
		mReminderCard = reminderCard;
		mReminder = reminder;

		// A Birthday row stays editable even when the card's event does not allow changes, so its
		// label stays enabled and its remove button stays visible.
		boolean reminderCanBeModified = mReminderCard.mEvent.isCanModify() || (mEvent instanceof Birthday);
		// Birthday reminders and reminders on events using all-day reminders format their minutes
		// with a separate formatter from timed reminders.
		if(mReminder instanceof BirthdayReminder || EventUtil.useAllDayReminders(mReminderCard.mEvent.isAllDay())) {
			mText.setText(DateTimeUtil.formatBirthdayAndAllDayReminderTime(getContext(), mReminder.getMinutes()));
		} else {
			mText.setText(DateTimeUtil.formatMinutes(getContext(), mReminder.getMinutes(), false));
		}

		mText.setEnabled(reminderCanBeModified);

		// method 2 is a mail reminder
		Drawable icon = (mReminder.getMethod() == 2) ? mMailIcon : mBellIcon;
		mText.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null);

		mRemoveButton.setVisibility(reminderCanBeModified ? View.VISIBLE : View.GONE);
	}


	@OnClick(R.id.reminder_card_item_text)
	public void onTextClick(View v) {

		// The null check comes first, so equals is never called on a missing account type; tasks
		// count as non-Google even on a Google account.
		boolean isCalendarGoogleEvent = mReminderCard.mEvent.getAccountType() != null && mReminderCard.mEvent.getAccountType().equals("com.google") && !(mReminderCard.mEvent instanceof Task);

		Bundle extras = ReminderDialogFragment.createBundle(mReminder, isCalendarGoogleEvent, mReminderCard.mEvent.isAllDay());

		// The dialog is opened through the card's fragment when one is set, otherwise through its
		// activity.
		if(mReminderCard.mFragment != null) {
			DialogActivity.open(mReminderCard.mFragment, 1124, ReminderDialogFragment.class, extras);
		} else {
			DialogActivity.open(mReminderCard.mActivity, 1124, ReminderDialogFragment.class, extras);
		}
	}

	@OnClick(R.id.reminder_card_item_remove)
	public void onRemoveClick(View v) {
		// Animate the layout change caused by removing this reminder
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mReminderCard.getRootView() != null && mReminderCard.getRootView() instanceof ViewGroup) {
			AutoTransition autoTransition = new AutoTransition();
			autoTransition.setDuration(225);
			TransitionManager.beginDelayedTransition((ViewGroup)mReminderCard.getRootView(), autoTransition);
		}

		mReminderCard.removedReminder(this, mReminder);
	}
}
