/*
 * Renders a sample of the calendar in the current theme colors: a month grid filled with real
 * events, the favorite bar and the add button. Event data flows from MonthView's range requests to
 * onLoadRequest, on to the shared EventLoader2, and back through onLoadComplete into the grid. The
 * fragment listens to the loader only between onStart and onStop. The grid is initialized in
 * onActivityCreated, before onResume calls initialLoad. Selection and navigation callbacks are
 * accepted but do nothing.
 */
package com.welmerel.bizcal.ui.settings;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseContentFragment;
import com.welmerel.bizcal.ui.FavoriteBarFragment;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.FavoriteBarLayout;
import com.welmerel.bizcal.view.MonthView;
import com.dftsoft.fopz.app.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.Calendar;
import java.util.List;

public class ThemeColorPreferencePreview extends BaseContentFragment implements EventLoader2.LoadCompleteListener,
        MonthView.OnMultiDaysSelectedListener, MonthView.OnSingleDaySelectionChangedListener,
        MonthView.OnMonthViewChangedListener, MonthView.LoadRequestListener {

    private EventLoader2 mEventLoader;
    private MonthView mMonthView;
    /**
     * The host is cast to SettingsActivity, so attaching this fragment to another activity throws
     * ClassCastException.
     */
    private SettingsActivity mActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (SettingsActivity) getActivity();
        // Shared loader instance, obtained with the application context.
        mEventLoader = EventLoader2.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_themecolor_preview, container, false);

        // The theme id is read once here and used for the favorite bar color and the add button
        // icon color.
        int theme = Settings.Themecolor.getTheme(mActivity);

        // setup Month
        mMonthView = (MonthView) v.findViewById(R.id.themecolor_preview_month_view);
        MonthView.addWeekdaysToHeaderLayout(mActivity, inflater, (LinearLayout) v.findViewById(R.id.themecolor_preview_month_header_weekdays));
        mMonthView.setOnTouchListener(null);

        // setup Favoritebar
        FavoriteBarLayout favoriteBarLayout = (FavoriteBarLayout) v.findViewById(R.id.themecolor_preview_favoritebar);
        FavoriteBarFragment.FavoriteBarAdapter adapter = new FavoriteBarFragment.FavoriteBarAdapter(getActivity(), favoriteBarLayout);
        favoriteBarLayout.setFavoriteBarLayoutAdapter(adapter);
        // The bar is filled with the user's stored favorites, so the preview shows real entries.
        FavoriteBarFragment.loadFavorites(mActivity, adapter);

        favoriteBarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, theme));

        // setup FAB
        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.themecolor_preview_fab);
        // Index 0 is used as the normal color and index 1 as the pressed color.
        int[] fabColors = ThemeUtil.getFabColors(mActivity, Settings.Themecolor.getTheme(mActivity));
        fab.setColorNormal(fabColors[0]);
        fab.setColorPressed(fabColors[1]);
        fab.setIconDrawable(Util.colorizeDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_add_18dp), ThemeUtil.getFabIconColor(mActivity, theme)));
        // The add button is hidden when it is disabled in settings, so the preview matches the
        // real screen.
        if (!Settings.UiFab.getFabEnabled(mActivity)) {
            fab.setVisibility(View.GONE);
        }

        mMonthView.setShowWeekNumbers(Settings.Month.getShowWeekNumbers(mActivity));
        // Day numbers go on top only when the month setting's value is 0.
        mMonthView.setShowDayNumberOnTop(Settings.Month.getMonthViewShowDayNumbers(mActivity) == 0);

        LinearLayout monthHeaderWeekdays = (LinearLayout) v.findViewById(R.id.themecolor_preview_month_header_weekdays);
        TextView previewLabel = (TextView) v.findViewById(R.id.themecolor_preview_label);

        // Padding end and text size are chosen from the label's character count.
        int[] previewLabelParams = getPreviewLabelParams(previewLabel.getText().length());
        previewLabel.setPaddingRelative(0, 0, previewLabelParams[0], 0);
        previewLabel.setTextSize(previewLabelParams[1]);

        // bringToFront moves each view to the end of its parent's children, so it draws above
        // overlapping siblings.
        monthHeaderWeekdays.bringToFront();
        previewLabel.bringToFront();

        // In right-to-left layouts the label is hidden entirely.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            previewLabel.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * Returns {padding end, text size}, starting from dimension resources in pixels and adjusted
     * by length. For 6 to 11 characters the shift is (length - 7) * 7. Eleven characters gives 28,
     * so padding grows by 28 and text shrinks by 28. Six gives -7, so padding shrinks by 7 and
     * text grows by 7. Seven changes nothing.
     */
    private int[] getPreviewLabelParams(int labelTextLength) {
        int[] previewLabelParams = new int[2]; // 0 = padding end, 1 = text size

        previewLabelParams[0] = (int) getResources().getDimension(R.dimen.themecolor_preview_label_padding_right);
        previewLabelParams[1] = (int) getResources().getDimension(R.dimen.themecolor_preview_text_preview);

        switch (labelTextLength) {
            case 0:
            case 1:
            case 2:
            case 3:
                previewLabelParams[0] += 32;
                break;
            case 4:
                previewLabelParams[0] += 8;
                break;
            case 5:
                previewLabelParams[1] -= 8;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                int dynamicValue = (labelTextLength - 7) * 7;
                previewLabelParams[0] += dynamicValue;
                previewLabelParams[1] -= dynamicValue;
                break;
            case 12:
                previewLabelParams[1] -= 12;
                break;
            default:
                previewLabelParams[1] -= 16;
                break;
        }
        // convert to dp
        previewLabelParams[0] /= getResources().getDisplayMetrics().density;
        previewLabelParams[1] /= getResources().getDisplayMetrics().density;

        // Both values were divided by the float density above; the compound division truncates
        // back to int, so 150 at density 2.0 becomes 75.
        return previewLabelParams;
    }

    /**
     * The preview keeps no shown time, so this hook does nothing.
     */
    @Override
    public void updateShownTime(boolean scroll, boolean animate) {

    }

    @Override
    public int getFragmentPosition(){
        return 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts the grid at the current time with the configured bar mode. This fragment is
        // passed in three listener slots; the remaining slots are null.
        mMonthView.init(System.currentTimeMillis(), SettingsHelper.Month.getBarMode(mActivity), this, this, null, this, null, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so load results only arrive while the fragment is
        // started.
        mEventLoader.addLoadCompleteListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        mMonthView.initialLoad();
    }

    @Override
    public void onMultiDaysSelected(long startTime, long endTime, int startCell, int endCell) {

    }

    @Override
    public void onSingleDaySelectionChanged(long time, boolean selected, int julianDay, Rect cellRect) {

    }

    @Override
    public int showFavoriteBar() {
        return 0;
    }

    @Override
    public boolean showUpIndicator() {
        return false;
    }

    @Override
    public boolean showMainMenu() {
        return false;
    }

    @Override
    public void onLoadComplete(List<BaseItem> items, boolean flag, String query, int startDay, int endDay) {
        // Loaded items replace the grid's events; the flag, query and day range are not used.
        mMonthView.setEvents(items);
    }

    @Override
    public void onMonthChanged(Calendar cal) {

    }

    @Override
    public void onFirstWeekChanged(int firstJulianDay, boolean todayVisible) {

    }

    @Override
    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
        // Forwards the requested outer and inner ranges to the loader with no query; results come
        // back through onLoadComplete.
        if (mEventLoader != null) {
            mEventLoader.loadEvents(startDay, endDay, innerStartDay, innerEndDay, null, false);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart.
        mEventLoader.removeLoadCompleteListener(this);
    }
}
