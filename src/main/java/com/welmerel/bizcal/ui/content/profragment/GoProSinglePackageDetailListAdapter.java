/*
 * Builds the rows of the detail list for one ProFeatureGroup. The constructor uses the group type
 * to pick two parallel arrays, titles and descriptions. Index 0 is the header row, with the group
 * title and an empty description, and each further index is one feature. getItemViewType marks
 * position 0 as the header, and getView inflates and binds a different layout and holder for the
 * header and for feature rows. Only types 3, 4, 5 and 6 have a case, matching the groups
 * GoProSinglePackageFragment makes clickable.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class GoProSinglePackageDetailListAdapter extends BaseAdapter {

    private GoProActivity mActivity;

    private LayoutInflater mInflater;

    /**
     * Parallel with mFeatureDescriptions: entry i of both arrays forms row i, so both must keep
     * the same length and order.
     */
    private String[] mFeatureTitles;
    private String[] mFeatureDescriptions;

    private ProFeatureGroup mGroup;

    GoProSinglePackageDetailListAdapter(GoProActivity activity, ProFeatureGroup group) {
        mActivity = activity;
        mGroup = group;

        if (mGroup != null) {
            // Example: type 4 yields three rows, which are the header, the weather forecast and
            // the day widget. A type without a case leaves both arrays null.
            switch (mGroup.getType()) {
                case 3:
                    mFeatureTitles = new String[]{mGroup.getTitle(),
                            mActivity.getString(R.string.pro_package_details_link_contact_headline),
                            mActivity.getString(R.string.pro_package_details_templates_headline),
                            mActivity.getString(R.string.pro_package_details_drag_and_drop_headline),
                            mActivity.getString(R.string.pro_package_details_multiselect_headline),
                            mActivity.getString(R.string.copy_events_to_multiple_days),
                            mActivity.getString(R.string.pro_feature_list_12),
                            mActivity.getString(R.string.pro_package_details_reminders_headline),
                            mActivity.getString(R.string.pro_package_details_invites_headline),
                            mActivity.getString(R.string.pro_package_details_import_export_headline),
                           };
                    // The empty string pairs with the header title at index 0; getView never reads
                    // it, because position 0 binds the header holder.
                    mFeatureDescriptions = new String[]{"",
                            mActivity.getString(R.string.pro_package_details_link_contact_description),
                            mActivity.getString(R.string.pro_package_details_templates_description),
                            mActivity.getString(R.string.pro_package_details_drag_and_drop_description),
                            mActivity.getString(R.string.pro_package_details_multiselect_description),
                            mActivity.getString(R.string.pro_package_details_copy_events_multiple_days),
                            mActivity.getString(R.string.pro_package_details_location_autocomplete),
                            mActivity.getString(R.string.pro_package_details_reminders_description),
                            mActivity.getString(R.string.pro_package_details_invites_description),
                            mActivity.getString(R.string.pro_package_details_import_export_description),
                           };
                    break;
                case 4:
                    mFeatureTitles = new String[]{mGroup.getTitle(),
                            mActivity.getString(R.string.seven_days_weather_forecast),
                            mActivity.getString(R.string.widget_daypro)};
                    mFeatureDescriptions = new String[]{"",
                            mActivity.getString(R.string.pro_package_details_weather_description),
                            mActivity.getString(R.string.pro_package_details_weather_widget_day_pro)};
                    break;
                case 5:
                    // Kindle Fire devices get only the dark theme and font size entries, the same
                    // two features GoProSinglePackageFragment names in this group's description on
                    // those devices.
                    if (Util.isKindleFireDevice()) {
                        mFeatureTitles = new String[]{mGroup.getTitle(),
                                mActivity.getString(R.string.pro_feature_list_5),
                                mActivity.getString(R.string.pro_feature_list_16)};
                        mFeatureDescriptions = new String[]{"",
                                mActivity.getString(R.string.pro_package_details_dark_theme_description),
                                mActivity.getString(R.string.pro_package_details_font_sizes_description)};
                    } else {
                        mFeatureTitles = new String[]{mGroup.getTitle(),
                                mActivity.getString(R.string.pro_feature_list_5),
                                mActivity.getString(R.string.pro_feature_list_6),
                                mActivity.getString(R.string.pro_package_details_widgets_headline),
                                mActivity.getString(R.string.pro_package_details_new_widget_headline),
                                mActivity.getString(R.string.pro_feature_list_16)};
                        mFeatureDescriptions = new String[]{"",
                                mActivity.getString(R.string.pro_package_details_dark_theme_description),
                                mActivity.getString(R.string.pro_package_details_widget_themes_description),
                                mActivity.getString(R.string.pro_package_details_widgets_description),
                                mActivity.getString(R.string.pro_package_details_new_widget_description),
                                mActivity.getString(R.string.pro_package_details_font_sizes_description)};
                    }
                    break;
                case 6:
                    mFeatureTitles = new String[]{mGroup.getTitle(),
                            mActivity.getString(R.string.priorities),
                            mActivity.getString(R.string.headline_subtasks),
                            mActivity.getString(R.string.repeating_tasks)};
                    mFeatureDescriptions = new String[]{"",
                            mActivity.getString(R.string.pro_package_details_tasks_priorities),
                            mActivity.getString(R.string.pro_package_details_tasks_subtasks),
                            mActivity.getString(R.string.pro_package_details_repeating_tasks)};
                    break;
            }
        }

        // Created once here and reused for every row that getView inflates.
        mInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder;

        // A recycled convertView already holds its child views in the tag, so the findViewById
        // lookups run only when a row is first inflated.
        if (convertView == null) {
            if (type == 0) {
                convertView = mInflater.inflate(R.layout.fragment_go_pro_single_package_detail_headeritem, parent, false);

                holder = new HeaderViewHolder();
                ((HeaderViewHolder) holder).image = (ImageView) convertView.findViewById(R.id.fragment_go_pro_detail_item_header_icon);
                ((HeaderViewHolder) holder).title = (TextView) convertView.findViewById(R.id.fragment_go_pro_detail_item_header_title);
            } else {
                convertView = mInflater.inflate(R.layout.fragment_go_pro_single_package_detail_item, parent, false);

                holder = new FeatureViewHolder();
                ((FeatureViewHolder) holder).title = (TextView) convertView.findViewById(R.id.fragment_go_pro_detail_item_title);
                ((FeatureViewHolder) holder).description = (TextView) convertView.findViewById(R.id.fragment_go_pro_detail_item_description);
            }
            // Storing the holder on the view lets later calls for a recycled row skip the lookups.
            convertView.setTag(holder);
        } else {
            // The ListView recycles only views of the same view type, so the tag here is a
            // HeaderViewHolder for position 0 and a FeatureViewHolder otherwise, matching the
            // casts below.
            holder = (ViewHolder) convertView.getTag();
        }

        if(type == 0) {
            // Type 6 uses the task icon tinted from the current theme instead of the fixed icon
            // resource.
            if(mGroup.getType() == 6) {
                ((HeaderViewHolder) holder).image.setBackground(ProFeatureGroup.getThemedTaskDrawable(mActivity));
            } else {
                ((HeaderViewHolder) holder).image.setBackgroundResource(mGroup.getIcon());
            }
            ((HeaderViewHolder) holder).title.setText(mFeatureTitles[position]);
        } else {
            ((FeatureViewHolder) holder).title.setText(mFeatureTitles[position]);
            ((FeatureViewHolder) holder).description.setText(mFeatureDescriptions[position]);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        // Row count follows the titles array, for type 4 that is 3, and falls back to 1 when no
        // arrays were built.
        return  mFeatureTitles != null ? mFeatureTitles.length : 1;
    }

    @Override
    public Object getItem(int position) {
        // Positions past the array, or a null array, return null instead of throwing.
        return  mFeatureTitles != null && mFeatureTitles.length > position ? mFeatureTitles[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are title hash codes, so two rows with the same title share an id. Without titles,
        // the position itself serves as the id.
        return mFeatureTitles != null && mFeatureTitles.length > position ? mFeatureTitles[position].hashCode() : position;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header; every other row uses the feature layout.
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay 2 to match the two values getItemViewType returns, or recycling could hand a
        // row the other holder type.
        return 2;
    }

    /**
     * Common base so getView can keep one holder variable and cast it by view type.
     */
    private abstract class ViewHolder {

    }

    /**
     * Holds the icon and title views of the header row at position 0.
     */
    private class HeaderViewHolder extends ViewHolder {
        ImageView image;
        TextView title;
    }

    /**
     * Holds the title and description views of one feature row.
     */
    private class FeatureViewHolder extends ViewHolder {
        TextView title;
        TextView description;
    }
}
