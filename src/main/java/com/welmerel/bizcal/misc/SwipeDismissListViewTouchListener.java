/*
 * Follows one gesture at a time. ACTION_DOWN picks the row under the finger and starts a
 * VelocityTracker only if the callbacks allow dismissing it. ACTION_MOVE turns the gesture into a
 * swipe once it is clearly horizontal, cancels the list's own handling and drags the row.
 * ACTION_UP either slides the row out or brings it back. A slid-out row is then collapsed by
 * performDismiss; mDismissAnimationRefCount counts dismisses not yet finished and
 * mPendingDismisses collects them until that count is zero. Pausing only works if the listener
 * from makeScrollListener is set on the list.
 */
package com.welmerel.bizcal.misc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lets the rows of a StickyListHeadersListView be swiped away sideways. A row moved by more than
 * half the list width, or flung sideways, slides out and collapses; the callbacks are told once
 * every running dismiss has finished, with the positions in descending order. Touches may also
 * come from views inside a row (they are located by their screen position).
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

    public interface DismissCallbacks {

        boolean canDismiss(int position);

        void onDismiss(StickyListHeadersListView listView, int[] reverseSortedPositions);
    }

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final StickyListHeadersListView mListView;
    private final DismissCallbacks mCallbacks;
    /**
     * Starts at 1 and is replaced by the list width on a touch; it is read again on each touch
     * while still below 2.
     */
    private int mViewWidth = 1;

    private final List<PendingDismissData> mPendingDismisses = new ArrayList<>();
    /**
     * Raised when a row starts sliding out, lowered when its collapse ends.
     */
    private int mDismissAnimationRefCount = 0;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private int mDownPosition;
    private View mDownView;
    private boolean mPaused;
    private boolean mAcceptItemClicks = true;

    public SwipeDismissListViewTouchListener(StickyListHeadersListView listView, DismissCallbacks callbacks) {
        ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must be sixteen times faster than the platform minimum to count.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mAnimationTime = listView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mListView = listView;
        mCallbacks = callbacks;
    }

    /**
     * Swiping is paused while the list scrolls.
     */
    public AbsListView.OnScrollListener makeScrollListener() {
        return new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Only a finger-driven scroll pauses; a fling or idle state resumes swiping.
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
            }
        };
    }

    /**
     * False after a gesture that moved a row sideways, so the click ending it is not taken.
     */
    public boolean getAcceptItemClicks() {
        return mAcceptItemClicks;
    }

    public boolean getPendingDismissesExisting() {
        return !mPendingDismisses.isEmpty();
    }

    public boolean getSwipeInProgress() {
        return mSwiping;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (mViewWidth < 2) {
            mViewWidth = mListView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // No tracker is started for this gesture, so its MOVE and UP do nothing here.
                if (mPaused) {
                    return false;
                }
                mAcceptItemClicks = true;
                // Raw screen coordinates let touches from views inside a row find that row;
                // findRowAt converts them to list coordinates.
                mDownView = findRowAt((int) motionEvent.getRawX(), (int) motionEvent.getRawY());
                if (mDownView != null) {
                    mDownX = motionEvent.getRawX();
                    mDownY = motionEvent.getRawY();
                    mDownPosition = mListView.getPositionForView(mDownView);
                    if (mCallbacks.canDismiss(mDownPosition)) {
                        mVelocityTracker = VelocityTracker.obtain();
                        mVelocityTracker.addMovement(motionEvent);
                    } else {
                        mDownView = null;
                    }
                }
                // Always false so the list still gets the down and can handle taps and scrolls.
                return false;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                // Only a row that was dragged needs animating back.
                if (mDownView != null && mSwiping) {
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                // E.g. a 1080 px list and a 600 px drag: 600 > 540, so the row is dismissed, to
                // the right if the drag was positive.
                if (Math.abs(deltaX) > mViewWidth / 2f && mSwiping) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling only dismisses in the direction the row was moved.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    // Same sign as velocityX read above.
                    dismissRight = mVelocityTracker.getXVelocity() > 0;
                }
                // Any swipe, dismissed or not, blocks the click that ends it; see
                // getAcceptItemClicks.
                if (mSwiping) {
                    mAcceptItemClicks = false;
                }
                // The position can be INVALID_POSITION when the list could not place the row.
                if (dismiss && mDownPosition != ListView.INVALID_POSITION && mDownView != null) {
                    // Copied because reset below clears the fields long before the slide-out ends.
                    final View downView = mDownView;
                    final int downPosition = mDownPosition;
                    // Counted before the animation starts, so each started dismiss is matched by
                    // one decrement in performDismiss.
                    ++mDismissAnimationRefCount;
                    downView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(0)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    performDismiss(downView, downPosition);
                                }
                            });
                } else if (mDownView != null) {
                    // A swipe too short and too slow, or a fling against the drag direction,
                    // returns the row.
                    mDownView.animate().translationX(0).alpha(1).setDuration(mAnimationTime).setListener(null);
                }
                reset();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused || mDownView == null) {
                    break;
                }
                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // E.g. slop 24 and deltaX 40: deltaY 15 is below 20 and starts a swipe, deltaY 25
                // does not.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    if (!mSwiping) {
                        mSwiping = true;
                        // Subtracted from the offset below so the row starts moving from 0 rather
                        // than jumping by the slop.
                        mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                        // Keeps parent views from taking over the gesture.
                        mListView.requestDisallowInterceptTouchEvent(true);

                        // The list must not take the gesture as a press or a scroll.
                        MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                        // The cancel keeps the pointer index of the event it copies.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                                | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        mListView.getWrappedList().onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }
                }
                if (mSwiping) {
                    mDownView.setTranslationX(deltaX - mSwipingSlop);
                    // Alpha falls linearly to 0 at half the width, e.g. a 270 px drag on a 1080 px
                    // list gives 1 - 540 / 1080 = 0.5.
                    mDownView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / mViewWidth)));
                    // The move is consumed while the row is being dragged.
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Ends the gesture only; mAcceptItemClicks and pending dismisses are left as they are.
     */
    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownView = null;
        mDownPosition = ListView.INVALID_POSITION;
        mSwiping = false;
    }

    /**
     * The visible row of the list under the screen point, or null.
     */
    private View findRowAt(int rawX, int rawY) {
        Rect rect = new Rect();
        int[] listViewCoords = new int[2];
        // Child hit rectangles are in the wrapped list's coordinates, so the point is shifted by
        // its screen position.
        mListView.getWrappedList().getLocationOnScreen(listViewCoords);
        int x = rawX - listViewCoords[0];
        int y = rawY - listViewCoords[1];
        // Only the rows currently laid out are searched; headers are not.
        int childCount = mListView.getListChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = mListView.getListChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                return child;
            }
        }
        return null;
    }

    private static class PendingDismissData implements Comparable<PendingDismissData> {
        final int position;
        final View view;
        final int originalHeight;

        PendingDismissData(int position, View view, int originalHeight) {
            this.position = position;
            this.view = view;
            this.originalHeight = originalHeight;
        }

        @Override
        public int compareTo(PendingDismissData other) {
            // Sorted by descending position.
            return other.position - position;
        }
    }

    /**
     * Collapses the dismissed row; when the last running dismiss ends, the callbacks get all
     * positions and the rows are restored for reuse.
     */
    private void performDismiss(final View dismissView, final int dismissPosition) {
        final ViewGroup.LayoutParams lp = dismissView.getLayoutParams();
        final int originalHeight = dismissView.getHeight();

        // Collapses to 1 px rather than 0.
        ValueAnimator animator = ValueAnimator.ofInt(originalHeight, 1).setDuration(mAnimationTime);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the last dismiss to end reports the whole batch.
                --mDismissAnimationRefCount;
                if (mDismissAnimationRefCount == 0) {
                    // Descending order lets the callback remove the items one by one without
                    // shifting positions it has yet to remove.
                    Collections.sort(mPendingDismisses);

                    int[] dismissPositions = new int[mPendingDismisses.size()];
                    // Fills the array in the same order as the sorted list.
                    for (int i = mPendingDismisses.size() - 1; i >= 0; i--) {
                        dismissPositions[i] = mPendingDismisses.get(i).position;
                    }
                    mCallbacks.onDismiss(mListView, dismissPositions);

                    // The rows are recycled by the list, so they get their look back.
                    mDownPosition = ListView.INVALID_POSITION;
                    for (PendingDismissData pendingDismiss : mPendingDismisses) {
                        pendingDismiss.view.setAlpha(1f);
                        pendingDismiss.view.setTranslationX(0);
                        ViewGroup.LayoutParams params = pendingDismiss.view.getLayoutParams();
                        // Restores the height saved before the collapse, undoing the 1 px left by
                        // the animation.
                        params.height = pendingDismiss.originalHeight;
                        pendingDismiss.view.setLayoutParams(params);
                    }

                    // Suppresses the click that a tap during the animation would cause.
                    long time = System.currentTimeMillis();
                    // Sent to the wrapped list so a tap made during the animation doesn't end as a
                    // click.
                    MotionEvent cancelEvent = MotionEvent.obtain(time, time, MotionEvent.ACTION_CANCEL, 0, 0, 0);
                    mListView.getWrappedList().dispatchTouchEvent(cancelEvent);
                    cancelEvent.recycle();

                    // Cleared only after the callback and the view restore have used the entries.
                    mPendingDismisses.clear();
                }
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The height is set on every frame, shrinking the row and letting rows below move
                // up.
                lp.height = (Integer) valueAnimator.getAnimatedValue();
                dismissView.setLayoutParams(lp);
            }
        });

        // Added before starting, so the entry is there when the end listener sorts the list.
        mPendingDismisses.add(new PendingDismissData(dismissPosition, dismissView, originalHeight));
        animator.start();
    }
}
