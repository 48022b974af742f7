package com.zaltebex.chrono.parser.en;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Month before day: "May 20", "June 3rd, 2026", "on March the fifth", "May 20-22". A number
 * followed by a colon or am/pm is a time, not a day.
 */
public class ENMonthNameMiddleEndianParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 the month, 3 the day as digits, 4 the day as an ordinal
     * word, 5 the end day of a range, 6 the year.
     */
    private static final String PATTERN = "(\\W|^)" +
            "(?:on\\s+)?(?:" + EnglishConstants.WEEKDAY_PATTERN + ",?\\s+)?" +
            "(" + EnglishConstants.MONTH_PATTERN + ")\\s*(?:the\\s+)?" +
            "(?:(\\d{1,2})(?:st|nd|rd|th)?|(" + EnglishConstants.ORDINAL_WORDS_PATTERN + "))" +
            "(?!\\s*(?::\\d|a\\.?m\\b|p\\.?m\\b|o'?\\s?clock))" +
            "(?:\\s*(?:-|–|to|until)\\s*(\\d{1,2})(?:st|nd|rd|th)?(?!\\s*(?::\\d|a\\.?m\\b|p\\.?m\\b)))?" +
            "(?:,?\\s*(\\d{4}))?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        int month = EnglishConstants.valueForMonth(match.group(2));
        int day = match.group(3) != null ? Integer.parseInt(match.group(3)) : EnglishConstants.valueForOrdinal(match.group(4));
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));
        if (!ENMonthNameLittleEndianParser.fillDate(result, referenceDate, day, match.group(5), month, match.group(6))) {
            return null;
        }
        return result;
    }
}
