/*
 * Shows an event's attendees in groups based on organizer role and response status, lets the user
 * answer the invitation for their own account, and in edit mode lets them add or remove attendees.
 * The card runs in one of two modes. setEventEdit reads attendees at once, adds an input row with
 * contact autocomplete and a history picker, and collects removed attendees in a list for the
 * caller. setEventDetail only prepares an async inflater; after that, load gathers attendees,
 * pre-inflated rows and contact badge data, and showData puts them on screen. Dialog results come
 * back through onActivityResult_2, which must receive the host's activity results.
 */
package com.welmerel.bizcal.view.component;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.AsyncLayoutInflater;
import android.support.v7.widget.TooltipCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.util.Rfc822Token;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.content.detailfragment.DetailManager;
import com.welmerel.bizcal.ui.content.detailfragment.DetailViewChangeListener;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.HistoryDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * load and showData form the two halves of the AsyncLoader contract. load returns null when the
 * event has no account name, and showData accepts that null and still refreshes visibility and the
 * response buttons.
 */
public class AttendeeCard extends LinearLayout implements DetailManager.AsyncLoader<Event, AttendeeCard.Result> {

    /**
     * Called after the user's own response is saved. The argument is the shown event when the
     * change covers the whole series, and the cloned single-occurrence event otherwise.
     */
    public interface AttendeeStatusListener {
        void onSelfAttendeeStatusChanged(Event event);
    }

    /**
     * Stays null until initAddContainer runs. Several methods test it to tell whether the edit
     * input row exists.
     */
    View mAddContainer;
    AutoCompleteTextView mAdd;
    View mHistoryButton;
    /**
     * Set to true by setEventEdit and to false by setEventDetail. It decides the visibility rules
     * and whether removals are saved for later or deleted at once.
     */
    boolean mEditScreenMode;
    /**
     * Filled from storage in edit mode and from the load result in detail mode. It is null before
     * either happens.
     */
    ArrayList<EventAttendee> mAttendees;
    Activity mActivity;
    /**
     * When both hosts are set, dialogs open from this fragment in preference to mActivity.
     */
    Fragment mFragment;
    Event mEvent;
    private AttendeeStatusListener mListener;
    private ContactsEmailAdapter mContactsEmailAdapter;
    /**
     * Never created here, so it must be set through setDeletedAttendees before an attendee is
     * removed in edit mode.
     */
    private ArrayList<EventAttendee> mDeletedAttendees;
    /**
     * Written by the adapter's background query and read by bindView for every row it binds.
     */
    private String mConstraintLowerCase;
    /**
     * Created only in setEventDetail, and load depends on it.
     */
    AsyncLayoutInflater mAsyncLayoutInflater;
    private DetailViewChangeListener mDetailViewListener;

    @BindView(R.id.attendee_card_layout) LinearLayout mLayout;
    @BindView(R.id.attendee_card_question_layout) View mAttendingLayout;
    @BindView(R.id.attendee_card_question) TextView mAttendingHeadline;
    @BindView(R.id.attendee_card_question_yes) FrameLayout mAttendingYesButton;
    @BindView(R.id.attendee_card_question_maybe) FrameLayout mAttendingMaybeButton;
    @BindView(R.id.attendee_card_question_no) FrameLayout mAttendingNoButton;
    @BindView(R.id.attendee_card_question_divider) View mAttendingDivider;
    @BindView(R.id.attendee_card_invited_divider) View mInvitedDivider;
    @BindView(R.id.attendee_card_yes_divider) View mYesDivider;
    @BindView(R.id.attendee_card_maybe_divider) View mMaybeDivider;
    @BindView(R.id.attendee_card_no_divider) View mNoDivider;
    @BindView(R.id.attendee_card_organizer_divider) View mOrganizerDivider;
    @BindView(R.id.attendee_card_organizer_not_divider) View mOrganizerNotDivider;
    @BindView(R.id.attendee_card_organizer_container) LinearLayout mOrganizerContainer;
    @BindView(R.id.attendee_card_organizer_not_container) LinearLayout mOrganizerNotContainer;
    @BindView(R.id.attendee_card_yes_container) LinearLayout mYesContainer;
    @BindView(R.id.attendee_card_maybe_container) LinearLayout mMaybeContainer;
    @BindView(R.id.attendee_card_no_container) LinearLayout mNoContainer;
    @BindView(R.id.attendee_card_invited_container) LinearLayout mInvitedContainer;
    @BindView(R.id.attendee_card_organizer) TextView mOrganizerHeader;
    @BindView(R.id.attendee_card_organizer_not) TextView mOrganizerNotHeader;
    @BindView(R.id.attendee_card_yes) TextView mYesHeader;
    @BindView(R.id.attendee_card_maybe) TextView mMaybeHeader;
    @BindView(R.id.attendee_card_no) TextView mNoHeader;
    @BindView(R.id.attendee_card_invited) TextView mInvitedHeader;
    @BindView(R.id.attendee_card_bottom_divider) View mBottomDivider;
    @BindView(R.id.attendee_card_email) View mEmailAll;

