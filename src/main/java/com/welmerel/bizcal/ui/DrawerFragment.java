/*
 * Builds the navigation drawer panel for MainActivity. It shows a fixed 14-row list, where each
 * row position selects a title, a date or count summary and an icon, and above it a banner plus a
 * container that shows either a tour prompt or a sale offer. Colors come from the current theme:
 * onCreate resolves them once and onResume resolves them again. The adapter reads mActivatedColor
 * and mBackgroundColor when it inflates rows. A row click passes its position straight to
 * MainActivity.onNavigationChange, and getTitle and getSubTitle answer for the same position
 * numbers.
 */
package com.welmerel.bizcal.ui;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.data.ops.TaskLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.sale.UserActivation;
import com.welmerel.bizcal.ui.tour.Tour;
import com.welmerel.bizcal.ui.tour.TourActivity;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;

/**
 * The fragment is the list's item-click listener, so a row position doubles as the navigation
 * value sent to the activity.
 */
public class DrawerFragment extends Fragment implements AdapterView.OnItemClickListener{
    /**
     * These views stay null until ButterKnife binds them in onCreateView, which is why setTour,
     * setSale and showOrHideGoProItem check the container or banner for null first.
     */
    @BindView(R.id.drawer_list)ListView mListView;
    @BindView(R.id.drawer_dashboard_container) ViewGroup mTourContainer;
    @BindView(R.id.drawer_dashboard_text)TextView mTourTextView;
    @BindView(R.id.drawer_dashboard_icon) ImageView mTourIcon;
    @BindView(R.id.drawer_gopro_item) FrameLayout mGoProItemLayout;
    /**
     * Set by a cast in onCreate, so hosting this fragment in any activity other than MainActivity
     * throws ClassCastException.
     */
    private MainActivity mActivity;
    private DrawerAdapter mAdapter;
    /**
     * Julian day of "today" as last seen. onResume compares it to the current day, and
     * getTertiaryText uses it as the base for relative day offsets.
     */
    private int mTodayJulianDay;
    /**
     * A non-null tour makes the container act as a tour prompt; null means it is hidden or shows
     * the sale text, and the click handlers tell these apart.
     */
    private Tour mTour;
    /**
     * Background for the activated (selected) row. newView bakes it into each row's state list
     * drawable, and bindView applies it to primary rows.
     */
    private int mActivatedColor;
    /**
     * Non-activated background for primary rows built in newView. It is set only in onCreate.
     */
    private int mBackgroundColor;
    private ImageView mGoProIcon;
    private TextView mGoProTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (MainActivity) getActivity();
        mTodayJulianDay = DateTimeUtil.getJulianDay(Calendar.getInstance());

        int theme = Settings.Themecolor.getTheme(mActivity);
        TypedValue typedValue = new TypedValue();
        // With resolveRefs true, typedValue.resourceId holds the color resource behind the theme
        // attribute, and getColor turns it into a color int.
        mActivity.getTheme().resolveAttribute(R.attr.drawer_active_bg, typedValue, true);

        mActivatedColor = ContextCompat.getColor(mActivity, typedValue.resourceId);
        // When the drawer top color returned for this theme differs from the theme's default top
        // color, the activated color comes from ThemeUtil instead of the theme attribute.
        if (ThemeUtil.getDrawerTopDefaultColor(theme) != ThemeUtil.getDrawerTopColor(mActivity, theme)) {
            mActivatedColor = ThemeUtil.getDrawerActiveBgColor(mActivity, true);
        }
        mBackgroundColor = ThemeUtil.getDrawerTopColor(mActivity, theme);

