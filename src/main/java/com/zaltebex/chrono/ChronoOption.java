package com.zaltebex.chrono;

/**
 * Settings handed to every parser of one Chrono.Parse call.
 */
public class ChronoOption {
    /**
     * A weekday named without "this", "next" or "last" is taken as its next occurrence. When
     * false it is taken inside the current week, which begins on weekStartDay, and may lie in the
     * past.
     */
    public boolean forwardDate;
    /**
     * First day of the week as a Calendar.DAY_OF_WEEK value (Calendar.SUNDAY ... SATURDAY).
     */
    public int weekStartDay;
    /**
     * A weekday that names today means today. When false it means the same weekday one week on
     * (with forwardDate) so that "Monday" said on a Monday is the coming one.
     */
    public boolean todayCounts;

    public ChronoOption(boolean forwardDate, int weekStartDay, boolean todayCounts) {
        this.forwardDate = forwardDate;
        this.weekStartDay = weekStartDay;
        this.todayCounts = todayCounts;
    }
}
