package com.welmerel.bizcal.appwidgets.provider;

/**
 * Provider of the day widgets. The work is WidgetProvider's; this class only names the provider
 * whose widgets it updates and cleans up.
 */
public class WidgetProviderDay extends WidgetProvider {

    public WidgetProviderDay() {
        mWidgetProviderClass = WidgetProviderDay.class;
    }
}
