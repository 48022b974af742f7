/*
 * An emoticon picker with one tab per resource array in GROUPS. onCreate reads every array into
 * mEmoticons, and the other methods read only that table. getTabDrawableResIds takes each group's
 * first drawable as the tab icon, and getTabContentView builds a grid for one group. A tap or the
 * "no emoticon" button goes through finish, which turns the drawable id into its resource entry
 * name. The "emoticon_res_id" argument picks the tab that opens first.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.dftsoft.fopz.app.R;

/**
 * Emoticons in tabs by group. A tap returns the emoticon's drawable name as "emoticon_res_id"; the
 * "no emoticon" button returns an empty name.
 */
public class EmoticonsDialogFragment extends TabToolbarDialogFragment {

    /**
     * One array of emoticon drawables per tab; each tab shows its first emoticon.
     */
    private static final int[] GROUPS = {R.array.emoticons_faces, R.array.emoticons_things};

    private int[][] mEmoticons;

    /**
     * @param emoticonResId the current emoticon, 0 for none
     */
    public static Bundle createBundle(int emoticonResId) {
        Bundle bundle = new Bundle();
        bundle.putInt("emoticon_res_id", emoticonResId);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEmoticons = new int[GROUPS.length][];
        for (int i = 0; i < GROUPS.length; i++) {
            // Each entry is read as a drawable id, with 0 when an entry has no resource. The
            // TypedArray is recycled once its ids are copied, so nothing reads it later.
            TypedArray array = getResources().obtainTypedArray(GROUPS[i]);
            mEmoticons[i] = new int[array.length()];
            for (int j = 0; j < array.length(); j++) {
                mEmoticons[i][j] = array.getResourceId(j, 0);
            }
            array.recycle();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPositiveButton(R.string.template_content_empty_emoticon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(0);
            }
        });
        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFinish();
            }
        });

        // The tab of the current emoticon is shown first.
        int current = getArguments() != null ? getArguments().getInt("emoticon_res_id", 0) : 0;
        // The search does not stop at a match. If an id appears in several groups, the last
        // group's setPage call is the one that counts. A current value of 0 never matches, so the
        // default page stays.
        for (int i = 0; i < mEmoticons.length; i++) {
            for (int emoticon : mEmoticons[i]) {
                if (emoticon == current && current != 0) {
                    setPage(i);
                }
            }
        }
    }

    @Override
    protected int[] getTabDrawableResIds() {
        int[] tabIcons = new int[mEmoticons.length];
        for (int i = 0; i < mEmoticons.length; i++) {
            // Each group array needs at least one entry, or this index throws.
            tabIcons[i] = mEmoticons[i][0];
        }
        return tabIcons;
    }

    @Override
    protected String[] getTabTitles() {
        // There are no text titles; the tabs get only the icons from getTabDrawableResIds.
        return null;
    }

    @Override
    protected View getTabContentView(LayoutInflater inflater, ViewGroup container, int tab) {
        final int[] emoticons = mEmoticons[tab];
        GridView grid = (GridView) inflater.inflate(R.layout.dialog_emoticons_grid, container, false);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emoticons.length;
            }

            @Override
            public Object getItem(int position) {
                return emoticons[position];
            }

            @Override
            public long getItemId(int position) {
                // The row id is the drawable resource id itself, not the position.
                return emoticons[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused, and only its image and description are replaced.
                ImageView view = (ImageView) convertView;
                if (view == null) {
                    view = (ImageView) LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_emoticons_item, parent, false);
                }
                view.setImageResource(emoticons[position]);
                // The description is the entry name, the same string finish returns for this
                // emoticon.
                view.setContentDescription(getResources().getResourceEntryName(emoticons[position]));
                return view;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                finish(emoticons[position]);
            }
        });
        // The grid is attached to the container here and also returned.
        container.addView(grid);
        return grid;
    }

    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * @param emoticonResId 0 for no emoticon
     */
    public void finish(int emoticonResId) {
        Intent data = new Intent();
        // A value of 0 gives "", which matches the "no emoticon" button. Any other id is returned
        // by its resource entry name, not by its numeric id.
        data.putExtra("emoticon_res_id", emoticonResId != 0 ? getResources().getResourceEntryName(emoticonResId) : "");
        mActivity.finish(Activity.RESULT_OK, data);
    }
}
