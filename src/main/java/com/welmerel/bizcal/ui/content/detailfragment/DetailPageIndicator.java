/*
 * Draws a row of circle outlines, one per adapter item that shares the current item's start day,
 * plus a filled circle marking the current page, which slides and blends colour while the pager
 * scrolls. Taps beside the middle third step the pager one page, and drags beyond the touch slop
 * become fake drags on the pager. init(ViewPager, ...) must run first: it registers this view as
 * page listener and calls initDay. initDay builds the colour list, count and current page, then
 * calculateOffsetsAndResize lays them out for onDraw. Scrolls that leave the day's items are
 * handed to DetailIndicatorAnimator, and the mSnap fields record the state at the last selection.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.util.ThemeUtil;

import java.util.LinkedList;

public class DetailPageIndicator extends View implements ViewPager.OnPageChangeListener {

    private final Paint mPaintStroke  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill    = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArgbEvaluator mColorEvaluator = new ArgbEvaluator();
    private ViewPager  mViewPager;
    private DetailPagerAdapter mAdapter;
    private BaseItem mNextScrollItem;
    private DetailIndicatorAnimator mAnimator;
    private float mLastMotionX = -1;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private boolean mIsDragging, mIsDarkTheme, mDimmedColors;
    private int mTouchSlop;
    private float mRadiusOrig, mRadius, mThreeRadius, mThreeRadiusOrig, mShortOffset, mLongOffset;
    /**
     * mCount starts at -1 until initDay first succeeds; onDraw and onTouchEvent bail out only on
     * 0.
     */
    private int mFirstPositionOfDay, mCurrentPage, mPagePosition, mCount = -1, mPaddingLeft, mPaddingRight;
    private int mSnapPage;
    private int mSnapPosition;
    private int mSnapCount;
    private int mCurrentStartDay;
    private int mPaddingTop;
    /**
     * One colour per item of the current day, ordered by adapter position, so index i is page i
     * counted from mFirstPositionOfDay.
     */
    private int[] mColors;
    private int mScrollState;
    private float mPageOffset;

    public DetailPageIndicator(Context context) {
        super(context);
        init(context, null);
    }

    public DetailPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public DetailPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Styleable index 0 is read as the background, 1 as the circle radius and 2 as the stroke
     * width. Circle centres are three radii apart, a diameter plus one radius of gap.
     */
    private void init(Context context, AttributeSet attrs) {
        if (isInEditMode()) { return; }

        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DetailPageIndicator);

            mPaintStroke.setStyle(Paint.Style.STROKE);
            mPaintStroke.setStrokeWidth(typedArray.getDimension(2, 0));
            mPaintFill.setStyle(Paint.Style.FILL);

            mRadiusOrig = mRadius = typedArray.getDimension(1, 0);
            mThreeRadiusOrig = mThreeRadius = 3 * mRadius;

            Drawable background = typedArray.getDrawable(0);
            if (background != null) {
                setBackground(background);
            }

            typedArray.recycle();
        }
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
        mAnimator = new DetailIndicatorAnimator(this);
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        mPaddingTop = getPaddingTop();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mViewPager == null) {
            return;
        }

        final int count = mCount;

        if (count == 0) {
            return;
        }

        float strokeRadius, x = 0, y, w;

        // Offsets are computed lazily on first draw because getWidth() is 0 before layout.
        if (mShortOffset <= 0 || mLongOffset <= 0) {
            calculateOffsetsAndResize();
        }

        int width = getWidth();

        strokeRadius = mRadius;

        // Insetting by half the stroke keeps the outline inside the radius. The outlines are drawn
        // only when this changes the radius: with radius 10 and stroke 2, w is 9 and outlines
        // show; with stroke 0 only the filled circle is drawn.
        if (mPaintStroke.getStrokeWidth() > 0) {
            strokeRadius -= mPaintStroke.getStrokeWidth() / 2.0f;
        }

        for (int iLoop = 0; iLoop < count; iLoop++) {
            x = mLongOffset + (iLoop * mThreeRadius);

            y = mShortOffset;
            w = strokeRadius;

            if (w != mRadius) {
                mPaintStroke.setColor(mColors[iLoop]);
                canvas.drawCircle(x, y, mRadius, mPaintStroke);
            }
        }

        // Passes the negated right edge of the last circle plus one, and the view width, using x
        // left over from the loop.
        mAnimator.setDayChangePositions(-1 * (x + mRadius + 1), width);

        // The fill sits between circles by the scroll fraction, clamped to the first and last
        // centre. With page 1, offset 0.5 and radius 5, x is mLongOffset + 22.5.
        float pageOffset = (mCurrentPage + mPageOffset);
        x = mLongOffset + (pageOffset * mThreeRadius);
        y = mShortOffset;

        if (x < mLongOffset) {
            x = mLongOffset;
        } else if (x > mLongOffset + ((count - 1) * mThreeRadius)) {
            x = mLongOffset + ((count - 1) * mThreeRadius);
        }

        canvas.drawCircle(x, y, mRadius, mPaintFill);
    }

    /**
     * Centres the row inside the padded width. With width 200, no padding, radius 5 and 4 items: 5
     * + 100 - 30 = 75, so the centres fall at 75, 90, 105 and 120.
     */
    private void calculateOffsetsAndResize() {
        int width = getWidth();
        mRadius = mRadiusOrig;
        mThreeRadius = mThreeRadiusOrig;

        mShortOffset = mPaddingTop + mRadius;
        mLongOffset = mPaddingLeft + mRadius;
        mLongOffset += ((width - mPaddingLeft - mPaddingRight) / 2f) - (mCount * mThreeRadius / 2f);

        // circles don't fit into the available width, so shrink them
        if (mLongOffset < 0) {
            // The division here is integer division. With 100 px available and 20 items, 100 / 58
            // gives a radius of 1.
            mRadius = (width - mPaddingLeft - mPaddingRight) / (3 * (mCount - 1) + 1);
            mThreeRadius = 3 * mRadius;
            mShortOffset = mPaddingTop + mRadius;
            mLongOffset = mPaddingLeft + mRadius;
            mLongOffset += ((width - mPaddingLeft - mPaddingRight) / 2f) - (mCount * mThreeRadius / 2f);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (super.onTouchEvent(event)) {
            return true;
        }

        if (mViewPager == null || mCount == 0) {
            return false;
        }

        // Masking strips the pointer index bits so multi-touch actions match the cases below.
        final int action = event.getAction() & MotionEventCompat.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = MotionEventCompat.getPointerId(event, 0);
                mLastMotionX = event.getX();
                break;

            case MotionEvent.ACTION_MOVE: {
                final int activePointerIndex = MotionEventCompat.findPointerIndex(event, mActivePointerId);
                final float x = MotionEventCompat.getX(event, activePointerIndex);
                final float deltaX = x - mLastMotionX;

                if (!mIsDragging) {
                    if (Math.abs(deltaX) > mTouchSlop) {
                        mIsDragging = true;
                    }
                }

                if (mIsDragging) {
                    mLastMotionX = x;
                    // A fake drag is started on the first move past the slop and reused
                    // afterwards; if the pager refuses to begin one, the movement is dropped.
                    if (mViewPager.isFakeDragging() || mViewPager.beginFakeDrag()) {
                        mViewPager.fakeDragBy(deltaX);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only a tap, not the end of a drag, steps a page. With width 600, x below 200
                // goes back and x above 400 goes forward, while the 200–400 band does nothing. A
                // cancel is consumed without moving the pager.
                if (!mIsDragging) {
                    final int count = mCount;
                    final int width = getWidth();
                    final float halfWidth = width / 2f;
                    final float sixthWidth = width / 6f;

                    // a tap on the left or right part moves one page back or forward
                    if ((mCurrentPage > 0) && (event.getX() < halfWidth - sixthWidth)) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            mViewPager.setCurrentItem(mPagePosition - 1);
                        }
                        return true;
                    } else if ((mCurrentPage < count - 1) && (event.getX() > halfWidth + sixthWidth)) {
                        if (action != MotionEvent.ACTION_CANCEL) {
                            mViewPager.setCurrentItem(mPagePosition + 1);
                        }
                        return true;
                    }
                }

                mIsDragging = false;
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                if (mViewPager.isFakeDragging()) mViewPager.endFakeDrag();
                break;

            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(event);
                mLastMotionX = MotionEventCompat.getX(event, index);
                mActivePointerId = MotionEventCompat.getPointerId(event, index);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventCompat.getActionIndex(event);
                final int pointerId = MotionEventCompat.getPointerId(event, pointerIndex);
                if (pointerId == mActivePointerId) {
                    // When the active pointer lifts, tracking moves to the other one; only pointer
                    // indices 0 and 1 are considered.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    mActivePointerId = MotionEventCompat.getPointerId(event, newPointerIndex);
                }
                mLastMotionX = MotionEventCompat.getX(event, MotionEventCompat.findPointerIndex(event, mActivePointerId));
                break;
        }

        return true;
    }

    /**
     * The same pager only reapplies the selection. A new pager must already have an adapter, or an
     * IllegalStateException is thrown, and that adapter is cast to DetailPagerAdapter.
     */
    public void init(ViewPager view, int initialSelection, boolean isDarkTheme, boolean dimmedColors, boolean modal) {
        if (mViewPager == view) {
            init(initialSelection, modal);
            return;
        }

        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }

        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        mViewPager = view;
        mIsDarkTheme = isDarkTheme;
        mDimmedColors = dimmedColors;

        mAdapter = (DetailPagerAdapter) mViewPager.getAdapter();

        init(initialSelection, modal);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
    }

    /**
     * A negative selection skips recomputing the day and snapshot. Removing the listener before
     * adding it keeps it from being registered twice. modal chooses whether the animator moves up
     * or down.
     */
    private void init(int initialSelection, boolean modal) {
        if (initialSelection >= 0) {
            mViewPager.removeOnPageChangeListener(this);
            mViewPager.addOnPageChangeListener(this);
            initDay(initialSelection, true);

            mSnapPage = mCurrentPage;
            mSnapCount = mCount;
            mSnapPosition = mPagePosition;
        }

        if (mCount > 0) {
            invalidate();
            if (modal) {
                mAnimator.moveUp();
            } else {
                moveDown();
            }
        }
    }

    /**
     * Returns without changing state if events are not loaded or no item exists at the position.
     * On the same day without search, only the current page and fill colour move when the page
     * lies inside the known range; otherwise the day is rebuilt.
     */
    protected void initDay(int position, boolean search) {
        if (search || mPagePosition != position || mNextScrollItem == null) {
            mNextScrollItem = mAdapter.getBaseItem(position);
        }

        if (!mAdapter.eventsLoaded() || mNextScrollItem == null) {
            return;
        }

        int day = mNextScrollItem.getStartDay();

        if (mCurrentStartDay == day && !search) {
            mPagePosition = position;
            mCurrentPage = position - mFirstPositionOfDay;
            if (mCurrentPage >= 0 && mCurrentPage < mCount) {
                mPaintFill.setColor(mColors[mCurrentPage]);
                return;
            }
        }

        // collect the colors of all items of the same day around the position
        mCurrentStartDay = day;

        int firstPositionOfDay = position;
        // push adds at the head while walking backwards, so the head holds the earliest position
        // and popping yields ascending order. For position 5 with items 3–6 on one day, listBefore
        // is [3, 4] and listAfter is [6], giving colours in the order 3, 4, 5, 6, with first
        // position 3, current page 2 and count 4.
        final LinkedList<Integer> listBefore = new LinkedList<>();
        final LinkedList<Integer> listAfter = new LinkedList<>();

        BaseItem item;

        while (firstPositionOfDay > 0) {
            item = mAdapter.getBaseItem(firstPositionOfDay - 1);
            if (item != null && item.getStartDay() == day) {
                firstPositionOfDay--;
                listBefore.push(getColor(item));
            } else {
                break;
            }
        }

        final int count = mAdapter.getCount();
        int nextPosition = position + 1;
        while (nextPosition < count) {
            item = mAdapter.getBaseItem(nextPosition);
            if (item != null && item.getStartDay() == day) {
                listAfter.add(getColor(item));
            } else {
                break;
            }
            nextPosition++;
        }

        int colorSet = 0;
        final int[] colors = new int[listBefore.size() + 1 + listAfter.size()];

        while (!listBefore.isEmpty()) {
            colors[colorSet++] = listBefore.pop();
        }

        colors[colorSet++] = getColor(mAdapter.getBaseItem(position));

        while (!listAfter.isEmpty()) {
            colors[colorSet++] = listAfter.poll();
        }

        mPagePosition = position;
        mFirstPositionOfDay = firstPositionOfDay;
        mCurrentPage = mPagePosition - mFirstPositionOfDay;
        mColors = colors;
        mCount = colors.length;

        mPaintFill.setColor(mColors[mCurrentPage]);
        calculateOffsetsAndResize();
    }

    private int getColor(BaseItem item) {
        // Dark theme without dimming shifts each item colour through ThemeUtil; otherwise the item
        // colour is used as is.
        if (mIsDarkTheme && !mDimmedColors) {
            return ThemeUtil.getDarkerLighterColor(item.getColor(), true);
        } else {
            return item.getColor();
        }
    }

    public void setPositions(int position, float offset) {
        mAnimator.setIndicatorPositions(position, offset);
        moveDown();
    }

    public void moveDown() {
        mAnimator.moveDown(true);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        mScrollState = state;

        // Idle lets the animator move the indicator down; the start of a user drag shows it.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            mAnimator.moveDown(false);
        } else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            mAnimator.show();
        }
    }

    /**
     * Returns the height of the fragment at the last selected position, or -1 if there is no
     * pager, adapter or fragment.
     */
    protected int getPageHeight() {
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return -1;
        }

        DetailFragmentPage page = ((DetailPagerAdapter) mViewPager.getAdapter()).getFragment(mSnapPosition);
        return (page != null) ? page.getHeight() : -1;
    }

    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
        mAnimator.onPageScrolled(position, positionOffset);

        // A position is allowed only when both it and the next page are in the current day. With
        // first position 3 and count 4, positions 3–5 qualify, but 2 and 6 do not.
        int page = position - mFirstPositionOfDay;
        boolean pageAllowed = (page >= 0 && page < mCount - 1);

        if (pageAllowed) {
            mPageOffset = positionOffset;
        }

        if (mScrollState == ViewPager.SCROLL_STATE_DRAGGING && !pageAllowed && mAnimator.isIdle()) {
            // scrolling beyond the current day's items
            mPageOffset = 0;

            // Dragging forward from the snapped page reports that same position, so the pair is
            // passed as (position, position + 1); dragging backward reports the previous position,
            // and the pair is reversed.
            boolean isScrolledUp = position == mSnapPosition;
            if (!isScrolledUp) {
                mAnimator.startChangeDay(position + 1, position);
            } else {
                mAnimator.startChangeDay(position, position + 1);
            }
        } else if (positionOffset > 0 && positionOffset < 1 && pageAllowed && position >= mFirstPositionOfDay) {
            initDay(position, false);

            if (mCurrentPage >= mCount - 1) {
                mPaintFill.setColor(mColors[mCount - 1]);
            } else if (mCurrentPage < 0) {
                mPaintFill.setColor(mColors[0]);
            } else {
                // The fill blends from the current colour to the next by the scroll fraction; at
                // 0.5 each ARGB channel is halfway.
                int newPosOffset = (Integer) mColorEvaluator.evaluate(positionOffset, mColors[mCurrentPage], mColors[mCurrentPage + 1]);
                mPaintFill.setColor(newPosOffset);
            }

            invalidate();
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Recomputes the day, then snapshots page, count and position as the reference for later
        // day-change detection in onPageScrolled.
        initDay(position, false);
        mSnapPage = position - mFirstPositionOfDay;
        mSnapCount = mCount;
        mSnapPosition = mPagePosition;

        if (mAnimator.startInvalidate()) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
    }

    private int measureLong(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY || mViewPager == null) {
            result = specSize;
        } else {
            final int count = mCount;
            // Two radii per circle plus one radius of gap between circles, plus one pixel. With 4
            // items, radius 5 and no padding: 40 + 15 + 1 = 56.
            result = (int) (getPaddingLeft() + getPaddingRight() + (count * 2 * mRadius) + ((count - 1) * mRadius) + 1);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int measureShort(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            // One diameter plus vertical padding and one pixel; EXACTLY uses the given size, and
            // AT_MOST caps at it.
            result = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }
}
