/*
 * Runs a text search over agenda events inside the agenda list UI it extends. A search field is
 * inflated into the activity toolbar. Each edit that changes the query resets the day range around
 * today, puts the adapter into a loading state and asks the activity to load events for that range
 * and query. Results come back through onLoadComplete, and only while the fragment is registered
 * as a loader listener between onResume and onPause. mQuery is the shared state: it decides
 * whether the prompt, loading or no-results view shows, and it survives recreation under the key
 * "query".
 */
package com.welmerel.bizcal.ui.content;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.welmerel.bizcal.misc.CommonTextWatcher;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.List;

public class SearchFragment extends AgendaFragment implements AdapterView.OnItemClickListener {
    private MainActivity mActivity;

    private EditText mSearchView;

    private Typeface mItalicTypeface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be MainActivity; toolbar access, loading and shown-time
        // updates below all go through it.
        mActivity = (MainActivity) getActivity();

        mReloadInterval = 180;

        // A saved query wins over the current one. With no saved state, a query already set on the
        // instance is kept. Only a null query is reset to empty, which also moves the shown time
        // to now.
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString("query");
        } else if (mQuery == null) {
            mQuery = "";
            mActivity.setShownTime(System.currentTimeMillis(), false);
        }

        // Light italic face used to mark the query inside the no-results message.
        mItalicTypeface = Typeface.create("sans-serif-light", Typeface.ITALIC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        Toolbar toolbar = mActivity.getToolbar();
        // Inflated with the toolbar's context so it takes the toolbar theme, and added by hand
        // because attachToRoot is false. onDestroyView removes it again; without that, each
        // recreated view would add another field to the shared toolbar.
        mSearchView = (EditText) LayoutInflater.from(toolbar.getContext()).inflate(R.layout.fragment_search_actionbar, toolbar, false);
        toolbar.addView(mSearchView);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Search results hide days without events, both in the adapter and in the inherited flag.
        mAdapter.setShowEmptyDays(false);
        mShowEmptyDays = false;

        // The text is set before the watcher is attached, so restoring the query does not start a
        // load here; onResume does the load instead.
        mSearchView.setText(mQuery);
        mSearchView.addTextChangedListener(new CommonTextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                if (!text.equals(mQuery)) {
                    // update empty view
                    CharSequence emptyMessage;
                    if (text.length() == 0) {
                        emptyMessage = getString(R.string.search_prequery);
                    } else {
                        CalligraphyTypefaceSpan span = new CalligraphyTypefaceSpan(mItalicTypeface);
                        SpannableString str = new SpannableString(getString(R.string.search_noresults, text));
                        // Italicises text.length() characters starting at index 1, so it marks the
                        // query only if the format string puts exactly one character before it;
                        // e.g. "lunch" spans 1 to 6. The length is taken from the untrimmed text.
                        str.setSpan(span, 1, text.length() + 1, 0);
                        emptyMessage = str;
                    }

                    // set loading view
                    mQuery = text.toString().trim();
                    int today = DateTimeUtil.getJulianDay(Calendar.getInstance());
                    initDaysAround(today);
                    mAdapter.setEvents(null, -1, true,
                            mMinDay, mMaxDay);
                    mAdapter.setEmptyMessage(emptyMessage);
                    updateEmptyViews();

                    // Results arrive later through onLoadComplete.
                    mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
                }
            }
        });
        mSearchView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Runs on every key event with these codes, whether down or up. Returning true
                // consumes them, so Enter is not passed on to the field.
                if ((keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    return true;
                } else {
                    return false;
                }
            }
        });
        mSearchView.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // showSoftInput returns false when it cannot show the keyboard, e.g. before the field is
        // attached to a window; forcing the toggle is the fallback.
        if (!imm.showSoftInput(mSearchView, 0)) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        mEmptyViewText.setText(R.string.search_prequery);
        updateEmptyViews();

        // Tints the leading search icon with the current theme's action bar content colour so it
        // matches the toolbar.
        int actionbarContentColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
        mSearchView.setCompoundDrawablesRelativeWithIntrinsicBounds(Util.colorizeDrawable(getResources().getDrawable(R.drawable.ic_search_24dp), actionbarContentColor), null, null, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed and paired with removal in onPause, so load results never
        // reach a paused fragment. The reload uses the current query and day range.
        mActivity.addLoaderListener(this);

        mActivity.loadEvents(mMinDay, mMaxDay, mMinDay, mMaxDay, mQuery, false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the temporary favourite bar height into settings, as onItemClick also does
        // before opening an item.
        Settings.Ui.setFavoriteBarHeight(mActivity, SettingsHelper.UI.getTmpFavoriteBarHeight(mActivity));
        mActivity.removeLoaderListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("query", mQuery);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mActivity.getToolbar().removeView(mSearchView);
    }

    @Override
    protected void updateEmptyViews() {
        // There are three states. No query shows the prompt empty view. Null events show the
        // loading view. Otherwise neither is used, so the list shows only its own rows.
        if (mQuery.isEmpty()) { // No search query entered yet.
            mActivity.setShownTime(System.currentTimeMillis(), false);
            mListView.setEmptyView(mEmptyView);
            mLoadingView.setVisibility(View.GONE);
        } else if (mAdapter.getEvents() == null) { // Still loading data.
            mListView.setEmptyView(mLoadingView);
            mEmptyView.setVisibility(View.GONE);
        } else { // Loading complete.
            mListView.setEmptyView(null);
            mLoadingView.setVisibility(View.GONE);
        }

        updateEmptyViewArrow();
    }

    @Override
    protected void updateEmptyViewArrow() {
        int[] location = new int[2];
        if (mSearchView != null) {
            mSearchView.getLocationOnScreen(location);
            // An x of 0 is treated as not yet laid out, so the arrow stays hidden until the field
            // has a position. Otherwise the arrow reaches from the left edge to the field plus two
            // fixed dimensions; e.g. x 160 with dimensions 24 and 8 gives 192 pixels.
            if (location[0] != 0) {
                mEmptyViewArrow.setVisibility(View.VISIBLE);
                mEmptyViewArrow.getLayoutParams().width = location[0] +
                        getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_width) +
                        getResources().getDimensionPixelSize(R.dimen.empty_view_arrow_search_extra);
            } else {
                mEmptyViewArrow.setVisibility(View.INVISIBLE);
            }
        } else {
            mEmptyViewArrow.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onLoadComplete(List<BaseItem> items, boolean flag, String query, int startDay, int endDay) {
        // With no query, any loaded items are dropped: super gets null, and the prompt text
        // replaces the no-results message.
        if (mQuery == null || mQuery.isEmpty()) {
            super.onLoadComplete(null, false, query, startDay, endDay);
            mEmptyViewText.setText(R.string.search_prequery);
            updateEmptyViews();
        } else {
            // Same span rule as in the watcher, here applied to the trimmed query.
            CalligraphyTypefaceSpan span = new CalligraphyTypefaceSpan(mItalicTypeface);
            SpannableString str = new SpannableString(getString(R.string.search_noresults, mQuery));
            str.setSpan(span, 1, mQuery.length() + 1, 0);
            mEmptyViewText.setText(str);
            super.onLoadComplete(items, flag, query, startDay, endDay);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row 1 with no item is taken as the no-results row. Tapping it clears the field, which
        // fires the watcher with an empty query, and reopens the keyboard.
        if (position == 1 && mListView.getItemAtPosition(position) == null) { // No results
            mSearchView.setText("");
            mSearchView.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.showSoftInput(mSearchView, 0);
            mEmptyViewText.setText(R.string.search_prequery);
            updateEmptyViews();
        } else {
            Settings.Ui.setFavoriteBarHeight(mActivity, SettingsHelper.UI.getTmpFavoriteBarHeight(mActivity));
            super.onItemClick(parent, view, position, id);
        }
    }

    @Override
    public int getFragmentPosition() {
        return 8;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // no options menu here
    }

    @Override
    public boolean showUpIndicator() {
        return true;
    }

    @Override
    public boolean showMainMenu() {
        return false;
    }

    @Override
    public int showFavoriteBar() {
        return -2;
    }

    @Override
    public void updateShownTime(boolean scroll, boolean animate) {
        // do nothing
    }
}
