/*
 * Connects an AttendeeCardItem to its views. The constructor looks up the layout, label and remove
 * button by id and stores them in the item's fields. It then sends clicks on the label and the
 * button to onTextClick and onRemoveClick through debouncing listeners that drop quick repeats.
 * unbind reverses this, clearing the item's fields and both listeners, and may be called only
 * once.
 */
package com.welmerel.bizcal.view.component;

import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class AttendeeCardItem_ViewBinding implements Unbinder {

    private AttendeeCardItem target;

    /**
     * Held so unbind can detach the click listener it set on this view.
     */
    private View view2131296514;
    private View view2131296513;

    public AttendeeCardItem_ViewBinding(AttendeeCardItem target, View view) {
        this.target = target;

        View view1 = view;
        target.mLayout = Utils.findRequiredViewAsType(view1, R.id.comp_attendee_card_item, "field 'mLayout'", LinearLayout.class);
        // findRequiredView throws when the id is missing, so the layout must contain every bound
        // view.
        View view2 = Utils.findRequiredView(view1, R.id.attendee_card_item_text, "field 'mText' and method 'onTextClick'");
        target.mText = Utils.castView(view2, R.id.attendee_card_item_text, "field 'mText'", TextView.class);
        view2131296514 = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onTextClick(p0);
            }
        });
        View view3 = Utils.findRequiredView(view1, R.id.attendee_card_item_remove, "field 'mRemove' and method 'onRemoveClick'");
        target.mRemove = Utils.castView(view3, R.id.attendee_card_item_remove, "field 'mRemove'", ImageButton.class);
        view2131296513 = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRemoveClick(p0);
            }
        });
    }

    @Override
    public void unbind() {
        // A local copy lets the fields still be cleared after this.target is nulled.
        AttendeeCardItem target = this.target;
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");
        // Cleared first, so a second unbind fails at the null check above.
        this.target = null;

        target.mLayout = null;
        target.mText = null;
        target.mRemove = null;

        view2131296514.setOnClickListener(null);
        view2131296514 = null;
        view2131296513.setOnClickListener(null);
        view2131296513 = null;
    }
}
