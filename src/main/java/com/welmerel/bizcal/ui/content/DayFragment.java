package com.welmerel.bizcal.ui.content;

/**
 * The one-day view (navigation index 3). WeekFragment shows a single day for this class.
 */
public class DayFragment extends WeekFragment {
}
