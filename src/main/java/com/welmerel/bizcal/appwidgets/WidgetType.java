/*
 * Lists the widget kinds the configuration screens offer, and each constant holds a label string,
 * a small icon, a preview image and whether the kind needs the pro feature. Other code indexes
 * into values() by position, so the order of the constants is significant. Those callers also
 * treat the final constant as the one to drop when not-activated pro features are hidden.
 */
package com.welmerel.bizcal.appwidgets;

import com.dftsoft.fopz.app.R;

public enum WidgetType {
    MONTH( R.string.month, R.drawable.ic_settingsmonth_24dp, R.drawable.widget_preview_provider_month, false),
    WEEK(R.string.week, R.drawable.ic_settingsweek_24dp, R.drawable.widget_preview_provider_week, false),
    DAY(R.string.widget_day, R.drawable.ic_settingsagenda_24dp, R.drawable.widget_preview_provider_day, false),
    AGENDA(R.string.agenda, R.drawable.ic_settingsagenda_24dp, R.drawable.widget_preview_provider_agenda, false),
    TASK(R.string.tasks, R.drawable.ic_checkedbox_24dp, R.drawable.widget_preview_provider_task, false),
    ICON(R.string.icon, R.drawable.ic_notification, R.drawable.widget_preview_provider_icon, false),
    /**
     * Stays last and is the only pro-only constant, because callers drop the final element of
     * values() when hiding pro features; a constant added after it would be dropped instead.
     */
    DAYPRO(R.string.widget_daypro, R.drawable.ic_settingsday_24dp, R.drawable.widget_preview_provider_daypro, true);

    private int stringResourceId;
    private int iconDrawableResourceId;
    private int previewDrawableResourceId;
    private boolean proOnly;

    /**
     * Fields are set through public setters, and enum constants are singletons, so a later setter
     * call changes the value for every user of that constant.
     */
    WidgetType(int stringResourceId, int iconDrawableResourceId, int previewDrawableResourceId, boolean proOnly) {
        this.setStringResourceId(stringResourceId);
        this.setIconDrawableResourceId(iconDrawableResourceId);
        this.setPreviewDrawableResourceId(previewDrawableResourceId);
        this.setProOnly(proOnly);
    }

    public int getStringResourceId() {
        return stringResourceId;
    }

    public void setStringResourceId(int stringResourceId) {
        this.stringResourceId = stringResourceId;
    }

    public int getIconDrawableResourceId() {
        return iconDrawableResourceId;
    }

    public void setIconDrawableResourceId(int iconDrawableResourceId) {
        this.iconDrawableResourceId = iconDrawableResourceId;
    }

    public int getPreviewDrawableResourceId() {
        return previewDrawableResourceId;
    }

    public void setPreviewDrawableResourceId(int previewDrawableResourceId) {
        this.previewDrawableResourceId = previewDrawableResourceId;
    }

    public boolean isProOnly() {
        return proOnly;
    }

    public void setProOnly(boolean proOnly) {
        this.proOnly = proOnly;
    }

}
