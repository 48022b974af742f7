package com.zaltebex.chrono.parser.en;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Times of day named by word: "at noon", "midnight", "in the morning", "in the evening", "at
 * night". The day is only implied, so a date parsed elsewhere can take the time.
 */
public class ENCasualTimeParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the phrase, 3 noon/midnight, 4 the part of the day.
     */
    private static final String PATTERN = "(\\W|^)" +
            "((?:at\\s+)?(noon|midday|midnight)|in\\s+the\\s+(morning|afternoon|evening)|at\\s+(night))" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(), match.group(2));
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);
        implyDate(result.start, calendar);

        String word = match.group(3) != null ? match.group(3) : (match.group(4) != null ? match.group(4) : match.group(5));
        int hour;
        switch (word.toLowerCase()) {
            case "midnight":
                hour = 0;
                break;
            case "morning":
                hour = 9;
                break;
            case "afternoon":
                hour = 15;
                break;
            case "evening":
                hour = 18;
                break;
            case "night":
                hour = 20;
                break;
            default:
                hour = 12;
                break;
        }
        result.start.assign(ParsedDateComponent.Components.Hour, hour);
        result.start.assign(ParsedDateComponent.Components.Minute, 0);
        result.start.assign(ParsedDateComponent.Components.Second, 0);
        result.start.assign(ParsedDateComponent.Components.Meridiem, hour >= 12 ? 1 : 0);
        return result;
    }
}
