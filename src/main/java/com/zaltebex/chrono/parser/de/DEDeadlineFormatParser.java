/*
 * Turns German relative offsets such as "in 3 Tagen", "nach einer halben Stunde", "in anderthalb
 * Wochen" or "nächsten Monat" into a date measured from the reference. extract first reduces the
 * quantity (a number word, digits, a fixed word, a half form, or a modifier like letzte or
 * nächste) to a numeric amount. It then adds that amount, in the matched unit, to a calendar set
 * to the reference. Day, week, month and year units return only date fields. Hour and minute units
 * also assign the time, and any other unit leaves the reference time implied.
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

public class DEDeadlineFormatParser extends ParserAbstract {

    /**
     * Group 2 holds a quantity after in or nach, group 3 a modifier word and group 4 the unit; the
     * two alternatives make exactly one of groups 2 and 3 set.
     */
    static protected String regPattern = "(\\W|^)"+
            "(?:(?:beginnt?|start(?:et)?|ab|zwischen)\\s*)?"+
            "(?:" +
                "(?:in|nach)\\s*" +
                "((?:eins|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|dreizehn|vierzehn|fünfzehn|sechszehn|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig)|[0-9]+" +
                    "|einigen" +
                    "|eine[rm]\\s*halben" +
                    "|eine[rm]" +
                    "|(?:anderthalb|eineinhalb|zweieinhalb|dreieinhalb|viereinhalb|fünfeinhalb|sechseinhalb|siebeneinhalb|achteinhalb|neuneinhalb|zehneinhalb|elfeinhalb|zwölfeinhalb))" +
                "|(?:in(?:\\sde[r|m])?|im)?\\s*(diese[rnsm]?|letzte[rnsm]?|nächste[rnsm]?|kommende[rnsm]?|übernächste[rnsm]?)" +
            ")\\s*" +
            "(sekunden?|min(?:ute)?n?|stunden?|tag(?:en)?|wochen?|monat(?:en)?|jahr(?:en)?)\\s*" +
            "(?=\\W|$)";

    @Override
    protected Pattern pattern() {
        return Pattern.compile(DEDeadlineFormatParser.regPattern, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {

        ParsedResult result = new ParsedResult(this,
                (match.start() + match.group(1).length()),
                match.group());
        result.text = result.text.substring(match.group(1).length(), result.text.length());

        Calendar calendar = Calendar.getInstance(Locale.GERMAN);
        calendar.setTime(referenceDate);

        // The amount may be fractional; it is rounded only when added to the calendar.
        double num = 1.0;
        if (match.group(2) != null) {
            String numText = match.group(2).toLowerCase();
            // valueForNumber is tried first, and only a -1 result passes the text on. "einer" and
            // "einem" are compared exactly, so "einer halben" passes them and reaches the halben
            // check, giving 0.5.
            if (GermanConstants.valueForNumber(numText) != -1) {
                num = GermanConstants.valueForNumber(numText);
            } else if (numText.equals("einer") || numText.equals("einem")) {
                num = 1;
            } else if (numText.matches(".*einigen.*")) {
                num = 3.0;
            } else if (numText.matches("(?:anderthalb|eineinhalb|zweieinhalb|dreieinhalb|viereinhalb|fünfeinhalb|sechseinhalb|siebeneinhalb|achteinhalb|neuneinhalb|zehneinhalb|elfeinhalb|zwölfeinhalb)")) {
                num = GermanConstants.valueForHalfNumber(numText);
            } else if (numText.matches(".*halben.*")) {
                num = 0.5;
            } else {
                // Digits too long for an int throw here and give 0, so the offset is zero and the
                // reference date's fields are returned.
                try {
                    num = Integer.valueOf(numText);
                } catch (NumberFormatException e) {
                    num = 0;
                }
            }
        } else if (match.group(3) != null) {
            String mod = match.group(3).toLowerCase();
            // "übernächste" does not start with "nächste", so each modifier reaches one branch.
            // "diese" gives 0, so "diese Woche" yields the reference day itself.
            if (mod.startsWith("letzte")) {
                num = -1;
            } else if (mod.startsWith("diese")) {
                num = 0;
            } else if (mod.startsWith("nächste") || mod.startsWith("kommende")) {
                num = 1;
            } else if (mod.startsWith("übernächste")) {
                num = 2;
            } else {
                num = 0;
            }
        } else {
            num = 0;
        }

        String unit = match.group(4).toLowerCase();
        if (unit.matches("(tag|woche|monat|jahr).*")) {
            boolean preciseDay = false;
            if (unit.matches("tag.*")) {
                // Fractions are rounded before use. "anderthalb Tagen" gives 2 days. Weeks are
                // converted to days before rounding, so "einer halben Woche" gives 4 days.
                calendar.add(Calendar.DAY_OF_YEAR, (int) Math.round(num));
                preciseDay = true;
            } else if (unit.matches("woche.*")) {
                calendar.add(Calendar.DAY_OF_YEAR, (int) Math.round(num * 7));
                preciseDay = true;
            } else if (unit.matches("monat.*")) {
                // Calendar keeps the day within the target month, so 31 January plus one month
                // gives the last day of February. Math.round rounds halves up, so "einem halben
                // Monat" adds one month.
                calendar.add(Calendar.MONTH, (int) Math.round(num));
            } else if (unit.matches("jahr.*")) {
                calendar.add(Calendar.YEAR, (int) Math.round(num));
            }

            // the day is only certain for day and week offsets
            if (preciseDay) {
                result.start.assign(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
            } else {
                result.start.imply(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
            }

            // the month is only implied for year offsets
            if (unit.matches("jahr.*")) {
                result.start.imply(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
            } else {
                result.start.assign(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
            }
            result.start.assign(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));

            return result;
        }

        // For time units the date fields are implied from the shifted calendar, and hour and
        // minute are assigned only when an hour or minute offset was added. "in anderthalb
        // Stunden" at 23:00 adds 90 minutes, giving 00:30 the next day. Seconds match neither
        // branch, so nothing is added and the reference hour and minute are only implied.
        boolean preciseHour = false;
        if (unit.matches("stunde.*")) {
            calendar.add(Calendar.MINUTE, (int) Math.round(num * 60.0));
            preciseHour = true;
        } else if (unit.matches("min.*")) {
            calendar.add(Calendar.MINUTE, (int) Math.round(num));
            preciseHour = true;
        }

        result.start.imply(ParsedDateComponent.Components.DayOfMonth, calendar.get(Calendar.DAY_OF_MONTH));
        result.start.imply(ParsedDateComponent.Components.Month, calendar.get(Calendar.MONTH) + 1);
        result.start.imply(ParsedDateComponent.Components.Year, calendar.get(Calendar.YEAR));

        if (preciseHour) {
            result.start.assign(ParsedDateComponent.Components.Hour, calendar.get(Calendar.HOUR_OF_DAY));
            result.start.assign(ParsedDateComponent.Components.Minute, calendar.get(Calendar.MINUTE));
        } else {
            result.start.imply(ParsedDateComponent.Components.Hour, calendar.get(Calendar.HOUR_OF_DAY));
            result.start.imply(ParsedDateComponent.Components.Minute, calendar.get(Calendar.MINUTE));
        }

        return result;
    }

}
