/*
 * Shows an integer preference as an inline seek bar in the preference row, stepped by an increment
 * between a minimum and maximum. Dragging updates mValue and the summary live without persisting.
 * The value is stored through setValue only when the drag ends. The seek bar works in step counts,
 * so onBindView converts values to steps and back.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.welmerel.bizcal.R;

import java.util.Locale;

public class SeekbarPreference extends BasePreference {
    public SeekbarPreference(Context context) {
        super(context);

        initAttrs(null, 0);
    }

    public SeekbarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        initAttrs(attrs, 0);
    }

    public SeekbarPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initAttrs(attrs, defStyleAttr);
    }

    private int mMaxNumber;
    private int mIncrement;
    private int mSummaryBasePlural;
    private int mSummaryBase;
    private int mMinNumber;

    private void initAttrs(AttributeSet attrs, int defStyleAttr) {
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.SeekPreference, defStyleAttr, defStyleAttr);
        mSummaryBasePlural = a.getResourceId(3, -1);
        mSummaryBase = a.getResourceId(2, -1);
        // Defaults are a step of 1 and a range of 0 to 100.
        mIncrement = a.getInt(0, 1);
        mMinNumber = a.getInt(2, 0);
        mMaxNumber = a.getInt(1, 100);
        a.recycle();

        setWidgetLayoutResource(com.dftsoft.fopz.app.R.layout.preference_seekbar);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        SeekBar seekBar = (SeekBar) view.findViewById(com.dftsoft.fopz.app.R.id.seekbar);

        // Max and progress count steps, not values. For example, min 10, max 50 and increment 5
        // give max 8, and value 25 gives progress 3. Integer division drops any partial last step.
        seekBar.setMax((mMaxNumber - mMinNumber) / mIncrement);
        seekBar.setProgress((mValue - mMinNumber) / mIncrement);
        seekBar.setEnabled(isEnabled());

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Converts a step back to a value, so progress 3 gives 3 * 5 + 10 = 25.
                mValue = (progress * mIncrement) + mMinNumber;
                // Only the summary changes while dragging. Nothing is persisted yet.
                setPluralSummary(mValue);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Persists the value once the user lifts the finger.
                setValue(mValue);
            }
        });
        // This later call decides the final enabled state and replaces the one set from
        // isEnabled() above.
        seekBar.setEnabled(mIsPreferenceEnabled);
    }

    private int mValue = 0;

    public void setValue(int value) {
        // Values outside the range are dropped before the listener is asked.
        if (value >= mMinNumber && value <= mMaxNumber && callChangeListener(value)) {
            mValue = value;
            setPluralSummary(value);
            persistInt(value);
            notifyChanged();
        }
    }

    private void setPluralSummary(int value) {
        if (mSummaryBasePlural != -1) {
            setSummary(getContext().getResources().getQuantityString(mSummaryBasePlural, value, value));
        } else if (mSummaryBase != -1) {
            setSummary(getContext().getResources().getString(mSummaryBase, value));
        } else {
            setSummary(String.format(Locale.getDefault(), "%d", value));
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A default outside the range is not stored, and mValue stays 0.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }

    public int getValue() {
        return mValue;
    }
}
