package com.zaltebex.chrono.parser.fr;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * French clock times: "à 13h", "13h30", "13:30", "à 9 heures", "à 8h du soir", "à midi",
 * "minuit", "de 9h à 11h". A number alone is only a time with "à", "vers", "de" and the like
 * before it, or with "h" or minutes. "heures" alone ("2 heures") is a length of time unless
 * "à", "vers" or "dès" stands before it or a range follows ("de 9 heures à 11 heures"); numbers
 * after "pendant", "durée", "dans" or "pour" are never a time.
 */
public class FRTimeExpressionParser extends ParserAbstract {

    private static final String PART_OF_DAY = "(du\\s+matin|de\\s+l'après-midi|de\\s+l’après-midi|du\\s+soir)";

    /**
     * Group 1 the leading separator, 2 the word before the time, 3 midi/minuit, 4 hour, 5 the
     * hour unit or colon, 6 minute, 7 the part of the day.
     */
    private static final String FIRST_PATTERN = "(?<!pendant|durée|dans|pour)(^|\\s|\\()" +
            "((?:à|a|vers|dès|de|entre)\\s+)?" +
            "(?:(midi|minuit)|(\\d{1,2})\\s*(h|heures?|:)?\\s*(\\d{2})?)" +
            "(?:\\s+" + PART_OF_DAY + ")?" +
            "(?=\\W|$)";

    /**
     * Applied right behind the first time. Group 1 the range word, 2 midi/minuit, 3 hour, 4 the
     * unit, 5 minute, 6 the part of the day.
     */
    private static final String SECOND_PATTERN = "^\\s*(-|–|à|a|jusqu'à|jusqu’à|et)\\s*" +
            "(?:(midi|minuit)|(\\d{1,2})\\s*(h|heures?|:)?\\s*(\\d{2})?)" +
            "(?:\\s+" + PART_OF_DAY + ")?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(FIRST_PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        int[] time = readTime(match.group(3), match.group(4), match.group(5), match.group(6), match.group(7),
                match.group(2) != null);
        if (time == null) {
            return null;
        }
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()).replaceAll("\\s+$", ""));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        implyDate(result.start, calendar);
        setTime(result.start, time);

        Matcher second = Pattern.compile(SECOND_PATTERN, Pattern.CASE_INSENSITIVE)
                .matcher(text.substring(result.index + result.text.length()));
        boolean range = second.find();
        String prefix = match.group(2) != null ? match.group(2).trim().toLowerCase() : "";
        if (!range && match.group(5) != null && match.group(5).toLowerCase().startsWith("heure")
                && !prefix.matches("à|a|vers|dès")) {
            return null;
        }
        if (range) {
            int[] end = readTime(second.group(2), second.group(3), second.group(4), second.group(5), second.group(6), true);
            if (end != null) {
                result.end = new ParsedDateComponent(result.start);
                setTime(result.end, end);
                if (result.end.date().getTime() <= result.start.date().getTime()) {
                    result.end.imply(ParsedDateComponent.Components.DayOfMonth,
                            result.end.get(ParsedDateComponent.Components.DayOfMonth) + 1);
                }
                result.text = result.text + second.group().replaceAll("\\s+$", "");
            }
        }
        return result;
    }

    /**
     * {hour, minute, meridiem or -1}, or null when the words are no time.
     */
    private static int[] readTime(String word, String hourText, String unit, String minuteText, String partOfDay, boolean hasPrefix) {
        if (word != null) {
            return word.equalsIgnoreCase("midi") ? new int[]{12, 0, 1} : new int[]{0, 0, 0};
        }
        if (unit == null && minuteText == null && partOfDay == null && !hasPrefix) {
            return null;
        }
        // "à 9 30" without a unit is no time
        if (unit == null && minuteText != null) {
            return null;
        }
        int hour = Integer.parseInt(hourText);
        int minute = minuteText != null ? Integer.parseInt(minuteText) : 0;
        if (hour > 23 || minute > 59) {
            return null;
        }
        int meridiem = -1;
        if (partOfDay != null) {
            meridiem = partOfDay.toLowerCase().contains("matin") ? 0 : 1;
            if (meridiem == 1 && hour < 12) {
                hour += 12;
            }
        }
        return new int[]{hour, minute, meridiem};
    }

    private static void setTime(ParsedDateComponent component, int[] time) {
        component.assign(ParsedDateComponent.Components.Hour, time[0]);
        component.assign(ParsedDateComponent.Components.Minute, time[1]);
        component.assign(ParsedDateComponent.Components.Second, 0);
        if (time[2] >= 0) {
            component.assign(ParsedDateComponent.Components.Meridiem, time[2]);
        } else {
            component.imply(ParsedDateComponent.Components.Meridiem, time[0] >= 12 ? 1 : 0);
        }
    }
}
