/*
 * Looks like a drop-down but behaves as a plain clickable label: it takes its background from the
 * spinner style (or the given style attribute) and limits the end padding that style supplies.
 */
package com.welmerel.bizcal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;

public class SpinnerButton extends AppCompatTextView {

    private static final int[] TINT_ATTRS = {android.R.attr.background};

    public SpinnerButton(Context context) {
        this(context, null);
    }

    public SpinnerButton(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    @SuppressLint("RestrictedApi")
    public SpinnerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        final TintTypedArray a =
                TintTypedArray.obtainStyledAttributes(context, attrs, TINT_ATTRS, defStyleAttr, 0);
        this.setBackground(a.getDrawable(0));
        // Converts end padding to dp, caps it at 32 dp, then converts back; at density 2, 80 px
        // becomes 40 dp, is capped to 32 and gives 64 px.
        float paddingEnd = Math.min(32f, getPaddingEnd() / context.getResources().getDisplayMetrics().density) * context.getResources().getDisplayMetrics().density;
        setPaddingRelative(getPaddingStart(), getPaddingTop(), Math.round(paddingEnd), getPaddingBottom());
        a.recycle();
    }
}
