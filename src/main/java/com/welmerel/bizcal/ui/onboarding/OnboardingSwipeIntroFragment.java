/*
 * Supplies the intro page of the swipe onboarding by reusing the single-screen onboarding layout
 * and hiding what the pager host already provides. It hides that layout's tour and go-to-app
 * buttons, because the swipe activity has its own next button. It also hides the background
 * variant that the activity shows for the same device and orientation, and gives the title a soft
 * drop shadow.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ClickablePrevNextIconTextView;
import com.dftsoft.fopz.app.R;

public class OnboardingSwipeIntroFragment extends Fragment {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_onboarding, container, false);

        TextView descriptionText = (TextView) view.findViewById(R.id.onboarding_textview_main_title);
        ClickablePrevNextIconTextView tourButton = (ClickablePrevNextIconTextView) view.findViewById(R.id.onboarding_button_tour);
        ClickablePrevNextIconTextView gotoAppButton = (ClickablePrevNextIconTextView) view.findViewById(R.id.onboarding_button_go_to_app);

        tourButton.setVisibility(View.GONE);
        gotoAppButton.setVisibility(View.GONE);

        // Uses the same tablet-and-landscape test that OnboardingSwipeActivity uses to pick its
        // background, so the image hidden here is the one that activity displays.
        if (Util.isTablet(getContext()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            view.findViewById(R.id.onboarding_background_bottomcropimage).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.onboarding_background_image).setVisibility(View.GONE);
        }

        // Shadow radius and vertical offset come from dimension resources, with no horizontal
        // offset; the colour is translucent black.
        descriptionText.setShadowLayer(getResources().getDimension(R.dimen.onboarding_main_shadow_radius), 0, getResources().getDimension(R.dimen.onboarding_main_shadow_dy),
                Color.parseColor("#66000000"));

        return view;
    }
}
