package com.zaltebex.chrono;

import com.zaltebex.chrono.parser.ParserAbstract;
import com.zaltebex.chrono.parser.de.DECasualDateParser;
import com.zaltebex.chrono.parser.de.DECasualMonthDayParser;
import com.zaltebex.chrono.parser.de.DEDayOfWeekParser;
import com.zaltebex.chrono.parser.de.DEDeadlineFormatParser;
import com.zaltebex.chrono.parser.de.DEMonthNameLittleEndianParser;
import com.zaltebex.chrono.parser.de.DETimeExpressionParser;
import com.zaltebex.chrono.parser.de.DEWeekNumberFormatParser;
import com.zaltebex.chrono.parser.en.ENCasualDateParser;
import com.zaltebex.chrono.parser.en.ENCasualTimeParser;
import com.zaltebex.chrono.parser.en.ENDayOfWeekParser;
import com.zaltebex.chrono.parser.en.ENDeadlineFormatParser;
import com.zaltebex.chrono.parser.en.ENMonthNameLittleEndianParser;
import com.zaltebex.chrono.parser.en.ENMonthNameMiddleEndianParser;
import com.zaltebex.chrono.parser.en.ENSlashDateFormatParser;
import com.zaltebex.chrono.parser.en.ENTimeExpressionParser;
import com.zaltebex.chrono.parser.fr.FRCasualDateParser;
import com.zaltebex.chrono.parser.fr.FRDayOfWeekParser;
import com.zaltebex.chrono.parser.fr.FRMonthNameLittleEndianParser;
import com.zaltebex.chrono.parser.fr.FRTimeExpressionParser;
import com.zaltebex.chrono.parser.jp.JPCasualDateParser;
import com.zaltebex.chrono.parser.jp.JPStandartDateEndianParser;
import com.zaltebex.chrono.parser.jp.JPTimeExpressionParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Finds dates and times in free text. The parsers are those of the default locale's language
 * (German, Japanese, French, English for every other language). Their results are then cleaned:
 * overlapping results keep the longer one, a date and a nearby time become one result, and two
 * results joined by "to", "bis", "au", "から" and the like become one range.
 */
public class Chrono {

    /**
     * Words that may stand between a date and its time without being part of anything else.
     */
    private static final Pattern DATE_TIME_CONNECTOR = Pattern.compile(
            "^(?:,|at|on|@|um|am|à|a|le|vers|に|の|、)?$", Pattern.CASE_INSENSITIVE);

    /**
     * Words that join the start and the end of a range.
     */
    private static final Pattern RANGE_CONNECTOR = Pattern.compile(
            "^(?:-|–|~|〜|to|until|till|through|bis(?:\\s+(?:zum|am))?|au|jusqu'(?:au|à)|から)$", Pattern.CASE_INSENSITIVE);

    /**
     * Text between a date and a time that may be kept aside as textBetween: a few words without
     * digits or punctuation.
     */
    private static final Pattern TEXT_BETWEEN = Pattern.compile("^[^\\d.,;:!?()\\[\\]]{1,40}$");
    private static final int TEXT_BETWEEN_MAX_WORDS = 3;

    /**
     * Parses text relative to now.
     *
     * @param forwardDate  see {@link ChronoOption#forwardDate}
     * @param weekStartDay first day of the week as a Calendar.DAY_OF_WEEK value
     * @param todayCounts  see {@link ChronoOption#todayCounts}; the language parser sets it when
     *                     the text holds a repetition, so "every Monday" said on a Monday starts
     *                     today
     * @return the results in text order, never null
     */
    public static List<ParsedResult> Parse(String text, boolean forwardDate, int weekStartDay, boolean todayCounts) {
        return parse(text, new Date(), new ChronoOption(forwardDate, weekStartDay, todayCounts),
                Locale.getDefault().getLanguage());
    }

    static List<ParsedResult> parse(String text, Date referenceDate, ChronoOption option, String language) {
        List<ParsedResult> results = new ArrayList<>();
        if (text == null || text.trim().length() == 0) {
            return results;
        }
        for (ParserAbstract parser : parsersFor(language)) {
            results.addAll(parser.execute(text, referenceDate, option));
        }
        results = removeOverlaps(results);
        results = mergeDateAndTime(text, results);
        results = mergeRanges(text, results);
        return results;
    }

