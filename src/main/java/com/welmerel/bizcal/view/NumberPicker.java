package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;

/**
 * Keypad entry for one whole number between a minimum and a maximum. Digits shift in from the
 * right as on a calculator; a digit that would pass the maximum is refused, and so is a zero as
 * the first digit unless zero is accepted as input. Delete removes the last digit, a long press
 * clears the entry. Nothing entered reads as the minimum.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * -1 means no bound, as in the dialog's arguments.
     */
    private int mMin = -1;
    private int mMax = -1;
    private boolean mAcceptZero;

    private int mValue;
    /**
     * Number of digits entered; 0 means nothing is entered.
     */
    private int mDigits;

    private final TextView mEntered;
    private final ImageButton mDelete;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        final float density = getResources().getDisplayMetrics().density;

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        mEntered = new TextView(context);
        mEntered.setTextSize(TypedValue.COMPLEX_UNIT_SP, 40);
        mEntered.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        mEntered.setSingleLine(true);
        header.addView(mEntered, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        mDelete = new ImageButton(context);
        mDelete.setImageResource(android.R.drawable.ic_input_delete);
        mDelete.setBackgroundColor(Color.TRANSPARENT);
        mDelete.setOnClickListener(this);
        mDelete.setOnLongClickListener(this);
        int deletePadding = (int) (12 * density);
        mDelete.setPadding(deletePadding, deletePadding, deletePadding, deletePadding);
        header.addView(mDelete, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(header, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Phone-style keypad: 1-9 in three rows, 0 in the middle of the fourth.
        for (int row = 0; row < 4; row++) {
            LinearLayout keyRow = new LinearLayout(context);
            keyRow.setOrientation(HORIZONTAL);
            for (int col = 0; col < 3; col++) {
                Button key = new Button(context);
                int digit = row < 3 ? row * 3 + col + 1 : 0;
                if (row == 3 && col != 1) {
                    key.setVisibility(INVISIBLE);
                } else {
                    key.setText(String.valueOf(digit));
                    // The tag is the digit; onClick treats any view with an Integer tag as a key.
                    key.setTag(digit);
                    key.setOnClickListener(this);
                }
                keyRow.addView(key, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            addView(keyRow, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        updateNumber();
    }

    public void setMinMax(int min, int max) {
        mMin = min;
        mMax = max;
        updateNumber();
    }

    public void acceptZeroInput(boolean acceptZero) {
        mAcceptZero = acceptZero;
        updateNumber();
    }

    /**
     * A negative number clears the entry.
     */
    public void setNumber(int number) {
        if (number < 0) {
            mValue = 0;
            mDigits = 0;
        } else {
            mValue = number;
            mDigits = String.valueOf(number).length();
        }
        updateNumber();
    }

    /**
     * The entered number kept within the bounds; with nothing entered the minimum, or 0 without
     * one.
     */
    public int getNumber() {
        int number = mDigits == 0 ? Math.max(mMin, 0) : mValue;
        if (mMin >= 0 && number < mMin) {
            number = mMin;
        }
        if (mMax >= 0 && number > mMax) {
            number = mMax;
        }
        return number;
    }

    /**
     * Saves the raw entry, -1 when nothing is entered, so restoring gives back the same state.
     */
    public void saveEntryState(Bundle bundle, String key) {
        bundle.putInt(key, mDigits == 0 ? -1 : mValue);
    }

    public void restoreEntryState(Bundle savedInstanceState, String key) {
        setNumber(savedInstanceState.getInt(key, -1));
    }

    public void saveAcceptZeroState(Bundle bundle, String key) {
        bundle.putBoolean(key, mAcceptZero);
    }

    @Override
    public void onClick(View v) {
        Object tag = v.getTag();
        if (tag instanceof Integer) {
            addDigit((Integer) tag);
        } else if (v == mDelete) {
            if (mDigits > 0) {
                mValue /= 10;
                mDigits--;
            }
        }
        updateNumber();
    }

    @Override
    public boolean onLongClick(View v) {
        if (v == mDelete) {
            setNumber(-1);
            return true;
        }
        return false;
    }

    private void addDigit(int digit) {
        if (mDigits == 0 || mValue == 0) {
            // A zero alone adds nothing unless zero is a valid entry; a digit after a lone zero
            // replaces it, so no leading zeros build up.
            if (digit == 0 && !mAcceptZero) {
                return;
            }
            if (mMax >= 0 && digit > mMax) {
                return;
            }
            mValue = digit;
            mDigits = 1;
            return;
        }
        long candidate = mValue * 10L + digit;
        if ((mMax >= 0 && candidate > mMax) || candidate > Integer.MAX_VALUE) {
            return;
        }
        mValue = (int) candidate;
        mDigits++;
    }

    private void updateNumber() {
        if (mDigits == 0) {
            // The value that an empty entry stands for is shown greyed out.
            mEntered.setText(String.valueOf(getNumber()));
            mEntered.setTextColor(getDisabledColor());
        } else {
            mEntered.setText(String.valueOf(mValue));
            mEntered.setTextColor(getEnabledColor());
        }
        mDelete.setEnabled(mDigits > 0);
    }

    private int getDisabledColor() {
        TypedValue typedValue = new TypedValue();
        if (getContext().getTheme().resolveAttribute(R.attr.numberpicker_number_disabled, typedValue, true) && typedValue.resourceId != 0) {
            return getResources().getColor(typedValue.resourceId);
        }
        return Color.GRAY;
    }

    private int getEnabledColor() {
        TypedValue typedValue = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, typedValue, true)) {
            if (typedValue.resourceId != 0) {
                return getResources().getColorStateList(typedValue.resourceId).getDefaultColor();
            }
            return typedValue.data;
        }
        return Color.BLACK;
    }
}
