/*
 * Square contact badge that draws its image the way ImageView does, optionally faded, then
 * overlays a darkened band at the bottom holding the contact name, an optional age and an optional
 * coloured status circle. setContactInfo stores the text and status and invalidates;
 * setFadeOutBadge only stores flags, which apply at the next draw. Horizontal placement mirrors
 * for right-to-left layouts, detected once at construction: the name paint is right-aligned and
 * the age and circle swap sides.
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
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.QuickContactBadge;

import com.dftsoft.fopz.app.R;

public class ContactBadge extends QuickContactBadge {

    private String mContactName, mAge;
    private Paint mNamePaint, mAgePaint, mHighlightPaint;
    private Rect mRect;
    private float mTextMarginLeftRight, mTextMarginTopBottom;

    /**
     * When the badge is faded, mFadeOutStrong picks image alpha 20 over 90.
     */
    private boolean mFadeOutBadge = false, mFadeOutStrong = false;

    /**
     * mStatus of -1 means no status circle is drawn.
     */
    private int mFadeOutTextColor, mStatus;

    private boolean mRightToLeftLayout;

    private Paint mPaintCircle;

    public ContactBadge(Context context) {
        super(context);
        init(context);
    }

    public ContactBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ContactBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mRect = new Rect();

        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == LAYOUT_DIRECTION_RTL;

        mNamePaint = new Paint();
        mNamePaint.setAntiAlias(true);
        mNamePaint.setColor(Color.WHITE);
        mNamePaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        mNamePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.week_birthday_contact_text_size));
        if(mRightToLeftLayout) {
            mNamePaint.setTextAlign(Paint.Align.RIGHT);
        }

        mAgePaint = new Paint();
        mAgePaint.setAntiAlias(true);
        mAgePaint.setColor(Color.WHITE);
        mAgePaint.setTypeface(Typeface.create("sans-serif-light", Typeface.BOLD));
        mAgePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.week_birthday_contact_text_age_size));

        mHighlightPaint = new Paint();
        mHighlightPaint.setColor(Color.BLACK);
        // Alpha 125 of 255 makes the black band behind the text roughly half opaque.
        mHighlightPaint.setAlpha(125);

        mPaintCircle = new Paint();
        mPaintCircle.setStyle(Paint.Style.FILL);

        mTextMarginTopBottom = (float) getResources().getDimensionPixelSize(R.dimen.week_birthday_contact_text_margin_top_bottom_small);
        mTextMarginLeftRight = (float) getResources().getDimensionPixelSize(R.dimen.week_birthday_contact_text_margin_left_right);

        mFadeOutTextColor = ContextCompat.getColor(context, R.color.disabled_events_tasks);
    }

    public void setContactInfo(String name, String age) {
        setContactInfo(name, age, -1);
    }

    public void setContactInfo(String name, String age, int status) {
        mContactName = name;

        mStatus = status;

        if(age != null) {
            // The leading space separates age from name; a null age becomes an empty string, so
            // mAge is not null after this call.
            mAge = " " + age;
        }
        else {
            mAge = "";
        }

        invalidate();
    }

    public void setFadeOutBadge(boolean fadeOutBadge, boolean fadeOutStrong) {
        mFadeOutBadge = fadeOutBadge;
        mFadeOutStrong = fadeOutStrong;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // Height is forced to the measured width, so the badge is square.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();

        Matrix drawableMatrix = getImageMatrix();

        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {

            // With no matrix and no top or left padding the drawable is drawn directly; on this
            // path its alpha and the text paint colours are left as they were.
            if (drawableMatrix == null && getPaddingTop() == 0 && getPaddingLeft() == 0) {
                drawable.draw(canvas);
            }
            else {
                // Restoring to the saved count undoes the clip, translate and matrix, so the text
                // below draws in view coordinates.
                int saveCount = canvas.getSaveCount();
                canvas.save();

                // As in ImageView, cropToPadding clips the drawable to the padded area, shifted by
                // the scroll offset.
                if (getCropToPadding()) {
                    final int scrollX = getScrollX();
                    final int scrollY = getScrollY();
                    canvas.clipRect(scrollX + getPaddingLeft(), scrollY + getPaddingTop(),
                            scrollX + getRight() - getLeft() - getPaddingRight(),
                            scrollY + getBottom() - getTop() - getPaddingBottom());
                }

                canvas.translate(getPaddingLeft(), getPaddingTop());

                if (drawableMatrix != null) {
                    canvas.concat(drawableMatrix);
                }

                if(mFadeOutBadge) {
                    // The drawable and paints keep state across draws, so the non-faded branch
                    // resets all three to full alpha and white.
                    drawable.setAlpha(mFadeOutStrong ? 20 : 90);
                    mNamePaint.setColor(mFadeOutTextColor);
                    mAgePaint.setColor(mFadeOutTextColor);
                }
                else {
                    drawable.setAlpha(255);
                    mNamePaint.setColor(Color.WHITE);
                    mAgePaint.setColor(Color.WHITE);
                }

                drawable.draw(canvas);
                canvas.restoreToCount(saveCount);
            }
        }

        if(mContactName != null) {
            // Band height is one age-font line spacing plus a margin above and below, across the
            // full width at the bottom.
            float textLineHeight = mAgePaint.getFontSpacing();
            canvas.drawRect(0, getHeight() - (textLineHeight + mTextMarginTopBottom * 2), getWidth(), getHeight(), mHighlightPaint);

            mNamePaint.getTextBounds(mContactName, 0, mContactName.length(), mRect);
            float nameWidth = mRect.width();
            float nameHeight = mRect.height();

            // Centres the name's bounds height in the band: with height 100, line spacing 20 and
            // margin 4 the band is 28 tall, and a name 14 high gets baseline 100 - (28 - 14) / 2 =
            // 93.
            float yBase = getHeight() - ((textLineHeight + mTextMarginTopBottom * 2 - nameHeight) / 2);

            if(mAge != null) {
                float ageWidth = mAgePaint.measureText(mAge);
                float ageX;

                if(mRightToLeftLayout) {
                    ageX = getPaddingLeft();
                }
                else {
                    // In left-to-right layouts the age is right-aligned: width 100, age width 20,
                    // no padding and margin 8 put it at x 72; in right-to-left it starts at the
                    // left padding.
                    ageX = getWidth() - ageWidth - getPaddingRight() - mTextMarginLeftRight;
                }

                canvas.drawText(mAge, ageX, yBase, mAgePaint);

                // When name, age and both margins exceed the canvas width, breakText counts how
                // many characters fit the space left of the age, measuring from the end of the
                // name, and the name is cut to that many leading characters. The cut is written
                // back to mContactName, so it persists until setContactInfo runs again.
                if(nameWidth + ageWidth + mTextMarginLeftRight * 2 > canvas.getWidth()) {
                    int maxLength = mNamePaint.breakText(mContactName, false, getWidth() - ageWidth - getPaddingRight() - mTextMarginLeftRight, null);
                    mContactName = mContactName.substring(0, maxLength);
                }
            }
            if(mStatus != -1) {

                // circle color depends on the invite status
                int color;
                // Statuses 1, 2 and 4 get green, red and yellow; any other value except -1 draws a
                // white circle.
                switch (mStatus) {
                    case 1:
                        color = Color.GREEN;
                        break;
                    case 2:
                        color = Color.RED;
                        break;
                    case 4:
                        color = Color.YELLOW;
                        break;
                    default:
                        color = Color.WHITE;
                }

                mPaintCircle.setColor(color);

                // Both sizes are rounded to whole pixels, and circleSize / 2 below is integer
                // division, e.g. 9 gives 4.
                int circleSize = Math.round(getResources().getDimension(R.dimen.invite_status_circle_size));
                int circlePadding = Math.round(getResources().getDimension(R.dimen.invite_status_circle_padding));

                float xCircle, xText;
                if(mRightToLeftLayout) {
                    xCircle = getWidth() - circlePadding - circleSize / 2;
                    xText = getWidth() - getPaddingRight() - circlePadding * 2 - circleSize;
                }
                else {
                    // With circle size 10 and padding 4 the centre sits at x 9 and the name starts
                    // 18 px past the left padding, clearing the circle and a gap on each side.
                    xCircle = circleSize / 2 + circlePadding;
                    xText = getPaddingLeft() + circlePadding * 2 + circleSize;
                }

                // The circle is centred vertically in the band, e.g. 100 - (28 - 10) / 2 = 91 for
                // a 28 px band on a 100 px badge.
                canvas.drawCircle(xCircle,
                        getHeight() - ((textLineHeight + mTextMarginTopBottom * 2 - circleSize) / 2),
                        circleSize / 2f,
                        mPaintCircle);

                canvas.drawText(mContactName, xText, yBase, mNamePaint);
            }
            else {
                float xBase;
                if(mRightToLeftLayout) {
                    // The name paint is right-aligned in right-to-left layouts, so this x is the
                    // right edge of the text.
                    xBase = getWidth() - getPaddingRight() - mTextMarginLeftRight;
                }
                else {
                    xBase = getPaddingLeft() + mTextMarginLeftRight;
                }

                canvas.drawText(mContactName, xBase, yBase, mNamePaint);
            }
        }
    }
}
