/*
 * Builds the RemoteViews for the single-day widget: a date header (weekday, day of month, month),
 * a row of action buttons and a list whose rows come from a separate service. createDayWidget
 * makes a helper and calls updateDayWidget with null properties. updateDayWidget first calls the
 * inherited initWidget, which sets mWidgetProperties and mViews; every later step reads those
 * fields. Outside preview mode it wires the list intents and pushes the views to the
 * AppWidgetManager. In preview mode it only builds and returns them.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.Locale;

public class WidgetProviderUtilDay extends WidgetProviderUtil {

	public WidgetProviderUtilDay (Context context, int appWidgetId, int appWidgetSize, boolean showPreviewVersion) {
		super(context, appWidgetId, appWidgetSize, showPreviewVersion);
	}

	public static void createDayWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, int appWidgetSize, boolean showsPreviewVersion, boolean refresh) {
		WidgetProviderUtilDay widgetProviderUtil = new WidgetProviderUtilDay(context, appWidgetId, appWidgetSize, showsPreviewVersion);
		widgetProviderUtil.updateDayWidget(appWidgetManager, null, refresh);
	}

	public RemoteViews updateDayWidget(AppWidgetManager appWidgetManager, WidgetProperties properties, boolean refresh) {
		initWidget(appWidgetManager, properties, R.layout.appwidget_layout_day);

		// initWidget can leave either field null; the views are then returned as they are, without
		// colours, text or an update.
		if (mWidgetProperties == null || mViews == null) return mViews;
		mViews.setInt(R.id.appwidget_layout_configure_frame, "setBackgroundColor", mWidgetProperties.getColorBackground());
		mViews.setInt(R.id.appwidget_layout_list, "setBackgroundColor", mWidgetProperties.getColorListBackground());
		mViews.setInt(R.id.appwidget_layout_day_month, "setTextColor", mWidgetProperties.getColorTextDate());
		mViews.setInt(R.id.appwidget_layout_day_day, "setTextColor", mWidgetProperties.getColorTextDate());
		mViews.setInt(R.id.appwidget_layout_day_weekday, "setTextColor", mWidgetProperties.getColorTextDate());
		mViews.setInt(R.id.appwidget_layout_divider_padding, "setBackgroundColor", mWidgetProperties.getColorDivider());

		// The widget's own locale supplies the weekday name, so its spelling and script follow the
		// device language.
		Calendar today = DateTimeUtil.setToMidnight(Calendar.getInstance());
		String weekday = today.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

		// The day is zero-padded to two characters, so 7 becomes "07". A right-to-left layout that
		// uses Eastern Arabic digits is the exception: its localized single digit stays unpadded.
		String day = mRightToLeftLayout ? Util.getLanguageSpecificDigit(today.get(Calendar.DAY_OF_MONTH)) :  String.valueOf(today.get(Calendar.DAY_OF_MONTH));
		if (day.length() == 1) {
			if (!mRightToLeftLayout || !Util.useEasternArabicDigits()) {
				day = "0" + day;
			}
		}
		String month = DateTimeUtil.formatMonth(mContext, today);

		mViews.setTextViewText(R.id.appwidget_layout_day_weekday, weekday);
		mViews.setTextViewText(R.id.appwidget_layout_day_day, day);
		mViews.setTextViewText(R.id.appwidget_layout_day_month, month);

		// When the date header is shown, it gets a click intent built from the configured start;
		// when it is hidden, the whole configure frame is removed.
		if (mWidgetProperties.isDateShow()) {
			initDateIntent(mWidgetProperties.getDateStarts(), 0, null);

			mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.VISIBLE);
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.GONE);
		}

		// Each button is 70% of the configured size; for example, a 40 px dimension gives 28 px
		// buttons.
		int buttonDimension = (int) (mContext.getResources().getDimension(R.dimen.appwidget_layout_day_config_size) * 0.7F);
		addButtonNewEventTask(buttonDimension, 0, false);
		addButtonNewTask(buttonDimension, 0, false);
		addButtonVoiceInput(buttonDimension, 0, false);
		addButtonConfiguration(buttonDimension);
		addButtonReload(buttonDimension);
		// The button bar is removed only when all four of these flags are off. Otherwise it is
		// shown and painted in the widget background colour.
		if (!mWidgetProperties.isShowEventTaskButton() && !mWidgetProperties.isShowTaskButton()
				&& !mWidgetProperties.isShowConfigurationButton() && !mWidgetProperties.isShowReloadButton()) {
			mViews.setViewVisibility(R.id.appwidget_layout_buttons, View.GONE);
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_buttons, View.VISIBLE);
			mViews.setInt(R.id.appwidget_layout_buttons, "setBackgroundColor", mWidgetProperties.getColorBackground());
		}

		// A preview has no live widget id to bind, so it skips the fill-in and list-service
		// intents as well as the pushed update.
		if (!mShowPreviewVersion) {
			initFillInIntent();
			initWidgetServiceIntent(0, 0, refresh);
		}
		initEmptyLayout();

		if (!mShowPreviewVersion) {
			mAppWidgetManager.updateAppWidget(mAppWidgetId, mViews);
		}
		// This runs in both modes, so the list view asks its service to reload rows each time the
		// widget is rebuilt.
		mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.appwidget_layout_list);

		return mViews;
	}

}
