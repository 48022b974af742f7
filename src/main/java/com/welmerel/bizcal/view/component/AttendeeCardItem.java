/*
 * Builds one attendee row inside an attendee card: a contact badge inserted at the row's start, a
 * label showing the name or email, and a remove button. A constructor first sets up the row and
 * binds its views. One of the setEventAttendee overloads then fills it: the label and remove
 * button are set through the shared private init, while the badge and the contact Uri used by
 * label taps come from a util call. Label taps open either the badge or the contact, and the
 * remove button hands the row back to the owning AttendeeCard.
 */
package com.welmerel.bizcal.view.component;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.data.model.events.EventAttendee;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class AttendeeCardItem {

    @BindView(R.id.comp_attendee_card_item)
    LinearLayout mLayout;
    @BindView(R.id.attendee_card_item_text)
    TextView mText;
    @BindView(R.id.attendee_card_item_remove)
    ImageButton mRemove;

    private Context mContext;
    private QuickContactBadge mBadge;
    private EventAttendee mEventAttendee;
    private AttendeeCard mAttendeeCard;
    private Uri mContactUri;
    /**
     * Read once at construction, so a permission granted later is not seen by this item.
     */
    private boolean mContactPermissionGranted;

    /**
     * Wraps a row layout that already exists. mContext must be set before initContactBadge, which
     * reads resources through it, and the badge is inserted before binding.
     */
    public AttendeeCardItem(Context context, LinearLayout layout) {
        mContext = context;
        initContactBadge(layout);

        ButterKnife.bind(this, layout);
        mContactPermissionGranted = PermissionGroupHelper.hasContactsPermission(mContext);
    }

    public AttendeeCardItem(Context context, ViewGroup container) {
        mContext = context;
        // Inflated with attachToRoot false so the row layout itself is returned rather than the
        // container; it is then added to the container explicitly.
        mLayout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.comp_attendee_card_item, container, false);
        initContactBadge(mLayout);

        container.addView(mLayout);

        ButterKnife.bind(this, mLayout);
        mContactPermissionGranted = PermissionGroupHelper.hasContactsPermission(mContext);
    }

    public void setEventAttendee(AttendeeCard attendeeCard, EventAttendee eventAttendee, Uri contactUri, Uri photoThumbnailUri, Uri photoUri) {
        init(attendeeCard, eventAttendee);

        mContactUri = contactUri;
        // The caller supplies the contact Uri and photo Uris, so this overload does no contact
        // lookup of its own.
        Util.fillContactBadges(mContext, mBadge, eventAttendee.getEmail(), photoThumbnailUri, photoUri, -1);
    }

    public void setEventAttendee(AttendeeCard attendeeCard, EventAttendee eventAttendee) {
        init(attendeeCard, eventAttendee);

        // No phone is passed, so the badge is matched by email only; the returned Uri is kept for
        // onTextClick and may be null.
        mContactUri = Util.fillContactBadge(mContext, mBadge, null, eventAttendee.getEmail(), -1, mContactPermissionGranted);
    }

    private void init(AttendeeCard attendeeCard, EventAttendee eventAttendee) {
        mAttendeeCard = attendeeCard;
        mEventAttendee = eventAttendee;

        String text;
        if (mEventAttendee.getName() != null && !mEventAttendee.getName().isEmpty()) {
            text = mEventAttendee.getName();
        } else {
            text = mEventAttendee.getEmail();
        }
        mText.setText(text);
        // Read straight from the owning card, so the remove button shows only while that card is
        // in edit mode.
        mRemove.setVisibility(mAttendeeCard.mEditScreenMode ? View.VISIBLE : View.GONE);
    }

    private void initContactBadge(LinearLayout layout) {
        Resources r = mContext.getResources();
        int size = r.getDimensionPixelSize(R.dimen.attendee_badge_size);
        LinearLayout.LayoutParams badgeLayout = new LinearLayout.LayoutParams(size, size);
        badgeLayout.gravity = Gravity.CENTER_VERTICAL;

        mBadge = new QuickContactBadge(mContext);
        mBadge.setLayoutParams(badgeLayout);
        // Index 0 puts the badge before every child the layout already holds.
        layout.addView(mBadge, 0);
    }

    @OnClick(R.id.attendee_card_item_text)
    public void onTextClick(View view) {
        // 0: tapping the name opens the contact badge
        if (Settings.Detail.getTapOnContactName(mContext) == 0) {
            mBadge.performClick();
        } else {
            // With the other setting and no resolved contact Uri, the tap does nothing.
            if (mContactUri != null) {
                mContext.startActivity(IntentUtil.getIntentContact(mContactUri));
            }
        }
    }

    @OnClick(R.id.attendee_card_item_remove)
    public void onRemoveClick(View view) {
        // The card receives both the row view and its attendee, so it can act on both.
        mAttendeeCard.removedAttendee(mLayout, mEventAttendee);
    }
}
