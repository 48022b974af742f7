/*
 * Gson-filled config part holding a forced update time and the countries with school holidays;
 * absent keys leave 0 or null.
 */
package com.welmerel.bizcal.config;

import com.google.gson.annotations.SerializedName;

class SchoolHolidays {

    @SerializedName("forced_update_time")
    private long forcedUpdateTime;
    @SerializedName("countries_with_school_holidays")
    private String[] countriesWithSchoolHolidays;

    long getForcedUpdateTime() {
        return forcedUpdateTime;
    }

    String[] getCountriesWithSchoolHolidays() {
        return countriesWithSchoolHolidays;
    }
}
