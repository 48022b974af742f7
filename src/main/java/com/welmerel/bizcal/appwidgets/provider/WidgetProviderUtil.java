package com.welmerel.bizcal.appwidgets.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.appwidgets.factory.WidgetService;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.languageparsing.LanguageParser;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.IntentUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

/**
 * Helper for building the RemoteViews of one widget id. Call initWidget first. The other methods
 * read the fields it sets and mostly return early when those are null. Each PendingIntent built
 * here increments mRequestCode.
 */
@SuppressWarnings("deprecation")
public class WidgetProviderUtil {

	/**
     * Context for widgets, set in the constructor
     */
	protected Context mContext;
	
	/**
     * Current appwidget id, set in the constructor
     */
	protected int mAppWidgetId;

    /**
     * Current properties of widget, set in {@code initWidget()}
     */
    protected WidgetProperties mWidgetProperties;
	
	/**
     * Current widget layout, set in {@code initWidget()}
     */
	protected RemoteViews mViews;

    /**
     * Current widget AppWidgetManager, set in {@code initWidget()}
     */
	AppWidgetManager mAppWidgetManager;

    /**
     * Current widget options, set in {@code initWidget()}
     */
	Bundle mWidgetOptions;
	
	/**
     * Current request code, incremented for every pending intent, set in the constructor
     */
	int mRequestCode;
	
	/**
     * Determines whether the preview version of the widget should be displayed or not, set in the constructor
     */
	boolean mShowPreviewVersion;

	/**
	 * Determines whether the right to left layout should be used or not
	 */
	boolean mRightToLeftLayout;

	/**
     * Constructor
     * Set {@code Context}, {@code appWidgetId}, request code and preview flag of the widget
     */
	public WidgetProviderUtil(Context context, int appWidgetId, int requestCode, boolean showPreviewVersion) {
		mContext = context;
		mAppWidgetId = appWidgetId;
		// Each PendingIntent increments the code before using it, so the first one uses
		// requestCode + 1.
		mRequestCode = requestCode;
		mShowPreviewVersion = showPreviewVersion;
		// The layout direction is read only once, here.
		mRightToLeftLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
	}
	
	/**
     * Create {@code RemoteViews}, {@code AppWidgetManager}, {@code AppWidgetOptions} and {@code WidgetProperties} for every widget
     * @param appWidgetManager {@code AppWidgetManager} of the widget
     * @param properties {@code WidgetProperties} of the widget
     * @param layout The layout id of the widget e.g. {@code R.layout}.appwidget, 0 keeps the current layout
     */
	void initWidget(AppWidgetManager appWidgetManager, WidgetProperties properties, @LayoutRes int layout) {
		// A layout of 0 keeps the existing mViews. On a new instance mViews therefore stays null,
		// and every method that checks it does nothing.
		if (layout != 0) {
            mViews = new RemoteViews(mContext.getPackageName(), layout);
        }
		mAppWidgetManager = appWidgetManager;
		mWidgetOptions = mAppWidgetManager.getAppWidgetOptions(mAppWidgetId);
        mWidgetProperties = properties;

        // Load the properties from the preferences if none were passed
        if(mWidgetProperties == null) {
            // Properties passed in take precedence over the stored preferences.
            mWidgetProperties = SettingsHelper.Widget.getWidgetPreferences(mContext, mAppWidgetId);
        }
	}
	
	/**
     * Adds the new appointment / task intent to the button
     * @param buttonSize Size of the image of the button
     * @param timeInMillis {@code timeInMillis} to preset for the button, tasks don't use this.
     * @param showProUtil Whether a click should show the pro version hint instead
     */
	@SuppressWarnings({"ConstantConditions", "ConstantConditions"})
	void addButtonNewEventTask(int buttonSize, long timeInMillis, boolean showProUtil) {
		if(mContext == null || mViews == null || mWidgetProperties == null) return;
		
		if(mWidgetProperties.isShowEventTaskButton()) {
            // Colorize the icon
			Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_add_18dp);
			Bitmap icon = Util.colorizeDrawable(drawable, mWidgetProperties.getColorButtons(), buttonSize, buttonSize);
			// If colorizing fails, the visibility stays as the layout sets it, but the click
			// intent is still attached below.
			if(icon != null) {
				mViews.setImageViewBitmap(R.id.appwidget_layout_button_add_event_task, icon);
				mViews.setViewVisibility(R.id.appwidget_layout_button_add_event_task, View.VISIBLE);
			}

            // Preview widgets get icons and visibility but no click actions.
            if(!mShowPreviewVersion) {
                if (showProUtil) {
                    callProUtilIntent(R.id.appwidget_layout_button_add_event_task);
                } else {
                    int type;

                    // 12399712: event, 34672342: task
                    switch (mWidgetProperties.getWidgetType()) {
                        // Only these calendar types create events. Every other type, including
                        // TASK, creates a task.
                        case DAY:
                        case WEEK:
                        case MONTH:
                        case AGENDA:
                        case DAYPRO:
                            type = 12399712;
                            break;
                        default:
                            type = 34672342;
                    }

                    Intent eventIntent = IntentUtil.getIntentEditViewAndCloseMain(mContext, type, null, timeInMillis, type == 34672342);
                    // Every PendingIntent gets a fresh request code. Two PendingIntents are the
                    // same when their intents match apart from extras and their request codes
                    // match. FLAG_UPDATE_CURRENT would then overwrite the earlier one's extras,
                    // such as the time or widget ids of another button.
                    PendingIntent eventTaskIntent = PendingIntent.getActivity(mContext, ++mRequestCode, eventIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mViews.setOnClickPendingIntent(R.id.appwidget_layout_button_add_event_task, eventTaskIntent);
                }
            }
		}
		else {
			mViews.setViewVisibility(R.id.appwidget_layout_button_add_event_task, View.GONE);
		}
	}

