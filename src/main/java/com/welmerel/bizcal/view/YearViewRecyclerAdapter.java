/*
 * Supplies a RecyclerView with one SimpleMonthView per month from January of mMinYear up to, but
 * not including, mMaxYear. Each adapter position maps to a month (0–11, as in Calendar) and a
 * year, either directly or through a shifted mapping that depends on the current month and the
 * column count. Every bind pushes the selected day, week start, heat map, listener and column
 * count into the view, then calls reuse(). setHeatMapValues and setTouchedJulianDay redraw all
 * months; setNumColumns and setOnlyShowUpcomingMonth only take effect on later binds.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.welmerel.bizcal.data.settings.Settings;

import java.util.Calendar;
import java.util.Locale;

public class YearViewRecyclerAdapter extends RecyclerView.Adapter<YearViewRecyclerAdapter.ViewHolder> {

    private Context mContext;
    private int mMinYear;
    private int mMaxYear;
    /**
     * Holds the construction time, or the time of the last getDayLabels call, which replaces it;
     * getCurrentMonthAndYear reads the current month from it.
     */
    private Calendar mCalendar;
    private int mWeekStart;
    /**
     * Day of month, month and year of the current date when the adapter was built; it is not
     * updated afterwards.
     */
    private int[] mSelectedDay;
    private SparseIntArray mHeatMapValues;
    private int mTouchedJulianDay;
    private boolean mOnlyShowUpComingMonth;
    /**
     * Stays 0 until setNumColumns is called, and 0 sends getReorderedMonthAndYear to its unshifted
     * default branch.
     */
    private int mNumCol;
    private SimpleMonthView.OnSingleDaySelected mOnSingleDaySelected;

    public YearViewRecyclerAdapter(Context context, int minYear, int maxYear) {
        mTouchedJulianDay = 0;
        mOnlyShowUpComingMonth = false;
        mContext = context;
        mMinYear = minYear;
        mMaxYear = maxYear;
        mCalendar = Calendar.getInstance();
        mWeekStart = Settings.Time.getWeekStartDay(context);
        // mCalendar must be assigned first, because getSelectedDay reads today's date from it.
        mSelectedDay = getSelectedDay();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Arguments are evaluated left to right, so getDayLabels resets mCalendar before
        // getCurrentMonthAndYear reads it.
        SimpleMonthView simpleMonthView = new SimpleMonthView(mContext, getDayLabels(), getCurrentMonthAndYear(), this);
        return new ViewHolder(simpleMonthView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        int month;
        int year;
        // The shifted mapping runs twice per bind; both calls give the same result for the same
        // position and calendar.
        if(mOnlyShowUpComingMonth) {
            month = getReorderedMonthAndYear(position)[0];
            year = getReorderedMonthAndYear(position)[1];
        } else {
            // Example: with mMinYear 2020, position 14 gives month 2 (March) of 2021.
            month = position % 12;
            year = position / 12 + mMinYear;
        }
        // Only the month containing the stored date gets its day highlighted; every other month
        // receives -1.
        int selectedDay = isSelectedDayInMonth(year, month) ? mSelectedDay[0] : -1;
        holder.mSimpleMonthView.setMonthParams(selectedDay, mWeekStart, month, year);
        holder.mSimpleMonthView.setHeatMapValues(mHeatMapValues);
        holder.mSimpleMonthView.setOnSingleDaySelectedListener(mOnSingleDaySelected);
        holder.mSimpleMonthView.setNumCol(mNumCol);
        holder.mSimpleMonthView.reuse();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private SimpleMonthView mSimpleMonthView;

        public ViewHolder(SimpleMonthView simpleMonthView) {
            super(simpleMonthView);
            mSimpleMonthView = simpleMonthView;
        }
    }

    @Override
    public int getItemCount() {
        // mMaxYear is exclusive: min 2020 and max 2022 give 24 items, covering 2020 and 2021.
        return (mMaxYear - mMinYear) * 12;
    }

    /**
     * For 6, 4, 3 or 2 columns, it takes k = current month % columns and moves every position
     * forward by k months. The month becomes position % 12 + k, wrapped into 0–11, and the year
     * becomes (position + k) / 12 + mMinYear. Only the first two slots of the returned array are
     * filled.
     */
    private int[] getReorderedMonthAndYear(int position) {
        int[] outputArray = new int[3];
        int month;
        int year;

        // Any other column count, including the unset value 0, uses the same unshifted mapping as
        // onBindViewHolder.
        switch(mNumCol) {
            case 6:
                // position % 12 is at most 11 and k at most 5, so the month is at most 16; the
                // chain below wraps 12–16 back to 0–4. Example: in December (11, so k = 5),
                // position 7 gives 12, which wraps to January of mMinYear + 1.
                if (getCurrentMonthAndYear()[0] % 6 == 5) {
                    month = position % 12 + 5;
                    year = (position + 5) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    } else if (month == 14) {
                        month = 2;
                    } else if (month == 15) {
                        month = 3;
                    } else if (month == 16) {
                        month = 4;
                    }
                } else if(getCurrentMonthAndYear()[0] % 6 == 4) {
                    month = position % 12 + 4;
                    year = (position + 4) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    } else if (month == 14) {
                        month = 2;
                    } else if (month == 15) {
                        month = 3;
                    }
                } else if(getCurrentMonthAndYear()[0] % 6 == 3) {
                    month = position % 12 + 3;
                    year = (position + 3) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    } else if (month == 14) {
                        month = 2;
                    }
                } else if(getCurrentMonthAndYear()[0] % 6 == 2) {
                    month = position % 12 + 2;
                    year = (position + 2) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    }
                } else if(getCurrentMonthAndYear()[0] % 6 == 1) {
                    month = position % 12 + 1;
                    year = (position + 1) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    }
                } else {
                    month = position % 12;
                    year = position / 12 + mMinYear;
                }
                break;
            case 4:
                // Example: in July (6 % 4 = 2), position 0 shows March of mMinYear, and position
                // 10 wraps to January of mMinYear + 1.
                if(getCurrentMonthAndYear()[0] % 4 == 3) {
                    month = position % 12 + 3;
                    year = (position + 3) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    } else if (month == 14) {
                        month = 2;
                    }
                } else if(getCurrentMonthAndYear()[0] % 4 == 2) {
                    month = position % 12 + 2;
                    year = (position + 2) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    }
                } else if(getCurrentMonthAndYear()[0] % 4 == 1) {
                    month = position % 12 + 1;
                    year = (position + 1) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    }
                } else {
                    month = position % 12;
                    year = position / 12 + mMinYear;
                }
                break;
            case 3:
                if (getCurrentMonthAndYear()[0] % 3 == 2) {
                    month = position % 12 + 2;
                    year = (position + 2) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    } else if (month == 13) {
                        month = 1;
                    }
                } else if (getCurrentMonthAndYear()[0] % 3 == 1) {
                    month = position % 12 + 1;
                    year = (position + 1) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    }
                } else {
                    month = position % 12;
                    year = position / 12 + mMinYear;
                }
                break;
            case 2:
                if(getCurrentMonthAndYear()[0] % 2 == 1) {
                    month = position % 12 + 1;
                    year = (position + 1) / 12 + mMinYear;
                    if (month == 12) {
                        month = 0;
                    }
                } else {
                    month = position % 12;
                    year = position / 12 + mMinYear;
                }
                break;
            default:
                month = position % 12;
                year = position / 12 + mMinYear;
                break;
        }
        outputArray[0] = month;
        outputArray[1] = year;
        return outputArray;
    }

    public void setNumColumns(int numCol) {
        mNumCol = numCol;
    }

    /**
     * Builds seven column headers, starting from the configured week start. The array has eight
     * slots, and only the first seven are filled.
     */
    private String[] getDayLabels() {
        boolean isRtlLanguage = mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        String[] dayLabels = new String[8];
        // For Chinese the label uses the third character of the short day name instead of the
        // first.
        int index = "zh".equals(Locale.getDefault().getLanguage()) ? 2 : 0;

        for (int i = 0; i < 7; i++) {
            // Calendar numbers Sunday as 1 and Saturday as 7, so for example a week start of 2
            // with i = 5 gives 7 % 7 = 0.
            int calendarDay = ((mWeekStart + i) % 7);

            if (isRtlLanguage) {
                // the modulo yields 0 for Saturday
                if (calendarDay == 0) {
                    calendarDay = Calendar.SATURDAY;
                }

                // In right-to-left layouts, the shortest localized day name is used as is, rather
                // than a single character.
                dayLabels[i] = DateUtils.getDayOfWeekString(calendarDay, DateUtils.LENGTH_SHORTEST);
            } else {
                // This changes the shared calendar's date, which is why mCalendar is replaced
                // after the loop.
                mCalendar.set(Calendar.DAY_OF_WEEK, calendarDay);
                String tempString = mCalendar.getDisplayName(Calendar.DAY_OF_WEEK,
                        Calendar.SHORT, Locale.getDefault()).toUpperCase(Locale.getDefault());
                // The lowered index is kept for the remaining days, so one short name shortens the
                // labels that follow it.
                if(index >= tempString.length()){
                    index = tempString.length() - 1;
                }
                dayLabels[i] = String.valueOf(tempString.charAt(index));
            }

        }
        // Resets to now, so getCurrentMonthAndYear reads the real current month rather than the
        // last day-of-week set above.
        mCalendar = Calendar.getInstance();

        return dayLabels;
    }

    private int[] getCurrentMonthAndYear() {
        int[] intArray = new int[3];
        intArray[0] = mCalendar.get(Calendar.MONTH);
        intArray[1] = mCalendar.get(Calendar.YEAR);
        return intArray;
    }

    private int[] getSelectedDay() {
        int[] intArray = new int[4];
        intArray[0] = mCalendar.get(Calendar.DAY_OF_MONTH);
        intArray[1] = mCalendar.get(Calendar.MONTH);
        intArray[2] = mCalendar.get(Calendar.YEAR);
        return intArray;
    }

    private boolean isSelectedDayInMonth(int year, int month) {
        return mSelectedDay[1] == month && mSelectedDay[2] == year;
    }

    public void setHeatMapValues(SparseIntArray values) {
        mHeatMapValues = values;
        // Rebinds every month so each view receives the new heat map.
        this.notifyDataSetChanged();
    }

    int getTouchedJulianDay() {
        return mTouchedJulianDay;
    }
    public void setTouchedJulianDay(int touchedJulianDay) {
        mTouchedJulianDay = touchedJulianDay;
        // Stores the value and redraws all months; no bind step here passes it to the views.
        this.notifyDataSetChanged();
    }

    public void setOnlyShowUpcomingMonth(boolean value) {
        // Does not refresh the list; existing items keep their old mapping until they are bound
        // again.
        mOnlyShowUpComingMonth = value;
    }

    public void initOnSingleDaySelectedListener(SimpleMonthView.OnSingleDaySelected onDayTouchedListener) {
        mOnSingleDaySelected = onDayTouchedListener;
    }
}
