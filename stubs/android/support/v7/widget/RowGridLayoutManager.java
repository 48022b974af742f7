/*
 * Stands in for android.support.v7.widget.RowGridLayoutManager, which recyclerview-v7 does not
 * have: a vertical grid whose rows share the list's height, so rowCount rows fill one screen
 * (the year view shows 12 or 6 months per screen in spanCount columns).
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RowGridLayoutManager extends GridLayoutManager {

    private int mRowCount;

    public RowGridLayoutManager(Context context, int spanCount, int rowCount) {
        super(context, spanCount);
        mRowCount = Math.max(1, rowCount);
    }

    /** Sets how many rows fill the list's height and lays the items out again. */
    public void setRowCount(int rowCount) {
        rowCount = Math.max(1, rowCount);
        if (rowCount != mRowCount) {
            mRowCount = rowCount;
            requestLayout();
        }
    }

    /** The height of one row, or -1 while the list has no height yet. */
    private int rowHeight() {
        int space = getHeight() - getPaddingTop() - getPaddingBottom();
        return space > 0 ? space / mRowCount : -1;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int height = rowHeight();
        if (height > 0) {
            // items laid out before a height or row count change get the new row height
            for (int i = 0; i < getChildCount(); i++) {
                // read when the child is measured again in this pass
                getChildAt(i).getLayoutParams().height = height;
            }
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public boolean checkLayoutParams(RecyclerView.LayoutParams lp) {
        int height = rowHeight();
        return super.checkLayoutParams(lp) && (height <= 0 || lp.height == height);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return withRowHeight(super.generateDefaultLayoutParams());
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(Context c, AttributeSet attrs) {
        return withRowHeight(super.generateLayoutParams(c, attrs));
    }

    @Override
    public RecyclerView.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return withRowHeight(super.generateLayoutParams(lp));
    }

    private RecyclerView.LayoutParams withRowHeight(RecyclerView.LayoutParams lp) {
        int height = rowHeight();
        if (height > 0) {
            lp.height = height;
        }
        return lp;
    }
}
