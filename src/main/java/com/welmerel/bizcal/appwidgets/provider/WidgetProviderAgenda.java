package com.welmerel.bizcal.appwidgets.provider;

/**
 * Provider of the agenda widgets. The work is WidgetProvider's; this class only names the provider
 * whose widgets it updates and cleans up.
 */
public class WidgetProviderAgenda extends WidgetProvider {

    public WidgetProviderAgenda() {
        mWidgetProviderClass = WidgetProviderAgenda.class;
    }
}
