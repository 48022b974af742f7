package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The row (or column) of tabs inside the favorite bar. Under each tab, or beside it when the strip
 * is vertical, it draws a bar in the collection's color: thick and opaque for an activated
 * collection, thin and faded otherwise. Tab texts take the activated or the inactive text color.
 */
class FavoriteBarStrip extends LinearLayout {

    /**
     * Alpha of the bar of a collection that is not activated, about 40 %.
     */
    private static final int INACTIVE_ALPHA = 0x66;

    private FavoriteBarLayout.FavoriteBarLayoutAdapter mAdapter;
    private final Paint mBarPaint = new Paint();
    private final int mActiveBarThickness;
    private final int mInactiveBarThickness;

    /**
     * Index 0 is the text color of activated tabs, index 1 that of the others.
     */
    private int[] mTextColors;
    private boolean mPreviewMode;
    private int mPreviewTextColor;

    FavoriteBarStrip(Context context) {
        super(context);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        mActiveBarThickness = (int) (4 * density);
        mInactiveBarThickness = (int) (2 * density);
    }

    void setFavoriteBarLayoutAdapter(FavoriteBarLayout.FavoriteBarLayoutAdapter adapter) {
        mAdapter = adapter;
        invalidate();
    }

    /**
     * In preview mode every tab text uses the preview color, whatever its state.
     */
    void setPreviewMode(boolean previewMode, int previewTextColor) {
        mPreviewMode = previewMode;
        mPreviewTextColor = previewTextColor;
        applyTextColors();
    }

    void setTextColors(int[] textColors) {
        mTextColors = textColors;
        applyTextColors();
    }

    private void applyTextColors() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child instanceof TextView)) {
                continue;
            }
            if (mPreviewMode) {
                ((TextView) child).setTextColor(mPreviewTextColor);
            } else if (mTextColors != null && mTextColors.length > 0) {
                boolean activated = isActivated(i);
                int color = activated || mTextColors.length == 1 ? mTextColors[0] : mTextColors[1];
                ((TextView) child).setTextColor(color);
            }
        }
    }

    private boolean isActivated(int position) {
        return mAdapter != null && position < mAdapter.getCount() && mAdapter.isActivated(position);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mAdapter == null) {
            return;
        }
        int count = Math.min(getChildCount(), mAdapter.getCount());
        boolean vertical = getOrientation() == VERTICAL;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            boolean activated = mAdapter.isActivated(i);
            int color = mAdapter.getColor(i);
            if (!activated) {
                color = Color.argb(INACTIVE_ALPHA, Color.red(color), Color.green(color), Color.blue(color));
            }
            mBarPaint.setColor(color);
            int thickness = activated ? mActiveBarThickness : mInactiveBarThickness;
            if (vertical) {
                // The bar runs along the start edge of the tab.
                if (rtl) {
                    canvas.drawRect(child.getRight() - thickness, child.getTop(), child.getRight(), child.getBottom(), mBarPaint);
                } else {
                    canvas.drawRect(child.getLeft(), child.getTop(), child.getLeft() + thickness, child.getBottom(), mBarPaint);
                }
            } else {
                canvas.drawRect(child.getLeft(), child.getBottom() - thickness, child.getRight(), child.getBottom(), mBarPaint);
            }
        }
    }
}
