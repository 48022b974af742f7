/*
 * Builds spinner entry text for the birthday sort choices, adding an up or down icon after each
 * label to show that column's current direction.
 */
package com.welmerel.bizcal.ui.content;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.welmerel.bizcal.util.Util;

class BirthdaySpinnerAdapter extends ToolbarSpinnerAdapter {

    BirthdaySpinnerAdapter(Context context, String iconTypeface, String[] entries, int[] modes) {
        super(context, iconTypeface, entries, modes);
    }

    @Override
    protected SpannableStringBuilder getSubtitleText(int pos) {
        SpannableStringBuilder builder = new SpannableStringBuilder(mEntries[pos]);
        if (mSortModes != null) {
            Spanned upIcon = Util.fromHtml("&#xE903;");
            Spanned downIcon = Util.fromHtml("&#xE901;");

            // ascending sort modes: 1 (birthday), 3 (name), 5 (age)
            Spanned sortIcon;
            // mSortModes holds the chosen mode per column; position 0 reads slot 0, position 1
            // slot 1, and any other position slot 2. E.g. {2,3,6} gives down, up, down.
            if (pos == 0) {
                if (mSortModes[0] == 1) {
                    sortIcon = upIcon;
                } else {
                    sortIcon = downIcon;
                }
            } else if (pos == 1) {
                if (mSortModes[1] == 3) {
                    sortIcon = upIcon;
                } else {
                    sortIcon = downIcon;
                }
            } else {
                if (mSortModes[2] == 5) {
                    sortIcon = upIcon;
                } else {
                    sortIcon = downIcon;
                }
            }

            builder.append("  ").append(sortIcon);
            // The icon typeface spans only the final character, the appended icon, leaving the
            // label and the two spaces in the normal font.
            builder.setSpan(new CalligraphyTypefaceSpan(mIconTypeface), builder.length() - 1, builder.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }
}