    /**
     * Adds the voice input intent to the button
     * @param buttonSize Size of the image of the button
     * @param timeInMillis {@code timeInMillis} to preset for the button, tasks don't use this.
     * @param showProUtil Whether a click should show the pro version hint instead
     */
    void addButtonVoiceInput(int buttonSize, long timeInMillis, boolean showProUtil) {
        if (mContext == null || mViews == null || mWidgetProperties == null)
            return;

        // The button is hidden unless the voice input language is supported, voice input is
        // available, and the setting is on.
        if (LanguageParser.isSupportedVoiceInputLanguage() && LanguageParser.isVoiceInputAvailable(mContext)
                && mWidgetProperties.isShowVoiceInputButton()) {
            // Colorize the icon
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_keyboard_voice_24dp);
            Bitmap icon = Util.colorizeDrawable(drawable, mWidgetProperties.getColorButtons(), buttonSize, buttonSize);
            if (icon != null) {
                mViews.setImageViewBitmap(R.id.appwidget_layout_button_add_voice_input, icon);
                mViews.setViewVisibility(R.id.appwidget_layout_button_add_voice_input, View.VISIBLE);
            }

            if(!mShowPreviewVersion) {
                if (showProUtil) {
                    callProUtilIntent(R.id.appwidget_layout_button_add_voice_input);
                } else {
                    int type;

                    // 12399712: event, 34672342: task
                    switch (mWidgetProperties.getWidgetType()) {
                        case DAY:
                        case WEEK:
                        case MONTH:
                        case AGENDA:
                        case DAYPRO:
                            type = 12399712;
                            break;
                        default:
                            type = 34672342;
                    }

                    Intent voiceIntent = IntentUtil.getIntentEditViewAndCloseMain(mContext, type, null, timeInMillis, type == 34672342);
                    // This is the same intent as the add button, plus the voice input dialog
                    // extra.
                    voiceIntent.putExtra("extra_show_voice_input_dialog", true);
                    PendingIntent voiceInputIntent = PendingIntent.getActivity(mContext, ++mRequestCode, voiceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mViews.setOnClickPendingIntent(R.id.appwidget_layout_button_add_voice_input, voiceInputIntent);
                }
            }
        }
        else {
            mViews.setViewVisibility(R.id.appwidget_layout_button_add_voice_input, View.GONE);
        }
    }
	