    public AttendeeCard(final Context context) {
        super(context);
        init();
    }

    public AttendeeCard(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public void setDetailViewListener(DetailViewChangeListener detailViewListener) {
        mDetailViewListener = detailViewListener;
    }

    public void removeDetailViewListener() {
        mDetailViewListener = null;
    }

    /**
     * Compares addresses exactly and case-sensitively, and attendees without an email never match.
     * mAttendees must already be loaded.
     */
    public boolean attendeeAlreadyAdded(String email) {
        for (EventAttendee attendee : mAttendees) {
            if (attendee.getEmail() != null && attendee.getEmail().equals(email)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Inflates the layout into this view before binding, so that every bound field exists before
     * any setter runs.
     */
    private void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.comp_attendee_card, this, true);
        ButterKnife.bind(this);
    }

    /**
     * Does nothing in detail mode, where no input row exists. A rejected or duplicate address
     * leaves the typed text in the field.
     */
    public void performEnter() {
        if (mAddContainer == null) {
            return;
        }

        String email = mAdd.getText().toString();
        int atIndex = email.indexOf("@");
        int dotIndex = email.indexOf(".", atIndex);

        if (atIndex != -1 && dotIndex > atIndex && !attendeeAlreadyAdded(email)) {
            EventAttendee attendee = new EventAttendee();
            attendee.setAttendeeId(-1);
            attendee.setEmail(email);
            attendee.setName(email);
            attendee.setType(0);
            attendee.setRelationship(1);
            attendee.setStatus(3);

            // Only the in-memory list changes here, and nothing in this class writes the new
            // attendee to storage.
            mAttendees.add(attendee);

            updateVisibility();
            updateAttendeeItems();

            mAdd.setText("");
        }
    }

    /**
     * Both edit overloads differ only in which host later opens the history dialog.
     */
    public void setEventEdit(Fragment fragment, Event event) {
        mFragment = fragment;
        setEvent(event);
    }

    public void setEventEdit(Activity activity, Event event) {
        mActivity = activity;
        setEvent(event);
    }

    /**
     * Loads nothing yet. Attendees reach the card only when showData receives a result from load.
     */
    public void setEventDetail(Context context, Fragment fragment, Event event) {
        mFragment = fragment;
        mEvent = event;
        mEditScreenMode = false;

        mAsyncLayoutInflater = new AsyncLayoutInflater(context);
    }

    private void setEvent(Event event) {
        mEvent = event;
        // Attendees must be read before the update calls below, because updateVisibility and
        // updateAttendeeItems both read mAttendees.
        mAttendees = mEvent.getAttendees(getContext().getContentResolver());
        mEditScreenMode = true;
        initAddContainer();

        updateVisibility();
        updateQuestions(mEvent);
        updateAttendeeItems();
    }

    private void initAddContainer() {
        // This guard keeps repeated setEventEdit calls from adding a second input row.
        if (mAddContainer != null) {
            return;
        }

        final FrameLayout addContainer = (FrameLayout) LayoutInflater.from(getContext()).inflate(R.layout.comp_attendee_card_add_container, mLayout, false);
        mLayout.addView(addContainer);

        // The lookups search the whole card, so they only succeed after addView has attached the
        // row.
        mAddContainer = findViewById(R.id.attendee_card_add_container);
        mAdd = (AutoCompleteTextView) findViewById(R.id.attendee_card_add);
        mHistoryButton = findViewById(R.id.attendee_card_history);

        mContactsEmailAdapter = new ContactsEmailAdapter();

        mAdd.setAdapter(mContactsEmailAdapter);
        // The listener returns false, so the text view still handles the key itself. Enter reaches
        // the listener on both key down and key up. The second call finds the cleared field has no
        // "@" and does nothing.
        mAdd.setOnKeyListener(new OnKeyListener() {
            @Override public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    performEnter();
                }

                return false;
            }
        });
        mAdd.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Columns 1 and 2 are the display name and the address, following the projection
                // order in runQueryOnBackgroundThread.
                Cursor cursor = (Cursor) mContactsEmailAdapter.getItem(position);
                addAttendee(getAttendeeFromContactsCursorData(cursor.getString(1), cursor.getString(2)));
            }
        });
        mHistoryButton.setOnClickListener(new OnClickListener() {
            @Override public void onClick(View v) {
                // The picked entries come back through onActivityResult_2 under request code 35.
                Bundle bundle = HistoryDialogFragment.createBundle(4);
                if (mFragment != null) {
                    DialogActivity.open(mFragment, 35, HistoryDialogFragment.class, bundle);
                } else {
                    DialogActivity.open(mActivity, 35, HistoryDialogFragment.class, bundle);
                }
            }
        });
    }

    /**
     * Unlike performEnter, this makes no duplicate check. mAdd must exist, so initAddContainer
     * must have run first.
     */
    public void addAttendee(EventAttendee attendee) {
        mAttendees.add(attendee);
        updateVisibility();
        updateAttendeeItems();
        mAdd.setText("");
    }

    /**
     * Gives the same defaults as performEnter and the history path. Id -1 marks an attendee with
     * no stored row yet.
     */
    public static EventAttendee getAttendeeFromContactsCursorData(String name, String email) {
        EventAttendee attendee = new EventAttendee();

        attendee.setAttendeeId(-1);
        attendee.setName(name);
        attendee.setEmail(email);
        attendee.setType(0);
        attendee.setRelationship(1);
        attendee.setStatus(3);

        return attendee;
    }

    public ArrayList<EventAttendee> getDeletedAttendees() {
        return mDeletedAttendees;
    }

    public void setDeletedAttendees(ArrayList<EventAttendee> deletedAttendees) {
        mDeletedAttendees = deletedAttendees;
    }

    /**
     * Needs setDeletedAttendees to have supplied a list first.
     */
    public void addToDeletedAttendees(ArrayList<EventAttendee> deletedAttendees) {
        mDeletedAttendees.addAll(deletedAttendees);
    }

    public void setListener(AttendeeStatusListener listener) {
        mListener = listener;
    }

    /**
     * In edit mode, the card is shown only when the event allows inviting, and the response row
     * and email-all button stay hidden. In detail mode, the card hides when there is no account,
     * no attendee list, no attendees, or when the user organizes the event and is its only
     * attendee.
     */
    private void updateVisibility() {
        if (mAddContainer != null) {
            mHistoryButton.setVisibility(View.VISIBLE);
            TooltipCompat.setTooltipText(mHistoryButton, mHistoryButton.getContentDescription());
        }

        if (mEditScreenMode) {
            setVisibility(mEvent.isCanInvite() ? View.VISIBLE : View.GONE);

            mAttendingHeadline.setVisibility(View.GONE);
            mAttendingLayout.setVisibility(View.GONE);
            mAttendingDivider.setVisibility(View.GONE);
            mBottomDivider.setVisibility(View.GONE);
            mEmailAll.setVisibility(View.GONE);
        } else {
            boolean isOrganizer = mEvent.isOrganizer();
            
            boolean showSelfAttendeeButtons = mEvent.isCanRespond();

            boolean isEmpty;

            if (mEvent.getAccountName() == null || mAttendees == null) {
                isEmpty = true;
                showSelfAttendeeButtons = false;
            } else {
                // Example: an organizer whose single attendee has the account's address gives
                // onlyUser true and isEmpty true, so the card is GONE. The same list for a
                // non-organizer leaves the card VISIBLE.
                boolean onlyUser = mAttendees.size() == 1 && mAttendees.get(0).getEmail() != null && (mAttendees.get(0).getEmail().equals(mEvent.getAccountName()) || mAttendees.get(0).getEmail().equals(mEvent.getOwnerAccount()));
                isEmpty = mAttendees.size() == 0 || isOrganizer && onlyUser;
            }

            setVisibility(isEmpty ? View.GONE : View.VISIBLE);

            mAttendingHeadline.setVisibility(showSelfAttendeeButtons ? View.VISIBLE : View.GONE);
            mAttendingLayout.setVisibility(showSelfAttendeeButtons ? View.VISIBLE : View.GONE);
            mAttendingDivider.setVisibility(showSelfAttendeeButtons ? View.VISIBLE : View.GONE);
            mBottomDivider.setVisibility(View.VISIBLE);
            mEmailAll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads attendees from storage rather than mAttendees, so unsaved edit-mode additions have no
     * effect here. A matching self attendee's status overrides the event's stored self status. Any
     * status other than the three mapped ones leaves every button unchecked.
     */
    private void updateQuestions(Event event) {
        if (event.getAccountName() == null) {
            return;
        }

        String email;
        int status = event.getSelfAttendeeStatus();

        ArrayList<EventAttendee> attendees = event.getAttendees(getContext().getContentResolver());

        // get attendee status (from corresponding attendee, if available)
        EventAttendee match = null;
        email = event.getAccountName();
        String owner = event.getOwnerAccount();

        for (EventAttendee attendee : attendees) {
            if (attendee.getEmail() != null && (attendee.getEmail().equals(email) || attendee.getEmail().equals(owner))) {
                match = attendee;
                break;
            }
        }

        if (match != null) {
            status = match.getStatus();
        }

        // 1 = accepted, 4 = tentative, 2 = declined
        ((RadioButton) (mAttendingYesButton.getChildAt(0))).setChecked(status == 1);
        ((RadioButton) (mAttendingMaybeButton.getChildAt(0))).setChecked(status == 4);
        ((RadioButton) (mAttendingNoButton.getChildAt(0))).setChecked(status == 2);
    }

    /**
     * Sorts attendees into six groups and rebuilds each group's rows from scratch. Relationship 2
     * marks organizers, who are split into accepted and not accepted. Everyone else is grouped by
     * status, and any status other than 1, 4 or 2 lands in invited.
     */
    private void updateAttendeeItems() {
        if (mEvent.getAccountName() == null) {
            return;
        }

        ArrayList<EventAttendee> organizers = new ArrayList<>();
        ArrayList<EventAttendee> organizersNot = new ArrayList<>();
        ArrayList<EventAttendee> yes = new ArrayList<>();
        ArrayList<EventAttendee> maybe = new ArrayList<>();
        ArrayList<EventAttendee> no = new ArrayList<>();
        ArrayList<EventAttendee> invited = new ArrayList<>();

        String accountName = mEvent.getAccountName();
        String ownerAccount = mEvent.getOwnerAccount();

        for (EventAttendee attendee : mAttendees) {
            // exclude potential self attendee
            if (attendee.getEmail() != null && (attendee.getEmail().equals(accountName) || attendee.getEmail().equals(ownerAccount))) {
                continue;
            }

            if (attendee.getRelationship() == 2) {
                if (attendee.getStatus() == 1) {
                    organizers.add(attendee);
                } else {
                    organizersNot.add(attendee);
                }
            } else {
                if (attendee.getStatus() == 1) {
                    yes.add(attendee);
                } else if (attendee.getStatus() == 4) {
                    maybe.add(attendee);
                } else if (attendee.getStatus() == 2) {
                    no.add(attendee);
                } else {
                    invited.add(attendee);
                }
            }
        }

        // Every call creates all rows again, so old rows must be cleared first or each one would
        // appear twice.
        mOrganizerContainer.removeAllViews();
        mOrganizerNotContainer.removeAllViews();
        mYesContainer.removeAllViews();
        mMaybeContainer.removeAllViews();
        mNoContainer.removeAllViews();
        mInvitedContainer.removeAllViews();

        updateAttendeeCategory(organizers, mOrganizerContainer, mOrganizerHeader, mOrganizerDivider);
        updateAttendeeCategory(organizersNot, mOrganizerNotContainer, mOrganizerNotHeader, mOrganizerNotDivider);
        updateAttendeeCategory(yes, mYesContainer, mYesHeader, mYesDivider);
        updateAttendeeCategory(maybe, mMaybeContainer, mMaybeHeader, mMaybeDivider);
        updateAttendeeCategory(no, mNoContainer, mNoHeader, mNoDivider);
        updateAttendeeCategory(invited, mInvitedContainer, mInvitedHeader, mInvitedDivider);
    }

    /**
     * Header, divider and container are shown or hidden together, so an empty group leaves no
     * stray heading or line.
     */
    private void updateAttendeeCategory(ArrayList<EventAttendee> attendees, ViewGroup container, View header, View divider) {
        if (attendees.size() > 0) {
            for (EventAttendee attendee : attendees) {
                AttendeeCardItem item = new AttendeeCardItem(getContext(), container);
                item.setEventAttendee(this, attendee);
            }

            container.setVisibility(View.VISIBLE);
            header.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * The item's group is not known here, so it is removed from all six containers; removeView
     * does nothing when the item is not a child. In edit mode the attendee goes into
     * mDeletedAttendees for later handling. In detail mode it is deleted from storage at once.
     */
    public void removedAttendee(LinearLayout item, EventAttendee attendee) {
        mAttendees.remove(attendee);
        mEvent.setHasAttendees(mAttendees.size() > 0);

        mOrganizerContainer.removeView(item);
        mOrganizerNotContainer.removeView(item);
        mYesContainer.removeView(item);
        mMaybeContainer.removeView(item);
        mNoContainer.removeView(item);
        mInvitedContainer.removeView(item);

        updateVisibility();
        updateAttendeeItems();

        if (mEditScreenMode) {
            mDeletedAttendees.add(attendee);
        } else {
            attendee.delete(getContext());
        }
    }

    @OnClick
    public void onQuestionChange(final View view) {
        // Events that do not repeat, have no sync id, or have no fragment host get the status
        // applied directly with mode 2. Otherwise the user chooses a scope in a list picker, and
        // the clicked view id travels as an extra string that returns under request code 43.
        if (TextUtils.isEmpty(mEvent.getRrule()) || mEvent.getSyncId() == null || mFragment == null) {
            questionChanged(view.getId(), 2);
        } else {
            String[] mode = {mFragment.getString(R.string.delete_recurring_single_selected), mFragment.getString(R.string.delete_recurring_single_all)};
            Bundle bundle = ListPickerDialogFragment.createBundle(mFragment.getString(R.string.edit_recurring, mEvent.getTitle()), mode);
            DialogActivity.open(mFragment, 43, ListPickerDialogFragment.class, bundle, String.valueOf(view.getId()));
        }
    }

    /**
     * Maps the clicked button to a status, then finds the user's attendee row in storage, creating
     * one with the owner account if none exists. Mode 2 updates the shown event and saves that
     * attendee. Any other mode saves a clone as a single occurrence instead.
     */
    private void questionChanged(int id, int applyMode) {
        int status;

        switch (id) {
            case R.id.attendee_card_question_yes:
                status = 1;
                break;
            case R.id.attendee_card_question_maybe:
                status = 4;
                break;
            case R.id.attendee_card_question_no:
                status = 2;
                break;
            default:
                throw new IllegalArgumentException("illegal view");
        }

        ArrayList<EventAttendee> attendees = mEvent.getAttendees(getContext().getContentResolver());

        // get corresponding attendee
        EventAttendee attendee = null;
        String accountName = mEvent.getAccountName();
        String ownerAccount = mEvent.getOwnerAccount();

        for (EventAttendee att : attendees) {
            if (att.getEmail() != null && (att.getEmail().equals(accountName) || att.getEmail().equals(ownerAccount))) {
                attendee = att;
                break;
            }
        }

        // no self attendee found, so a new attendee entry is created
        if (attendee == null) {
            attendee = new EventAttendee();

            attendee.setAttendeeId(-1);
            attendee.setEventId(mEvent.getItemId());
            attendee.setName("");
            attendee.setEmail(ownerAccount);
            attendee.setType(0);

            attendees.add(attendee);
        }

        attendee.setStatus(status);
        // The relationship follows the event's organizer flag, using the same value 2 that
        // updateAttendeeItems treats as an organizer.
        attendee.setRelationship(mEvent.isOrganizer() ? 2 : 1);

        if (applyMode == 2) {
            mEvent.setSelfAttendeeStatus(status);
            updateQuestions(mEvent);
            attendee.save(getContext());

            if (mListener != null) {
                mListener.onSelfAttendeeStatusChanged(mEvent);
            }
        } else {
            // The clone takes its start and end from this occurrence's begin and end. Its duration
            // is written in whole seconds, so begin 0 and end 3,600,000 ms give "P3600S".
            Event event = (Event) mEvent.cloneItem(getContext(), true, true);

            event.setSelfAttendeeStatus(status);
            event.setDtstart(event.getBegin());
            event.setDtend(event.getEnd());
            event.setDuration("P" + (event.getEnd() - event.getBegin()) / 1000 + "S");

            event.save(getContext(), 0, null);

            updateQuestions(event);

            if (mListener != null) {
                mListener.onSelfAttendeeStatusChanged(event);
            }
        }
    }

    @OnClick
    public void emailAll(final View view) {
        // Both possible hosts are passed so the helper can use whichever one is set.
        Util.emailAll(mEvent, getContext(), mFragment, mActivity, false);
    }

    /**
     * Returns true for the three request codes it knows, whatever the result code, and false
     * otherwise.
     */
    public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
        if (requestCode == 35) {
            if (resultCode == Activity.RESULT_OK) {
                String content = data.getStringExtra("content");
                String[] split = content.split(",");

                for (String value : split) {
                    EventAttendee attendee = new EventAttendee();
                    attendee.setAttendeeId(-1);

                    int index = value.indexOf("<");

                    if (index != -1) {
                        if (index > 0) {
                            attendee.setName(value.substring(0, index - 1));
                        } else {
                            attendee.setName(value.substring(index + 1, value.indexOf(">")));
                        }

                        attendee.setEmail(value.substring(index + 1, value.indexOf(">")));
                    } else {
                        attendee.setName(value);
                        attendee.setEmail(value);
                    }

                    attendee.setType(0);
                    attendee.setRelationship(1);
                    attendee.setStatus(3);

                    mAttendees.add(attendee);
                }

                updateVisibility();
                updateAttendeeItems();
            }

            return true;
        } else if (requestCode == 1125) {
            if (resultCode == Activity.RESULT_OK) {
                String sendInactiveUsers = data.getStringExtra("untouched_value_1");
                String subjectValue = data.getStringExtra("untouched_value_2");
                String result = data.getStringExtra("title");

                // A missing choice, or the own-message entry, becomes an empty message body.
                if (result == null || result.equals(getContext().getString(R.string.own_message))) {
                    result = "";
                }

                Util.emailAllImpl(sendInactiveUsers, subjectValue, result, getContext());
            }

            return true;
        } else if (requestCode == 43) {
            if (resultCode == Activity.RESULT_OK) {
                String id = data.getStringExtra("untouched_value_1");
                int result = data.getIntExtra("selected_position", 0);

                // Position 0, the first entry of the array built in onQuestionChange, gives mode 0
                // and saves a cloned single event. Any other position gives mode 2.
                questionChanged(Integer.parseInt(id), result != 0 ? 2 : 0);
            }

            return true;
        }

        return false;
    }

    /**
     * Carries storage results from load to showData. itemLayouts holds one pre-inflated row for
     * each attendee that is not the user, and showData takes them from the front.
     */
    static class Result {
        ArrayList<EventAttendee> attendees;
        HashMap<String, Uri[]> badgeContent;
        ArrayList<EventAttendee> organizers = new ArrayList<>();
        ArrayList<EventAttendee> organizersNot = new ArrayList<>();
        ArrayList<EventAttendee> yes = new ArrayList<>();
        ArrayList<EventAttendee> maybe = new ArrayList<>();
        ArrayList<EventAttendee> no = new ArrayList<>();
        ArrayList<EventAttendee> invited = new ArrayList<>();
        ArrayList<LinearLayout> itemLayouts = new ArrayList<>();
    }

    /**
     * Blocks on the latch until every inflation callback has run. AsyncLayoutInflater delivers
     * those callbacks on the main thread, so this must be called from another thread.
     * setEventDetail must have created the inflater first.
     */
    @Override
    public Result load(Context context, Event event) {
        if (event.getAccountName() == null) {
            return null;
        }

        Result result = new Result();
        result.attendees = event.getAttendees(context.getContentResolver());

        String accountName = event.getAccountName();
        String ownerAccount = event.getOwnerAccount();

        List<String> emails = new ArrayList<>();

        int counter = 0;

        for (EventAttendee attendee : result.attendees) {
            // exclude potential self attendee
            if (attendee.getEmail() != null && (attendee.getEmail().equals(accountName) || attendee.getEmail().equals(ownerAccount))) {
                continue;
            }

            if (attendee.getRelationship() == 2) {
                if (attendee.getStatus() == 1) {
                    result.organizers.add(attendee);
                } else {
                    result.organizersNot.add(attendee);
                }
            } else {
                if (attendee.getStatus() == 1) {
                    result.yes.add(attendee);
                } else if (attendee.getStatus() == 4) {
                    result.maybe.add(attendee);
                } else if (attendee.getStatus() == 2) {
                    result.no.add(attendee);
                } else {
                    result.invited.add(attendee);
                }
            }

            // Counts only the attendees that were sorted into groups, so the number of inflated
            // rows equals the total size of the six groups. Five attendees including the user give
            // 4 rows.
            counter++;

            emails.add(attendee.getEmail());
        }

        // With a count of zero, await returns at once and no rows are inflated.
        final CountDownLatch signal = new CountDownLatch(counter);

        for (int i = 0; i < counter; i++) {
            mAsyncLayoutInflater.inflate(R.layout.comp_attendee_card_item, mInvitedContainer, new AsyncLayoutInflater.OnInflateFinishedListener() {
                @Override
                public void onInflateFinished(final View view, final int resId, final ViewGroup parent) {
                    LinearLayout layout = (LinearLayout) view.findViewById(R.id.comp_attendee_card_item);
                    result.itemLayouts.add(layout);
                    signal.countDown();
                }
            });
        }

        try {
            signal.await();
        } catch (InterruptedException e) {
            LogUtil.logException(e);
        }

        // Badge data is keyed by email, and the array can hold null for attendees without an
        // address.
        result.badgeContent = Util.getContactBadgeContents(context, emails.toArray(new String[counter]));

        return result;
    }

    /**
     * The global layout listener removes itself first, so onDetailViewChanged fires only once,
     * after the next layout pass following onViewVisible.
     */
    @Override
    public void showData(Result result) {
        if (result != null) {
            mEvent.setAttendees(result.attendees);
            mAttendees = result.attendees;
        }

        if (mDetailViewListener != null) {
            mDetailViewListener.onViewVisible(this);
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (mDetailViewListener != null) {
                        mDetailViewListener.onDetailViewChanged();
                    }
                }
            });
        }

        updateVisibility();
        updateQuestions(mEvent);

        // Each group takes rows from the front of itemLayouts, so all the groups together use
        // exactly the rows that load inflated, whatever order the groups run in.
        if (result != null) {
            mOrganizerContainer.removeAllViews();
            mOrganizerNotContainer.removeAllViews();
            mYesContainer.removeAllViews();
            mMaybeContainer.removeAllViews();
            mNoContainer.removeAllViews();
            mInvitedContainer.removeAllViews();

            updateAttendeeCategory(result.invited, result.itemLayouts, result.badgeContent, mInvitedContainer, mInvitedHeader, mInvitedDivider);

            updateAttendeeCategory(result.organizers, result.itemLayouts, result.badgeContent, mOrganizerContainer, mOrganizerHeader, mOrganizerDivider);
            updateAttendeeCategory(result.organizersNot, result.itemLayouts, result.badgeContent, mOrganizerNotContainer, mOrganizerNotHeader, mOrganizerNotDivider);

            updateAttendeeCategory(result.yes, result.itemLayouts, result.badgeContent, mYesContainer, mYesHeader, mYesDivider);
            updateAttendeeCategory(result.maybe, result.itemLayouts, result.badgeContent, mMaybeContainer, mMaybeHeader, mMaybeDivider);
            updateAttendeeCategory(result.no, result.itemLayouts, result.badgeContent, mNoContainer, mNoHeader, mNoDivider);
        }
    }

    private void updateAttendeeCategory(ArrayList<EventAttendee> attendees, ArrayList<LinearLayout> layouts, HashMap<String, Uri[]> badgeContent, ViewGroup container, View header, View divider) {
        if (attendees.size() > 0) {
            for (EventAttendee attendee : attendees) {
                String email = attendee.getEmail();
                Uri[] uris = badgeContent.get(email);
                Uri contactUri = uris != null ? uris[0] : null;
                Uri photoUri = uris != null ? uris[1] : null;
                Uri lookupUri = uris != null ? uris[2] : email != null ? Uri.fromParts("mailto", email, null) : null;

                LinearLayout layout = layouts.remove(0); // take the first pre-inflated item

                AttendeeCardItem item = new AttendeeCardItem(getContext(), layout);
                item.setEventAttendee(this, attendee, lookupUri, contactUri, photoUri);

                // Rows arrive from the async inflater unattached, so they are added to the group's
                // container here.
                container.addView(layout);
            }

            container.setVisibility(View.VISIBLE);
            header.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }
    }

    /**
     * Created with autoRequery true. Filtering goes through runQueryOnBackgroundThread, and
     * convertToString writes the chosen contact into the field as an RFC 822 "name <address>"
     * token.
     */
    public class ContactsEmailAdapter extends CursorAdapter {
        private Context mContext;

        public ContactsEmailAdapter() {
            super(getContext(), null, true);
            mContext = getContext();
        }

        @Override
        public final String convertToString(Cursor cursor) {
            return new Rfc822Token(cursor.getString(1), cursor.getString(2), null).toString();
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // Without contacts permission, the query returns null and no suggestions appear.
            if (!PermissionGroupHelper.hasContactsPermission(mContext)) {
                return null;
            }

            String constraintString = constraint == null ? "" : constraint.toString();
            // Kept for bindView, which reads it once per row to highlight this text in the
            // suggested names.
            mConstraintLowerCase = constraintString.toLowerCase();

            // The typed text is URI-encoded so that spaces or symbols in it cannot break the
            // filter path. Results are ordered by how often the contact was contacted, then by
            // name.
            Uri uri = Uri.withAppendedPath(Email.CONTENT_FILTER_URI, Uri.encode(constraintString));

            return mContext.getContentResolver().query(uri, new String[] { Email._ID, Email.DISPLAY_NAME_PRIMARY, Email.ADDRESS, Email.PHOTO_THUMBNAIL_URI}, null, null, "times_contacted DESC, display_name");
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(getContext()).inflate(R.layout.activity_editevent_attendee_dropdown, parent, false);
        }

        @Override
        public final void bindView(View view, Context context, Cursor cursor) {
            ImageView imageView = (ImageView) view.findViewById(R.id.editevent_event_attendee_image);
            TextView nameView = (TextView) view.findViewById(R.id.editevent_event_attendee_name);
            TextView emailView = (TextView) view.findViewById(R.id.editevent_event_attendee_email);

            // Clears the image before loading, so a recycled row does not briefly show the
            // previous contact's photo. cancelRequest stops an earlier pending load from replacing
            // the placeholder.
            imageView.setImageDrawable(null);

            String photoUri = cursor.getString(3);

            if (photoUri != null) {
                Picasso.with(getContext()).load(Uri.parse(photoUri)).into(imageView);
            } else {
                Picasso.with(getContext()).cancelRequest(imageView);
                imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_contact_picture));
            }

            String name = cursor.getString(1);
            String nameLowerCase = name.toLowerCase();
            String constraintLowerCase = mConstraintLowerCase;

            int indexOfFullString = -1;
            int indexOfOffset = 0;

            // Bolds the typed text at the start of the name or at the start of a later word. With
            // "an", "Ann Lee" bolds positions 0 to 2. For "Joe Anders", indexOf(" an") gives 3,
            // and the offset of 1 bolds from 4 for a length of 2. A name with neither match stays
            // plain.
            if (nameLowerCase.startsWith(constraintLowerCase)) {
                indexOfFullString = 0;
                indexOfOffset = 0;
            } else {
                indexOfOffset = 1;
                indexOfFullString = nameLowerCase.indexOf(" " + constraintLowerCase);
            }

            if (indexOfFullString != -1) {
                nameView.setText(getSpannable(name, indexOfFullString + indexOfOffset, constraintLowerCase.length()));
            } else {
                nameView.setText(name);
            }

            emailView.setText(cursor.getString(2));
        }
    }

    /**
     * Spans length characters starting at fromIndex, and fromIndex plus length must not run past
     * the end of the string.
     */
    private Spannable getSpannable(String currentString, int fromIndex, int length) {
        Spannable spannable = new SpannableString(currentString);
        spannable.setSpan(new StyleSpan(Typeface.BOLD), fromIndex, fromIndex + length, 0);

        return spannable;
    }

    /**
     * Does nothing before the edit input row exists.
     */
    public void setFocusChangeListener(OnFocusChangeListener listener) {
        if (mAdd != null) {
            mAdd.setOnFocusChangeListener(listener);
        }
    }
}
