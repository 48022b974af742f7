/*
 * Shows the items of one touched calendar day in a PopupWindow placed beside the touched cell of a
 * month or year grid. A caller builds it with the day, the cell rectangle and the weather data,
 * then calls showInMonthView or showInYearView. Those hand the items to the inner adapter, whose
 * setEventsList filters and orders them, precomputes time and title strings, fills the headline
 * and weather, and starts a background loader for linked-contact badges. The update methods then
 * measure each row through the same adapter to size the window and put it above or below the cell.
 * Row actions go back to the activity, and completing or postponing a task shrinks the list and
 * lays the popup out again.
 */
package com.welmerel.bizcal.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.Weather;
import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.util.BirthdayUtil;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.PopupLinkedContactUtil;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.util.WeatherUtil;
import com.dftsoft.fopz.app.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public class Popup implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private MainActivity mActivity;
	private LayoutInflater mLayoutInflater;
	private PopupWindow mPopupWindow;
	private View mParentView;

	private LinearLayout mRootView;
	private TextView mPopupHeadline;
	private PopupAdapter mPopupAdapter;
	/**
	 * Screen rectangle of the touched cell, copied field by field in the constructor so later
	 * changes to the caller's Rect do not move the popup.
	 */
	private Rect mPopupLocation = new Rect();
	/**
	 * Placement memory for the month view: 0 before the first layout, 2 once placed above the
	 * cell, 1 once placed below it. After 1 is set, later relayouts of this popup keep it below.
	 */
	private int mPopupBottomOrTop = 0;

	/**
	 * Offsets added to the cell position in the year view only; the month view ignores them.
	 */
	private int mYearViewXOffset;
	private int mYearViewYOffset;
	/**
	 * Records which show method was used, so the task callbacks in the adapter relayout with the
	 * matching update method.
	 */
	private boolean mShownInYearView;

	private static Resources mRes = null;

	private LinearLayout mWeatherLayout;
	private ImageView mWeatherIcon;
	private TextView mWeatherMinMax;
	private Weather mCurrentWeather;
	private Weather[] mWeather;
	/**
	 * Result of the last drawWeather call; updatePopupWindowMonthView reads it to widen the popup
	 * so the headline, icon and temperatures fit.
	 */
	private boolean mWeatherDrawn;

	private boolean mRightToLeftLayout;
	/**
	 * True when the configured popup colour differs from the theme's default. Text, icons and the
	 * background are then tinted black or white, whichever reads better on that colour.
	 */
	private boolean hasCustomColor;

	/**
	 * Julian day whose items are listed; getSuitableEvents keeps only items starting on this day,
	 * and drawWeather uses it to pick the forecast slot.
	 */
	private int mTouchedJulianDay;
	private long mDayStartTime;
	private int mTouchedYear;
	private int mJulianToday;
	private long mTodayInMillis;

	private float mMinimumWidth;
	private float mAdditionalWidth;
	/**
	 * Height of the popup header in pixels; it is added to the row heights and also used to offset
	 * the popup's vertical position.
	 */
	private int mHeaderHeight;

	private int mActionBarHeight;
	private int mStatusBarHeight;
	private int mParentRootViewHeight;
	private int mCalculatedPopupHeight;
	/**
	 * Stays 0 until the first month-view layout computes it. The month view computes the width
	 * only while it is 0, so later relayouts of the same popup keep the first width.
	 */
	private int mCalculatedPopupWidth;

	private boolean mDrawEmoticon;

	private boolean mPrefShowLinkedContact;
	private int mLinkedContactSize;
	private int mLinkedContacTouchAddition;
	/**
	 * Cache of contact URIs keyed by contact id, kept across setEventsList calls. The background
	 * loader writes it while getView reads it on the UI thread, hence a concurrent map.
	 */
	private ConcurrentHashMap<Long, PopupLinkedContactUtil.LinkedContactUriHolder> mLinkedContactUriHolders = new ConcurrentHashMap<>();
	/**
	 * Resolves linked-contact URIs off the UI thread for the items of one list and refreshes the
	 * adapter so badges appear as their data arrives.
	 */
	private static class ContactLoaderAsyncTask extends AsyncTask<Void, Void, PopupLinkedContactUtil.LinkedContactUriHolder> {

		private WeakReference<Context> context;
		/**
		 * A copy of the adapter's list made by setEventsList, so removing rows from the adapter
		 * does not change what this task iterates over.
		 */
		private List<BaseItem> items;
		private boolean prefShowLinkedContact;
		private boolean contactPermissionGranted;
		private PopupAdapter popupAdapter;
		private ConcurrentHashMap<Long, PopupLinkedContactUtil.LinkedContactUriHolder> linkedContactUriHolders;

		ContactLoaderAsyncTask(Context context, List<BaseItem> items, boolean prefShowLinkedContact, boolean contactPermissionGranted, PopupAdapter popupAdapter, ConcurrentHashMap<Long, PopupLinkedContactUtil.LinkedContactUriHolder> linkedContactUriHolders) {
			this.context = new WeakReference<>(context);
			this.items = items;
			this.prefShowLinkedContact = prefShowLinkedContact;
			this.contactPermissionGranted = contactPermissionGranted;
			this.popupAdapter = popupAdapter;
			this.linkedContactUriHolders = linkedContactUriHolders;
		}

		@Override
		protected PopupLinkedContactUtil.LinkedContactUriHolder doInBackground(Void... params) {
			if (context == null || context.get() == null) {
				return null;
			}
			if (items == null) {
				return null;
			}
			for (int i = 0; i < items.size(); i++) {
				BaseItem item = items.get(i);
				if (prefShowLinkedContact && !(item instanceof Birthday) && item.getLinkedContact() != null) {
					if (!linkedContactUriHolders.containsKey(item.getLinkedContact().getContactId())) {
						PopupLinkedContactUtil.LinkedContactUriHolder linkedContactUriHolder = PopupLinkedContactUtil.getUrisForLinkedContact(context.get(), item.getLinkedContact(), contactPermissionGranted);
						linkedContactUriHolders.put(linkedContactUriHolder.getLinkedContactId(), linkedContactUriHolder);
						// Refreshes the list after every new lookup made at an even index rather
						// than after each one. For example, with items at indices 0 to 3 all
						// needing lookups, progress is published after 0 and 2, and onPostExecute
						// covers the rest.
						if (i % 2 == 0) {
							publishProgress();
						}
					}
				}
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			if (popupAdapter != null) {
				popupAdapter.notifyDataSetChanged();
			}
		}

		@Override
		protected void onPostExecute(PopupLinkedContactUtil.LinkedContactUriHolder result) {
			super.onPostExecute(result);
			if (popupAdapter != null) {
				popupAdapter.notifyDataSetChanged();
			}
		}
	}
	private ContactLoaderAsyncTask mContactLoaderAsyncTask;

	private boolean mContactPermissionGranted;

	/**
	 * Captures the activity, the day, today's date and the cell rectangle, and builds the views
	 * through init. A null activity leaves everything unbuilt, so no show method may be called on
	 * such an instance.
	 */
	public Popup(MainActivity activity, int touchedJulianDay, Rect popupLocation, long dayStartTime, Weather currentWeather, Weather[] weather, boolean contactPermissionGranted) {
		mContactPermissionGranted = contactPermissionGranted;
		mActivity = activity;
		if (mActivity == null) {
			return;
		}
		init();

		mCurrentWeather = currentWeather;
		mWeather = weather;
		mTouchedJulianDay = touchedJulianDay;

		// Today is taken once here. mTodayInMillis and mJulianToday stay fixed while the popup
		// lives and drive the weather range, the postpone icon and the time strings.
		Calendar calendar = Calendar.getInstance();
		mTodayInMillis = calendar.getTimeInMillis();
		mJulianToday = DateTimeUtil.getJulianDay(calendar);

		// The same Calendar is reused to read the year of the touched day's start, which
		// getFullEventTime passes on when it formats times.
		calendar.setTimeInMillis(dayStartTime);
		mTouchedYear = calendar.get(Calendar.YEAR);

		if (popupLocation != null) {
			mPopupLocation.top = popupLocation.top;
			mPopupLocation.bottom = popupLocation.bottom;
			mPopupLocation.right = popupLocation.right;
			mPopupLocation.left = popupLocation.left;
		}
		mDayStartTime = dayStartTime;

		// Emoticons are drawn only when they are enabled and the enabled-views setting contains
		// the string "1". The getter is checked for null first, because a null set would otherwise
		// throw on contains.
		mDrawEmoticon = Settings.UiEmoticons.getEmoticonsEnabled(mActivity) && Settings.UiEmoticons.getEmoticonViews(mActivity) != null && Settings.UiEmoticons.getEmoticonViews(mActivity).contains(String.valueOf(1));
		// Enabled emoticons with a null views setting are reported as a non-fatal exception; the
		// popup still shows, just without emoticons.
		if (Settings.UiEmoticons.getEmoticonsEnabled(mActivity) && Settings.UiEmoticons.getEmoticonViews(mActivity) == null) {
			BizCalApplication.logNonFatalException(new NullPointerException("Emoticons enabled but Settings.UiEmoticons.getEmoticonViews() returns null in Popup!"), mActivity);
		}
	}

	@SuppressLint("InflateParams")
	private void init() {
		mPrefShowLinkedContact = Settings.Month.getMonthShowLinkedContactInPopup(mActivity);
		mRes = mActivity.getResources();
		mRightToLeftLayout = mRes.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		// Compares the theme's default popup colour with the configured one. Any difference turns
		// on tinting of text, icons and background in init, getView and getPopupBackground.
		hasCustomColor = ThemeUtil.getMonthPopupDefaultColor(Settings.Themecolor.getTheme(mActivity)) != ThemeUtil.getMonthPopupColor(mActivity, Settings.Themecolor.getTheme(mActivity));
		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mLayoutInflater == null) {
			return;
		}
		// Inflated without a parent because its only container is the PopupWindow, which receives
		// it through setContentView in the show methods.
		mRootView = (LinearLayout) mLayoutInflater.inflate(R.layout.popup_day, null);

		mPopupWindow = new PopupWindow(mActivity);
		mPopupWindow.setOutsideTouchable(true);
		mPopupWindow.setAnimationStyle(R.style.animation_popup_up);

		mMinimumWidth = mRes.getDimension(R.dimen.day_popup_minimum_width);
		mAdditionalWidth = mRes.getDimension(R.dimen.day_popup_additional_width);
		mHeaderHeight = (int) mRes.getDimension(R.dimen.day_popup_header_height);
		mLinkedContactSize = mRes.getDimensionPixelSize(R.dimen.task_checkbox_small);
		mLinkedContacTouchAddition = (int) mRes.getDimension(R.dimen.task_checkbox_padding_small);

		// A transparent window background leaves the visible background to the drawable set on
		// mRootView, which getPopupBackground picks per placement.
		mPopupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		mWeatherLayout = (LinearLayout) mRootView.findViewById(R.id.popup_weather_layout);
		mWeatherIcon = (ImageView) mRootView.findViewById(R.id.popup_weather_icon);
		mWeatherMinMax = (TextView) mRootView.findViewById(R.id.popup_weather_minmax);
		mWeatherMinMax.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		mPopupHeadline = (TextView) mRootView.findViewById(R.id.popup_headline);
		mPopupHeadline.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

		if (hasCustomColor) {
			int textColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(ThemeUtil.getMonthPopupColor(mActivity, Settings.Themecolor.getTheme(mActivity)))
					? Color.WHITE : Color.BLACK;
			mPopupHeadline.setTextColor(textColor);
			mWeatherMinMax.setTextColor(textColor);
		}

		mRootView.findViewById(R.id.popup_headline_layout).setOnClickListener(this);
		IconImageButton addEvent = (IconImageButton) mRootView.findViewById(R.id.popup_new_event);
		addEvent.setOnClickListener(this);

		ListView popupEventList = (ListView) mRootView.findViewById(R.id.popup_event_list);
		mPopupAdapter = new PopupAdapter();
		popupEventList.setDivider(null);
		popupEventList.setAdapter(mPopupAdapter);

		// The action bar height comes from the theme's actionBarSize attribute. The location
		// methods use it as the top limit above which the popup must not be drawn.
		TypedValue typedValue = new TypedValue();
		mActivity.getTheme().resolveAttribute(R.attr.actionBarSize, typedValue, true);
		mActionBarHeight = mRes.getDimensionPixelSize(typedValue.resourceId);

		// The top of the window's visible frame is the status bar height. The year view subtracts
		// it when deciding whether the popup fits above the cell.
		Rect rectangle = new Rect();
		Window window = mActivity.getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
		mStatusBarHeight = rectangle.top;

		if (Settings.Themecolor.getTheme(mActivity) == 1) {
			mRootView.findViewById(R.id.popup_header_divider).setBackgroundColor(ContextCompat.getColor(mActivity, R.color.divider_thin));
			addEvent.setIconColor(ContextCompat.getColor(mActivity, R.color.icon_color));
		}
		if (hasCustomColor) {
			int color = ThemeUtil.computeTextColorOnColoredBgIsWhite(
					ThemeUtil.getMonthPopupColor(mActivity, Settings.Themecolor.getTheme(mActivity))) ? Color.WHITE : Color.BLACK;
			addEvent.setIconColor(color);
		}
	}

	@Override
	public void onClick(View button) {
		if (button.getId() == R.id.popup_new_event) {
			mPopupWindow.dismiss();
			setTouchedJulianDay(-1);
			mActivity.createEvent(mDayStartTime);
		} else if (button.getId() == R.id.popup_headline_layout){
			mPopupWindow.dismiss();
			mActivity.setShownTime(mDayStartTime, false);
			setTouchedJulianDay(-1);
			mActivity.changeNavigation(3, true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View convertView, int position, long id) {
		mPopupWindow.dismiss();
		setTouchedJulianDay(-1);
		BaseItem event = mPopupAdapter.getEventsList().get(position);
		mActivity.showEvent(event, position);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View convertView, int position, long id) {
		BaseItem event = mPopupAdapter.getEventsList().get(position);
		if (event instanceof Birthday || event.isCanModify()) {
			mActivity.editEvent(event);
		} else {
			mActivity.copyEvents(new BaseItem[]{event}, false);
		}
		mPopupWindow.dismiss();
		return true;
	}

	/**
	 * The window is first shown at 0,0 and then moved and resized by updatePopupWindowYearView.
	 * Nothing is shown when the filtered list is empty, for example when no item starts on the
	 * touched day.
	 */
	public void showInYearView(View parentView, List<BaseItem> itemList) {
		mShownInYearView = true;
		mParentView = parentView;
		// The year view uses the height of the whole root view, while showInMonthView uses the
		// parent view's own measured height.
		mParentRootViewHeight = mParentView.getRootView().getMeasuredHeight();
		mPopupWindow.setContentView(mRootView);
		mPopupAdapter.setEventsList(itemList);
		if (mPopupAdapter.getCount() != 0) {
			mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mPopupWindow.showAtLocation(mParentView, Gravity.NO_GRAVITY, 0, 0);
			updatePopupWindowYearView();
		}
	}

	/**
	 * Sizes and places the popup for the year grid, and runs again after a task is completed or
	 * postponed. It starts from the row count and then measures each row, because long titles can
	 * wrap or overflow.
	 */
	public void updatePopupWindowYearView() {
		if (mPopupAdapter.getEventsList().size() == 0) {
			return;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// One row height is reserved per item plus one extra row, then the header is added.
		// Example: 3 items, 40 px rows and a 56 px header give 4 × 40 + 56 = 216 px.
		mCalculatedPopupHeight = (int) ((mPopupAdapter.getEventsList().size() + 1) * mRes.getDimension(R.dimen.day_popup_row_height) + mHeaderHeight);
		int calculatedPopupWidth = 0;

		int totalLinesOverflow = 0;
		float numberOfLinesMultiplierAll = 0.0F;

		// Each row is built through the adapter into a throwaway FrameLayout parent, reusing a
		// single row view, only to read its unconstrained width.
		ViewGroup listRowParent = new FrameLayout(mActivity);
		View listRowView = null;
		int count = mPopupAdapter.getCount();
		for (int i = 0; i < count; i++){
			listRowView = mPopupAdapter.getView(i, listRowView, listRowParent);
			listRowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int listRowWidth = listRowView.getMeasuredWidth();
			// A row counts as overflowing when its width plus the side padding exceeds the screen
			// width. The extra height per such row is computed once, from the first overflowing
			// row's title font.
			if (listRowWidth + Math.round(mAdditionalWidth) > metrics.widthPixels) {
				totalLinesOverflow++;
				if (numberOfLinesMultiplierAll == 0.0F) {
					TextView title = (TextView) listRowView.findViewById(R.id.popup_row_event_title);
					float textHeight = title.getPaint().getFontSpacing();
					// The extra height for a wrapped row is two lines of font spacing plus a thick
					// divider, minus the normal row height, clamped to at least 1 px. Example: 50
					// px spacing, 2 px divider and 40 px rows give 100 + 2 − 40 = 62 px.
					numberOfLinesMultiplierAll = textHeight * 2.0F + mRes.getDimension(R.dimen.divider_thick) - mRes.getDimension(R.dimen.day_popup_row_height);
					numberOfLinesMultiplierAll = Math.max(numberOfLinesMultiplierAll, 1);
				}
			}
			if (listRowWidth > calculatedPopupWidth) {
				calculatedPopupWidth = listRowWidth;
			}
		}

		mCalculatedPopupWidth = calculatedPopupWidth + Math.round(mAdditionalWidth);

		// Title mode 1 caps titles at two lines (see getView), so each overflowing row gains
		// exactly the extra computed above.
		if (Settings.Month.getMonthTitleInPopup(mActivity) == 1
				&& totalLinesOverflow > 0) {
			mCalculatedPopupHeight += totalLinesOverflow * numberOfLinesMultiplierAll;
		}

		if (mCalculatedPopupWidth < mMinimumWidth) {
			mCalculatedPopupWidth = (int) mMinimumWidth;
		}

		// In title mode 2 titles wrap without limit. The extra height uses the integer ratio of
		// needed width to screen width. Example: 2200 px needed on a 1080 px screen gives a ratio
		// of 2; with a 42 px text size and scaledDensity 3 that adds 3 × 2 × 42 − 42 = 210 px. The
		// width is then capped at the screen width.
		if (mCalculatedPopupWidth > metrics.widthPixels) {
			if (Settings.Month.getMonthTitleInPopup(mActivity) == 2) {
				int defaultTextSizePx = mRes.getDimensionPixelSize(R.dimen.day_popup_event_title_text_size);
				int neededWidthVirtual = mCalculatedPopupWidth / metrics.widthPixels;
				mCalculatedPopupHeight += metrics.scaledDensity * neededWidthVirtual * defaultTextSizePx - defaultTextSizePx;
			}
			mCalculatedPopupWidth = metrics.widthPixels;
		}

		// Placement reads the final width and height, so it must come after all sizing. The year
		// view always uses the plain background drawable.
		int[] location = getPopupLocationOnYearView(mRootView.getPaddingTop());
		Drawable background = getPopupBackground(location, false);
		mRootView.setBackground(background);
		mPopupWindow.update(location[0],
				location[1],
				mCalculatedPopupWidth,
				mCalculatedPopupHeight);
	}

	/**
	 * With useDefaultWhenSnapped, the drawable is chosen by horizontal placement: the left-aligned
	 * variant when x is 0, the right-aligned variant when the popup would pass the parent's right
	 * edge, otherwise the plain one. With a custom colour the chosen drawable is tinted.
	 */
	private Drawable getPopupBackground(int[] location, boolean useDefaultWhenSnapped) {
		TypedValue typedValue = new TypedValue();
		if (useDefaultWhenSnapped) {
			if (location[0] == 0) {
				mActivity.getTheme().resolveAttribute(R.attr.day_popup_background_aligned_left, typedValue, true);
			} else if (location[0] + mCalculatedPopupWidth > mParentView.getMeasuredWidth()) {
				mActivity.getTheme().resolveAttribute(R.attr.day_popup_background_aligned_right, typedValue, true);
			} else {
				mActivity.getTheme().resolveAttribute(R.attr.day_popup_background, typedValue, true);
			}
		} else {
			mActivity.getTheme().resolveAttribute(R.attr.day_popup_background, typedValue, true);
		}
		if (hasCustomColor) {
			Drawable popupBackground = ContextCompat.getDrawable(mActivity, typedValue.resourceId);
			popupBackground = Util.colorizeDrawable(popupBackground, ThemeUtil.getMonthPopupColor(mActivity, Settings.Themecolor.getTheme(mActivity)));
			return popupBackground;
		} else {
			return ContextCompat.getDrawable(mActivity, typedValue.resourceId);
		}
	}

	/**
	 * Returns the x and y for the year view. The popup's right edge is lined up with the cell's
	 * right edge, and the popup sits above the cell, with the header overlapping it, unless that
	 * would reach under the action bar and status bar.
	 */
	private int[] getPopupLocationOnYearView(int paddingTop) {
		int[] location = new int[3];
		int directionX = mYearViewXOffset - mCalculatedPopupWidth + mPopupLocation.right + paddingTop;
		int directionY = mPopupLocation.top - mCalculatedPopupHeight + mHeaderHeight + mYearViewYOffset;

		// Example of flipping below: cell top 300, height 400 and header 56 give y = −44, which is
		// under the bars. Adding 400 plus a 100 px cell height minus twice a 10 px padding moves
		// it to 436, just below the cell, and the popup then animates downward.
		if (directionY - mActionBarHeight - mStatusBarHeight < 0) {
			directionY += mCalculatedPopupHeight + mPopupLocation.height() - 2 * paddingTop;
			mPopupWindow.setAnimationStyle(R.style.animation_popup_down);
		} else {
			mPopupWindow.setAnimationStyle(R.style.animation_popup_up);
		}

		if (directionX < 0) { //popup would leave the screen on the left -> align it with the touched cell's left edge
			// Shifting by the width minus the cell width and padding moves the popup's left edge
			// onto the cell's left edge.
			directionX += (mCalculatedPopupWidth - mPopupLocation.width() - 2 * paddingTop);
		}

		location[0] = directionX;
		location[1] = directionY;

		return location;
	}

	/**
	 * Same flow as showInYearView but for the month grid, using the parent view's own height as
	 * the room available.
	 */
	public void showInMonthView(View parentView, List<BaseItem> itemList) {
		mShownInYearView = false;
		mParentView = parentView;
		mParentRootViewHeight = mParentView.getMeasuredHeight();
		mPopupWindow.setContentView(mRootView);
		mPopupAdapter.setEventsList(itemList);
		if (mPopupAdapter.getEventsList().size() != 0) {
			mRootView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			mPopupWindow.showAtLocation(mParentView, Gravity.NO_GRAVITY, 0, 0);
			updatePopupWindowMonthView();
		}
	}

	/**
	 * Sizes and places the popup for the month grid. Unlike the year view, the width is fixed at
	 * the first layout, the weather header can widen it, and the height is fitted into the space
	 * left above or below the cell.
	 */
	private void updatePopupWindowMonthView() {
		if (mPopupAdapter.getEventsList().size() == 0) {
			return;
		}

		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		mCalculatedPopupHeight = (int) ((mPopupAdapter.getEventsList().size() + 1) * mRes.getDimension(R.dimen.day_popup_row_height) + mHeaderHeight);
		int calculatedPopupWidth = 0;

		int totalLinesOverflow = 0;
		float numberOfLinesMultiplierAll = 0F;

		ViewGroup listRowParent = new FrameLayout(mActivity);
		View listRowView = null;
		int count = mPopupAdapter.getCount();
		for (int i = 0; i < count; i++){
			listRowView = mPopupAdapter.getView(i, listRowView, listRowParent);
			listRowView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			int listRowWidth = listRowView.getMeasuredWidth();
			if (listRowWidth + Math.round(mAdditionalWidth) > metrics.widthPixels) {
				totalLinesOverflow++;
				if (numberOfLinesMultiplierAll == 0F) {
					TextView title = (TextView) listRowView.findViewById(R.id.popup_row_event_title);
					float textHeight = title.getPaint().getFontSpacing();
					numberOfLinesMultiplierAll = textHeight * 2.0F + mRes.getDimension(R.dimen.divider_thick) - mRes.getDimension(R.dimen.day_popup_row_height);
					numberOfLinesMultiplierAll = Math.max(numberOfLinesMultiplierAll, 1);
				}
			}

			if (listRowWidth > calculatedPopupWidth) {
				calculatedPopupWidth = listRowWidth;
			}
		}

		// The width is computed only on the first layout of this popup. A relayout after a row was
		// removed keeps the earlier width, so the popup does not shrink sideways.
		if (mCalculatedPopupWidth == 0) {
			mCalculatedPopupWidth = calculatedPopupWidth + Math.round(mAdditionalWidth);

			// When weather is shown, the headline, icon and min/max texts sit on one line, so
			// their combined width is a lower bound for the popup.
			if (mWeatherDrawn) {
				mPopupHeadline.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int headlineWidth = mPopupHeadline.getMeasuredWidth();
				mWeatherIcon.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int iconWidth = mWeatherIcon.getMeasuredWidth();
				mWeatherMinMax.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int minMaxWidth = mWeatherMinMax.getMeasuredWidth();

				int weatherWidth = headlineWidth + iconWidth + minMaxWidth;

				mCalculatedPopupWidth = Math.max(mCalculatedPopupWidth, weatherWidth);
			}

			if (mCalculatedPopupWidth < mMinimumWidth) {
				mCalculatedPopupWidth = (int) mMinimumWidth;
			}

			if (mCalculatedPopupWidth > metrics.widthPixels) {
				mCalculatedPopupWidth = metrics.widthPixels;
			}
		}

		if (Settings.Month.getMonthTitleInPopup(mActivity) == 1
				&& totalLinesOverflow > 0) {
			mCalculatedPopupHeight += totalLinesOverflow * numberOfLinesMultiplierAll;
		}

		// Here the overflow test for unbounded titles uses the widest row plus padding, not the
		// possibly capped popup width. The extra height is computed as in the year view.
		if (calculatedPopupWidth + Math.round(mAdditionalWidth) > metrics.widthPixels
				&& Settings.Month.getMonthTitleInPopup(mActivity) == 2) {
			int defaultTextSizePx = mRes.getDimensionPixelSize(R.dimen.day_popup_event_title_text_size);
			int neededWidthVirtual = (calculatedPopupWidth + Math.round(mAdditionalWidth)) / metrics.widthPixels;
			mCalculatedPopupHeight += metrics.scaledDensity * neededWidthVirtual * defaultTextSizePx - defaultTextSizePx;
		}

		// Runs only when the popup would not fit above the cell. If the room below the cell is
		// also too small, the height is cut to whichever side is larger.
		if ((mPopupLocation.top - mCalculatedPopupHeight - mActionBarHeight < 0)) {
			int toBottom = mParentRootViewHeight - mPopupLocation.top;
			if (toBottom < mCalculatedPopupHeight) {
				int toTop = mPopupLocation.top - mActionBarHeight - mStatusBarHeight;
				if (toTop > (mParentRootViewHeight + mStatusBarHeight + mActionBarHeight - mPopupLocation.bottom)) {
					// This reduces to mPopupLocation.top − mActionBarHeight / 1.5. Example: cell
					// top 900 and a 168 px action bar give a height of 900 − 112 = 788 px.
					mCalculatedPopupHeight = (int) (mCalculatedPopupHeight + (mPopupLocation.top - mCalculatedPopupHeight - mActionBarHeight / 1.5D));
				} else {
					// Fits the popup into the space from the cell's top to the bottom of the
					// parent view.
					mCalculatedPopupHeight = mParentRootViewHeight - mPopupLocation.top;
				}
			}
		}

		int[] location = getPopupLocationOnMonthView(mRootView.getPaddingTop());
		Drawable background = getPopupBackground(location, true);
		mRootView.setBackground(background);
		mPopupWindow.update(location[0],
				location[1],
				mCalculatedPopupWidth,
				mCalculatedPopupHeight);
	}

	/**
	 * Returns the x and y for the month view. It starts with the popup's right edge at the cell's
	 * right edge and the popup above the cell, then flips below when there is no room under the
	 * action bar or when an earlier layout already placed it below.
	 */
	private int[] getPopupLocationOnMonthView(int paddingTop) {
		int[] location = new int[3];
		int directionX = mPopupLocation.right - mCalculatedPopupWidth + paddingTop;
		int directionY = mPopupLocation.top - mCalculatedPopupHeight + mHeaderHeight;

		if (directionY - mActionBarHeight >= 0 && mPopupBottomOrTop != 1) {
			mPopupBottomOrTop = 2;
			mPopupWindow.setAnimationStyle(R.style.animation_popup_up);
		} else {
			mPopupBottomOrTop = 1;
			directionY += mCalculatedPopupHeight + mPopupLocation.height() - 2 * paddingTop;
			mPopupWindow.setAnimationStyle(R.style.animation_popup_down);
		}

		if (directionX < 0) { //popup would leave the screen on the left -> align it with the touched cell's left edge
			directionX += (mCalculatedPopupWidth - mPopupLocation.width() - 2 * paddingTop);
		}

		// Cells in the first column snap the popup to x 0, which also makes getPopupBackground
		// pick the left-aligned drawable.
		if (mPopupLocation.left == 0) {
			directionX = 0;
		}

		location[0] = directionX;
		location[1] = directionY;

		return location;
	}

	/**
	 * Builds a new list holding only the items that start on the touched day, with birthdays first
	 * in input order and all other items after them in input order. Null or empty input gives a
	 * new empty list, and the input list is left unchanged.
	 */
	private List<BaseItem> getSuitableEvents(List<BaseItem> itemList) {

		if (itemList == null || itemList.size() <= 0) {
			return new ArrayList<>();
		}

		List<BaseItem> eventsToSort = itemList;
		List<BaseItem> sortedAndExpandedEventList = new ArrayList<>(eventsToSort.size());
		int taskInsertPosition = 0;
		int birthdayInsertPosition = 0;

		// Example: input [event A, birthday B, task C]. A goes to index 0 (task position 1); B
		// goes to index 0 and both positions advance, giving [B, A]; C is inserted at index 2,
		// giving [B, A, C].
		for (BaseItem ev : eventsToSort) {
			if (ev.getStartDay() == getTouchedJulianDay()) {
				if (ev instanceof Birthday) {
					sortedAndExpandedEventList.add(birthdayInsertPosition, ev);
					birthdayInsertPosition++;
					taskInsertPosition++;
				} else {
					if (ev instanceof Task) {
						//task with subtasks: insert the parent item and add its subtasks after it
						Task task = (Task) ev;
						// For a task with subtasks, the parent is inserted at the task position,
						// its subtasks are added with addAll, and the task position advances past
						// the parent and the subtask count.
						if (task.getSubTasks(mActivity).size() > 0) {
							sortedAndExpandedEventList.add(taskInsertPosition, ev);
							taskInsertPosition++;
							sortedAndExpandedEventList.addAll(task.getSubTasks(mActivity));
							taskInsertPosition += task.getSubTasks().size();
						} else {
							sortedAndExpandedEventList.add(taskInsertPosition, ev);
							taskInsertPosition++;
						}
					} else {
						sortedAndExpandedEventList.add(taskInsertPosition, ev);
						taskInsertPosition++;
					}
				}
			}
		}
		return sortedAndExpandedEventList;
	}

	/**
	 * Only stores the new data; the popup shows it on the next setEventsList, which calls
	 * drawWeather.
	 */
	public void updateWeather(Weather weather, Weather[] forecast) {
		mCurrentWeather = weather;
		mWeather = forecast;
	}

	/**
	 * Shows the weather row only for today and the next seven days, when both current and forecast
	 * data exist. It returns whether an icon was set, which the month view uses for its width.
	 */
	private boolean drawWeather() {
		boolean weatherDrawn = false;
		if (mTouchedJulianDay < mJulianToday
				|| mTouchedJulianDay > mJulianToday + 7
				|| mCurrentWeather == null
				|| mWeather == null) {
			mWeatherLayout.setVisibility(View.GONE);
		} else {
			boolean isToday = mTouchedJulianDay == mJulianToday;

			// The forecast array is indexed by days after today, so index 0 is today and index 7
			// is a week ahead. It must hold an entry for each of these eight days.
			int positionInForecast = mTouchedJulianDay - mJulianToday;
			Weather touchedWeather = mWeather[positionInForecast];
			if (touchedWeather != null
					&& touchedWeather.getCondition() != null
					&& (isToday ? touchedWeather.getTemp() != null : touchedWeather.getMinTemp() != null && touchedWeather.getMaxTemp() != null)) {
				mWeatherLayout.setVisibility(View.VISIBLE);
				if (isToday) {
					// For today the forecast entry's condition and temperature are replaced with
					// the current conditions, so the icon shows the present weather. This changes
					// the shared Weather object itself.
					touchedWeather.setCondition(mCurrentWeather.getCondition());
					touchedWeather.setTemp(mCurrentWeather.getTemp());
				}
				// In screenshot mode a fixed clear-day icon is shown instead of the real
				// condition. For days after today the resource lookup is called with its second
				// flag set to true.
				Drawable weatherIcon = mActivity.mScreenshotMode
						? ContextCompat.getDrawable(mActivity, R.drawable.ill_weather_clear_day)
						: ContextCompat.getDrawable(mActivity, WeatherUtil.getWeatherResource(touchedWeather.getCondition(), !isToday));
				if (weatherIcon != null) {
					//set temps
					String weatherTemps = null;
					Double minTemp = touchedWeather.getMinTemp();
					Double maxTemp = touchedWeather.getMaxTemp();

					if (minTemp != null && maxTemp != null) {
						// -0.0 == 0.0 is true, so a negative zero is replaced by positive zero and
						// the text reads "0°" instead of "-0°".
						if (minTemp == 0.0) {
							minTemp = 0.0; // for -0.0 -> 0.0
						}
						if (maxTemp == 0.0) {
							maxTemp = 0.0; // for -0.0 -> 0.0
						}
						// Formats as "min° | max°" with no decimals in the default locale.
						// Example: 3.6 and 11.2 give "4° | 11°". When either value is missing, the
						// text is set to null and cleared.
						weatherTemps = String.format(Locale.getDefault(), "%.0f\u00B0 | %.0f\u00B0", minTemp, maxTemp);
					}

					mWeatherIcon.setImageDrawable(weatherIcon);
					mWeatherMinMax.setText(weatherTemps);
					weatherDrawn = true;
				}
			}
		}
		return weatherDrawn;
	}

	public PopupWindow getPopupWindow() {
		return mPopupWindow;
	}

	public int getTouchedJulianDay() {
		return mTouchedJulianDay;
	}

	public void setTouchedJulianDay(int touchedJulianDay) {
		mTouchedJulianDay = touchedJulianDay;
	}

	public void setFilteredYearViewYOffset(int yearViewYOffset) {
		this.mYearViewYOffset = yearViewYOffset;
	}

	public void setYearViewXOffset(int yearViewXOffset) {
		mYearViewXOffset = yearViewXOffset;
	}

	public PopupAdapter getPopupAdapter() {
		return mPopupAdapter;
	}

	/**
	 * Supplies the popup rows. It precomputes the time and title strings and the widest time
	 * string in setEventsList, so getView only binds them.
	 */
	public class PopupAdapter extends BaseAdapter {

		private String[] mTitles;
		private String[] mTimes;
		private List<BaseItem> mEventsList = new ArrayList<>();
		private float mTextSize;
		private TextView mTimeView;
		private Paint mTimeViewPaint;
		/**
		 * Pixel width of the widest time string in the current list; getView gives every time view
		 * this width plus padding, so titles line up.
		 */
		private int mTimeViewWidth;
		private float mTimeViewPadding = mRes.getDimension(R.dimen.day_popup_time_view_padding);
		/**
		 * The font-size setting is a percentage. Example: 120 gives a factor of 1.2, applied to
		 * the default title size in the constructor.
		 */
		private float mTextSizeFactor = Settings.UiFontsize.getFontMonthPopup(mActivity) / 100F;

		private int mColorPopupHeadline;
		private int mColorPopupEventTime;
		private int mIconColor;
		private int mColorDisabledEventTasks;

		private Drawable mDrawableTaskPostpone;
		private Drawable mDrawableTaskPostponeRed;
		private Drawable mDrawableMap;

		public PopupAdapter() {
			mTextSize = mTextSizeFactor * mRes.getDimension(R.dimen.day_popup_event_title_text_size);
			Typeface timeViewTypeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
			// This TextView is never shown; its Paint, set to the row text size and condensed
			// typeface, measures time strings in setEventsList.
			mTimeView = new TextView(mActivity);
			mTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			mTimeView.setTypeface(timeViewTypeface);
			mTimeViewPaint = mTimeView.getPaint();

			TypedValue typedValue = new TypedValue();
			// Icon colour: black or white on a custom popup colour, a fixed colour for theme value
			// 1, otherwise the theme's iconColor attribute. The map and postpone icons are tinted
			// with it.
			if (hasCustomColor) {
				mIconColor = ThemeUtil.computeTextColorOnColoredBgIsWhite(ThemeUtil.getMonthPopupColor(mActivity, Settings.Themecolor.getTheme(mActivity)))
						? Color.WHITE : Color.BLACK;
			} else {
				if (Settings.Themecolor.getTheme(mActivity) == 1) {
					mIconColor = ContextCompat.getColor(mActivity, R.color.icon_color);
				} else {
					mActivity.getTheme().resolveAttribute(R.attr.iconColor, typedValue, true);
					mIconColor = ContextCompat.getColor(mActivity, typedValue.resourceId);
				}
			}
			int checkboxColor = ContextCompat.getColor(mActivity, R.color.brand_red);

			mActivity.getTheme().resolveAttribute(R.attr.day_popup_headline_text, typedValue, true);
			mColorPopupHeadline = ContextCompat.getColor(mActivity, typedValue.resourceId);

			mActivity.getTheme().resolveAttribute(R.attr.day_popup_event_time, typedValue, true);
			mColorPopupEventTime = ContextCompat.getColor(mActivity, typedValue.resourceId);

			mActivity.getTheme().resolveAttribute(R.attr.disabled_events_tasks, typedValue, true);
			mColorDisabledEventTasks = ContextCompat.getColor(mActivity, typedValue.resourceId);

			mDrawableMap = ContextCompat.getDrawable(mActivity, R.drawable.ic_map_24dp);
			mDrawableMap = Util.colorizeDrawable(mDrawableMap, mIconColor);

			mDrawableTaskPostpone = ContextCompat.getDrawable(mActivity, mRightToLeftLayout ? R.drawable.ic_postpone_rtl_24dp : R.drawable.ic_postpone_24dp);
			mDrawableTaskPostpone = Util.colorizeDrawable(mDrawableTaskPostpone, mIconColor);

			// A second copy of the postpone icon tinted brand red, shown for overdue tasks.
			mDrawableTaskPostponeRed = ContextCompat.getDrawable(mActivity, mRightToLeftLayout ? R.drawable.ic_postpone_rtl_24dp : R.drawable.ic_postpone_24dp);
			mDrawableTaskPostponeRed = Util.colorizeDrawable(mDrawableTaskPostponeRed, checkboxColor);
		}

		@Override
		public Object getItem(int position) {
			return mEventsList != null ? mEventsList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getCount() {
			return mEventsList != null ? mEventsList.size() : 0;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.popup_row_layout, parent, false);
				holder = new ViewHolder();
				holder.eventEmoticon = (ImageView) convertView.findViewById(R.id.popup_row_event_emoticon);
				holder.rowEventColor = (ImageView) convertView.findViewById(R.id.popup_row_calendar_color);
				holder.rowEventTime = (TextView) convertView.findViewById(R.id.popup_row_event_time);
				holder.rowEventTitle = (TextView) convertView.findViewById(R.id.popup_row_event_title);
				if (mRightToLeftLayout) {
					holder.rowEventTitle.setTextDirection(View.TEXT_DIRECTION_RTL);
				}
				holder.taskCheckbox = (TaskCheckbox) convertView.findViewById(R.id.popup_row_event_checkbox);
				holder.taskPostpone = (ImageButton) convertView.findViewById(R.id.popup_row_event_postpone_task);
				holder.icon = (ImageView) convertView.findViewById(R.id.popup_row_icon);
				holder.badge = (QuickContactBadge) convertView.findViewById(R.id.popup_row_badge);
				holder.gap = convertView.findViewById(R.id.popup_row_gap);
				holder.mapIcon = (ImageButton) convertView.findViewById(R.id.popup_row_event_map);
				holder.contactBadge = (QuickContactBadge) convertView.findViewById(R.id.popup_row_event_badge);
				holder.contactBadgeLayout = (LinearLayout) convertView.findViewById(R.id.popup_row_event_badge_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final int pos = position;
			// The row handles its own click and long-click and forwards them to the outer handlers
			// with the bound position, passing the row's parent as the AdapterView.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onItemClick((AdapterView<?>) view.getParent(), view, pos, view.getId());
				}
			});
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
					return onItemLongClick((AdapterView<?>) view.getParent(), view, pos, view.getId());
				}
			});

			// Mode 2 lets titles wrap without limit and mode 1 allows two lines. Any other value
			// keeps the layout's line settings. The update methods use the same modes to add
			// height.
			if (Settings.Month.getMonthTitleInPopup(mActivity) == 2) {
				holder.rowEventTitle.setSingleLine(false);
			} else if (Settings.Month.getMonthTitleInPopup(mActivity) == 1){
				holder.rowEventTitle.setSingleLine(false);
				holder.rowEventTitle.setMaxLines(2);
			}

			holder.taskCheckbox.setPlainColor(mIconColor);
			holder.taskCheckbox.setOnCheckedChangeListener(null); //clear the listener left over from a recycled view

			// A position beyond the list, as can happen after a row was removed, gets a row with
			// no item data bound.
			if (position >= mEventsList.size()) {
				return convertView;
			}

			final BaseItem item = mEventsList.get(position);
			final boolean isTask = item instanceof Task;
			int color;

			// Completed tasks are struck through and dimmed; every other row has the
			// strike-through flag cleared, since a recycled row may still carry it.
			if (isTask && ((Task) item).isStatus()) {
				holder.rowEventTitle.setPaintFlags(holder.rowEventTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				if (hasCustomColor) {
					color = ThemeUtil.computeTextColorOnColoredBgIsWhite(ThemeUtil.getMonthPopupColor(mActivity, Settings.Themecolor.getTheme(mActivity)))
							? Color.GRAY : Color.DKGRAY;
					holder.rowEventTitle.setTextColor(color);
				} else {
					holder.rowEventTitle.setTextColor(mColorDisabledEventTasks);
				}
			} else {
				holder.rowEventTitle.setPaintFlags(holder.rowEventTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
				if (hasCustomColor) {
					color = ThemeUtil.computeTextColorOnColoredBgIsWhite(ThemeUtil.getMonthPopupColor(mActivity, Settings.Themecolor.getTheme(mActivity)))
							? Color.WHITE : Color.BLACK;
					holder.rowEventTitle.setTextColor(color);
				} else {
					holder.rowEventTitle.setTextColor(mColorPopupHeadline);
				}
			}
			// mTimes and mTitles are parallel to mEventsList and rebuilt together in
			// setEventsList, so the same position indexes all three.
			holder.rowEventTime.setText(mTimes[position]);

			int timeWidth = mTimeViewWidth + (int) mTimeViewPadding;
			holder.rowEventTime.setWidth(timeWidth);
			if (hasCustomColor) {
				color = ThemeUtil.computeTextColorOnColoredBgIsWhite(ThemeUtil.getMonthPopupColor(mActivity, Settings.Themecolor.getTheme(mActivity)))
						? Color.WHITE : Color.BLACK;
				holder.rowEventTime.setTextColor(color);
			}
			holder.rowEventTitle.setText(mTitles[position]);
			holder.rowEventColor.setBackgroundColor(item.getColor());

			if (isTask) {
				holder.icon.setVisibility(View.GONE);
				holder.badge.setVisibility(View.GONE);
				holder.gap.setVisibility(View.GONE);
				// The checked state is set while no listener is attached, so binding a row never
				// saves a task status. The new listener is attached only afterwards.
				holder.taskCheckbox.setChecked(((Task) item).isStatus());
				holder.taskCheckbox.setPriority(((Task) item).getPriority());
				holder.taskCheckbox.setVisibility(View.VISIBLE);
				holder.taskCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						((Task)(item)).saveStatus(mActivity, isChecked);
						// Saves the new state. The row is dropped when completed tasks are hidden
						// and the box was checked, or when overdue tasks show on today and the
						// touched day is not after today. setEventsList then rebuilds the strings
						// and headline and restarts contact loading, and the matching update
						// method resizes the popup.
						if ((Settings.Ui.getTasksHideCompleted(mActivity) && isChecked) || (Settings.Ui.getTasksShowOverdueToday(mActivity) && mTouchedJulianDay <= mJulianToday)) {
							mEventsList.remove(item);
							mPopupAdapter.setEventsList(mEventsList);
							if (mShownInYearView) {
								updatePopupWindowYearView();
							} else {
								updatePopupWindowMonthView();
							}
						}
					}
				});

				// The postpone button is hidden when the setting is off, the task is done, or the
				// task is not yet due: its end time is unset or in the future, and it ends after
				// today. Example: a task ending tomorrow stays hidden.
				if (!Settings.Month.getMonthShowPostponeIconInPopup(mActivity)
						|| ((Task) item).isStatus()
						|| ((item.getDtend() <= 0 || item.getDtend() >= mTodayInMillis) && (item.getEndDay() > mJulianToday))) {
					holder.taskPostpone.setVisibility(View.GONE);
				} else if(Settings.Tasks.getTasksPostponeTime(mActivity) == 0
						&& item.getEndDay() == mJulianToday) {
					// With a postpone time of 0, tasks ending today get no postpone button.
					holder.taskPostpone.setVisibility(View.GONE);
				} else {
					holder.taskPostpone.setVisibility(View.VISIBLE);
					// Red marks an overdue task: it ended before today, or it has a timed end
					// already in the past.
					if (item.getEndDay() < mJulianToday || (item.getDtend() < mTodayInMillis && !item.isAllDay())) {
						holder.taskPostpone.setImageDrawable(mDrawableTaskPostponeRed);
					} else {
						holder.taskPostpone.setImageDrawable(mDrawableTaskPostpone);
					}
					// Postponing moves the task by the configured time, then removes the row and
					// relayouts the popup the same way as completing it.
					holder.taskPostpone.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Util.postponeTask(mActivity, item, Settings.Tasks.getTasksPostponeTime(mActivity), false);
							mEventsList.remove(item);
							mPopupAdapter.setEventsList(mEventsList);
							if (mShownInYearView) {
								updatePopupWindowYearView();
							} else {
								updatePopupWindowMonthView();
							}
						}
					});
				}

				if (((Task) item).isExtraSubtask()) {
					holder.rowEventColor.setVisibility(View.INVISIBLE); //keep the space of the color bar but hide it
				} else {
					holder.rowEventColor.setVisibility(View.VISIBLE);
				}
				holder.rowEventTime.setVisibility(View.VISIBLE);

			} else if (item instanceof Birthday) {
				holder.gap.setVisibility(View.VISIBLE);
				holder.rowEventColor.setVisibility(View.VISIBLE);
				holder.rowEventTime.setVisibility(View.GONE);
				holder.taskPostpone.setVisibility(View.GONE);
				holder.taskCheckbox.setVisibility(View.GONE);

				// Birthday rows use a contact badge or a cake icon instead of the time column. The
				// gap's minimum width is the time column width minus that badge or icon width, so
				// birthday titles line up with the other titles.
				if (Settings.Ui.getBirthdaysShowBadges(mActivity)) {
					holder.icon.setVisibility(View.GONE);
					holder.badge.setVisibility(View.VISIBLE);
					BirthdayUtil.fillContactBadge(mActivity, holder.badge, (Birthday) item, -1, mContactPermissionGranted);
					holder.gap.setMinimumWidth(timeWidth - mRes.getDimensionPixelOffset(R.dimen.day_popup_calendar_color_height));
				} else {
					holder.icon.setVisibility(View.VISIBLE);
					holder.badge.setVisibility(View.GONE);

					Drawable birthdayIcon = ContextCompat.getDrawable(mActivity, R.drawable.ic_cake_18dp);
					if (birthdayIcon != null) {
						holder.icon.setImageDrawable(Util.colorizeDrawable(birthdayIcon, mColorPopupEventTime));
						holder.gap.setMinimumWidth(timeWidth - birthdayIcon.getIntrinsicWidth());
					}
				}
			} else { // normal event
				holder.icon.setVisibility(View.GONE);
				holder.badge.setVisibility(View.GONE);
				holder.gap.setVisibility(View.GONE);
				holder.taskPostpone.setVisibility(View.GONE);
				holder.taskCheckbox.setVisibility(View.GONE);
				holder.rowEventColor.setVisibility(View.VISIBLE);
				holder.rowEventTime.setVisibility(View.VISIBLE);
			}

			/*--- SET MAP & LINKED CONTACT ---*/
			if (Settings.Month.getMonthShowMapIconInPopup(mActivity)
					&& !TextUtils.isEmpty(item.getLocation())) {
				// The map button appears only when the setting is on and the item has a location.
				// A tap opens a maps intent or, when no app can handle it, shows a short hint
				// toast.
				holder.mapIcon.setVisibility(View.VISIBLE);
				holder.mapIcon.setImageDrawable(mDrawableMap);
				holder.mapIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent mapIntent = IntentUtil.getIntentMaps(item.getLocation());
						if (mapIntent.resolveActivity(mActivity.getPackageManager()) != null) {
							mActivity.startActivity(mapIntent);
						} else {
							String hint = mRes.getString(R.string.install_map_application_hint);
							Toast.makeText(mActivity, hint, Toast.LENGTH_SHORT).show();
						}
					}
				});
			} else {
				holder.mapIcon.setVisibility(View.GONE);
			}

			// The linked-contact badge is shown only when the setting is on, the item has a linked
			// contact, and the item is not a birthday, which already has its own badge.
			if (!mPrefShowLinkedContact
					|| item instanceof Birthday
					|| item.getLinkedContact() == null) {
				holder.contactBadgeLayout.setVisibility(View.GONE);
			} else {
				holder.contactBadgeLayout.setVisibility(View.VISIBLE);
				Rect badgeLayoutRect = new Rect();
				holder.contactBadgeLayout.getHitRect(badgeLayoutRect);
				// The hit rectangle is widened left, right and down by the touch addition and
				// starts at the row's top, so a touch near the small badge reaches it through the
				// row's TouchDelegate.
				badgeLayoutRect.set(
						badgeLayoutRect.left - mLinkedContacTouchAddition,
						0,
						badgeLayoutRect.right + mLinkedContacTouchAddition,
						badgeLayoutRect.bottom + mLinkedContacTouchAddition);
				TouchDelegate touchDelegate = new TouchDelegate(badgeLayoutRect, holder.contactBadgeLayout);
				convertView.setTouchDelegate(touchDelegate);
				// The badge is filled only once the background loader has cached this contact.
				// Until then it stays as bound, and a later notifyDataSetChanged from the loader
				// fills it.
				PopupLinkedContactUtil.LinkedContactUriHolder linkedContactUriHolder = mLinkedContactUriHolders.get(item.getLinkedContact().getContactId());
				if (linkedContactUriHolder != null) {
					PopupLinkedContactUtil.fillPopupContactBadge(mActivity, holder.contactBadge, mLinkedContactSize, linkedContactUriHolder);
				}
			}

			holder.rowEventTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			holder.rowEventTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

			// The emoticon is a drawable resource id, where 0 means none. Only events and tasks
			// carry one.
			int emoticon = 0;
			if (item instanceof Event) {
				emoticon = ((Event) item).getEmoticon();
			} else if (isTask) {
				emoticon = ((Task) item).getEmoticon();
			}

			if (mDrawEmoticon
					&& (item instanceof Event || item instanceof Task)
					&& emoticon != 0) {
				holder.eventEmoticon.setVisibility(View.VISIBLE);
				holder.eventEmoticon.setImageDrawable(ContextCompat.getDrawable(mActivity, emoticon));
			} else {
				holder.eventEmoticon.setVisibility(View.GONE);
			}

			return convertView;
		}

		/**
		 * Builds the time text for a row. DateTimeUtil fills a four-slot array, and this method
		 * picks the slots.
		 */
		private String getFullEventTime(BaseItem item) {
			boolean is24h = DateFormat.is24HourFormat(mActivity);
			boolean showEndTime = Settings.Month.getMonthShowEndTimeInPopup(mActivity);

			String[] dateInfo = new String[4];

			DateTimeUtil.getListItemTimes(dateInfo, item, mActivity, is24h, showEndTime, mTouchedYear, mJulianToday, false, 3);

			int startTimePos = 0;
			int endTimePos = 1;
			int GMTEndTimePos = 3;

			boolean isExtraSubtask = item instanceof Task && ((Task) item).isExtraSubtask();
			String eventTime;

			//dont display time for extra subtasks
			if (isExtraSubtask) {
				eventTime = "";
			} else {
				// Slot 3 is used when end times are shown, and for tasks moved to today or overdue
				// and not done. All-day items and multi-day duplicates join slots 0 and 1.
				// Everything else uses slot 3.
				if (showEndTime) {
					eventTime = dateInfo[GMTEndTimePos];
				} else if (item instanceof Task
						&& (((Task) item).isMovedToToday() || item.getStartDay() < mJulianToday && !((Task) item).isStatus())) {
					eventTime = dateInfo[GMTEndTimePos];
				} else {
					eventTime = item.isAllDay() || item.isMultiDayDuplicate() ? dateInfo[startTimePos] + dateInfo[endTimePos] : dateInfo[GMTEndTimePos];
				}
			}

			return eventTime;
		}

		/**
		 * Must run before either update method: it fills the strings, the widest time width and
		 * mWeatherDrawn, which sizing and placement read. Each call replaces the list with a
		 * freshly filtered one.
		 */
		public void setEventsList(List<BaseItem> eventsList) {
			// The width is reset so a shorter list can narrow the time column; the loop keeps the
			// widest measured string.
			mTimeViewWidth = 0;
			mEventsList = getSuitableEvents(eventsList);
			int eventCount = mEventsList.size();
			mTimes = new String[eventCount];
			mTitles = new String[eventCount];

			for (int i = 0; i < eventCount; i++) {
				mTimes[i] = getFullEventTime(mEventsList.get(i));
				mTitles[i] = mEventsList.get(i).getEventTitleOrNoTitle(mActivity);
				int timeViewCurrentWidth = (int) mTimeViewPaint.measureText(mTimes[i]);
				if (timeViewCurrentWidth > mTimeViewWidth) {
					mTimeViewWidth = timeViewCurrentWidth;
				}
			}

			// Headline with the item count in the plural form the locale needs, for example "1
			// event" against "3 events".
			mPopupHeadline.setText(mRes.getQuantityString(R.plurals.event_number, mEventsList.size(), mEventsList.size()));

			// Redrawn on each list change so weather passed to updateWeather since the last call
			// is shown.
			mWeatherDrawn = drawWeather();

			notifyDataSetChanged();

			// Cancels the previous loader, whose list may be stale, before starting one for the
			// new list. A cancelled AsyncTask does not deliver onPostExecute.
			if (mContactLoaderAsyncTask != null && !mContactLoaderAsyncTask.isCancelled()) {
				mContactLoaderAsyncTask.cancel(true);
			}
			// The loader runs on the thread pool executor, so it need not wait behind other
			// AsyncTasks.
			mContactLoaderAsyncTask = new ContactLoaderAsyncTask(mActivity, new ArrayList<>(mEventsList), mPrefShowLinkedContact, mContactPermissionGranted, mPopupAdapter, mLinkedContactUriHolders);
			mContactLoaderAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

		public List<BaseItem> getEventsList() {
			return mEventsList;
		}

		/**
		 * Cached child views of one popup row, stored as the row's tag so recycled rows skip
		 * findViewById.
		 */
		private class ViewHolder {
			private ImageView eventEmoticon;
			private View gap;
			private ImageView icon;
			private QuickContactBadge badge;
			private ImageView rowEventColor;
			private TextView rowEventTitle;
			private TextView rowEventTime;
			private TaskCheckbox taskCheckbox;
			private ImageButton taskPostpone;
			private ImageButton mapIcon;
			private LinearLayout contactBadgeLayout;
			private QuickContactBadge contactBadge;
		}
	}
}
