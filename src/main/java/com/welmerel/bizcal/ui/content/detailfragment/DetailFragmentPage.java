/*
 * Shows one item's detail as a fragment page and hands the view work to a DetailFragmentPageView
 * it creates in onCreate. newInstance packs the item, two flags and the settings into arguments.
 * onCreate gives the page view either those arguments or the saved state, and onCreateView
 * inflates the layout and has the page view build it around the item. setItem later refreshes the
 * view, and onActivityResult routes results to a swipe action or to the reminder and attendee
 * cards.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.ui.BaseAnalyticsFragment;
import com.welmerel.bizcal.ui.MainActivity;
import com.dftsoft.fopz.app.R;

public class DetailFragmentPage extends BaseAnalyticsFragment {

    private BaseItem mItem;
    /**
     * Written by saveFocus and read by updateFocus, so saveFocus must run first for the subtask
     * edit to get focus back.
     */
    private boolean mSubtaskEditHasFocus;
    private DetailFragmentPageView mPageView;
    private MainActivity mActivity;

    public DetailFragmentPage() {
    }

    public static DetailFragmentPage newInstance(BaseItem item, boolean originIsBirthdayFragment, boolean isFirstFragment, DetailSettings settings) {
        Bundle b = new Bundle();
        b.putParcelable("base_item", item);
        b.putBoolean("arg_origin_is_birthday_fragment", originIsBirthdayFragment);
        b.putBoolean("arg_is_first_page", isFirstFragment);
        b.putParcelable("arg_settings", settings);
        DetailFragmentPage fragment = new DetailFragmentPage();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (MainActivity) getActivity();
        mPageView = new DetailFragmentPageView(mActivity, this);
        // After a restore the saved state replaces the arguments, and the second parameter tells
        // the page view which of the two it got.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        mPageView.setBundleArguments(args, savedInstanceState != null);
        // mItem is only read from the arguments on a first creation. After a restore it stays null
        // here, so createView receives null unless setItem ran in between.
        if (getArguments() != null && savedInstanceState == null) {
            mItem = getArguments().getParcelable("base_item");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mPageView.destroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_detail_page, container, false);
        mPageView.createView(rootView, mItem);

        return rootView;
    }

    public int getHeight() {
        return mPageView.getHeight();
    }

    public void saveFocus() {
        // Save sub task focus
        mSubtaskEditHasFocus = mPageView.mSubtaskNewEdit.hasFocus();
    }

    public void updateFocus() {
        // Set focus to sub task again
        if (mSubtaskEditHasFocus) {
            mPageView.mSubtaskNewEdit.requestFocus();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mPageView.saveInstanceState(outState);
    }

    public void setItem(BaseItem item) {
        setItem(item, false);
    }

    public void setItem(BaseItem item, boolean onlySubtasks) {
        // Calls before onCreate are ignored because the page view does not exist yet. A null item
        // is ignored too and leaves mItem unchanged.
        if (item == null || mPageView == null)
            return;

        mItem = item;

        // Set subtasks only
        if (onlySubtasks) {
            mPageView.setSubtasks(item);
        } else {
            mPageView.fillView(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Swipe button is tapped
        if (requestCode == 33) {
            if (resultCode == MainActivity.RESULT_OK) {

                // The button type arrives as a string extra and is parsed to an int, so the extra
                // must hold a decimal number. The item id comes from the "title" extra.
                int swipeButtonType = Integer.valueOf(data.getStringExtra("untouched_value_1"));
                String itemId = data.getStringExtra("title");

                DetailFragmentPageView.executeAction(itemId, swipeButtonType, mActivity);
            }
        } else {
            if (mPageView != null) {
                if (mPageView.mReminderCard != null) {
                    // A card returns true when it consumed the result. The reminder card is asked
                    // first, the attendee card only if the reminder card declined, and super only
                    // if both declined.
                    if (mPageView.mReminderCard.onActivityResult_2(requestCode, resultCode, data)) {
                        return;
                    }
                }

                if (mPageView.mAttendeeCard != null) {
                    if (mPageView.mAttendeeCard.onActivityResult_2(requestCode, resultCode, data)) {
                        return;
                    }
                }
            }

            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
