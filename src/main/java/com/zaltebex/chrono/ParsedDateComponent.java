package com.zaltebex.chrono;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

/**
 * One point in time as a parser read it. A component is either assigned (written in the text, so
 * certain) or implied (taken from the reference date or a default). Months are 1-based, hours run
 * from 0 to 23 and Meridiem is 0 for AM and 1 for PM.
 */
public class ParsedDateComponent {

    public enum Components {
        Year, Month, DayOfMonth, Hour, Minute, Second, Meridiem
    }

    private final Map<Components, Integer> mKnownValues = new EnumMap<>(Components.class);
    private final Map<Components, Integer> mImpliedValues = new EnumMap<>(Components.class);

    public ParsedDateComponent() {
    }

    /**
     * Copies both the assigned and the implied values.
     */
    public ParsedDateComponent(ParsedDateComponent other) {
        mKnownValues.putAll(other.mKnownValues);
        mImpliedValues.putAll(other.mImpliedValues);
    }

    /**
     * Sets a value the text stated; it replaces any implied value.
     */
    public void assign(Components component, int value) {
        mKnownValues.put(component, value);
        mImpliedValues.remove(component);
    }

    /**
     * Sets a value the text did not state. An assigned value is left as it is.
     */
    public void imply(Components component, int value) {
        if (mKnownValues.containsKey(component)) {
            return;
        }
        mImpliedValues.put(component, value);
    }

    public boolean isCertain(Components component) {
        return mKnownValues.containsKey(component);
    }

    /**
     * The assigned value, else the implied one, else null.
     */
    public Integer get(Components component) {
        if (mKnownValues.containsKey(component)) {
            return mKnownValues.get(component);
        }
        return mImpliedValues.get(component);
    }

    /**
     * The point in the default time zone. Missing parts default to the current date and to 12:00,
     * so a date without a time keeps its day in every zone when it is cut to midnight in UTC.
     * Calendar is lenient here on purpose: parsers shift a day or month past its end (day 32,
     * month 0) and rely on the roll-over.
     */
    public Date date() {
        Calendar calendar = Calendar.getInstance();
        calendar.setLenient(true);
        Integer year = get(Components.Year);
        Integer month = get(Components.Month);
        Integer day = get(Components.DayOfMonth);
        Integer hour = get(Components.Hour);
        Integer minute = get(Components.Minute);
        Integer second = get(Components.Second);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(year != null ? year : calendar.get(Calendar.YEAR),
                month != null ? month - 1 : calendar.get(Calendar.MONTH),
                day != null ? day : calendar.get(Calendar.DAY_OF_MONTH),
                hour != null ? hour : 12,
                minute != null ? minute : 0,
                second != null ? second : 0);
        return calendar.getTime();
    }
}
