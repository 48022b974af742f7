package com.welmerel.bizcal.languageparsing.backgroundspan;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ReplacementSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws its text on a rounded rectangle of one colour, with the text padding on both sides. Build
 * a whole text with {@link Builder}: plain parts stay as they are, coloured parts get this span
 * and one spacing character before and one after, so every coloured part moves the following
 * text on by two characters.
 */
public class RoundedCornersBackgroundSpan extends ReplacementSpan {

    /**
     * The character put before and after each coloured part; it is drawn as empty space of half
     * the parts spacing.
     */
    private static final String SPACER = "\u200A";

    private final int mBackgroundColor;
    private final float mTextPadding;
    private final float mCornersRadius;

    public RoundedCornersBackgroundSpan(int backgroundColor, float textPadding, float cornersRadius) {
        mBackgroundColor = backgroundColor;
        mTextPadding = textPadding;
        mCornersRadius = cornersRadius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end) + 2 * mTextPadding);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        int textColor = paint.getColor();
        float width = paint.measureText(text, start, end) + 2 * mTextPadding;
        RectF rect = new RectF(x, top, x + width, bottom);
        paint.setColor(mBackgroundColor);
        canvas.drawRoundRect(rect, mCornersRadius, mCornersRadius, paint);
        paint.setColor(textColor);
        canvas.drawText(text, start, end, x + mTextPadding, y, paint);
    }

    /**
     * Empty space of a fixed width.
     */
    private static class SpacingSpan extends ReplacementSpan {
        private final float mWidth;

        SpacingSpan(float width) {
            mWidth = width;
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return Math.round(mWidth);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        }
    }

    public static class Builder {
        private final Context mContext;
        private final List<String> mParts = new ArrayList<>();
        private final List<Integer> mColors = new ArrayList<>();
        private float mTextPadding;
        private float mPartsSpacing;
        private float mCornersRadius;

        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Space in pixels between a coloured part's text and the edge of its background.
         */
        public Builder setTextPadding(float padding) {
            mTextPadding = padding;
            return this;
        }

        /**
         * Space in pixels between a coloured part and the text around it.
         */
        public Builder setPartsSpacing(float spacing) {
            mPartsSpacing = spacing;
            return this;
        }

        public Builder setCornersRadius(float radius) {
            mCornersRadius = radius;
            return this;
        }

        public Builder setCornersRadiusRes(int dimenRes) {
            return setCornersRadius(mContext.getResources().getDimension(dimenRes));
        }

        /**
         * Adds text without a background.
         */
        public Builder addTextPart(String text) {
            mParts.add(text);
            mColors.add(null);
            return this;
        }

        /**
         * Adds text on a rounded background of the given colour.
         */
        public Builder addTextPart(String text, int backgroundColor) {
            mParts.add(text);
            mColors.add(backgroundColor);
            return this;
        }

        public Spannable build() {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            for (int i = 0; i < mParts.size(); i++) {
                String part = mParts.get(i);
                Integer color = mColors.get(i);
                if (color == null) {
                    sb.append(part);
                    continue;
                }
                appendSpacer(sb);
                int start = sb.length();
                sb.append(part);
                if (sb.length() > start) {
                    sb.setSpan(new RoundedCornersBackgroundSpan(color, mTextPadding, mCornersRadius),
                            start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                appendSpacer(sb);
            }
            return sb;
        }

        private void appendSpacer(SpannableStringBuilder sb) {
            int start = sb.length();
            sb.append(SPACER);
            sb.setSpan(new SpacingSpan(mPartsSpacing / 2), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
