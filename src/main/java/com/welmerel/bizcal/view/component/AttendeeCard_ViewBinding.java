/*
 * Connects an AttendeeCard to its views. The constructor finds every view the card uses by id and
 * assigns each to the matching card field, then wires the yes, maybe and no buttons and the
 * email-all view to the card's handlers. The views come in groups: the attending question with its
 * headline, layout, buttons and divider; a header, divider and container for each attendee group
 * (organizer, organizer-not, yes, maybe, no, invited); then a bottom divider and the email-all
 * view. Clicks go through debouncing listeners that drop quick repeats. unbind nulls every field,
 * detaches the four listeners and throws if called a second time.
 */
package com.welmerel.bizcal.view.component;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class AttendeeCard_ViewBinding implements Unbinder {

    private AttendeeCard target;

    /**
     * There is one field per clickable view, held so unbind can clear that view's listener.
     */
    private View view2131296533;
    private View view2131296531;
    private View view2131296532;
    private View view2131296508;

    /**
     * Every lookup is required, so a layout missing any of these ids makes binding throw instead
     * of leaving a null field.
     */
    public AttendeeCard_ViewBinding(AttendeeCard target, View view) {
        this.target = target;

        View view1 = view;
        target.mLayout = Utils.findRequiredViewAsType(view1, R.id.attendee_card_layout, "field 'mLayout'", LinearLayout.class);
        target.mAttendingHeadline = Utils.findRequiredViewAsType(view1, R.id.attendee_card_question, "field 'mAttendingHeadline'", TextView.class);
        // Looked up without a type check, so any View subclass under this id fits the field.
        target.mAttendingLayout = Utils.findRequiredView(view1, R.id.attendee_card_question_layout, "field 'mAttendingLayout'");
        // The yes, maybe and no buttons all call the same onQuestionChange with the clicked view,
        // so that handler has to tell the answer apart by which view it receives.
        View view2 = Utils.findRequiredView(view1, R.id.attendee_card_question_yes, "field 'mAttendingYesButton' and method 'onQuestionChange'");
        // castView throws if the view found under this id is not a FrameLayout, so the layout must
        // use that type for all three answer buttons.
        target.mAttendingYesButton = Utils.castView(view2, R.id.attendee_card_question_yes, "field 'mAttendingYesButton'", FrameLayout.class);
        view2131296533 = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onQuestionChange(p0);
            }
        });
        View view3 = Utils.findRequiredView(view1, R.id.attendee_card_question_maybe, "field 'mAttendingMaybeButton' and method 'onQuestionChange'");
        target.mAttendingMaybeButton = Utils.castView(view3, R.id.attendee_card_question_maybe, "field 'mAttendingMaybeButton'", FrameLayout.class);
        view2131296531 = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onQuestionChange(p0);
            }
        });
        View view4 = Utils.findRequiredView(view1, R.id.attendee_card_question_no, "field 'mAttendingNoButton' and method 'onQuestionChange'");
        target.mAttendingNoButton = Utils.castView(view4, R.id.attendee_card_question_no, "field 'mAttendingNoButton'", FrameLayout.class);
        view2131296532 = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onQuestionChange(p0);
            }
        });
        target.mAttendingDivider = Utils.findRequiredView(view1, R.id.attendee_card_question_divider, "field 'mAttendingDivider'");
        // The organizer, organizer-not, yes, maybe, no and invited groups are bound alike, each as
        // a header TextView, a divider View and a container LinearLayout.
        target.mOrganizerHeader = Utils.findRequiredViewAsType(view1, R.id.attendee_card_organizer, "field 'mOrganizerHeader'", TextView.class);
        target.mOrganizerDivider = Utils.findRequiredView(view1, R.id.attendee_card_organizer_divider, "field 'mOrganizerDivider'");
        target.mOrganizerContainer = Utils.findRequiredViewAsType(view1, R.id.attendee_card_organizer_container, "field 'mOrganizerContainer'", LinearLayout.class);
        target.mOrganizerNotHeader = Utils.findRequiredViewAsType(view1, R.id.attendee_card_organizer_not, "field 'mOrganizerNotHeader'", TextView.class);
        target.mOrganizerNotDivider = Utils.findRequiredView(view1, R.id.attendee_card_organizer_not_divider, "field 'mOrganizerNotDivider'");
        target.mOrganizerNotContainer = Utils.findRequiredViewAsType(view1, R.id.attendee_card_organizer_not_container, "field 'mOrganizerNotContainer'", LinearLayout.class);
        target.mYesHeader = Utils.findRequiredViewAsType(view1, R.id.attendee_card_yes, "field 'mYesHeader'", TextView.class);
        target.mYesDivider = Utils.findRequiredView(view1, R.id.attendee_card_yes_divider, "field 'mYesDivider'");
        target.mYesContainer = Utils.findRequiredViewAsType(view1, R.id.attendee_card_yes_container, "field 'mYesContainer'", LinearLayout.class);
        target.mMaybeHeader = Utils.findRequiredViewAsType(view1, R.id.attendee_card_maybe, "field 'mMaybeHeader'", TextView.class);
        target.mMaybeDivider = Utils.findRequiredView(view1, R.id.attendee_card_maybe_divider, "field 'mMaybeDivider'");
        target.mMaybeContainer = Utils.findRequiredViewAsType(view1, R.id.attendee_card_maybe_container, "field 'mMaybeContainer'", LinearLayout.class);
        target.mNoHeader = Utils.findRequiredViewAsType(view1, R.id.attendee_card_no, "field 'mNoHeader'", TextView.class);
        target.mNoDivider = Utils.findRequiredView(view1, R.id.attendee_card_no_divider, "field 'mNoDivider'");
        target.mNoContainer = Utils.findRequiredViewAsType(view1, R.id.attendee_card_no_container, "field 'mNoContainer'", LinearLayout.class);
        target.mInvitedHeader = Utils.findRequiredViewAsType(view1, R.id.attendee_card_invited, "field 'mInvitedHeader'", TextView.class);
        target.mInvitedDivider = Utils.findRequiredView(view1, R.id.attendee_card_invited_divider, "field 'mInvitedDivider'");
        target.mInvitedContainer = Utils.findRequiredViewAsType(view1, R.id.attendee_card_invited_container, "field 'mInvitedContainer'", LinearLayout.class);
        // The bottom divider stands alone and has no matching header or container.
        target.mBottomDivider = Utils.findRequiredView(view1, R.id.attendee_card_bottom_divider, "field 'mBottomDivider'");
        // The email-all view is kept as a plain View with no cast, and its click calls emailAll.
        View view5 = Utils.findRequiredView(view1, R.id.attendee_card_email, "field 'mEmailAll' and method 'emailAll'");
        target.mEmailAll = view5;
        view2131296508 = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.emailAll(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // A local copy lets the card's fields still be cleared after this.target is nulled.
        AttendeeCard target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Nulled before the fields are cleared, so a repeated unbind fails at the check above.
        this.target = null;

        target.mLayout = null;
        target.mAttendingHeadline = null;
        target.mAttendingLayout = null;
        target.mAttendingYesButton = null;
        target.mAttendingMaybeButton = null;
        target.mAttendingNoButton = null;
        target.mAttendingDivider = null;
        target.mOrganizerHeader = null;
        target.mOrganizerDivider = null;
        target.mOrganizerContainer = null;
        target.mOrganizerNotHeader = null;
        target.mOrganizerNotDivider = null;
        target.mOrganizerNotContainer = null;
        target.mYesHeader = null;
        target.mYesDivider = null;
        target.mYesContainer = null;
        target.mMaybeHeader = null;
        target.mMaybeDivider = null;
        target.mMaybeContainer = null;
        target.mNoHeader = null;
        target.mNoDivider = null;
        target.mNoContainer = null;
        target.mInvitedHeader = null;
        target.mInvitedDivider = null;
        target.mInvitedContainer = null;
        target.mBottomDivider = null;
        target.mEmailAll = null;

        // The listeners are detached so these views no longer call into the card after unbind.
        view2131296533.setOnClickListener(null);
        view2131296533 = null;
        view2131296531.setOnClickListener(null);
        view2131296531 = null;
        view2131296532.setOnClickListener(null);
        view2131296532 = null;
        view2131296508.setOnClickListener(null);
        view2131296508 = null;
    }
}
