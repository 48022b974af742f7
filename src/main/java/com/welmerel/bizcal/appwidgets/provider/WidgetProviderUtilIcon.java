/*
 * Renders the icon-style widget: an app-like icon bitmap with a large day number, a subdate line
 * and a subtitle, all built from today's date and today's loaded items. updateIconWidget first
 * checks whether the host gives the widget only one row, and picks a top or centred layout from
 * that. It scales text sizes, paddings and icon size by percentage settings and loads today's
 * items through loadData. It then finds the next timed item that has not ended, draws the icon
 * (optionally with rounded corners and a shadow) and fills the text views through setText.
 * mResources is assigned at the start of updateIconWidget and read by setText, so setText must
 * only run after that assignment. Preview mode skips the host-size check, the click intent and the
 * pushed update.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.ops.ItemLoaderHelper;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class WidgetProviderUtilIcon extends WidgetProviderUtil {

	private Resources mResources;


	public WidgetProviderUtilIcon (Context context, int appWidgetId, int appWidgetSize, boolean showPreviewVersion) {
		super(context, appWidgetId, appWidgetSize, showPreviewVersion);
	}

	public static void createIconWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, int appWidgetSize, boolean showsPreviewVersion) {
		WidgetProviderUtilIcon widgetProviderUtil = new WidgetProviderUtilIcon(context, appWidgetId, appWidgetSize, showsPreviewVersion);
		widgetProviderUtil.updateIconWidget(appWidgetManager, null);
	}

	public RemoteViews updateIconWidget(AppWidgetManager appWidgetManager, WidgetProperties properties) {
		// Layout id 0 is passed because mViews is replaced further down, once the one-row check
		// has chosen the top or centred layout.
		initWidget(appWidgetManager, properties, 0);
		mResources = mContext.getResources();
		float density = mResources.getDisplayMetrics().density;
		boolean isOneRowOnly = false;
		//detect whether the widget is too small for more than one row
		if (!mShowPreviewVersion) {
			// The host's options report minimum width and height in dp. With no bundle,
			// isOneRowOnly stays false and the centred layout is used.
			Bundle bundle = appWidgetManager.getAppWidgetOptions(mAppWidgetId);
			if (bundle != null) {
				int minWidth = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
				int minHeight = bundle.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
				// Worked case with a threshold of 100: the widget counts as one row only when
				// width < 150 and height < 100. So 140x90 is one row, while 160x90 is not.
				int widthHeight = mResources.getInteger(R.integer.appwidget_month_micro_view_onerow_max_height);
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				// The package of the current default home app is resolved here so the launcher
				// check below can match it.
				ResolveInfo resolveInfo = mContext.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
				String currentHomePackage = resolveInfo.activityInfo.packageName.toLowerCase(Locale.US);

				//larger one-row threshold for some Samsung devices and the Tesla Coil launcher
				if (("samsung".equals(Build.MANUFACTURER.toLowerCase(Locale.US)) && Build.DEVICE.contains("zero")) || currentHomePackage.contains("teslacoil")) {
					widthHeight = 100;
				}

				if (minWidth < widthHeight * 1.5F && minHeight < widthHeight) {
					isOneRowOnly = true;
				}
			}
		}



		if (mWidgetProperties != null) {
			// The top layout is used for a one-row widget or a preview. Show mode 2, which paints
			// a coloured background instead of an icon, always uses the centred layout.
			if ((isOneRowOnly || mShowPreviewVersion) && mWidgetProperties.getIconWidgetShows() != 2) {
				mViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_icon_top);
			} else {
				mViews = new RemoteViews(mContext.getPackageName(), R.layout.appwidget_layout_icon_center);
			}

			// Landscape-specific spacing is used only on screens with sw_dp of at least 600 in
			// landscape orientation.
			boolean showLandscape = mResources.getInteger(R.integer.sw_dp) >= 600 && mResources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

			// The settings are percentages, so 100 keeps the resource size unchanged. Worked case:
			// a text size of 150 gives 1.5, and a 48 px dimension at density 2 becomes 48 / 2 *
			// 1.5 = 36. Dividing by density converts pixels to the sp units that setTextSize
			// expects, while the paddings below stay in pixels for setViewPadding.
			float appIconSize = mWidgetProperties.getAppIconSize() / 100F;
			float iconSpaceTop = mWidgetProperties.getIconSpaceTop(showLandscape) / 100F;
			float iconSpaceText = mWidgetProperties.getIconSpaceText(showLandscape) / 100F;
			float subtitleSize = mWidgetProperties.getSubtitleSize() / 100F;
			float textSize = mWidgetProperties.getIconTextSize() / 100F;
			int textSizeDay = (int) (mResources.getDimension(R.dimen.appwidget_headline_icon_textsize_huge) / density * textSize);
			int textSizeMonth = (int) (mResources.getDimension(R.dimen.appwidget_headline_day_textsize_small) / density * textSize);
			int textSizeSubtitle = (int) (mResources.getDimension(R.dimen.appwidget_headline_day_textsize_medium) / density * subtitleSize);
			int paddingTopIcon = (int) (mResources.getDimension(R.dimen.appwidget_icon_padding) * iconSpaceTop);
			int paddingTextIcon = (int) (mResources.getDimension(R.dimen.appwidget_icon_padding) * iconSpaceText);

			Calendar today = Calendar.getInstance();
			int todayJulianDay = DateTimeUtil.getJulianDay(today);
			ArrayList<BaseItem> baseItems = new ArrayList<>();
			// The start and end are both today's Julian day, so only today's items are loaded.
			loadData(baseItems, todayJulianDay, todayJulianDay);

			Locale locale = Locale.getDefault();
			String dayFullNameStr = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, locale);
			String dayShortNameStr = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.SHORT, locale);
			String dayOfMonthStr = mRightToLeftLayout ? Util.getLanguageSpecificDigit(today.get(Calendar.DAY_OF_MONTH)) :  String.valueOf(today.get(Calendar.DAY_OF_MONTH));
			// A single digit gets a leading zero only when the zero setting is on. Right-to-left
			// layouts with Eastern Arabic digits are again left unpadded.
			if (dayOfMonthStr.length() == 1) {
				if (mWidgetProperties.isIconShowsZero()) {
					if (!mRightToLeftLayout || !Util.useEasternArabicDigits()) {
						dayOfMonthStr = "0" + dayOfMonthStr;
					}
				}
			}
			String dateMonthFullNameStr = today.getDisplayName(Calendar.MONTH, Calendar.LONG, locale);
			String dateMonthShortNameStr = today.getDisplayName(Calendar.MONTH, Calendar.SHORT, locale);
			String eventsTodayStr = mResources.getQuantityString(R.plurals.event_number, baseItems.size(), baseItems.size());
			// These "no event" texts stay in place whenever no timed, unfinished item is found
			// below, including when the list is empty.
			String nextEventsStr =  mResources.getString(R.string.ongoing_no_event);
			String nextEventsTitleStr =  mResources.getString(R.string.ongoing_no_event);
			String nextEventsTimeStr = mResources.getString(R.string.ongoing_no_event);
			String nextEventsTimeAndTitleStr = mResources.getString(R.string.ongoing_no_event);
			BaseItem baseItem = null;
			int position = -1;
			if (baseItems.size() > 0) {
				long now = today.getTimeInMillis();
				boolean found = false;
				// The loop takes the first item in list order that is not all-day and ends after
				// now; found stops the loop there. futureItemsSize counts from that index to the
				// end of the list. For example, 5 items with a match at index 2 gives 3, which
				// includes any later all-day items.
				for (int i = 0; i < baseItems.size() && !found; i++) {
					if (!baseItems.get(i).isAllDay() && baseItems.get(i).getEnd() > now) {
						nextEventsTitleStr = baseItems.get(i).getEventTitleOrNoTitle(mContext);
						baseItem = baseItems.get(i);
						position = i;
						found = true;

						int futureItemsSize = baseItems.size() - i;
						nextEventsStr = mResources.getQuantityString(R.plurals.event_number, futureItemsSize, futureItemsSize);

						// getListItemTimes fills a four-slot array; only slot 3 is used here, both
						// alone and in front of the title.
						String[] times = new String[4];
						DateTimeUtil.getListItemTimes(times, baseItems.get(i), mContext, DateFormat.is24HourFormat(mContext), false, today.get(Calendar.YEAR), todayJulianDay, false, 3);
						nextEventsTimeStr = times[3];
						nextEventsTimeAndTitleStr = nextEventsTimeStr + " " + nextEventsTitleStr;
					}
				}
			}

			Drawable drawable = null;
			// Show modes: 0 uses the blank launcher icon with the date texts on it; 1 uses the
			// full launcher icon without the date texts; 2 draws no icon and shows the date texts
			// over the configured background colour; 3 uses the next item's emoticon. Any other
			// value leaves drawable null, so the icon views are hidden further down.
			switch (mWidgetProperties.getIconWidgetShows()) {
				case 0:
					drawable = ContextCompat.getDrawable(mContext, R.mipmap.ic_launcher_blank);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_day, View.VISIBLE);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_month, View.VISIBLE);
					mViews.setInt(R.id.appwidget_layout_color_bg, "setBackgroundColor", Color.TRANSPARENT);
					break;
				case 1:
					drawable = ContextCompat.getDrawable(mContext, R.mipmap.ic_launcher);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_day, View.GONE);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_month, View.GONE);
					mViews.setInt(R.id.appwidget_layout_color_bg, "setBackgroundColor", Color.TRANSPARENT);
					break;
				case 2:
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_day, View.VISIBLE);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_month, View.VISIBLE);
					mViews.setInt(R.id.appwidget_layout_color_bg, "setBackgroundColor", mWidgetProperties.getColorBackground());
					break;
				case 3:
					// Position -1 means no upcoming timed item was found, and an emoticon of 0
					// means the item has none; both fall back to the launcher icon.
					if (position != -1) {
						int emoticon = 0;
						if (baseItems.get(position) instanceof Event) {
							emoticon = ((Event) baseItems.get(position)).getEmoticon();
						} else if (baseItems.get(position) instanceof Task) {
							emoticon = ((Task) baseItems.get(position)).getEmoticon();
						}
						if (emoticon != 0) {
							drawable = ContextCompat.getDrawable(mContext, emoticon);
						} else {
							drawable = ContextCompat.getDrawable(mContext, R.mipmap.ic_launcher);
						}
					} else  {
						drawable = ContextCompat.getDrawable(mContext, R.mipmap.ic_launcher);
					}
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_day, View.GONE);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_month, View.GONE);
					break;
			}
			mViews.setInt(R.id.appwidget_layout_icon_text_day, "setTextColor", mWidgetProperties.getColorIconDate());
			mViews.setInt(R.id.appwidget_layout_icon_text_month, "setTextColor", mWidgetProperties.getColorIconSubdate());
			mViews.setInt(R.id.appwidget_layout_icon_text_subtitle, "setTextColor", mWidgetProperties.getColorIconSubtitle());
			mViews.setInt(R.id.appwidget_layout_icon_text_subtitle_s8, "setTextColor", mWidgetProperties.getColorIconSubtitle());
			mViews.setInt(R.id.appwidget_layout_icon_text_subtitle_shadow, "setTextColor", mWidgetProperties.getColorIconSubtitle());
			mViews.setInt(R.id.appwidget_layout_icon_text_subtitle_shadow_s8, "setTextColor", mWidgetProperties.getColorIconSubtitle());
			mViews.setFloat(R.id.appwidget_layout_icon_text_day, "setTextSize", textSizeDay);
			mViews.setFloat(R.id.appwidget_layout_icon_text_month, "setTextSize", textSizeMonth);
			mViews.setFloat(R.id.appwidget_layout_icon_text_subtitle, "setTextSize", textSizeSubtitle);
			mViews.setFloat(R.id.appwidget_layout_icon_text_subtitle_s8, "setTextSize", textSizeSubtitle);
			mViews.setFloat(R.id.appwidget_layout_icon_text_subtitle_shadow, "setTextSize", textSizeSubtitle);
			mViews.setFloat(R.id.appwidget_layout_icon_text_subtitle_shadow_s8, "setTextSize", textSizeSubtitle);

			mViews.setViewPadding(R.id.appwidget_layout_icon_padding, 0, paddingTopIcon, 0, 0);
			mViews.setViewPadding(R.id.appwidget_layout_icon_padding_text, 0, 0, 0, paddingTextIcon);
			//icon
			if (drawable != null) {
				// The drawable is rasterized at its intrinsic size times the icon scale. For
				// example, 192x192 at a scale of 0.5 gives a 96x96 bitmap.
				int widthCalc =  (int) (drawable.getIntrinsicWidth() * appIconSize);
				int heightCalc =  (int) (drawable.getIntrinsicHeight() * appIconSize);
				drawable.setBounds( 0, 0, widthCalc, heightCalc);
				Bitmap bitmap = Bitmap.createBitmap(widthCalc, heightCalc, Bitmap.Config.ARGB_8888);
				if (bitmap != null) {
					Canvas canvas = new Canvas(bitmap);
					drawable.draw(canvas);

					// The corner radius is scaled by the same factor, so 20 at 0.5 gives 10. The
					// shader repaints the drawn bitmap into a new cutout bitmap as a rounded
					// rectangle inset 2 dp on each side, which leaves the margin and corners
					// transparent.
					float radiusCalc = mWidgetProperties.getAppIconCornerRounding();
					if (radiusCalc > 0) {
						radiusCalc = radiusCalc * appIconSize;

						float border = 2F;
						float radius = radiusCalc;
						border = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, border, mContext.getResources().getDisplayMetrics());
						final BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
						final Paint paint = new Paint();
						paint.setAntiAlias(true);
						paint.setShader(shader);
						RectF rectF = new RectF(border, border, widthCalc - border, heightCalc - border);

						Bitmap cutout = Bitmap.createBitmap(widthCalc, heightCalc, Bitmap.Config.ARGB_8888);
						if (cutout != null) {
							Canvas canvas1 = new Canvas(cutout);
							canvas1.drawRoundRect(rectF, radius, radius, paint);
							mViews.setImageViewBitmap(R.id.appwidget_layout_icon_icon, cutout);
						}
					} else {
						mViews.setImageViewBitmap(R.id.appwidget_layout_icon_icon, bitmap);
					}
				}
				mViews.setViewVisibility(R.id.appwidget_layout_icon_icon, View.VISIBLE);
				// The transparency percentage maps to an alpha of 0–255. For example, 80 gives
				// round(0.8 * 255) = 204.
				int transparency = Math.round(mWidgetProperties.getBackgroundTransparency() / 100F * 255F);
				mViews.setInt(R.id.appwidget_layout_icon_icon, "setImageAlpha", transparency);

				// The shadow uses its own intrinsic size times the same scale, so it lines up with
				// an icon of matching intrinsic size.
				if (mWidgetProperties.isIconShowShadowIcon()) {
					Drawable shadow = ContextCompat.getDrawable(mContext, R.mipmap.ic_launcher_shadow);
					widthCalc =  (int) (shadow.getIntrinsicWidth() * appIconSize);
					heightCalc =  (int) (shadow.getIntrinsicHeight() * appIconSize);
					shadow.setBounds( 0, 0, widthCalc, heightCalc);
					Bitmap shadowBmp = Bitmap.createBitmap(widthCalc, heightCalc, Bitmap.Config.ARGB_8888);
					if (shadowBmp != null) {
						Canvas shadowCanvas = new Canvas(shadowBmp);
						shadow.draw(shadowCanvas);
						mViews.setImageViewBitmap(R.id.appwidget_layout_icon_icon_shadow, shadowBmp);
						mViews.setViewVisibility(R.id.appwidget_layout_icon_icon_shadow, View.VISIBLE);
					}
				} else {
					mViews.setViewVisibility(R.id.appwidget_layout_icon_icon_shadow, View.GONE);
				}
			} else {
				mViews.setViewVisibility(R.id.appwidget_layout_icon_icon, View.GONE);
				mViews.setViewVisibility(R.id.appwidget_layout_icon_icon_shadow, View.GONE);
			}

			// The S8 high-resolution case uses its own pair of subtitle views. setText is told so,
			// and in mode 0 it blanks that view's text instead of hiding it.
			boolean s8HighResolution = WidgetProperties.isSamsungS8HighRes(mContext);

			mViews.setTextViewText(R.id.appwidget_layout_icon_text_day, dayOfMonthStr);
			setText(mWidgetProperties.getIconSubdateShows(), R.id.appwidget_layout_icon_text_month, dateMonthFullNameStr, dateMonthShortNameStr, dayFullNameStr, dayShortNameStr, eventsTodayStr, nextEventsStr, nextEventsTitleStr, nextEventsTimeStr, nextEventsTimeAndTitleStr, false);
			// A shadowed subtitle is used only when text shadows are on and the mode is not 2. In
			// each branch one view of the pair is shown and the other is hidden, so exactly one
			// subtitle view is visible.
			if (mWidgetProperties.isIconShowShadowText() && mWidgetProperties.getIconWidgetShows() != 2) {
				if (s8HighResolution) {
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_subtitle_s8, View.GONE);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_subtitle_shadow_s8, View.VISIBLE);
					setText(mWidgetProperties.getIconSubtitleShows(), R.id.appwidget_layout_icon_text_subtitle_shadow_s8, dateMonthFullNameStr, dateMonthShortNameStr, dayFullNameStr, dayShortNameStr, eventsTodayStr, nextEventsStr, nextEventsTitleStr, nextEventsTimeStr, nextEventsTimeAndTitleStr, true);
				} else {
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_subtitle, View.GONE);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_subtitle_shadow, View.VISIBLE);
					setText(mWidgetProperties.getIconSubtitleShows(), R.id.appwidget_layout_icon_text_subtitle_shadow, dateMonthFullNameStr, dateMonthShortNameStr, dayFullNameStr, dayShortNameStr, eventsTodayStr, nextEventsStr, nextEventsTitleStr, nextEventsTimeStr, nextEventsTimeAndTitleStr, false);
				}
			} else {
				if (s8HighResolution) {
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_subtitle_s8, View.VISIBLE);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_subtitle_shadow_s8, View.GONE);
					setText(mWidgetProperties.getIconSubtitleShows(), R.id.appwidget_layout_icon_text_subtitle_s8, dateMonthFullNameStr, dateMonthShortNameStr, dayFullNameStr, dayShortNameStr, eventsTodayStr, nextEventsStr, nextEventsTitleStr, nextEventsTimeStr, nextEventsTimeAndTitleStr, true);
				} else {
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_subtitle, View.VISIBLE);
					mViews.setViewVisibility(R.id.appwidget_layout_icon_text_subtitle_shadow, View.GONE);
					setText(mWidgetProperties.getIconSubtitleShows(), R.id.appwidget_layout_icon_text_subtitle, dateMonthFullNameStr, dateMonthShortNameStr, dayFullNameStr, dayShortNameStr, eventsTodayStr, nextEventsStr, nextEventsTitleStr, nextEventsTimeStr, nextEventsTimeAndTitleStr, false);
				}
			}

			if (!mShowPreviewVersion) {
				// The click intent receives the next upcoming item, or null when none was found.
				initDateIntent(mWidgetProperties.getDateStarts(), 0, baseItem);
			}

			if (!mShowPreviewVersion) {
				appWidgetManager.updateAppWidget(mAppWidgetId, mViews);
			}

		}

		return mViews;
	}

	private void loadData(ArrayList<BaseItem> items, int julianDayStart, int julianDayEnd) {
		// The calling identity is cleared so the loader's queries run as this app's process rather
		// than as the caller; it is restored at the end of the method.
		final long token = Binder.clearCallingIdentity();

		boolean hideDeclined = Settings.Ui.getHideDeclinedEvents(mContext);
		boolean showTasksOverdueToday = Settings.Ui.getTasksShowOverdueToday(mContext);
		String[] calendarsIndividual = null;
		String[] tasklistsIndividual = null;
		// A use-app value of 1 passes this widget's own calendar or task-list selection. A value
		// of 0 sets the matching init flag to false. Any other value passes null with the flag on.
		if (mWidgetProperties.getCalendarsUseApp() == 1) {
			calendarsIndividual = mWidgetProperties.getCalendarsIndividual();
		}
		if (mWidgetProperties.getTaskListsUseApp() == 1) {
			tasklistsIndividual = mWidgetProperties.getTaskListsIndividual();
		}
		boolean initGoogleEvents = mWidgetProperties.getCalendarsUseApp() != 0;
		boolean initGoogleTasks = mWidgetProperties.getTaskListsUseApp() != 0;

		ArrayList<BaseItem>[] results = ItemLoaderHelper.load(mContext, julianDayStart, julianDayEnd, null, hideDeclined, true, showTasksOverdueToday, calendarsIndividual, tasklistsIndividual, initGoogleEvents, initGoogleTasks, false, false, false);

		// Only the second result list is copied into items. A null or shorter result leaves items
		// empty, which shows as zero events.
		if(results != null && results.length > 1) {
			if(results[1] != null) {
				items.addAll(results[1]);
			}
		}

		Binder.restoreCallingIdentity(token);
	}

	/**
	 * Maps a show mode to the text of one view. Modes 2 and 3 use the short month or weekday name
	 * for the month view and the full name everywhere else. Mode 0 clears the text of S8 views but
	 * hides any other view. Values outside 0–8 leave the view unchanged.
	 */
	private void setText(int iconShows, int layoutResId, String dateMonthFullNameStr, String dateMonthShortNameStr, String dayFullNameStr, String dayShortNameStr, String eventsTodayStr, String nextEventsStr, String nextEventsTitleStr, String nextEventTimeStr, String nextEventTimeTitleStr, boolean isS8Resolution) {
		switch (iconShows) {
			case 0:
				if (isS8Resolution) {
					mViews.setTextViewText(layoutResId, "");
				} else {
					mViews.setViewVisibility(layoutResId, View.GONE);
				}
				break;
			case 1:
				mViews.setTextViewText(layoutResId, mResources.getString(R.string.app_name));
				break;
			case 2:
				mViews.setTextViewText(layoutResId, layoutResId == R.id.appwidget_layout_icon_text_month ? dateMonthShortNameStr : dateMonthFullNameStr);
				break;
			case 3:
				mViews.setTextViewText(layoutResId, layoutResId == R.id.appwidget_layout_icon_text_month ? dayShortNameStr : dayFullNameStr);
				break;
			case 4:
				mViews.setTextViewText(layoutResId, eventsTodayStr);
				break;
			case 5:
				mViews.setTextViewText(layoutResId, nextEventsStr);
				break;
			case 6:
				mViews.setTextViewText(layoutResId, nextEventsTitleStr);
				break;
			case 7:
				mViews.setTextViewText(layoutResId, nextEventTimeStr);
				break;
			case 8:
				mViews.setTextViewText(layoutResId, nextEventTimeTitleStr);
				break;
		}
	}

}
