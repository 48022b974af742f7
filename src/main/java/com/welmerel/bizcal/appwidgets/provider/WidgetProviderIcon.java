package com.welmerel.bizcal.appwidgets.provider;

/**
 * Provider of the icon widgets. The work is WidgetProvider's; this class only names the provider
 * whose widgets it updates and cleans up.
 */
public class WidgetProviderIcon extends WidgetProvider {

    public WidgetProviderIcon() {
        mWidgetProviderClass = WidgetProviderIcon.class;
    }
}
