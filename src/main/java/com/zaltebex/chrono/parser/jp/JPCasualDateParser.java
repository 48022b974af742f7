/*
 * Turns a Japanese relative day word into a date by moving a calendar set to the reference date by
 * whole days, and turns an optional part of the day into an implied hour. 今朝, 今夜 and 今晩 carry
 * their own part of the day, which an explicit part after them overrides. The pattern has no
 * separator group, so the match start and the whole match serve directly as index and text.
 */
package com.zaltebex.chrono.parser.jp;

import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;
import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Casual Japanese day words: 今日, 本日, 明日, 明後日, 昨日, 一昨日 (also in kana), 今朝, 今夜, 今晩,
 * and a day word with 朝, 昼, 夕方, 夜 after it (明日の夜). A part of the day implies an hour and
 * states the half of the day.
 */
public class JPCasualDateParser extends ParserAbstract {

    /**
     * Group 1 the day word, 2 the part of the day.
     */
    private static final String PATTERN =
            "(今日|きょう|本日|明後日|あさって|明日|あした|あす|一昨日|おととい|昨日|きのう|今朝|今夜|今晩)" +
            "(?:の?(朝|午前|昼|午後|夕方|晩|夜))?";

    @Override
    protected Pattern pattern() {
        // Compiled without CASE_INSENSITIVE, which would change nothing for kanji and kana.
        return Pattern.compile(PATTERN);
    }

    @Override
    protected ParsedResult extract(String text, Date referenceDate, Matcher match, ChronoOption option) {
        ParsedResult result = new ParsedResult(this, match.start(), match.group());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(referenceDate);

        String day = match.group(1);
        String part = match.group(2);
        // 今日, きょう and 本日 reach the default and keep the reference day; 今朝, 今夜 and 今晩 shift nothing
        // either, and only set the part when none followed.
        switch (day) {
            case "明後日":
            case "あさって":
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                break;
            case "明日":
            case "あした":
            case "あす":
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case "一昨日":
            case "おととい":
                calendar.add(Calendar.DAY_OF_MONTH, -2);
                break;
            case "昨日":
            case "きのう":
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                break;
            case "今朝":
                part = part == null ? "朝" : part;
                break;
            case "今夜":
            case "今晩":
                part = part == null ? "夜" : part;
                break;
            default:
                break;
        }
        if (part != null) {
            switch (part) {
                case "朝":
                case "午前":
                    result.start.imply(ParsedDateComponent.Components.Hour, 9);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 0);
                    break;
                // 昼 implies noon but leaves the meridiem unset.
                case "昼":
                    result.start.imply(ParsedDateComponent.Components.Hour, 12);
                    break;
                case "午後":
                    result.start.imply(ParsedDateComponent.Components.Hour, 15);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
                case "夕方":
                    result.start.imply(ParsedDateComponent.Components.Hour, 18);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
                // The default covers 晩 and 夜, the only parts the pattern leaves; 明日の夜 against 31
                // December gives 1 January of the next year with hour 20 and meridiem 1.
                default:
                    result.start.imply(ParsedDateComponent.Components.Hour, 20);
                    result.start.assign(ParsedDateComponent.Components.Meridiem, 1);
                    break;
            }
        }
        assignDate(result.start, calendar);
        return result;
    }
}
