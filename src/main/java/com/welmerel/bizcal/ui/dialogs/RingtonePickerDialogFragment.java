/*
 * Builds a single-choice list of notification sounds from RingtoneManager, optionally headed by a
 * silent entry with an empty URI. Titles and URIs sit in two parallel lists and the adapter tracks
 * the selection. A tap previews the sound through mPlaying, which is stopped before the next
 * preview, on pause and on either finish. The selection survives recreation through
 * onSaveInstanceState, and OK with nothing selected falls back to a cancel.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

/**
 * Lists the notification sounds of the device, optionally with a silent entry first. A tap plays
 * the sound; OK returns its URI as "primary_titles", an empty string for silent.
 */
public class RingtonePickerDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Parallel to mUris: index i of both lists describes row i of the list.
     */
    private final ArrayList<String> mTitles = new ArrayList<>();
    private final ArrayList<String> mUris = new ArrayList<>();
    private ListPickerDialogFragment.ListAdapter mAdapter;
    /**
     * The sound being previewed, null when none; only one plays at a time.
     */
    private Ringtone mPlaying;

    /**
     * @param uri the current sound, null or empty for none
     * @param showSilent whether a silent entry is offered
     */
    public static Bundle createBundle(String title, String uri, boolean showSilent) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("uri", uri);
        bundle.putBoolean("show_silent", showSilent);
        return bundle;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The silent entry goes first, so it is row 0 when shown.
        if (getArguments().getBoolean("show_silent", false)) {
            mTitles.add(getString(R.string.silent));
            mUris.add("");
        }

        // A failure while reading the sounds is logged, and the list keeps the rows added before
        // it, including the silent entry if shown.
        try {
            RingtoneManager manager = new RingtoneManager(mActivity);
            manager.setType(RingtoneManager.TYPE_NOTIFICATION);
            Cursor cursor = manager.getCursor();
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    mTitles.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
                    mUris.add(manager.getRingtoneUri(cursor.getPosition()).toString());
                }
            }
        } catch (Exception e) {
            LogUtil.logException(e);
        }

        mAdapter = new ListPickerDialogFragment.ListAdapter(mActivity, mTitles.toArray(new String[mTitles.size()]), true);
        // A saved pick wins over the argument, so a choice made before recreation is kept. Null
        // maps to "", which selects the silent row when it exists; a URI not in the list selects
        // nothing.
        String current = savedInstanceState != null ? savedInstanceState.getString("uri") : getArguments().getString("uri");
        int selected = mUris.indexOf(current == null ? "" : current);
        if (selected >= 0) {
            mAdapter.selectPosition(selected);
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

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFinish();
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String uri = getSelectedUri();
        // Nothing is saved without a selection. A recreated dialog then reads null instead of the
        // argument and selects the silent row if shown.
        if (uri != null) {
            outState.putString("uri", uri);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the dialog stops the preview so the sound does not go on in the background.
        stopPlaying();
    }

    @Override
    public String getTitle(Resources resources) {
        return getArguments().getString("title", "");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        mAdapter.selectPosition(position);
        // The earlier preview is stopped first; the silent row's empty URI plays nothing.
        stopPlaying();
        String uri = mUris.get(position);
        if (!TextUtils.isEmpty(uri)) {
            mPlaying = RingtoneManager.getRingtone(mActivity, Uri.parse(uri));
            if (mPlaying != null) {
                mPlaying.play();
            }
        }
    }

    private void stopPlaying() {
        if (mPlaying != null) {
            mPlaying.stop();
            mPlaying = null;
        }
    }

    private String getSelectedUri() {
        int[] positions = mAdapter != null ? mAdapter.getSelectedPositions() : new int[0];
        // The first selected position is taken; null means no row is selected.
        return positions.length > 0 ? mUris.get(positions[0]) : null;
    }

    @Override
    public void callFinish() {
        stopPlaying();
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Without a pick this is a cancel.
     */
    public void finish() {
        stopPlaying();
        String uri = getSelectedUri();
        // No selection returns RESULT_CANCELED through callFinish instead of an empty result.
        if (uri == null) {
            callFinish();
            return;
        }
        Intent data = new Intent();
        data.putExtra("primary_titles", uri);
        mActivity.finish(Activity.RESULT_OK, data);
    }
}
