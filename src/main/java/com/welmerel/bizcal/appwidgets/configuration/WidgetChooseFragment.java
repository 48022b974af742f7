/*
 * Builds a grid of widget-type cards, each showing the type's preview image over the home-screen
 * wallpaper, its title and a pro tag. Tapping or long-pressing a card sends that type to the host
 * activity, which then shows the preview step. onCreate reads the column count, the wallpaper and
 * the pro state before onCreateView uses them to lay out the rows. The host must be a
 * WidgetConfigureActivity, because onCreate casts to it.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.ui.BaseAnalyticsFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.view.SquareImageView;
import com.dftsoft.fopz.app.R;

public class WidgetChooseFragment extends BaseAnalyticsFragment {

    /**
     * Set by casting getActivity() in onCreate, which throws ClassCastException under any other
     * host.
     */
    private WidgetConfigureActivity mActivity;

    private static final WidgetType[] WIDGET_TYPES = WidgetType.values();
    private Drawable mWallpaperDrawable;
    /**
     * The default of 2 is replaced in onCreate by the resource value, which can differ by
     * configuration.
     */
    private int mColumns = 2;
    public boolean mIsProFeatureEnabled;

    public WidgetChooseFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (WidgetConfigureActivity) getActivity();

        mColumns = mActivity.getResources().getInteger(R.integer.widget_config_grid_columns);

        mWallpaperDrawable = getWallpaperDrawable(mActivity);

        // Read once here, and every card's pro tag uses this value.
        mIsProFeatureEnabled = ProUtil.isFeatureEnabled(mActivity, mActivity, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.appwidget_fragment_config_choose, container, false);

        final LinearLayout numberOfRowsLayout = (LinearLayout) view.findViewById(R.id.appwidget_config_gridlayout);

        // Each outer step builds one row of up to mColumns cards; with 7 types and 2 columns,
        // index takes the values 0, 2, 4 and 6.
        for (int index = 0; index < WIDGET_TYPES.length; index += mColumns) {
            final View row = inflater.inflate(R.layout.appwidget_fragment_config_choose_row, container, false);
            final LinearLayout columnsInRowLayout = (LinearLayout) row.findViewById(R.id.appwidget_config_gridrow);

            int counter = index;
            // The row stops at mColumns slots, and when pro features are hidden it also stops at
            // the final constant so that type gets no card; with 7 types and 2 columns, slot 6 is
            // then skipped.
            while(counter < (mColumns + index) && (!StoreUtil.hideNotActivatedProFeatures() || counter != WIDGET_TYPES.length - 1)) {
                final View item = inflater.inflate(R.layout.appwidget_fragment_config_choose_item, columnsInRowLayout, false);

                final View relHeader = item.findViewById(R.id.appwidget_config_chooseitem_background_rel);
                final SquareImageView imageView = (SquareImageView) item.findViewById(R.id.appwidget_config_chooseitem_image);
                final TextView listItemTitleTextView = (TextView) item.findViewById(R.id.appwidget_config_griditem_text);
                final TextView listItemTitlePro = (TextView) item.findViewById(R.id.appwidget_config_griditem_text_pro);

                // Slots past the last type, such as slot 7 with 7 types and 2 columns, are still
                // added to the row but get no content, tag or listener.
                if (counter < WIDGET_TYPES.length) {
                    imageView.setBackgroundDrawable(mWallpaperDrawable);
                    imageView.setImageResource(WIDGET_TYPES[counter].getPreviewDrawableResourceId());
                    listItemTitleTextView.setText(WIDGET_TYPES[counter].getStringResourceId());
                    listItemTitlePro.setVisibility((WIDGET_TYPES[counter].isProOnly() && !mIsProFeatureEnabled) ? View.VISIBLE: View.GONE);

                    relHeader.setVisibility(View.VISIBLE);
                    // The tag holds the card's index into WIDGET_TYPES, which handleCardClick
                    // reads back.
                    relHeader.setTag(counter);
                    relHeader.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            handleCardClick(v);
                        }
                    });

                    // A long press acts like a tap and returns true to consume the event.
                    relHeader.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            handleCardClick(v);
                            return true;
                        }
                    });
                }

                columnsInRowLayout.addView(relHeader);

                counter++;
            }
            numberOfRowsLayout.addView(row);
        }

        return view;
    }

    private void handleCardClick(View v) {
        if(v != null) {
            Object tagObject = v.getTag();
            if(tagObject != null) {
                // The tag was boxed from an int in onCreateView, so this cast unboxes it back to
                // that index.
                int position = (int) tagObject;

                WidgetType widgetType = WIDGET_TYPES[position];
                mActivity.showWidgetPreviewFragment(widgetType);
            }
        }
    }

    /**
     * Returns null when the wallpaper cannot be read, and the cards then get a null background.
     */
    public static Drawable getWallpaperDrawable(Context context) {
        Drawable wallpaperDrawable = null;
        try {
            // Any exception from the wallpaper call is logged and swallowed, leaving the result
            // null.
            wallpaperDrawable = WallpaperManager.getInstance(context).getDrawable();
        } catch (Exception e) {
            LogUtil.logException(e);
        }
        return wallpaperDrawable;
    }
}
