/*
 * A list dialog page whose mode depends on which createBundle variant built its arguments. With
 * "selected_positions" it is a multiple pick with check boxes and OK/Cancel. With
 * "selected_position" it is a single pick with radio buttons. With neither, the list shows no
 * indicators but a tap still returns. getContentView builds a ListAdapter and restores the
 * selection, onItemClick updates it, and finish reads the sorted positions back from the adapter
 * into the result.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

/**
 * Picks one entry (a tap returns it at once) or several entries (ticked, returned with OK) from a
 * list of titles with optional subtitles and color boxes. The result holds "selected_position" and
 * "title" of the single pick, or "selected_positions" of a multiple pick.
 */
public class ListPickerDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Several of these keys also serve as result extras in finish. "selected_positions" is also
     * the saved-state key for the current ticks.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_PRIMARY = "primary_titles";
    private static final String ARG_SECONDARY = "secondary_titles";
    private static final String ARG_COLORS = "colors";
    private static final String ARG_SELECTED_POSITION = "selected_position";
    private static final String ARG_SELECTED_POSITIONS = "selected_positions";
    private static final String ARG_HIGHLIGHTED_POSITION = "highlighted_position";
    private static final String ARG_NOT_SELECTABLE_POSITION = "not_selectable_position";

    protected ListAdapter mAdapter;

    public static Bundle createBundle(String title, String[] primaryTitles) {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_TITLE, title);
        bundle.putStringArray(ARG_PRIMARY, primaryTitles);
        return bundle;
    }

    /**
     * The entry at selectedPosition is shown as the current choice.
     */
    public static Bundle createBundle(String title, String[] primaryTitles, int selectedPosition) {
        Bundle bundle = createBundle(title, primaryTitles);
        bundle.putInt(ARG_SELECTED_POSITION, selectedPosition);
        return bundle;
    }

    /**
     * Several entries can be ticked; the given ones start ticked.
     */
    public static Bundle createBundle(String title, String[] primaryTitles, int[] selectedPositions) {
        Bundle bundle = createBundle(title, primaryTitles);
        bundle.putIntArray(ARG_SELECTED_POSITIONS, selectedPositions);
        return bundle;
    }

    public static Bundle createBundle(String title, String[] primaryTitles, String[] secondaryTitles, int[] colors, int selectedPosition) {
        // This is the single-pick bundle with subtitles and color boxes added.
        Bundle bundle = createBundle(title, primaryTitles, selectedPosition);
        bundle.putStringArray(ARG_SECONDARY, secondaryTitles);
        bundle.putIntArray(ARG_COLORS, colors);
        return bundle;
    }

    public static Bundle createBundle(String title, String[] primaryTitles, String[] secondaryTitles, int[] colors, int[] selectedPositions) {
        Bundle bundle = createBundle(title, primaryTitles, selectedPositions);
        bundle.putStringArray(ARG_SECONDARY, secondaryTitles);
        bundle.putIntArray(ARG_COLORS, colors);
        return bundle;
    }

    /**
     * The entry at highlightedPosition is shown in bold; the one at notSelectablePosition (for
     * example a question above the entries) cannot be picked.
     */
    public static Bundle createBundle(String title, String[] primaryTitles, String[] secondaryTitles, int[] colors, int highlightedPosition, int notSelectablePosition) {
        // This variant sets no selection key, so the list shows no indicators and a tap returns at
        // once. Bold is the only mark on the highlighted row.
        Bundle bundle = createBundle(title, primaryTitles);
        bundle.putStringArray(ARG_SECONDARY, secondaryTitles);
        bundle.putIntArray(ARG_COLORS, colors);
        bundle.putInt(ARG_HIGHLIGHTED_POSITION, highlightedPosition);
        bundle.putInt(ARG_NOT_SELECTABLE_POSITION, notSelectablePosition);
        return bundle;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without arguments the list has no titles, so the adapter counts 0 rows.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        // Arguments can mark only one position as not selectable. It is wrapped in a list because
        // the adapter takes a list.
        ArrayList<Integer> notSelectable = null;
        if (args.containsKey(ARG_NOT_SELECTABLE_POSITION)) {
            notSelectable = new ArrayList<>();
            notSelectable.add(args.getInt(ARG_NOT_SELECTABLE_POSITION));
        }

        // The mode follows from which key is present, not from its value. A selectedPosition of -1
        // still gives radio buttons, only with none checked.
        boolean multiSelect = args.containsKey(ARG_SELECTED_POSITIONS);
        boolean selectable = multiSelect || args.containsKey(ARG_SELECTED_POSITION);

        mAdapter = new ListAdapter(mActivity, args.getStringArray(ARG_PRIMARY), args.getStringArray(ARG_SECONDARY),
                args.getIntArray(ARG_COLORS), notSelectable, false, selectable, args.getInt(ARG_HIGHLIGHTED_POSITION, -1));

        // Saved state wins over the arguments, so ticks made before recreation survive. The mode
        // still comes from the arguments. onSaveInstanceState always writes this key once the
        // adapter exists, so a recreated page takes this branch.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_POSITIONS)) {
            mAdapter.setSelectedPositions(savedInstanceState.getIntArray(ARG_SELECTED_POSITIONS), multiSelect);
        } else if (multiSelect) {
            mAdapter.setSelectedPositions(args.getIntArray(ARG_SELECTED_POSITIONS), true);
        } else if (args.getInt(ARG_SELECTED_POSITION, -1) >= 0) {
            mAdapter.setSelectedPositions(new int[]{args.getInt(ARG_SELECTED_POSITION)}, false);
        }

        View view = inflater.inflate(R.layout.dialog_listpicker, container, false);
        ListView listView = (ListView) view.findViewById(R.id.dialog_listpicker_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mAdapter is set in getContentView, so that must have run first. Only the multiple pick
        // gets buttons; a single pick ends by a tap or by the back key through callFinish.
        if (mAdapter.isMultiSelect()) {
            setPositiveButton(R.string.ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(Activity.RESULT_OK);
                }
            });
            setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callFinish();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The adapter is null if the content view was never built, and then no selection is saved.
        if (mAdapter != null) {
            outState.putIntArray(ARG_SELECTED_POSITIONS, mAdapter.getSelectedPositions());
        }
    }

    @Override
    public String getTitle(Resources resources) {
        return getArguments() != null ? getArguments().getString(ARG_TITLE, "") : "";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mAdapter.isSelectable(position)) {
            return;
        }
        // In the single and plain modes mMultiSelect is false, so this makes the tapped row the
        // only selection that finish returns.
        mAdapter.selectPosition(position);
        // A single pick is returned straight away.
        if (!mAdapter.isMultiSelect()) {
            finish(Activity.RESULT_OK);
        }
    }

    @Override
    public void callFinish() {
        finish(Activity.RESULT_CANCELED);
    }

    /**
     * RESULT_OK returns the picked positions; any other code closes without data.
     */
    public void finish(int resultCode) {
        // Without data, DialogActivity adds no untouched values to the result.
        if (resultCode != Activity.RESULT_OK) {
            mActivity.finish(resultCode, null);
            return;
        }
        Intent data = new Intent();
        int[] positions = mAdapter.getSelectedPositions();
        // "selected_positions" is always set, even for a single pick, where it has one element.
        // Ticking 3 and then 1 returns [1, 3].
        data.putExtra(ARG_SELECTED_POSITIONS, positions);
        if (!mAdapter.isMultiSelect()) {
            // If nothing is selected, "selected_position" is -1 and no title is added.
            int position = positions.length > 0 ? positions[0] : -1;
            data.putExtra(ARG_SELECTED_POSITION, position);
            if (position >= 0) {
                // The title is the primary text of the picked row; tapping row 2 returns position
                // 2 and primary title 2.
                data.putExtra(ARG_TITLE, mAdapter.getItem(position));
            }
        }
        mActivity.finish(resultCode, data);
    }

    /**
     * Rows of a title, an optional subtitle and an optional color box. A selectable adapter shows a
     * radio button per row, or a check box once several positions may be selected.
     */
    public static class ListAdapter extends BaseAdapter {

        private final Context mContext;
        private String[] mPrimary;
        private String[] mSecondary;
        private int[] mColors;
        /**
         * Positions in this list are disabled rows: isEnabled returns false for them, they show no
         * indicator, and selectPosition ignores them.
         */
        private ArrayList<Integer> mNotSelectablePositions;
        private boolean mNoPaddingBetweenItems;
        private final boolean mSelectable;
        /**
         * Only setSelectedPositions changes this flag. Until it is called the adapter is
         * single-pick, whatever constructor built it.
         */
        private boolean mMultiSelect;
        /**
         * -1 marks no row as bold.
         */
        private final int mHighlightedPosition;
        /**
         * Holds no duplicates and keeps insertion order; getSelectedPositions returns a sorted
         * copy.
         */
        private final ArrayList<Integer> mSelectedPositions = new ArrayList<>();

        public ListAdapter(Context context, String[] primary, boolean selectable) {
            this(context, primary, null, null, null, false, selectable, -1);
        }

        public ListAdapter(Context context, String[] primary, ArrayList<Integer> notSelectablePositions, boolean selectable) {
            this(context, primary, null, null, notSelectablePositions, false, selectable, -1);
        }

        public ListAdapter(Context context, String[] primary, String[] secondary, int[] colors,
                           ArrayList<Integer> notSelectablePositions, boolean noPaddingBetweenItems,
                           boolean selectable, int highlightedPosition) {
            mContext = context;
            mPrimary = primary;
            mSecondary = secondary;
            mColors = colors;
            // A null list becomes empty, so isSelectable never has to check for null.
            mNotSelectablePositions = notSelectablePositions != null ? notSelectablePositions : new ArrayList<Integer>();
            mNoPaddingBetweenItems = noPaddingBetweenItems;
            mSelectable = selectable;
            mHighlightedPosition = highlightedPosition;
        }

        public void setItems(String[] primary, String[] secondary) {
            mPrimary = primary;
            mSecondary = secondary;
            // The selection is cleared because its positions refer to the old items. Colors and
            // not-selectable positions are kept.
            mSelectedPositions.clear();
            notifyDataSetChanged();
        }

        public String[] getPrimary() {
            return mPrimary;
        }

        public int[] getColors() {
            return mColors;
        }

        public void setColors(int[] colors) {
            mColors = colors;
            notifyDataSetChanged();
        }

        public ArrayList<Integer> getNotSelectablePositions() {
            return mNotSelectablePositions;
        }

        /**
         * Positions whose flag is false cannot be picked; positions past the array take
         * defaultSelectable.
         */
        public void setSelectablePositions(boolean[] selectable, boolean defaultSelectable) {
            // Rebuilds the list from scratch and drops any positions given to the constructor. It
            // covers only 0 to getCount()-1, so items must be set first. For example, {true,
            // false} with default false and 4 rows marks 1, 2 and 3.
            mNotSelectablePositions = new ArrayList<>();
            for (int i = 0; i < getCount(); i++) {
                boolean positionSelectable = i < selectable.length ? selectable[i] : defaultSelectable;
                if (!positionSelectable) {
                    mNotSelectablePositions.add(i);
                    // Integer.valueOf makes this remove(Object), so the value is removed and not
                    // the element at index i. Unpicking the row keeps every selected position
                    // selectable.
                    mSelectedPositions.remove(Integer.valueOf(i));
                }
            }
            notifyDataSetChanged();
        }

        public boolean isSelectable(int position) {
            return !mNotSelectablePositions.contains(position);
        }

        public boolean isMultiSelect() {
            return mMultiSelect;
        }

        public boolean hasNoPaddingBetweenItems() {
            return mNoPaddingBetweenItems;
        }

        public void setNoPaddingBetweenItems() {
            mNoPaddingBetweenItems = true;
            notifyDataSetChanged();
        }

        /**
         * The mode is set together with the positions, and duplicate positions are dropped. The
         * positions are not checked against the row count or the not-selectable list.
         */
        public void setSelectedPositions(int[] positions, boolean multiSelect) {
            mMultiSelect = multiSelect;
            mSelectedPositions.clear();
            if (positions != null) {
                for (int position : positions) {
                    if (!mSelectedPositions.contains(position)) {
                        mSelectedPositions.add(position);
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Toggles the position when several may be selected, otherwise makes it the only one.
         */
        public void selectPosition(int position) {
            if (!isSelectable(position)) {
                return;
            }
            if (mMultiSelect) {
                if (mSelectedPositions.contains(position)) {
                    // As in setSelectablePositions, boxing the position removes the value rather
                    // than an index.
                    mSelectedPositions.remove(Integer.valueOf(position));
                } else {
                    mSelectedPositions.add(position);
                }
            } else {
                // In a single pick, any earlier choice is replaced.
                mSelectedPositions.clear();
                mSelectedPositions.add(position);
            }
            notifyDataSetChanged();
        }

        /**
         * In ascending order.
         */
        public int[] getSelectedPositions() {
            // Sorts a copy and leaves mSelectedPositions in tap order; [3, 1] comes out as [1, 3].
            ArrayList<Integer> sorted = new ArrayList<>(mSelectedPositions);
            java.util.Collections.sort(sorted);
            int[] positions = new int[sorted.size()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = sorted.get(i);
            }
            return positions;
        }

        @Override
        public int getCount() {
            // Null titles give an empty list rather than an error.
            return mPrimary != null ? mPrimary.length : 0;
        }

        @Override
        public String getItem(int position) {
            return mPrimary[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return isSelectable(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.dialog_listpicker_item, parent, false);
            }

            TextView primary = (TextView) view.findViewById(R.id.dialog_listpicker_item_primary);
            TextView secondary = (TextView) view.findViewById(R.id.dialog_listpicker_item_secondary);
            View color = view.findViewById(R.id.dialog_listpicker_item_color);
            RadioButton radioButton = (RadioButton) view.findViewById(R.id.dialog_listpicker_item_radio);
            CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_listpicker_item_check);

            String primaryText = mPrimary[position];
            primary.setText(primaryText);
            // A null or empty title hides its text view. Bold depends only on
            // mHighlightedPosition, not on the selection.
            primary.setVisibility(primaryText == null || primaryText.isEmpty() ? View.GONE : View.VISIBLE);
            primary.setTypeface(null, position == mHighlightedPosition ? Typeface.BOLD : Typeface.NORMAL);

            // The subtitle array may be shorter than the titles; rows past its end get no
            // subtitle.
            String secondaryText = mSecondary != null && position < mSecondary.length ? mSecondary[position] : null;
            secondary.setText(secondaryText);
            secondary.setVisibility(secondaryText == null || secondaryText.isEmpty() ? View.GONE : View.VISIBLE);

            int colorValue = mColors != null && position < mColors.length ? mColors[position] : 0;
            // A nonzero color shows the box. A colors array whose entry is missing or 0 leaves the
            // box INVISIBLE, so it still takes space and rows stay aligned. No colors array
            // removes the box. A color value of 0 can never be shown.
            color.setVisibility(colorValue != 0 ? View.VISIBLE : (mColors != null ? View.INVISIBLE : View.GONE));
            color.setBackgroundColor(colorValue);

            // An indicator needs a selectable adapter and an enabled row: a radio button for a
            // single pick, a check box for a multiple pick. Both are set to checked or unchecked
            // whatever their visibility, so a recycled row keeps no stale state.
            boolean showIndicator = mSelectable && isSelectable(position);
            boolean selected = mSelectedPositions.contains(position);
            radioButton.setVisibility(showIndicator && !mMultiSelect ? View.VISIBLE : View.GONE);
            radioButton.setChecked(selected);
            checkBox.setVisibility(showIndicator && mMultiSelect ? View.VISIBLE : View.GONE);
            checkBox.setChecked(selected);

            // Only top and bottom padding change; left and right keep the layout's values.
            int padding = mNoPaddingBetweenItems ? 0 : mContext.getResources().getDimensionPixelSize(R.dimen.dialog_listpicker_item_padding);
            view.setPadding(view.getPaddingLeft(), padding, view.getPaddingRight(), padding);
            return view;
        }
    }
}
