/*
 * Edits a comma-separated string of attendee emails for a template. It wraps the emails in a
 * temporary Event that AttendeeCard edits, then returns them joined the same way. The string comes
 * from the "attendees" argument, or from saved state after recreation, and goes back in an
 * "attendees" result extra through finish. Cancel is offered only when this fragment is the
 * activity's start fragment; otherwise callFinish keeps the edits just like OK.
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

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.view.component.AttendeeCard;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

public class TemplateEditAttendeesDialogFragment extends BaseDialogFragment {

    private AttendeeCard mAttendeeCard;
    private Event mItem;

    /**
     * attendees may be null, which starts the card with no attendees.
     */
    public static Bundle createBundle(String attendees) {
        Bundle b = new Bundle();
        b.putString("attendees", attendees);
        return b;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_template_edit_attendees, container, false);

        // Arguments must be set, since getArguments is dereferenced directly.
        String attendeeEmails = getArguments().getString("attendees", null);

        if (savedInstanceState != null) {
            // Saved state wins, falling back to the argument value.
            attendeeEmails = savedInstanceState.getString("attendees", attendeeEmails);
        }

        mItem = new Event();
        ArrayList<EventAttendee> attendees = new ArrayList<>();
        if (attendeeEmails != null) {
            String[] splitFilter = attendeeEmails.split(",");
            for (String email : splitFilter) {
                if (!email.isEmpty()) {
                    EventAttendee a = new EventAttendee();
                    // Each parsed attendee gets id -1, its email as its name, and the same fixed
                    // relationship, type and status codes.
                    a.setAttendeeId(-1);
                    a.setName(email);
                    a.setEmail(email);
                    a.setRelationship(1);
                    a.setType(0);
                    a.setStatus(3);

                    attendees.add(a);
                }
            }
        }
        mItem.setAttendees(attendees);
        // The Event gets a Google account type, a fixed account name and modify and invite rights
        // before AttendeeCard receives it as the item to edit.
        mItem.setAccountType("com.google");
        mItem.setAccountName("template");
        mItem.setCanModify(true);
        mItem.setCanInvite(true);

        mAttendeeCard = (AttendeeCard) rootView.findViewById(R.id.template_attend_card_card);
        mAttendeeCard.setEventEdit(this, mItem);

        // Starts with an empty deleted-attendee list.
        mAttendeeCard.setDeletedAttendees(new ArrayList<EventAttendee>());
        CardView cardView = (CardView) mAttendeeCard.findViewById(R.id.attendee_cardview);
        // Removes the card's own background inside the dialog.
        cardView.setBackground(null);

        return rootView;
    }

    private String attendeesToString() {
        StringBuilder finalString = new StringBuilder();
        for (EventAttendee attendee : mItem.getAttendees()) {
            finalString.append(attendee.getEmail());
            finalString.append(",");
        }

        if (finalString.length() > 0) {
            finalString.replace(finalString.length()-1, finalString.length(), "");
            return finalString.toString();
        }

        return "";
    }

    @Override
    public String getTitle(Resources resources) {
        return getString(R.string.attendees);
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
        // The tag must match the activity's start fragment for Cancel to appear.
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
        outState.putString("attendees", attendeesToString());
    }

    @Override
    public void callFinish() {
        // Only the start fragment cancels. A fragment opened later returns its edits instead.
        if (mActivity.getStartFragment().equals(getTag())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish();
        }
    }

    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("attendees", attendeesToString());
        mActivity.finish(Activity.RESULT_OK, intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // AttendeeCard gets the first chance at results and returns true when it handled one.
        if (mAttendeeCard.onActivityResult_2(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
