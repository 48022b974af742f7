/*
 * Shows a live preview of the widget being configured and lets the user tap it to stretch it to
 * fullscreen or shrink it back. onCreate takes the widget properties and id from the hosting
 * WidgetConfigureActivity and builds layout params from dimension resources, so it must run with a
 * non-null activity before the tap handler or a redraw uses mActivity. redrawPreview cancels any
 * running WidgetPreviewAsyncTask and starts a new one. That task's callback inflates the returned
 * RemoteViews into mLayout and, for list-based widget types, attaches a PreviewFactoryAdapter to
 * the list. The activity's mFlagRedrawPreview decides whether a redraw happens at all.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.ui.BaseAnalyticsFragment;
import com.welmerel.bizcal.view.UntouchableLinearLayout;
import com.dftsoft.fopz.app.R;

import java.util.List;

public class WidgetConfigurePreviewFragment extends BaseAnalyticsFragment {
    private LinearLayout mLayout;
    /**
     * Latest view inflated from the task's RemoteViews; replaced on every successful redraw.
     */
    private View mPreviewView;
    /**
     * Adapter for list-based previews; it stays null for MONTH, WEEK and ICON, and is reused
     * across redraws unless a new one is requested.
     */
    private PreviewFactoryAdapter mPreviewFactoryAdapter;

    protected WidgetConfigureActivity mActivity;
    /**
     * Fixed-height params that the DAY preview gets instead of the ones from its RemoteViews.
     */
    private LinearLayout.LayoutParams mDayWidgetHeight;
    private LinearLayout.LayoutParams mIconWidgetSize;
    private LinearLayout.LayoutParams mLinearLayoutParamsFullscreen;
    private LinearLayout.LayoutParams mLinearLayoutParamsPortrait;
    private LinearLayout.LayoutParams mLinearLayoutParamsLandscape;
    private UntouchableLinearLayout mUntouchableLayout;
    protected WidgetProperties mWidgetProperties;
    private WidgetPreviewAsyncTask mWidgetPreviewAsyncTask;
    private int mAppWidgetId;
    private View mViewPaddingBottom;
    /**
     * True while the preview fills the screen; the tap handler reads it to choose between
     * stretching and collapsing.
     */
    public boolean mPreviewFullscreen;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (WidgetConfigureActivity) getActivity();
        if(mActivity != null) {
            mWidgetProperties = mActivity.mWidgetProperties;
            mAppWidgetId = mActivity.mAppWidgetId;

            int appwidgetDayWidgetCellHeight = (int) mActivity.getResources().getDimension(R.dimen.appwidget_day_widget_cell_height);
            mDayWidgetHeight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, appwidgetDayWidgetCellHeight);
            mDayWidgetHeight.gravity = Gravity.CENTER;
            // The icon is 80% as wide as it is tall: a cell height of 100 px gives an 80 x 100 px
            // preview.
            mIconWidgetSize = new LinearLayout.LayoutParams((int) (appwidgetDayWidgetCellHeight * 0.8f), appwidgetDayWidgetCellHeight);
            mIconWidgetSize.gravity = Gravity.CENTER;

            int appwidget_preview_height = (int) mActivity.getResources().getDimension(R.dimen.appwidget_preview_size);
            // Portrait uses full width with a fixed height; landscape swaps them to a fixed width
            // with full height.
            mLinearLayoutParamsPortrait = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, appwidget_preview_height);
            mLinearLayoutParamsLandscape = new LinearLayout.LayoutParams(appwidget_preview_height, LinearLayout.LayoutParams.MATCH_PARENT);
            mLinearLayoutParamsFullscreen = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        /** create views **/
        View view = inflater.inflate(R.layout.appwidget_fragment_config_preview, container, false);

        // layout containing preview
        mLayout = (LinearLayout) view.findViewById(R.id.appwidget_config_preview_layout);

        // layout to stretch the preview
        mUntouchableLayout = (UntouchableLinearLayout) view.findViewById(R.id.appwidget_config_preview_layout_untouchable);
        mViewPaddingBottom = view.findViewById(R.id.appwidget_config_preview_layout_padding_bottom);

        // The preview's tap target is made visible explicitly every time the view is created.
        mUntouchableLayout.setVisibility(View.VISIBLE);

        // stretch or collapse the preview on click, redraw only in month, week and day pro widget
        mUntouchableLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreviewFullscreen) {
                    collapsePreview();
                } else {
                    // set params
                    mUntouchableLayout.setLayoutParams(mLinearLayoutParamsFullscreen);
                    // Hides the activity toolbar and shows the bottom padding view, giving the
                    // preview the whole screen.
                    mActivity.setToolbarVisibility(View.INVISIBLE);
                    mViewPaddingBottom.setVisibility(View.VISIBLE);
                    mPreviewFullscreen = true;
                }

                // redraw preview
                if (mWidgetProperties.getWidgetType() == WidgetType.MONTH
                        || mWidgetProperties.getWidgetType() == WidgetType.WEEK
                        || mWidgetProperties.getWidgetType() == WidgetType.DAYPRO) {
                    // The collapsed flag is the inverse of the new state: entering fullscreen
                    // redraws with collapsed=false, leaving it with true. Other widget types keep
                    // their current preview view.
                    redrawPreview(false, false, !mPreviewFullscreen);
                }
            }
        });

        return view;
    }

    /**
     * Undoes fullscreen, picking the fixed-size params that match the current orientation at the
     * moment of the call.
     */
    public void collapsePreview() {
        mViewPaddingBottom.setVisibility(View.GONE);
        mActivity.setToolbarVisibility(View.VISIBLE);
        if (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mUntouchableLayout.setLayoutParams(mLinearLayoutParamsPortrait);
        } else {
            mUntouchableLayout.setLayoutParams(mLinearLayoutParamsLandscape);
        }
        mPreviewFullscreen = false;
    }

    /**
     * Picks up the activity's current properties object, then redraws while keeping the existing
     * adapter.
     */
    public void setWidgetProperties() {
        mWidgetProperties = mActivity.mWidgetProperties;
        redrawPreview(false, false);
    }

    /**
     * Convenience overload that always draws the collapsed layout.
     */
    public void redrawPreview(boolean setNewAdapter, boolean returnValue) {
        redrawPreview(setNewAdapter, returnValue, true);
    }

    public void redrawPreview(final boolean setNewAdapter, final boolean returnValue, final boolean collapsed) {

        // Does nothing when the activity disallows redraws or no properties exist yet; an earlier
        // task is then left to finish.
        if(mActivity.mFlagRedrawPreview && mWidgetProperties != null) {

            // stop pending preview updates
            if (mWidgetPreviewAsyncTask != null) {
                // A cancelled AsyncTask skips onPostExecute, so a slower, older preview cannot
                // overwrite a newer one.
                mWidgetPreviewAsyncTask.cancel(true);
            }

            // update preview async
            mWidgetPreviewAsyncTask = new WidgetPreviewAsyncTask(mActivity, mWidgetProperties, mAppWidgetId, new WidgetPreviewAsyncTask.OnPostExecuteListener() {
                @Override
                public void onPostExecuteCalled(boolean returnValue, RemoteViews remoteViews) {
                    // mLayout is null until onCreateView has run; without a layout or views the
                    // result is dropped.
                    if(remoteViews != null && mLayout != null) {
                        /** plug in preview layout **/

                        mPreviewView = remoteViews.apply(mActivity.getApplicationContext(), mLayout);

                        if(mPreviewView != null) {
                            // set layout params for DAY and ICON widget
                            if(mWidgetProperties.getWidgetType() == WidgetType.DAY) {
                                mPreviewView.setLayoutParams(mDayWidgetHeight);
                            } else if (mWidgetProperties.getWidgetType() == WidgetType.ICON) {
                                mPreviewView.setLayoutParams(mIconWidgetSize);
                            }

                            // init views in preview
                            mLayout.removeAllViews();
                            mLayout.addView(mPreviewView);

                            // preview new adapter?
                            if(setNewAdapter) {

                                // Month, week and icon previews have no list to fill, so the
                                // adapter is dropped and getItems then returns null.
                                switch (mWidgetProperties.getWidgetType()) {
                                    case MONTH:
                                    case WEEK:
                                    case ICON:
                                        mPreviewFactoryAdapter = null;
                                        break;

                                    case DAY:
                                    case AGENDA:
                                    case TASK:
                                    case DAYPRO:
                                        mPreviewFactoryAdapter = new PreviewFactoryAdapter(mActivity, mWidgetProperties, mAppWidgetId, null, false);
                                        break;
                                }
                            }

                            // This also runs for a reused adapter, so a freshly inflated list is
                            // re-bound and refreshed on every redraw.
                            if(mPreviewFactoryAdapter != null) {
                                // set adapter in list view
                                ListView listView = (ListView) mPreviewView.findViewById(R.id.appwidget_layout_list);

                                if(listView != null) {
                                    listView.setAdapter(mPreviewFactoryAdapter);
                                    mPreviewFactoryAdapter.notifyFactoryDataChanged(returnValue);
                                }
                            }
                        }
                    }
                }
            });
            // Order matters: doInBackground reads params[0] as the value handed back and params[1]
            // as the collapsed flag.
            mWidgetPreviewAsyncTask.execute(returnValue, collapsed);

        }
    }

    /**
     * Returns null when no list adapter exists, e.g. for month, week and icon widgets.
     */
    public List<BaseItem> getItems() {
        return mPreviewFactoryAdapter != null ? mPreviewFactoryAdapter.getItems() : null;
    }
}
