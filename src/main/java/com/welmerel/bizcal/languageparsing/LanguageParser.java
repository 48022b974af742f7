/*
 * Turns a natural-language sentence into an Intent whose extras describe a calendar entry: begin
 * and end times, all-day flag, title, location, description, reminder minutes, subtasks and
 * repetition data. The constructor picks the best of several candidate phrasings and normalises it
 * into mInput. getIntentFromInput then runs the date parser, removes repetition and duration
 * phrases, and splits the leftover text into components. While doing so it records the matched
 * character ranges in mMarkerList. getBestMatchIncludingSpans turns those ranges into highlighted
 * text, so it only shows highlights after getIntentFromInput has run. Each subclass supplies the
 * language-specific patterns, word lists and term parsers through the abstract hooks.
 */
package com.welmerel.bizcal.languageparsing;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.speech.RecognizerIntent;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.welmerel.bizcal.BizCalApplication;
import com.welmerel.bizcal.languageparsing.backgroundspan.RoundedCornersBackgroundSpan;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.dftsoft.fopz.app.R;
import com.zaltebex.chrono.Chrono;
import com.zaltebex.chrono.ParsedDateComponent;
import com.zaltebex.chrono.ParsedResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class shared by all input languages; one instance handles one input sentence, because
 * mMarkerList accumulates ranges over its lifetime.
 */
