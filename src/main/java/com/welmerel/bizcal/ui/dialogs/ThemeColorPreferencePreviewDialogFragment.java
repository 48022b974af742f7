/*
 * Shows a grid of calendar themes, draws an off-screen thumbnail for each one, and returns the
 * theme the user taps. One preview layout (action bar, weekday header, month view, favorite bar
 * and floating button) is inflated once. ThemePreviewTask recolors that layout for each theme,
 * draws it into a bitmap in mBitmaps and publishes progress, so the grid adapter swaps
 * placeholders for thumbnails as they arrive. The month view asks for events through
 * onLoadRequest, and EventLoader2 answers through onLoadComplete. A JSON copy of the events is
 * made in the background so onSaveInstanceState can store it and onActivityCreated can restore it
 * through SetEventsAsync. Grid positions map to theme ids through THEME_ORDER, and positions
 * flagged in THEMING_PRO_FEATURE lead to the upgrade screen when the feature is off.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.ops.EventLoader2;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.FavoriteBarFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.FavoriteBarLayout;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.MonthView;
import com.welmerel.bizcal.view.SquareImageView;
import com.dftsoft.fopz.app.R;
import com.getbase.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Implements both callbacks, so the month view inside the preview asks for a day range and the
 * loader's answer comes back to this same fragment.
 */
public class ThemeColorPreferencePreviewDialogFragment extends BaseDialogFragment implements EventLoader2.LoadCompleteListener, MonthView.LoadRequestListener {
    /**
     * Off-screen root inflated in onCreateView and never added to the dialog. Every preview task
     * reuses this one instance, so each render overwrites the colors the previous render left on
     * it.
     */
    private LinearLayout mThemePreview;

    /**
     * Placeholder background for each grid position, shown behind the loading or error text until
     * that position's thumbnail exists. It is indexed by grid position, not theme id, so it needs
     * an entry for every title.
     */
    private static final int[] THEMECOLOR_THEME_PREVIEW_COLORS = {-1, -14671840, -1, -14671840, -13142879, -13142879,
            -10724260, -10724260, -16613771, -16613771, -4259840, -10747904, -9095819, -9095819, -14985444, -14985444,
            -20736, -20736, -7288594, -5606845, -3047013, -3604391};
    /**
     * Text color for the placeholder text at each grid position, paired entry by entry with the
     * backgrounds above. Both arrays hold 22 entries.
     */
    private static final int[] THEMECOLOR_THEME_PREVIEW_TEXT_COLORS = {-13421773, -1, -13421773, -6316129, -1,
            -13421773, -1, -13421773, -1, -13421773, -1, -13421773, -1, -13421773, -1, -13421773, -1, -13421773, -1, -1,
            -1, -1};
    /**
     * Whether the theme at each grid position is locked behind the pro feature, and only position
     * 0 is free. Both getView (for the pro badge) and the click handler read it, so the badge and
     * the click result always agree.
     */
    private static final boolean[] THEMING_PRO_FEATURE = {false, true, true, true, true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, true};

    /**
     * Month view inside mThemePreview. It holds the events and per-theme colors each render draws,
     * and sends its load requests back to this fragment.
     */
    private MonthView mMonthView;

    /**
     * Parses the saved JSON back into mEvents after recreation, then starts a preview task.
     */
    private SetEventsAsync mSetEventsAsync;
    /**
     * Turns mEvents into JSON after each load, so onSaveInstanceState has a string to store.
     */
    private ConvertEventsAsync mConvertEventsAsync;
    /**
     * Host activity, cast in onCreate. Its finish(int, Intent) delivers the result built in
     * finish.
     */
    private DialogActivity mActivity;
    /**
     * Grid adapter created in getContentView. The preview task and restartPreviewTask call
     * notifyDataSetChanged on it to redraw the tiles.
     */
    private MultiRowListAdapter mAdapter;
    /**
     * Theme titles from resources. Their count sets the grid size and the length of mBitmaps and
     * mError.
     */
    private String[] mTitles;

    /**
     * Rendered thumbnail per grid position. A slot is null until drawn, and again after hiding
     * content clears it.
     */
    private Bitmap[] mBitmaps;
    /**
     * Set for a position whose render ran out of memory, so that tile shows error text instead of
     * loading text.
     */
    private boolean[] mError;

    /**
     * The latest preview task, replaced each time one starts. This is the task that pause, finish
     * and restart cancel.
     */
    private ThemePreviewTask mThemePreviewTask;
    /**
     * Whether the previews should draw the loaded events. The two toolbar items toggle it, and it
     * starts false.
     */
    private boolean mShowingContent = false;

    /**
     * Half the side of each thumbnail in pixels, computed from the screen size in onCreate.
     */
    private int mSize;
    /**
     * Events from the last load or restore. ConvertEventsAsync serializes it, and
     * restartPreviewTask copies it into mPreviewEvents when content is shown.
     */
    private List<BaseItem> mEvents;
    // Set on the main thread for the next preview task, which hands them to the MonthView itself.
    private List<BaseItem> mPreviewEvents;

    /**
     * Theme id for each grid position, so the grid lists themes in this order rather than by id.
     * Position 6, for example, shows theme 16 and returns 16 when tapped.
     */
    private static final int[] THEME_ORDER = {0, 1, 2, 3, 4, 5, 16,
            17, 6, 7, 10, 11, 8, 9, 12, 13, 14, 15, 20, 21, 18, 19};
    /**
     * Built from THEME_ORDER in onCreate, with the grid position as key and the theme id as value.
     * Any key outside 0 to 21 maps to null.
     */
    private HashMap<Integer, Integer> mThemeIdOrder;
    /**
     * JSON of mEvents, written by ConvertEventsAsync on its worker thread and saved in
     * onSaveInstanceState. It is null until a conversion finishes, or after one runs out of
     * memory.
     */
    private String mEventsString;

