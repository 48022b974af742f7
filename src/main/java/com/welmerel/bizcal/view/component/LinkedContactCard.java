/*
 * Shows the contact linked to an item as a vertical card with a contact badge, the contact's name,
 * and call, SMS, email and map buttons. Both constructors inflate the card's layout into the view
 * itself and bind its fields, after which setItem either fills the card or hides it. The buttons
 * read the stored LinkedContact when tapped and start the matching intent built by IntentUtil. The
 * contact Uri resolved in setItem decides what a tap on the name does.
 */
package com.welmerel.bizcal.view.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class LinkedContactCard extends LinearLayout {

    @BindView(R.id.linked_card_badge)
    QuickContactBadge mBadge;
    @BindView(R.id.linked_card_name)
    TextView mName;
    @BindView(R.id.linked_card_phone)
    ImageButton mPhone;
    @BindView(R.id.linked_card_sms)
    ImageButton mSms;
    @BindView(R.id.linked_card_mail)
    ImageButton mEmail;
    @BindView(R.id.linked_card_map)
    ImageButton mMap;

    private LinkedContact mLinkedContact;
    private Uri mContactUri;
    /**
     * Captured once in init, so a permission granted later is not reflected until a new card is
     * built.
     */
    private boolean mContactPermissionGranted;

    public LinkedContactCard(Context context) {
        super(context);
        init(context);
    }

    public LinkedContactCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        // attachToRoot true puts the inflated children directly into this LinearLayout, which
        // ButterKnife.bind(this) then searches by id.
        LayoutInflater.from(getContext()).inflate(R.layout.comp_linked_contact_card, this, true);
        ButterKnife.bind(this);

        mContactPermissionGranted = PermissionGroupHelper.hasContactsPermission(context);
    }

    public void setItem(BaseItem item) {
        mLinkedContact = item.getLinkedContact();

        // A contact without a name hides the whole card, even if it has a phone or email.
        if (mLinkedContact != null && mLinkedContact.getName() != null) {
            setVisibility(View.VISIBLE);
            String phone = mLinkedContact.getPhone();
            String email = mLinkedContact.getEmail();

            Resources r = getResources();
            int badgeSize = r.getDimensionPixelSize(R.dimen.detail_linked_badge_size);
            // Birthdays fill the badge through BirthdayUtil and leave mContactUri unchanged, so a
            // name tap then uses the badge unless an earlier call had set a Uri.
            if (item instanceof Birthday) {
                BirthdayUtil.fillContactBadge(
                        getContext(),
                        mBadge,
                        (Birthday)item,
                        badgeSize,
                        mContactPermissionGranted);
            } else {
                mContactUri = Util.fillContactBadge(getContext(), mBadge, phone, email, badgeSize, mContactPermissionGranted);
            }

            TelephonyManager telMgr = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            // getPhoneType returns PHONE_TYPE_NONE on devices with no telephony radio, e.g. a
            // Wi-Fi-only tablet. There the call and SMS buttons stay hidden even when a phone
            // number exists.
            int simState = telMgr.getPhoneType();
            boolean isValidSim = simState != TelephonyManager.PHONE_TYPE_NONE;

            mName.setText(mLinkedContact.getName());
            // Under a right-to-left layout the name is forced to right-to-left text direction.
            if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                mName.setTextDirection(View.TEXT_DIRECTION_RTL);
            }
            mPhone.setVisibility(isValidSim && phone != null ? View.VISIBLE : View.GONE);
            mSms.setVisibility(isValidSim && phone != null ? View.VISIBLE : View.GONE);
            // Only null hides the email and map buttons; an empty string still shows them.
            mEmail.setVisibility(email != null ? View.VISIBLE : View.GONE);
            mMap.setVisibility(mLinkedContact.getAddress() != null ? View.VISIBLE : View.GONE);
        } else {
            setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.linked_card_name)
    public void onNameClick(View view) {
        // 0: tapping the name opens the contact badge
        if (Settings.Detail.getTapOnContactName(getContext()) == 0 || mContactUri == null) {
            mBadge.performClick();
        } else {
            Intent intent = IntentUtil.getIntentContact(mContactUri);
            getContext().startActivity(intent);
        }
    }

    @OnClick(R.id.linked_card_sms)
    public void onSmsClick(View view) {
        // Reads the phone at tap time; this button is only visible after setItem found a non-null
        // phone.
        getContext().startActivity(IntentUtil.getIntentSms(mLinkedContact.getPhone()));
    }

    @OnClick(R.id.linked_card_phone)
    public void onPhoneClick(View view) {
        getContext().startActivity(IntentUtil.getIntentCall(mLinkedContact.getPhone()));
    }

    @OnClick(R.id.linked_card_mail)
    public void onMailClick(View view) {
        getContext().startActivity(IntentUtil.getIntentEmail(mLinkedContact.getEmail()));
    }

    @OnClick(R.id.linked_card_map)
    public void onMapClick(View view) {
        Intent mapIntent = IntentUtil.getIntentMaps(mLinkedContact.getAddress());

        // resolveActivity returns null when no installed app handles the intent, so a hint toast
        // is shown instead of starting an activity that would throw.
        if (mapIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(mapIntent);
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.install_map_application_hint), Toast.LENGTH_SHORT).show();

        }
    }

    public ImageButton getPhoneButton() {
        return mPhone;
    }
}
