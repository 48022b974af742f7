/*
 * Feeds a toolbar spinner. The collapsed view shows a fixed title over the selected entry as
 * subtitle. The drop-down lists the entries and, when sort modes are set, adds an icon-font glyph
 * after each entry but the first, chosen by the current sort modes. Text colour follows the
 * theme's action bar content colour, read once at construction. setSortModes swaps the modes and
 * notifies the spinner so the glyphs are redrawn; subclasses can change both subtitle texts
 * through the protected getters.
 */
package com.welmerel.bizcal.ui.content;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.CalligraphyTypefaceSpan;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class ToolbarSpinnerAdapter extends ArrayAdapter<String> {
    protected String mTitle;
    protected String[] mEntries;
    protected int[] mSortModes;
    protected Typeface mIconTypeface;
    protected Context mContext;

    protected int mActionbarContentColor;

    public ToolbarSpinnerAdapter(Context context, String title, String[] entries, int[] sortModes) {
        super(context, R.layout.toolbar_spinner, entries);
        mContext = context;
        mTitle = title;
        mEntries = entries;
        mSortModes = sortModes;
        // Icon font for the span that renders the glyph in drop-down rows.
        mIconTypeface = Util.getBC2IconFont(context);

        mActionbarContentColor = ThemeUtil.getActionbarContentColor(getContext(), Settings.Themecolor.getTheme(getContext()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new view is inflated on each call; convertView is not reused.
        View view = LayoutInflater.from(mContext).inflate(R.layout.toolbar_spinner_header_layout, parent, false);

        TextView title = (TextView) view.findViewById(R.id.toolbar_spinner_title);
        title.setText(mTitle);
        title.setTextColor(mActionbarContentColor);

        TextView subtitle = (TextView) view.findViewById(R.id.toolbar_spinner_subtitle);
        // A null array or a position past its end leaves the subtitle as inflated.
        if (mEntries != null && mEntries.length > position) {
            subtitle.setText(getSubtitleTextActionbar(position));
            subtitle.setTextColor(mActionbarContentColor);
        }

        return view;
    }

    protected String getSubtitleTextActionbar(int position) {
        return mEntries[position];
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.toolbar_spinner_item_layout, parent, false);

        if (mEntries != null && mEntries.length > position) {
            TextView subtitle = (TextView) view.findViewById(R.id.toolbar_spinner_subtitle);
            subtitle.setText(getSubtitleText(position));
            subtitle.setTextColor(mActionbarContentColor);
        }

        return view;
    }

    protected SpannableStringBuilder getSubtitleText(int position) {
        SpannableStringBuilder subtitle = new SpannableStringBuilder(mEntries[position]);
        // Position 0 never gets a glyph, and no entry does when mSortModes is null.
        if (position != 0 && mSortModes != null) {
            subtitle = new SpannableStringBuilder(mEntries[position]);
            Spanned arrow;
            // Position 1 compares mSortModes[0] with 0, position 2 compares mSortModes[1] with 3,
            // and every later position compares mSortModes[2] with 2. A match picks the first
            // glyph, otherwise the second. The array therefore needs three elements once position
            // 3 or above is shown.
            if (position == 1) {
                arrow = mSortModes[0] == 0 ? Util.fromHtml("&#xE903") : Util.fromHtml("&#xE901");
            } else if (position == 2) {
                arrow = mSortModes[1] == 3 ? Util.fromHtml("&#xE903") : Util.fromHtml("&#xE901");
            } else {
                arrow = mSortModes[2] == 2 ? Util.fromHtml("&#xE903") : Util.fromHtml("&#xE901");
            }
            subtitle.append("  ").append(arrow);
            // The icon font covers only the final character, leaving the entry text and the two
            // spaces in the row's own font.
            subtitle.setSpan(new CalligraphyTypefaceSpan(mIconTypeface), subtitle.length() - 1, subtitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return subtitle;
    }

    public void setSortModes(int[] sortModes) {
        mSortModes = sortModes;
        notifyDataSetChanged();
    }
}
