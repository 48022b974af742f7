/*
 * Enumerates the premium features, each carrying a title string resource, a description string
 * resource, a screen drawable and a boolean flag. Callers read these through the getters to build
 * a feature's entry, and the flag separates features offered under one condition from those
 * withheld.
 */
package com.welmerel.bizcal.util;

import com.dftsoft.fopz.app.R;

public enum ProFeatureSet {

	/**
	 * Each constant passes title, description, screen image and flag, in that order; four
	 * constants (weather, widgets, the day widget and templates) pass false, and the other ten
	 * pass true.
	 */
	FEATURE_SET_DRAG_N_DROP(R.string.pro_package_details_drag_and_drop_headline, R.string.pro_package_details_drag_and_drop_description, R.drawable.dialog_screen_dragndrop, true),
	FEATURE_SET_MULTI_SELECT(R.string.pro_package_details_multiselect_headline, R.string.pro_package_details_multiselect_description, R.drawable.dialog_screen_multiselect, true),
	FEATURE_SET_TASKS(R.string.pro_package_details_tasks_headline, R.string.pro_package_details_tasks_description, R.drawable.dialog_screen_tasks, true),
	FEATURE_SET_WEATHER(R.string.pro_package_details_weather_headline, R.string.pro_package_details_weather_description, R.drawable.dialog_screen_weather, false),
	FEATURE_SET_WIDGETS(R.string.pro_package_details_widgets_headline, R.string.pro_package_details_widgets_description, R.drawable.dialog_screen_widgets, false),
	FEATURE_SET_WIDGET_DAYPRO(R.string.pro_package_details_new_widget_headline, R.string.pro_package_details_new_widget_description, R.drawable.dialog_screen_widget_daypro, false),
	FEATURE_SET_THEMES(R.string.pro_package_details_dark_theme_headline, R.string.pro_package_details_dark_theme_description, R.drawable.dialog_screen_themes, true),
	/**
	 * The linked-contact entry reuses a general string for its title rather than a dedicated
	 * headline.
	 */
	FEATURE_SET_LINKED_CONTACT(R.string.linked_contact, R.string.pro_package_details_link_contact_description, R.drawable.dialog_screen_linked_contact, true),
	FEATURE_SET_TEMPLATES(R.string.pro_package_details_templates_headline, R.string.pro_package_details_templates_description, R.drawable.dialog_screen_templates, false),
	FEATURE_SET_HISTORIES(R.string.pro_package_details_histories_headline, R.string.pro_package_details_histories_description, R.drawable.dialog_screen_history_lists, true),
	FEATURE_SET_FONT_SIZES(R.string.pro_package_details_font_sizes_headline, R.string.pro_package_details_font_sizes_description, R.drawable.dialog_screen_fonz_sizes, true),
	FEATURE_SET_REMINDER(R.string.pro_package_details_reminders_headline, R.string.pro_package_details_reminders_description, R.drawable.dialog_screen_reminder, true),
	FEATURE_SET_IMP_EXP_CALENDARS(R.string.pro_package_details_import_export_headline, R.string.pro_package_details_import_export_description, R.drawable.dialog_screen_import_export, true),
	/**
	 * The comma before the semicolon is legal Java and adds no constant.
	 */
	FEATURE_SET_INVITES(R.string.pro_package_details_invites_headline, R.string.pro_package_details_invites_description, R.drawable.dialog_screen_invites, true),;

	//variable
	private int stringResourceIdTitle;
	private int stringResourceIdDescription;
	/**
	 * Drawable shown as the feature's illustration screen.
	 */
	private int screenDrawableResourceId;
	private boolean availableOnKindleFire;

	//Constructor for enum
	ProFeatureSet(int stringResourceIdTitle, int stringResourceIdDescription, int screenDrawableResourceId, boolean availableOnKindleFire){
		// Values go through the public setters, which stay callable later. Since each enum
		// constant is a single shared instance, a change made through a setter is seen by every
		// user of that constant for the rest of the process.
		this.setStringResourceIdTitle(stringResourceIdTitle);
		this.setStringResourceIdDescription(stringResourceIdDescription);
		this.setScreenDrawableResourceId(screenDrawableResourceId);
		this.setAvailableOnKindleFire(availableOnKindleFire);

	}

	public int getStringResourceIdTitle() {
		return stringResourceIdTitle;
	}

	public void setStringResourceIdTitle(int stringResourceIdTitle) {
		this.stringResourceIdTitle = stringResourceIdTitle;
	}

	public int getStringResourceIdDescription() {
		return stringResourceIdDescription;
	}

	public void setStringResourceIdDescription(int stringResourceIdDescription) {
		this.stringResourceIdDescription = stringResourceIdDescription;
	}

	public int getScreenDrawableResourceId() {
		return screenDrawableResourceId;
	}

	public void setScreenDrawableResourceId(int screenDrawableResourceId) {
		this.screenDrawableResourceId = screenDrawableResourceId;
	}

	public boolean isAvailableOnKindleFire() {
		return availableOnKindleFire;
	}

	public void setAvailableOnKindleFire(boolean availableOnKindleFire) {
		this.availableOnKindleFire = availableOnKindleFire;
	}
}
