/*
 * Shows the feature list of one feature group. createBundle packs the group and flags into
 * arguments, onCreate unpacks them, and onCreateView hands the group to
 * GoProSinglePackageDetailListAdapter for the list. It also restores the activity toolbar
 * elevation and hides the activity's mImageViewBc2Icon, reversing what GoProSinglePackageFragment
 * does on its overview screen.
 */
package com.welmerel.bizcal.ui.content.profragment;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dftsoft.fopz.app.R;

public class GoProSinglePackageDetailFragment extends GoProSinglePackageBaseFragment {

    /**
     * Group read from the "feature_package" argument in onCreate; it stays null when no arguments
     * were set.
     */
    private ProFeatureGroup mGroup;

    public static Bundle createBundle(ProFeatureGroup featureGroup, boolean linkToProVersion, String itemSkuOffer) {
        Bundle args = new Bundle();
        // Stored as a Serializable, which is why ProFeatureGroup implements Serializable.
        args.putSerializable("feature_package", featureGroup);
        args.putBoolean("link_to_pro_version", linkToProVersion);
        args.putString("item_sku_offer", itemSkuOffer);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mGroup = (ProFeatureGroup) getArguments().getSerializable("feature_package");
            mLinkToProVersion = getArguments().getBoolean("link_to_pro_version");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_go_pro_single_package_detail, container, false);
        super.getContentView(rootView);
        ListView listView = (ListView) rootView.findViewById(R.id.fragment_go_pro_detail_list);
        GoProSinglePackageDetailListAdapter adapter = new GoProSinglePackageDetailListAdapter(mActivity, mGroup);
        listView.setAdapter(adapter);

        // setElevation exists only from API 21, so older devices keep the default elevation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivity.getToolbar().setElevation(getResources().getDimensionPixelOffset(R.dimen.elevation_toolbar));
        }

        if (mActivity.mImageViewBc2Icon != null) {
            mActivity.mImageViewBc2Icon.setVisibility(View.GONE);
        }
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skips init when the fragment is no longer attached to its activity.
        if (!isAdded()) {
            return;
        }
        init();
    }

    @Override
    public void init() {
        super.init();
    }
}