    private static List<ParserAbstract> parsersFor(String language) {
        if ("de".equals(language)) {
            return Arrays.<ParserAbstract>asList(new DECasualDateParser(), new DECasualMonthDayParser(),
                    new DEDayOfWeekParser(), new DEDeadlineFormatParser(), new DEMonthNameLittleEndianParser(),
                    new DEWeekNumberFormatParser(), new DETimeExpressionParser());
        } else if ("ja".equals(language)) {
            return Arrays.<ParserAbstract>asList(new JPStandartDateEndianParser(), new JPCasualDateParser(),
                    new JPTimeExpressionParser());
        } else if ("fr".equals(language)) {
            return Arrays.<ParserAbstract>asList(new FRCasualDateParser(), new FRDayOfWeekParser(),
                    new FRMonthNameLittleEndianParser(), new FRTimeExpressionParser());
        }
        return Arrays.<ParserAbstract>asList(new ENCasualDateParser(), new ENCasualTimeParser(),
                new ENDayOfWeekParser(), new ENDeadlineFormatParser(), new ENMonthNameLittleEndianParser(),
                new ENMonthNameMiddleEndianParser(), new ENSlashDateFormatParser(), new ENTimeExpressionParser());
    }

    private static int end(ParsedResult result) {
        return result.index + result.text.length();
    }

    private static void sortByIndex(List<ParsedResult> results) {
        Collections.sort(results, new Comparator<ParsedResult>() {
            @Override
            public int compare(ParsedResult a, ParsedResult b) {
                return a.index < b.index ? -1 : (a.index > b.index ? 1 : 0);
            }
        });
    }

    /**
     * Of two results that share text the longer one stays; on equal length the earlier one.
     */
    static List<ParsedResult> removeOverlaps(List<ParsedResult> results) {
        sortByIndex(results);
        List<ParsedResult> kept = new ArrayList<>();
        for (ParsedResult result : results) {
            if (kept.isEmpty()) {
                kept.add(result);
                continue;
            }
            ParsedResult last = kept.get(kept.size() - 1);
            if (result.index < end(last)) {
                if (result.text.length() > last.text.length()) {
                    kept.set(kept.size() - 1, result);
                }
            } else {
                kept.add(result);
            }
        }
        return kept;
    }

    /**
     * Joins a result that only names a day with a neighbouring one that only names a time,
     * in either order. Words between them that are no connector become textBetween.
     */
    static List<ParsedResult> mergeDateAndTime(String text, List<ParsedResult> results) {
        List<ParsedResult> merged = new ArrayList<>();
        int i = 0;
        while (i < results.size()) {
            ParsedResult current = results.get(i);
            if (i + 1 < results.size()) {
                ParsedResult next = results.get(i + 1);
                ParsedResult date = null;
                ParsedResult time = null;
                if (isDateOnly(current) && isTimeOnly(next)) {
                    date = current;
                    time = next;
                } else if (isTimeOnly(current) && isDateOnly(next)) {
                    date = next;
                    time = current;
                }
                if (date != null) {
                    String gap = text.substring(end(current), next.index).trim();
                    boolean connector = DATE_TIME_CONNECTOR.matcher(gap).matches();
                    if (connector || isTextBetween(gap)) {
                        ParsedResult result = joinDateAndTime(date, time);
                        result.index = current.index;
                        result.text = text.substring(current.index, end(next));
                        result.textBetween = connector ? null : gap;
                        merged.add(result);
                        i += 2;
                        continue;
                    }
                }
            }
            merged.add(current);
            i++;
        }
        return merged;
    }

    private static boolean isTextBetween(String gap) {
        return TEXT_BETWEEN.matcher(gap).matches() && gap.split("\\s+").length <= TEXT_BETWEEN_MAX_WORDS;
    }

    private static boolean isDateOnly(ParsedResult result) {
        return result.hasDate() && !result.hasTime();
    }

    private static boolean isTimeOnly(ParsedResult result) {
        return result.hasTime() && !result.hasDate();
    }

