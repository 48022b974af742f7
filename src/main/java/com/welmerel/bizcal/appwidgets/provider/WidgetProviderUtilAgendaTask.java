/*
 * Fills the agenda and task widget layout from the widget's stored properties: colors, a title
 * that is either a tasks label or today's date, an optional divider, a header that disappears when
 * it has nothing to show, and the header buttons. Outside the preview it also sets the row click
 * template and the list's service intent, then pushes the views to the widget manager. In every
 * case it finally asks the manager to reload the list data.
 */
package com.welmerel.bizcal.appwidgets.provider;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.dftsoft.fopz.app.R;

/**
 * Builds the agenda and the task widget: a header with today's date (agenda) or the tasks title
 * (task) and the buttons, over a list filled by the widget service.
 */
public class WidgetProviderUtilAgendaTask extends WidgetProviderUtil {

	public WidgetProviderUtilAgendaTask(Context context, int appWidgetId, int requestCode, boolean showPreviewVersion) {
		super(context, appWidgetId, requestCode, showPreviewVersion);
	}

	/**
	 * Builds and pushes one widget in a single call; the views returned by the update are dropped
	 * here.
	 */
	public static void createAgendaTaskWidget(AppWidgetManager appWidgetManager, Context context, int appWidgetId, int requestCode, boolean showPreviewVersion, boolean refresh) {
		WidgetProviderUtilAgendaTask widgetProviderUtil = new WidgetProviderUtilAgendaTask(context, appWidgetId, requestCode, showPreviewVersion);
		widgetProviderUtil.updateAgendaTaskWidget(appWidgetManager, null, refresh);
	}

	/**
	 * With refresh, the list adapter intent is made unique so that EMUI reloads the whole list.
	 */
	public RemoteViews updateAgendaTaskWidget(AppWidgetManager appWidgetManager, WidgetProperties properties, boolean refresh) {
		// The steps below read mWidgetProperties, mViews and mAppWidgetManager after this call,
		// and stop at once if either of the first two is missing.
		initWidget(appWidgetManager, properties, R.layout.appwidget_layout_agenda_task);

		// Without properties or views there is nothing to fill, so the caller gets the views as
		// they are, which may be null.
		if (mWidgetProperties == null || mViews == null) return mViews;

		mViews.setInt(R.id.appwidget_layout_configure_frame, "setBackgroundColor", mWidgetProperties.getColorBackground());
		mViews.setInt(R.id.appwidget_layout_list, "setBackgroundColor", mWidgetProperties.getColorListBackground());
		mViews.setInt(R.id.appwidget_layout_agenda_task_title, "setTextColor", mWidgetProperties.getColorTextDate());

		// Task widgets show a fixed title; every other type, agenda included, shows today's date
		// as weekday, day and month without the year, formatted for the device's locale.
		if (mWidgetProperties.getWidgetType() == WidgetType.TASK) {
			mViews.setTextViewText(R.id.appwidget_layout_agenda_task_title, mContext.getString(R.string.tasks));
		} else {
			mViews.setTextViewText(R.id.appwidget_layout_agenda_task_title, DateUtils.formatDateTime(mContext, System.currentTimeMillis(),
					DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
		}

		if (mWidgetProperties.getHeaderDivider()) {
			mViews.setViewVisibility(R.id.appwidget_layout_divider_padding, View.VISIBLE);
			mViews.setInt(R.id.appwidget_layout_divider_padding, "setBackgroundColor", mWidgetProperties.getColorDivider());
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_divider_padding, View.GONE);
		}

		// The header is left out when it would show neither the date nor a button
		if (!mWidgetProperties.isDateShow() && !mWidgetProperties.isShowEventTaskButton() && !mWidgetProperties.isShowTaskButton()
				&& !mWidgetProperties.isShowConfigurationButton() && !mWidgetProperties.isShowReloadButton()) {
			mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.GONE);
			// This check comes after the divider block on purpose: an empty header also hides the
			// divider, even when the divider setting is on.
			mViews.setViewVisibility(R.id.appwidget_layout_divider_padding, View.GONE);
		} else {
			mViews.setViewVisibility(R.id.appwidget_layout_configure_frame, View.VISIBLE);
		}

		if (mWidgetProperties.isDateShow()) {
			initDateIntent(mWidgetProperties.getDateStarts(), 0, null);
			mViews.setViewVisibility(R.id.appwidget_layout_date, View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE, so the hidden date still keeps its space in the header.
			mViews.setViewVisibility(R.id.appwidget_layout_date, View.INVISIBLE);
		}

		// The buttons are 70% of the day widget's config button size, truncated to whole pixels,
		// e.g. 40 px becomes 28.
		int buttonDimension = (int) (mContext.getResources().getDimension(R.dimen.appwidget_layout_day_config_size) * 0.7F);
		addButtonNewEventTask(buttonDimension, 0, false);
		addButtonNewTask(buttonDimension, 0, false);
		addButtonVoiceInput(buttonDimension, 0, false);
		addButtonConfiguration(buttonDimension);
		addButtonReload(buttonDimension);

		// The preview gets neither click nor service intents and is not pushed to the manager
		if (!mShowPreviewVersion) {
			initFillInIntent();
			initWidgetServiceIntent(0, 0, refresh);
		}
		initEmptyLayout();

		if (!mShowPreviewVersion) {
			mAppWidgetManager.updateAppWidget(mAppWidgetId, mViews);
		}
		// This sits outside the preview check, so it also runs for the preview, telling the
		// manager that the list rows must be loaded again.
		mAppWidgetManager.notifyAppWidgetViewDataChanged(mAppWidgetId, R.id.appwidget_layout_list);

		return mViews;
	}
}
