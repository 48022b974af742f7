/*
 * Shows a grid of widget theme choices, each with a preview image of the widget drawn in that
 * theme, and returns the chosen position to the hosting DialogActivity. onCreate decodes the
 * arguments, which are a serialized WidgetProperties, optional list items and a widget id. It also
 * sizes the previews from the display. PreviewTask starts in onActivityCreated and restarts
 * whenever the content toggle changes. It builds RemoteViews for every theme off the UI thread,
 * then inflates and rasterizes each one on the UI thread in onProgressUpdate. The task and the
 * grid adapter share parallel arrays indexed by theme position (mWidgetProperties, mRemoteViews,
 * mPreviewFactoryAdapters, mBitmaps, mError), all sized by mTitles.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetThemeColors;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtil;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilAgendaTask;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilDay;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilDayPro;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilIcon;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilMonth;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderUtilWeek;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.SquareImageView;
import com.dftsoft.fopz.app.R;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class WidgetThemeDialogFragment extends BaseDialogFragment {

    private PreviewTask mPreviewTask;
    private BitmapDrawable mWallpaper;
    private String[] mTitles;
    private Bitmap[] mBitmaps;
    private boolean[] mError;
    private PreviewFactoryAdapter[] mPreviewFactoryAdapters;
    private RemoteViews[] mRemoteViews;
    private String mStringLoading;
    private String mStringError;
    private List<BaseItem> mListItems;
    private WidgetProperties[] mWidgetProperties;
    private boolean mIsProFeatureEnabled;
    private boolean[] mProPositions;
    private int mDayWidgetHeight;
    private int mSize;
    private int mAppWidgetId;
    private boolean mShowingContent;
    private MultiRowListAdapter mAdapter;

    /**
     * Packs the dialog arguments that onCreate and getTitle read back. The title is optional, and
     * getTitle falls back to a default string when it is absent. The list items are capped to
     * their first 10 entries with subList before serializing, so a list of 25 items stores only
     * items 0 through 9. A null list leaves the key unset, and previews then show no sample rows.
     */
    public static Bundle createBundle(String title, int assume, WidgetProperties widgetProperties, int appWidgetId, List<BaseItem> items) {
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString("title", title);
        }
        bundle.putInt("selected_position", assume);
        bundle.putString("widget_properties", Util.getSimpleGson().toJson(widgetProperties));
        bundle.putInt("appwidget_id", appWidgetId);

        if (items != null) {
            if (items.size() > 10) {
                items = items.subList(0, 10);
            }
            bundle.putString("appwidget_list_items", Util.getGson().toJson(items));
        }

        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (DialogActivity) getActivity();

        if (getArguments() != null) {
            String propertiesString = getArguments().getString("widget_properties", null);
            if (propertiesString != null) {
                // Parsed once only to choose the title array and the mode. The per-theme copies
                // are parsed separately below.
                WidgetProperties properties = Util.getSimpleGson().fromJson(propertiesString, WidgetProperties.class);

                // Icon widgets, or the case where StoreUtil says to hide non-activated features,
                // use the icon name array. The length of whichever array is chosen fixes the
                // number of grid cells and the size of every parallel array.
                if (properties.getWidgetType() == WidgetType.ICON || StoreUtil.hideNotActivatedProFeatures()) {
                    mTitles = getResources().getStringArray(R.array.appwidget_theme_names_icon);
                } else {
                    mTitles = getResources().getStringArray(R.array.appwidget_theme_names);
                }

                mProPositions = WidgetThemeColors.APPWIDGET_THEMING_PRO_FEATURE;
                mIsProFeatureEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 1);
                if (mTitles != null) {
                    mBitmaps = new Bitmap[mTitles.length];
                    mError = new boolean[mTitles.length];
                    mPreviewFactoryAdapters = new PreviewFactoryAdapter[mTitles.length];
                    mRemoteViews = new RemoteViews[mTitles.length];
                    mWidgetProperties = new WidgetProperties[mTitles.length];
                    // Each position gets its own object parsed from the same JSON. PreviewTask
                    // calls setTheme(i) on copy i, so one shared instance would leave every
                    // preview drawn with the last theme applied.
                    for (int i = 0; i < mTitles.length; i++) {
                        mWidgetProperties[i] = Util.getSimpleGson().fromJson(propertiesString, WidgetProperties.class);
                    }
                }
            }
        }

        setHasOptionsMenu(true);

        // Sets whether sample content is shown at first. It is off for MONTH and WEEK and on for
        // list, day and icon types. DAYPRO hits the default branch and keeps the field's initial
        // false.
        if (mWidgetProperties != null) {
            WidgetType widgetType = mWidgetProperties[0].getWidgetType();
            switch (widgetType) {
                case MONTH:
                case WEEK:
                    mShowingContent = false;
                    break;
                case AGENDA:
                case TASK:
                case DAY:
                case ICON:
                    mShowingContent = true;
                    break;
                default:
                    break;
            }
        }
        mStringLoading = mActivity.getString(com.android.calendar.R.string.loading);
        mStringError = mActivity.getString(R.string.error_preview);

        String items = getArguments().getString("appwidget_list_items");
        if (items != null) {
            mListItems = Util.getGson().fromJson(items, new TypeToken<ArrayList<BaseItem>>(){}.getType());
        }

        mAppWidgetId = getArguments().getInt("appwidget_id");

        Display display = mActivity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The base preview edge is a sixth of width plus height. For example, a 1080x1920 display
        // gives (1080 + 1920) / 6 = 500 px.
        mSize = (size.x + size.y) / 6;
        mDayWidgetHeight = (int) (mActivity.getResources().getDimension(R.dimen.appwidget_day_widget_cell_height) * 0.8f);

        // The wallpaper is rendered once into an mSize square RGB_565 bitmap and then reused as
        // every cell's background. On OutOfMemoryError mWallpaper stays null, and the cells simply
        // get no background.
        try {
            Drawable wallpaper = WidgetChooseFragment.getWallpaperDrawable(mActivity);
            if (wallpaper != null) {
                wallpaper.setBounds(0, 0, mSize, mSize);
                Bitmap bitmap = Bitmap.createBitmap(mSize, mSize, Bitmap.Config.RGB_565);
                Canvas canvas = new Canvas(bitmap);
                wallpaper.draw(canvas);
                mWallpaper = new BitmapDrawable(mActivity.getResources(), bitmap);
            }
        } catch (OutOfMemoryError e) {
            LogUtil.logOutOfMemory(e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (mToolbar != null) {
            mToolbar.setNavigationIcon(ContextCompat.getDrawable(mActivity, R.drawable.ic_clear_24dp));
            // Only one of the two toggle items is visible at a time, matching mShowingContent.
            // onOptionsItemSelected swaps them.
            mToolbar.getMenu().findItem(R.id.widget_content_show).setVisible(!mShowingContent);
            mToolbar.getMenu().findItem(R.id.widget_content_hide).setVisible(mShowingContent);

            int colorOnAccent = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
            Util.colorizeDrawable(mToolbar.getMenu().findItem(R.id.widget_content_show).getIcon(), colorOnAccent);
            Util.colorizeDrawable(mToolbar.getMenu().findItem(R.id.widget_content_hide).getIcon(), colorOnAccent);
            Util.colorizeDrawable(mToolbar.getNavigationIcon(), colorOnAccent);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Rendering starts here, after onCreate has filled the arrays and sizes that PreviewTask's
        // constructor reads. The thread pool executor lets the task run in parallel rather than
        // queueing behind other AsyncTasks on the serial executor.
        mPreviewTask = new PreviewTask();
        mPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView =  inflater.inflate(R.layout.appwidget_dialog_grid, container, false);

        mAdapter = new MultiRowListAdapter();
        GridView gridView = (GridView) contentView.findViewById(R.id.dialog_grid);
        gridView.setAdapter(mAdapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Positions flagged in mProPositions are blocked while the feature check from
                // onCreate returned false. They open GoProActivity and then close this dialog as
                // cancelled. Every other position closes it with RESULT_OK and the position.
                if (mProPositions != null && mProPositions[position] && !mIsProFeatureEnabled) {
                    startActivityForResult(GoProActivity.getIntent(mActivity, 7, "pro_package_full"), 0);
                    callFinish();
                } else {
                    finish(Activity.RESULT_OK, position);
                }
            }
        });
        return contentView;
    }

    public PreviewTask getPreviewTask() {
        return mPreviewTask;
    }

    @Override
    public String getTitle(Resources resources) {
        // Uses the "title" argument if present, otherwise the select_color string. It yields an
        // empty string when there are no arguments at all.
        return getArguments() != null ? getArguments().getString("title", resources.getString(R.string.select_color)) : "";
    }

    @Override
    public void callFinish() {
        // Cancelling reports position -1, so a caller can tell it apart from any real grid index,
        // which is always 0 or greater.
        finish(Activity.RESULT_CANCELED, -1);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_widget_theme_preview);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.widget_content_show:
                mShowingContent = true;
                item.setVisible(false);
                mToolbar.getMenu().findItem(R.id.widget_content_hide).setVisible(true);
                restartPreviewTask();
                return true;
            case R.id.widget_content_hide:
                mShowingContent = false;
                item.setVisible(false);
                mToolbar.getMenu().findItem(R.id.widget_content_show).setVisible(true);
                restartPreviewTask();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Cancelling with true may interrupt the running background loop. The loop also checks
     * isCancelled() between positions, so the old task stops publishing new positions.
     */
    private void restartPreviewTask() {
        if (mPreviewTask != null && !mPreviewTask.isCancelled()) {
            mPreviewTask.cancel(true);
        }
        // When content is being hidden, old bitmaps are cleared so that every cell returns to the
        // loading state. When it is being shown, the existing previews stay visible until the new
        // task replaces them one by one.
        if (!mShowingContent && mBitmaps != null) {
            for (int i = 0; i < mBitmaps.length; i++) {
                mBitmaps[i] = null;
                mError[i] = false;
            }
            mAdapter.notifyDataSetChanged();
        }
        mPreviewTask = new PreviewTask();
        mPreviewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hands the selected position back through mActivity.finish with an Intent extra. The key
     * "selected_position" is the same one createBundle uses for the incoming value.
     */
    public void finish(int result, int assume) {
        // Set results
        Intent intent = new Intent();

        intent.putExtra("selected_position", assume);

        mActivity.finish(result, intent);
    }

    /**
     * Picks one of three cell states: the rendered bitmap with the text hidden, an error message,
     * or a loading message. The two message states use the same styling, which is the position's
     * preview color as the background and its properties' date text color. If mBitmaps was never
     * allocated, the cell shows the error message.
     */
    private void setBitmapToView(int position, SquareImageView image, TextView imageText) {
        image.setBackground(mWallpaper);
        if (mBitmaps != null) {
            if (mBitmaps[position] != null) {
                image.setImageBitmap(mBitmaps[position]);
                imageText.setVisibility(View.GONE);
            } else {
                if (mError[position]) {
                    image.setImageBitmap(null);
                    imageText.setBackgroundColor(WidgetThemeColors.APPWIDGET_THEME_PREVIEW_COLORS[position]);
                    imageText.setTextColor(mWidgetProperties[position].getColorTextDate());
                    imageText.setText(mStringError);
                    imageText.setVisibility(View.VISIBLE);
                } else {
                    image.setImageBitmap(null);
                    imageText.setBackgroundColor(WidgetThemeColors.APPWIDGET_THEME_PREVIEW_COLORS[position]);
                    imageText.setTextColor(mWidgetProperties[position].getColorTextDate());
                    imageText.setText(mStringLoading);
                    imageText.setVisibility(View.VISIBLE);
                }
            }
        } else {
            image.setImageBitmap(null);
            imageText.setBackgroundColor(WidgetThemeColors.APPWIDGET_THEME_PREVIEW_COLORS[position]);
            imageText.setTextColor(mWidgetProperties[position].getColorTextDate());
            imageText.setText(mStringError);
            imageText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Renders one preview per theme position. doInBackground builds the RemoteViews and list
     * adapters, then publishProgress passes each index to onProgressUpdate. That method runs on
     * the UI thread, where it inflates, measures and draws the view into mBitmaps.
     */
    public class PreviewTask extends AsyncTask<Void, Integer, Bitmap> {

        /**
         * Replaced for each position. It is only used inside the same loop iteration that creates
         * it.
         */
        private WidgetProviderUtil mWidgetProviderUtil;
        private int mDstHeight;
        private int mDstWidth;
        private int mMeasureSpecWidth;
        private int mMeasureSpecHeight;

        /**
         * Chooses the target size from the type of the first properties copy, since all copies
         * share a type. DAY uses mDayWidgetHeight by mSize, ICON uses mDayWidgetHeight with 80% of
         * it as width, and every other type is an mSize square. Both sides are then scaled by 0.7.
         */
        PreviewTask() {
            if (mWidgetProperties[0].getWidgetType() == WidgetType.DAY) {
                mDstHeight = mDayWidgetHeight;
                mDstWidth = mSize;
            } else  if (mWidgetProperties[0].getWidgetType() == WidgetType.ICON) {
                mDstHeight = mDayWidgetHeight;
                mDstWidth = (int) (mDayWidgetHeight * 0.8f);
            } else {
                mDstHeight = mSize;
                mDstWidth = mSize;
            }

            // The compound assignment truncates back to int. For example, an mSize of 500 gives
            // 350, and an mDayWidgetHeight of 100 for ICON gives a width of 80, then 56 wide by 70
            // high.
            mDstWidth *= 0.7f;
            mDstHeight *= 0.7f;
            // Views are measured at exactly double the target size and then drawn at half scale. A
            // 350 target is laid out at 700 and yields a 350 px bitmap.
            mMeasureSpecWidth = View.MeasureSpec.makeMeasureSpec(mDstWidth * 2, View.MeasureSpec.EXACTLY);
            mMeasureSpecHeight = View.MeasureSpec.makeMeasureSpec(mDstHeight * 2, View.MeasureSpec.EXACTLY);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (mBitmaps != null) {

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mActivity.getApplicationContext());

                // The loop stops early once the task is cancelled, leaving later positions
                // untouched for the replacement task.
                for (int i = 0; i < mBitmaps.length && !isCancelled(); i++) {
                    mWidgetProperties[i].setTheme(i);

                    try {
                        // List-style types (AGENDA, TASK, DAY, DAYPRO) also get a
                        // PreviewFactoryAdapter. It receives the sample items only when content is
                        // shown and null otherwise. MONTH, WEEK and DAYPRO receive the doubled
                        // target width for both size arguments.
                        switch (mWidgetProperties[i].getWidgetType()) {
                            case AGENDA:
                            case TASK:
                                mWidgetProviderUtil = new WidgetProviderUtilAgendaTask(mActivity, mAppWidgetId, 0, true);
                                mRemoteViews[i] = ((WidgetProviderUtilAgendaTask)mWidgetProviderUtil).updateAgendaTaskWidget(appWidgetManager, mWidgetProperties[i], true);
                                mPreviewFactoryAdapters[i] = new PreviewFactoryAdapter(mActivity, mWidgetProperties[i], mAppWidgetId, mShowingContent ? mListItems : null, true);
                                break;
                            case MONTH:
                                mWidgetProviderUtil = new WidgetProviderUtilMonth(mActivity, mAppWidgetId, 0, -666999666L, true);
                                mRemoteViews[i] = ((WidgetProviderUtilMonth)mWidgetProviderUtil).updateMonthWidget(appWidgetManager, mWidgetProperties[i], false, mShowingContent, mDstWidth * 2, mDstWidth * 2, false);
                                break;
                            case WEEK:
                                mWidgetProviderUtil = new WidgetProviderUtilWeek(mActivity, mAppWidgetId, 0, -666999666L, true, false, false);
                                mRemoteViews[i] = ((WidgetProviderUtilWeek)mWidgetProviderUtil).updateWeekWidget(appWidgetManager, mWidgetProperties[i], false, mShowingContent, mDstWidth * 2, mDstWidth * 2, false);
                                break;
                            case DAY:
                                mWidgetProviderUtil = new WidgetProviderUtilDay(mActivity, mAppWidgetId, 0, true);
                                mRemoteViews[i] = ((WidgetProviderUtilDay)mWidgetProviderUtil).updateDayWidget(appWidgetManager, mWidgetProperties[i], true);
                                mPreviewFactoryAdapters[i] = new PreviewFactoryAdapter(mActivity, mWidgetProperties[i], mAppWidgetId, mShowingContent ? mListItems : null, true);
                                break;
                            case ICON:
                                mWidgetProviderUtil = new WidgetProviderUtilIcon(mActivity, mAppWidgetId, 0, true);
                                mRemoteViews[i] = ((WidgetProviderUtilIcon)mWidgetProviderUtil).updateIconWidget(appWidgetManager, mWidgetProperties[i]);
                                break;
                            case DAYPRO:
                                mWidgetProviderUtil = new WidgetProviderUtilDayPro(mActivity, mAppWidgetId, 0, -666999666L, true, false, false);
                                mRemoteViews[i] = ((WidgetProviderUtilDayPro)mWidgetProviderUtil).updateDayProWidget(appWidgetManager, mWidgetProperties[i], false, mShowingContent, mDstWidth * 2, mDstWidth * 2, true, false);
                                mPreviewFactoryAdapters[i] = new PreviewFactoryAdapter(mActivity, mWidgetProperties[i], mAppWidgetId, mShowingContent ? mListItems : null, true);
                                break;
                        }
                    } catch (OutOfMemoryError e) {
                        mError[i] = true;
                        mRemoteViews[i] = null;
                        mPreviewFactoryAdapters[i] = null;
                        LogUtil.logOutOfMemory(e);
                    }
                    // Published even after a failure, so onProgressUpdate visits each processed
                    // position and settles it as either a bitmap or an error.
                    publishProgress(i);
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            int position = params[0];

            View view;
            Bitmap bitmap = null;

            if (mRemoteViews[position] != null) {
                // Inflates the RemoteViews into a real view on the UI thread. The preview adapter
                // is then attached directly to the list view, so the sample rows are drawn into
                // the bitmap.
                view = mRemoteViews[position].apply(mActivity.getApplicationContext(), null);
                if (view != null) {
                    try {
                        if (mPreviewFactoryAdapters[position] != null) {
                            ((ListView) view.findViewById(R.id.appwidget_layout_list)).setAdapter(mPreviewFactoryAdapters[position]);
                            mPreviewFactoryAdapters[position].notifyFactoryDataChanged();
                        }

                        view.measure(mMeasureSpecWidth, mMeasureSpecHeight);
                        int viewWidth = view.getMeasuredWidth();
                        int viewHeight = view.getMeasuredHeight();

                        view.layout(0, 0, viewWidth, viewHeight);

                        // Positions 2, 3 and 13 use RGB_565, which has no alpha channel and takes
                        // 2 bytes per pixel instead of 4. All other positions keep ARGB_8888.
                        Bitmap.Config config = Bitmap.Config.ARGB_8888;
                        if (position == 2 || position == 3 || position == 13) {
                            config = Bitmap.Config.RGB_565;
                        }

                        // The bitmap is half the measured size, and scaling the canvas by 0.5 fits
                        // the whole double-size layout into it. A 700x700 view becomes a 350x350
                        // bitmap.
                        bitmap = Bitmap.createBitmap(viewWidth / 2, viewHeight / 2, config);
                        Canvas canvas = new Canvas(bitmap);
                        canvas.scale(0.5f, 0.5f);
                        view.draw(canvas);
                    } catch (OutOfMemoryError e) {
                        mError[position] = true;
                        LogUtil.logOutOfMemory(e);
                    }
                }
            }

            mBitmaps[position] = bitmap;
            // The error flag is derived from the result. A null bitmap, whether from a failed
            // inflate, a missing RemoteViews or a caught OutOfMemoryError, always shows as an
            // error. A successful render clears any earlier error flag.
            mError[position] = bitmap == null;

            // Refreshes the whole grid so that the cell for this position picks up its new bitmap
            // through setBitmapToView.
            mAdapter.notifyDataSetChanged();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

        }
    }

    /**
     * Grid adapter with one cell per title. It reads the shared arrays on every bind, so
     * notifyDataSetChanged is enough to show new preview states.
     */
    private class MultiRowListAdapter extends BaseAdapter {

        MultiRowListAdapter() {

        }

        @Override
        public int getCount() {
            return mTitles != null ? mTitles.length : 0;
        }

        @Override
        public Object getItem(int position) {
            // No item object is used. Clicks are handled by position alone, and the position also
            // serves as the item id.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;

            // Standard holder reuse. The child views are looked up once per inflated cell and
            // cached in the tag for recycled views.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.appwidget_layout_config_cardview, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.card = (CardView) convertView.findViewById(R.id.appwidget_config_chooseitem);
                viewHolder.imageText = (TextView) viewHolder.card.findViewById(R.id.appwidget_config_chooseitem_text);
                viewHolder.image = (SquareImageView) viewHolder.card.findViewById(R.id.appwidget_config_chooseitem_image);
                viewHolder.text = (TextView) viewHolder.card.findViewById(R.id.appwidget_config_griditem_text);
                viewHolder.textPro = (TextView) viewHolder.card.findViewById(R.id.appwidget_config_griditem_text_pro);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.text.setText(mTitles[position]);

            // The same condition as the click handler, so a cell shows its marker exactly when
            // tapping it would open GoProActivity.
            if (mProPositions != null && mProPositions[position] && !mIsProFeatureEnabled) {
                viewHolder.textPro.setVisibility(View.VISIBLE);
            } else {
                viewHolder.textPro.setVisibility(View.GONE);
            }

            setBitmapToView(position, viewHolder.image, viewHolder.imageText);

            return convertView;
        }
    }

    /**
     * Caches the child views of one grid cell. They are set once in getView when the cell is
     * inflated.
     */
    private static class ViewHolder {
        SquareImageView image;
        TextView imageText;
        TextView text;
        TextView textPro;
        CardView card;
    }
}
