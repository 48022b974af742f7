/*
 * Stands in for com.android.calendar.recurrencepicker.RecurrencePicker, the recurrence picker view
 * of the AOSP calendar pieces the app used, which no registry serves. The view lets the user
 * choose how an event or task repeats (how often, every how many periods, on which week days or
 * which day of the month, until when) and gives the choice as an RRULE; a line on top tells the
 * rule in words. The end date is picked by the host (OnShowDatePickerListener, setEndDate).
 */
package com.android.calendar.recurrencepicker;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.android.calendar.EventRecurrenceFormatter;
import com.android.calendarcommon2.EventRecurrence;
import com.dftsoft.fopz.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class RecurrencePicker extends ScrollView {

    public interface OnShowDatePickerListener {
        /** The user wants to pick the end date; month counts from 0. */
        void onShowDatePicker(int year, int month, int day);
    }

    /** Entries of the frequency spinner: none, then these frequencies. */
    private static final int[] FREQS = {0, EventRecurrence.DAILY, EventRecurrence.WEEKLY, EventRecurrence.MONTHLY, EventRecurrence.YEARLY};

    private static final int END_NEVER = 0;
    private static final int END_UNTIL = 1;
    private static final int END_COUNT = 2;

    private final boolean mIsTask;

    private final TextView mSummary;
    private final Spinner mFreqSpinner;
    private final LinearLayout mDetails;
    private final EditText mInterval;
    private final LinearLayout mWeekDays;
    private final ToggleButton[] mDayToggles = new ToggleButton[7];
    private final RadioGroup mMonthlyGroup;
    private final RadioButton mMonthlyByDay;
    private final RadioButton mMonthlyByWeekDay;
    private final RadioButton mMonthlyAsGiven;
    private final Spinner mEndSpinner;
    private final Button mUntilButton;
    private final EditText mCount;
    private final CheckBox mFromCompletionDate;

    private OnShowDatePickerListener mOnShowDatePickerListener;

    /** The start of the first occurrence, in mTimeZone; null when the caller gave none. */
    private Calendar mStart;
    private TimeZone mTimeZone = TimeZone.getDefault();
    /** The rule given to init, null for none; its unknown parts survive when its frequency stays. */
    private EventRecurrence mGivenRule;
    /** The chosen end date, in mTimeZone. */
    private final Calendar mUntil = Calendar.getInstance();

    /**
     * @param theme               the app's theme number; the views take the host's theme
     * @param isTask              whether a task repeats, which may repeat from its completion
     * @param isUseCompletionDate whether the task now repeats from its completion date
     */
    public RecurrencePicker(Context context, int theme, boolean isTask, boolean isUseCompletionDate) {
        super(context);
        mIsTask = isTask;

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(16);
        content.setPadding(padding, padding, padding, padding);
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mSummary = new TextView(context);
        content.addView(mSummary);

        mFreqSpinner = new Spinner(context);
        mFreqSpinner.setAdapter(adapter(R.string.recurrence_none, R.string.recurrence_daily, R.string.recurrence_weekly,
                R.string.recurrence_monthly, R.string.recurrence_yearly));
        content.addView(mFreqSpinner);

        mDetails = new LinearLayout(context);
        mDetails.setOrientation(LinearLayout.VERTICAL);
        content.addView(mDetails);

        LinearLayout intervalRow = new LinearLayout(context);
        TextView intervalLabel = new TextView(context);
        intervalLabel.setText(R.string.recurrence_interval);
        intervalRow.addView(intervalLabel);
        mInterval = numberField(context);
        intervalRow.addView(mInterval);
        mDetails.addView(intervalRow);

        mWeekDays = new LinearLayout(context);
        int firstDay = Calendar.getInstance().getFirstDayOfWeek();
        for (int i = 0; i < 7; i++) {
            int day = (firstDay - 1 + i) % 7 + 1;
            ToggleButton toggle = new ToggleButton(context);
            String name = DateUtils.getDayOfWeekString(day, DateUtils.LENGTH_SHORT);
            toggle.setText(name);
            toggle.setTextOn(name);
            toggle.setTextOff(name);
            toggle.setTag(day);
            mDayToggles[i] = toggle;
            mWeekDays.addView(toggle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        mDetails.addView(mWeekDays);

        mMonthlyGroup = new RadioGroup(context);
        mMonthlyByDay = radio(context);
        mMonthlyByWeekDay = radio(context);
        mMonthlyAsGiven = radio(context);
        mDetails.addView(mMonthlyGroup);

        mEndSpinner = new Spinner(context);
        mEndSpinner.setAdapter(adapter(R.string.recurrence_end_never, R.string.recurrence_end_until, R.string.recurrence_end_count));
        mDetails.addView(mEndSpinner);
        mUntilButton = new Button(context);
        mUntilButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnShowDatePickerListener != null) {
                    mOnShowDatePickerListener.onShowDatePicker(mUntil.get(Calendar.YEAR), mUntil.get(Calendar.MONTH),
                            mUntil.get(Calendar.DAY_OF_MONTH));
                }
            }
        });
        mDetails.addView(mUntilButton);
        mCount = numberField(context);
        mDetails.addView(mCount);

        mFromCompletionDate = new CheckBox(context);
        mFromCompletionDate.setText(R.string.recurrence_from_completion_date);
        mFromCompletionDate.setChecked(isUseCompletionDate);
        mDetails.addView(mFromCompletionDate);

        AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                update();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        mFreqSpinner.setOnItemSelectedListener(selected);
        mEndSpinner.setOnItemSelectedListener(selected);
        CompoundButton.OnCheckedChangeListener checked = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                update();
            }
        };
        for (ToggleButton toggle : mDayToggles) {
            toggle.setOnCheckedChangeListener(checked);
        }
        mMonthlyByDay.setOnCheckedChangeListener(checked);
        mMonthlyByWeekDay.setOnCheckedChangeListener(checked);
        mMonthlyAsGiven.setOnCheckedChangeListener(checked);
        TextWatcher typed = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                update();
            }
        };
        mInterval.addTextChangedListener(typed);
        mCount.addTextChangedListener(typed);
    }

    /**
     * Shows a rule.
     *
     * @param startTime     start of the first occurrence in ms, 0 when there is none (a template)
     * @param timeZone      the start's zone, null for the device's
     * @param rrule         the rule, null or empty for none
     * @param repeatForever whether the item repeats without end; the rule's UNTIL or COUNT tells
     *                      the same and decides
     */
    public void init(long startTime, String timeZone, String rrule, boolean repeatForever) {
        mTimeZone = timeZone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timeZone);
        mStart = null;
        if (startTime != 0) {
            mStart = Calendar.getInstance(mTimeZone);
            mStart.setTimeInMillis(startTime);
        }
        mUntil.setTimeZone(mTimeZone);
        mUntil.setTimeInMillis(startTime != 0 ? startTime : System.currentTimeMillis());

        mGivenRule = null;
        if (!TextUtils.isEmpty(rrule)) {
            mGivenRule = new EventRecurrence();
            mGivenRule.parse(rrule);
        }
        EventRecurrence rule = mGivenRule != null ? mGivenRule : new EventRecurrence();

        int freqPosition = 0;
        for (int i = 0; i < FREQS.length; i++) {
            if (FREQS[i] == rule.freq) {
                freqPosition = i;
            }
        }
        mFreqSpinner.setSelection(freqPosition);
        mInterval.setText(String.valueOf(Math.max(1, rule.interval)));

        // week days: the rule's, else the start's
        for (ToggleButton toggle : mDayToggles) {
            int day = (Integer) toggle.getTag();
            boolean on = false;
            if (rule.freq == EventRecurrence.WEEKLY && rule.bydayCount > 0) {
                for (int i = 0; i < rule.bydayCount; i++) {
                    on |= rule.byday[i] == day;
                }
            } else if (mStart != null) {
                on = mStart.get(Calendar.DAY_OF_WEEK) == day;
            }
            toggle.setChecked(on);
        }

        // monthly: on the start's day of month or on its n-th week day; a rule that is neither
        // is offered as given
        if (mStart != null) {
            mMonthlyByDay.setText(EventRecurrenceFormatter.getRepeatString(getContext(), getResources(),
                    monthlyByDay(new EventRecurrence()), false, null));
            mMonthlyByWeekDay.setText(EventRecurrenceFormatter.getRepeatString(getContext(), getResources(),
                    monthlyByWeekDay(new EventRecurrence()), false, null));
        }
        mMonthlyByDay.setVisibility(mStart != null ? VISIBLE : GONE);
        mMonthlyByWeekDay.setVisibility(mStart != null ? VISIBLE : GONE);
        boolean givenMonthly = rule.freq == EventRecurrence.MONTHLY && (rule.bydayCount > 0 || rule.bymonthdayCount > 0);
        String givenByDay = givenMonthly ? weekDayPart(rule) : null;
        String givenByMonthDay = givenMonthly ? monthDayPart(rule) : null;
        RadioButton monthly = null;
        if (mStart != null && givenByDay == null && givenByMonthDay == null) {
            monthly = mMonthlyByDay;
        } else if (mStart != null && givenByDay == null && givenByMonthDay.equals(monthDayPart(monthlyByDay(new EventRecurrence())))) {
            monthly = mMonthlyByDay;
        } else if (mStart != null && givenByMonthDay == null && givenByDay.equals(weekDayPart(monthlyByWeekDay(new EventRecurrence())))) {
            monthly = mMonthlyByWeekDay;
        } else if (givenMonthly) {
            mMonthlyAsGiven.setText(EventRecurrenceFormatter.getRepeatString(getContext(), getResources(), rule, false, null));
            monthly = mMonthlyAsGiven;
        }
        mMonthlyAsGiven.setVisibility(monthly == mMonthlyAsGiven ? VISIBLE : GONE);
        if (monthly != null) {
            monthly.setChecked(true);
        }

        if (rule.until != null) {
            mEndSpinner.setSelection(END_UNTIL);
            setUntil(rule.until);
        } else if (rule.count > 0) {
            mEndSpinner.setSelection(END_COUNT);
        } else {
            mEndSpinner.setSelection(END_NEVER);
        }
        mCount.setText(String.valueOf(rule.count > 0 ? rule.count : 10));
        update();
    }

    public void setOnShowDatePickerListener(OnShowDatePickerListener listener) {
        mOnShowDatePickerListener = listener;
    }

    /** Sets the end date (month from 0); the rule then repeats until that day's end. */
    public void setEndDate(int year, int month, int day) {
        mUntil.set(year, month, day);
        mEndSpinner.setSelection(END_UNTIL);
        update();
    }

    public boolean getRepeatFromCompletionDate() {
        return mIsTask && getRrule() != null && mFromCompletionDate.isChecked();
    }

    /** The chosen rule, e.g. "FREQ=WEEKLY;BYDAY=MO,WE"; null when the item does not repeat. */
    public String getRrule() {
        EventRecurrence rule = currentRule();
        return rule == null ? null : rule.toString();
    }

    private EventRecurrence currentRule() {
        int freq = FREQS[Math.max(0, mFreqSpinner.getSelectedItemPosition())];
        if (freq == 0) {
            return null;
        }
        EventRecurrence rule = new EventRecurrence();
        if (mGivenRule != null && mGivenRule.freq == freq) {
            // keeps WKST and the parts this picker does not show
            rule.parse(mGivenRule.toString());
        }
        rule.freq = freq;
        rule.interval = number(mInterval, 1);

        if (freq == EventRecurrence.WEEKLY) {
            int[] days = new int[7];
            int count = 0;
            for (ToggleButton toggle : mDayToggles) {
                if (toggle.isChecked()) {
                    days[count++] = (Integer) toggle.getTag();
                }
            }
            rule.byday = count > 0 ? days : null;
            rule.bydayNum = count > 0 ? new int[7] : null;
            rule.bydayCount = count;
        } else if (freq == EventRecurrence.MONTHLY) {
            int checked = mMonthlyGroup.getCheckedRadioButtonId();
            if (checked == mMonthlyByDay.getId() || checked == mMonthlyByWeekDay.getId()) {
                rule.byday = null;
                rule.bydayNum = null;
                rule.bydayCount = 0;
                rule.bymonthday = null;
                rule.bymonthdayCount = 0;
                if (checked == mMonthlyByDay.getId()) {
                    monthlyByDay(rule);
                } else {
                    monthlyByWeekDay(rule);
                }
            }
        }

        rule.until = null;
        rule.count = 0;
        int end = mEndSpinner.getSelectedItemPosition();
        if (end == END_UNTIL) {
            rule.until = untilString();
        } else if (end == END_COUNT) {
            rule.count = number(mCount, 1);
        }
        return rule;
    }

    private EventRecurrence monthlyByDay(EventRecurrence rule) {
        rule.freq = EventRecurrence.MONTHLY;
        rule.bymonthday = new int[]{mStart.get(Calendar.DAY_OF_MONTH)};
        rule.bymonthdayCount = 1;
        return rule;
    }

    /** The start's week day and its place in the month, the fifth counted as the last. */
    private EventRecurrence monthlyByWeekDay(EventRecurrence rule) {
        int nth = (mStart.get(Calendar.DAY_OF_MONTH) - 1) / 7 + 1;
        rule.freq = EventRecurrence.MONTHLY;
        rule.byday = new int[]{EventRecurrence.calendarDay2Day(mStart.get(Calendar.DAY_OF_WEEK))};
        rule.bydayNum = new int[]{nth == 5 ? -1 : nth};
        rule.bydayCount = 1;
        return rule;
    }

    private static String weekDayPart(EventRecurrence rule) {
        return rule.bydayCount > 0 ? part(rule.toString(), "BYDAY=") : null;
    }

    private static String monthDayPart(EventRecurrence rule) {
        return rule.bymonthdayCount > 0 ? part(rule.toString(), "BYMONTHDAY=") : null;
    }

    private static String part(String rule, String name) {
        for (String part : rule.split(";")) {
            if (part.startsWith(name)) {
                return part;
            }
        }
        return null;
    }

    /** The end of the chosen day in mTimeZone, as a UTC time. */
    private String untilString() {
        Calendar end = Calendar.getInstance(mTimeZone);
        end.clear();
        end.set(mUntil.get(Calendar.YEAR), mUntil.get(Calendar.MONTH), mUntil.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(end.getTime());
    }

    /** Takes the end date from an UNTIL value: a UTC time seen in mTimeZone, else as written. */
    private void setUntil(String until) {
        boolean utc = until.endsWith("Z");
        SimpleDateFormat format = new SimpleDateFormat(until.length() == 8 ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(utc ? TimeZone.getTimeZone("UTC") : mTimeZone);
        try {
            mUntil.setTime(format.parse(utc ? until.substring(0, until.length() - 1) : until));
        } catch (ParseException e) {
            // EventRecurrence.parse accepted only these forms
            throw new IllegalArgumentException("Bad UNTIL: " + until, e);
        }
    }

    /** Shows the controls the chosen frequency and end need, and the rule in words. */
    private void update() {
        EventRecurrence rule = currentRule();
        mDetails.setVisibility(rule == null ? GONE : VISIBLE);
        mFromCompletionDate.setVisibility(mIsTask ? VISIBLE : GONE);
        int freq = rule == null ? 0 : rule.freq;
        mWeekDays.setVisibility(freq == EventRecurrence.WEEKLY ? VISIBLE : GONE);
        mMonthlyGroup.setVisibility(freq == EventRecurrence.MONTHLY && mMonthlyGroup.getCheckedRadioButtonId() != -1 ? VISIBLE : GONE);
        int end = mEndSpinner.getSelectedItemPosition();
        mUntilButton.setVisibility(end == END_UNTIL ? VISIBLE : GONE);
        mCount.setVisibility(end == END_COUNT ? VISIBLE : GONE);
        mUntilButton.setText(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(mUntil.getTime()));

        if (rule == null) {
            mSummary.setText(R.string.recurrence_none);
            return;
        }
        if (mStart != null) {
            Time start = new Time(mTimeZone.getID());
            start.set(mStart.getTimeInMillis());
            rule.setStartDate(start);
        }
        mSummary.setText(EventRecurrenceFormatter.getRepeatString(getContext(), getResources(), rule, true, mTimeZone.getID()));
    }

    private ArrayAdapter<String> adapter(int... labels) {
        String[] items = new String[labels.length];
        for (int i = 0; i < labels.length; i++) {
            items[i] = getResources().getString(labels[i]);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private RadioButton radio(Context context) {
        RadioButton button = new RadioButton(context);
        button.setId(View.generateViewId());
        mMonthlyGroup.addView(button);
        return button;
    }

    private static EditText numberField(Context context) {
        EditText field = new EditText(context);
        field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setEms(3);
        return field;
    }

    /** A positive number typed into the field, else fallback. */
    private static int number(EditText field, int fallback) {
        try {
            int value = Integer.parseInt(field.getText().toString().trim());
            return value > 0 ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
