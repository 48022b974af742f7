/*
 * Card that lets the user pick a task's priority from five icon tabs. init inflates the card,
 * styles the tab strip from theme attributes and installs a listener that turns a selected tab
 * into a priority. setItem must be called before any tab is selected, since that listener reads
 * and writes the Task it stores. When the feature is not enabled, choosing a tab opens
 * GoProActivity instead of changing the priority.
 */
package com.welmerel.bizcal.view.component;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.dftsoft.fopz.app.R;

public class PriorityCard extends LinearLayout {

    @BindView(R.id.priority_card_pro)
    TextView mTextViewPro;
    @BindView(R.id.priority_card_selector)
    SlidingTabLayout mSelector;

    private boolean mEditScreenMode;
    private Task mTask;
    /**
     * Read once in init from ProUtil; it stays false when the context is not an Activity, so such
     * a card never changes priorities.
     */
    private boolean mProEnabled;
    /**
     * Set by setItem just before it moves the selector, so that the change event this causes does
     * not open GoProActivity; the listener clears it after one event.
     */
    private boolean mSelectorAutomaticallyCalled;

    public PriorityCard(Context context) {
        super(context);
        init(context);
    }

    public PriorityCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        if (context instanceof Activity) {
            mProEnabled = ProUtil.isFeatureEnabled((Activity) context, context, 2);
        }
        TypedValue outValue = new TypedValue();
        this.setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.comp_priority_card, this, true);
        ButterKnife.bind(this);

        context.getTheme().resolveAttribute(R.attr.divider_thin, outValue, true);
        // outValue is reused, and each resolveAttribute call overwrites it, so each resourceId is
        // read right after its own lookup.
        mSelector.setDividerColors(getResources().getColor(outValue.resourceId));
        getContext().getTheme().resolveAttribute(R.attr.active_indicator, outValue, true);
        mSelector.setSelectedIndicatorColors(getResources().getColor(outValue.resourceId));
        mSelector.drawFullLine(false);
        mSelector.setCustomTabAdapter(new Adapter(context));
        mSelector.setOnPageChangeListener(new SlidingTabLayout.SimplePageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (mProEnabled) {
                    // tab positions are priorities shifted by 2
                    int priority = position - 2;
                    // Only a real change is stored: tab 4 gives priority 2, and if the task
                    // already has 2 nothing happens.
                    if (priority != mTask.getPriority()) {
                        mTask.setPriority(priority);
                        if (!mEditScreenMode) { //if edit scren then the save is at the end
                            mTask.save(getContext(), 2, null, true);
                        }
                    }
                } else {
                    if (context instanceof Activity) {
                        // Tells a selection made by setItem apart from a user tap; only a user tap
                        // opens GoProActivity.
                        if (!mSelectorAutomaticallyCalled) {
                            ((Activity) context).startActivityForResult(GoProActivity.getIntent(context, 7, "pro_package_full"), -1);
                        }
                        mSelectorAutomaticallyCalled = false;
                    }
                }
            }
        });
    }

    public void showProText() {
        mTextViewPro.setVisibility(VISIBLE);
    }

    public void hideProText() {
        mTextViewPro.setVisibility(GONE);
    }

    public void setItem(Task task, boolean editScreenMode) {
        setItem(task, editScreenMode, null);
    }

    /**
     * Selects the tab for the task's priority without animation; priority -1, for example, selects
     * tab 1. A non-null listener then replaces the card's own listener, so later selections no
     * longer update or save the task here.
     */
    public void setItem(Task task, boolean editScreenMode, SlidingTabLayout.SimplePageChangeListener listener) {
        mTask = task;
        mEditScreenMode = editScreenMode;

        mSelectorAutomaticallyCalled = true;
        mSelector.setSelectedPosition(task.getPriority() + 2, false);

        // The listener must be set after "setSelectedPosition" since the new position will call a change event (which is not desired here).
        if (listener != null) {
            mSelector.setOnPageChangeListener(listener);
        }
    }

    /**
     * Builds the five tabs as icons, mapping positions 0 to 4 to priorities -2 to 2, the inverse
     * of setItem's shift.
     */
    private static class Adapter implements SlidingTabLayout.TabAdapter {

        private Context mContext;
        private int mBackground;

        private Adapter(Context context) {
            mContext = context;

            //Resolve the selectable item background from the theme
            TypedValue outValue = new TypedValue();
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
            mBackground = outValue.resourceId;
        }

        @Override
        public View getView(int position) {
            ImageView v = new ImageView(mContext);
            // Weight 1 on every tab spreads the strip's spare width evenly over the five icons.
            v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1.0f));
            v.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            int priority = position - 2;
            v.setImageResource(EventUtil.getPriorityDrawable(mContext, priority));
            v.setBackgroundResource(mBackground);
            // The tabs show no text, so the priority's string serves as the content description.
            v.setContentDescription(mContext.getResources().getString(EventUtil.getPriorityString(priority)));

            return v;
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Returns no title; each tab's label lives only in its icon's content description.
            return null;
        }
    }
}
