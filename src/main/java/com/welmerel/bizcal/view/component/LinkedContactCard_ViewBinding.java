/*
 * Connects a LinkedContactCard to its views. The constructor finds the badge, the name label and
 * the phone, SMS, mail and map buttons by id and assigns them to the card's fields. It routes
 * clicks on every bound view except the badge to the card's matching handler through debouncing
 * listeners that drop quick repeats. unbind clears the six fields and the five listeners, and
 * throws if called again.
 */
package com.welmerel.bizcal.view.component;

import android.view.View;
import android.widget.ImageButton;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class LinkedContactCard_ViewBinding implements Unbinder {

    private LinkedContactCard target;

    /**
     * There is one field per clickable view, held so unbind can detach that view's listener.
     */
    private View view2131297135;
    private View view2131297136;
    private View view2131297137;
    private View view2131297133;
    private View view2131297134;

    public LinkedContactCard_ViewBinding(LinkedContactCard target, View view) {
        this.target = target;

        View view1 = view;
        // The badge gets no listener here, so its click stays the QuickContactBadge's own, which
        // onNameClick triggers through performClick.
        target.mBadge = Utils.findRequiredViewAsType(view1, R.id.linked_card_badge, "field 'mBadge'", QuickContactBadge.class);
        // Required lookups throw when an id is missing, and castView throws when the found view
        // has the wrong type, so the layout must match these types exactly.
        View view2 = Utils.findRequiredView(view1, R.id.linked_card_name, "field 'mName' and method 'onNameClick'");
        target.mName = Utils.castView(view2, R.id.linked_card_name, "field 'mName'", TextView.class);
        view2131297135 = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onNameClick(p0);
            }
        });
        // The phone, SMS, mail and map buttons follow the same steps: look up, cast, store for
        // unbind, then attach a listener that calls one handler.
        View view3 = Utils.findRequiredView(view1, R.id.linked_card_phone, "field 'mPhone' and method 'onPhoneClick'");
        target.mPhone = Utils.castView(view3, R.id.linked_card_phone, "field 'mPhone'", ImageButton.class);
        view2131297136 = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPhoneClick(p0);
            }
        });
        View view4 = Utils.findRequiredView(view1, R.id.linked_card_sms, "field 'mSms' and method 'onSmsClick'");
        target.mSms = Utils.castView(view4, R.id.linked_card_sms, "field 'mSms'", ImageButton.class);
        view2131297137 = view4;
        view4.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSmsClick(p0);
            }
        });
        View view5 = Utils.findRequiredView(view1, R.id.linked_card_mail, "field 'mEmail' and method 'onMailClick'");
        target.mEmail = Utils.castView(view5, R.id.linked_card_mail, "field 'mEmail'", ImageButton.class);
        view2131297133 = view5;
        view5.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMailClick(p0);
            }
        });
        View view6 = Utils.findRequiredView(view1, R.id.linked_card_map, "field 'mMap' and method 'onMapClick'");
        target.mMap = Utils.castView(view6, R.id.linked_card_map, "field 'mMap'", ImageButton.class);
        view2131297134 = view6;
        view6.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onMapClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // Kept in a local so the card's fields can still be cleared after this.target is nulled,
        // which makes a second call fail the check.
        LinkedContactCard target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mBadge = null;
        target.mName = null;
        target.mPhone = null;
        target.mSms = null;
        target.mEmail = null;
        target.mMap = null;

        // Detaching the listeners stops these views from calling into the card once it is unbound.
        view2131297135.setOnClickListener(null);
        view2131297135 = null;
        view2131297136.setOnClickListener(null);
        view2131297136 = null;
        view2131297137.setOnClickListener(null);
        view2131297137 = null;
        view2131297133.setOnClickListener(null);
        view2131297133 = null;
        view2131297134.setOnClickListener(null);
        view2131297134 = null;
    }
}
