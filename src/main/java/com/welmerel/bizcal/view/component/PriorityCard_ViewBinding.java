/*
 * Assigns PriorityCard's two bound views from its inflated layout when ButterKnife.bind runs in
 * init; unbind() nulls them again and throws if it is called a second time.
 */
package com.welmerel.bizcal.view.component;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.SlidingTabLayout;
import com.dftsoft.fopz.app.R;

public class PriorityCard_ViewBinding implements Unbinder {
    private PriorityCard target;

    public PriorityCard_ViewBinding(PriorityCard target, View source) {
        this.target = target;

        // Fails with an error naming the field when the id is missing or the view has another
        // type.
        target.mTextViewPro = Utils.findRequiredViewAsType(source, R.id.priority_card_pro, "field 'mTextViewPro'", TextView.class);
        target.mSelector = Utils.findRequiredViewAsType(source, R.id.priority_card_selector, "field 'mSelector'", SlidingTabLayout.class);
    }

    @Override
    public void unbind() {
        PriorityCard target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.mTextViewPro = null;
        target.mSelector = null;
    }
}
