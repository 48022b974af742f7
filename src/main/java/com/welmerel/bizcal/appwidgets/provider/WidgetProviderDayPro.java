package com.welmerel.bizcal.appwidgets.provider;

/**
 * Provider of the day pro widgets. The work is WidgetProvider's; this class only names the provider
 * whose widgets it updates and cleans up.
 */
public class WidgetProviderDayPro extends WidgetProvider {

    public WidgetProviderDayPro() {
        mWidgetProviderClass = WidgetProviderDayPro.class;
    }
}
