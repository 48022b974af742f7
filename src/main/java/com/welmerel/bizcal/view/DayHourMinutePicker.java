/*
 * Numeric keypad that lets the user type a duration as days, hours and minutes, converted to and
 * from a total number of minutes. Each field keeps its digits in an int array, least significant
 * first, plus a pointer to its highest typed digit, with -1 meaning nothing typed. One field at a
 * time is active: its array and pointer are mirrored in mActiveInput and mActiveInputPointer, and
 * makeActive copies the pointer back to its own field before switching. Key and delete clicks edit
 * the active array in doOnClick, then updateTime redraws all three fields and updateDeleteButton
 * refreshes the delete key.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;

public class DayHourMinutePicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {


    protected final Context mContext;
    protected View mEnteredDaysContainer;
    protected View mEnteredHoursContainer;
    protected View mEnteredMinutesContainer;
    protected TextView mEnteredDays;
    protected TextView mEnteredHours;
    protected TextView mEnteredMinutes;
    protected View mEnteredDaysActive;
    protected View mEnteredHoursActive;
    protected View mEnteredMinutesActive;
    protected TextView mActiveEntered;
    protected ImageButton mDelete;

    /**
     * Digits are stored units first, so days hold up to 999 and hours and minutes up to 99 each;
     * values are not normalised, so typing 90 minutes keeps 90 rather than carrying into hours.
     */
    protected int[] mDayInput = new int[3];
    protected int[] mHourInput = new int[2];
    protected int[] mMinuteInput = new int[2];
    protected int[] mActiveInput;

    /**
     * Index of the highest typed digit per field; -1 means no digit typed yet and length - 1 means
     * the field is full. The copy for the active field is only current after updateInputPointer
     * has run.
     */
    protected int mDayInputPointer = -1;
    protected int mHourInputPointer = -1;
    protected int mMinuteInputPointer = -1;
    /**
     * Working pointer of the active field, written back to the matching per-field pointer by
     * updateInputPointer.
     */
    protected int mActiveInputPointer;

    /**
     * Indexed by digit value, so mNumbers[d] is the key that types d.
     */
    protected final Button[] mNumbers = new Button[10];

    public DayHourMinutePicker(final Context context) {
        this(context, null);
    }

    public DayHourMinutePicker(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_dayhourminutepicker, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), "RobotoCondensed-Light.ttf");

        mEnteredDaysContainer = findViewById(R.id.entered_days_container);
        mEnteredDaysContainer.setOnClickListener(this);
        mEnteredDays = (TextView) findViewById(R.id.entered_days);
        mEnteredDays.setTypeface(typeface);
        mEnteredDaysActive = findViewById(R.id.entered_days_active);

        mEnteredHoursContainer = findViewById(R.id.entered_hours_container);
        mEnteredHoursContainer.setOnClickListener(this);
        mEnteredHours = (TextView) findViewById(R.id.entered_hours);
        mEnteredHours.setTypeface(typeface);
        mEnteredHoursActive = findViewById(R.id.entered_hours_active);

        mEnteredMinutesContainer = findViewById(R.id.entered_minutes_container);
        mEnteredMinutesContainer.setOnClickListener(this);
        mEnteredMinutes = (TextView) findViewById(R.id.entered_minutes);
        mEnteredMinutes.setTypeface(typeface);
        mEnteredMinutesActive = findViewById(R.id.entered_minutes_active);

        mDelete = (ImageButton) findViewById(R.id.delete);

        // In right-to-left layouts the delete icon is set to mirror itself with the layout
        // direction.
        if (getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            mDelete.getDrawable().setAutoMirrored(true);
        }
        mDelete.setOnClickListener(this);
        mDelete.setOnLongClickListener(this);

        // mActiveInput is still null here, so the updateInputPointer inside makeActive saves
        // nothing and days start active with no digits typed.
        makeActive(mDayInput);

        final View firstRow = findViewById(R.id.first);
        final View secondRow = findViewById(R.id.second);
        final View thirdRow = findViewById(R.id.third);
        final View fourthRow = findViewById(R.id.fourth);
        mNumbers[1] = (Button) firstRow.findViewById(R.id.key_left);
        mNumbers[2] = (Button) firstRow.findViewById(R.id.key_middle);
        mNumbers[3] = (Button) firstRow.findViewById(R.id.key_right);
        mNumbers[4] = (Button) secondRow.findViewById(R.id.key_left);
        mNumbers[5] = (Button) secondRow.findViewById(R.id.key_middle);
        mNumbers[6] = (Button) secondRow.findViewById(R.id.key_right);
        mNumbers[7] = (Button) thirdRow.findViewById(R.id.key_left);
        mNumbers[8] = (Button) thirdRow.findViewById(R.id.key_middle);
        mNumbers[9] = (Button) thirdRow.findViewById(R.id.key_right);

        // Only the middle key of the bottom row is used, as the 0 key; the side keys are hidden
        // but keep their space, so 0 stays centred.
        fourthRow.findViewById(R.id.key_left).setVisibility(INVISIBLE);
        mNumbers[0] = (Button) fourthRow.findViewById(R.id.key_middle);
        fourthRow.findViewById(R.id.key_right).setVisibility(INVISIBLE);

        final Typeface typeface2 = Typeface.createFromAsset(getContext().getAssets(), "Roboto-Medium.ttf");
        for (int i = 0; i < 10; i++) {
            mNumbers[i].setOnClickListener(this);
            mNumbers[i].setText(String.format("%d", i));
            // The Integer tag equal to the digit is how doOnClick tells digit keys apart from the
            // other clickable views.
            mNumbers[i].setTag(i);
            mNumbers[i].setTypeface(typeface2);
        }

        // Draws the initial zero fields, fully greyed because every pointer is -1.
        updateTime();
    }

    public void updateDeleteButton() {
        // Delete is disabled only when the days field is active with no typed digit and a zero
        // value; otherwise there is a digit, a value or an earlier field to step back to.
        final boolean deleteEnabled = (mActiveInputPointer != -1 || getNumber(mActiveInput) != 0 || mActiveInput != mDayInput);
        if (mDelete != null) {
            mDelete.setEnabled(deleteEnabled);
        }
    }

    @Override
    public void onClick(final View v) {
        // Refreshing after every click keeps the delete key in step with whichever branch
        // doOnClick took.
        doOnClick(v);
        updateDeleteButton();
    }

    protected void doOnClick(final View v) {
        // Views without a tag fall through to the identity checks for the delete key and the field
        // containers.
        final Integer tag = (Integer) v.getTag();
        if (tag != null) {
            // A 0 typed into a field with no typed digits adds nothing as a leading digit, so it
            // only moves on; any other digit is shifted in while the field has room, and once the
            // pointer reaches length - 1 further digits are ignored.
            if (tag == 0 && mActiveInputPointer == -1) {
                // A leading zero clears the active input and moves on to the next one
                if (getNumber(mActiveInput) != 0) {
                    for (int i = 0; i < mActiveInput.length; i++) {
                        mActiveInput[i] = 0;
                    }
                    updateTime();
                }
                makeNextActive();
            } else if (mActiveInputPointer < mActiveInput.length - 1) {
                // Shift the number in starting from the right
                // Erasing the numbers not yet used
                for (int i = mActiveInput.length - 1; i > mActiveInputPointer; i--) {
                    mActiveInput[i] = 0;
                }
                // Shift the numbers to the left buffer to store new number
                // going from the pointer to the beginning
                for (int i = mActiveInputPointer; i >= 0; --i) {
                    mActiveInput[i + 1] = mActiveInput[i];
                }
                // Example in hours: typing 1 gives [1,0] with pointer 0 (value 1); typing 2 clears
                // index 1, moves the 1 up to it and stores 2 at index 0, giving [2,1], pointer 1,
                // value 12, which fills the field and moves on to minutes.
                mActiveInputPointer++;
                mActiveInput[0] = tag;
                // Automatically switch to next input end
                if (mActiveInputPointer >= mActiveInput.length - 1) {
                    // Minutes has no next field, so when it fills it stays active and later digits
                    // fall into the ignored case.
                    makeNextActive();
                }
                // Runs after the possible switch, so updateInputPointer stores the pointer of
                // whichever field is now active; the field just left was already saved by
                // makeActive.
                updateTime();
            }
        } else if (v == mDelete) {
            if (mActiveInputPointer >= 0) {
                // Shift the number to the right starting from the pointer
                // until the old number is removed
                for (int i = 0; i < mActiveInputPointer; i++) {
                    // Drops the units digit and moves the rest down: [2,1] with pointer 1 (value
                    // 12) becomes [1,0] with pointer 0 (value 1).
                    mActiveInput[i] = mActiveInput[i + 1];
                }
                mActiveInput[mActiveInputPointer] = 0;
                mActiveInputPointer--;
                updateTime();
            } else if (getNumber(mActiveInput) != 0) {
                // Reached when the pointer is -1 but the field still holds a value, as setMinutes
                // with isGoTo false can leave it; the whole value is cleared in one press.
                for (int i = 0; i < mActiveInput.length; i++) {
                    mActiveInput[i] = 0;
                }
                updateTime();
            } else {
                // Automatically switch to previous input end
                if (makeLastActive()) {
                    // Recursing once lets a single press also delete from the previous field; that
                    // field's value is non-zero, so the recursive call takes one of the first two
                    // branches and cannot recurse again.
                    if (getNumber(mActiveInput) != 0) {
                        doOnClick(mDelete);
                    }
                }
            }
        } else if (v == mEnteredDaysContainer) {
            // Tapping a field only switches the active field; its digits and pointer are kept.
            makeDaysActive();
        } else if (v == mEnteredHoursContainer) {
            makeHoursActive();
        } else if (v == mEnteredMinutesContainer) {
            makeMinutesActive();
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        // Returning true consumes the long press, so no click follows it.
        if (v == mDelete) {
            reset();
            updateDeleteButton();
            return true;
        }
        return false;
    }

    protected void updateTime() {
        // Syncing first makes the active field's pointer current before it is used for greying.
        updateInputPointer();
        updateTime(mEnteredDays, mDayInput, mDayInputPointer);
        updateTime(mEnteredHours, mHourInput, mHourInputPointer);
        updateTime(mEnteredMinutes, mMinuteInput, mMinuteInputPointer);
    }

    protected void updateTime(final TextView enteredMinutes2, final int[] input, final int pointer) {
        final int val = getNumber(input);

        final TypedValue typedValue = new TypedValue();
        mContext.getTheme().resolveAttribute(R.attr.numberpicker_number_disabled, typedValue, true);
        final int disabledColor = getResources().getColor(typedValue.resourceId);

        // Zero-pads to the field's digit count and greys the untyped leading positions, from 0 to
        // length - pointer - 1: hours with pointer 0 and value 5 show "05" with the 0 grey,
        // pointer -1 greys everything, and a full field greys nothing.
        final SpannableString text2 = new SpannableString(String.format("%0" + input.length + "d", val));
        text2.setSpan(new ForegroundColorSpan(disabledColor), 0,
                text2.length() - pointer - 1, 0);
        enteredMinutes2.setText(text2);
    }

    public void reset() {
        // Clears only the active field; the other two keep their digits and pointers.
        for (int i = 0; i < mActiveInput.length; i++) {
            mActiveInput[i] = 0;
        }
        mActiveInputPointer = -1;
        updateTime();
    }

    public void makeDaysActive() {
        makeActive(mDayInput);
    }

    public void makeHoursActive() {
        makeActive(mHourInput);
    }

    public void makeMinutesActive() {
        makeActive(mMinuteInput);
    }

    @SuppressWarnings("unused")
    private int getLastPointer() {
        if (mActiveInput == mHourInput) {
            return mDayInputPointer;
        } else if (mActiveInput == mMinuteInput) {
            return mHourInputPointer;
        }

        return -1;
    }

    private void makeNextActive() {
        // There is no field after minutes, so from minutes this does nothing.
        if (mActiveInput == mDayInput) {
            makeActive(mHourInput);
        } else if (mActiveInput == mHourInput) {
            makeActive(mMinuteInput);
        }
    }

    private boolean makeLastActive() {
        // Returns false from days, the first field, which tells the delete handler there is
        // nothing earlier to step back to.
        if (mActiveInput == mHourInput) {
            makeActive(mDayInput);
            return true;
        } else if (mActiveInput == mMinuteInput) {
            makeActive(mHourInput);
            return true;
        }
        return false;
    }

    private void updateInputPointer() {
        // Copies the working pointer back to whichever field is active; nothing is stored while no
        // field is active yet.
        if (mActiveInput == mDayInput) {
            mDayInputPointer = mActiveInputPointer;
        } else if (mActiveInput == mHourInput) {
            mHourInputPointer = mActiveInputPointer;
        } else if (mActiveInput == mMinuteInput) {
            mMinuteInputPointer = mActiveInputPointer;
        }
    }

    private void makeActive(final int[] input) {
        // Saving the outgoing field's pointer must come first, because the assignments below
        // overwrite mActiveInputPointer with the incoming field's pointer.
        updateInputPointer();
        if (input == mDayInput) {
            mActiveInput = mDayInput;
            mActiveInputPointer = mDayInputPointer;
            mActiveEntered = mEnteredDays;
        }
        if (input == mHourInput) {
            mActiveInput = mHourInput;
            mActiveInputPointer = mHourInputPointer;
            mActiveEntered = mEnteredHours;
        }
        if (input == mMinuteInput) {
            mActiveInput = mMinuteInput;
            mActiveInputPointer = mMinuteInputPointer;
            mActiveEntered = mEnteredMinutes;
        }

        setActiveState(input);
    }

    private void setActiveState(final int[] input) {
        mEnteredDaysActive.setVisibility(mDayInput == input ? VISIBLE : View.INVISIBLE);
        mEnteredHoursActive.setVisibility(mHourInput == input ? VISIBLE : View.INVISIBLE);
        mEnteredMinutesActive.setVisibility(mMinuteInput == input ? VISIBLE : View.INVISIBLE);
    }

    public int getMinutes() {
        // Example: 1 day, 2 hours and 30 minutes give (1 * 24 + 2) * 60 + 30 = 1590; out-of-range
        // entries such as 90 minutes are counted as they are.
        final int total =
                ((getNumber(mDayInput) * 24 + getNumber(mHourInput)) * 60
                        + getNumber(mMinuteInput));
        return total;
    }

    private int getNumber(final int[] input) {
        int result = 0;
        for (int i = 0; i < input.length; i++) {
            // Index i holds the 10^i digit, so [2,1] reads as 12; the compound assignment narrows
            // the double product back to int.
            result += input[i] * Math.pow(10, i);
        }
        return result;
    }

    public void setMinutes(final int minutes, boolean isGoTo) {
        // Example: 1590 splits into 1 day and a remainder of 150 minutes, which gives 2 hours and
        // 30 minutes below.
        final int tempDays = minutes / (24 * 60);
        final int tempHours = (minutes % (24 * 60));
        if (isGoTo) {
            // With isGoTo the pointers are rebuilt from the value, each at its highest non-zero
            // digit, so a 30 in minutes counts as a full field and a 2 in hours as one typed
            // digit.
            mDayInputPointer = setNumber(mDayInput, tempDays);
            mHourInputPointer = setNumber(mHourInput, tempHours / 60);
            mMinuteInputPointer = setNumber(mMinuteInput, tempHours % 60);
        } else {
            // Without isGoTo only the digits change; the existing pointers are kept, after the
            // active one is saved.
            updateInputPointer();
            setNumber(mDayInput, tempDays);
            setNumber(mHourInput, tempHours / 60);
            setNumber(mMinuteInput, tempHours % 60);
        }
        // Activates the furthest field reached: minutes if it has digits or hours is full, else
        // hours if it has digits or days is full, else days.
        if (mMinuteInputPointer != -1 || mHourInputPointer >= mHourInput.length - 1) {
            // The active field and pointer are set before makeMinutesActive because its
            // updateInputPointer writes mActiveInputPointer into the active field; otherwise the
            // stale pointer of the previously active field would overwrite the one just computed
            // for it.
            mActiveInput = mMinuteInput;
            mActiveInputPointer = mMinuteInputPointer;
            makeMinutesActive();
        } else {
            if (mHourInputPointer != -1 || mDayInputPointer >= mDayInput.length - 1) {
                mActiveInput = mHourInput;
                mActiveInputPointer = mHourInputPointer;
                makeHoursActive();

            } else {
                mActiveInput = mDayInput;
                mActiveInputPointer = mDayInputPointer;
                makeDaysActive();

            }
        }
        updateDeleteButton();
        updateTime();
    }

    private int setNumber(final int[] input, int total) {
        int lastPointer = -1;
        // Writes digits units first and drops any above the field's length, so 1234 days are
        // stored as 234.
        for (int i = 0; i < input.length; i++) {
            input[i] = total % 10;
            if (input[i] != 0) {
                lastPointer = i;
            }
            total /= 10;
        }
        // Index of the highest non-zero digit, or -1 for zero: 30 gives [0,3] and 1, while 2 gives
        // [2,0] and 0.
        return lastPointer;
    }

    public void saveEntryState(Bundle bundle, String key) {
        // Only the total is saved, so per-field pointers are not kept; restoreEntryState rebuilds
        // them from the digits.
        bundle.putInt(key, getMinutes());
    }

    public void restoreEntryState(Bundle savedInstanceState, String key) {
        setMinutes(savedInstanceState.getInt(key), true);
    }
}
