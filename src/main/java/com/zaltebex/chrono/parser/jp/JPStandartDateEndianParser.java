/*
 * Recognises Japanese date expressions made of an optional year (digits, a 平成 or 昭和 era year, or
 * words such as 今年), a month (digits, kanji numerals or relative words such as 来月) and a day or
 * 月末, optionally followed by a second such date that ends a range. pattern() supplies the regex,
 * and extract() turns one match into a ParsedResult, filling the start and, when the range part
 * matched, an end. 月末 is resolved by setLastWorkDay to the month's last weekday. Relative words
 * are measured from the system clock at call time, while a missing start year comes from the
 * reference date.
 */
package com.zaltebex.chrono.parser.jp;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JPStandartDateEndianParser extends ParserAbstract {

    /**
     * Capturing groups read by extract: 1 start year (2 era, 3 digits), 4 month, 5 day, 6 月末, 7
     * whole end part, 8 end year (9 era, 10 digits), 11 end month, 12 end day, 13 end 月末. The
     * start needs a month and a day, and the end part needs a day, so group 4 and one of 5 or 6
     * are always set, and one of 12 or 13 is set whenever 7 is.
     */
    protected static String regPattern =
            "(?:はじまり日にち|はじまり|日にち)?\\s*" +						//Leading
                    "(?:(?:日|月|火|水|木|金|土)(?:曜日?)?)?\\s*" +	//day of week Leading

                    "((平成|昭和)?([0-9０-９]{1,4})年|今年|去年|来年|再来年)?" + // Year ***

                    "([0-9０-９]{1,2}|(?:一|二|三|四|五|六|七|八|九|十|十一|十二)|今|先|再来|来)月の?" + //Month *
                    "(?:([0-9０-９]{1,2}|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))日|(月末))\\s*" + //Day *
                    "(?:の?(?:日|月|火|水|木|金|土)(?:曜日?)?)?" +	//day of week tail

                    "(?:" +
                    "にはじまり|に(?:はじまる)?|に?(?:開始|始まり)|から|" +
                    "まで(?:の間)?|の間|の)?" +

                    //Starting -Ending separator
                    "(と?(?:終わり|終わり日にち)?\\s*" +
                    "(?:(?:日|月|火|水|木|金|土)(?:曜日?)?)?\\s*" +	//day of week Leading


                    "((平成|昭和)?([0-9０-９]{1,4})年|今年|去年|来年)?" + // Year ***
                    "(?:([0-9０-９]{1,2}|(?:一|二|三|四|五|六|七|八|九|十|十一|十二)|今|先|再来|来)月の?)?" + //Month *
                    "(?:([0-9０-９]{1,2}|(?:一|二|三|四|五|六|七|八|九|十|十一|十二))日(?!中)|(月末))\\s*" + //Day *
                    "(?:の?(?:日|月|火|水|木|金|土)(?:曜日?)?)?" +	//day of week tail

                    "(?:に(?:終わる|終わり)?|に?終了の?|まで(?:の間)?|の間|の)?" +
                    ")?" +

                    "(?:は(?!じまり))?";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(regPattern, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date ref, Matcher matches, ChronoOption opt) {


        ParsedResult result = new ParsedResult(this, matches.start(), matches.group());
        // The calendar starts at the current time, so now, currentYear and currentMonth (0-based)
        // come from the clock before the calendar is moved to ref.
        Calendar dateCalendar = Calendar.getInstance(Locale.JAPANESE);

        // One average Gregorian month: 365.2425 days / 12 = 30.436875 days.
        long oneMonth = 2629746000L;
        long now = dateCalendar.getTimeInMillis();
        int currentYear = dateCalendar.get(Calendar.YEAR);
        int currentMonth = dateCalendar.get(Calendar.MONTH);

        // From here the calendar holds ref, and later set calls keep ref's time of day.
        dateCalendar.setTime(ref);

        // Standard Numbers..........................
        int yearNumber = 0;
        boolean startYearGiven = false;
        if (matches.group(1) != null) {


            if ("今年".equals(matches.group(1))) {
                yearNumber = currentYear;
            } else if ("去年".equals(matches.group(1))) {
                yearNumber = currentYear - 1;
            } else if ("来年".equals(matches.group(1))) {
                yearNumber = currentYear + 1;
            } else if ("再来年".equals(matches.group(1))) {
                yearNumber = currentYear + 2;
            } else {
                // Full-width digits such as ２５ parse too, since Integer.parseInt accepts any
                // Unicode decimal digit.
                yearNumber = Integer.parseInt(matches.group(3).trim());
            }

            if (matches.group(2) != null) {

                if ("平成".equals(matches.group(2))) {
                    // 平成1年 is 1989 and 昭和1年 is 1926, hence the offsets, e.g. 平成30年 becomes 2018.
                    yearNumber += 1988;
                } else if ("昭和".equals(matches.group(2))) {
                    yearNumber += 1925;
                }

            } else if (yearNumber < 100) {
                // A year under 100 with no era is read as 20xx, e.g. 25年 becomes 2025.
                yearNumber = yearNumber + 2000;
            }
            startYearGiven = true;
        }


        int dayNumber;
        if (matches.group(6) != null) {
            // -1 marks 月末 until the last working day is computed below.
            dayNumber = -1;
        } else {
            String dayString = matches.group(5);
            // A -1 from valueForNumber is taken as "not a kanji numeral", so the digits are parsed
            // instead.
            if (JapaneseConstants.valueForNumber(dayString) != -1) {
                dayNumber = JapaneseConstants.valueForNumber(dayString);
            } else {
                dayNumber = Integer.valueOf(dayString);
            }
        }


        String monthString = matches.group(4);
        int monthNumber;
        // Months are kept 0-based for Calendar. Relative words shift the clock's month and may
        // leave 0..11, e.g. 来月 in December gives 12, which the lenient Calendar turns into January
        // of the next year.
        if (JapaneseConstants.valueForNumber(monthString) != -1) {
            monthNumber = JapaneseConstants.valueForNumber(monthString) - 1;
        } else if (monthString.equals("先")) {
            monthNumber = currentMonth - 1;
        } else if (monthString.equals("来")) {
            monthNumber = currentMonth + 1;
        } else if (monthString.equals("再来")) {
            monthNumber = currentMonth + 2;
        } else if (monthString.equals("今")) {
            monthNumber = currentMonth;
        } else {
            monthNumber = Integer.parseInt(monthString) - 1;
        }


        Date startDate;
        if (yearNumber > 0) {
            if (dayNumber == -1) { // IS END OF MONTH
                dayNumber = setLastWorkDay(dateCalendar, yearNumber, monthNumber, true, now);
            } else {
                dateCalendar.set(yearNumber, monthNumber, dayNumber);
            }
            // Rejects days the month lacks: 2月30日 rolls over into March, the day no longer equals
            // 30, and null is returned.
            if (dateCalendar.get(Calendar.DAY_OF_MONTH) == dayNumber) {
                startDate = dateCalendar.getTime();
            } else startDate = null;
        } else {

            // Without a year, the reference date's year is used.
            yearNumber = dateCalendar.get(Calendar.YEAR);
            if (dayNumber == -1) { // IS END OF MONTH
                // With forwardCheck false, setLastWorkDay itself moves a 月末 that is more than a
                // month behind now into the next year.
                dayNumber = setLastWorkDay(dateCalendar, yearNumber, monthNumber, false, now);
            } else {
                dateCalendar.set(yearNumber, monthNumber, dayNumber);
            }

            // Dates more than about a month in the past move to the next year, unless the month is 先月
            if (dateCalendar.getTimeInMillis() < (now - oneMonth) && !"先".equals(monthString)) {
                // The comparison uses the clock's now, not ref. A 2月29日 moved from 2024 to 2025
                // becomes 1 March and fails the day check below.
                dateCalendar.set(Calendar.YEAR, ++yearNumber);
            }

            if (dateCalendar.get(Calendar.DAY_OF_MONTH) == dayNumber) {
                startDate = dateCalendar.getTime();
            } else startDate = null;
        }

        if (startDate == null) return null;
        dateCalendar.setTime(startDate);

        if (startYearGiven) {
            // Only a year written in the text is assigned; one taken from ref or rolled forward is
            // implied.
            result.start.assign(ParsedDateComponent.Components.Year, dateCalendar.get(Calendar.YEAR));
        } else {
            result.start.imply(ParsedDateComponent.Components.Year, dateCalendar.get(Calendar.YEAR));
        }
        // +1 turns Calendar's 0-based month back into 1..12.
        result.start.assign(ParsedDateComponent.Components.Month, dateCalendar.get(Calendar.MONTH) + 1);
        result.start.assign(ParsedDateComponent.Components.DayOfMonth, dateCalendar.get(Calendar.DAY_OF_MONTH));

        // Second...............................................

        if (matches.group(7) != null) {

            // The end part has no 再来年, and its year words are likewise counted from the clock's
            // year.
            boolean endYearGiven = false;
            if (matches.group(8) != null) {
                if (!"今年".equals(matches.group(8))) {
                    if ("去年".equals(matches.group(8))) {
                        yearNumber = currentYear - 1;
                    } else if ("来年".equals(matches.group(8))) {
                        yearNumber = currentYear + 1;
                    } else {
                        yearNumber = Integer.parseInt(matches.group(10).trim());
                    }
                } else {
                    yearNumber = currentYear;
                }
                if (matches.group(9) != null) {

                    if ("平成".equals(matches.group(9))) {
                        yearNumber += 1988;
                    } else if ("昭和".equals(matches.group(9))) {
                        yearNumber += 1925;
                    }
                } else if (yearNumber < 100) {
                    yearNumber += 2000;
                }
                endYearGiven = true;
            } else {
                // With no end year, the end keeps the year already held in dateCalendar.
                yearNumber = 0;
            }

            if (matches.group(13) != null) {
                dayNumber = -1;
            } else {
                String dayString = matches.group(12);
                if (JapaneseConstants.valueForNumber(dayString) != -1) {
                    dayNumber = JapaneseConstants.valueForNumber(dayString);
                } else {
                    dayNumber = Integer.valueOf(dayString);
                }
            }

            // currentMonth is reused as the end month: relative words shift it from the clock's
            // month, numbers replace it, 今 leaves it, and with no end month it takes the start
            // month.
            String endMonthString = matches.group(11);
            if (endMonthString != null) {
                if (JapaneseConstants.valueForNumber(endMonthString) == -1) {
                    if (endMonthString.equals("先")) {
                        currentMonth -= 1;
                    } else if (endMonthString.equals("来")) {
                        currentMonth += 1;
                    } else if (endMonthString.equals("再来")) {
                        currentMonth += 2;
                    } else if (!endMonthString.equals("今")) {
                        monthNumber = Integer.parseInt(endMonthString) - 1;
                        currentMonth = monthNumber;
                    }
                } else {
                    monthNumber = JapaneseConstants.valueForNumber(endMonthString) - 1;
                    currentMonth = monthNumber;
                }
            } else {
                currentMonth = monthNumber;
            }


            // dateCalendar still holds the start date, so any field not set here is inherited,
            // e.g. 3月10日から20日 ends on 20 March of the start's year.
            if (endYearGiven) {
                dateCalendar.set(Calendar.YEAR, yearNumber);
            }
            if (endMonthString != null)
                dateCalendar.set(Calendar.MONTH, currentMonth);

            if (dayNumber == -1) { // IS END OF MONTH
                // forwardCheck true keeps the end's month end in its year.
                setLastWorkDay(dateCalendar, dateCalendar.get(Calendar.YEAR), currentMonth, true, now);
            } else {
                dateCalendar.set(Calendar.DAY_OF_MONTH, dayNumber);

            }

            // The end is built from the start component, and then its day, month and year are
            // overwritten.
            result.end = new ParsedDateComponent(result.start);
            result.end.assign(ParsedDateComponent.Components.DayOfMonth, dateCalendar.get(Calendar.DAY_OF_MONTH));
            result.end.assign(ParsedDateComponent.Components.Month, dateCalendar.get(Calendar.MONTH) + 1);
            result.end.assign(ParsedDateComponent.Components.Year, dateCalendar.get(Calendar.YEAR));

            // If the end falls before the start, the end moves forward one month, or one year
            // when it names its own month, as in 12月28日から1月3日.
            if (result.end.date().getTime() < result.start.date().getTime()) {
                // Without an end month, a month is added instead, e.g. 1月30日から5日 first gives 5
                // January, which becomes 5 February.
                dateCalendar.add(endMonthString != null ? Calendar.YEAR : Calendar.MONTH, 1);
                result.end.assign(ParsedDateComponent.Components.DayOfMonth, dateCalendar.get(Calendar.DAY_OF_MONTH));
                result.end.assign(ParsedDateComponent.Components.Month, dateCalendar.get(Calendar.MONTH) + 1);
                result.end.assign(ParsedDateComponent.Components.Year, dateCalendar.get(Calendar.YEAR));
            }
        }

        return result;
    }

    /**
     * Moves date to the last weekday of the given month and returns its day of month. When
     * forwardCheck is false, a result more than one average month before now is recomputed for the
     * next year; that call passes true, so it recurses at most once.
     */
    private int setLastWorkDay(Calendar date, int year, int month, boolean forwardCheck, long now) {
        // Setting day 1 first places the calendar in the target month, so getActualMaximum reads
        // that month's length rather than that of a month reached by overflowing a larger day.
        date.set(year, month, 1);
        date.set(Calendar.DAY_OF_MONTH, date.getActualMaximum(Calendar.DAY_OF_MONTH));

        // SUN - WEEKEND BEFORE = FRI
        if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            // E.g. a month ending on Sunday the 31st gives Friday the 29th, and one ending on
            // Saturday the 30th gives Friday the 29th.
            date.add(Calendar.DAY_OF_WEEK, -2);
        }
        // SAT - WEEKEND BEFORE = FRI
        else if (date.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
            date.add(Calendar.DAY_OF_WEEK, -1);
        }

        if (!forwardCheck && date.getTimeInMillis() < now - 2629746000L) {
            return setLastWorkDay(date, ++year, month, true, now);
        }

        return date.get(Calendar.DAY_OF_MONTH);

    }
}
