/*
 * Feeds the action-bar spinner with one row per listed widget type, followed by one extra trailing
 * row. getCount, getItemViewType and both view methods share mNumberOfItemsToShow, which marks
 * where the types end and the extra row sits. The closed spinner view shows a theme-tinted icon
 * and label. The dropdown instead inflates a fresh row each time, choosing a type layout with a
 * pro tag or a separate layout that carries the preview label.
 */
package com.welmerel.bizcal.appwidgets.configuration;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class ActionBarWidgetTypeSpinnerAdapter extends BaseAdapter {
    private Context mContext;
    private boolean mIsProFeatureEnabled;
    private WidgetType[] mWidgetTypes;
    /**
     * Number of type rows before the extra row: with the 7 constants it is 6 when pro features are
     * hidden (DAYPRO dropped) and 7 otherwise.
     */
    private final int mNumberOfItemsToShow;

    public ActionBarWidgetTypeSpinnerAdapter(Context context, boolean isProFeatureEnabled) {
        mWidgetTypes = WidgetType.values();
        mContext = context;
        mIsProFeatureEnabled = isProFeatureEnabled;
        // Dropping one from the length removes the final constant, which relies on the pro-only
        // type being last in WidgetType.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            mNumberOfItemsToShow = mWidgetTypes.length - 1;
        } else {
            mNumberOfItemsToShow = mWidgetTypes.length;
        }
    }

    @Override
    public int getCount() {
        // The +1 is the trailing preview row, so 7 listed types give a count of 8, with position 7
        // as the extra row.
        return mNumberOfItemsToShow + 1;
    }

    @Override
    public Object getItem(int position) {
        return mWidgetTypes[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the position just past the listed types is the extra row (type 1), and every other
        // position is a widget type (type 0).
        return position == mNumberOfItemsToShow ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused as is and only a missing one is inflated, which works because
        // the closed view always uses the same layout.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.appwidget_spinner_adapter_item, parent, false);
        }

        // The extra row's position fails this check, so its closed view is returned without
        // binding.
        if (mWidgetTypes != null && position < mNumberOfItemsToShow) {
            // The icon and text both take the action bar content color of the current theme, so
            // they match the other action-bar content.
            final int theme = Settings.Themecolor.getTheme(mContext);
            int actionbarContentColor = ThemeUtil.getActionbarContentColor(mContext, theme);
            Drawable colorizeDrawable = ContextCompat.getDrawable(mContext, mWidgetTypes[position].getIconDrawableResourceId());
            colorizeDrawable = Util.colorizeDrawable(colorizeDrawable, actionbarContentColor);
            ((ImageView) convertView.findViewById(R.id.appwidget_spinner_item_drawable)).setImageDrawable(colorizeDrawable);
            TextView textView = (((TextView) convertView.findViewById(R.id.appwidget_spinner_item_text)));
            textView.setText(mWidgetTypes[position].getStringResourceId());
            textView.setTextColor(actionbarContentColor);
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);

        int layoutResId;
        switch (type) {
            case 0:
                layoutResId = R.layout.appwidget_spinner_adapter_item;
                break;
            case 1:
                layoutResId = R.layout.activity_editevent_template_manage;
                break;
            default:
                layoutResId = R.layout.appwidget_spinner_adapter_item;
                break;
        }

        // A new view is always inflated and convertView is ignored, because the two row kinds use
        // different layouts.
        LayoutInflater inflater = LayoutInflater.from(mContext);
        convertView = inflater.inflate(layoutResId, parent, false);

        // The <= admits the extra row, and its case 1 branch reads no element of mWidgetTypes.
        if (mWidgetTypes != null && position <= mNumberOfItemsToShow) {
            switch (type) {
                // The pro subtext is shown only for a pro-only type while the pro feature is not
                // enabled.
                case 0:
                    ((ImageView) convertView.findViewById(R.id.appwidget_spinner_item_drawable)).setImageResource(mWidgetTypes[position].getIconDrawableResourceId());
                    ((TextView) convertView.findViewById(R.id.appwidget_spinner_item_text)).setText(mWidgetTypes[position].getStringResourceId());
                    ((TextView) convertView.findViewById(R.id.appwidget_spinner_item_subtext)).setVisibility((mWidgetTypes[position].isProOnly() && !mIsProFeatureEnabled) ? View.VISIBLE : View.GONE);
                    break;
                // The extra row only sets the preview label text and shows no widget type.
                case 1:
                    ((TextView) convertView.findViewById(R.id.editevent_template_item_text)).setText(R.string.widget_config_preview);
                    break;
                default:
                    break;
            }
        }
        return convertView;
    }
}
