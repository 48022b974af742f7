/*
 * Tests quick add, sentence by sentence. Each test sets the default locale, builds that language's
 * parser through a Factory from a one-sentence input list, the current time and today's day of
 * month and weekday, and checks the extras of the Intent from getIntentFromInput. Two shared
 * checks cover the common cases. One is a lunch tomorrow at 13:00, which is also applied to a new
 * Event through EventUtil.applyIntentToEvent. The other is a weekly Monday 9:00 rule. mParser
 * keeps the last parser so a test can read its highlight spans after parse, and restoreLocale
 * undoes the locale change parse makes to the JVM.
 */
package com.welmerel.bizcal.languageparsing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.events.Event;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.languageparsing.backgroundspan.RoundedCornersBackgroundSpan;
import com.welmerel.bizcal.util.EventUtil;
import com.zaltebex.chrono.ChronoOption;
import com.zaltebex.chrono.parser.en.ENCasualDateParser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Quick add: a typed or spoken sentence goes through the language parser of its language, and
 * the result is applied to a new event the way the editor applies it.
 */
@RunWith(RobolectricTestRunner.class)
public class LanguageParserTest {

    /**
     * Captured when the test instance is made, before any parse call changes the default, so
     * restoreLocale can put the same locale back after each test.
     */
    private final Locale mLocaleBefore = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(mLocaleBefore);
    }

    /**
     * Lets parse build any of the four language parsers from the same inputs, so each test only
     * picks a locale and a factory.
     */
    private interface Factory {
        LanguageParser create(ArrayList<String> input, long now, Calendar today, Context context);
    }

    /**
     * All four factories pass the same arguments: three false flags, Monday as first day of the
     * week, today's day of month and day of week, the current time and true; only the parser class
     * differs.
     */
    private static final Factory EN = (input, now, today, context) -> new ENLanguageParser(input, false, false, false,
            Calendar.MONDAY, today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_WEEK), now, true, context);
    private static final Factory DE = (input, now, today, context) -> new DELanguageParser(input, false, false, false,
            Calendar.MONDAY, today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_WEEK), now, true, context);
    private static final Factory JA = (input, now, today, context) -> new JALanguageParser(input, false, false, false,
            Calendar.MONDAY, today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_WEEK), now, true, context);
    private static final Factory FR = (input, now, today, context) -> new FRLanguageParser(input, false, false, false,
            Calendar.MONDAY, today.get(Calendar.DAY_OF_MONTH), today.get(Calendar.DAY_OF_WEEK), now, true, context);

    private LanguageParser mParser;

    /**
     * The default locale is set before the Calendar and the parser are made, so both see the
     * language's locale. now and today come from one reading of the clock, so the day of month and
     * weekday handed to the parser match the time handed to it.
     */
    private Intent parse(Locale locale, Factory factory, String sentence) {
        Locale.setDefault(locale);
        long now = System.currentTimeMillis();
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(now);
        // The sentence goes in as the only element of a mutable list. The parser is kept in
        // mParser so a test can ask it for the highlighted echo afterwards.
        mParser = factory.create(new ArrayList<>(Arrays.asList(sentence)), now, today, RuntimeEnvironment.getApplication());
        return mParser.getIntentFromInput();
    }

    /**
     * Tomorrow at a whole hour in the default time zone. Calendar is lenient, so an hour past 23
     * rolls over: tomorrowAt(25) is 1:00 on the day after tomorrow.
     */
    private static Calendar tomorrowAt(int hour) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DAY_OF_MONTH, 1);
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, 0);
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        return expected;
    }

    /**
     * Checks title, start and location of the intent, and that a new event takes them with an end
     * one standard event length later.
     */
    private static void assertLunchTomorrowAt13(Intent intent, String title, String location) {
        Context context = RuntimeEnvironment.getApplication();
        long begin = tomorrowAt(13).getTimeInMillis();
        assertEquals(title, intent.getStringExtra("title"));
        assertEquals(location, intent.getStringExtra("eventLocation"));
        // The -1 default makes a missing beginTime fail instead of matching by chance; allDay
        // defaults to true below for the same reason.
        assertEquals(begin, intent.getLongExtra("beginTime", -1));
        assertFalse(intent.getBooleanExtra("allDay", true));

        Event event = new Event();
        EventUtil.applyIntentToEvent(context, intent, event, null);
        assertEquals(title, event.getTitle());
        assertEquals(location, event.getLocation());
        assertEquals(begin, event.getDtstart());
        // The end is the start plus the standard event time in minutes times 60000; a 60-minute
        // standard gives begin + 3600000.
        assertEquals(begin + Settings.EventDefaults.getStandardEventTime(context) * 60000L, event.getDtend());
        assertFalse(event.isAllDay());
    }

    /**
     * Checks a weekly rule on Monday that starts on a Monday at 9:00 (or, when the language's date
     * parser left the day open, today at 9:00).
     */
    private static void assertWeeklyOnMondayAt9(Intent intent, String title) {
        assertEquals(title, intent.getStringExtra("title"));
        String rrule = intent.getStringExtra("rrule");
        // The rule text is the failure message, so a wrong rule shows what the parser produced;
        // both the frequency and the day must appear.
        assertTrue(rrule, rrule.contains("FREQ=WEEKLY") && rrule.contains("BYDAY=MO"));
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(intent.getLongExtra("beginTime", -1));
        assertEquals(9, begin.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, begin.get(Calendar.MINUTE));
        // With time_only set, the parser left the day open, so only the hour and minute are
        // checked; otherwise the start must be a Monday as well.
        if (!intent.getBooleanExtra("time_only", false)) {
            assertEquals(Calendar.MONDAY, begin.get(Calendar.DAY_OF_WEEK));
            // The start may lie at most 24 hours back, so today's Monday passes while a Monday of
            // the past week fails.
            assertTrue(begin.getTimeInMillis() > System.currentTimeMillis() - 24 * 3600 * 1000L);
        }
    }

    @Test
    public void englishSentenceGivesTitleStartEndAndLocation() {
        Intent intent = parse(Locale.US, EN, "Lunch with Anna tomorrow at 1pm at Cafe Central");
        assertLunchTomorrowAt13(intent, "Lunch with Anna", "Cafe Central");
    }

    @Test
    public void englishRecognisedPartsAreHighlighted() {
        parse(Locale.US, EN, "Lunch with Anna tomorrow at 1pm at Cafe Central");
        Context context = RuntimeEnvironment.getApplication();
        // Blue and white are the colours handed in; only the RoundedCornersBackgroundSpan spans
        // are counted.
        Spannable echo = mParser.getBestMatchIncludingSpans(context, new TextView(context), Color.BLUE, Color.WHITE);
        RoundedCornersBackgroundSpan[] spans = echo.getSpans(0, echo.length(), RoundedCornersBackgroundSpan.class);
        // Exactly two parts are highlighted, the date-time and the location; the title words carry
        // no span. trim lets a span take in the spaces around its words.
        assertEquals(2, spans.length);
        assertEquals("tomorrow at 1pm", echo.subSequence(echo.getSpanStart(spans[0]), echo.getSpanEnd(spans[0])).toString().trim());
        assertEquals("Cafe Central", echo.subSequence(echo.getSpanStart(spans[1]), echo.getSpanEnd(spans[1])).toString().trim());
    }

    @Test
    public void wordsBetweenDateAndTimeStayInTheTitle() {
        // The time comes before the title's last words and the date after them; both are removed
        // and the words between stay in order.
        Intent intent = parse(Locale.US, EN, "Lunch at 1pm with Anna tomorrow");
        assertEquals("Lunch with Anna", intent.getStringExtra("title"));
        assertEquals(tomorrowAt(13).getTimeInMillis(), intent.getLongExtra("beginTime", -1));
    }

    @Test
    public void englishRepetitionGivesWeeklyRule() {
        assertWeeklyOnMondayAt9(parse(Locale.US, EN, "Team meeting every Monday at 9"), "Team meeting");
    }

    @Test
    public void germanSentences() {
        assertLunchTomorrowAt13(parse(Locale.GERMANY, DE, "Mittagessen mit Anna morgen um 13 Uhr im Café Central"),
                "Mittagessen mit Anna", "Café Central");
        assertWeeklyOnMondayAt9(parse(Locale.GERMANY, DE, "Teammeeting jeden Montag um 9 Uhr"), "Teammeeting");
    }

    @Test
    public void japaneseSentences() {
        Intent intent = parse(Locale.JAPAN, JA, "明日13時から14時まで会議 場所 本社");
        assertEquals("会議", intent.getStringExtra("title"));
        assertEquals("本社", intent.getStringExtra("eventLocation"));
        assertEquals(tomorrowAt(13).getTimeInMillis(), intent.getLongExtra("beginTime", -1));
        assertEquals(tomorrowAt(14).getTimeInMillis(), intent.getLongExtra("endTime", -1));

        assertWeeklyOnMondayAt9(parse(Locale.JAPAN, JA, "毎週月曜日9時にチーム会議"), "チーム会議");
    }

    @Test
    public void germanDurationPastMidnightEndsOnTheNextDay() {
        // The event starts at 23:00 and lasts two hours, so the expected end, begin plus 7200000
        // ms, falls on the next day.
        Intent intent = parse(Locale.GERMANY, DE, "Party um 23 Uhr für zwei Stunden");
        assertEquals("Party", intent.getStringExtra("title"));
        long begin = intent.getLongExtra("beginTime", -1);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(begin);
        assertEquals(23, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(begin + 2 * 3600 * 1000L, intent.getLongExtra("endTime", -1));
    }

    @Test
    public void timeRangePastMidnightOnANamedDayEndsOnTheNextDay() {
        Intent intent = parse(Locale.US, EN, "Party tomorrow from 11pm to 1am");
        assertEquals("Party", intent.getStringExtra("title"));
        assertEquals(tomorrowAt(23).getTimeInMillis(), intent.getLongExtra("beginTime", -1));
        // tomorrowAt(25) is 1:00 on the day after tomorrow, so the end is two hours after the
        // 23:00 start and not 22 hours before it.
        assertEquals(tomorrowAt(25).getTimeInMillis(), intent.getLongExtra("endTime", -1));
    }

    @Test
    public void japaneseTitleKeepsTheHaInsideItsWords() {
        // The は inside the first word stays in the title; only the one joining the title to the
        // date is dropped.
        Intent intent = parse(Locale.JAPAN, JA, "はがき出しは明日13時");
        assertEquals("はがき出し", intent.getStringExtra("title"));
        assertEquals(tomorrowAt(13).getTimeInMillis(), intent.getLongExtra("beginTime", -1));
    }

    @Test
    public void frenchSentences() {
        assertLunchTomorrowAt13(parse(Locale.FRANCE, FR, "Déjeuner avec Anna demain à 13h au Café Central"),
                "Déjeuner avec Anna", "Café Central");
        assertWeeklyOnMondayAt9(parse(Locale.FRANCE, FR, "Réunion d'équipe tous les lundis à 9h"), "Réunion d'équipe");
    }

    @Test
    public void lastNightBeforeSixIsTheNightStillGoingOn() {
        Calendar at = Calendar.getInstance();
        at.set(2024, Calendar.MARCH, 10, 3, 0, 0);
        // The date parser is called directly, with 3:00 as the reference time; the first result's
        // start is read.
        Date night = new ENCasualDateParser().execute("last night", at.getTime(), new ChronoOption(false, Calendar.MONDAY, false)).get(0).start.date();
        at.set(2024, Calendar.MARCH, 9, 20, 0, 0);
        // Calendar.set leaves the milliseconds of the moment the instance was made, so they are
        // zeroed to compare with a whole-second result: 3:00 gives 20:00 on the day before.
        at.set(Calendar.MILLISECOND, 0);
        assertEquals(at.getTime(), night);
    }

    @Test
    public void sentenceWithoutDateKeepsAllWordsAsTitle() {
        Intent intent = parse(Locale.US, EN, "Call the plumber about the leak");
        assertEquals("Call the plumber about the leak", intent.getStringExtra("title"));
        // With no date, the intent has no beginTime extra at all, not a default value.
        assertFalse(intent.hasExtra("beginTime"));
        assertNull(intent.getStringExtra("eventLocation"));
        assertNull(intent.getStringExtra("rrule"));
    }
}
