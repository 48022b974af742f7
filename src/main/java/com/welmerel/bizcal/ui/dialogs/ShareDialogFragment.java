/*
 * Offers the user a grid of activities that accept a plain-text ACTION_SEND intent and launches
 * the chosen one with the shared subject and text. Up to three of the most often chosen activities
 * are moved to the front of the grid. onCreate builds the intent from the arguments made by
 * createBundle, queries the matching activities, merges them with stored HistoryItem counts, and
 * fills mHistoryItems and mHistoryResolveMap, which GridAdapter then reads by position.
 * onItemClick records the choice in HistoryManager. It then starts the target at once, or, when
 * events are given and the file checkbox is on, first exports them in IcsFileExport and attaches
 * the resulting file as a content URI.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.welmerel.bizcal.data.model.HistoryItem;
import com.welmerel.bizcal.data.ops.HistoryManager;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.calendars.ExportCalendars;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ShareDialogFragment extends BaseDialogFragment implements AdapterView.OnItemClickListener {
    private DialogActivity mActivity;
    private CheckBox mShortenCheckBox;
    private CheckBox mAddFileCheckBox;
    private PackageManager mPackageManager;
    private Intent mIntent;
    private HistoryManager mHistoryManager;
    /**
     * Grid order is by display name, with up to three most-used items moved to the front; a grid
     * position indexes straight into this list in both getView and onItemClick.
     */
    private List<HistoryItem> mHistoryItems;
    /**
     * Maps each HistoryItem to the ResolveInfo it was built from, so GridAdapter can load the
     * label and icon for a position.
     */
    private HashMap<HistoryItem, ResolveInfo> mHistoryResolveMap;
    /**
     * Launcher large icon size in pixels, or 0 when no ActivityManager was returned; 0 makes
     * getView fall back to intrinsic icon bounds.
     */
    private float mAppIconSize;
    /**
     * Set from the event_type argument; decides whether the add-file checkbox is shown.
     */
    private boolean mIsEvent;
    private ExportCalendars mExportCalendars;

    /**
     * Packs the arguments read back by onCreate, getTitle, onOptionsItemSelected and onItemClick;
     * a null title, short text or uri is left out so readers get their defaults, while subject,
     * text and both id arrays are stored even when null.
     */
    public static Bundle createBundle(String title, String subject, String text, String shortText, String uri, String[] calendarIds, String[] eventIds, boolean isEvent) {
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        args.putString(Intent.EXTRA_SUBJECT, subject);
        args.putString(Intent.EXTRA_TEXT, text);
        if (shortText != null) {
            args.putString("short_text", shortText);
        }
        args.putStringArray("calendar_ids", calendarIds);
        args.putStringArray("event_ids", eventIds);
        if (uri != null) {
            args.putString(Intent.EXTRA_STREAM, uri);
        }
        args.putBoolean("event_type", isEvent);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();
        if (mActivity != null) {
            mPackageManager = mActivity.getPackageManager();
        }

        mIntent = new Intent(Intent.ACTION_SEND);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The plain-text type decides which activities queryIntentActivities returns below.
        mIntent.setType("text/plain");

        if (getArguments() != null) {
            mIntent.putExtra(Intent.EXTRA_SUBJECT, getArguments().getString(Intent.EXTRA_SUBJECT));
            mIntent.putExtra(Intent.EXTRA_TEXT, getArguments().getString(Intent.EXTRA_TEXT));
            // The short text rides along as an extra so onItemClick can swap it into EXTRA_TEXT
            // when the shorten box is checked.
            mIntent.putExtra("short_text", getArguments().getString("short_text"));
            if (getArguments().getString(Intent.EXTRA_STREAM) != null) {
                mIntent.putExtra(Intent.EXTRA_STREAM, getArguments().getString(Intent.EXTRA_STREAM));
            }
            mIsEvent = getArguments().getBoolean("event_type");
        }

        mHistoryManager = new HistoryManager(mActivity);
        // Without a PackageManager this list stays empty and the grid shows nothing.
        List<ResolveInfo> resolveList = new ArrayList<>();
        if (mPackageManager != null) {
            resolveList = mPackageManager.queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
            // Sorting by display name puts entries with the same label next to each other, which
            // lets the duplicate check in the loop, comparing only with the previous entry, catch
            // them.
            Collections.sort(resolveList, new ResolveInfo.DisplayNameComparator(mPackageManager));
        }

        mHistoryItems = new ArrayList<>(resolveList.size());
        mHistoryResolveMap = new HashMap<>(resolveList.size());

        List<HistoryItem> mostFrequentlySortedItems = new ArrayList<>();

        String lastComponet = null;
        String lastName = null;

        ActivityManager am =
                (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            mAppIconSize = am.getLauncherLargeIconSize();
        }

        for (ResolveInfo resolveInfo : resolveList) {
            String componentName = resolveInfo.activityInfo.applicationInfo.packageName;
            String name = resolveInfo.loadLabel(mPackageManager).toString();

            // Skips an activity when both its package and label match the entry just before it, so
            // an app exposing several share targets under one label shows once; the first in sort
            // order is kept.
            if (componentName.equals(lastComponet) && name.equals(lastName)) {
                continue;
            }

            ComponentName component = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
            // History is looked up by the flattened package/class name; when nothing is stored a
            // new item is made, which onItemClick saves once it is chosen.
            HistoryItem historyItem = mHistoryManager.getItem(0, component.flattenToString());
            if (historyItem == null) {
                historyItem = new HistoryItem(0, component.flattenToString());
            }
            mHistoryItems.add(historyItem);
            mHistoryResolveMap.put(historyItem, resolveInfo);

            // Keeps mostFrequentlySortedItems descending and at most three long: an item goes
            // before the first one with a lower count, is appended only while fewer than three are
            // held, and the tail is trimmed. Example: counts 5, 2, 7, 4 in name order give [5],
            // [5,2], [7,5,2], then 4 goes before 2 and 2 is dropped, leaving [7,5,4]. Equal counts
            // keep name order.
            if (historyItem.getCount() > 0) {
                boolean alreadyAdded = false;
                for (int i = 0; i < mostFrequentlySortedItems.size(); i++) {
                    if (historyItem.getCount() > mostFrequentlySortedItems.get(i).getCount()) {
                        mostFrequentlySortedItems.add(i, historyItem);
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded && mostFrequentlySortedItems.size() < 3) {
                    mostFrequentlySortedItems.add(historyItem);
                }
                while (mostFrequentlySortedItems.size() > 3) {
                    mostFrequentlySortedItems.remove(mostFrequentlySortedItems.size()-1);
                }
            }

            lastComponet = componentName;
            lastName = name;
        }

        // Moves the top items to the front in descending order; all other items keep their name
        // order behind them.
        int i = 0;
        for (HistoryItem it : mostFrequentlySortedItems) {
            mHistoryItems.remove(it);
            mHistoryItems.add(i, it);
            i++;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.dialog_share, container, false);

        GridAdapter gridAdapter = new GridAdapter(mActivity);
        GridView gridView = (GridView) result.findViewById(R.id.share_grid);
        // Three columns; each cell position maps one to one to mHistoryItems.
        gridView.setNumColumns(3);
        gridView.setOnItemClickListener(this);
        gridView.setAdapter(gridAdapter);

        mShortenCheckBox = (CheckBox) result.findViewById(R.id.share_shorten);
        // Both checkboxes start from and write back to saved settings, so the last choice carries
        // over to the next share.
        mShortenCheckBox.setChecked(SettingsHelper.Detail.getShareDialogShorten(mActivity));
        mShortenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SettingsHelper.Detail.setShareDialogShorten(mActivity, isChecked);
            }
        });

        mAddFileCheckBox = (CheckBox) result.findViewById(R.id.add_file);
        if (mIsEvent) {
            mAddFileCheckBox.setVisibility(View.VISIBLE);
            mAddFileCheckBox.setChecked(SettingsHelper.Detail.getShareDialogAddFile(mActivity));
            mAddFileCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SettingsHelper.Detail.setShareDialogAddFile(mActivity, isChecked);
                }
            });
        } else {
            mAddFileCheckBox.setVisibility(View.GONE);
        }

        return result;
    }

    @Override
    public String getTitle(Resources res) {
        if (getArguments() != null) {
            // The default string is used only when no title was stored, which createBundle ensures
            // for a null title.
            return getArguments().getString("title", res.getString(R.string.share_event));
        }
        return getString(R.string.share_event);
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_share);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.share_qr_code) {
            if (getArguments() != null) {
                // The QR dialog gets the inverse of the shorten box, the same value IcsFileExport
                // later passes to export.
                Bundle args = QRCodeDialogFragment.createBundle(getArguments().getStringArray("event_ids"), getArguments().getStringArray("calendar_ids"), !mShortenCheckBox.isChecked());
                DialogActivity.open(mActivity, 0, QRCodeDialogFragment.class, args, new String[]{""});
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (mToolbar != null && getArguments() != null) {
            // QR Code only for single event export
            String[] ids = getArguments().getStringArray("event_ids");
            // The QR action is shown only for exactly one non-null event id, with its icon tinted
            // to the toolbar content color of the current theme.
            if (ids != null && ids.length == 1 && ids[0] != null) {
                mToolbar.getMenu().findItem(R.id.share_qr_code).setVisible(true);
                int mainColor = ThemeUtil.getActionbarContentColor(mActivity, Settings.Themecolor.getTheme(mActivity));
                Util.colorizeDrawable(mToolbar.getMenu().findItem(R.id.share_qr_code).getIcon(), mainColor);
            } else {
                mToolbar.getMenu().findItem(R.id.share_qr_code).setVisible(false);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes mHistoryItems directly because the adapter serves the same list in
        // the same order.
        HistoryItem item = mHistoryItems.get(position);

        // The stored content is the flattened component from onCreate, so unflattening targets
        // that exact activity; a null result clears the explicit target.
        ComponentName componentName = ComponentName.unflattenFromString(item.getContent());
        mIntent.setComponent(componentName);

        if (mShortenCheckBox.isChecked()) {
            // Overwrites EXTRA_TEXT on the shared intent; the short text is null when none was
            // passed to createBundle.
            String text = mIntent.getStringExtra("short_text");
            mIntent.putExtra(Intent.EXTRA_TEXT, text);
        }

        // Update change count for sorting next time
        item.setCount(item.getCount() + 1);
        // The saved count is what onCreate ranks by the next time the dialog opens.
        item.setTimestamp(System.currentTimeMillis());
        mHistoryManager.addOrEditItem(item);

        String[] eventIds = null;
        if (getArguments() != null) {
            eventIds = getArguments().getStringArray("event_ids");
        }

        // Export ics files only if event ids are given
        if (eventIds != null) {
            mExportCalendars = new ExportCalendars(mActivity, getArguments().getStringArray("calendar_ids"));

            // Counts only non-null ids, so an array holding nothing but nulls takes the no-file
            // path; two real ids give 2 for the plural title.
            int length = 0;
            for (String eventId : eventIds) {
                if (eventId != null) {
                    length++;
                }
            }
            // A file is attached only when at least one id is real, the target passes
            // canHandleIcsFiles and the add-file box is checked.
            if (length > 0 && componentName != null && canHandleIcsFiles(componentName) && mAddFileCheckBox.isChecked()) {
                final String[] userInfosEvent = {getResources().getQuantityString(R.plurals.export_events_as_ics_file_title, length, length)};

                // For the one package named here the text extra is dropped, so only the file is
                // sent.
                if (mAddFileCheckBox.isChecked() && mIntent.getComponent() != null && mIntent.getComponent().getPackageName().equals("com.whatsapp")) {
                    mIntent.removeExtra(Intent.EXTRA_TEXT);
                }
                // The file stream is prepared before the background task starts writing into it.
                mExportCalendars.initFileStream(false, userInfosEvent, true);

                //Do ICS file export
                new IcsFileExport().execute(!mShortenCheckBox.isChecked());

            } else {
                //No file, just go on with activity
                startActivity(mIntent);
                // Finishing with RESULT_OK closes the host activity right after handing off the
                // intent.
                mActivity.finish(Activity.RESULT_OK, null);
            }
        } else {
            //No ID and no file, just go on with activity
            startActivity(mIntent);
            mActivity.finish(Activity.RESULT_OK, null);
        }
    }

    @Override
    public void callFinish() {
        // Closing without a choice reports RESULT_CANCELED and stores no history.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Writes the events on a background thread, then attaches the file on the main thread; both
     * steps share the fragment's mExportCalendars and mIntent.
     */
    private class IcsFileExport extends AsyncTask<Boolean, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            //Reset ExportError (if done previously)
            mExportCalendars.setExportError(false);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            if (getArguments() != null) {
                // params[0] is the inverse of the shorten box, set by the execute call in
                // onItemClick.
                mExportCalendars.export(params[0], true, getArguments().getStringArray("event_ids"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Boolean export) {
            // The file is exposed as a FileProvider content URI, and
            // FLAG_GRANT_READ_URI_PERMISSION lets the receiver read it; setFlags replaces the
            // FLAG_ACTIVITY_NEW_TASK set in onCreate.
            Uri uri = FileProvider.getUriForFile(mActivity.getApplicationContext(), "com.welmerel.bizcal.huawei.fileprovider2", mExportCalendars.getFile());
            mIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            mIntent.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(mIntent);

            //FINISH
            mActivity.finish(Activity.RESULT_OK, null);
        }

    }

    /**
     * Returns false when the package name contains any of the four listed fragments and true
     * otherwise; a package containing com.android.mms gives false.
     */
    private boolean canHandleIcsFiles(ComponentName componentName) {
        boolean result =
                componentName.getPackageName().contains("onenote")
                | componentName.getPackageName().contains("com.sonyericsson.conversations")
                | componentName.getPackageName().contains("com.android.mms");

        return !(result | componentName.getPackageName().contains("com.google.android.talk"));
    }

    /**
     * Reads the fragment's mHistoryItems and mHistoryResolveMap directly, so it works only after
     * onCreate has filled them.
     */
    public class GridAdapter extends BaseAdapter {
        private DialogActivity mActivity;

        private GridAdapter(DialogActivity activity) {
            mActivity = activity;
        }

        @Override
        public int getCount() {
            return mHistoryItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mHistoryItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id because the list has no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            if (convertView == null) {
                result = mActivity.getLayoutInflater().inflate(R.layout.dialog_share_item, parent, false);
            }

            ResolveInfo resolveInfo = mHistoryResolveMap.get(mHistoryItems.get(position));
            // The item layout's root is cast straight to TextView, with the icon drawn above the
            // label.
            TextView textView = (TextView) result;
            textView.setText(resolveInfo.loadLabel(mPackageManager));
            Drawable drawable = resolveInfo.loadIcon(mPackageManager);
            // Icons whose intrinsic width differs from the launcher size are scaled to a square of
            // that size, so a 96 px icon with a 144 px size gets bounds 0,0,144,144; a null
            // drawable or a size of 0 uses intrinsic bounds.
            if (drawable != null && mAppIconSize > 0 && drawable.getIntrinsicWidth() != mAppIconSize) {
                drawable.setBounds(0, 0, (int) mAppIconSize, (int) mAppIconSize);
                textView.setCompoundDrawables(null, drawable, null, null);
            } else {
                textView.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
            }

            return result;
        }
    }
}
