/*
 * Shows a reminder editor for a template, where the reminders travel as one compact string such as
 * "10,30e". getContentView picks the string and flags from the arguments, or from saved state when
 * present, builds a throwaway Event or Task around the decoded reminders and binds it to a
 * ReminderCard, which then edits that item's reminder list. finish encodes the current list back
 * into a string and returns it with RESULT_OK under "reminder". onSaveInstanceState writes the
 * same three keys that createBundle uses, so a recreated dialog rebuilds the same item.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventReminder;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.view.component.ReminderCard;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

public class TemplateEditReminderDialogFragment extends BaseDialogFragment {

    /**
     * Holds the reminders the card edits; it is never saved itself, only encoded by finish and
     * onSaveInstanceState.
     */
    private BaseItem mItem;
    private ReminderCard mReminderCard;

    /**
     * These keys must match the ones read in getContentView and written in onSaveInstanceState.
     */
    public static Bundle createBundle(String reminders, boolean isEventTemplate, boolean isAllDay) {
        Bundle bundle = new Bundle();
        bundle.putString("reminder", reminders);
        bundle.putBoolean("event_template", isEventTemplate);
        bundle.putBoolean("isallday", isAllDay);
        return bundle;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_template_edit_reminder, container, false);

        // Get arguments
        String reminders = getArguments().getString("reminder", null);
        // A missing flag falls back to an Event template and a non-all-day item.
        boolean eventTemplate = getArguments().getBoolean("event_template", true);
        boolean isAllday = getArguments().getBoolean("isallday", false);

        // Get saved arguments
        if (savedInstanceState != null) {
            // Saved values take precedence so edits survive recreation; the argument values act
            // only as defaults for missing keys.
            reminders = savedInstanceState.getString("reminder", reminders);
            eventTemplate = savedInstanceState.getBoolean("event_template", eventTemplate);
            isAllday = savedInstanceState.getBoolean("isallday", isAllday);
        }

        if (eventTemplate) {
            mItem = new Event();
        } else {
            mItem = new Task();
        }

        mItem.setAllDay(isAllday);
        mItem.setReminders(stringToReminders(reminders));
        mItem.setAccountType("com.google");
        mItem.setCanModify(true);

        mReminderCard = (ReminderCard) v.findViewById(R.id.template_reminder_card);
        // The card must receive the item only after its reminders and flags are set above.
        mReminderCard.setItem(this, mItem, true);
        mReminderCard.setDeletedReminders(new ArrayList<BaseReminder>());

        CardView cv = (CardView) mReminderCard.findViewById(R.id.reminder_cardview);
        cv.setBackground(null);

        return v;
    }


    /**
     * Decodes the template format: entries split on ";" if the text contains one, otherwise on
     * ","; each entry is a minute count with an optional trailing "e". Example: "10,30e" gives two
     * reminders, 10 minutes with method 1 and 30 minutes with method 2. A null string gives an
     * empty list.
     */
    public static ArrayList<BaseReminder> stringToReminders(String reminders) {
        ArrayList<BaseReminder> rems = new ArrayList<>();
        String[] tmp;

        if (reminders == null) {
            return rems;
        }

        // A string that mixes separators is split on ";" only, so "10;20,30" yields the entry
        // "20,30", which parseInt rejects.
        if (reminders.contains(";")) {
            tmp = reminders.split(";");
        } else {
            tmp = reminders.split(",");
        }

        for (String rem : tmp) {
            // Empty entries, as in "10,,30" or an empty string, produce no reminder.
            if (rem.isEmpty()) {
                continue;
            }

            EventReminder er = new EventReminder();
            er.setReminderId(null);

            // a trailing "e" marks method 2, everything else uses method 1
            if (rem.endsWith("e")) {
                rem = rem.substring(0, rem.length() - 1);
                er.setMethod(2);
            } else {
                er.setMethod(1);
            }

            // Throws NumberFormatException for text that is not a whole number in int range once
            // any "e" is stripped.
            er.setMinutes(Integer.parseInt(rem));

            rems.add(er);
        }

        return rems;
    }


    /**
     * Inverse of stringToReminders, always using "," as separator: reminders (10, method 1) and
     * (30, method 2) give "10,30e"; an empty list gives "".
     */
    public static String remindersToString(ArrayList<BaseReminder> reminders) {
        StringBuilder reminderString = new StringBuilder();

        for (BaseReminder rem : reminders) {
            reminderString.append(rem.getMinutes());

            if (rem.getMethod() == 2) {
                reminderString.append("e");
            }

            reminderString.append(",");
        }

        // Drops the trailing comma added after the last entry.
        if (reminderString.length() > 0) {
            return reminderString.substring(0, reminderString.length() - 1);
        } else {
            return "";
        }
    }

    public static String remindersToString(BaseItem mItem) {
        return remindersToString(mItem.getReminders());
    }


    @Override
    public String getTitle(Resources res) {
        return getString(R.string.reminder);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A Cancel button is offered only when this dialog is the activity's start fragment;
        // otherwise only OK is shown.
        if (mActivity.getStartFragment().equals(getTag())) {
            setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callFinish();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("reminder", remindersToString(mItem));
        outState.putBoolean("event_template", mItem instanceof Event);
        outState.putBoolean("isallday", mItem.isAllDay());
    }

    @Override
    public void callFinish() {
        // Cancelling cancels the whole activity only when this dialog started it; when reached
        // from another fragment, it still returns the edited reminders with RESULT_OK.
        if (mActivity.getStartFragment().equals(getTag())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish();
        }
    }

    public void finish() {
        // Build return intent
        Intent intent = new Intent();
        intent.putExtra("reminder", remindersToString(mItem));
        mActivity.finish(Activity.RESULT_OK, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The reminder card gets first chance at the result; when it reports handling it, the base
        // class is skipped.
        if (mReminderCard.onActivityResult_2(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
