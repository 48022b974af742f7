/*
 * Stands in for com.codetroopers.betterpickers.datepicker.DateView: no served betterpickers
 * version has getLanguageSpecificDigit. Only that static helper is here.
 */
package com.codetroopers.betterpickers.datepicker;

import java.util.Locale;

public class DateView {

    /**
     * The number written with the digits of the default locale, e.g. 5 as "٥" in ar-EG and as
     * "5" in en-US.
     */
    public static String getLanguageSpecificDigit(int number) {
        return String.format(Locale.getDefault(), "%d", number);
    }
}
