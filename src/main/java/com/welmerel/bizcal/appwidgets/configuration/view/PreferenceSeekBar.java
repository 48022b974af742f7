/*
 * Shows one widget setting as a title, a summary line and a seek bar, and reads its text, step
 * size and range from the WidgetPreference styleable by index. The current value lives in mValue
 * and is derived from the bar's progress as progress times the increment plus the minimum. While
 * the user drags, the summary is reformatted with the value, and the listener hears the final
 * value once, when the drag ends. When the setting is marked pro and the feature check fails, the
 * bar is disabled, the summary shows the pro text, and a tap on the row opens the upgrade dialog.
 * setTitle, setPro and setValue store their argument and then redraw through update().
 */
package com.welmerel.bizcal.appwidgets.configuration.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.dialogs.GoProDialogFragment;
import com.welmerel.bizcal.util.ProUtil;

public class PreferenceSeekBar extends LinearLayout implements View.OnClickListener {

    private OnValueChangedListener mOnValueChangedListener;
    private String mTitle;
    private int mValue;
    private SeekBar mSeekBar;
    private TextView txtSummary;
    private String mSummaryBase;
    private boolean mIsPro;
    private boolean mIsWidgetThemingEnabled;
    private Context mContext;
    private int mIncrement;
    private int mMinNumber;

    public interface OnValueChangedListener {
        void onValueChanged(int value);

    }

    public PreferenceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public PreferenceSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(final Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WidgetPreference, defStyle,
                defStyle);

        mTitle = a.getString(6);
        mSummaryBase = a.getString(5);
        mIsPro = a.getBoolean(3, false);

        mIncrement = a.getInt(0, 1);
        mMinNumber = a.getInt(2, 0);
        int maxNumber = a.getInt(1, 100);

        a.recycle();

        // Theming is enabled either when the setting is not pro-gated or when the feature check
        // passes, and this flag alone decides whether the row is locked.
        mIsWidgetThemingEnabled = !mIsPro ||
                ProUtil.isFeatureEnabled(null, mContext, 1);
        // Setup layout
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Only the locked row is clickable, so taps reach onClick only when the bar is disabled.
        setClickable(!mIsWidgetThemingEnabled);
        if (!mIsWidgetThemingEnabled) {
            setOnClickListener(this);
        }

        LayoutInflater.from(mContext).inflate(com.dftsoft.fopz.app.R.layout.appwidget_preference_seekbar, this, true);

        // Update the views
        ((TextView) findViewById(com.dftsoft.fopz.app.R.id.appwidget_title)).setText(mTitle);
        txtSummary = (TextView) findViewById(com.dftsoft.fopz.app.R.id.appwidget_summary);
        // At this point mValue is still its default of 0, so the summary shows the format applied
        // to 0 until setValue is called.
        txtSummary.setText(mIsWidgetThemingEnabled ?
                String.format(mSummaryBase, mValue)
                : mContext.getString(com.dftsoft.fopz.app.R.string.pro_feature));

        if (!mIsWidgetThemingEnabled) {
            txtSummary.setTextColor(mContext.getResources().getColor(com.dftsoft.fopz.app.R.color.color_pro));
        }

        mSeekBar = (SeekBar) findViewById(com.dftsoft.fopz.app.R.id.appwidget_seekbar);
        // The bar counts steps rather than values, and the increment is a divisor, so it must be
        // nonzero. For example, with min 10, max 100 and increment 5, the maximum is (100 - 10) /
        // 5 = 18 steps.
        mSeekBar.setMax((maxNumber - mMinNumber) / mIncrement);
        mSeekBar.setProgress((mValue - mMinNumber) / mIncrement);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This is the inverse of the step mapping: with min 10 and increment 5, a progress
                // of 3 gives 3 * 5 + 10 = 25.
                mValue = (progress * mIncrement) + mMinNumber;
                txtSummary.setText(String.format(mSummaryBase, mValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The listener is told once per drag, with the last value, rather than on every
                // progress tick. A programmatic setValue never reaches it.
                if (mOnValueChangedListener != null)
                    mOnValueChangedListener.onValueChanged(mValue);
            }
        });
        mSeekBar.setEnabled(mIsWidgetThemingEnabled);
    }

    @Override
    public void onClick(View v) {
        // The upgrade dialog opens only when the view is hosted by WidgetConfigureActivity; with
        // any other context the tap does nothing.
        if (mContext instanceof WidgetConfigureActivity) {
            ((WidgetConfigureActivity) mContext).callStartActivityForResult(null, GoProDialogFragment.class, null);
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        mOnValueChangedListener = listener;
    }

    /**
     * Redraws title, summary and bar position from the fields. A value between steps is truncated
     * to the lower step, so a value of 27 with min 10 and increment 5 puts the bar at step 3.
     */
    private void update() {
        ((TextView) findViewById(com.dftsoft.fopz.app.R.id.appwidget_title)).setText(mTitle);
        txtSummary.setText(mIsWidgetThemingEnabled ?
                String.format(mSummaryBase, mValue)
                : mContext.getString(com.dftsoft.fopz.app.R.string.pro_feature));

        mSeekBar.setProgress((mValue - mMinNumber) / mIncrement);

        invalidate();
        requestLayout();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
        update();
    }

    public void setPro(boolean isPro) {
        mIsPro = isPro;

        update();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Setting the value only redraws the view and does not notify the listener.
     */
    public void setValue(int number) {
        mValue = number;
        update();
    }
}