        // The adapter is created here so it exists before onActivityCreated attaches it and before
        // the host calls updateList, getTitle or getSubTitle.
        mAdapter = new DrawerAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_drawer, container, false);
        // Binds the @BindView fields and the @OnClick handlers to views in the inflated layout.
        ButterKnife.bind(this, view);
        mGoProTitle = (TextView) view.findViewById(R.id.drawer_gopro_item_title);
        mGoProIcon = (ImageView) view.findViewById(R.id.drawer_gopro_item_icon);

        // The banner is hidden if any of these four checks is true. In that case initGoProIcon is
        // skipped, so no click listener is set until showOrHideGoProItem shows the banner and runs
        // it.
        if(SettingsHelper.ProStatus.getCompleteProStatus(mActivity) || StoreUtil.isProOnlyFlavor() || StoreUtil.hideNotActivatedProFeatures() || SettingsHelper.ProStatus.getForceProStatus(mActivity)){
            mGoProItemLayout.setVisibility(View.GONE);
        }else {
            initGoProIcon();
        }

        return view;
    }

    private void initGoProIcon(){
        Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_logo_18dp);
        drawable = Util.colorizeDrawable(drawable, ContextCompat.getColor(mActivity, R.color.icon_color));
        mGoProIcon.setImageDrawable(drawable);

        // The result of isFeatureEnabled for 7 picks which theme attribute supplies the banner
        // background.
        boolean proRequired = ProUtil.isFeatureEnabled(mActivity, mActivity, 7);
        // Holds a resolved color value, which is applied to both the banner and the tour container
        // below.
        int iconBgResId;

        TypedValue typedValue = new TypedValue();
        if (proRequired) {
            mActivity.getTheme().resolveAttribute(R.attr.drawer_go_pro_background_pro, typedValue, true);
            iconBgResId = ContextCompat.getColor(mActivity, typedValue.resourceId);
        } else {
            mActivity.getTheme().resolveAttribute(R.attr.drawer_go_pro_background_not_pro, typedValue, true);
            iconBgResId = ContextCompat.getColor(mActivity, typedValue.resourceId);
        }

        // The icon is loaded again and redrawn in white; the four-argument colorizeDrawable result
        // is wrapped in a BitmapDrawable. The null check skips this step if the drawable cannot be
        // loaded.
        Drawable iconDrawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_logo_18dp);
        if(iconDrawable != null) {
            iconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            Drawable whiteIconDrawable = new BitmapDrawable(getResources(),
                    Util.colorizeDrawable(iconDrawable, Color.WHITE, 0, 0));
            whiteIconDrawable.setBounds(0, 0, iconDrawable.getIntrinsicWidth(), iconDrawable.getIntrinsicHeight());
            mGoProIcon.setImageDrawable(whiteIconDrawable);
        }
        mGoProTitle.setTextColor(Color.WHITE);
        // Outside the trial period the title keeps the text from the layout.
        if(StoreUtil.isInTrialPeriod(mActivity, true)){
            setTrialText();
        }
        int theme = Settings.Themecolor.getTheme(mActivity);
        // The same top-color comparison as in onCreate. When the colors differ, the banner and
        // container take the drawer top color instead of the color chosen above.
        if (ThemeUtil.getDrawerTopDefaultColor(theme) != ThemeUtil.getDrawerTopColor(mActivity, theme)) {
            iconBgResId = ThemeUtil.getDrawerTopColor(mActivity, theme);
        }
        mGoProItemLayout.setBackgroundColor(iconBgResId);
        mTourContainer.setBackgroundColor(iconBgResId);
        // The banner click sends 14 to the activity, the same value the sale entry sends in
        // onTourClick.
        mGoProItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.onNavigationChange(14);
            }
        });
    }

    /**
     * Picks the banner title. The sale period of the trial is checked first: with 0 days left it
     * shows hours (for example 0 days and 5 hours gives the hours text with 5), otherwise it shows
     * days. Next comes the plain trial text with days left, and in every other case the go_pro
     * text. Each branch is skipped while mGoProTitle is null.
     */
    private void setTrialText(){
        if(StoreUtil.isInSalePeriodOfTrial(mActivity) && mGoProTitle != null) {
            int daysLeft = StoreUtil.getDaysLeftInTrialPeriod(mActivity, true);
            if(daysLeft == 0) {
                int hours = StoreUtil.getHoursLeftInTrialPeriod(mActivity,true);
                mGoProTitle.setText(getString(R.string.end_of_trial_sale_hours_left, hours));
            } else {
                mGoProTitle.setText(getString(R.string.end_of_trial_sale_days_left, daysLeft));
            }
        } else if(StoreUtil.isInTrialPeriod(mActivity, false) && mGoProTitle != null) {
            int daysLeft = StoreUtil.getDaysLeftInTrialPeriod(mActivity,false);
            mGoProTitle.setText(getString(R.string.trial_period, daysLeft));
        } else if(mGoProTitle != null) {
            mGoProTitle.setText(R.string.go_pro);
        }
    }

    /**
     * Acts only when visibility actually changes, and does nothing before the view exists. Showing
     * calls initGoProIcon again, so colors, trial text and the click listener are in place even if
     * onCreateView hid the banner without styling it.
     */
    public void showOrHideGoProItem(boolean show){
        if(mGoProItemLayout != null) {
            boolean currentlyShown = mGoProItemLayout.getVisibility() == View.VISIBLE;
            if (!currentlyShown && show) {
                initGoProIcon();
                mGoProItemLayout.setVisibility(View.VISIBLE);
            } else if (currentlyShown && !show) {
                mGoProItemLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter and listener are attached here, after onCreateView has bound mListView.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setBackgroundColor(ThemeUtil.getDrawerBottomColor(mActivity,Settings.Themecolor.getTheme(mActivity)));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Detects a date change while the fragment was paused. For example, created on day N and
        // resumed after midnight gives N+1 ≠ N, so the baseline is moved and the action bar title
        // is refreshed. Relative offsets from getTertiaryText then count from the new day.
        final int todayJulianDay = DateTimeUtil.getJulianDay(Calendar.getInstance());
        if (todayJulianDay != mTodayJulianDay) {
            mTodayJulianDay = todayJulianDay;
            mActivity.refreshActionBarTitle(false);
        }

        // The trial text is refreshed on every resume because the days or hours left change over
        // time.
        if (StoreUtil.hasTrialPeriod()) {
            setTrialText();
        }

        // Shows the tour when feature 7 is enabled or the sale entry should not appear; otherwise
        // shows the sale. setTour(mTour) applies the stored tour again and hides the container
        // when it is null.
        if(ProUtil.isFeatureEnabled(mActivity,mActivity,7) || !UserActivation.getInstance(mActivity,false).showSaleDrawerEntry(mActivity)) {
            setTour(mTour);
        }else{
            setSale();
        }

        final int theme = Settings.Themecolor.getTheme(mActivity);
        mListView.setBackgroundColor(ThemeUtil.getDrawerBottomColor(mActivity, theme));
        mListView.invalidate();

        // Applies the theme colors again. With a non-default top color, both panels use it, texts
        // and icons use the top text color, and the activated color comes from ThemeUtil.
        // Otherwise the theme attributes and white are used. The new mActivatedColor affects rows
        // bound or inflated after this.
        if(ThemeUtil.getDrawerTopDefaultColor(theme) != ThemeUtil.getDrawerTopColor(mActivity,theme)){
            int drawerTopBg = ThemeUtil.getDrawerTopColor(mActivity,theme);
            mGoProItemLayout.setBackgroundColor(drawerTopBg);
            mTourContainer.setBackgroundColor(drawerTopBg);

            int drawerTopTextColor = ThemeUtil.getDrawerTopTextColor(mActivity, theme);
            mTourTextView.setTextColor(drawerTopTextColor);

            TextView title = (TextView) mGoProItemLayout.findViewById(R.id.drawer_gopro_item_title);
            IconImageView icon = (IconImageView) mGoProItemLayout.findViewById(R.id.drawer_gopro_item_icon);
            icon.setIconColor(drawerTopTextColor);
            title.setTextColor(drawerTopTextColor);
            mActivatedColor = ThemeUtil.getDrawerActiveBgColor(mActivity,true);
        }else{
            TypedValue typedValue = new TypedValue();
            mActivity.getTheme().resolveAttribute(R.attr.drawer_go_pro_background_pro, typedValue, true);
            // Despite the name, this holds a color value resolved from the theme attribute.
            int drawableResId = ContextCompat.getColor(mActivity, typedValue.resourceId);
            mGoProItemLayout.setBackgroundColor(drawableResId);
            // Order matters: the banner first gets the theme color and is then overwritten with
            // brand_red when isAnyProFeatureEnabled is false. The tour container keeps the theme
            // color either way.
            if(!ProUtil.isAnyProFeatureEnabled()){
                mGoProItemLayout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.brand_red));
            }
            mTourContainer.setBackgroundColor(drawableResId);

            mTourTextView.setTextColor(Color.WHITE);

            TextView title = (TextView) mGoProItemLayout.findViewById(R.id.drawer_gopro_item_title);
            IconImageView icon = (IconImageView) mGoProItemLayout.findViewById(R.id.drawer_gopro_item_icon);
            icon.setIconColor(Color.WHITE);
            title.setTextColor(Color.WHITE);

            // Reuses typedValue to resolve the activated-row color from the theme, matching the
            // attribute read in onCreate.
            mActivity.getTheme().resolveAttribute(R.attr.drawer_active_bg, typedValue, true);
            mActivatedColor = ContextCompat.getColor(mActivity, typedValue.resourceId);
        }
    }

    /**
     * Clears mTour so onTourClick and onTourCancelClick treat the container as the sale entry. The
     * text embeds the percentage from UserActivation. Before onCreateView has run, nothing happens
     * and mTour is not cleared either.
     */
    public void setSale(){
        if(mTourContainer != null){
            mTour = null;
            mTourContainer.setVisibility(View.VISIBLE);
            mTourTextView.setText(getString(R.string.sale_dialog_price_short, UserActivation.getInstance(mActivity,false).getPriceInPercent()));
            mTourIcon.setImageResource(R.drawable.ic_pro_badge_18dp);
        }
    }

    /**
     * Stores the tour even before the views exist, so the setTour(mTour) call in onResume can
     * apply it later. Passing null hides the container.
     */
    public void setTour(Tour tour){
        mTour = tour;
        if (mTourContainer != null) {
            if(mTour != null) {
                mTourContainer.setVisibility(View.VISIBLE);
                mTourTextView.setText(getString(R.string.see_what_is_new));
            } else
                mTourContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Launches the tour through the activity with request code 70, so the result goes to the
     * activity. Without a tour, the sale state is recognised by comparing the shown text with a
     * freshly formatted sale string; only an exact match sends 14.
     */
    @OnClick
    public void onTourClick(View v){
        if(mTour != null) {
            mActivity.startActivityForResult(TourActivity.getLaunchIntent(mActivity, mTour, false), 70);
        } else if(mTourTextView.getText().equals(getString(R.string.sale_dialog_price_short,UserActivation.getInstance(mActivity,false).getPriceInPercent()))){
            mActivity.onNavigationChange(14);
        }
    }

    /**
     * A dismissed sale entry is reported to UserActivation only when the shown text matches the
     * sale string. In every case the setup version is set to 2340, the tour is cleared and the
     * container is hidden.
     */
    @OnClick
    public void onTourCancelClick(View v) {
        if(mTour == null && mTourTextView.getText().equals(getString(R.string.sale_dialog_price_short,UserActivation.getInstance(mActivity,false).getPriceInPercent()))){
            UserActivation.getInstance(mActivity,false).saleDialogDismissed(mActivity);
        }
        SettingsHelper.Setup.setVersion(mActivity, 2340);
        mTour = null;
        mTourContainer.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Divider rows 5 and 7 are disabled through isEnabled, so they never reach this handler.
        mActivity.onNavigationChange(position);
    }

    public void updateList() {
        // Makes the list call getView again for the shown rows, which refreshes dates, the task
        // count and the activated state.
        mAdapter.notifyDataSetChanged();
    }

    public String getTitle(int position) {
        // Returns the adapter's secondary text, the date or summary string for that row, which is
        // empty while the fragment is not added.
        return mAdapter.getSecondaryText(position);
    }

    public String getSubTitle(int position) {
        return mAdapter.getTertiaryText(position);
    }

    /**
     * Maps a row position to a string resource. Positions 5 and 7, the dividers, have no entry and
     * throw, but bindView calls this only for item rows. Position -1 gives 0.
     */
    public static int getTitleText(int position) {
        if (position == 0) {
            return R.string.year;
        } else if (position == 1) {
            return R.string.month;
        } else if (position == 2) {
            return R.string.week;
        } else if (position == 3) {
            return R.string.day;
        } else if (position == 4) {
            return R.string.agenda;
        } else if (position == 6) {
            return R.string.tasks;
        } else if (position == 9) {
            return R.string.birthdays;
        } else if (position == 10) {
            return R.string.invites;
        } else if (position == 11) {
            return R.string.calendars_tasklists;
        } else if (position == 8) {
            return com.android.calendar.R.string.search;
        } else if (position == 12) {
            return R.string.settings;
        } else if (position == 13) {
            return R.string.help;
        } else if (position == -1) {
            return 0;
        } else {
            throw new IllegalArgumentException ("Illegal navigation point.");
        }
    }

    /**
     * Serves 14 rows in four view types: type 0 for positions 0–4 and 6, type 2 for the divider at
     * 5, type 3 for the margin divider at 7, and type 1 for positions 8–13. getItem returns null
     * and the item id equals the position.
     */
    private class DrawerAdapter extends BaseAdapter {
        /**
         * Captured once when the adapter is built and passed to formatMonthDay as the current
         * year.
         */
        private int mCurrentYear;

        DrawerAdapter() {
            Calendar date = Calendar.getInstance();
            mCurrentYear = date.get(Calendar.YEAR);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int type = getItemViewType(position);
            View view;
            // The list may hand back the GONE placeholder made for row 10 as convertView for
            // another type-1 row. The visibility check forces a fresh inflate in that case, and
            // row 10 itself never reuses a real row.
            if (convertView != null && convertView.getVisibility() != View.GONE
                    && !(StoreUtil.hideNotActivatedProFeatures() && position == 10)) {
                view = convertView;
            } else {
                if(StoreUtil.hideNotActivatedProFeatures() && position == 10){
                    view = new View(mActivity);
                } else {
                    view = newView(type, parent);
                }
            }

            // The hidden row 10 is an unbound, GONE plain View, so getSecondaryText and
            // getDrawable are never asked about it in that mode.
            if(StoreUtil.hideNotActivatedProFeatures() && position == 10){
                view.setVisibility(View.GONE);
            } else {
                bindView(position, type, view);
            }
            return view;
        }

        /**
         * Divider types get only their layout. Item rows get a StateListDrawable: activated uses
         * mActivatedColor, anything else uses mBackgroundColor for primary rows and 0
         * (transparent) for secondary rows. The activated state is added before the empty state
         * set, because the empty set matches every state and the first match wins.
         */
        private View newView(int type, ViewGroup parent) {
            int resId = 0;
            if(type == 2) {
                resId = R.layout.fragment_drawer_divider;
            } else if(type == 3) {
                resId = R.layout.fragment_drawer_divider_margin;
            } else if(type == 0) {
                resId = R.layout.fragment_drawer_item_primary;
            } else if(type == 1) {
                resId = R.layout.fragment_drawer_item_secondary;
            }
            View view = getActivity().getLayoutInflater().inflate(resId, parent, false);

            if (type != 2 && type != 3) {
                int bgColor = 0;
                if (type == 0) {
                    bgColor = mBackgroundColor;
                }

                StateListDrawable stateListDrawable = new StateListDrawable();
                stateListDrawable.addState(new int[]{ android.R.attr.state_activated },
                        new ColorDrawable(mActivatedColor));
                stateListDrawable.addState(new int[0], new ColorDrawable(bgColor));
                view.setBackgroundDrawable(stateListDrawable);
            }
            return view;
        }

        /**
         * A row is activated when its position equals the activity's selected position. Primary
         * rows then get a plain background color, the top color or mActivatedColor, which replaces
         * the state list from newView.
         */
        private void bindView(int position, int type, View view) {
            if (type != 2 && type != 3) {
                view.setActivated(position == mActivity.getSelectedPosition());

                int theme = Settings.Themecolor.getTheme(mActivity);
                if(type == 0 && !view.isActivated()) {
                    view.setBackgroundColor(ThemeUtil.getDrawerTopColor(mActivity,theme));
                } else if (type == 0 && view.isActivated()) {
                    view.setBackgroundColor(mActivatedColor);
                }

                TextView titleView = (TextView) view.findViewById(R.id.drawer_item_title);
                // The top text color is set first. Secondary rows overwrite it below with the
                // bottom content color.
                titleView.setTextColor(ThemeUtil.getDrawerTopTextColor(mActivity,theme));
                IconImageView icon = (IconImageView) view.findViewById(R.id.drawer_item_icon);
                titleView.setText(getTitleText(position));

                // Primary rows show the secondary text in the date view. Secondary rows show an
                // icon instead, and their tint from getDrawable is then replaced by setIconColor.
                if(type == 0) {
                    int topDateColor = ThemeUtil.getDrawerTopDateColor(mActivity,theme);
                    TextView dateView = (TextView) view.findViewById(R.id.drawer_item_date);
                    String secondaryText = getSecondaryText(position);
                    dateView.setText(secondaryText);
                    dateView.setTextColor(topDateColor);
                }else {
                    int bottomContentColor = ThemeUtil.getDrawerBottomContentColor(mActivity,theme);
                    icon.setImageDrawable(getDrawable(position));
                    icon.setIconColor(bottomContentColor);
                    titleView.setTextColor(bottomContentColor);
                }
            }
        }

        /**
         * For example: 5 gives 2, 7 gives 3, 3 gives 0 and 12 gives 1. Every result stays within 0
         * to 3, as the count of 4 from getViewTypeCount requires.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 5) {
                return 2;
            } else if (position == 7) {
                return 3;
            } else if (position < 7) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public boolean isEnabled(int position) {
            // Divider rows can't be clicked or selected.
            return !(position == 5 ||
                    position == 7);
        }

        @Override
        public int getViewTypeCount() {
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            // Every position from 0 to 13 must be handled by getTitleText, and by getSecondaryText
            // or getDrawable according to its view type, or those methods throw.
            return 14;
        }

        public String getSecondaryText(int position) {
            // Returns an empty string while the fragment is not added, which avoids calling
            // getString or getResources when the fragment is detached.
            if (!isAdded()) {
                return "";
            } else if (position == 0) {
                Calendar shownTime = mActivity.getShownTimeSelected();
                return DateTimeUtil.formatYearRange(mActivity, shownTime, shownTime);
            } else if (position == 1) {
                Calendar shownTime = mActivity.getShownTimeSelected();
                return DateTimeUtil.formatDateRange(mActivity, shownTime.getTimeInMillis(),
                        shownTime.getTimeInMillis(),
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR,
                        shownTime.getTimeZone().getID());
            } else if (position == 2) {
                String startEndDate;
                // Formats the start-to-end range of the shown time, with the end moved one
                // millisecond later, using the start's time zone.
                startEndDate = DateTimeUtil.formatDateRange(getActivity(),
                        mActivity.getShownTimeStart().getTimeInMillis(),
                        mActivity.getShownTimeEnd().getTimeInMillis() + 1,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH,
                        mActivity.getShownTimeStart().getTimeZone().getID());
                return startEndDate;
            } else if (position == 3 || position == 4) {
                Calendar shownTime = mActivity.getShownTimeSelected();
                return DateTimeUtil.formatMonthDay(getActivity(), shownTime, mCurrentYear,
                        true, -1);
            } else if (position == 6) {
                // A count of 0 gives the all_done text and a negative count gives an empty string.
                // A positive count picks a plural form; for example, 3 formats the plural text
                // with 3.
                final int count = TaskLoaderHelper.getNumberOfTasks(mActivity,null,true,true,false,true);
                if (count == 0) {
                    return getString(R.string.all_done);
                } else if (count < 0) {
                    return "";
                } else {
                    return getResources().getQuantityString(R.plurals.tasks_nav_drawer_entry_undone, count, count);
                }
            } else if (position == 9) {
                return getString(R.string.birthdays);
            } else if (position == 10) {
                // Positions 10, 8 and -1 have no secondary text and return null. Any position
                // without a branch, such as 5 or 7, throws.
                return null;
            } else if (position == 11) {
                return getString(R.string.manage);
            } else if (position == 8) {
                return null;
            } else if (position == 12) {
                return getString(R.string.settings);
            } else if (position == 13) {
                return getString(R.string.help);
            } else if (position == -1) {
                return null;
            } else {
                throw new IllegalArgumentException ("Illegal navigation point.");
            }
        }

        /**
         * Only positions 2 and 3 get a subtitle. Position 2 with week numbers on shows one week,
         * or a range such as weeks 10 to 11. Position 3, or position 2 when start and end fall on
         * the same day of the year, shows the offset from today. Everything else returns null.
         */
        public String getTertiaryText(int position) {
            if (!isAdded()) {
                return "";
            } else if ((position == 2) || (position == 3)) {
                final int startWeek, endWeek;
                final int startDay = mActivity.getShownTimeStart().get(Calendar.DAY_OF_YEAR);
                final int endDay = mActivity.getShownTimeEnd().get(Calendar.DAY_OF_YEAR);
                String date;

                if (position == 2 && Settings.Week.getWeekShowWeekNumbers(mActivity)) {
                    startWeek = mActivity.getWeekNumberStart().get(Calendar.WEEK_OF_YEAR);
                    endWeek = mActivity.getWeekNumberEnd().get(Calendar.WEEK_OF_YEAR);
                    if (startWeek == endWeek) {
                        date = getString(R.string.week_date, startWeek);
                    } else {
                        date = getString(R.string.weeks_date, startWeek, endWeek);
                    }
                } else if (position == 3 || startDay == endDay) {
                    Calendar shownTime = mActivity.getShownTimeSelected();
                    // Measured from mTodayJulianDay, which onResume moves forward when the date
                    // changes.
                    final int dayDifference = DateTimeUtil.getJulianDay(shownTime) - mTodayJulianDay;
                    // The "+" is added only for non-negative offsets; a negative number already
                    // carries its sign. For example, 3 gives "+" followed by the plural text for
                    // 3, and -4 gives the plural text for -4.
                    String dayOffset = (dayDifference >= 0 ? "+" : "")
                            + getResources().getQuantityString(R.plurals.day_number, dayDifference, dayDifference);
                    // Offsets of 0, 1 and -1 use the today, tomorrow and yesterday strings in
                    // place of the numeric offset.
                    if (dayDifference == 0) {
                        date = getString(com.android.calendar.R.string.today);
                    } else if (dayDifference == 1) {
                        date = getString(com.android.calendar.R.string.tomorrow);
                    } else if (dayDifference == -1) {
                        date = getString(R.string.yesterday);
                    } else {
                        date = dayOffset;
                    }
                } else {
                    return null;
                }
                return date;
            } else {
                return null;
            }
        }

        /**
         * Covers only the secondary positions 8 to 13, and each icon is tinted with icon_color.
         * Any other position throws, so bindView must call this only for type-1 rows.
         */
        private Drawable getDrawable(int position) {
            if (position == 11) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_calendarstasks_18dp);
                return Util.colorizeDrawable(drawable,
                        ContextCompat.getColor(mActivity, R.color.icon_color));
            } else if (position == 8) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_search_18dp);
                return Util.colorizeDrawable(drawable,
                        ContextCompat.getColor(mActivity, R.color.icon_color));
            } else if (position == 12) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_settings_18dp);
                return Util.colorizeDrawable(drawable,
                        ContextCompat.getColor(mActivity, R.color.icon_color));
            } else if (position == 13) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_help_18dp);
                return Util.colorizeDrawable(drawable,
                        ContextCompat.getColor(mActivity, R.color.icon_color));
            } else if (position == 9) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_cake_18dp);
                return Util.colorizeDrawable(drawable, ContextCompat.getColor(mActivity, R.color.icon_color));
            } else if (position == 10) {
                Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.ic_people_18dp);
                return Util.colorizeDrawable(drawable, ContextCompat.getColor(mActivity, R.color.icon_color));
            }else {
                throw new IllegalArgumentException ("Illegal navigation point.");
            }
        }
    }
}
