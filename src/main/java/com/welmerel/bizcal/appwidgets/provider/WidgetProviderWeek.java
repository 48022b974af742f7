package com.welmerel.bizcal.appwidgets.provider;

/**
 * Provider of the week widgets. The work is WidgetProvider's; this class only names the provider
 * whose widgets it updates and cleans up.
 */
public class WidgetProviderWeek extends WidgetProvider {

    public WidgetProviderWeek() {
        mWidgetProviderClass = WidgetProviderWeek.class;
    }
}