	/**
     * Adds the new task intent to the button
     * @param buttonSize Size of the image of the button
     * @param timeInMillis {@code timeInMillis} to preset for the button, tasks don't use this.
     * @param showProUtil Whether a click should show the pro version hint instead
     */
	@SuppressWarnings({"ConstantConditions", "ConstantConditions"})
	void addButtonNewTask(int buttonSize, long timeInMillis, boolean showProUtil) {
		if(mContext == null || mViews == null || mWidgetProperties == null) return;
		// The button is hidden on TASK widgets even when enabled, because the event/task button
		// there already creates tasks.
		if(mWidgetProperties.isShowTaskButton() && mWidgetProperties.getWidgetType() != WidgetType.TASK) {
			// Colorize the icon
			Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_checkedbox_18dp);
			Bitmap icon = Util.colorizeDrawable(drawable, mWidgetProperties.getColorButtons(), buttonSize, buttonSize);
			if(icon != null) {
				mViews.setImageViewBitmap(R.id.appwidget_layout_button_add_task, icon);
				mViews.setViewVisibility(R.id.appwidget_layout_button_add_task, View.VISIBLE);
			}

            if(!mShowPreviewVersion) {
                if (showProUtil) {
                    callProUtilIntent(R.id.appwidget_layout_button_add_task);
                } else {
                    Intent taskIntent = IntentUtil.getIntentEditViewAndCloseMain(mContext, 34672342, null, timeInMillis, false);
                    PendingIntent taskPendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, taskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    mViews.setOnClickPendingIntent(R.id.appwidget_layout_button_add_task, taskPendingIntent);
                }
            }
		}
		else {
			mViews.setViewVisibility(R.id.appwidget_layout_button_add_task, View.GONE);
		}
	}
	
	/**
     * Adds the configuration intent to the button
     * @param buttonSize Size of the image of the button
     */
	@SuppressWarnings({"ConstantConditions", "ConstantConditions"})
	void addButtonConfiguration(int buttonSize) {
		if(mContext == null || mViews == null || mWidgetProperties == null) return;
		if(mWidgetProperties.isShowConfigurationButton()) {
			// Colorize the icon
			Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_settings_18dp);
			Bitmap icon = Util.colorizeDrawable(drawable, mWidgetProperties.getColorButtons(), buttonSize, buttonSize);
			if(icon != null) {
				mViews.setImageViewBitmap(R.id.appwidget_layout_button_configure, icon);
				mViews.setViewVisibility(R.id.appwidget_layout_button_configure, View.VISIBLE);
			}

            if(!mShowPreviewVersion) {
                // Configuration intent
                Intent configurationIntent = IntentUtil.getIntentWidgetConfig(mContext, mAppWidgetId);
                PendingIntent configureIntent = PendingIntent.getActivity(mContext, ++mRequestCode, configurationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mViews.setOnClickPendingIntent(R.id.appwidget_layout_button_configure, configureIntent);
            }
		}
		else {
			mViews.setViewVisibility(R.id.appwidget_layout_button_configure, View.GONE);
		}
	}

    /**
     * Sets a broadcast to {@code WidgetProvider} on the view that shows the pro version hint
     */
	void callProUtilIntent(int viewId) {
		// This method has no null checks of its own, so callers must have checked mContext and
		// mViews. The click sends a broadcast to WidgetProvider instead of opening an activity.
		Intent intent = new Intent(mContext, WidgetProvider.class);
		intent.setAction("appwidget.factory.intent.action.show.pro.util");
	    PendingIntent reloadIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    mViews.setOnClickPendingIntent(viewId, reloadIntent);
	}
	
	/**
     * Adds the reload intent to the button
     * @param buttonSize Size of the image of the button
     */
	@SuppressWarnings({"ConstantConditions", "ConstantConditions"})
	void addButtonReload(int buttonSize) {
		if(mContext == null || mViews == null || mWidgetProperties == null) return;
		if(mWidgetProperties.isShowReloadButton()) {
			// Colorize the icon
			Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.ic_refresh_18dp);
			Bitmap icon = Util.colorizeDrawable(drawable, mWidgetProperties.getColorButtons(), buttonSize, buttonSize);
			if(icon != null) {
				mViews.setImageViewBitmap(R.id.appwidget_layout_button_reload, icon);
				mViews.setViewVisibility(R.id.appwidget_layout_button_reload, View.VISIBLE);
			}

            if(!mShowPreviewVersion) {
                // Add reload intent
                Intent intent = new Intent(mContext, WidgetProvider.class);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                // The ids go under this key as an int array. The service intent uses the same key
                // with a single int.
                intent.putExtra("appwidget.intent.update.appwidget.ids", new int[] { mAppWidgetId });

                // List types request a full list refresh. Grid types add the delete-refresh and
                // loading-version flags, plus the list refresh when isDayproShowTasks is set.
                // Types not listed send a plain update.
                switch (mWidgetProperties.getWidgetType()) {
                    case AGENDA:  // List based widgets
                    case DAY:
                    case TASK:
                        intent.putExtra("appwidget.intent.update.appwidget.full.listview.refresh", true);
                        break;
                    case MONTH:   // Grid based widgets
                    case WEEK:
                    case DAYPRO:
                        intent.putExtra("appwidget.factory.intent.extra.widget.delete.refresh.shared.preferences", true);
                        if(mWidgetProperties.isDayproShowTasks()) {
                            intent.putExtra("appwidget.intent.update.appwidget.full.listview.refresh", true);
                        }
                        intent.putExtra("appwidget.intent.update.appwidget.show.loading.version", true);
                        break;
                    default:
                        break;
                    }

                PendingIntent reloadIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                mViews.setOnClickPendingIntent(R.id.appwidget_layout_button_reload, reloadIntent);
            }
		}
		else {
			mViews.setViewVisibility(R.id.appwidget_layout_button_reload, View.GONE);
		}
	}
	
	/**
     * Adds the next and prev buttons to the widget
     * @param buttonSize Size of the image of the button
     * @param startDateTimeInMillis The {@code timeInMillis} of the startDate that is currently shown in the widget
     * @param scrollAmount The scrollAmount after clicking the next button
     */	
	@SuppressWarnings({"ConstantConditions", "ConstantConditions"})
	void addButtonsMonthPrevNext(int buttonSize, long startDateTimeInMillis, float scrollAmount) {
		if(mContext == null || mViews == null || mWidgetProperties == null) return;
		// Only the value 1 shows the buttons. Any other value hides both.
		if(mWidgetProperties.getShowPrevNextList() == 1) {
			// Colorize the icon (prev)
			Drawable drawable_prev = ContextCompat.getDrawable(mContext, R.drawable.ic_chevron_left_24dp);
			Bitmap icon_prev = Util.colorizeDrawable(drawable_prev, mWidgetProperties.getColorButtons(), buttonSize, buttonSize);
			if(icon_prev != null) {
				mViews.setImageViewBitmap(R.id.appwidget_layout_button_prev, icon_prev);
			}
			// Colorize the icon (next)
			Drawable drawable_next = ContextCompat.getDrawable(mContext, R.drawable.ic_chevron_right_24dp);
			Bitmap icon_next = Util.colorizeDrawable(drawable_next, mWidgetProperties.getColorButtons(), buttonSize, buttonSize);
			if(icon_next != null) {
				mViews.setImageViewBitmap(R.id.appwidget_layout_button_next, icon_next);
			}
			// Unlike the other buttons, both are made visible even if colorizing fails.
			mViews.setViewVisibility(R.id.appwidget_layout_button_prev, View.VISIBLE);
			mViews.setViewVisibility(R.id.appwidget_layout_button_next, View.VISIBLE);
			
			// Add next / prev intent
            if(!mShowPreviewVersion) {
                // Both intents carry the same timestamp and scroll amount. Only the action tells
                // the receiver which way to move.
                callIntentPrevNextMonth(R.id.appwidget_layout_button_prev, "appwidget.factory.intent.action.month.show.previous", startDateTimeInMillis, scrollAmount);
                callIntentPrevNextMonth(R.id.appwidget_layout_button_next, "appwidget.factory.intent.action.month.show.next", startDateTimeInMillis, scrollAmount);
            }
		}
		else {
			mViews.setViewVisibility(R.id.appwidget_layout_button_prev, View.GONE);
			mViews.setViewVisibility(R.id.appwidget_layout_button_next, View.GONE);
		}
	}
	
	/**
     * Processes the actual intent to the button
     * @param intentId Id of the button, {@code R.id}
     * @param intentAction The Action to call
     * @param startDateTimeInMillis The {@code timeInMillis} of the startDate that is currently shown in the widget
     * @param scrollAmount The scrollAmount after clicking the next button
     */
	private void callIntentPrevNextMonth(int intentId, String intentAction, long startDateTimeInMillis, float scrollAmount) {
		Intent intent = new Intent(mContext, WidgetProvider.class);
		intent.setAction(intentAction);
		intent.putExtra("appwidget.intent.update.appwidget.ids", new int[] { mAppWidgetId });
		intent.putExtra("appwidget.factory.intent.extra.timestamp", startDateTimeInMillis);
		intent.putExtra("appwidget.factory.intent.extra.scroll.amount", scrollAmount);
		PendingIntent nextPrevIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mViews.setOnClickPendingIntent(intentId, nextPrevIntent);
	}
	
	/**
     * Sets the click intent of the date view
     * @param type The type of the view / action to open
     * @param startDate The starting time to focus in the intent, 0: current date
     * @param baseItem The {@code BaseItem} object to get intent from
     */
	@SuppressWarnings({"ConstantConditions", "ConstantConditions"})
    void initDateIntent(int type, long startDate, BaseItem baseItem) {
		// Preview widgets, or a missing context or layout, get no click action on the date view.
		if(mShowPreviewVersion || mContext == null || mViews == null) return;
		Intent intent = null;
		Intent intentWidget = null;
		PendingIntent pendingIntent = null;
		// Types not listed here leave any earlier click action on the date view in place.
		switch(type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 6:
			case 42:
				intent = IntentUtil.getIntentAppView(type, startDate);
				break;
			case 7:
				intent = IntentUtil.getIntentEditViewAndCloseMain(mContext, 12399712, null, startDate, mWidgetProperties.getWidgetType() == WidgetType.TASK);
				break;
			case 8:
				intent = IntentUtil.getIntentEditViewAndCloseMain(mContext, 34672342, null, startDate, mWidgetProperties.getWidgetType() == WidgetType.TASK);
				break;
			case 45:
				if(baseItem != null) {
					// The detail view gets a span from 24 hours before now to 24 hours after. At
					// 10:00 that is yesterday 10:00 to tomorrow 10:00. A null item attaches
					// nothing.
					Calendar calendarStart = Calendar.getInstance();
					calendarStart.add(Calendar.HOUR_OF_DAY, -24);
					long spanStart = calendarStart.getTimeInMillis();
					calendarStart.add(Calendar.HOUR_OF_DAY, 48);
					long spanEnd = calendarStart.getTimeInMillis();
					// An item that is neither an Event nor a Task passes view type 0.
					int viewType = 0;
					if(baseItem instanceof Event) {
						viewType = 12399712;
					}
					else if(baseItem instanceof Task) {
						viewType = 34672342;
					}
					intent = IntentUtil.getIntentDetailView(viewType, baseItem.getItemId(), spanStart, spanEnd);
				}
				break;
			case 41:
				intentWidget = new Intent(mContext, WidgetProvider.class);
				intentWidget.setAction("appwidget.factory.intent.action.month.reset");
				intentWidget.putExtra("appwidget.intent.update.appwidget.ids", new int[] { mAppWidgetId });
				break;
			case 43:
				intentWidget = new Intent(mContext, WidgetProvider.class);
				intentWidget.setAction("appwidget.factory.intent.action.week.reset");
				intentWidget.putExtra("appwidget.intent.update.appwidget.ids", new int[] { mAppWidgetId });
				break;
			case 44:
				intentWidget = new Intent(mContext, WidgetProvider.class);
				intentWidget.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
				intentWidget.putExtra("appwidget.intent.update.appwidget.ids", new int[] { mAppWidgetId });
				intentWidget.putExtra("appwidget.factory.intent.extra.widget.delete.refresh.shared.preferences", true);
				break;
			case 40:
				intent = IntentUtil.getIntentWidgetConfig(mContext, mAppWidgetId);
				break;
			default:
		}
		
		// Add intent to view
		if(intent != null) {
			// Activity intents take precedence. The switch sets at most one of the two intents.
			pendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		}
		else if(intentWidget != null) {
			pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intentWidget, PendingIntent.FLAG_UPDATE_CURRENT);
		}
        if(pendingIntent != null) {
            mViews.setOnClickPendingIntent(R.id.appwidget_layout_date, pendingIntent);
        }
	}
	
	/**
     * Initiates the empty layout
     */
	@SuppressWarnings({"ConstantConditions", "ConstantConditions"})
	protected void initEmptyLayout() {

		if(mContext == null || mViews == null || mWidgetProperties == null) return;

		mViews.setInt(R.id.appwidget_layout_empty, "setBackgroundColor", mWidgetProperties.getColorListBackground());
		mViews.setInt(R.id.appwidget_layout_text_empty, "setTextColor", mWidgetProperties.getColorTextTitle());

		if (mWidgetProperties.getWidgetType() == WidgetType.TASK) {
			mViews.setTextViewText(R.id.appwidget_layout_text_empty, mContext.getString(R.string.widget_no_tasks));
		} else {
			mViews.setTextViewText(R.id.appwidget_layout_text_empty, mContext.getString(R.string.widget_no_events));
		}
		
		// The list shows this view whenever its adapter has no items.
		mViews.setEmptyView(R.id.appwidget_layout_list, R.id.appwidget_layout_empty);

		int t = -1;

		if (mWidgetProperties.getWidgetType() == WidgetType.TASK) {
			t = 6;
		}
		
		Intent intentEmpty = IntentUtil.getIntentAppView(t, 0);
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, ++mRequestCode, intentEmpty, PendingIntent.FLAG_UPDATE_CURRENT);
		mViews.setOnClickPendingIntent(R.id.appwidget_layout_text_empty, pendingIntent);
	}
	
	/**
     * Sets the pending intent template for the list items
     */
	void initFillInIntent() {
		if(mContext == null || mViews == null) return;
		// The template intent MUST have an intent action
		Intent intent = new Intent(mContext, WidgetProvider.class);
	    intent.setAction("appwidget.factory.intent.action.list.item");
	    // List items only supply fill-in intents, which are merged into this single broadcast
	    // template.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ++mRequestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    mViews.setPendingIntentTemplate(R.id.appwidget_layout_list, pendingIntent);
	}

	/**
	 * Initiates the {@code WidgetService} using a {@code RemoteViews} {@code Intent}
	 * @param currentJulianDay {@code julianDay} that should be passed to the widget
	 * @param now {@code timeInMillis} that should be passed to the widget
	 * @param emuiWorkaround Whether the EMUI workaround should be applied
	 */
	void initWidgetServiceIntent(int currentJulianDay, long now, boolean emuiWorkaround) {
		// Without initWidget having run, nothing is set and the list gets no adapter.
		if(mContext == null || mViews == null || mWidgetProperties == null || mAppWidgetManager == null) return;

		// Set up the intent that starts the WidgetService, which will
		// provide the views for this collection.
		Intent intent = new Intent(mContext, WidgetService.class);
		// Set AppWidgetIds
		intent.putExtra("appwidget.intent.update.appwidget.ids", mAppWidgetId);
		intent.putExtra("appwidget.factory.key.widgettype.index", mWidgetProperties.getWidgetType().ordinal()); // Ordinal of the widget type
		// Values of 0 or less are not passed at all, so the service sees the extra as absent.
		if(currentJulianDay > 0) {
			intent.putExtra("appwidget.factory.intent.julian.today", currentJulianDay);
		}
		if(now > 0) {
			intent.putExtra("appwidget.factory.intent.now.milliseconds", now);
		}

		// The nonce has to be added before the data URI is built below, otherwise it would not
		// make the intent unique.
		if (emuiWorkaround) {
			executeHuaweiWorkaround(intent);
		}

		// Add the extras to the data for unique mapping
		intent.setData(Uri.parse(
			intent.toUri(Intent.URI_INTENT_SCHEME)
		));
		// The intent data now encodes the widget id, the type and any nonce. Intents that differ
		// only in extras would compare equal, and the widgets would then share one adapter factory
		// from the service.
		mViews.setRemoteAdapter(R.id.appwidget_layout_list, intent);
	}

	/**
	 * This only acts when the ROM check passes and the API level is 24 or higher. Otherwise the
	 * intent is unchanged and the pending full list refresh stays stored. The nonce is a random
	 * int, so two calls almost always produce different intents.
	 */
	private void executeHuaweiWorkaround(Intent intent) {
		// EMUI workaround (API 24+): make the remote adapter intent unique so that the list gets fully reloaded
		if(EventUtil.deviceHasEmuiRom() && Build.VERSION.SDK_INT >= 24) {

			// Clear the pending full list refresh of this widget
			SettingsHelper.Widget.removeWidgetFullListRefresh(mContext, mAppWidgetId);

			// Use a nonce so that we don't get same instance of remote adapter in Android's RemoteViewsService
			intent.putExtra("nonce", new Random().nextInt());
		}
	}
	
	/**
     * Get the dimensions for the widget
     * @param res {@code getResources()} for the calling context
     * @param scale {@code getDisplayMetrics().density} for this device
     * @param gridLayout Set true if it is a grid layout
     * @return {@code Point} object containing the minWidth {@code int} as x and the minHeight {@code int} as y value
     */
	Point getWidgetDimensions(Resources res, float scale, boolean gridLayout) {
		// The preview path needs the context to resolve the theme. Without a context, or outside
		// the preview, the size is guessed from the widget options. Only the preview path uses
		// gridLayout, and only the guessing path uses scale.
		if(mShowPreviewVersion && mContext != null) {
            float cellSize = res.getDimension(R.dimen.appwidget_preview_size);
            float padding = res.getDimension(R.dimen.appwidget_preview_padding);
			DisplayMetrics metrics = res.getDisplayMetrics();
			TypedValue typedValue = new TypedValue();
			int actionBarHeight = 0;
			// The action bar height stays 0 if the theme does not define the attribute.
			if(mContext.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
				actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, metrics);
			}
			int statusBarHeight = 0;
			// getIdentifier returns 0 when the platform dimension is not found, and the status bar
			// height then stays 0.
			int resourceId = res.getIdentifier("status_bar_height", "dimen", "android");
			if (resourceId > 0) {
				statusBarHeight = res.getDimensionPixelSize(resourceId);
			}
			int minWidthPass, minHeightPass;
			// In portrait, grid previews span the screen width but only one preview cell in
			// height. In landscape the roles swap, and the height is what remains below the status
			// bar and action bar.
			if(gridLayout) {
				if(res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					minWidthPass = (int) (metrics.widthPixels - padding * 2);
					minHeightPass = (int) (cellSize - padding * 2);
				}
				else {
					minWidthPass = (int) (cellSize - padding * 2);
					minHeightPass = (int) ((metrics.heightPixels - statusBarHeight - actionBarHeight) - padding * 2);
				}
			}
			else {
				minWidthPass = (int) (metrics.widthPixels - padding * 2);
				// List previews subtract the action bar height twice.
				minHeightPass = (int) ((metrics.heightPixels - statusBarHeight - (actionBarHeight * 2)) - padding * 2);
			}
			return new Point(minWidthPass, minHeightPass);
		}
		return guessWidgetDimensions(res, scale);
	}
	
	/**
     * Guess the dimensions for the widget from the widget options, falling back to default sizes
     * @param res {@code getResources()} for the calling context
     * @param scale {@code getDisplayMetrics().density} for this device
     * @return {@code Point} object containing the minWidth {@code int} as x and the minHeight {@code int} as y value
     */
	private Point guessWidgetDimensions(Resources res, float scale) {
		// Start from fixed dp defaults scaled to pixels, then prefer the size from the widget
		// options when both values are nonzero. Example at density 2.0 on a screen smaller than
		// xlarge: 320 × 400 dp becomes 640 × 800 px, and in landscape 848 × 592 px.
		int minWidthPass, minHeightPass;
		
		if (res.getConfiguration().isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_XLARGE)) {
			minWidthPass = (int) (392 * scale + 0.5f);
			minHeightPass = (int) (572 * scale + 0.5f);
		} else {
			minWidthPass = (int) (320 * scale + 0.5f);
			minHeightPass = (int) (400 * scale + 0.5f);
		}
		
		// Multiply minWidth/minHeight by a factor in landscape
		if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			minWidthPass = (int) (minWidthPass * 1.325f + 0.5f);
			minHeightPass = (int) (minHeightPass * 0.74f + 0.5f);
		}
		
		int widthPass = 0;
		int heightPass = 0;
		if(mWidgetOptions != null) {
			int widthDp;
			int heightDp;
			// Bundle.getInt returns 0 for a missing key. A widget without reported options
			// therefore ends with a size of 0, and the defaults are kept.
			int minWidthDp = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
			int minHeightDp = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
			int maxWidthDp = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
			int maxHeightDp = mWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
			DisplayMetrics metrics = res.getDisplayMetrics();
	
			int heightPixels = metrics.heightPixels;
			int widthPixels = metrics.widthPixels;
			// Portrait uses the minimum width and maximum height. Landscape uses the maximum width
			// and minimum height.
			if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				widthDp = minWidthDp;
				heightDp = maxHeightDp;
			} else {
				widthDp = maxWidthDp;
				heightDp = minHeightDp;
			}
			// Convert dp to px
			widthPass = Math.round(widthDp * scale);
			heightPass = Math.round(heightDp * scale);
			
			// The device-specific adjustments apply only when both scaled values are positive.
			if (widthPass > 0 && heightPass > 0) {
				// Sony devices: use the unscaled values if the scaled ones exceed the display
				if (Build.MANUFACTURER.contains("Sony") && (widthPass > widthPixels || heightPass > heightPixels)) {
					// On the matching manufacturer, the dp values are used directly as pixels when
					// the scaled size exceeds the display. The clamp below still applies.
					widthPass = widthDp;
					heightPass = heightDp;
				}
				// Samsung device specific offsets
				else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung") && (Build.DEVICE.contains("t03g") || Build.DEVICE.contains("t0lte") )) {
					// These fixed pixel offsets depend on the device code. The clamp below caps
					// the result at the display size.
					widthPass += 32;
					heightPass += 32;
				}
				else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung") && Build.DEVICE.contains("p4note")) {
					widthPass += 24;
					heightPass += 24;
				}
				else if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung") && Build.DEVICE.contains("jfve")) {
					widthPass += 48;
					heightPass += 48;
				}
			}
	
			// The result is clamped to the display in pixels. A value of 0 stays 0 here and leads
			// to the defaults below.
			if (widthPass > widthPixels) {
				widthPass = widthPixels;
			}
			if (heightPass > heightPixels) {
				heightPass = heightPixels;
			}
		}
		// Use the default values if no valid dimensions are available
		if (widthPass != 0 && heightPass != 0) {
			// The reported size is used only when both values are nonzero, so the result is never
			// a mix of reported and default values.
			minWidthPass = widthPass;
			minHeightPass = heightPass;
		}
		return new Point(minWidthPass, minHeightPass);
	}
	
	/**
     * Get the cellPadding to add around the panels in calendar views
     * @param res {@code getResources()} for the calling context
     * @return the {@code int} result
     */
	int getCellPadding(Resources res) {	
		// getDimension returns pixels as a float, and the cast truncates, so 5.75 becomes 5.
		return (int) res.getDimension(R.dimen.appwidget_cell_padding);
	}
	
	/**
     * @return Array with the start and end y coordinates of every row and the start and end x coordinates of every column:
     * {{{start y, end y}, ...}, {{start x, end x}, ...}}
     * @param cellPadding The cellPadding around the panels
     * @param widthMin The minimum width of the widget
     * @param heightMin The minimum height of the widget
     * @param panelCountY The number of rows
     * @param panelCountX The number of columns
     */
	float[][][] getGridCellDimensions(int cellPadding, int widthMin, int heightMin, int panelCountY, int panelCountX) {
		// Subtract the padding from the widget width/height
		int widgetWidth = widthMin, widgetHeight = heightMin;		
		// Both panel counts must be at least 1, because the integer divisions below throw
		// ArithmeticException on zero. Only the gaps between panels are subtracted, not the outer
		// edges, so the first panel starts at 0 and the last ends at the full size. Example: width
		// 101, padding 2 and 3 columns leave 97 usable pixels, which gives panels of 32 and 1
		// leftover pixel.
		widgetWidth = widgetWidth - (panelCountX - 1) * cellPadding;
		widgetHeight = widgetHeight - (panelCountY - 1) * cellPadding;
		
		// Get panel dimensions based on width/height relative to padding
		int panelWidth = widgetWidth / panelCountX;
		int panelHeight = widgetHeight / panelCountY;
		
		// Get remaining fractions
		int fractionRemainingWidth = widgetWidth - panelWidth * panelCountX;
		// If the padding is larger than the widget, the usable size is negative. Java division
		// truncates toward zero, so the remainder is negative too, and the ">= 0" checks below
		// then skip the rounding shift.
		int fractionRemainingHeight = widgetHeight - panelHeight * panelCountY;

		float[][] panelY = new float[panelCountY][2];
		float[][] panelX = new float[panelCountX][2];

		// 1. Set y coordinates
		int restFractionCount = fractionRemainingHeight;
		// Rows take the leftover pixels from the top. The first rows each grow by one pixel, and
		// every later row shifts down by the pixels already handed out. Height 101, padding 2 and
		// 3 rows give [0,33], [35,67], [69,101].
		for(int n = 0; n < panelCountY; n++) {
			// Add panel size * level to fractions
			float yPos = panelHeight * n + cellPadding * n;
			float addFraction = panelHeight;
			// Add rounding fraction
			if(fractionRemainingHeight >= 0) {
				yPos += (fractionRemainingHeight - restFractionCount);
			}
			// Add to panel height if rounding is necessary
			if(restFractionCount > 0) {
				addFraction++;
				restFractionCount--;
			}
			panelY[n][0] = yPos;
			panelY[n][1] = yPos + addFraction;
		}

		// 2. Set x coordinates
		// Samsung / HTC devices: the remaining pixels are added to the last columns
		if (Build.MANUFACTURER.toLowerCase(Locale.US).contains("htc") || Build.MANUFACTURER.toLowerCase(Locale.US).contains("samsung") || Build.DEVICE.contains("p4note")) {
			// In this branch the leftover pixels go to the last columns. Width 101, padding 2 and
			// 3 columns give [0,32], [34,66], [68,101]. The counter starts at 0 and counts up to
			// the remainder.
			restFractionCount = 0;
			for(int n = 0; n < panelCountX; n++) {
				// Add panel size * level to fractions
				float xPos = panelWidth * n + cellPadding * n;
				float addFraction = panelWidth;
				if(fractionRemainingWidth >= 0) {
					// The shift uses the counter before this column's increment, so a widened
					// column moves only the columns after it.
					xPos += restFractionCount;
				}
				// Add to panel width if rounding is necessary
				if(restFractionCount < fractionRemainingWidth && n >= (panelCountX - fractionRemainingWidth)) {
					addFraction++;
					restFractionCount++;
				}
				panelX[n][0] = xPos;
				panelX[n][1] = xPos + addFraction;
			}
		}
		// Use the default calculation for all other devices: the remaining pixels are added to the first columns
		else {
			// The first columns get the extra pixel, the same way as the rows. Width 101, padding
			// 2 and 3 columns give [0,33], [35,67], [69,101].
			restFractionCount = fractionRemainingWidth;
			for(int n = 0; n < panelCountX; n++) {
				// Add panel size * level to fractions
				float xPos = panelWidth * n + cellPadding * n;
				float addFraction = panelWidth;
				// Add rounding fraction
				if(fractionRemainingWidth >= 0) {
					xPos += (fractionRemainingWidth - restFractionCount);
				}
				// Add to panel width if rounding is necessary
				if(restFractionCount > 0) {
					addFraction++;
					restFractionCount--;
				}
				panelX[n][0] = xPos;
				panelX[n][1] = xPos + addFraction;
			}
		}
		
		return new float[][][] { panelY, panelX };
	}
	
	/**
     * Get the background color of a day
     * @param day The day of the week as {@code Calendar} constant
     * @param useDayColors Whether the colors of {@code dayColors} should be used
     * @param dayColors Colors per weekday: [0] Monday ... [6] Sunday, [7] common background
     * @param julianDay The Julian day that is compared with the current date to highlight the today color
     * @param currentJulianDay The Julian day that belongs to the current date (today)
     * @param isHighlightToday Should the todays color be highlighted?
     * @return The default or correct background color based on the day numbers
     */
	int getBackgroundColor(int day, boolean useDayColors, int[] dayColors, int julianDay, int currentJulianDay, boolean isHighlightToday) {
		// The today highlight wins first, then the single shared color, then the weekday color.
		// Without properties the method returns 0, which is a fully transparent ARGB color.
		if(mWidgetProperties != null) {
			// Use highlight today color (if the day is the same day)
			if(isHighlightToday && julianDay == currentJulianDay) {
				return mWidgetProperties.getColorBackgroundToday();
			}
			// Use one background color instead of using the individual weekdays
			if(!mWidgetProperties.getUseIndividualWeekdaysBackground()) {
				// With useDayColors, dayColors needs 8 entries: indices 0 to 6 for Monday to
				// Sunday and 7 for the shared color.
				if(useDayColors) {
					return dayColors[7];
				}
				return mWidgetProperties.getColorBackground();
			}
			// Use individual background colors for every weekday
			else {
				switch(day) {
					case Calendar.MONDAY:
						if(useDayColors) {
							return dayColors[0];
						}
						return mWidgetProperties.getColorMonday();
					case Calendar.TUESDAY:
						if(useDayColors) {
							return dayColors[1];
						}
						return mWidgetProperties.getColorTuesday();
					case Calendar.WEDNESDAY:
						if(useDayColors) {
							return dayColors[2];
						}
						return mWidgetProperties.getColorWednesday();
					case Calendar.THURSDAY:
						if(useDayColors) {
							return dayColors[3];
						}
						return mWidgetProperties.getColorThursday();
					case Calendar.FRIDAY:
						if(useDayColors) {
							return dayColors[4];
						}
						return mWidgetProperties.getColorFriday();
					case Calendar.SATURDAY:
						if(useDayColors) {
							return dayColors[5];
						}
						return mWidgetProperties.getColorSaturday();
					case Calendar.SUNDAY:
						if(useDayColors) {
							return dayColors[6];
						}
						return mWidgetProperties.getColorSunday();
					// A value that is not a Calendar weekday constant falls back to the common
					// background and ignores dayColors.
					default:
						return mWidgetProperties.getColorBackground();
				}
			}
		}

        return 0;
	}

	/**
	 * Whether the shortened date text should be used in the header due to limited space
	 * @return The flag
	 */
	boolean showShortenedDateTextInHeader() {
		// This counts the enabled settings, not the buttons actually shown, so voice input counts
		// even when it is unavailable. With prev/next shown, three or more buttons switch to the
		// short date text. Without prev/next the method always returns false.
		if(mWidgetProperties != null && mWidgetProperties.getShowPrevNextList() == 1) {
			int buttonCount = 0;
			if(mWidgetProperties.isShowEventTaskButton()) {
				buttonCount++;
			}
			if(mWidgetProperties.isShowTaskButton()) {
				buttonCount++;
			}
			if(mWidgetProperties.isShowVoiceInputButton()) {
				buttonCount++;
			}
			if(mWidgetProperties.isShowConfigurationButton()) {
				buttonCount++;
			}
			if(mWidgetProperties.isShowReloadButton()) {
				buttonCount++;
			}
			if(buttonCount >= 3) {
				return true;
			}
		}
		return false;
	}

}
