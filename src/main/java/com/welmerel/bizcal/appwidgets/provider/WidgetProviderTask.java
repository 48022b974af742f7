package com.welmerel.bizcal.appwidgets.provider;

/**
 * Provider of the task widgets. The work is WidgetProvider's; this class only names the provider
 * whose widgets it updates and cleans up.
 */
public class WidgetProviderTask extends WidgetProvider {

    public WidgetProviderTask() {
        mWidgetProviderClass = WidgetProviderTask.class;
    }
}
