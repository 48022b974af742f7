/*
 * Serves as the base for onboarding tour screens, where subclasses supply the pager adapter and
 * the start page. onCreate binds the layout, attaches the adapter, selects the start page and
 * wires a sliding tab strip as the page indicator. Page changes reach this activity through that
 * strip, and onPageSelected is left to subclasses. Phones are locked to portrait.
 */
package com.welmerel.bizcal.ui.onboarding;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.SlidingTabLayout;
import com.dftsoft.fopz.app.R;

public abstract class BaseOnboardingTourActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
	@BindView(R.id.tour_view_pager)	protected ViewPager mViewPager;
	@BindView(R.id.tour_page_indicator)	protected SlidingTabLayout mSlidingTabLayout;
	@BindView(R.id.tour_finish_button)	protected IconImageButton mNegativeButton;
	@BindView(R.id.tour_next_button)	protected IconImageButton mPositiveButton;
	@BindView(R.id.tour_create_calendar_button)	protected View mCreateCalendarButton;

	protected FragmentPagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_onboarding_tour);
		ButterKnife.bind(this);

		mAdapter = getPagerAdapter();

		int startItem = getStartItem();

		mViewPager.setAdapter(mAdapter);
		// Pages within six of the current one on either side stay created while swiping, rather
		// than being destroyed and rebuilt.
		mViewPager.setOffscreenPageLimit(6);
		mViewPager.setCurrentItem(startItem);
		// The page listener is only registered on the tab strip below, so the start page is
		// reported to onPageSelected by this direct call.
		onPageSelected(startItem);

		mSlidingTabLayout.setViewPager(mViewPager);
		mSlidingTabLayout.setOnPageChangeListener(this);
		mSlidingTabLayout.setDividerColors(Color.TRANSPARENT);
		mSlidingTabLayout.setBottomBorderThickness(0);
		mSlidingTabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.active_indicator));

		if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
			mSlidingTabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
		}

		if(!Util.isTablet(this)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	abstract protected int getStartItem();
	abstract protected FragmentPagerAdapter getPagerAdapter();

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