    /**
     * Read once in onCreate. It gates both the pro badge and the click path, so buying the feature
     * while this dialog is open has no effect until it is created again.
     */
    private boolean mIsProFeatureEnabled;

    // in order to load the events initially for the themepreview
    private EventLoader2 mEventLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Throws ClassCastException if the host is any other activity, because finish relies on
        // DialogActivity's own finish method.
        mActivity = (DialogActivity) getActivity();
        // Must run before any click or render, because both turn positions into theme ids through
        // this map.
        mThemeIdOrder = initConvertedThemeIds(THEME_ORDER);
        mIsProFeatureEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 1);

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point screenSize = new Point();
        display.getSize(screenSize);
        // Sums both screen sides, then divides by six. A 1080 by 1920 screen gives 3000 / 6 = 500,
        // and each thumbnail is then measured at twice that, 1000 pixels square. Because it uses
        // the sum, the size is the same in portrait and landscape.
        mSize = (screenSize.x + screenSize.y);
        mSize /= 6;

        // Shared loader instance. This fragment registers as its listener in onStart and onResume
        // and unregisters in onPause.
        mEventLoader = EventLoader2.getInstance(mActivity);

        mTitles = getResources().getStringArray(R.array.pref_theme_titles);

        // Both arrays match the title count, so each grid position has one bitmap slot and one
        // error flag. They start as null and false, which setBitmapToView shows as loading.
        mBitmaps = new Bitmap[mTitles.length];
        mError = new boolean[mTitles.length];
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores only the JSON of the last converted events. mShowingContent and the bitmaps are
        // not saved, so a recreated dialog renders all thumbnails again with content hidden.
        outState.putString("events", mEventsString);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View dialogView = super.onCreateView(inflater, container, savedInstanceState);

        // The toolbar icons take the action bar content color of the currently saved theme, not of
        // any theme in the grid.
        if (mToolbar != null) {
            int textColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
            Drawable cancelIcon = Util.colorizeDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_clear_24dp),
                    textColor);

            mToolbar.setNavigationIcon(cancelIcon);
            // Exactly one of the show and hide items is visible, matching mShowingContent.
            // onOptionsItemSelected swaps them.
            mToolbar.getMenu().findItem(R.id.widget_content_show).setVisible(!mShowingContent);
            mToolbar.getMenu().findItem(R.id.widget_content_hide).setVisible(mShowingContent);

            // Both icons are tinted, including the hidden one, so it already has the right color
            // when the items swap.
            Util.colorizeDrawable(mToolbar.getMenu().findItem(R.id.widget_content_show).getIcon(), textColor);
            Util.colorizeDrawable(mToolbar.getMenu().findItem(R.id.widget_content_hide).getIcon(), textColor);

        }

        // Inflated with attachToRoot false and never added anywhere, so this layout only exists to
        // be drawn into thumbnails.
        mThemePreview = (LinearLayout) inflater.inflate(R.layout.fragment_themecolor_preview, container, false);
        mMonthView = (MonthView) mThemePreview.findViewById(R.id.themecolor_preview_month_view);
        // Weekday labels are added once here. Later renders only recolor the header background
        // behind them.
        MonthView.addWeekdaysToHeaderLayout(mActivity, mActivity.getLayoutInflater(), (LinearLayout) mThemePreview
                .findViewById(R.id.themecolor_preview_month_header_weekdays));

        // Returns the base dialog view. The preview layout stays detached.
        return dialogView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here, not in onCreate, because it needs the month view found in onCreateView. This
        // fragment is passed as the load request listener, so the month view's range requests
        // arrive in onLoadRequest.
        mMonthView.init(System.currentTimeMillis(), SettingsHelper.Month.getBarMode(mActivity), null, null, null, this, null, null);

        // After recreation, the saved JSON is parsed off the main thread, and SetEventsAsync then
        // starts the first preview task with those events. On a fresh start, the first render
        // waits for a completed load or a toolbar toggle.
        if (savedInstanceState != null) {
            mEventsString = savedInstanceState.getString("events");
            mSetEventsAsync = new SetEventsAsync();
            mSetEventsAsync.execute();
        }
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the grid, which shows one tile per theme title through MultiRowListAdapter.
        View contentView = inflater.inflate(R.layout.dialog_grid, container, false);
        mAdapter = new MultiRowListAdapter();

        GridView mGrid = (GridView) contentView.findViewById(R.id.dialog_grid);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View v, int position, long id) {

                // A locked position without the pro feature opens the upgrade screen and closes
                // this dialog with result 0 and no theme. Any other tap returns result -1 with the
                // position. The values 0 and -1 equal Activity.RESULT_CANCELED and RESULT_OK.
                if (THEMING_PRO_FEATURE[position] && !mIsProFeatureEnabled) {
                    startActivityForResult(GoProActivity.getIntent(mActivity, 7,
                            "pro_package_full"), 0);

                    callFinish();
                } else {
                    // finish turns the position into a theme id, so tapping position 6 returns
                    // theme 16.
                    finish(-1, position);
                }
            }
        });
        // The adapter is set after the listener. Both stay bound to this grid for the dialog's
        // life.
        mGrid.setAdapter(mAdapter);

        return contentView;
    }

    @Override
    public String getTitle(Resources resources) {
        // Dialog title from resources, read by the base class.
        return resources.getString(R.string.pref_themecolor_dialog_title);
    }

    @Override
    public void callFinish(){
        // Closes without a choice. Position -1 has no key in mThemeIdOrder, so the lookup in
        // finish yields null and the extra carries no theme.
        finish(0, -1);
    }

    /**
     * Takes a result code and a grid position. It builds the result intent, stops every background
     * task so none keeps drawing or converting after the host closes, and then hands both to the
     * host activity.
     */
    public void finish(int result, int selectedTheme) {
        Intent resultData = new Intent();
        // The lookup turns the grid position into a theme id. For example, position 8 becomes
        // theme 6.
        resultData.putExtra("selected_theme", mThemeIdOrder.get(selectedTheme));

        // Each task is cancelled only if it exists and has not been cancelled yet. cancel(true)
        // also interrupts its worker thread.
        if (mThemePreviewTask != null && !mThemePreviewTask.isCancelled()) {
            mThemePreviewTask.cancel(true);
        }
        if (mConvertEventsAsync != null && !mConvertEventsAsync.isCancelled()) {
            mConvertEventsAsync.cancel(true);
        }

        if (mSetEventsAsync != null && !mSetEventsAsync.isCancelled()) {
            mSetEventsAsync.cancel(true);
        }

        // DialogActivity's finish receives the result code and the intent built above.
        mActivity.finish(result, resultData);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        // Adds the show and hide content items handled in onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.dialog_widget_theme_preview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each content branch flips mShowingContent, hides the tapped item, shows its partner, and
        // then renders every thumbnail again.
        switch (item.getItemId()){
            case R.id.widget_content_hide:
                mShowingContent = false;
                item.setVisible(false);
                mToolbar.getMenu().findItem(R.id.widget_content_show).setVisible(true);

                // With content now hidden, the restart clears all thumbnails first, so the grid
                // shows loading text until each new one is drawn.
                restartPreviewTask();
                return true;

            case R.id.widget_content_show:
                mShowingContent = true;
                item.setVisible(false);
                mToolbar.getMenu().findItem(R.id.widget_content_hide).setVisible(true);

                // With content now shown, the old thumbnails stay visible until the new task
                // replaces them one by one.
                restartPreviewTask();
                return true;

            default:
                // Any other item, such as the navigation icon, goes to the base class.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Called by EventLoader2 for every load while this fragment is registered. Events go to the
     * next preview task, so the previews it draws include them. The preview task starts only while
     * the fragment is attached, but the JSON conversion runs either way.
     */
    @Override
    public void onLoadComplete(List<BaseItem> events, boolean flag, String query, int startDay, int endDay) {
        // Both fields are set before the task below is built, because the task copies
        // mPreviewEvents when it is constructed.
        mPreviewEvents = events;
        mEvents = events;

        // A render calls getString and other resource methods, which throw IllegalStateException
        // on a detached fragment, so no task starts then.
        if (isAdded()) {
            mThemePreviewTask = new ThemePreviewTask();
            mThemePreviewTask.execute();
        }

        // Runs even when detached, so mEventsString always follows the latest load.
        mConvertEventsAsync = new ConvertEventsAsync();
        mConvertEventsAsync.execute();
    }

    @Override
    public void onLoadRequest(int startDay, int endDay, int innerStartDay, int innerEndDay) {
        // Forwards the day range the month view asks for to the shared loader. The loaded events
        // come back through onLoadComplete while this fragment is registered.
        if (mEventLoader != null) {
            mEventLoader.loadEvents(startDay, endDay, innerStartDay, innerEndDay, null, false);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registers for load results. onPause removes the registration again.
        mEventLoader.addLoadCompleteListener(this);
    }

    /**
     * Runs on every resume. The listener that onPause removes is registered again, so after a pause
     * this reload refreshes events and its onLoadComplete restarts the cancelled previews.
     */
    @Override
    public void onResume() {
        super.onResume();
        mEventLoader.addLoadCompleteListener(this);
        mMonthView.initialLoad();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters first, so a load finishing during the pause cannot start new tasks.
        mEventLoader.removeLoadCompleteListener(this);

        // Stops all three tasks. After resume, the reload's onLoadComplete creates fresh ones.
        if (mThemePreviewTask != null && !mThemePreviewTask.isCancelled()) {
            mThemePreviewTask.cancel(true);
        }
        if (mSetEventsAsync != null && !mSetEventsAsync.isCancelled()) {
            mSetEventsAsync.cancel(true);
        }
        if (mConvertEventsAsync != null && !mConvertEventsAsync.isCancelled()) {
            mConvertEventsAsync.cancel(true);
        }
    }

    /**
     * Makes index i the key and themeOrder[i] the value. For example, {0, 1, 2, 3, 4, 5, 16, ...}
     * gives 6 -> 16. An empty array gives an empty map.
     */
    private HashMap<Integer, Integer> initConvertedThemeIds(int[] themeOrder) {
        HashMap<Integer, Integer> convertedThemeIds = new HashMap<>();
        for (int i = 0; i < themeOrder.length; i++) {
            convertedThemeIds.put(i, themeOrder[i]);
        }
        return convertedThemeIds;
    }

    //
    // Adapter
    //

    private class MultiRowListAdapter extends BaseAdapter {

        MultiRowListAdapter() {
        }

        @Override
        public int getCount() {
            // One tile per theme title. The count is zero while the titles are still unloaded.
            if (mTitles != null) {
                return mTitles.length;
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            // Tiles need no item object, because getView reads titles, bitmaps and flags by
            // position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as a stable id, since the theme list never changes while the
            // dialog is open.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // A new tile view is inflated and its children are cached in a ViewHolder. A recycled
            // view reuses the cached children through its tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.themecolor_preview_dialog_row, parent,
                        false);

                viewHolder = new ViewHolder();
                viewHolder.card = (CardView) convertView.findViewById(R.id.themecolor_preview_dialog_item_one);
                viewHolder.imageText = (TextView) viewHolder.card.findViewById(R.id.themecolor_preview_dialog_item_one_text);
                viewHolder.image = (SquareImageView) viewHolder.card.findViewById(R.id.themecolor_preview_dialog_item_one_image);
                viewHolder.text = (TextView) viewHolder.card.findViewById(R.id.themecolor_preview_dialog_griditem_one_text);
                viewHolder.textPro = (TextView) viewHolder.card.findViewById(R.id.themecolor_preview_dialog_item_one_text_pro);

                // The tag is what lets the else branch find the holder when this view is recycled.
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.position = position;

            // Titles are read by grid position, so the title order must match THEME_ORDER and the
            // color arrays.
            viewHolder.text.setText(mTitles[position]);

            // Shows the pro badge on locked positions when the feature is off, using the same test
            // as the click handler.
            if (THEMING_PRO_FEATURE[position] && !mIsProFeatureEnabled) {
                viewHolder.textPro.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textPro.setVisibility(View.GONE);
            }

            // Fills in the image or the placeholder text from the current bitmap and error state.
            // The grid calls this again for each visible tile whenever the preview task publishes
            // progress.
            setBitmapToView(position, viewHolder.image, viewHolder.imageText);

            return convertView;
        }
    }

    /**
     * Caches a tile's child views. imageText is the placeholder text over the image, and textPro
     * is the pro badge.
     */
    private static class ViewHolder {
        public CardView card;
        private TextView imageText;
        public SquareImageView image;
        public TextView text;
        private TextView textPro;
        public int position;
    }

    /**
     * Serializes mEvents with the app's Gson instance on a worker thread. If that runs out of
     * memory, the string becomes null, so a later restore starts with no events rather than stale
     * ones.
     */
    private class ConvertEventsAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Reads mEvents as it stands when the worker runs. A load finishing meanwhile
                // replaces the field, and the next conversion covers it.
                mEventsString = Util.getGson().toJson(mEvents);
            } catch (OutOfMemoryError e) {
                mEventsString = null;
                LogUtil.logOutOfMemory(e);
            }

            return null;
        }
    }

    /**
     * Parses mEventsString back into mEvents. A null string, a null result or an empty array each
     * give a new empty list, so mEvents is never null afterwards.
     */
    private class SetEventsAsync extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            if (mEventsString != null) {
                // Parses to an array, because the JSON holds a list of BaseItem and the array type
                // carries the element class.
                BaseItem[] events = Util.getGson().fromJson(mEventsString, BaseItem[].class);

                if (events != null && events.length > 0) {
                    // Arrays.asList wraps the parsed array in a fixed-size list, so adding or
                    // removing events through it throws UnsupportedOperationException.
                    mEvents = Arrays.asList(events);
                } else {
                    mEvents = new ArrayList<>();
                }
            } else {
                mEvents = new ArrayList<>();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread once parsing is done.
            super.onPostExecute(aVoid);

            // Must be set before the task below is created, because the task reads mPreviewEvents
            // in its field initializer.
            mPreviewEvents = mEvents;

            mThemePreviewTask = new ThemePreviewTask();
            mThemePreviewTask.execute();
        }
    }

    /**
     * Renders every theme into mBitmaps on a worker thread, using the shared preview layout. Its
     * fields are initialized when the task is built on the main thread, so it draws with
     * mPreviewEvents and mSize as they are at that moment. Each pass publishes its index, and the
     * adapter then redraws the grid.
     */
    @SuppressLint("WrongThreadInterprocedural")
    private class ThemePreviewTask extends AsyncTask<Void, Integer, Bitmap> {
        private LinearLayout mMonthPreview;
        /**
         * Looked up in the preview layout at construction, so mThemePreview must be inflated
         * before any task is created.
         */
        private FloatingActionButton mFab = (FloatingActionButton) mThemePreview.findViewById(R.id.themecolor_preview_fab);

        /**
         * Each thumbnail is measured at exactly twice mSize on both sides. With mSize 500, both
         * specs are EXACTLY 1000.
         */
        private int mDstWidth = mSize;
        private int mDstHeight = mSize;
        private int mMeasureSpecWidth = View.MeasureSpec.makeMeasureSpec(mDstWidth * 2, View.MeasureSpec.EXACTLY);
        private int mMeasureSpecHeight = View.MeasureSpec.makeMeasureSpec(mDstHeight * 2, View.MeasureSpec.EXACTLY);

        /**
         * Both are rebuilt in every setupViewPreview pass and bound to the single favorite bar
         * inside the preview.
         */
        private FavoriteBarFragment.FavoriteBarAdapter mFavoriteBarAdapter;
        private FavoriteBarLayout mFavoritebarLayout;
        /**
         * Snapshot of mPreviewEvents taken when the task is created. Later changes to the field
         * never reach this task.
         */
        private List<BaseItem> mTaskEvents = mPreviewEvents;

        /**
         * Produces no result value. Thumbnails reach the grid through mBitmaps and the progress
         * updates.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            // Set on this thread, as execute runs the preview tasks one after the other, so no draw
            // runs meanwhile.
            mMonthView.setEvents(mTaskEvents);

            // Skips the loop when there are no slots. The index starts at -2, and the two negative
            // passes render the light theme and discard the bitmap, so index 0 (also light) is
            // drawn only after two full passes. With 22 titles, the loop makes 24 passes.
            if (mBitmaps != null && mBitmaps.length > 0) {
                for (int i = -2; i < mBitmaps.length; i++) {

                    try {
                        // setupViewPreview calls getString, which throws IllegalStateException
                        // once the fragment is detached. That pass then has no view and draws only
                        // a blank 10 by 10 bitmap.
                        mMonthPreview = setupViewPreview(i);
                    } catch (IllegalStateException ex) {
                        mMonthPreview = null;
                    }

                    try {
                        if (i >= 0) {
                            // Overwrites the slot, so a later task replaces older thumbnails in
                            // place.
                            mBitmaps[i] = getBitmapFromView(mMonthPreview);
                        } else {
                            // warm-up passes, the bitmap is discarded
                            getBitmapFromView(mMonthPreview);
                        }
                    } catch (OutOfMemoryError e) {
                        // Only real positions record the error, and a failing warm-up pass is
                        // dropped. The slot keeps any bitmap it held before, and setBitmapToView
                        // prefers a bitmap over the error flag.
                        if (i >= 0) {
                            mError[i] = true;
                            LogUtil.logOutOfMemory(e);
                        }
                    }

                    // Also sent for the warm-up passes, since any value just triggers a full
                    // redraw. AsyncTask posts nothing once the task is cancelled.
                    publishProgress(i);
                }
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Runs on the main thread and redraws all tiles, which re-read mBitmaps and mError.
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Recolors the shared preview for one pass and returns it. An argument of 0 or more is a
         * grid position and is first turned into a theme id. -2 and -1 pass through unchanged and
         * pick the light branch. The favorite bar gets a fresh adapter and reloads favorites on
         * every call.
         */
        private LinearLayout setupViewPreview(int themeIntArgument) {

            int convertedTheme = themeIntArgument;

            if (themeIntArgument >= 0) {
                // Position 7, for instance, gives theme 17, so the dark grey branch runs.
                convertedTheme = mThemeIdOrder.get(themeIntArgument);
            }

            int[] colorBGWeekdays;
            int colorBGToday;
            int colorBGLastNextMonth;
            int colorMonthHeaderBackground;
            int colorActionbarbackground;
            String actionbarTitle;

            // Both views sit inside mThemePreview, the same instance on every call.
            IconTextView actionbar = (IconTextView) mThemePreview.findViewById(R.id.themecolor_preview_actionbar);
            LinearLayout monthHeader = (LinearLayout) mThemePreview.findViewById(R.id.themecolor_preview_month_header_weekdays);

            // Each branch picks the theme's action bar, weekday, today, outside-month and header
            // colors and styles the favorite bar and button. Anything a branch leaves alone keeps
            // what the previous render set. Only cases 2 and 3 set the action bar text, icon and
            // button icon colors, and only the light group and cases 2 and 3 set the favorite bar
            // preview mode.
            switch (convertedTheme) {
                case -2: // warm-up passes use the light theme
                case -1:
                case 0: // light
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 0);

                    colorBGWeekdays = getWeekdaysColors(0);
                    colorBGToday = Settings.Themecolor.getTodayColorLight(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorLight(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_light);
                    // The warm-up passes run this branch first, so the favorite bar is in preview
                    // mode with white before any themed render.
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoritebarLayout.setPreviewMode(true, Color.WHITE);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    // Favorites are loaded into the new adapter on every pass. The same happens in
                    // each branch below.
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 0));
                    int[] fabColors = ThemeUtil.getFabColors(mActivity, 0);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                // Leaves preview mode and the action bar text color as the previous pass set them,
                // which in grid order is the light branch.
                case 1: // dark
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 1);

                    colorBGWeekdays = getWeekdaysColors(1);
                    colorBGToday = Settings.Themecolor.getTodayColorDark(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorDark(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_dark);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 1));
                    fabColors = ThemeUtil.getFabColors(mActivity, 1);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                // Sets black action bar text, icon and button icon. These stay until the next
                // branch that sets them, which in grid order is case 3.
                case 2: // snow white
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 2);

                    colorBGWeekdays = getWeekdaysColors(2);
                    colorBGToday = Settings.Themecolor.getTodayColorWhite(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorWhite(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_snow_white);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoritebarLayout.setPreviewMode(true, Color.BLACK);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 2));
                    fabColors = ThemeUtil.getFabColors(mActivity, 2);
                    mFab.setColorNormal(fabColors[0]);

                    // The add icon is tinted again and replaces the button's icon.
                    Drawable addIcon = Util.colorizeDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_add_18dp), Color.BLACK);
                    mFab.setIconDrawable(addIcon);

                    actionbar.setVisibility(View.VISIBLE);
                    actionbar.setTextColor(Color.BLACK);
                    actionbar.setIconColor(Color.BLACK);
                    break;
                // Sets white text, icons and button icon. Every later branch in grid order keeps
                // them, and so does the light branch on the next task's passes.
                case 3: // full dark
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 3);

                    colorBGWeekdays = getWeekdaysColors(3);
                    colorBGToday = Settings.Themecolor.getTodayColorFullDark(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorFullDark(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_full_dark);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoritebarLayout.setPreviewMode(true, Color.WHITE);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 3));
                    fabColors = ThemeUtil.getFabColors(mActivity, 3);
                    mFab.setColorNormal(fabColors[0]);

                    addIcon = Util.colorizeDrawable(ContextCompat.getDrawable(mActivity, R.drawable.ic_add_18dp), Color.WHITE);
                    mFab.setIconDrawable(addIcon);
                    actionbar.setVisibility(View.VISIBLE);
                    actionbar.setTextColor(Color.WHITE);
                    actionbar.setIconColor(Color.WHITE);
                    break;
                // From here on, each branch sets only the shared values. The branches differ only
                // in theme index, header color resource and title.
                case 4: // blue diamond
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 4);

                    colorBGWeekdays = getWeekdaysColors(4);
                    colorBGToday = Settings.Themecolor.getTodayColorBlueDiamond(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorBlueDiamond(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_blue_diamond);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 4));
                    fabColors = ThemeUtil.getFabColors(mActivity, 4);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 5: // dark blue diamond
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 5);

                    colorBGWeekdays = getWeekdaysColors(5);
                    colorBGToday = Settings.Themecolor.getTodayColorDarkBlueDiamond(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorDarkBlueDiamond(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_dark_blue_diamond);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 5));
                    fabColors = ThemeUtil.getFabColors(mActivity, 5);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 6: // cyan
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 6);

                    colorBGWeekdays = getWeekdaysColors(6);
                    colorBGToday = Settings.Themecolor.getTodayColorCyan(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorCyan(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_ocean_breeze);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 6));
                    fabColors = ThemeUtil.getFabColors(mActivity, 6);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 7: // dark cyan
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 7);

                    colorBGWeekdays = getWeekdaysColors(7);
                    colorBGToday = Settings.Themecolor.getTodayColorDarkCyan(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorDarkCyan(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_dark_ocean_breeze);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 7));
                    fabColors = ThemeUtil.getFabColors(mActivity, 7);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 8: // violet bloom
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 8);

                    colorBGWeekdays = getWeekdaysColors(8);
                    colorBGToday = Settings.Themecolor.getTodayColorVioletBloom(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorVioletBloom(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_violet_bloom);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 8));
                    fabColors = ThemeUtil.getFabColors(mActivity, 8);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 9: // dark violet bloom
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 9);

                    colorBGWeekdays = getWeekdaysColors(9);
                    colorBGToday = Settings.Themecolor.getTodayColorDarkVioletBloom(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorDarkVioletBloom(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_dark_violet_bloom);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 9));
                    fabColors = ThemeUtil.getFabColors(mActivity, 9);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 10: // light red
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 10);

                    colorBGWeekdays = getWeekdaysColors(10);
                    colorBGToday = Settings.Themecolor.getTodayColorLightRed(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorLightRed(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_light_red);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 10));
                    fabColors = ThemeUtil.getFabColors(mActivity, 10);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 11: // dark red
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 11);

                    colorBGWeekdays = getWeekdaysColors(11);
                    colorBGToday = Settings.Themecolor.getTodayColorDarkRed(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorDarkRed(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_dark_red);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 11));
                    fabColors = ThemeUtil.getFabColors(mActivity, 11);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 12: // mother nature
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 12);

                    colorBGWeekdays = getWeekdaysColors(12);
                    colorBGToday = Settings.Themecolor.getTodayColorMotherNature(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorMotherNature(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_mother_nature);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 12));
                    fabColors = ThemeUtil.getFabColors(mActivity, 12);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 13: // dark mother nature
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 13);

                    colorBGWeekdays = getWeekdaysColors(13);
                    colorBGToday = Settings.Themecolor.getTodayColorDarkMotherNature(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorDarkMotherNature(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_dark_mother_nature);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 13));
                    fabColors = ThemeUtil.getFabColors(mActivity, 13);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 14: // warm sunset
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 14);

                    colorBGWeekdays = getWeekdaysColors(14);
                    colorBGToday = Settings.Themecolor.getTodayColorWarmSunset(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorWarmSunset(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_warm_sunset);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 14));
                    fabColors = ThemeUtil.getFabColors(mActivity, 14);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 15: // dark warm sunset
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 15);

                    colorBGWeekdays = getWeekdaysColors(15);
                    colorBGToday = Settings.Themecolor.getTodayColorDarkWarmSunset(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorDarkWarmSunset(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_dark_warm_sunset);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 15));
                    fabColors = ThemeUtil.getFabColors(mActivity, 15);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 16: // grey
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 16);

                    colorBGWeekdays = getWeekdaysColors(16);
                    colorBGToday = Settings.Themecolor.getTodayColorGrey(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorGrey(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_gray);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 16));
                    fabColors = ThemeUtil.getFabColors(mActivity, 16);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 17: // dark grey
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 17);

                    colorBGWeekdays = getWeekdaysColors(17);
                    colorBGToday = Settings.Themecolor.getTodayColorDarkGrey(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorDarkGrey(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.dark_month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_dark_gray);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 17));
                    fabColors = ThemeUtil.getFabColors(mActivity, 17);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 18: // strawberry cake
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 18);

                    colorBGWeekdays = getWeekdaysColors(18);
                    colorBGToday = Settings.Themecolor.getTodayColorStrawberryCake(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorStrawberryCake(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_strawberry_cake);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 18));
                    fabColors = ThemeUtil.getFabColors(mActivity, 18);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 19: // pink lady
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 19);

                    colorBGWeekdays = getWeekdaysColors(19);
                    colorBGToday = Settings.Themecolor.getTodayColorPinkLady(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorPinkLady(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_pink_lady);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 19));
                    fabColors = ThemeUtil.getFabColors(mActivity, 19);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 20: // blue sky
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 20);

                    colorBGWeekdays = getWeekdaysColors(20);
                    colorBGToday = Settings.Themecolor.getTodayColorBlueSky(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorBlueSky(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_blue_sky);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 20));
                    fabColors = ThemeUtil.getFabColors(mActivity, 20);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                case 21: // caramel coffee
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 21);

                    colorBGWeekdays = getWeekdaysColors(21);
                    colorBGToday = Settings.Themecolor.getTodayColorCaramelCoffee(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorCaramelCoffee(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_caramel_coffee);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 21));
                    fabColors = ThemeUtil.getFabColors(mActivity, 21);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
                // Any id not listed renders as light, but without setting preview mode.
                default: // light
                    colorActionbarbackground = ThemeUtil.getActionbarColor(mActivity, 0);

                    colorBGWeekdays = getWeekdaysColors(0);
                    colorBGToday = Settings.Themecolor.getTodayColorLight(mActivity);
                    colorBGLastNextMonth = Settings.Themecolor.getLastNextMonthBackgroundColorLight(mActivity);
                    colorMonthHeaderBackground = ContextCompat.getColor(mActivity, R.color.month_grid_bg_present);

                    actionbarTitle = getString(R.string.pref_theme_light);
                    mFavoritebarLayout = (FavoriteBarLayout) mThemePreview.findViewById(R.id.themecolor_preview_favoritebar);
                    mFavoriteBarAdapter = new FavoriteBarFragment.FavoriteBarAdapter(mActivity, mFavoritebarLayout);
                    mFavoritebarLayout.setFavoriteBarLayoutAdapter(mFavoriteBarAdapter);
                    FavoriteBarFragment.loadFavorites(mActivity, mFavoriteBarAdapter);
                    mFavoritebarLayout.setBackgroundColor(ThemeUtil.getFavoritebarColor(mActivity, 0));
                    fabColors = ThemeUtil.getFabColors(mActivity, 0);
                    mFab.setColorNormal(fabColors[0]);
                    actionbar.setVisibility(View.VISIBLE);
                    break;
            }

            // Applied after the switch, so every branch must assign all six locals. The compiler
            // enforces this because they are read here.
            monthHeader.setBackgroundColor(colorMonthHeaderBackground);
            actionbar.setBackgroundColor(colorActionbarbackground);
            actionbar.setText(actionbarTitle);
            // The month view draws with these colors on its next draw, which is the one in
            // getBitmapFromView.
            mMonthView.setColorBGWeekDays(colorBGWeekdays);
            mMonthView.setColorBGToday(colorBGToday);
            mMonthView.setLastNextMonthBackgroundColor(colorBGLastNextMonth);

            // Returns the same instance every time, so its bitmap must be drawn before the next
            // call changes it.
            return mThemePreview;
        }

        /**
         * Returns seven background colors, index 0 for Sunday through 6 for Saturday, read from
         * Settings for the given theme id. setColorBGWeekDays receives the array as is, so this
         * order must match what the month view expects.
         */
        private int[] getWeekdaysColors(int theme) {
            int[] colors = new int[7];

            switch (theme) {
                case 0:
                    colors[0] = Settings.Themecolor.getSundayColorLight(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorLight(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorLight(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorLight(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorLight(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorLight(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorLight(mActivity);
                    break;
                case 1:
                    colors[0] = Settings.Themecolor.getSundayColorDark(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorDark(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorDark(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorDark(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorDark(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorDark(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorDark(mActivity);
                    break;
                case 2:
                    colors[0] = Settings.Themecolor.getSundayColorWhite(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorWhite(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorWhite(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorWhite(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorWhite(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorWhite(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorWhite(mActivity);
                    break;
                case 3:
                    colors[0] = Settings.Themecolor.getSundayColorFullDark(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorFullDark(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorFullDark(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorFullDark(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorFullDark(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorFullDark(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorFullDark(mActivity);
                    break;
                case 4:
                    colors[0] = Settings.Themecolor.getSundayColorBlueDiamond(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorBlueDiamond(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorBlueDiamond(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorBlueDiamond(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorBlueDiamond(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorBlueDiamond(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorBlueDiamond(mActivity);
                    break;
                case 5:
                    colors[0] = Settings.Themecolor.getSundayColorDarkBlueDiamond(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorDarkBlueDiamond(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorDarkBlueDiamond(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorDarkBlueDiamond(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorDarkBlueDiamond(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorDarkBlueDiamond(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorDarkBlueDiamond(mActivity);
                    break;
                case 6:
                    colors[0] = Settings.Themecolor.getSundayColorCyan(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorCyan(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorCyan(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorCyan(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorCyan(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorCyan(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorCyan(mActivity);
                    break;
                case 7:
                    colors[0] = Settings.Themecolor.getSundayColorDarkCyan(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorDarkCyan(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorDarkCyan(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorDarkCyan(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorDarkCyan(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorDarkCyan(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorDarkCyan(mActivity);
                    break;
                case 8:
                    colors[0] = Settings.Themecolor.getSundayColorVioletBloom(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorVioletBloom(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorVioletBloom(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorVioletBloom(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorVioletBloom(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorVioletBloom(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorVioletBloom(mActivity);
                    break;
                case 9:
                    colors[0] = Settings.Themecolor.getSundayColorDarkVioletBloom(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorDarkVioletBloom(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorDarkVioletBloom(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorDarkVioletBloom(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorDarkVioletBloom(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorDarkVioletBloom(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorDarkVioletBloom(mActivity);
                    break;
                case 10:
                    colors[0] = Settings.Themecolor.getSundayColorLightRed(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorLightRed(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorLightRed(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorLightRed(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorLightRed(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorLightRed(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorLightRed(mActivity);
                    break;
                case 11:
                    colors[0] = Settings.Themecolor.getSundayColorDarkRed(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorDarkRed(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorDarkRed(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorDarkRed(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorDarkRed(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorDarkRed(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorDarkRed(mActivity);
                    break;
                case 12:
                    colors[0] = Settings.Themecolor.getSundayColorMotherNature(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorMotherNature(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorMotherNature(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorMotherNature(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorMotherNature(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorMotherNature(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorMotherNature(mActivity);
                    break;
                case 13:
                    colors[0] = Settings.Themecolor.getSundayColorDarkMotherNature(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorDarkMotherNature(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorDarkMotherNature(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorDarkMotherNature(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorDarkMotherNature(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorDarkMotherNature(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorDarkMotherNature(mActivity);
                    break;
                case 14:
                    colors[0] = Settings.Themecolor.getSundayColorWarmSunset(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorWarmSunset(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorWarmSunset(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorWarmSunset(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorWarmSunset(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorWarmSunset(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorWarmSunset(mActivity);
                    break;
                case 15:
                    colors[0] = Settings.Themecolor.getSundayColorDarkWarmSunset(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorDarkWarmSunset(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorDarkWarmSunset(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorDarkWarmSunset(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorDarkWarmSunset(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorDarkWarmSunset(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorDarkWarmSunset(mActivity);
                    break;
                case 16:
                    colors[0] = Settings.Themecolor.getSundayColorGrey(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorGrey(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorGrey(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorGrey(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorGrey(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorGrey(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorGrey(mActivity);
                    break;
                case 17:
                    colors[0] = Settings.Themecolor.getSundayColorDarkGrey(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorDarkGrey(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorDarkGrey(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorDarkGrey(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorDarkGrey(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorDarkGrey(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorDarkGrey(mActivity);
                    break;
                case 18:
                    colors[0] = Settings.Themecolor.getSundayColorStrawberryCake(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorStrawberryCake(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorStrawberryCake(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorStrawberryCake(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorStrawberryCake(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorStrawberryCake(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorStrawberryCake(mActivity);
                    break;
                case 19:
                    colors[0] = Settings.Themecolor.getSundayColorPinkLady(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorPinkLady(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorPinkLady(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorPinkLady(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorPinkLady(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorPinkLady(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorPinkLady(mActivity);
                    break;
                case 20:
                    colors[0] = Settings.Themecolor.getSundayColorBlueSky(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorBlueSky(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorBlueSky(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorBlueSky(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorBlueSky(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorBlueSky(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorBlueSky(mActivity);
                    break;
                case 21:
                    colors[0] = Settings.Themecolor.getSundayColorCaramelCoffee(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorCaramelCoffee(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorCaramelCoffee(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorCaramelCoffee(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorCaramelCoffee(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorCaramelCoffee(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorCaramelCoffee(mActivity);
                    break;
                // Unknown ids fall back to the light colors, matching the default branch in
                // setupViewPreview.
                default:
                    colors[0] = Settings.Themecolor.getSundayColorLight(mActivity);
                    colors[1] = Settings.Themecolor.getMondayColorLight(mActivity);
                    colors[2] = Settings.Themecolor.getTuesdayColorLight(mActivity);
                    colors[3] = Settings.Themecolor.getWednesdayColorLight(mActivity);
                    colors[4] = Settings.Themecolor.getThursdayColorLight(mActivity);
                    colors[5] = Settings.Themecolor.getFridayColorLight(mActivity);
                    colors[6] = Settings.Themecolor.getSaturdayColorLight(mActivity);
                    break;
            }
            // Always returns a new array of length 7, so callers may keep it.
            return colors;
        }

        /**
         * Measures the view with the two exact specs, lays it out at the origin and draws it onto
         * a new bitmap. Any OutOfMemoryError from creating the bitmap reaches the caller, which
         * records it in mError.
         */
        public Bitmap getBitmapFromView(View v) {
            Bitmap b;

            if (v != null) {
                // Measure and layout must both run before draw, otherwise the view has no size to
                // draw at.
                v.measure(mMeasureSpecWidth, mMeasureSpecHeight);

                int width = v.getMeasuredWidth();
                int height = v.getMeasuredHeight();

                // Lays out at the origin with the measured size, so the drawing lines up with the
                // bitmap's top left.
                v.layout(0, 0, width, height);

                // RGB_565 uses two bytes per pixel and has no alpha. A 1000 by 1000 thumbnail
                // takes 2,000,000 bytes, so 22 of them take about 44 MB.
                b = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                Canvas c = new Canvas(b);
                v.draw(c);
            } else {
                // A null view still yields a non-null 10 by 10 bitmap, so that tile shows this
                // blank image rather than error text.
                b = Bitmap.createBitmap(10, 10, Bitmap.Config.RGB_565);
            }

            return b;
        }
    }

    /**
     * Puts a tile in one of three states. A drawn bitmap hides the text. Otherwise the text shows
     * on the position's placeholder colors, reading error when mError is set and loading when it
     * is not.
     */
    private void setBitmapToView(int position, SquareImageView view, TextView textView) {
        // Grey shows behind the image while it is null or smaller than the tile.
        view.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.brand_grey));

        if (mBitmaps != null) {
            if (mBitmaps[position] != null) {
                view.setImageBitmap(mBitmaps[position]);
                textView.setVisibility(View.GONE);
            } else if (mError[position]) {
                // The error state clears the image, and the text on the position's colors takes
                // its place.
                view.setImageBitmap(null);
                // Both color arrays are indexed by position, so a position past their 22 entries
                // throws ArrayIndexOutOfBoundsException here.
                textView.setBackgroundColor(THEMECOLOR_THEME_PREVIEW_COLORS[position]);
                textView.setTextColor(THEMECOLOR_THEME_PREVIEW_TEXT_COLORS[position]);
                textView.setText(getString(R.string.error_preview));
                textView.setVisibility(View.VISIBLE);
            } else {
                // Neither drawn nor failed yet. This is the starting state and also the state
                // after hiding content.
                view.setImageBitmap(null);
                textView.setBackgroundColor(THEMECOLOR_THEME_PREVIEW_COLORS[position]);
                textView.setTextColor(THEMECOLOR_THEME_PREVIEW_TEXT_COLORS[position]);
                textView.setText(getString(com.android.calendar.R.string.loading));
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            // no bitmaps at all: show the error text
            view.setImageBitmap(null);
            textView.setBackgroundColor(THEMECOLOR_THEME_PREVIEW_COLORS[position]);
            textView.setTextColor(THEMECOLOR_THEME_PREVIEW_TEXT_COLORS[position]);
            textView.setText(getString(R.string.error_preview));
            textView.setVisibility(View.VISIBLE);
        }


    }

    /**
     * Cancels the running preview and starts a new one over all positions. With content shown, the
     * new task draws mEvents. With content hidden, it draws no events and first clears every slot
     * and flag, so the tiles fall back to loading text.
     */
    private void restartPreviewTask() {
        if (mThemePreviewTask != null && !mThemePreviewTask.isCancelled()) {
            mThemePreviewTask.cancel(true);
        }

        // mPreviewEvents must be set in both branches before the new task is built, because the
        // task copies it at construction.
        if (mShowingContent || mBitmaps == null) {
            // show the loaded events in the preview
            mPreviewEvents = mEvents;
        } else {
            mPreviewEvents = null;

            // Both arrays share the title count, so one loop clears both.
            for (int i = 0; i < mBitmaps.length; i++) {
                mBitmaps[i] = null;
                mError[i] = false;
            }
            // Redraws now, so the placeholders appear at once instead of when the new task's first
            // progress arrives.
            mAdapter.notifyDataSetChanged();
        }

        // execute queues the new task behind any task still running on AsyncTask's serial
        // executor, so the two never draw the shared layout at the same time.
        mThemePreviewTask = new ThemePreviewTask();
        mThemePreviewTask.execute();
    }
}
