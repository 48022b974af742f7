/*
 * Compound view made of a radio button with a top label and an optional bottom label, inflated
 * into this FrameLayout. The label texts come from string resource ids in the layout attributes,
 * or from setSubTitle for the bottom label. Clicks on the radio button are passed to one listener,
 * with this layout as the argument. The bottom label is hidden whenever it has no text. setEnabled
 * changes the children and fades the labels.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dftsoft.fopz.app.R;

public class TwoLineRadioButtonLayout extends FrameLayout implements View.OnClickListener {
    /**
     * Filled by ButterKnife.bind in init; they stay null when init gets a null context.
     */
    @BindView(R.id.twoline_radiobutton) AppCompatRadioButton mRadioButton;
    @BindView(R.id.twoline_radiobutton_label_top) TextView mTextTop;
    @BindView(R.id.twoline_radiobutton_label_bottom) TextView mTextBottom;

    private OnTwoLineRadioButtonClickListener mOnTwoLineRadioButtonClickListener;

    public TwoLineRadioButtonLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TwoLineRadioButtonLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TwoLineRadioButtonLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // With a null context nothing is inflated, and no listener is attached.
        if (context != null) {
            LayoutInflater.from(context).inflate(R.layout.comp_twoline_radio_button_layout, this, true);
            ButterKnife.bind(this);

            // Indices 0 and 1 of the TwoLineRadioButtonLayout styleable hold string resource ids
            // for the top and bottom labels; 0 means unset.
            TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.TwoLineRadioButtonLayout, defStyle, 0);
            if (styledAttributes != null) {
                int topText = styledAttributes.getResourceId(0, 0);
                if (topText != 0) {
                    mTextTop.setText(context.getString(topText));
                }

                int bottomText = styledAttributes.getResourceId(1, 0);
                if (bottomText != 0) {
                    mTextBottom.setText(context.getString(bottomText));
                    // The bottom label is shown only when its attribute is set.
                    mTextBottom.setVisibility(VISIBLE);
                } else {
                    mTextBottom.setVisibility(GONE);
                }

                // Recycling returns the TypedArray to the pool; it must not be read afterwards.
                styledAttributes.recycle();
            }

            // Only the radio button's own clicks are forwarded, not taps on the labels or the
            // frame.
            mRadioButton.setOnClickListener(this);
        }
    }

    public void setSubTitle(String subTitle) {
        mTextBottom.setText(subTitle);
        if (TextUtils.isEmpty(subTitle)) {
            mTextBottom.setVisibility(GONE);
        } else {
            mTextBottom.setVisibility(VISIBLE);
        }
    }

    /**
     * Changes the radio state without calling the click listener.
     */
    public void setChecked(boolean checked) {
        mRadioButton.setChecked(checked);
    }

    /**
     * Applies the enabled state to the child views only; disabled labels are faded to 0.4 (top)
     * and 0.6 (bottom) alpha.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mRadioButton.setEnabled(enabled);
        mTextTop.setEnabled(enabled);
        mTextBottom.setEnabled(enabled);

        if (enabled) {
            mTextTop.setAlpha(1f);
            mTextBottom.setAlpha(1f);
        } else {
            mTextTop.setAlpha(0.4f);
            mTextBottom.setAlpha(0.6f);
        }
    }

    @Override
    public void onClick(View v) {
        if (mOnTwoLineRadioButtonClickListener != null) {
            mOnTwoLineRadioButtonClickListener.onRadioButtonClicked(this);
        }
    }

    public void setOnTwoLineRadioButtonClickListener(OnTwoLineRadioButtonClickListener radioButtonClickListener) {
        mOnTwoLineRadioButtonClickListener = radioButtonClickListener;
    }

    public interface OnTwoLineRadioButtonClickListener {
        void onRadioButtonClicked(TwoLineRadioButtonLayout clickedRadioButton);
    }
}
