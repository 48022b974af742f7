/*
 * Recognises German casual day words such as jetzt, heute, morgen, übermorgen, gestern and
 * vorgestern, plus night phrases, each optionally followed by a part of the day, and turns them
 * into a date relative to the reference date. extract first moves a calendar set to the reference
 * by whole days according to the phrase. It then implies an hour and sets the meridiem for any
 * part of day, and finally assigns year, month and day from the moved calendar.
 */
package com.zaltebex.chrono.parser.de;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DECasualDateParser extends ParserAbstract {

    /**
     * Group 1 is the boundary character and group 2 the whole phrase. Groups 3, 4 and 5 hold a
     * part of day after heute or diese, after (über)morgen, and after (vor)gestern; they sit in
     * different alternatives, so at most one is set.
     */
    private static String regPattern = "(\\W|^)" +
            "(?:(?:beginnt?|start(?:et)?)\\s*)?" +
            "(?:(?:von|ab|zwischen)?\\s*)?" +
            "(jetzt|(?:heute|diese[nrm]?)\\s*(morgen|vormittag|mittag|nachmittag|abend)|(?:heute|dieser?)\\s*nacht|heute|(?:(?:ü|ue)ber)?morgen(?:\\s*(morgen|vormittag|mittag|nachmittag|abend|nacht))?|(?:vor)?gestern(?:\\s*(morgen|vormittag|mittag|nachmittag|abend|nacht))?|letzter?\\s*nacht)" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(DECasualDateParser.regPattern, Pattern.CASE_INSENSITIVE);
    }


    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {

        // The match begins with the boundary character of group 1, so the index is advanced by its
        // length and the text is trimmed by the same amount below.
        ParsedResult result = new ParsedResult(this,
                (match.start() + match.group(1).length()),
                match.group()
        );

        Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.setTime(referenceDate);

        result.start = new ParsedDateComponent();
        result.text = result.text.substring(match.group(1).length());

        String extractedDate = match.group(2).toLowerCase();

        // The prefixes don't overlap: übermorgen does not start with morgen and vorgestern does
        // not start with gestern, so each phrase reaches one branch. A bare heute, and the heute
        // or diese plus part-of-day forms, reach none and keep the reference day.
        if (extractedDate.matches("(?:heute|dieser?)\\s*nacht")) {
            result.start.imply(ParsedDateComponent.Components.Hour, 0); // default to midnight for tonight
            // With a reference of 22:00 on 10 May, heute Nacht gives midnight of 11 May; up to
            // 06:59 the same day is kept.
            if (calendar.get(Calendar.HOUR_OF_DAY) > 6) {
                // if it's past 6am then the coming midnight is on the next day
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
        } else if (extractedDate.startsWith("morgen")) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        } else if (extractedDate.matches("^(?:ü|ue)bermorgen.*")) {
            calendar.add(Calendar.DAY_OF_MONTH, 2);
        } else if (extractedDate.startsWith("gestern")) {
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        } else if (extractedDate.startsWith("vorgestern")) {
            calendar.add(Calendar.DAY_OF_MONTH, -2);
        } else if (extractedDate.matches("letzter?\\s*nacht")) {
            result.start.imply(ParsedDateComponent.Components.Hour, 0); // default to midnight
            // At 03:00 on 10 May, letzte Nacht gives 9 May with hour 0 implied.
            if (calendar.get(Calendar.HOUR_OF_DAY) < 6) {
                // if it's before 6am then assume it's the previous day
                calendar.add(Calendar.DAY_OF_MONTH, -1);
            }
        } else if (extractedDate.matches("jetzt")) {
            result.start.assign(ParsedDateComponent.Components.Hour, calendar.get(Calendar.HOUR_OF_DAY));
            result.start.assign(ParsedDateComponent.Components.Minute, calendar.get(Calendar.MINUTE));
        }

        String extractedTime = null;
        if (match.group(3) != null) {
            extractedTime = match.group(3);
        } else if (match.group(4) != null) {
            extractedTime = match.group(4);
        } else {
            extractedTime = match.group(5);
        }

        if (extractedTime != null) {
            // Lowercased because the pattern ignores case while the switch compares exactly.
            // "morgen abend" thus gives the next day with hour 18 implied and meridiem 1; mittag
            // and nacht leave the meridiem open.
            switch (extractedTime.toLowerCase()) {
                case "morgen":
                    result.start.imply(ParsedDateComponent.Components.Hour, 6);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 0);
                    break;
                case "vormittag":
                    result.start.imply(ParsedDateComponent.Components.Hour, 9);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 0);
                    break;
                case "mittag":
                    result.start.imply(ParsedDateComponent.Components.Hour, 12);
                    break;
                case "nachmittag":
                    result.start.imply(ParsedDateComponent.Components.Hour, 15);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
                case "abend":
                    result.start.imply(ParsedDateComponent.Components.Hour, 18);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
                case "nacht":
                    result.start.imply(ParsedDateComponent.Components.Hour, 0);
                    break;
            }
        }

        // Assigned after all shifts, so the fields follow any roll-over: morgen on 31 December
        // gives 1 January of the next year. Calendar months are zero-based, hence the plus one.
        result.start.assign(ParsedDateComponent.Components.Year,
                calendar.get(Calendar.YEAR));
        result.start.assign(ParsedDateComponent.Components.Month,
                (calendar.get(Calendar.MONTH) + 1));
        result.start.assign(ParsedDateComponent.Components.DayOfMonth,
                calendar.get(Calendar.DAY_OF_MONTH));


        return result;
    }
}
