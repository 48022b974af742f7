/*
 * Runs a two-page swipe onboarding. It records setup settings, mirrors the background for
 * right-to-left layouts, and hosts a ViewPager with an intro fragment and an import fragment. In
 * right-to-left layouts the page order is reversed: the adapter maps positions to fixed item ids,
 * and onCreate starts on position 1 so the intro comes first in reading order. A page-change
 * listener switches the bottom button between moving to the import page and finishing, which
 * stores the final onboarding position and version and opens MainActivity.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.onboarding.importbcone.OnboardingImportFragment;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ClickablePrevNextIconTextView;
import com.dftsoft.fopz.app.R;

public class OnboardingSwipeActivity extends BaseActivity {

    private ViewPager mViewPager;
    private ClickablePrevNextIconTextView mBtnNext;
    /**
     * Read once in onCreate; getItemId, the page listener and both button setups branch on it to
     * mirror page positions.
     */
    private boolean mRightToLeftLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OnboardingActivity.setToPortraitOnPhones(this);
        setContentView(R.layout.activity_swipe_onboarding);

        // Stores version 0 at the start; the finish button later stores 2340, so a run that leaves
        // before finishing keeps 0.
        SettingsHelper.Setup.setVersion(this, 0);

        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        ImageView background;
        // A landscape tablet uses the bottom-cropped background image and everything else the
        // regular one; the intro fragment hides the matching image in its own layout.
        if (Util.isTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            background = (ImageView) findViewById(R.id.onboarding_background_bottomcropimage);
        } else {
            background = (ImageView) findViewById(R.id.onboarding_background_image);
        }
        if (mRightToLeftLayout) {
            // Casts to BitmapDrawable, so the chosen ImageView must hold a bitmap; the mirrored
            // copy replaces it so the artwork follows the right-to-left direction.
            Bitmap flippedImage = OnboardingActivity.flipImage(((BitmapDrawable) background.getDrawable()).getBitmap());
            background.setImageBitmap(flippedImage);
        }


        //Set setting defaults
        OnboardingActivity.setSettingsDefaults(this);
        OnboardingActivity.setupFavoriteBarAndBirthdays(this);

        //Save color key mapping for Huawei
        ColorUtil.saveColorKeyMappingForHuawei(OnboardingSwipeActivity.this);

        //set up prev next button
        mBtnNext = (ClickablePrevNextIconTextView) findViewById(R.id.onboarding_button_next);


        /*the viewpager with intro and bcone fragment*/
        mViewPager = (ViewPager) findViewById(R.id.view_pager);

        // Gives the button the same action setButtonNextOne sets, so it works before any page is
        // selected. It moves to the import page, which is position 1 left-to-right and position 0
        // right-to-left.
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mViewPager.setCurrentItem(mRightToLeftLayout ? 0 : 1, true);
            }
        });

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Maps position to page: left-to-right, 0 is the intro and 1 is import, and
                // right-to-left the reverse. The intro page gets the next button and the import
                // page gets the go-to-app button.
                switch (position) {
                    case 0:
                        if (mRightToLeftLayout) {
                            setButtonNextTwo();
                        } else {
                            setButtonNextOne();
                        }
                        break;
                    case 1:
                        if (mRightToLeftLayout) {
                            setButtonNextOne();
                        } else {
                            setButtonNextTwo();
                        }
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Set after the listener is registered; in right-to-left the pager then moves to position
        // 1, where the intro fragment sits.
        mViewPager.setAdapter(new CustomPagerAdapter(getSupportFragmentManager()));
        if (mRightToLeftLayout) {
            mViewPager.setCurrentItem(1);
        }


    }

    private void setButtonNextOne() {
        if (mBtnNext != null) {
            mBtnNext.setText(getResources().getString(R.string.permission_next));
            mBtnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(mRightToLeftLayout ? 0 : 1, true);
                }
            });
        }
    }

    /**
     * Sets up the finishing button; finish() closes this activity so going back from MainActivity
     * does not return to onboarding.
     */
    private void setButtonNextTwo() {
        if (mBtnNext != null) {
            mBtnNext.setText(getResources().getString(R.string.permission_goto_app));
            mBtnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stores position 1000 and version 2340 before leaving, replacing the 0
                    // written in onCreate.
                    SettingsHelper.Setup.setOnboardingPosition(OnboardingSwipeActivity.this, 1000);
                    SettingsHelper.Setup.setVersion(OnboardingSwipeActivity.this, 2340);
                    Intent intent = new Intent(OnboardingSwipeActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    /**
     * Item ids 100 (intro) and 200 (import) name the pages independently of position.
     * FragmentPagerAdapter uses the id to tag and find its fragments, so each fragment keeps its
     * identity when the order is mirrored.
     */
    public class CustomPagerAdapter extends FragmentPagerAdapter {

        CustomPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Builds the fragment from the id, not the position; for example, right-to-left
            // position 0 gives id 200, the import fragment.
            switch ((int) getItemId(position)) {
                case 200:
                    return new OnboardingImportFragment();
                case 100:
                    return new OnboardingSwipeIntroFragment();
                default:
                    throw new IllegalArgumentException("invalid position" + position);
            }
        }

        @Override
        public long getItemId(int position) {
            switch (position) {
                case 0:
                    return mRightToLeftLayout ? 200 : 100;
                case 1:
                    return mRightToLeftLayout ? 100 : 200;
                default:
                    // Any position other than 0 or 1 throws, which matches getCount of 2.
                    throw new IllegalArgumentException("invalid position" + position);
            }
        }

        @Override
        public int getCount() {
            return 2;
        }
    }
}
