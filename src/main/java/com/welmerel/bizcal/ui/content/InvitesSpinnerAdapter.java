/*
 * Builds the toolbar spinner for an invites list. The collapsed header shows either a date range
 * or a fixed title above the selected entry's label, and the dropdown lists every entry with an
 * optional count in parentheses. setTimeRange and setCountFutureInvites only store values, and
 * getView and getDropDownView read those fields on their next call. The header and dropdown build
 * their labels with separate methods, a plain string for the header and a spannable for the
 * dropdown, and both apply the same index shift when declined events are hidden.
 */
package com.welmerel.bizcal.ui.content;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.Calendar;

public class InvitesSpinnerAdapter extends ToolbarSpinnerAdapter {
    /**
     * A value of -1 in mMinDay means no range is set, so the header shows mTitle instead.
     * setTimeRange stores both bounds as Julian day numbers.
     */
    private int mMinDay = -1, mMaxDay = -1;
    /**
     * One reused Calendar; getView sets it to midnight of each bound before reading its millis and
     * year.
     */
    private Calendar mCalendar;
    /**
     * The holder is cached on the row's tag, so a recycled header row skips findViewById.
     */
    public class ViewHolder{
        private TextView title;
        private TextView subtitle;
    }
    /**
     * Counts per entry, indexed by entry position apart from the shift in the subtitle methods;
     * null means no counts are shown.
     */
    private int[] mCountFutureInvites;
    private boolean mHideDeclinedEvents;
    /**
     * True only when the configured layout direction is RTL; counts then go through
     * Util.getLanguageSpecificDigit instead of String.valueOf.
     */
    private boolean mLeftToRightLayout;

    public InvitesSpinnerAdapter(Context context, String title, String[] entries) {
        super(context, title, entries, null);
        mCalendar = Calendar.getInstance();
        mLeftToRightLayout = context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void setTimeRange(int minDay, int maxDay) {
        mMinDay = minDay;
        mMaxDay = maxDay;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            rowView = inflater.inflate(R.layout.toolbar_spinner_header_layout, parent, false);
            holder = new ViewHolder();
            holder.title = (TextView) rowView.findViewById(R.id.toolbar_spinner_title);
            holder.subtitle = (TextView) rowView.findViewById(R.id.toolbar_spinner_subtitle);
            rowView.setTag(holder);
        }
        else {
            holder = (ViewHolder) rowView.getTag();
        }
        holder.title.setSingleLine();
        SpannableStringBuilder title = new SpannableStringBuilder();
        // Both bounds are converted from Julian days and formatted as "start - end". Calendar
        // months are zero-based, hence date[1]-1.
        if(mMinDay != -1) {
            int[] date = DateTimeUtil.julianToGregorian(mMinDay);
            mCalendar.set(date[0], date[1]-1, date[2], 0 ,0 ,0);
            title.append(DateTimeUtil.formatMonthDay(mContext, false, mCalendar.getTimeInMillis(), mCalendar.getTimeZone(), mCalendar.get(Calendar.YEAR), false, -1));
            title.append(" - ");
            date = DateTimeUtil.julianToGregorian(mMaxDay);
            mCalendar.set(date[0], date[1]-1, date[2], 0 ,0 ,0);
            title.append(DateTimeUtil.formatMonthDay(mContext, mCalendar.getTimeInMillis(), mCalendar.getTimeZone(), mCalendar.get(Calendar.YEAR), false));
        }
        else
            title.append(mTitle);
        holder.title.setText(title);
        holder.title.setTextColor(mActionbarContentColor);
        // The subtitle is only set when the position has an entry.
        if(mEntries != null && mEntries.length > position) {
            holder.subtitle.setText(getSubtitleTextActionbar(position));
            holder.subtitle.setTextColor(mActionbarContentColor);
        }
        return rowView;
    }

    @Override
    protected String getSubtitleTextActionbar(int position) {
        String text = mEntries[position];
        // When declined events are hidden, entry 4 shows the count stored at index 5. For example,
        // counts {3,0,1,2,7,5} make entry 4 read "(5)" rather than "(7)". The label itself is
        // still read from index 4, before the shift.
        if(mHideDeclinedEvents && position == 4)
            position++;
        // The counts array may be shorter than the entries; an entry with no count shows its bare
        // label.
        if(mCountFutureInvites != null && position < mCountFutureInvites.length)
            text = text.concat(" ("
                    + (mLeftToRightLayout ? Util.getLanguageSpecificDigit(mCountFutureInvites[position]) : String.valueOf(mCountFutureInvites[position]))
                    + ")");
        return text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a fresh row; convertView is not reused.
        View rowView = LayoutInflater.from(mContext).inflate(R.layout.invites_spinner_item_layout, parent, false);
        if(mEntries != null && mEntries.length > position) {
            TextView subtitle = (TextView) rowView.findViewById(R.id.toolbar_spinner_subtitle);
            subtitle.setText(getSubtitleText(position));
            subtitle.setTextColor(mActionbarContentColor);
            // Every entry except the first shows the pro marker when ProUtil.isFeatureEnabled
            // returns false.
            if(position != 0 && !ProUtil.isFeatureEnabled(null, mContext, 4)) {
                View proText = rowView.findViewById(R.id.toolbar_spinner_pro_text);
                proText.setVisibility(View.VISIBLE);
            }
        }
        return rowView;
    }

    @Override
    protected SpannableStringBuilder getSubtitleText(int position) {
        String text = mEntries[position];
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Same shift as getSubtitleTextActionbar, so the header and the dropdown show the same
        // count for an entry.
        if(mHideDeclinedEvents && position == 4)
            position++;
        if(mCountFutureInvites != null && position < mCountFutureInvites.length) {
            sb.append(" (");
            sb.append(mLeftToRightLayout ? Util.getLanguageSpecificDigit(mCountFutureInvites[position]) : String.valueOf(mCountFutureInvites[position]));
            sb.append(")");
        }
        return sb;
    }

    /**
     * Keeps the passed array itself, so later changes the caller makes to it appear on the next
     * redraw.
     */
    public void setCountFutureInvites(int[] countFutureInvites, boolean hideDeclinedEvents) {
        mCountFutureInvites = countFutureInvites;
        mHideDeclinedEvents = hideDeclinedEvents;
    }
}
