/*
 * Moves a DetailPageIndicator in two ways, guided by a small state machine. While the pager swipes
 * from one day to the next, it slides the indicator sideways and swaps the shown day. It also
 * slides the indicator below its place and back. startChangeDay must come before the
 * onPageScrolled calls of a swipe, and setIndicatorPositions and setDayChangePositions supply the
 * coordinates the moves use. moveUp brings the indicator in and calls moveDown(true) when that
 * animation ends or is cancelled, while show cancels a move and snaps the indicator to the top
 * position.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.animation.Animator;
import android.view.ViewPropertyAnimator;

class DetailIndicatorAnimator {
    private DetailPageIndicator mIndicator;
    /**
     * Obtained once in the constructor and reused by moveDown, moveUp and show.
     */
    private ViewPropertyAnimator mAnimator;

    private float mTopPosition;
    private float mIndicatorY;
    private float mLeftEndPosition;
    private float mRightEndPosition;

    private boolean mDayChangeFirstAnim;

    private int mStartPage;
    private int mEndPage;

    private AnimationState mState = AnimationState.IDLE;

    DetailIndicatorAnimator(DetailPageIndicator indicator) {
        mIndicator = indicator;
        mAnimator = mIndicator.animate();
    }

    void startChangeDay(int startPage, int endPage) {
        // Equal pages count as a left change. The flag starts at the isMoveRight value the first
        // scroll event will have: false for a right swipe starting near offset 0, true for a left
        // swipe starting near 1. So the day text changes only once the offset crosses 0.5.
        if (startPage < endPage) {
            mState = AnimationState.DAY_CHANGE_RIGHT;
            mDayChangeFirstAnim = false;
        } else {
            mState = AnimationState.DAY_CHANGE_LEFT;
            mDayChangeFirstAnim = true;
        }
        mStartPage = startPage;
        mEndPage = endPage;
    }

    void moveDown(boolean delayed) {
        int height = mIndicator.getPageHeight();
        if (height > 0) {
            // Hides only when mIndicatorY lies in (0, height]. Otherwise, including while it still
            // holds its initial 0, the indicator is snapped back to the top.
            if (!(mIndicatorY > 0 && height >= mIndicatorY)) {
                show();
            } else {
                // Skipped while another move or a day change runs.
                if (mState != AnimationState.IDLE)
                    return;

                // Animating to getHeight() + 1 moves the indicator one pixel more than its own
                // height below its laid-out place, after 1000 ms when delayed is true.
                mState = AnimationState.MOVE_DOWN;

                // Start animation
                mAnimator.translationY(mIndicator.getHeight() + 1)
                        .setStartDelay(delayed ? 1000 : 0)
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mState = AnimationState.IDLE;
                            }
                        });
            }
        }
    }

    void moveUp() {
        mState = AnimationState.MOVE_UP;
        // Starts from the same offset that moveDown animates to, then animates back to 0.
        mIndicator.setTranslationY(mIndicator.getHeight() + 1);

        // Start animation
        mAnimator.translationY(0)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    // Both end and cancel return to IDLE first, so moveDown(true) is not rejected
                    // by its state check.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mState = AnimationState.IDLE;
                        moveDown(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mState = AnimationState.IDLE;
                        moveDown(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
    }

    void show() {
        // MOVE_UP is left alone so show does not undo an indicator coming into view.
        if (mIndicator.getY() != mTopPosition && mState != AnimationState.MOVE_UP) {
            // The listener is cleared before cancel, so the cancel does not reach moveUp's
            // listener and start another moveDown.
            mState = AnimationState.IDLE;

            // Cancel animation and reset
            mAnimator.setStartDelay(0).setListener(null).cancel();
            mIndicator.setY(mTopPosition);
        }
    }

    void onPageScrolled(int position, float positionOffset) {
        boolean isLeftSwipe = mState == AnimationState.DAY_CHANGE_LEFT;
        // Offset 0 means the pager rests on a page. A position outside the two pages means it
        // skipped past the target day.
        if (positionOffset == 0 || (position != mStartPage && position != mEndPage)) {
            mState = AnimationState.IDLE;

            // We had to jump one day while scrolling (too fast?) => move indicator back and set day
            catchTooFastScroll(position);

            return;
        }

        // The pager reports the left page of the pair. A right swipe from 3 to 4 scrolls with
        // position 3 (mStartPage) and the offset rising to 1. A left swipe from 4 to 3 scrolls
        // with position 3 (mEndPage) and the offset falling to 0.
        if ((isLeftSwipe && position == mEndPage) || (!isLeftSwipe && position == mStartPage)) {
            boolean isMoveRight = positionOffset > 0.5f;

            // Distribute position offset over left and right side
            float translationX;
            // Offset 0.25 gives leftEnd * 0.5, reaching leftEnd at 0.5. Past 0.5 it jumps to
            // rightEnd and shrinks back, so 0.75 gives rightEnd * 0.5 and 1 gives 0.
            if (isMoveRight) {
                translationX = mRightEndPosition * (1 - positionOffset) * 2;
            } else {
                translationX = mLeftEndPosition * positionOffset * 2;
            }
            mIndicator.setX(translationX);

            // Change day text at animation middle
            if (isMoveRight != mDayChangeFirstAnim) {
                mDayChangeFirstAnim = isMoveRight;

                int dayToShow;
                if ((isMoveRight && mState == AnimationState.DAY_CHANGE_RIGHT) || (!isMoveRight && mState == AnimationState.DAY_CHANGE_LEFT)) {
                    dayToShow = mEndPage;
                } else {
                    dayToShow = mStartPage;
                }
                mIndicator.initDay(dayToShow, false);
                mIndicator.invalidate();
            }
        } else if (mState == AnimationState.IDLE) {
            // Catch swipes back that are too fast
            catchTooFastScroll(position);
        }
    }

    private void catchTooFastScroll(int position) {
        // Acts only when the indicator was moved sideways, then shows the day of the page actually
        // reached.
        if (mIndicator.getX() != 0) {
            mIndicator.setX(0);
            mIndicator.initDay(position, false);
            mIndicator.invalidate();
        }
    }

    boolean isIdle() {
        return mState == AnimationState.IDLE;
    }

    boolean startInvalidate() {
        // True unless a day change is running.
        return mState != AnimationState.DAY_CHANGE_LEFT && mState != AnimationState.DAY_CHANGE_RIGHT;
    }

    void setDayChangePositions(float leftEnd, float rightEnd) {
        mLeftEndPosition = leftEnd;
        mRightEndPosition = rightEnd;
    }

    /**
     * mIndicatorY bounds moveDown's check and mTopPosition is where show snaps the indicator. Both
     * are 0 until this is called.
     */
    void setIndicatorPositions(int indicatorY, float topPosition) {
        mIndicatorY = indicatorY;
        mTopPosition = topPosition;
    }

    private enum AnimationState {
        IDLE,
        DAY_CHANGE_LEFT,
        DAY_CHANGE_RIGHT,
        MOVE_DOWN, // Out of screen
        MOVE_UP // Into screen
    }
}
