/*
 * Shows an overview of feature groups, each a row with an icon, a title and an optional
 * description. Rows sit in one column in portrait and are split over two columns in landscape.
 * onCreateView inflates the layout, shows the activity's mImageViewBc2Icon and colors the
 * toolbars. onActivityCreated then builds the list of ProFeatureGroup objects from settings and
 * device checks, and inflates one row per group with addChildView. Rows of groups that have more
 * details open the detail screen through the activity's showGoProFragment, passing the group and
 * the offer SKU.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.List;

public class GoProSinglePackageFragment extends GoProSinglePackageBaseFragment {

    /**
     * Second toolbar in this layout, tinted with the theme's action bar color in setupToolbars; it
     * may be absent, which setupToolbars checks.
     */
    private Toolbar mExtendedToolbar;
    private LinearLayout mLayoutViewHolder;
    /**
     * Right-hand column, used only in landscape; portrait puts every row into mLayoutViewHolder.
     */
    private LinearLayout mLayoutViewHolder2;

    public static Bundle createBundle(boolean setupCompleted, boolean linkToProVersion, String itemSkuOffer) {
        Bundle args = new Bundle();
        args.putBoolean("setup_completed", setupCompleted);
        args.putBoolean("link_to_pro_version", linkToProVersion);
        args.putString("item_sku_offer", itemSkuOffer);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_go_pro_single_package, container, false);
        super.getContentView(rootView);

        mExtendedToolbar = (Toolbar) rootView.findViewById(R.id.fragment_go_pro_toolbar);
        mLayoutViewHolder = (LinearLayout) rootView.findViewById(R.id.fragment_go_pro_feature_pack_viewholder);
        mLayoutViewHolder2 = (LinearLayout) rootView.findViewById(R.id.fragment_go_pro_feature_pack_viewholder_2);

        if (mActivity.mImageViewBc2Icon != null) {
            mActivity.mImageViewBc2Icon.setVisibility(View.VISIBLE);
        }

        setupToolbars();

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!isAdded()) {
            return;
        }

        List<ProFeatureGroup> groups = new ArrayList<>();

        // Groups 1 and 2 exclude each other: group 2 appears only when ads are off and
        // isProAppInstalled reports the given package as present.
        if(SettingsHelper.Setup.getShowAds(mActivity)) {
            // Feature group 1: shown while ads are enabled
            groups.add(new ProFeatureGroup(1, R.drawable.ic_pro_group_1_36dp, getString(R.string.pro_feature_group_text_1), null, false));
        } else if(ProUtil.isProAppInstalled(mActivity, "mikado.bizcalpro")) {
            groups.add(new ProFeatureGroup(2, R.drawable.ic_old_bcpro_36dp, getString(R.string.pro_feature_group_text_2), null, false));
        }
        // Feature group 3: smart features
        groups.add(new ProFeatureGroup(3, R.drawable.ic_pro_group_3_36dp, getString(R.string.pro_feature_group_text_3), getString(R.string.pro_feature_group_text_3_description), true));
        // Feature group 4: weather forecast
        if (!Util.removeWeatherReportSetting() && !Util.isKindleFireDevice()) {
            groups.add(new ProFeatureGroup(4, R.drawable.ic_pro_group_4_36dp, getString(R.string.pro_feature_group_text_4), getString(R.string.pro_feature_group_text_4_description), true));
        }
        // Feature group 5: themes and widgets
        if (Util.isKindleFireDevice()) {
            groups.add(new ProFeatureGroup(5, R.drawable.ic_pro_group_5_36dp,
                    getString(R.string.pro_package_theme_widgets_headline_kindle_fire), getString(R.string.pro_feature_list_5) + ", " + getString(R.string.pro_feature_list_16), true));
        } else {
            groups.add(new ProFeatureGroup(5, R.drawable.ic_pro_group_5_36dp,
                    getString(R.string.pro_feature_group_text_5), getString(R.string.pro_feature_group_text_5_description), true));
        }
        // Feature group 6: tasks
        groups.add(new ProFeatureGroup(6, R.drawable.ic_pro_group_6_36dp, getString(R.string.pro_feature_group_text_6), getString(R.string.pro_feature_group_text_6_description), true));
        // Groups 1, 2 and 7 have no details, while 3 to 6 do; those four are the types
        // GoProSinglePackageDetailListAdapter can list.
        groups.add(new ProFeatureGroup(7, R.drawable.ic_pro_group_7_36dp, getString(R.string.pro_feature_group_text_7), null, false));

        LayoutInflater inflater = getLayoutInflater();
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Clearing first keeps rows from doubling when onActivityCreated runs again for the
            // same views.
            mLayoutViewHolder.removeAllViews();
            if(inflater != null) {
                for(ProFeatureGroup group : groups) {
                    // Portrait passes indented as true for every row. The extra padding in
                    // addChildView applies only in landscape, so here it only keeps the
                    // placeholder space.
                    addChildView(inflater, mLayoutViewHolder, group, true);
                }
            }
        } else {
            mLayoutViewHolder.removeAllViews();
            mLayoutViewHolder2.removeAllViews();
            if(inflater != null) {
                for(int i = 0; i < groups.size(); i++) {
                    // Groups alternate between columns: with six groups, indices 0, 2 and 4 go
                    // left unindented and 1, 3 and 5 go right indented.
                    int pos = i % 2;
                    addChildView(inflater, pos == 0 ? mLayoutViewHolder : mLayoutViewHolder2, groups.get(i), pos != 0);
                }
            }
        }

        // init runs only when this argument is true; the detail fragment calls init without such a
        // condition.
        if(getArguments() != null && getArguments().getBoolean("setup_completed")) {
            init();
        }
    }

    private void setupToolbars() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Elevation is cleared only in portrait and only on API 21 and later; the detail
            // fragment sets it back.
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                mActivity.getToolbar().setElevation(0);
            }
        }

        if(mExtendedToolbar != null) {
            int themeResId = Settings.Themecolor.getTheme(mActivity);
            mExtendedToolbar.setBackground(new ColorDrawable(ThemeUtil.getActionbarColor(mActivity, themeResId)));
        }
    }

    private void addChildView(LayoutInflater inflater, final LinearLayout containerLayout, final ProFeatureGroup group, boolean indented) {
        View childView = inflater.inflate(R.layout.fragment_go_pro_single_package_item, containerLayout, false);
        ImageView icon = (ImageView) childView.findViewById(R.id.fragment_go_pro_feature_pack_item_icon);
        TextView title = (TextView) childView.findViewById(R.id.fragment_go_pro_feature_pack_item_title);
        TextView description = (TextView) childView.findViewById(R.id.fragment_go_pro_feature_pack_item_description);
        IconImageView moreButton = (IconImageView) childView.findViewById(R.id.fragment_go_pro_feature_pack_item_button_more);
        View paddingPlaceholder = childView.findViewById(R.id.fragment_go_pro_feature_pack_item_padding_placeholder);

        // Type 6 gets a tinted task icon from getThemedTaskDrawable; every other group uses its
        // stored icon resource.
        if(group.getType() == 6) {
            icon.setImageDrawable(ProFeatureGroup.getThemedTaskDrawable(mActivity));
        } else {
            icon.setImageResource(group.getIcon());
        }
        title.setText(group.getTitle());

        // A null or empty description hides the text view, which is the case for groups 1, 2 and
        // 7.
        if(!TextUtils.isEmpty(group.getDescription())) {
            description.setVisibility(View.VISIBLE);
            description.setText(group.getDescription());
        } else {
            description.setVisibility(View.GONE);
        }


        if(group.isHasMoreDetails()) {
            // Left-to-right layouts keep the default chevron; right-to-left layouts swap in a
            // left-pointing one.
            if( getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ) {
                moreButton.setImageResource(R.drawable.ic_chevron_left_24dp);
            }
            moreButton.setVisibility(View.VISIBLE);
            childView.setClickable(true);
            childView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The group is captured through the final parameter, so each row opens the
                    // details of its own group.
                    mActivity.showGoProFragment(0, group, mItemSkuOffer);
                }
            });
        } else {
            childView.setClickable(false);
            moreButton.setVisibility(View.GONE);
        }

        if(indented) {
            // The inner horizontal padding is applied only when sw_dp is at least 600 and the
            // screen is in landscape. It replaces the start padding, while top, bottom and end
            // padding stay as inflated.
            if(getResources().getInteger(R.integer.sw_dp) >= 600 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                int padding = (int) getResources().getDimension(R.dimen.go_pro_fragment_padding_listitems_horizontal_inner);
                int paddingTop = childView.getPaddingTop();
                int paddingBottom = childView.getPaddingBottom();
                childView.setPaddingRelative(padding, paddingTop, childView.getPaddingEnd(), paddingBottom);
            }
            // INVISIBLE keeps the placeholder's space as indentation, while GONE below removes it.
            paddingPlaceholder.setVisibility(View.INVISIBLE);
        } else {
            paddingPlaceholder.setVisibility(View.GONE);
        }

        containerLayout.addView(childView);
    }

    @Override
    public void init() {
        super.init();
    }
}
