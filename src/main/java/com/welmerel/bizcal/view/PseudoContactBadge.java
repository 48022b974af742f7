/*
 * Image view that paints its drawable itself and then, when a name is set, lays a dark strip
 * across the bottom with the name written in white. The attendee status passed to setContactInfo
 * decides whether a coloured status circle is drawn ahead of the name. setFadeOutBadge lowers the
 * alpha of the image, the circle and the name. All positions mirror when the layout direction read
 * in init is right to left.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;

import com.dftsoft.fopz.app.R;

public class PseudoContactBadge extends AppCompatImageView {

    private String mContactName;
    private Paint mNamePaint;
    private Paint mHighlightPaint;
    private Paint mPaintCircle;
    private Rect mRect;
    private float mTextMarginTopBottom;
    private float mTextMarginLeftRight;

    private boolean mRightToLeftLayout;

    private int mStatus;

    private boolean mFadeOutBadge = false;
    private boolean mFadeOutStrong = false;

    public PseudoContactBadge(Context context) {
        super(context);
        init();
    }

    private void init() {
        mRect = new Rect();
        // Read once here and then used for every draw.
        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        mNamePaint = new Paint();
        mNamePaint.setAntiAlias(true);
        mNamePaint.setColor(Color.WHITE);
        mNamePaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        mNamePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.week_birthday_contact_text_size));

        if (mRightToLeftLayout) {
            // With right alignment, the x passed to drawText is the right end of the text, which
            // is why the RTL positions below are measured from the right edge.
            mNamePaint.setTextAlign(Paint.Align.RIGHT);
        }

        mHighlightPaint = new Paint();
        mHighlightPaint.setColor(Color.BLACK);
        // An alpha of 125 out of 255 makes the name strip roughly half-transparent black.
        mHighlightPaint.setAlpha(125);


        mPaintCircle = new Paint();
        mPaintCircle.setStyle(Paint.Style.FILL);
        mTextMarginTopBottom = getResources().getDimensionPixelSize(R.dimen.week_birthday_contact_text_margin_top_bottom_small);
        mTextMarginLeftRight = getResources().getDimensionPixelSize(R.dimen.week_birthday_contact_text_margin_left_right);
    }

    /**
     * A status of -1 means no status circle; the three CalendarContract attendee statuses choose
     * green, red or yellow.
     */
    public void setContactInfo(String contactName, int status) {
        mContactName = contactName;
        mStatus = status;
        invalidate();
    }

    /**
     * Does not call invalidate; the new fade values apply at the next onDraw.
     */
    public void setFadeOutBadge(boolean status, boolean strong) {
        mFadeOutBadge = status;
        mFadeOutStrong = strong;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // super.onDraw is not called; the drawable is drawn here with the image matrix, padding
        // and crop-to-padding, plus the fade alpha.
        Drawable drawable = getDrawable();
        Matrix matrix = getImageMatrix();

        if (drawable != null) {
            if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
                // This shortcut draws the drawable without touching its alpha; the fade is applied
                // only in the branch below.
                if (matrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
                    drawable.draw(canvas);
                } else {
                    int saveCount = canvas.getSaveCount();
                    canvas.save();
                    if (getCropToPadding()) {
                        int scrollX = getScrollX();
                        int scrollY = getScrollY();
                        // The clip is the padded content box, shifted by the scroll offset so that
                        // it follows the visible area.
                        canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
                                scrollX + getRight() - getLeft() - getPaddingRight(),
                                scrollY + getBottom() - getTop() - getPaddingBottom());
                    }
                    canvas.translate(getPaddingLeft(), getPaddingTop());
                    if (matrix != null) {
                        canvas.concat(matrix);
                    }
                    if(mFadeOutBadge) {
                        // The alpha is set on the drawable itself and is reset to opaque when not fading.
                        drawable.setAlpha(mFadeOutStrong ? 20 : 90);
                    } else {
                        drawable.setAlpha(255);
                    }
                    drawable.draw(canvas);
                    canvas.restoreToCount(saveCount);
                }
            }
        }

        if(mContactName != null) {
            float textHeight = mNamePaint.getFontSpacing();

            // draw name background
            float rectTop = getHeight() - (mTextMarginTopBottom * 2 + textHeight);
            canvas.drawRect(0, rectTop, getWidth(), getHeight(), mHighlightPaint);

            // Resets any fade alpha left on this shared paint by the previous draw.
            mNamePaint.setAlpha(255);
            mNamePaint.getTextBounds(mContactName, 0, mContactName.length(), mRect);
            // The baseline centres the measured text bounds inside the strip: bounds 14 high give
            // (28 - 14) / 2 = 7, so y = 93.
            float y = getHeight() - ((mTextMarginTopBottom * 2 + textHeight) - mRect.height()) / 2;
            // A status other than the three below keeps -1, which as an ARGB int is opaque white.
            int color = -1;
            switch (mStatus) {
                case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
                    color = Color.GREEN;
                    break;
                case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
                    color = Color.RED;
                    break;
                case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                    color = Color.YELLOW;
                    break;
            }

            float x;
            // Status -1 draws only the name at the start margin, and the fade flag does not affect
            // the name here.
            if(mStatus == -1) {
                if(!mRightToLeftLayout) {
                    x = getPaddingLeft() + mTextMarginLeftRight;
                } else {
                    x = getWidth() - getPaddingRight() - mTextMarginLeftRight;
                }
                canvas.drawText(mContactName, x, y, mNamePaint);
            } else {
                // setColor also sets alpha from the colour, so the circle is opaque again unless
                // the fade below lowers it.
                mPaintCircle.setColor(color);

                if(mFadeOutBadge) {
                    mPaintCircle.setAlpha(mFadeOutStrong ? 20 : 90);
                    // These alphas are set on the shared paints; the name alpha is reset to
                    // opaque at the start of each draw.
                    mNamePaint.setAlpha(mFadeOutStrong ? 20 : 90);
                }

                // The circle's diameter and the space around it are rounded to whole pixels and
                // looked up on every draw.
                int minorMargin = Math.round(getResources().getDimension(R.dimen.invite_status_circle_size));
                int margin = Math.round(getResources().getDimension(R.dimen.invite_status_circle_padding));

                float circleX;
                float cy;
                if(!mRightToLeftLayout) {
                    // Integer halving: with a margin of 8 and a diameter of 12, the circle's
                    // centre x is 14.
                    circleX = margin + minorMargin / 2;
                } else {
                    circleX = getWidth() - margin - minorMargin / 2;
                }
                // Uses the same rule as the text baseline with the diameter in place of the text
                // height: a strip 28 high, a diameter of 12 and a view height of 100 give cy = 100
                // - 8 = 92.
                cy = (getHeight() - ((mTextMarginTopBottom * 2 + textHeight) - minorMargin) / 2);
                canvas.drawCircle(circleX, cy, minorMargin / 2f, mPaintCircle);

                if(!mRightToLeftLayout) {
                    // The name starts after the circle, leaving one margin on each side of it: a
                    // margin of 8, a diameter of 12 and no padding give x = 28.
                    x = getPaddingLeft() + margin * 2 + minorMargin;
                } else {
                    x = getWidth() - getPaddingRight() - margin * 2 - minorMargin;
                }

                canvas.drawText(mContactName, x, y, mNamePaint);
            }
        }
    }
}
