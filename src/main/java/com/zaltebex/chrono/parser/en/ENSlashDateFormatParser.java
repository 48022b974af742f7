/*
 * Reads two slash-separated numbers with an optional year and hands them to
 * ENMonthNameLittleEndianParser.fillDate, which checks that the day exists and, when no year is
 * given, may move the date to next year. Which number is the month depends on the country of the
 * JVM default locale, not on the ChronoOption.
 */
package com.zaltebex.chrono.parser.en;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Numeric dates with slashes: "5/20", "5/20/2026", "20/5/26". The order is month/day in the
 * United States and day/month elsewhere.
 */
public class ENSlashDateFormatParser extends ParserAbstract {

    /**
     * Group 1 the leading separator, 2 and 3 the two numbers, 4 the year.
     */
    private static final String PATTERN = "(\\W|^)" +
            "(?:on\\s+)?(\\d{1,2})/(\\d{1,2})(?:/(\\d{4}|\\d{2}))?" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        // "1/2/3/4" and the like are no dates
        int after = match.end();
        // A slash just before the match lands in the separator group, so this test covers both
        // sides.
        if ((after < text.length() && text.charAt(after) == '/') || "/".equals(match.group(1))) {
            return null;
        }
        int first = Integer.parseInt(match.group(2));
        int second = Integer.parseInt(match.group(3));
        // Only country "US" reads the month first: "5/20" is May 20 there, while elsewhere it
        // fails because 20 is no month.
        boolean monthFirst = "US".equals(Locale.getDefault().getCountry());
        int month = (monthFirst ? first : second) - 1;
        int day = monthFirst ? second : first;
        if (month < 0 || month > 11) {
            return null;
        }
        String year = match.group(4);
        if (year != null && year.length() == 2) {
            Calendar ref = Calendar.getInstance();
            ref.setTime(referenceDate);
            int refYear = ref.get(Calendar.YEAR);
            // Two-digit years go into the century nearest the reference year: with reference year
            // 2040, "99" gives 2099, which is above 2090 and so becomes 1999, while "10" stays
            // 2010.
            int full = refYear - refYear % 100 + Integer.parseInt(year);
            if (full > refYear + 50) {
                full -= 100;
            } else if (full <= refYear - 50) {
                full += 100;
            }
            year = String.valueOf(full);
        }
        ParsedResult result = new ParsedResult(this, match.start() + match.group(1).length(),
                match.group().substring(match.group(1).length()));
        // The year string is now four digits, so fillDate assigns the year rather than implying
        // it.
        if (!ENMonthNameLittleEndianParser.fillDate(result, referenceDate, day, null, month, year)) {
            return null;
        }
        return result;
    }
}
