/*
 * A sale period from the remote config, filled by Gson from the snake_case keys: start and end
 * dates as separate year, month and day numbers, a price percentage and a days-shown count. Absent
 * keys stay zero, so a missing date reads as all zeros.
 */
package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

class Sale {

    @SerializedName("start_year")
    private int startYear;
    @SerializedName("start_month")
    private int startMonth;
    @SerializedName("start_day")
    private int startDay;
    @SerializedName("end_year")
    private int endYear;
    @SerializedName("end_month")
    private int endMonth;
    @SerializedName("end_day")
    private int endDay;
    @SerializedName("price_percent")
    private int pricePercent;
    @SerializedName("days_shown")
    private int daysShown;

    int getStartYear() {
        return startYear;
    }

    int getStartMonth() {
        return startMonth;
    }

    int getStartDay() {
        return startDay;
    }

    int getEndYear() {
        return endYear;
    }

    int getEndMonth() {
        return endMonth;
    }

    int getEndDay() {
        return endDay;
    }

    int getPricePercent() {
        return pricePercent;
    }

    int getDaysShown() {
        return daysShown;
    }
}