    /**
     * The day of the date with the clock of the time. A time without a stated half of the day
     * follows the date's: "tonight at 8" is 20:00.
     */
    private static ParsedResult joinDateAndTime(ParsedResult date, ParsedResult time) {
        ParsedResult result = new ParsedResult();
        result.tags.addAll(date.tags);
        result.tags.addAll(time.tags);
        result.start = new ParsedDateComponent(date.start);
        copyTime(time.start, result.start);
        boolean datePm = date.start.isCertain(ParsedDateComponent.Components.Meridiem)
                && Integer.valueOf(1).equals(date.start.get(ParsedDateComponent.Components.Meridiem));
        boolean timeMeridiemStated = time.start.isCertain(ParsedDateComponent.Components.Meridiem);
        if (datePm && !timeMeridiemStated && result.start.get(ParsedDateComponent.Components.Hour) < 12) {
            result.start.assign(ParsedDateComponent.Components.Hour, result.start.get(ParsedDateComponent.Components.Hour) + 12);
            result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
        }
        if (time.end != null) {
            result.end = new ParsedDateComponent(date.end != null ? date.end : date.start);
            copyTime(time.end, result.end);
            if (result.end.date().getTime() < result.start.date().getTime()) {
                result.end.assign(ParsedDateComponent.Components.DayOfMonth,
                        result.end.get(ParsedDateComponent.Components.DayOfMonth) + 1);
            }
        } else if (date.end != null) {
            result.end = new ParsedDateComponent(date.end);
            copyTime(time.start, result.end);
        }
        return result;
    }

    private static void copyTime(ParsedDateComponent from, ParsedDateComponent to) {
        for (ParsedDateComponent.Components component : new ParsedDateComponent.Components[]{
                ParsedDateComponent.Components.Hour, ParsedDateComponent.Components.Minute,
                ParsedDateComponent.Components.Second, ParsedDateComponent.Components.Meridiem}) {
            Integer value = from.get(component);
            if (value == null) {
                continue;
            }
            if (from.isCertain(component)) {
                to.assign(component, value);
            } else {
                to.imply(component, value);
            }
        }
    }

    /**
     * Joins two results without an end of their own that a range word stands between: "Monday to
     * Friday", "vom 3. Mai bis 5. Mai".
     */
    static List<ParsedResult> mergeRanges(String text, List<ParsedResult> results) {
        List<ParsedResult> merged = new ArrayList<>();
        int i = 0;
        while (i < results.size()) {
            ParsedResult current = results.get(i);
            if (i + 1 < results.size() && current.end == null && results.get(i + 1).end == null) {
                ParsedResult next = results.get(i + 1);
                String gap = text.substring(end(current), next.index).trim();
                if (RANGE_CONNECTOR.matcher(gap).matches() && (current.hasDate() || next.hasDate())) {
                    ParsedResult result = new ParsedResult();
                    result.tags.addAll(current.tags);
                    result.tags.addAll(next.tags);
                    result.index = current.index;
                    result.text = text.substring(current.index, end(next));
                    result.textBetween = current.textBetween;
                    result.start = new ParsedDateComponent(current.start);
                    result.end = new ParsedDateComponent(next.start);
                    if (!next.hasDate()) {
                        // "tomorrow 9am to 5pm" style: the end keeps the start's day
                        for (ParsedDateComponent.Components component : new ParsedDateComponent.Components[]{
                                ParsedDateComponent.Components.Year, ParsedDateComponent.Components.Month,
                                ParsedDateComponent.Components.DayOfMonth}) {
                            Integer value = result.start.get(component);
                            if (value != null) {
                                result.end.assign(component, value);
                            }
                        }
                    }
                    if (result.end.date().getTime() < result.start.date().getTime() && isWeekday(next)) {
                        // "Friday to Monday": the end is the Monday after that Friday
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(result.end.date());
                        calendar.add(Calendar.DAY_OF_MONTH, 7);
                        result.end.assign(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));
                        result.end.assign(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
                        result.end.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
                    }
                    merged.add(result);
                    i += 2;
                    continue;
                }
            }
            merged.add(current);
            i++;
        }
        return merged;
    }

    private static boolean isWeekday(ParsedResult result) {
        for (String tag : result.tags) {
            if (tag.endsWith("DayOfWeekParser")) {
                return true;
            }
        }
        return false;
    }
}