public abstract class LanguageParser {
    /**
     * Must be assigned before getBestMatchFromMatches runs, since that method reads it to skip the
     * event reporting; the constructor keeps this order.
     */
    protected boolean mTestRunning = false;
    /**
     * Normalised best candidate. Every Point in mMarkerList indexes into this string until
     * getBestMatchIncludingSpans shifts them.
     */
    protected String mInput;
    /**
     * When true, getIntentFromInput never writes a fallback title from leftover text; titles found
     * through title identifiers are still kept.
     */
    protected boolean mTitleExisting;
    protected int mWeekStartDay;
    protected boolean mEventIsToday;
    protected boolean mSubtasksAllowed;
    protected int mDayOfMonthBefore;
    protected int mWeekDayBefore;
    /**
     * Reference instant for repetition rules; recalculateDateAccordingRepetitionRule takes its
     * month and, when no beginTime was parsed, also its date.
     */
    protected long mTimeInMillisBefore;
    /**
     * Ranges of recognised terms, with x as the inclusive start and y as the exclusive end, e.g.
     * (5,13) covers "tomorrow" in "Meet tomorrow".
     */
    protected ArrayList<Point> mMarkerList;
    /**
     * Leaves mInput and mMarkerList null, so getIntentFromInput and getBestMatchIncludingSpans
     * need the full constructor.
     */
    public LanguageParser() {}
    public LanguageParser(ArrayList<String> inputList, boolean titleExisting, boolean eventIsToday, boolean subtasksAllowed, int weekStartDay, int dayOfMonthBefore, int weekDayBefore,
                          long timeInMillisBefore, boolean testRunning, Context context) {
        mTestRunning = testRunning;
        // inputList must hold at least one entry, because getBestMatchFromMatches starts from its
        // first element.
        mInput = getBestMatchFromMatches(inputList, context);
        mTitleExisting = titleExisting;
        mEventIsToday = eventIsToday;
        mSubtasksAllowed = subtasksAllowed;
        mWeekStartDay = weekStartDay;
        mDayOfMonthBefore = dayOfMonthBefore;
        mWeekDayBefore = weekDayBefore;
        mTimeInMillisBefore = timeInMillisBefore;
        mMarkerList = new ArrayList<>();
    }
    /**
     * Builds the event Intent in stages. First it parses the repetition phrase. Next it parses the
     * date and picks one parser result. Then it removes repetition and duration phrases from the
     * text on either side of the date and extracts components from what is left. Finally it
     * settles the all-day state and cleans up the extras. Each extra read later (repetition_*,
     * endTime, duration_*) is written by an earlier stage or by a subclass hook.
     */
    public Intent getIntentFromInput() {
        Intent result = new Intent();
        String durationTerm = null;
        // Runs before date parsing; a non-null return means a repetition was found, and later
        // steps read the repetition_complete and repetition_first extras this call stores in
        // result.
        String repetitionTerm = parseRepetitionTerm(result, mDayOfMonthBefore);
        // The last argument is true whenever a repetition term was found or a test is running.
        List<ParsedResult> parsingResults = Chrono.Parse(mInput, !mEventIsToday, mWeekStartDay, ((repetitionTerm != null) || mTestRunning));
        ParsedResult parsingResult = null;
        String[] inputSplit = new String[2];
        String detectedStringToBeDeletedFromTitle = "";
        if (parsingResults.size() > 0) {
            if (parsingResults.size() > 1) {
                int rating;
                // Starting at -100 lets the first result with a rating above -100 win the first
                // comparison.
                int highestRating = -100;
                Set<String> tags;
                // Scores each result by its tags: +1 per tag, with holiday tags giving -29 net,
                // time-expression tags +21 and endian tags +11. Tags {EndianParser,
                // TimeExpressionParser} score 32 and beat {HolidaysParser} at -29. Because of the
                // strict comparison, a tie keeps the earlier result.
                for (ParsedResult pr : parsingResults) {
                    rating = 0;
                    tags = pr.tags;
                    for (String tag : tags) {
                        rating++;
                        if (tag.contains("HolidaysParser")) {
                            rating -= 30;
                        } else if (tag.contains("TimeExpressionParser")) {
                            rating += 20;
                        } else if (tag.contains("EndianParser")) {
                            rating += 10;
                        }
                    }
                    if (rating > highestRating) {
                        parsingResult = pr;
                        highestRating = rating;
                    }
                }
            }else {
                parsingResult = parsingResults.get(0);
            }
            if (parsingResult.start != null && parsingResult.start.date() != null) {
                result.putExtra("beginTime", parsingResult.start.date().getTime());
            }
            // A duration phrase is only looked for when the date itself carried no end.
            if (parsingResult.end != null && parsingResult.end.date() != null) {
                result.putExtra("endTime", parsingResult.end.date().getTime());
            }else {
                durationTerm = parseDurationTerm(result);
                if (durationTerm != null && durationTerm.length() > 0) {
                    int index = mInput.indexOf(durationTerm);
                    if (index != -1){
                        mMarkerList.add(new Point(index, (index + durationTerm.length())));
                    }
                }
            }
            if (repetitionTerm != null) {
                // A monthly-by-day rule is parsed again by its own hook, and that hook's return
                // replaces repetitionTerm for the marking and removal below.
                if (result.hasExtra("monthly_by_day")) {
                    repetitionTerm = parseMonthlyByDayRepetition(result, mDayOfMonthBefore);
                }
                if ((result.hasExtra("monthly_week_num") && result.hasExtra("monthly_weekday")) || result.hasExtra("monthly_last")) {
                    // A weekday-in-month rule such as "every first Sunday" only moves the date
                    // when the parsed date did not state a day of month.
                    if (!parsingResult.start.isCertain(ParsedDateComponent.Components.DayOfMonth)) {
                        recalculateDateAccordingRepetitionRule(result, parsingResult);
                    }
                }
                if (repetitionTerm.length() > 0) {
                    int index = mInput.indexOf(repetitionTerm);
                    if (index != -1){
                        mMarkerList.add(new Point(index, (index + repetitionTerm.length())));
                    }
                }
                if (result.hasExtra("repetition_second")) {
                    int index = mInput.indexOf(result.getStringExtra("repetition_second"));
                    if (index != -1){
                        mMarkerList.add(new Point(index, (index + result.getStringExtra("repetition_second").length())));
                    }
                }
            }
            // Text before the matched date span goes into slot 0 and text after it into slot 1;
            // the span itself is dropped from both.
            inputSplit[0] = mInput.substring(0, parsingResult.index);
            inputSplit[1] = mInput.substring(parsingResult.index + parsingResult.text.length());
            if (repetitionTerm != null) {
                // remove the repetition term from the title
                if (inputSplit[0].contains(result.getStringExtra("repetition_complete"))) {
                    inputSplit[0] = inputSplit[0].replace(result.getStringExtra("repetition_complete"), "").trim();
                }else if (inputSplit[0].contains(result.getStringExtra("repetition_first"))) {
                    inputSplit[0] = inputSplit[0].replace(result.getStringExtra("repetition_first"), "").trim();
                }else if (inputSplit[1].contains(result.getStringExtra("repetition_complete"))) {
                    inputSplit[1] = inputSplit[1].replace(result.getStringExtra("repetition_complete"), "").trim();
                }else if (inputSplit[1].contains(result.getStringExtra("repetition_first"))) {
                    inputSplit[1] = inputSplit[1].replace(result.getStringExtra("repetition_first"), "").trim();
                }
                if (result.hasExtra("repetition_second") && inputSplit[0].contains(result.getStringExtra("repetition_second"))) {
                    inputSplit[0] = inputSplit[0].replace(result.getStringExtra("repetition_second"), "").trim();
                }else if (result.hasExtra("repetition_second") && inputSplit[1].contains(result.getStringExtra("repetition_second"))) {
                    inputSplit[1] = inputSplit[1].replace(result.getStringExtra("repetition_second"), "").trim();
                }

                // The start pattern must match the whole trimmed prefix, and then only its group 1
                // text is removed.
                Matcher m = getRepetitionStartPattern().matcher(inputSplit[0].trim());
                if (m.matches()) {
                    inputSplit[0] = inputSplit[0].replace(m.group(1), "").trim();
                }
            }
            // Duration text is only stripped when parsing it produced an endTime.
            if (durationTerm != null && durationTerm.length() > 0 && result.hasExtra("endTime")) {
                // remove ending if existing
                if (inputSplit[0].contains(durationTerm)) {
                    inputSplit[0] = inputSplit[0].replace(durationTerm, "");
                }else if (inputSplit[1].contains(durationTerm)) {
                    inputSplit[1] = inputSplit[1].replace(durationTerm, "");
                }
            }

            // remove 'I want to ..' like prefixes
            String removedPrefixPart1 = removeIntroductoryExpression(inputSplit[0]);
            inputSplit[0] = removedPrefixPart1;
            // textBetween is text inside the matched span that is not part of the date. After
            // stripping repetition and duration words from it, it is treated as if it followed the
            // date (placement 1).
            if (parsingResult.textBetween != null && parsingResult.textBetween.trim().length() > 0) {
                String textBetween = parsingResult.textBetween;
                if (repetitionTerm != null) {
                    textBetween = textBetween.replace(result.getStringExtra("repetition_first").trim(), "").trim();
                    if (result.hasExtra("repetition_second")) {
                        textBetween = textBetween.replace(result.getStringExtra("repetition_second").trim(), "").trim();
                    }
                    Matcher m = getRepetitionStartPattern().matcher(textBetween);
                    if (m.matches()) {
                        textBetween = textBetween.replace(m.group(1), "").trim();
                    }
                }
                if (durationTerm != null && durationTerm.length() > 0 && result.hasExtra("endTime")) {
                    if (textBetween.contains(durationTerm)) {
                        textBetween = textBetween.replace(durationTerm, "").trim();
                    }
                }
                if (textBetween.length() > 0) {
                    extractComponentsFromString(result, textBetween, 1);
                }

                // Marks the matched span without textBetween. With index 10, text length 20 and
                // textBetween at offset 8 with length 5, the markers are (10,18) and (23,30). If
                // textBetween is not found, the whole span is marked.
                int index = parsingResult.text.indexOf(parsingResult.textBetween);
                if (index != -1){
                    mMarkerList.add(new Point(parsingResult.index, (parsingResult.index + index)));
                    mMarkerList.add(new Point((parsingResult.index + index + parsingResult.textBetween.length()), (parsingResult.index + parsingResult.text.length())));
                }else {
                    mMarkerList.add(new Point(parsingResult.index, (parsingResult.index + parsingResult.text.length())));
                }
            }else {
                mMarkerList.add(new Point(parsingResult.index, (parsingResult.index + parsingResult.text.length())));
            }
            // Holds the text after the date; the branches below use it to decide which side gives
            // the title.
            detectedStringToBeDeletedFromTitle = inputSplit[1];
        } else { // the inputString didn't contain a date, therefore the title = whole String
            // No date was found, so the whole input is the title candidate. Null is passed for the
            // parse result, which makes the repetition rule keep the previous month.
            String blablaTitle2 = mInput;
            // if there was a repetition term, remove it
            if (repetitionTerm != null && repetitionTerm.length() > 0){
                if (result.hasExtra("monthly_by_day")) {
                    repetitionTerm = parseMonthlyByDayRepetition(result, mDayOfMonthBefore);
                }
                if ((result.hasExtra("monthly_week_num") && result.hasExtra("monthly_weekday")) || result.hasExtra("monthly_last")) {
                    recalculateDateAccordingRepetitionRule(result, null);
                }
                int index = mInput.indexOf(repetitionTerm);
                if (index != -1){
                    mMarkerList.add(new Point(index, (index + repetitionTerm.length())));
                }
                if (blablaTitle2.contains(result.getStringExtra("repetition_complete"))) {
                    blablaTitle2 = blablaTitle2.replace(result.getStringExtra("repetition_complete"), "").trim();
                }
            }
            durationTerm = parseDurationTerm(result);
            if (durationTerm != null && durationTerm.length() > 0 && result.hasExtra("endTime")) {
                // remove ending if existing
                int index = mInput.indexOf(durationTerm);
                if (index != -1){
                    mMarkerList.add(new Point(index, (index + durationTerm.length())));
                }
                if (blablaTitle2.contains(durationTerm)) {
                    blablaTitle2 = blablaTitle2.replace(durationTerm, "");
                }else if (detectedStringToBeDeletedFromTitle.contains(durationTerm)) {
                    detectedStringToBeDeletedFromTitle = detectedStringToBeDeletedFromTitle.replace(durationTerm, "");
                }
            }

            inputSplit[0] = blablaTitle2;
        }
        // extract the components from the parts before and after the detected date
        if (inputSplit[0].length() > 0 && detectedStringToBeDeletedFromTitle.length() == 0) {
            // only the part before the date contains text
            extractComponentsFromString(result, inputSplit[0], 0);
            if (!result.hasExtra("title") && !mTitleExisting) {
                result.putExtra("title", capitalizeFirstLetter(inputSplit[0]));
            }
        }else if (inputSplit[0].length() == 0 && detectedStringToBeDeletedFromTitle.length() > 0) {
            extractComponentsFromString(result, detectedStringToBeDeletedFromTitle, 2);
            if (!result.hasExtra("title") && !mTitleExisting) {
                result.putExtra("title", capitalizeFirstLetter(detectedStringToBeDeletedFromTitle));
            }
        }else {
            extractComponentsFromString(result, inputSplit[0], 0);
            extractComponentsFromString(result, detectedStringToBeDeletedFromTitle, 2);
            if (!result.hasExtra("title") && !mTitleExisting) {
                result.putExtra("title", capitalizeFirstLetter(inputSplit[0]));
            }
        }
        // dateOnly becomes false when any tag names a parser other than the time-expression and
        // casual-time ones. allDay becomes false when a time parser tagged the result or the start
        // hour or meridiem is certain. With no parse result, both stay true.
        boolean allDay = true;
        boolean dateOnly = true;
        if (parsingResult != null && parsingResult.tags != null) {
            Set<String> tags = parsingResult.tags;
            for (String tag : tags) {
                if (tag.contains("Parser") && !tag.contains("TimeExpressionParser") && !tag.contains("CasualTimeParser")) {
                    dateOnly = false;
                }
                if (tag.contains("TimeExpressionParser") || tag.contains("CasualTimeParser")
                        || parsingResult.start.isCertain(ParsedDateComponent.Components.Hour) || parsingResult.start.isCertain(ParsedDateComponent.Components.Meridiem)) {
                    allDay = false;
                }
            }
        }
        // Keeps a time_only value already written by recalculateDateAccordingRepetitionRule, which
        // sets it to false.
        if (!result.hasExtra("time_only")) {
            result.putExtra("time_only", dateOnly);
        }
        String title = result.getStringExtra("title");
        String location = result.getStringExtra("eventLocation");
        String description = result.getStringExtra("description");

        boolean recalculate = false;
        if (allDay) {
            // Location is only checked when the title held no all-day phrase. Both values are read
            // again afterwards because a match rewrites the extra without the phrase.
            if (title != null && title.trim().length() > 0) {
                recalculate = checkForAllDayPattern(title, "title", result);
            }
            if (location != null && location.trim().length() > 0 && !recalculate) {
                recalculate = checkForAllDayPattern(location, "eventLocation", result);
            }
            title = result.getStringExtra("title");
            location = result.getStringExtra("eventLocation");
        }

        // an event with an end but without a time-based duration is regarded as an all-day event - check this only if it's not yet for sure an all-day event
        if (allDay && !recalculate && result.hasExtra("endTime") && !result.getBooleanExtra("duration_time", false)) {
            recalculate = true;
        }
        // The allDay extra is only written when it is false or confirmed; an all-day guess without
        // evidence leaves it absent.
        if (!allDay || recalculate) {
            result.putExtra("allDay", allDay);
        }

        // if this is an all-day-event, set start and end to midnight
        if (allDay && recalculate) {
            // Start and end are moved to midnight in a UTC calendar. For a duration counted in
            // days, the end first moves back one day, so a begin on the 1st with an end on the 3rd
            // becomes the 1st to the 2nd.
            long startUtcMs = result.getLongExtra("beginTime", -1);
            if (startUtcMs != -1) {
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                cal.setTimeInMillis(startUtcMs);
                result.putExtra("beginTime", DateTimeUtil.setToMidnight(cal).getTimeInMillis());

                long endDateMs = result.getLongExtra("endTime", -1);
                if (endDateMs != -1) {
                    cal.setTimeInMillis(endDateMs);
                    if (result.getBooleanExtra("duration_days", false)) {
                        cal.add(Calendar.DAY_OF_YEAR, -1);
                    }
                    result.putExtra("endTime", DateTimeUtil.setToMidnight(cal).getTimeInMillis());
                }
            }
        }

        // Empty or blank components are removed rather than stored as empty strings.
        if (title != null && title.trim().length() != 0) {
            String titleTrimmed = title.trim();
            String titleCapitalized = capitalizeFirstLetter(titleTrimmed);
            result.putExtra("title", titleCapitalized);
        }else {
            result.removeExtra("title");
        }

        // A location that is only a filtered single word is dropped; a kept location is marked
        // only if its trimmed text occurs verbatim in mInput.
        if (location != null && location.trim().length() != 0 && !getFilterOutSingleWordsPattern().matcher(location.trim()).matches()) {
            String locationTrimmed = location.trim();
            result.putExtra("eventLocation", capitalizeFirstLetter(locationTrimmed.trim()));

            int index = mInput.indexOf(locationTrimmed);
            if (index != -1){
                mMarkerList.add(new Point(index, (index + locationTrimmed.length())));
            }
        }else {
            result.removeExtra("eventLocation");
        }

        if (description != null && description.trim().length() != 0) {
            String descriptionTrimmed = description.trim();
            result.putExtra("description", capitalizeFirstLetter(descriptionTrimmed.trim()));

            int index = mInput.indexOf(descriptionTrimmed);
            if (index != -1){
                mMarkerList.add(new Point(index, (index + descriptionTrimmed.length())));
            }
        }else {
            result.removeExtra("description");
        }

        // Each subtask is marked at its first verbatim occurrence in mInput; a subtask that is not
        // found is skipped.
        if (result.hasExtra("subtasks")) {
            for (String subtask : result.getStringArrayListExtra("subtasks")) {
                int index = mInput.indexOf(subtask);
                if (index != -1){
                    mMarkerList.add(new Point(index, (index + subtask.length())));
                }
            }
        }

        return result;
    }
    /**
     * Moves beginTime to the date the monthly rule selects and keeps any begin-to-end duration. It
     * uses the previous month unless the parsed date names one, taking the time of day from
     * beginTime or from mTimeInMillisBefore.
     */
    private void recalculateDateAccordingRepetitionRule(Intent result, ParsedResult parsingResult) {
        // the event doesn't contain a date but a repetition rule which has to be considered
        // in order to calculate the date
        // ==> calculate the correct date for the event (either next day of month or next day
        // of week, depending on the repetition rule).
        // example1: "Yoga on every first Sunday in the month" - >
        // The first Sunday of the current month should be set as event date
        // example2: "I want yoga every last Sunday in the month" ->
        // The last Sunday of the current month should be set as event date
        Calendar repetitionCal = Calendar.getInstance();
        repetitionCal.setTimeInMillis(mTimeInMillisBefore);
        int monthBefore = repetitionCal.get(Calendar.MONTH);
        if (result.hasExtra("beginTime")) {
            repetitionCal.setTimeInMillis(result.getLongExtra("beginTime", 0));
        }
        if (parsingResult == null || !parsingResult.start.isCertain(ParsedDateComponent.Components.Month)) {
            // keep the previous month unless the parsed date names a month
            repetitionCal.set(Calendar.MONTH, monthBefore);
        }

        // monthly_last takes the last day of the month, e.g. the 30th in a 30-day month.
        if (result.hasExtra("monthly_last")) {
            // monthly_last: last day of the month
            repetitionCal.set(Calendar.DAY_OF_MONTH, repetitionCal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }else {
            // Finds the first matching weekday, using Calendar numbering where Sunday is 1. If the
            // month starts on a Wednesday (4) and the target is Sunday (1), the difference is -3,
            // which becomes +4, so the 5th is the first Sunday.
            repetitionCal.set(Calendar.DAY_OF_MONTH, 1);
            int monthStartingDayOfWeek = repetitionCal.get(Calendar.DAY_OF_WEEK);
            int weekday = result.getIntExtra("monthly_weekday", 0);
            if (monthStartingDayOfWeek != weekday) {
                int dateDiff = weekday - monthStartingDayOfWeek;
                if (dateDiff < 0) {
                    dateDiff += 7;
                }
                repetitionCal.add(Calendar.DAY_OF_MONTH, dateDiff);
            }
            int weekOfMonth = result.getIntExtra("monthly_week_num", 0);
            // Week number -1 means the last occurrence: steps forward in whole weeks while staying
            // in the month. From Sunday the 5th in a 30-day month, (30-5)/7 = 3, so the date moves
            // to the 26th.
            if (weekOfMonth == -1) {
                // last
                int dayOffset = (repetitionCal.getActualMaximum(Calendar.DAY_OF_MONTH) - repetitionCal.get(Calendar.DAY_OF_MONTH)) / 7;
                repetitionCal.add(Calendar.DAY_OF_YEAR, (7 * dayOffset));
            }else {
                // Week number n moves 7*(n-1) days from the first occurrence; the third Sunday
                // after the 5th is the 19th.
                if (weekOfMonth > 1) {
                    int dayOffset = 7 * (weekOfMonth-1);
                    repetitionCal.add(Calendar.DAY_OF_YEAR, dayOffset);
                }
            }
        }
        // The duration is measured before beginTime is overwritten, so the new endTime keeps the
        // original length.
        long duration = -1;
        if (result.hasExtra("endTime")) {
            duration = result.getLongExtra("endTime", 0) - result.getLongExtra("beginTime", 0);
        }
        result.putExtra("beginTime", repetitionCal.getTimeInMillis());
        if (duration != -1) {
            result.putExtra("endTime", repetitionCal.getTimeInMillis() + duration);
        }
        result.putExtra("time_only", false);
    }
    /**
     * On a match, stores the text with group 1 removed under the given extra key, marks that
     * phrase at its case-insensitive position in mInput, and returns true so the event is treated
     * as all-day.
     */
    private boolean checkForAllDayPattern(String text, String component, Intent result) {
        boolean recalculate = false;
        Matcher m = getAllDayPattern().matcher(text);
        if (m.find()) {
            recalculate = true;
            result.putExtra(component, text.replaceAll(m.group(1), ""));
            int index = mInput.toLowerCase().indexOf(m.group(1).toLowerCase());
            mMarkerList.add(new Point(index, (index + m.group(1).length())));
        }
        return recalculate;
    }
    /**
     * Splits the text at separator words and classifies each piece by the separator before it.
     * Identifiers are tried in this order: location, description, title, reminder, subtasks; the
     * first identifier found wins. Pieces that match none go to a location-expression check and
     * otherwise to the title. The placement argument decides whether the new title goes before (0)
     * or after (other values) an existing title.
     */
    private void extractComponentsFromString(Intent result, String inputString, int placeDetectedStringIsPlacedAt) {
        String title = "";
        String[] bits = inputString.split(getComponentsExpression());
        boolean components_found;
        int index = 0;
        for (String bit : bits) {
            if (bit.trim().length() > 0) {
                components_found = false;
                // Searches from the end of the previous piece, so a repeated word maps to its next
                // occurrence. The separator text between the two pieces becomes placeBefore.
                int newIndex = inputString.indexOf(bit, index);
                String placeBefore = inputString.substring(index, newIndex);

                // check if it's a location
                String placeBeforeCopy = placeBefore.trim().toLowerCase();
                for (String locationIdentifier : getLocationIdentifier()) {
                    if (placeBeforeCopy.contains(locationIdentifier)) {
                        // the part before means that this is a location
                        if (!result.hasExtra("eventLocation")) {
                            result.putExtra("eventLocation", bit);
                        } else {
                            String location = result.getStringExtra("eventLocation");
                            // A second location is appended together with its identifier, e.g.
                            // "office" then "berlin" after "in" gives "office in berlin".
                            result.putExtra("eventLocation", location.trim() + " " + locationIdentifier + " " + bit.trim());
                        }
                        components_found = true;
                        break;
                    }
                }
                if (!components_found) {
                    // check if its a description
                    for (String descriptionIdentifier : getDescriptionIdentifier()) {
                        if (placeBeforeCopy.contains(descriptionIdentifier)) {
                            result.putExtra("description", bit);
                            components_found = true;
                            break;
                        }
                    }
                }
                if (!components_found) {
                    // check if there's a title identifier
                    for (String titleIdentifier : getTitleIdentifier()) {
                        if (placeBeforeCopy.contains(titleIdentifier)) {
                            // put the title to the output string, so that it will be appended before the title detected in the whole inputString
                            title = bit;
                            components_found = true;
                            break;
                        }
                    }
                }

                if (!components_found) {
                    for (String reminderIdentifier : getReminderIdentifier()) {
                        if (placeBeforeCopy.contains(reminderIdentifier)) {
                            // -1 means the reminder could not be read. The loop still stops at the
                            // first matching identifier, and the piece then falls through to the
                            // location and title checks below.
                            int minutes = parseReminderExpression(bit, reminderIdentifier);
                            if (minutes != -1) {
                                result.putExtra("minutes", minutes);
                                components_found = true;
                            }
                            break;
                        }
                    }
                }

                if (!components_found && mSubtasksAllowed) {
                    for (String subtasksIdentifier : getSubtasksIdentifier()) {
                        if (placeBeforeCopy.contains(subtasksIdentifier)) {
                            String[] parts = bit.split(getSubtasksSplitExpression());
                            if (parts.length > 0) {
                                ArrayList<String> subtasks = new ArrayList<>(Arrays.asList(parts));
                                result.putStringArrayListExtra("subtasks", subtasks);
                                components_found = true;
                            }
                            break;
                        }
                    }
                }

                // special case: location without "in|..."
                if (!components_found) {
                    // Group 1 is the location keyword. A new location starts after the keyword,
                    // while an appended location keeps the keyword. Text before the keyword joins
                    // the title unless it is a filtered single word.
                    Matcher m = Pattern.compile(getLocationExpression(), Pattern.CASE_INSENSITIVE).matcher(bit);
                    if (m.find()) {
                        int pos = m.start();
                        String terminology = m.group(1);
                        if (!result.hasExtra("eventLocation")) {
                            result.putExtra("eventLocation", bit.substring(pos + terminology.length()));
                        } else {
                            String location = result.getStringExtra("eventLocation");
                            result.putExtra("eventLocation", location.trim() + " " + bit.substring(pos));
                        }
                        if (pos != 0) {
                            String textBeforeLocation = bit.substring(0, pos).trim();
                            if (!getFilterOutSingleWordsPattern().matcher(textBeforeLocation).matches()) {
                                title += " " + textBeforeLocation;
                            }
                        }
                    } else if (!getFilterOutSingleWordsPattern().matcher(bit.trim()).matches()) {
                        // whole bit is (probably) a title
                        title += " " + bit.trim();
                    }
                    title = title.trim();
                }
                index = newIndex + bit.length();
            }
        }
        // Input that is exactly a reminder identifier sets the reminder to the event start.
        for (String reminderIdentifier : getReminderIdentifier()) {
            if (inputString.trim().equals(reminderIdentifier)) {
                result.putExtra("minutes", 0); // 0 = 'on time'
            }
        }
        title = title.trim();
        if (result.hasExtra("title")) {
            String titlePreviousComponents = result.getStringExtra("title").trim();
            // With an existing title "Lunch" and a new title "Team", placement 0 gives "Team
            // Lunch" and other placements give "Lunch Team".
            if (placeDetectedStringIsPlacedAt == 0) {
                title = title + " " + titlePreviousComponents;
            } else {
                title = titlePreviousComponents + " " + title;
            }
        }
        if (title.length() > 0) {
            result.putExtra("title", title);
        }
    }
    /**
     * Scores each candidate as its keyword hits minus its hits of unlikely expressions and keeps
     * the first candidate with the highest score; for scores [2,3,3] the second candidate wins.
     * The winner is then passed through digit replacement, tryToOptimizeMatch and
     * cutLeadingCommand, in that order.
     */
    private String getBestMatchFromMatches(ArrayList<String> possibleMatches, Context context) {
        // check which match most of the time expressions in the user's language
        int mostMatches = 0;
        int listIndexWithMostMatches = 0;
        String languageGroup;
        // Outside tests, all candidates are joined with '#' and sent to
        // BizCalApplication.sendEvent under a group chosen from the device language; languages
        // other than de, fr and ja use the English group.
        if (!mTestRunning) {
            String matchesForLogging = "##";
            for (String s : possibleMatches) {
                matchesForLogging += s + "#";
            }
            matchesForLogging += "#";
            String language = Locale.getDefault().getLanguage();
            switch (language) {
                case "de":
                    languageGroup = "matches german";
                    break;
                case "fr":
                    languageGroup = "matches french";
                    break;
                case "ja":
                    languageGroup = "matches japanese";
                    break;
                default:
                    languageGroup = "matches english";
                    break;
            }
            BizCalApplication.sendEvent(context, "VoiceInputExternal", languageGroup, matchesForLogging, 1L);
        }
        int[] matches = new int[possibleMatches.size()];
        int indexTmp = 0;

        for (String match : possibleMatches) {
            String matchLowerCase = match.toLowerCase();
            String[] keywords = getKeywords();
            int matchesPerMatch = 0;
            for (String keyword : keywords) {
                matchesPerMatch += countMatches(matchLowerCase, keyword);
            }
            // lower the rating if often-used sentence-starters like "i want" are included
            // they cause false positives
            matchesPerMatch -= countUnlikelyExpressions(matchLowerCase);
            matches[indexTmp] = matchesPerMatch;
            ++indexTmp;
        }
        mostMatches = matches[0];
        String optimalMatch = possibleMatches.get(0);
        for (int i = 1; i < matches.length; i++) {
            if (matches[i] > mostMatches) {
                mostMatches = matches[i];
                listIndexWithMostMatches = i;
                optimalMatch = possibleMatches.get(listIndexWithMostMatches);
            }
        }
        return cutLeadingCommand(tryToOptimizeMatch(replaceTextualNumbersWithDigits(optimalMatch)));
    }
    /**
     * patternString is a regular expression; each non-overlapping find counts once, so "at" in "at
     * the cat" counts 2.
     */
    private int countMatches(String text, String patternString) {
        Pattern p = Pattern.compile(patternString);
        Matcher m = p.matcher(text);
        int matches = 0;
        while(m.find()) {
            matches++;
        }
        return matches;
    }
    /**
     * The position in getNumbersAsText gives the digit: the first entry becomes 1, the third
     * becomes 3. Each entry is used as a regex between word boundaries, and the entries are
     * replaced in array order.
     */
    private String replaceTextualNumbersWithDigits(String text) {
        String[] textualNumbers = getNumbersAsText();
        int digit = 1;
        for (String textualNumber : textualNumbers) {
            text = text.replaceAll("\\b" + textualNumber + "\\b", String.valueOf(digit));
            digit++;
        }
        return text;
    }

    /**
     * Builds the capitalised input with a rounded background behind each recognised range. Without
     * markers it returns plain text. It changes the Point objects inside mMarkerList, so
     * afterwards they hold positions in the padded string, not in mInput.
     */
    public Spannable getBestMatchIncludingSpans(Context context, TextView textView, int bgColor, int textColor) {
        // add space in between, make it spannable and color the parts which have been matched
        String stringWithSpaces = capitalizeFirstLetter(mInput);
        if (mMarkerList.size() > 0) {
            // sort the ArrayList
            Collections.sort(mMarkerList, new Comparator<Point>() {
                @Override
                public int compare(Point a, Point b) {
                    if (a.x < b.x)
                        return -1;
                    else if (a.x > b.x)
                        return 1;
                    return 0;
                }
            });
            // create copy
            ArrayList<Point> markerListWithoutDuplicates = new ArrayList<>();

            // merge overlapping markers
            markerListWithoutDuplicates.add(mMarkerList.get(0));
            if (mMarkerList.size() > 1) {
                for (int i=1; i < mMarkerList.size(); i++) {
                    // A marker that starts at or after the last kept marker's end stays separate,
                    // so touching ranges are kept as two highlights. Only a marker that starts
                    // inside that range can extend its end, never shorten it.
                    Point lastKept = markerListWithoutDuplicates.get(markerListWithoutDuplicates.size()-1);
                    if (mMarkerList.get(i).x >= lastKept.y) {
                        markerListWithoutDuplicates.add(mMarkerList.get(i));
                    }else {
                        lastKept.y = Math.max(lastKept.y, mMarkerList.get(i).y);
                    }
                }
            }

            int previousEnd = -42;
            int previousY = -42;
            int currentSpannableIndexAddition = 0; // 2 more on each loop for the second index, add one after iteration for the space letter for inserting space, therefore +2 on each iteration
            // Pads each range with a space on both sides and moves its bounds into the padded
            // string. For "Meet tomorrow" with (5,13), the string becomes "Meet  tomorrow " and
            // the range becomes (5,15), which covers both pad spaces.
            for (Point point : markerListWithoutDuplicates) {
                // perform the space insertions first in order to not move the positions
                String spaceString = " ";
                // previousY is the previous end in input coordinates. For touching ranges (0,4)
                // and (4,10), the extra space gives " abcd   efghij " with ranges (0,6) and
                // (7,15). This leaves one unhighlighted space between the two backgrounds.
                if (point.x == previousY) {
                    // directly after last => insert additional space(es)
                    stringWithSpaces = stringWithSpaces.substring(0, point.x + currentSpannableIndexAddition) + spaceString + stringWithSpaces.substring(point.x + currentSpannableIndexAddition);
                    ++currentSpannableIndexAddition;
                }
                // spaces before and after the detected string (for the color offset)
                stringWithSpaces = stringWithSpaces.substring(0, point.x + currentSpannableIndexAddition) + spaceString + stringWithSpaces.substring(point.x + currentSpannableIndexAddition, point.y + currentSpannableIndexAddition) + spaceString + stringWithSpaces.substring(point.y + currentSpannableIndexAddition);
                previousY = point.y;
                point.x += currentSpannableIndexAddition;
                currentSpannableIndexAddition += 2;
                point.y += currentSpannableIndexAddition;
            }
            // Padding, spacing and corner radius for the background come from dimension resources.
            float padding = context.getResources().getDimension(R.dimen.vice_input_card_text_padding);
            RoundedCornersBackgroundSpan.Builder builder = new RoundedCornersBackgroundSpan.Builder(context);
            builder.setTextPadding(padding);
            builder.setPartsSpacing(padding);
            builder.setCornersRadiusRes(R.dimen.vice_input_card_text_bg_color_corner_radius);
            // Adds the parts in order: plain text before the first range, plain gaps between
            // ranges, each range with bgColor, and plain text after the last range.
            for (int i=0; i<markerListWithoutDuplicates.size(); i++) {
                Point pointFirst = markerListWithoutDuplicates.get(i);
                if (i==0 && pointFirst.x > 0) {
                    String beginning = stringWithSpaces.substring(0, pointFirst.x);
                    builder.addTextPart(beginning);
                }
                if (previousEnd >= 0 && pointFirst.x != previousEnd) {
                    String patrBetween = stringWithSpaces.substring(previousEnd, pointFirst.x);
                    builder.addTextPart(patrBetween);
                }
                String term = stringWithSpaces.substring(pointFirst.x, pointFirst.y);
                builder.addTextPart(term, bgColor);
                if (i==markerListWithoutDuplicates.size()-1 && pointFirst.y < stringWithSpaces.length()) {
                    builder.addTextPart(stringWithSpaces.substring(pointFirst.y));
                }
                previousEnd = pointFirst.y;
            }
            Spannable wordToSpan = builder.build();
            // Text color spans are only added when the view's current color differs from
            // textColor.
            if (textView.getCurrentTextColor() != textColor) {
                int index_additon = 0; // 2 more on each loop, 1 for letter on X and same on Y to refer the right element in the string
                for (int i = 0; i < markerListWithoutDuplicates.size(); i++) {
                    Point marker = markerListWithoutDuplicates.get(i);
                    wordToSpan.setSpan(new ForegroundColorSpan(textColor), (marker.x + index_additon), (marker.y + index_additon), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                    index_additon += 2;
                }
            }
            return wordToSpan;
        }else {
            return new SpannableString(stringWithSpaces);
        }
    }
    // regex methods which have to be provided by each language class
    abstract protected String getSubtasksSplitExpression();
    public abstract String getComponentsExpression();
    public abstract String getLocationExpression();
    abstract protected String[] getSubtasksIdentifier();
    abstract protected String[] getLocationIdentifier();
    public abstract String[] getDescriptionIdentifier();
    abstract protected String[] getTitleIdentifier();
    public abstract String[] getReminderIdentifier();
    abstract protected Pattern getFilterOutSingleWordsPattern();
    public abstract Pattern getRepetitionMonthlyByWeekPattern();
    public abstract Pattern getRepetitionMonthlyByDayPattern();
    public abstract Pattern getRepetitionWeeklyPattern();
    abstract protected Pattern getRepetitionStartPattern();
    abstract protected Pattern getAllDayPattern();
    abstract protected String removeIntroductoryExpression(String input);
    abstract protected String[] getKeywords();
    abstract protected String tryToOptimizeMatch(String input);
    abstract protected String[] getNumbersAsText();
    abstract protected int parseReminderExpression(String bit, String reminderIdentifier);
    abstract protected String parseRepetitionTerm(Intent result, int dayOfMonthBefore);
    abstract protected String parseMonthlyByDayRepetition(Intent result, int dayOfMonthBefore);
    abstract protected String parseDurationTerm(Intent result);
    abstract protected int countUnlikelyExpressions(String input);
    abstract protected String cutLeadingCommand(String input);
    // utils
    private String capitalizeFirstLetter(String input) {
        if (input.length() == 0) { return input; }
        String first = input.substring(0, 1).toUpperCase();
        String rest = input.length() > 1 ? input.substring(1) : "";
        return first + rest;
    }
    /**
     * Trims and splits on runs of spaces, so "  team   lunch " becomes "Team Lunch" with single
     * spaces.
     */
    public static String capitalizeEachWord(String input) {
        String output = input.trim();
        if (output.length() == 0) { return output; }
        String[] split = output.split(" +");
        StringBuffer sb = new StringBuffer();
        for (String s : split) {
            sb.append(Character.toUpperCase(s.charAt(0)));
            if (s.length() > 1) {
                sb.append(s.substring(1));
            }
            sb.append(" ");
        }
        return sb.toString().trim();
    }
    /**
     * Checks only the language code of the default locale, so every region of en, de, fr and ja
     * counts as supported.
     */
    public static boolean isSupportedVoiceInputLanguage() {
        String language = Locale.getDefault().getLanguage();
        return "en".equals(language) || "de".equals(language) || "fr".equals(language) || "ja".equals(language);
    }
    /**
     * True when some installed activity can handle a speech recognition request.
     */
    public static boolean isVoiceInputAvailable(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent (RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        return intent.resolveActivity(pm) != null;
    }
}
