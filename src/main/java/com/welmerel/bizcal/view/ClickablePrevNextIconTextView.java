/*
 * Compound view that inflates a row layout into itself, binds its inner container, label and
 * chevron TextViews, and styles them from XML attributes: one text colour for both labels, an
 * optional shadow, an optional text resource and an optional blinking chevron. All three
 * constructors go through init, which must set the layout direction and icon typeface before the
 * chevron is built, because the chevron glyph and its typeface span depend on both. Click
 * listeners go to the inner container instead of this view whenever that container is bound.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.misc.CustomTypefaceSpan;
import com.welmerel.bizcal.misc.FlashAnimation;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class ClickablePrevNextIconTextView extends LinearLayout {

    /**
     * Inner container found by binding; it receives click listeners and is handed to the chevron's
     * flash animation.
     */
    @BindView(R.id.layout) LinearLayout mLayout;
    @BindView(com.android.calendar.R.id.text) TextView mText;
    @BindView(R.id.text_chevron) TextView mTextChevron;
    /**
     * Icon font loaded from assets in init and used only for the chevron glyph span.
     */
    private Typeface mTypeface;
    /**
     * Read once at construction, so a later change of layout direction is not picked up.
     */
    private boolean mRightToLeftLayout;

    public ClickablePrevNextIconTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context, attrs, defStyle);
    }

    public ClickablePrevNextIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs, 0);
    }

    public ClickablePrevNextIconTextView(Context context) {
        super(context);

        init(context, null, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Attaches the inflated layout to this view so ButterKnife.bind can then find the three
        // child views; binding before inflating would fail the required-view lookups.
        LayoutInflater.from(getContext()).inflate(R.layout.comp_prevnext_textview_layout, this, true);
        ButterKnife.bind(this);

        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        mTypeface = Typeface.createFromAsset(context.getAssets(), "bc2_iconfont.ttf");

        // Attributes are read by index within the styleable, not by name, so reordering the
        // declared attributes changes which value each read gets.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClickablePrevNextIconTextView, defStyle, 0);
        if (a != null) {
            // Index 1 supplies the colour for both text views; with no value the colour is 0,
            // which is fully transparent.
            int textColor = a.getColor(1, 0);
            mText.setTextColor(textColor);
            mTextChevron.setTextColor(textColor);

            boolean showShadow = a.getBoolean(3, false);

            // The shadow colour falls back to a fixed default, radius and vertical offset come
            // from dimension resources, and the horizontal offset is zero.
            int shadowColor = a.getColor(4, Color.parseColor("#55000000"));
            float shadowRadius = context.getResources().getDimension(R.dimen.onboarding_button_next_shadow_radius);
            float shadowDx = 0;
            float shadowDy = context.getResources().getDimension(R.dimen.onboarding_button_next_shadow_dy);

            if (showShadow) {
                mText.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
                mTextChevron.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            }
            else {
                // A zero radius clears the shadow layer, so a false flag leaves both labels
                // without shadow.
                mText.setShadowLayer(0, 0, 0, 0);
                mTextChevron.setShadowLayer(0, 0, 0, 0);
            }

            // A resource id of 0 means the attribute is absent, and the label keeps whatever text
            // the inflated layout gave it.
            int textResId = a.getResourceId(5, 0);
            if (textResId != 0) {
                String text = context.getString(textResId);
                setText(text);
            }

            // Must run after the typeface and direction fields are set, since setBlinkingChevron
            // reads both.
            setBlinkingChevron(a.getBoolean(0, false));

            // Returns the TypedArray to the framework; no reads may follow.
            a.recycle();
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // While mLayout is null, before binding or after the bindings are cleared, the listener
        // falls back to this view itself.
        if(mLayout != null) {
            mLayout.setOnClickListener(l);
        }
        else {
            super.setOnClickListener(l);
        }
    }

    public void setText(String text) {
        if(mText != null) {
            mText.setText(text);
        }
    }

    /**
     * Builds the chevron from an icon-font character entity, one glyph for right-to-left layouts
     * and another otherwise, and when blink is true starts a repeating flash animation on it.
     */
    private void setBlinkingChevron(boolean blink) {
        SpannableStringBuilder iconString;
        if(mRightToLeftLayout) {
            iconString = new SpannableStringBuilder(Util.fromHtml("&#xE90F;"));
            // Both spans cover only the final character of the converted string.
            iconString.setSpan (new CustomTypefaceSpan("", mTypeface, 1f), iconString.length()-1, iconString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            iconString.setSpan(new StyleSpan(Typeface.BOLD), iconString.length()-1, iconString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        else {
            iconString = new SpannableStringBuilder(Util.fromHtml("&#xE910;"));
            iconString.setSpan (new CustomTypefaceSpan("", mTypeface, 1f), iconString.length()-1, iconString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            iconString.setSpan(new StyleSpan(Typeface.BOLD), iconString.length()-1, iconString.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        if(mTextChevron != null) {
            mTextChevron.setText(iconString);

            if(blink) {
                // Each pass lasts 600 ms and reverses direction, repeating without end, with the
                // start delayed by 200 ms; FlashAnimation receives mLayout along with the two
                // float bounds.
                FlashAnimation enabledOnlyAnimation = new FlashAnimation(0.1f, 1.f, mLayout);
                enabledOnlyAnimation.setDuration(600);
                enabledOnlyAnimation.setStartOffset(200);
                enabledOnlyAnimation.setRepeatMode(Animation.REVERSE);
                enabledOnlyAnimation.setRepeatCount(Animation.INFINITE);

                mTextChevron.startAnimation(enabledOnlyAnimation);
            }
        }
    }
}
