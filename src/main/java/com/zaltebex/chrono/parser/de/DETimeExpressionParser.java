/*
 * Recognises German clock times in text, such as "um 8 Uhr abends", "14:30" or "0830 Uhr", and
 * optionally reads a following end time or duration. pattern() supplies the start-time expression,
 * and extract() turns one match into a ParsedResult whose hour, minute and zero second are
 * assigned on the reference date. extract() then tries the range expression on the text right
 * after the match to fill an end. When no range follows, it tries the duration expression instead.
 * Meridiem words before or after a number move the hour to the afternoon or to midnight, and the
 * two ends of a range settle each other's AM/PM when only one of them is marked.
 */
package com.zaltebex.chrono.parser.de;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DETimeExpressionParser extends ParserAbstract {


    /**
     * Start-time expression. Group 1 is the leading separator (start of text, whitespace or the
     * 'T' of an ISO date-time), group 2 is a meridiem word before the number, and group 3 is the
     * hour as 1–4 digits or a German number word. Groups 4 and 5 are minutes and seconds after an
     * ASCII or full-width colon, group 6 is a trailing "uhr" and group 7 is a meridiem word after
     * the number. The number must be followed by whitespace or the end of the text.
     */
    protected static String FIRST_REG_PATTERN =
            "(^|\\s|T)" +
                    "(?:(?:um|beginnt(?:\\sum)?|startet(?:\\sum)?|beginn(?:\\sum)?|start(?:\\sum)?|von|ab|zwischen|zeit)\\s*)?" +
                    "(?:(morgens|am\\smorgen|früh|in\\sder\\sfrühe|vormittags|am\\svormittag|mittags|am\\smittag|" +
                    "nachmittags|am\\snachmittag|abends|am\\sabend|nachts|in\\sder\\snacht)(?:\\sum)?\\s*)?" +
                    "(\\d{1,4}|(?:null|ein|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|dreizehn|vierzehn|fünfzehn|sechszehn|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig))" +
                    "(?:(?:\\:|\\：)(\\d{1,2})(?:(?:\\:|\\：)(\\d{2}))?)?" +
                    "(?!\\S)(\\s*uhr)?(?:\\s*(morgens|am\\smorgen|früh|in\\sder\\sfrühe|vormittags|am\\svormittag|mittags|am\\smittag|" +
                    "nachmittags|am\\snachmittag|abends|am\\sabend|nachts|in\\sder\\snacht))?" +
                    "(?=\\W|$)";


    
    /**
     * Range-end expression, anchored to the text directly after the start time and opening with a
     * separator such as a dash, tilde, "bis", "und" or "endet um". Groups 2 to 7 have the same
     * roles as in the start expression, so extract() reads both the same way.
     */
    protected static String SECOND_REG_PATTERN =
            "^\\s*(\\-|\\–|\\~|\\〜|bis|(?:und\\s)?(?:endet|ende)(?:\\sum)?|und|\\?)\\s*" +
                    "(?:(morgens|am\\smorgen|früh|in\\sder\\sfrühe|vormittags|am\\svormittag|mittags|am\\smittag|" +
                    "nachmittags|am\\snachmittag|abends|am\\sabend|nachts|in\\sder\\snacht)(?:\\sum)?\\s*)?" +
                    "(\\d{1,4}|(?:null|ein|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|dreizehn|vierzehn|fünfzehn|sechszehn|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig))" +
                    "(?:(?:\\:|\\：)(\\d{1,2})(?:(?:\\:|\\：)(\\d{1,2}))?)?" +
                    "(?!\\S)(\\s*uhr)?(?:\\s*(morgens|am\\smorgen|früh|in\\sder\\sfrühe|vormittags|am\\svormittag|mittags|am\\smittag|" +
                    "nachmittags|am\\snachmittag|abends|am\\sabend|nachts|in\\sder\\snacht))?" +
                    "(?=\\W|$)";

    // Duration following the time, e.g. "für zwei Stunden"
    protected static String THIRD_REG_PATTERN =
            "^\\s*(für|dauert?)?\\s*" +
                    "((?:eins|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|dreizehn|vierzehn|fünfzehn|sechszehn|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig)|[0-9]+|eine?(?:\\s*paar)?|eine\\shalbe|(?:anderthalb|eineinhalb|zweieinhalb|dreieinhalb|viereinhalb|fünfeinhalb|sechseinhalb|siebeneinhalb|achteinhalb|neuneinhalb|zehneinhalb|elfeinhalb|zwölfeinhalb))" +
                    "\\s*(min(?:ute)?n?|stunden?)\\s*(und\\s)?((?:eins|zwei|drei|vier|fünf|fuenf|sechs|sieben|acht|neun|zehn|elf|zwölf|zwoelf|dreizehn|vierzehn|fünfzehn|sechszehn|siebenzehn|achtzehn|neunzehn|zwanzig|einundzwanzig|zweiundzwanzig|dreiundzwanzig)|[0-9]+)?\\s*(min(?:ute)?n?)?(\\s*lang)?" +
                    "\\s*" + "(?=\\W|$)";


    @Override
    protected Pattern pattern() {
        // Compiled case-insensitive so "Uhr", "UM" or "Abends" also match; only this start
        // expression is handed to the base parser, while the range and duration expressions are
        // applied inside extract().
        return Pattern.compile(FIRST_REG_PATTERN, Pattern.CASE_INSENSITIVE);
    }

    @Override
    protected ParsedResult extract(String text, Date reference, Matcher matches, ChronoOption option) {

        // Supplies the implied date and is reused later as a scratch calendar for adding a
        // duration.
        Calendar referenceCalendar = Calendar.getInstance();
        referenceCalendar.setTime(reference);


        if (matches.group(3) == null && matches.group(7) == null && matches.group(2) == null && matches.group(4) == null) {
            return null;
        }

        ParsedResult result = new ParsedResult();
        result.tags.add(this.getClass().getName());

        // The date is only implied, so a date stated elsewhere can still override it; a bare time
        // falls on the reference day.
        result.start.imply(ParsedDateComponent.Components.DayOfMonth, referenceCalendar.get(Calendar.DAY_OF_MONTH));
        result.start.imply(ParsedDateComponent.Components.Month, referenceCalendar.get(Calendar.MONTH) + 1);
        result.start.imply(ParsedDateComponent.Components.Year, referenceCalendar.get(Calendar.YEAR));

        int hour;

        String hourString = matches.group(3).toLowerCase();

        // A result other than -1 marks group 3 as a number word rather than digits.
        if (GermanConstants.valueForNumber(hourString) != -1) {
            // number words only count as an hour when followed by "uhr"
            if (matches.group(6) == null) {
                return null;
            }
            hour = (int) GermanConstants.valueForNumber(hourString);
        } else {
            hour = Integer.parseInt(hourString);
        }

        int minute;
        if (matches.group(4) != null) {
            minute = Integer.parseInt(matches.group(4));
        } else {
            // Without a colon, a 3–4 digit number is split as HHMM: "0830" parses to 830, giving
            // hour 8 and minute 30, and "1530" gives 15:30.
            if (hour > 100) {
                minute = hour % 100;
                hour = hour / 100;
            } else {
                minute = 0;
            }
        }

        // Rejects impossible values such as "1275" (minute 75) or "2530" (hour 25); hour 24 itself
        // passes.
        if (minute >= 60) {
            return null;
        }

        if (hour > 24) {
            return null;
        }

        // 1 means PM and -1 means not yet known; 0 (AM) is set only by a morning or night word
        // below.
        int meridiem = hour >= 12 ? 1 : -1;

        String meridiemStr = null;

        // A meridiem word after the number wins over one before it.
        if (matches.group(7) != null) {
            meridiemStr = matches.group(7);
        } else {
            meridiemStr = matches.group(2);
        }

        if (meridiemStr != null) {
            meridiemStr = meridiemStr.toLowerCase();

            // Morning and night words give AM, so "nachts um 12 Uhr" becomes 0:00; every other
            // listed word (mittags, nachmittags, abends and their "am ..." forms) gives PM,
            // turning "8 Uhr abends" into 20:00 and leaving 12 as noon.
            if (meridiemStr.equals("morgens")
                    || meridiemStr.equals("vormittags")
                    || meridiemStr.equals("am morgen")
                    || meridiemStr.equals("am vormittag")
                    || meridiemStr.equals("nachts")
                    || meridiemStr.equals("in der nacht")
                    || meridiemStr.contains("früh")) {
                meridiem = 0; // morning
                //12am is considered as midnight, not noon
                if (hour == 12) hour = 0;

            } else {
                meridiem = 1;
                //12pm is considered as noon
                if (hour < 12) hour += 12;
            }
        }

        // An hour of 12 or more is PM whatever the word said, e.g. "morgens 14 Uhr" stays 14:00.
        if (hour >= 12) {
            meridiem = 1;
        }


        // Index and text leave out the group 1 separator, so the result starts at the keyword or
        // number.
        result.index = matches.start() + matches.group(1).length();
        result.text = matches.group().substring(matches.group(1).length());

        result.start.assign(ParsedDateComponent.Components.Hour, hour);
        result.start.assign(ParsedDateComponent.Components.Minute, minute);
        result.start.assign(ParsedDateComponent.Components.Second, 0);

        // A meridiem fixed by a word or by an hour of 12 or more is assigned as certain; otherwise
        // AM is only implied, which lets the range logic below still move the start to PM.
        if (meridiem >= 0) {
            result.start.assign(ParsedDateComponent.Components.Meridiem, meridiem);
        } else {
            if (hour < 12) {
                result.start.imply(ParsedDateComponent.Components.Meridiem, 0); // AM
            } else {
                result.start.imply(ParsedDateComponent.Components.Meridiem, 1); // PM
            }
        }

        // Pattern matching -
        // For text like 100hrs-200hrs, 0800-1800
        String secondText = text.substring(result.index + result.text.length());
        // The range expression is anchored with ^, so it only matches text that directly follows
        // the start time.
        Matcher secondMatche = Pattern.compile(SECOND_REG_PATTERN, Pattern.CASE_INSENSITIVE).matcher(secondText);

        //For second matches
        // For text like 1pm-3am
        if (secondMatche.find()) {

            hourString = secondMatche.group(3).toLowerCase();
            if (GermanConstants.valueForNumber(hourString) != -1) {
                // number words only count as an hour when followed by "uhr"
                if (secondMatche.group(6) == null) {
                    // Returning here, or at the checks below, keeps the start-only result: no end
                    // is created and the trailing text is not added.
                    return result;
                }
                hour = (int) GermanConstants.valueForNumber(hourString);
            } else {
                hour = Integer.parseInt(hourString);
            }

            if (secondMatche.group(4) != null) {
                minute = Integer.parseInt(secondMatche.group(4));

                if (minute >= 60) {
                    return result;
                }

            } else if (hour > 100) {
                minute = hour % 100;
                hour = hour / 100;
            } else {
                minute = 0;
            }

            if (minute >= 60) {
                return result;
            }

            if (hour > 24) {
                return result;
            }

            // Make a copy of the start component
            if (result.end == null) {
                // The end begins as a copy of the start, so it carries the implied date and zero
                // second; only hour, minute and meridiem are overwritten.
                result.end = new ParsedDateComponent(result.start);
            }

            // Recomputed for the end hour on the same scale as the start: 1 for PM, -1 for
            // unknown, and 0 only from a morning word.
            meridiem = hour >= 12 ? 1 : -1;

            meridiemStr = null;
            if (secondMatche.group(7) != null) {
                meridiemStr = secondMatche.group(7);
            } else {
                meridiemStr = secondMatche.group(2);
            }

            if (meridiemStr != null) {
                meridiemStr = meridiemStr.toLowerCase();

                if (meridiemStr.equals("morgens")
                        || meridiemStr.equals("vormittags")
                        || meridiemStr.equals("am morgen")
                        || meridiemStr.equals("am vormittag")
                        || meridiemStr.equals("nachts")
                        || meridiemStr.equals("in der nacht")
                        || meridiemStr.contains("früh")) {
                    // An AM-marked 12 at the end is midnight, which lies on the following day
                    // unless the day was stated, e.g. "22 bis 12 Uhr nachts" ends at 0:00 on the
                    // next day.
                    if (hour == 12) {
                        hour = 0;
                        if (!result.end.isCertain(ParsedDateComponent.Components.DayOfMonth)) {
                            result.end.imply(ParsedDateComponent.Components.DayOfMonth,
                                    result.end.get(ParsedDateComponent.Components.DayOfMonth) + 1);
                        }
                    }
                    meridiem = 0;
                } else {
                    // Other words make the end PM, so "bis 6 Uhr abends" gives 18:00.
                    if (hour < 12) hour += 12;
                    meridiem = 1;
                }

                // Implications of each case
                if (!result.start.isCertain(ParsedDateComponent.Components.Meridiem)) {
                    // Start at AM
                    if (meridiem == 0) {
                        // Only reached when the start had no meridiem word and an hour below 12,
                        // so its AM was merely implied; an AM end keeps the start AM.
                        result.start.imply(ParsedDateComponent.Components.Meridiem, 0);
                        if (result.start.get(ParsedDateComponent.Components.Hour) == 12) {
                            result.start.assign(ParsedDateComponent.Components.Hour, 0);
                        }
                    } else {
                        // For example, "8 bis 9 Uhr abends" gives sh 8 and an end hour of 21,
                        // which is above 8 + 12, so the start becomes 20:00; "10 bis 3 Uhr
                        // nachmittags" gives 15, which is not above 22, so the start stays 10:00
                        // AM.
                        int sh = result.start.get(ParsedDateComponent.Components.Hour);
                        int sm = result.start.get(ParsedDateComponent.Components.Minute);

                        if (sh > 12 || hour > sh + 12 || (hour == sh + 12 && minute > sm)) {
                            // An AM start would make the range longer than 12 hours, so the start is PM
                            result.start.imply(ParsedDateComponent.Components.Meridiem, 1);
                            if (result.start.get(ParsedDateComponent.Components.Hour) < 12) {
                                result.start.assign(ParsedDateComponent.Components.Hour, result.start.get(ParsedDateComponent.Components.Hour) + 12);
                            }
                        } else {
                            // Otherwise the start is assumed to be AM
                            result.start.imply(ParsedDateComponent.Components.Meridiem, 0);
                            if (result.start.get(ParsedDateComponent.Components.Hour) == 12) {
                                result.start.assign(ParsedDateComponent.Components.Hour, 0);
                            }
                        }
                    }


                }
            }

            // The end's text, separator included, is appended so the result covers the whole
            // range.
            result.text = result.text + secondMatche.group();
            result.end.assign(ParsedDateComponent.Components.Hour, hour);
            result.end.assign(ParsedDateComponent.Components.Minute, minute);

            if (meridiem >= 0) {
                result.end.assign(ParsedDateComponent.Components.Meridiem, meridiem);
            } else {
                boolean startAtPM = result.start.isCertain(ParsedDateComponent.Components.Meridiem)
                        && result.start.get(ParsedDateComponent.Components.Meridiem) == 1;
                if (startAtPM) {
                    // e.g. 23:00-3: the end is AM
                    if (result.start.get(ParsedDateComponent.Components.Hour) - 12 > hour) {
                        result.end.imply(ParsedDateComponent.Components.Meridiem, 0);
                    } else {
                        // otherwise the end is PM as well
                        result.end.imply(ParsedDateComponent.Components.Meridiem, 1);
                        // E.g. "14 - 5": 14 - 12 = 2 is not above 5, so the end becomes 17:00.
                        if (hour < 12) {
                            result.end.assign(ParsedDateComponent.Components.Hour, hour + 12);
                        }
                    }
                }

                // This reads the start's meridiem whether assigned or implied; with "8 - 10" the
                // start is not above the end, so the end stays 10 with no meridiem set.
                boolean startAtAM = result.start.get(ParsedDateComponent.Components.Meridiem) == 0;
                if (startAtAM) {
                    // an AM start after the end hour makes the end PM, e.g. 10-3
                    if (result.start.get(ParsedDateComponent.Components.Hour) > hour) {
                        result.end.imply(ParsedDateComponent.Components.Meridiem, 1);
                        if (hour < 12) {
                            result.end.assign(ParsedDateComponent.Components.Hour, hour + 12);
                        }
                    }
                }
            }


            // No potential of 23:00-01:00 (11pm-1am) as AM-PM. So always go to the next day.
            if (result.end.date().getTime() < result.start.date().getTime()) {
                result.end.imply(ParsedDateComponent.Components.DayOfMonth,
                        result.end.get(ParsedDateComponent.Components.DayOfMonth) + 1);
            }

        } else {
            // A bare number without a range is not taken as a time
            if (result.text.matches("^\\d+$")) return null;

            // Pattern matching for third pattern and Transform the time to Date ComponentTime for adding the duration
            Matcher thirdMatche = Pattern.compile(THIRD_REG_PATTERN, Pattern.CASE_INSENSITIVE).matcher(text.substring(result.index + result.text.length()));
            // A duration is taken only when introduced by "für"/"dauert" or closed by "lang"; a
            // bare "2 Stunden" after the time is left unconsumed.
            if (thirdMatche.find() && (thirdMatche.group(1) != null || thirdMatche.group(7) != null)) {
                // Minutes are added on a calendar set to the start, so they carry over into hours;
                // only hour and minute are read back into the end, and the day moves on when the
                // end falls before the start.
                referenceCalendar.setTimeInMillis(result.start.date().getTime());

                // Kept as a double so halves such as "eine halbe" (0.5) can be scaled to minutes.
                double accumulatedDuration = 0;

                // Duration Quantity
                int num;

                String duration = thirdMatche.group(2).toLowerCase();

                // Checked in this order: number word, "eine" as 1, an "…einhalb"/"anderthalb"
                // word, any "paar" as 3, any "halbe" as 0.5, then digits; text that fits none of
                // them adds nothing.
                if (GermanConstants.valueForNumber(duration) != -1) {
                    accumulatedDuration += GermanConstants.valueForNumber(duration);
                }else if(duration.equals("eine")){
                    accumulatedDuration += 1;
                }else if (duration.matches("(?:anderthalb|eineinhalb|zweieinhalb|dreieinhalb|viereinhalb|fünfeinhalb|sechseinhalb|siebeneinhalb|achteinhalb|neuneinhalb|zehneinhalb|elfeinhalb|zwölfeinhalb)")) {
                    accumulatedDuration += GermanConstants.valueForHalfNumber(duration);
                }  else if (duration.matches(".*paar.*")) {
                    accumulatedDuration += 3;
                } else if (duration.matches(".*halbe.*")) {
                    accumulatedDuration += 0.5;
                }else {
                    try {
                        num = Integer.valueOf(duration);
                        accumulatedDuration += num;
                    } catch (NumberFormatException e) {
                        //NO-OP
                    }
                }

                String unit = thirdMatche.group(3).toLowerCase();

                // Duration in hours
                if (unit.matches("stunde.*")) {
                    // More than 23 hours is not turned into an end; the start-only result is
                    // returned and the duration text stays unconsumed.
                    if (accumulatedDuration > 23) return result;
                    // Hours become rounded minutes, so 0.5 hours adds 30 minutes and 1.5 hours
                    // adds 90.
                    referenceCalendar.add(Calendar.MINUTE, (int) Math.round(accumulatedDuration * 60));

                    // Additional minutes after the hours
                    duration = thirdMatche.group(5);
                    if (duration != null) {
                        double extraDurationMinute = 0;
                        if (GermanConstants.valueForNumber(duration) != -1) {
                            extraDurationMinute += GermanConstants.valueForNumber(duration);
                        } else {
                            try {
                                num = Integer.valueOf(duration);
                                extraDurationMinute += num;
                            } catch (NumberFormatException e) {
                                //NO-OP
                            }
                        }

                        // Extra minutes count only when followed by a minute unit, as in "2
                        // Stunden und 15 Minuten"; a number alone after the hours is ignored.
                        unit = thirdMatche.group(6);
                        if (unit != null && unit.toLowerCase().matches("min.*")) {
                            referenceCalendar.add(Calendar.MINUTE, (int) Math.round(extraDurationMinute));
                        }
                    }
                } else if (unit.matches("min.*")) {   // 5 mins
                    // E.g. "für 90 min" from 23:00 moves the calendar to 0:30, and the day check
                    // below then moves the end to the next day.
                    referenceCalendar.add(Calendar.MINUTE, (int) Math.round(accumulatedDuration));
                }

                if (result.end == null) {
                    result.end = new ParsedDateComponent(result.start);
                }

                result.end.assign(ParsedDateComponent.Components.Hour, referenceCalendar.get(Calendar.HOUR_OF_DAY));
                result.end.assign(ParsedDateComponent.Components.Minute, referenceCalendar.get(Calendar.MINUTE));
                if (result.end.date().getTime() < result.start.date().getTime()) {
                    result.end.imply(ParsedDateComponent.Components.DayOfMonth,
                            result.end.get(ParsedDateComponent.Components.DayOfMonth) + 1);
                }
                // The duration text is appended only after the end has been set.
                result.text += thirdMatche.group();
            }
        }

        return result;
    }
}
