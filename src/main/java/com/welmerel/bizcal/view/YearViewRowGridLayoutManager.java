/*
 * A row grid layout manager whose smooth scrolls run at a constant speed. Each scroll uses a
 * scroller that takes mDuration milliseconds for every 100 pixels of distance, and the layout
 * manager still decides the scroll direction.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.RowGridLayoutManager;

public class YearViewRowGridLayoutManager extends RowGridLayoutManager {

    private final int mDuration;

    public YearViewRowGridLayoutManager(Context context, int spanCount, int scrollDirection, int duration) {
        super(context, spanCount, scrollDirection);
        mDuration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        // 100 is the reference distance, in pixels, for the configured duration.
        SmoothScroller smoothScroller = new SmoothScroller(recyclerView.getContext(), 100, mDuration);
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class SmoothScroller extends LinearSmoothScroller {

        private final float mDistanceInPixels;
        private final float mDuration;

        SmoothScroller(Context context, int distanceInPixels, int duration) {
            super(context);
            mDistanceInPixels = distanceInPixels;
            mDuration = duration;
        }

        /**
         * Uses the layout manager's own direction logic, so the scroller follows the grid's
         * orientation.
         */
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return YearViewRowGridLayoutManager.this
                    .computeScrollVectorForPosition(targetPosition);
        }

        /**
         * The time is linear in distance and rounded down: a duration of 50 and dx of 400 give 50
         * × 4 = 200 ms.
         */
        @Override
        protected int calculateTimeForScrolling(int dx) {
            float proportion = (float) dx / mDistanceInPixels;
            return (int) (mDuration * proportion);
        }
    }
}
