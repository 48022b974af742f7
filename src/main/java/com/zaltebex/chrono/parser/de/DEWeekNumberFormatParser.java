/*
 * Recognises German calendar-week references such as "KW 12", "in der 5. Woche" or "Kalenderwoche
 * zwölf" and turns them into a date inside that week. extract() reads the week from digits, a
 * number word or an ordinal word, and requires a week keyword before or after it. It also applies
 * an optional four-digit year. It then moves a German-locale calendar to that week and assigns
 * day, month and year.
 */
package com.zaltebex.chrono.parser.de;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DEWeekNumberFormatParser extends ParserAbstract {

    /**
     * Group 1 is the leading separator, group 3 a keyword before the number, group 6 the week
     * token (digits with an optional dot, a number word or an ordinal word), group 8 a keyword
     * after it and group 9 an optional four-digit year. The lookbehinds skip numbers preceded by
     * "nächste(n/r)" or "jede(r)".
     */
    protected static String regPattern =
            "(\\W|^)(?:(?:beginnt?|start(?:et)?|ab|zwischen)\\s*)?(?:in\\s(der\\s)?)?" +
                    "(?<!nächste(?:n|r)?\\s)(" +
                    "(kw|kalenderwoche|woche(n?\\s?nummer)?)\\s*)?" +
                    "(?<!jeder?\\s)" +
                    "(([0-9]{1,2})\\.?\\s*|(?:eins|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|dreizehn|vierzehn|fünfzehn|sechszehn|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig)|" + GermanConstants.ORDINAL_WORDS_PATTERN + "\\s)" +
                    "(kw|kalenderwoche|woche)?(\\s*[0-9]{4}(?![^\\s]\\d))?" +
                    "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(regPattern, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date ref, Matcher match, ChronoOption opt) {
        ParsedResult ret = new ParsedResult(this, match.start() + match.group(1).length(), match.group());
        // The group 1 separator is removed from the text, matching the index passed above.
        ret.text = ret.text.substring(match.group(1).length());


        Calendar refCalendar = Calendar.getInstance(Locale.GERMAN);
        refCalendar.setTime(ref);
        boolean yearBased = false;

        // If the year is specified by parsing
        yearLabel:
        {
            if (match.group(9) == null) {
                break yearLabel;
            }

            int year = Integer.parseInt(match.group(9).trim());
            // Only years from 2011 to 2049 are applied; any other year is ignored and the week
            // falls in the reference year or the next one.
            if (year > 2010 && year < 2050) {
                refCalendar.set(Calendar.YEAR, year);
                yearBased = true;
            }
        }
        int week;
        // Trimmed because the digit form may carry trailing spaces. The lookups then try number
        // words, the three ordinal word lists (list position + 1 is the week) and finally digits
        // with an optional trailing dot, e.g. "12." gives 12.
        String matchWeekStr = match.group(6).trim().toLowerCase();
        if (GermanConstants.valueForNumber(matchWeekStr) != -1) {
            week = (int) GermanConstants.valueForNumber(matchWeekStr);
        } else {
            int temp = Arrays.asList(GermanConstants.ORDINAL_WORDS_1).indexOf(match.group(6).trim().toLowerCase());
            if(temp != -1) {
                week = temp + 1;
            } else {
                temp = Arrays.asList(GermanConstants.ORDINAL_WORDS_2).indexOf(match.group(6).trim().toLowerCase());
                if(temp != -1) {
                    week = temp + 1;
                } else {
                    temp = Arrays.asList(GermanConstants.ORDINAL_WORDS_3).indexOf(match.group(6).trim().toLowerCase());
                    if(temp != -1) {
                        week = temp + 1;
                    } else {
                        try {
                            if (matchWeekStr.endsWith(".")) {
                                week = Integer.valueOf(matchWeekStr.substring(0, matchWeekStr.length()-1));
                            }else{
                                week = Integer.valueOf(matchWeekStr);
                            }
                        } catch (NumberFormatException e) {
                        	return null;                        
                        }
                    }
                }
            }
        }
        String kwordMid = match.group(3);
        String kwordEnd = match.group(8);
        // Without "KW", "Kalenderwoche" or "Woche" on either side, a number is not taken as a
        // week, and weeks outside 1–53 are rejected.
        if ((kwordMid == null && kwordEnd == null) || week < 1 || week > 53) {
            return null;
        }

        // a week well before the current one refers to next year
        if (week < refCalendar.get(Calendar.WEEK_OF_YEAR) - 4 && !yearBased) {
            refCalendar.add(Calendar.YEAR, 1);
        }
        // Setting the week keeps the calendar's other fields, so the result is a day within that
        // week as numbered under the calendar's German-locale rules.
        refCalendar.set(Calendar.WEEK_OF_YEAR, week);

        // Day, month and year are all assigned as certain; no time of day is set.
        ret.start.assign(ParsedDateComponent.Components.DayOfMonth,
                refCalendar.get(Calendar.DAY_OF_MONTH));
        ret.start.assign(ParsedDateComponent.Components.Month,
                refCalendar.get(Calendar.MONTH) + 1);
        ret.start.assign(ParsedDateComponent.Components.Year,
                refCalendar.get(Calendar.YEAR));

        return ret;
    }
}
