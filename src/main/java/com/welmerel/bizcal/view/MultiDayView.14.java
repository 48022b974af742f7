package com.welmerel.bizcal.view;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.Util;
import java.util.Calendar;
import java.util.List;

public class MultiDayView extends View implements
		GestureDetector.OnDoubleTapListener,
		GestureDetector.OnGestureListener,
		ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

	public interface OnDaysChangedListener {
		public void onDaysChanged(long firstDay, long lastDay);
	}

	public interface OnDoubleTapOnEventAreaListener {
		public void onDoubleTapOnEventArea(long timeInMillis, long firstDay, int dayCount);
	}

	public interface OnShowEventListener {
		public void onShowEvent(BaseItem event);
	}

	public interface OnNewEventChangedListener {
		public void onNewEventChanged(long begin, long end, boolean allDay);
	}

	public interface OnNewEventPutInPlaceListener {
		public void onNewEventPutInPlace(long begin, boolean allDay);
	}

	public interface OnSelectProFeatureListener {
		public void onSelectProFeature(int position);
	}

	public interface ActionModeDragAndDropListener {
		public void onActionModeStarted();
		public void onActionModeFinished(List<BaseItem> successfulVisibleEventsAdd,
		                                 List<BaseItem> successfulVisibleEventsDelete,
		                                 List<BaseItem> successfulEventsUpdate,
		                                 int failedEventsUpdateQuantity);
		public void onActionModeTitleChanged(String title);
		public void onActionModeSubtitleChanged(boolean allDay, int startDay, int startHour,
												long startTimeInMillis, int startMinute,
											    boolean recurring);
		public void onActionIconStatusChanged(boolean showEditIcon, boolean showDeleteIcon);
	}

	public interface LoadRequestListener {
		public void onLoadRequest(int startDay, int endDay, int first, final int dayCount);
	}

	private Context mContext;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetectorCompat mDetector;
	private boolean mFlingActiveHorizontal = false;
	private boolean mFlingActiveVertical = false;
	private RunScrollerHorizontal mRunScrollerHorizontal;
	private RunScrollerVertical mRunScrollerVertical;
	private Handler mHandler;

	private float mTranslateX;
	private float mTranslateY;

	private float mScaleFactorYMin;
	private float mScaleFactorYMax;
	private float mScaleFactorY;

	private float mHeightPerMinuteDefault;
	private float mHeightPerMinute;
	private float mHeightPerHour;

	private float mHeightBarTop;
	private float mHeightBarTopDefault;

	private float mHeightAllDayArea;

	private float mWidthBarLeft;

	private float mHeightForEvents;
	private int mNumberOfHorizontalLines;

	private int mWidth;
	private float mWidthPerDay;

	private int mDayNumber;
	private long mScaleBeginTime;
	private boolean mZoomActive;
	private boolean mDoubleTappedToResetZoom;
	private boolean mDoubleTappedToChangeView;
	private int mDoubleTappedJulianDay;
	private long mLastWeekChange;
	private OnDoubleTapOnEventAreaListener mOnDoubleTapOnEventAreaListener;
	private boolean mScrollActiveHorizontal = false;
	private boolean mScrollActiveVertical = false;
	private String mActiveEventInstanceId;
	private BaseItem mEventToOpen;
	private boolean mExpandCollapseAreaTouched;
	private boolean mFastScroll = false;
	private int mDragAndDropMode;
	private BaseItem mDraggedEvent;
	private boolean mDragActive;
	private float mDraggedEventX;
	private float mDraggedEventY;
	private int mResizeMode;
	private BaseItem mEventCreationDrawerNewEvent;
	private OnShowEventListener mOnShowEventListener;

	private long mStartDay;
	private int mJulianStartDay;
	private boolean mRightToLeftLayout;
	private boolean mResetValues;
	private boolean mRecalculateValues;
	private final Runnable mRefreshDayStringsRunnable;
	private final Runnable mStartDragAndDropModeNewEventRunnable;




	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (mEventCreationDrawerNewEvent != null) {
			// so that the drawer does not react while the new event is dragged
			getParent().requestDisallowInterceptTouchEvent(true);
		}

		mScaleDetector.onTouchEvent(event);
		// The scale detector sees every event. The switch runs only when the gesture detector did
		// not consume the event and no fling is running, except during a drag or resize, where
		// moves must always reach the handlers.
		if ((!mDetector.onTouchEvent(event) && !mFlingActiveHorizontal && !mFlingActiveVertical)
				|| mDragActive || mResizeMode != 0) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger cancels an ongoing drag in modes 1 and 2.
					if (mDragAndDropMode == 1 || mDragAndDropMode == 2) {
						stopCurrentDragAndDropActivities();
						resetDraggedEvent();
					}
					// The cast requires the context to be a MainActivity. The tap is ignored while
					// a new event is being placed.
					if (event.getPointerCount() == 3 && mEventCreationDrawerNewEvent == null
							&& mContext instanceof MainActivity) {
						Util.performThreeFingerTab((MainActivity)mContext, -1);
					}
					break;

			case MotionEvent.ACTION_MOVE:
				if (mDragAndDropMode != 0 && mDragActive) {

						moveDraggedEvent(event);
					} else if (mDragAndDropMode != 0 && mResizeMode != 0) {
						resizeEvent(event);
					}
					break;

			case MotionEvent.ACTION_UP:
				if (mDragAndDropMode != 0) {
					stopCurrentDragAndDropActivities();
				}
				// Double-tap flags set in onDoubleTap are acted on only at finger lift, so a pinch
				// ending after them in onScaleEnd can still cancel them.
				if (mDoubleTappedToResetZoom) {
					mResetValues = true;
					mDoubleTappedToResetZoom = false;
					invalidate();
				} else if (mDoubleTappedToChangeView) {
					doubleTappedToChangeView();
				}
				mScrollActiveHorizontal = false;
				mScrollActiveVertical = false;
				// Any leftover horizontal offset is snapped to a day boundary on lift.
				if (mTranslateX != 0) {
					snapToDay();
				}
				if (mActiveEventInstanceId != null) {
					mActiveEventInstanceId = null;
					invalidate();
				}
				if (mExpandCollapseAreaTouched) {
					mExpandCollapseAreaTouched = false;
					invalidate();
				}
				break;
			}
		}
		return true;
	}

	private void doubleTappedToChangeView() {
		mDoubleTappedToChangeView = false;
		if (mOnDoubleTapOnEventAreaListener != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(mStartDay);
			// Calendar.add handles month and year rollover. A tapped day two Julian days after the
			// start gives mStartDay plus 2 days.
			cal.add(Calendar.DAY_OF_YEAR, mDoubleTappedJulianDay - mJulianStartDay);
			mOnDoubleTapOnEventAreaListener.onDoubleTapOnEventArea(cal.getTimeInMillis(),
					mStartDay, mDayNumber);
		}
	}

	private void stopFling(boolean horizontal) {
		if (horizontal && mRunScrollerHorizontal != null) {
			mRunScrollerHorizontal.stopScroller();
		} else if (!horizontal && mRunScrollerVertical != null) {
			mRunScrollerVertical.stopScroller();
		}
	}

	private void checkConstrainsVerticalScroll() {
		// The min comes before the max, so when a whole day is shorter than the event area the
		// offset ends at 0. With 60 px per hour and a 1000 px area the range is 0..440.
		mTranslateY = Math.min(mTranslateY, mHeightPerHour * 24 - mHeightForEvents);
		mTranslateY = Math.max(mTranslateY, 0);
	}

	private class RunScrollerHorizontal implements Runnable {

		private float mDx;
		private float mScrollDistanceX;
		private long mFreeSpinTime;
		private float mScrolled;
		private float mMinimumSpeedX;
		private float mFrictionCoef = 0.7f;
		private boolean mFreeFling;
		private boolean mStopped = false;

		public void init(float distanceX, float velocityX, boolean freeFling, boolean expo) {
			mScrollDistanceX = distanceX;
			// The sign is flipped, so a positive velocity gives a negative step; 2000 px/s gives
			// -44 px per frame.
			mDx = -velocityX * 0.022f;
			mFreeFling = freeFling;
			float density = getResources().getDisplayMetrics().density;
			if (!expo) {
				mMinimumSpeedX = density * 15;
			} else {
				mMinimumSpeedX = density;
			}
			// Full speed is held for 180 ms before friction starts to apply.
			mFreeSpinTime = System.currentTimeMillis() + 180;
			if (mFreeFling) {
				mFrictionCoef = 0.9f;
			}
			mScrolled = 0;
			mFlingActiveHorizontal = true;
			mStopped = false;
		}

		public void run() {
			// A stop request takes effect on the next frame and still snaps to a day.
			if (mStopped) {
				endFling(true);
				return;
			}

			// During a fast scroll, friction applies only to a free fling.
			if (System.currentTimeMillis() > mFreeSpinTime && (!mFastScroll || mFreeFling)) {
				mDx *= mFrictionCoef;
			}

			if (mFreeFling) {
				// The 15 px threshold is in raw pixels, not scaled by density.
				if (Math.abs(mDx) > 15) {
					scrollHorizontally(mDx, false);
					postDelayed(this, 16);
				} else {
					endFling(true);
				}
			} else {
				// The step never drops below the minimum speed, so a targeted fling always reaches
				// its distance instead of dying out on the way.
				if (Math.abs(mDx) < mMinimumSpeedX) {
					mDx = mDx < 0 ? -mMinimumSpeedX : mMinimumSpeedX;
				}
				mScrolled += mDx;
				if (Math.abs(mScrolled) < Math.abs(mScrollDistanceX)) {
					scrollHorizontally(mDx, false);
					postDelayed(this, 16);
				} else {
					if (mFastScroll) {
						mFastScroll = false;
						checkEventLoading();
					}
					// The last step scrolls only the remainder, so the total equals
					// mScrollDistanceX exactly. With distance 100 and steps of 40, the third step
					// takes mScrolled to 120 and scrolls 100 - 80 = 20.
					scrollHorizontally(mScrollDistanceX - (mScrolled - mDx), true);
					endFling(false);
				}
			}
		}

		private void endFling(boolean snapToDay) {
			mFlingActiveHorizontal = false;
			mScrollActiveHorizontal = false;
			if (mFastScroll) {
				mFastScroll = false;
				checkEventLoading();
			}
			mLastWeekChange = System.currentTimeMillis();
			if (snapToDay) {
				snapToDay();
			}
		}

		public void stopScroller() {
			mStopped = true;
		}
	}

	private class RunScrollerVertical implements Runnable {

		private float mDy;
		private float mFrictionCoef = 0.92f;
		private float mMinimumSpeedY;
		private long mFreeSpinTime;
		private boolean mStopped = false;

		public void init(float velocityY) {
			// Same scheme as the horizontal scroller: 200 ms at full speed, then 0.92 friction per
			// frame until below 3 dp per frame.
			mDy = -velocityY * 0.009f;
			mMinimumSpeedY = getResources().getDisplayMetrics().density * 3;
			mFreeSpinTime = System.currentTimeMillis() + 200;
			mFlingActiveVertical = true;
			mStopped = false;
		}

		public void run() {
			if (mStopped) {
				endFling();
				return;
			}

			if (System.currentTimeMillis() > mFreeSpinTime) {
				mDy *= mFrictionCoef;
			}
			if (Math.abs(mDy) > mMinimumSpeedY) {
				scrollVertically(mDy);
				postDelayed(this, 16);
			} else {
				endFling();
			}
		}

		private void endFling() {
			mFlingActiveVertical = false;
			mScrollActiveVertical = false;
		}

		public void stopScroller() {
			mStopped = true;
		}
	}

	@Override
	public void onShowPress(MotionEvent e) {

	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// Events open on a single tap only when no drag mode is active.
		if (mEventToOpen != null && mDragAndDropMode == 0
				&& mOnShowEventListener != null) {
			mOnShowEventListener.onShowEvent(mEventToOpen);
			return true;
		}
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		float middle = detector.getFocusY();
		// Despite its name, this value is in minutes from the top of the day.
		float hour = (mTranslateY + middle) / mHeightPerMinute;
		mScaleFactorY *= detector.getScaleFactor();
		mScaleFactorY = Math.max(mScaleFactorY, mScaleFactorYMin);
		mScaleFactorY = Math.min(mScaleFactorY, mScaleFactorYMax);
		mHeightPerMinute = mHeightPerMinuteDefault * mScaleFactorY;
		mHeightPerHour = mHeightPerMinute * 60;
		if (mDragAndDropMode != 0) {
			recalculateDragAndDropAccuracy();
		}
		// One extra line covers a partly visible hour. 1000 px at 120 px per hour gives 9 + 1 =
		// 10.
		mNumberOfHorizontalLines = (int) Math.ceil(mHeightForEvents / mHeightPerHour) + 1;
		// Keeps the minute under the pinch focus at the same screen position. With translateY 300,
		// focus 200 and 1 px per minute, the focus is minute 500; at 2 px per minute translateY
		// becomes 1000 - 200 = 800.
		mTranslateY = hour * mHeightPerMinute - middle;

		checkConstrainsVerticalScroll();
		invalidate();
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		mScaleBeginTime = System.currentTimeMillis();
		mZoomActive = true;
		if (mDragAndDropMode != 0) {
			stopCurrentDragAndDropActivities();
			resetDraggedEvent();
		}
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
		// A pinch longer than 120 ms cancels a pending double-tap action.
		if ((System.currentTimeMillis() - mScaleBeginTime) > 120) {
			mDoubleTappedToChangeView = false;
			mDoubleTappedToResetZoom = false;
		}
		mZoomActive = false;
		computeEventPositions();
		invalidate();
	}

	private class HeaderAnimator implements Runnable {

		private float mDy;

		public void init(boolean up) {
			// Moves in steps of one eighth of the full header height, so a complete slide takes
			// about 8 frames.
			mDy = mHeightBarTopDefault / 8;
			if (up) {
				mDy = -mDy;
			}
		}

		public void run() {
			mHeightBarTop += mDy;
			if (mHeightBarTop < 0) {
				mHeightBarTop = 0;
			} else if (mHeightBarTop > mHeightBarTopDefault) {
				mHeightBarTop = mHeightBarTopDefault;
			} else {
				postDelayed(this, 16);
			}
			mRecalculateValues = true;
			invalidate();
		}
	}

	private class AllDayAreaAnimator implements Runnable {

		private float mDestinationHeight;
		private float mDy;

		public void init(float destinationHeight) {
			mDestinationHeight = destinationHeight;
			// Each step is a quarter of the initial difference, so the area reaches its target in
			// about 4 frames.
			mDy = (mDestinationHeight - mHeightAllDayArea) / 4;
		}

		public void run() {
			mHeightAllDayArea += mDy;
			if (mDy < 0 && mHeightAllDayArea < mDestinationHeight) {
				mHeightAllDayArea = mDestinationHeight;
				mExpandCollapseAreaTouched = false;
			} else if (mDy > 0 && mHeightAllDayArea > mDestinationHeight) {
				mHeightAllDayArea = mDestinationHeight;
				mExpandCollapseAreaTouched = false;
			} else {
				postDelayed(this, 16);
			}
			mRecalculateValues = true;
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mRecalculateValues = true;
		if (w != oldw) {
			// do here only what should be done when width changes but not when height changes
			mHandler.removeCallbacks(mRefreshDayStringsRunnable);
			mHandler.postDelayed(mRefreshDayStringsRunnable, 50);
		}
		invalidate();
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		// A double tap cancels a pending start of new-event drag mode.
		mHandler.removeCallbacks(mStartDragAndDropModeNewEventRunnable);
		if (mDragAndDropMode == 3) {
			endNewEventDrag();
		}
		if (((!mRightToLeftLayout && e.getX() > mWidthBarLeft)
				|| (mRightToLeftLayout && e.getX() <= mWidth - mWidthBarLeft))
				&& mDragAndDropMode == 0) {
			mDoubleTappedToChangeView = true;
			// With right-to-left layout days are counted from the right edge. With 7 days of 100
			// px, x = 50 gives start day + 6.
			mDoubleTappedJulianDay = mRightToLeftLayout ?
					mJulianStartDay + (mDayNumber - (int)Math.floor(e.getX() / mWidthPerDay) - 1)
					:
					mJulianStartDay + (int)Math.floor((e.getX() - mWidthBarLeft) / mWidthPerDay);
		} else {
			// double tap on the hour bar or while dragging resets the zoom
			mDoubleTappedToResetZoom = true;
		}
		return false;
	}

	private class EventAnimatorVertical implements Runnable {

		private float mDestHour;
		private float mDy;

		public void init(float destHour) {
			mDestHour = destHour;

			// duration in hours
			float duration = (mDraggedEvent.getEnd() - mDraggedEvent.getBegin()) / 3600000f;
			mDestHour = Math.max(mDestHour, 0);
			// Keeps the whole event inside the day. A 2-hour event aimed at hour 23 lands at hour
			// 22.
			mDestHour = Math.min(mDestHour, 24 - duration);

			mDy = (mHeightBarTop + mHeightAllDayArea + mDestHour * mHeightPerHour - mTranslateY
					- mDraggedEventY) / 7;
		}

		public void run() {
			mDraggedEventY += mDy;
			float end = mHeightBarTop + mHeightAllDayArea
					+ mDestHour * mHeightPerHour - mTranslateY;

			// An overshoot ends the animation on the exact target. The target is recomputed each
			// frame because mTranslateY can change meanwhile.
			if ((mDy < 0 && mDraggedEventY > end) || (mDy > 0 && mDraggedEventY < end)) {
				postDelayed(this, 16);
			} else {
				mDraggedEventY = end;
			}
			invalidate();
		}
	}

	private class DragScrollerHorizontal implements Runnable {

		private float mDx;
		private float mMaxSpeed;

		DragScrollerHorizontal() {
			mMaxSpeed = getResources().getDisplayMetrics().density * 30;
		}

		public void setDx(float dx) {
			mDx = dx;

			if (Math.abs(mDx) > mMaxSpeed) {
				// Caps the auto-scroll step at 30 dp per frame.
				mDx = mDx < 0 ? -mMaxSpeed : mMaxSpeed;
			}
		}

		public void run() {
			if (mDraggedEvent != null) {
				scrollHorizontally(mDx, false);
				mDraggedEventX -= mDx;
				checkDraggedEventDay();

				// Repeats every 16 ms until mDraggedEvent becomes null.
				postDelayed(this, 16);
			}
		}
	}

	private class DragScrollerVertical implements Runnable {

		private float mDy;
		private float mMaxSpeed;

		DragScrollerVertical() {
			mMaxSpeed = getResources().getDisplayMetrics().density * 20;
		}

		public void setDy(float dy) {
			mDy = dy;

			if (Math.abs(mDy) > mMaxSpeed) {
				// Caps the auto-scroll step at 20 dp per frame.
				mDy = mDy < 0 ? -mMaxSpeed : mMaxSpeed;
			}
		}

		public void run() {
			if (mDraggedEvent != null) {
				float ty = mTranslateY;
				scrollVertically(mDy);
				// Uses the real change in mTranslateY, because scrolling stops at the limits. The
				// dragged event moves only by what was actually scrolled.
				float diff = mTranslateY - ty;
				mDraggedEventY -= diff;
				checkDraggedEventHour();

				postDelayed(this, 16);
			}
		}
	}

	private class EventAnimatorHorizontal implements Runnable {

		private int mDestJulianDay;
		private float mDx;

		public void init(int destJulianDay) {
			mDestJulianDay = destJulianDay;

			float destX = mRightToLeftLayout ?
					(mDayNumber - (destJulianDay - mJulianStartDay) - 1) * mWidthPerDay
							- mTranslateX
					:
					mWidthBarLeft + (destJulianDay - mJulianStartDay) * mWidthPerDay - mTranslateX;

			mDx = (destX - mDraggedEventX) / 7;
		}

		public void run() {
			mDraggedEventX += mDx;

			float end = mRightToLeftLayout ?
					(mDayNumber - (mDestJulianDay - mJulianStartDay) - 1) * mWidthPerDay
							- mTranslateX
					:
					mWidthBarLeft + (mDestJulianDay - mJulianStartDay) * mWidthPerDay - mTranslateX;

			if ((mDx < 0 && mDraggedEventX > end) || (mDx > 0 && mDraggedEventX < end)) {
				postDelayed(this, 16);
			} else {
				mDraggedEventX = end;
			}
			invalidate();
		}
	}

}
