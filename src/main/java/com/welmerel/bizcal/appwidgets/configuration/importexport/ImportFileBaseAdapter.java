/*
 * List adapter for the import dialog. It holds WidgetPropertiesFile entries, each read by loadFile
 * from a Base64-encoded JSON ".bcw" file, and tracks one selected position that drives the row
 * radio buttons. The search calls addItem once per file; it skips names already listed, inserts
 * the new entry by compareTo order and shifts the selection so it stays on the same entry.
 * removeItem adjusts the selection the same way. The restore constructor reloads every saved entry
 * from its path. Each row's delete button opens a confirmation through the owning fragment with
 * request code 123.
 */
package com.welmerel.bizcal.appwidgets.configuration.importexport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.dftsoft.fopz.app.R;
import com.google.api.client.repackaged.org.apache.commons.codec.binary.Base64;
import com.google.gson.JsonParseException;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class ImportFileBaseAdapter extends BaseAdapter {
    private ArrayList<WidgetPropertiesFile> mItems;
    /**
     * -1 means no selection. Otherwise it is an index into mItems, kept in step by addItem and
     * removeItem.
     */
    private int mSelectedPosition = -1;
    private BaseDialogFragment mFragment;

    public ImportFileBaseAdapter(BaseDialogFragment fragment) {
        mFragment = fragment;
        mItems = new ArrayList<WidgetPropertiesFile>();
    }

    /**
     * Saved entries are reloaded from disk, not reused. Files that were deleted or fail to parse
     * in the meantime are dropped, and read errors are only logged.
     */
    public ImportFileBaseAdapter(BaseDialogFragment fragment, ArrayList<WidgetPropertiesFile> items) {
        mFragment = fragment;
        mItems = new ArrayList<WidgetPropertiesFile>();
        if(items != null) {
            for(WidgetPropertiesFile file : items) {
                WidgetPropertiesFile newFile = null;
                try {
                    newFile = loadFile(file.getPath());
                } catch(IOException e) {
                    LogUtil.logException(e);
                }
                if(newFile != null) {
                    mItems.add(newFile);
                }
            }
        }
    }

    /**
     * Returns the index where the file was inserted, or -1 when it was skipped. A file is skipped
     * when its name matches an existing entry's last path segment (so two folders holding the same
     * file name give one entry), or when it cannot be loaded.
     */
    public int addItem(File f) {
        int index = -1;
        for (WidgetPropertiesFile props : mItems) {
            String[] pathelements = props.getPath().split("/");
            if (pathelements[pathelements.length - 1].equals(f.getName())) {
                return index;
            }
        }

        WidgetPropertiesFile newProp = null;
        try {
            newProp = loadFile(f.getPath());
        } catch (IOException e) {
            LogUtil.logException(e);
        }

        if(newProp != null) {
            // The new entry goes before the first existing entry that compares lower than it,
            // otherwise at the end. Example: with [A, B], if A.compareTo(C) >= 0 and
            // B.compareTo(C) < 0, C lands at index 1.
            for (int i = 0; i < mItems.size(); i++) {
                if (mItems.get(i).compareTo(newProp) < 0) {
                    mItems.add(i, newProp);
                    index = i;
                    break;
                }
            }

            if(index == -1) {
                mItems.add(newProp);
                index = mItems.size() - 1;
            }
        }

        // Shift the selection if an item was inserted at or above the selected item
        if(index != -1 && mSelectedPosition != -1 && mSelectedPosition >= index) {
            // Example: with the selection at 1 and a new entry inserted at 0, the selection moves
            // to 2 so it still marks the same file.
            mSelectedPosition++;
        }
        return index;
    }

    /**
     * position must be a valid index or remove throws. Example: with the selection at 3, removing
     * 1 moves it to 2; removing the selected row clears it to -1.
     */
    public void removeItem(int position) {
        mItems.remove(position);
        if(mSelectedPosition == position) {
            mSelectedPosition = -1;
        } else if(mSelectedPosition > position) {
            mSelectedPosition--;
        }
        notifyDataSetChanged();
    }

    /**
     * Returns null when the path is null, the file is missing, the JSON cannot be parsed or gives
     * null, or the theme index is outside the theme name array. Read errors
     * are thrown as IOException. The whole file is read into memory.
     */
    private WidgetPropertiesFile loadFile(String path) throws IOException {
        if(path != null) {
            File file = new File(path);
            if (file.exists()) {
                //Read and decode the file, then deserialize it
                byte[] encoded = new byte[(int) file.length()];
                DataInputStream reader = new DataInputStream(new FileInputStream(file));
                try {
                    reader.readFully(encoded);
                } finally {
                    reader.close();
                }
                // Decoding uses the platform default charset, the same one ImportExport uses for
                // writing.
                String jsonstring = new String(Base64.decodeBase64(encoded));

                WidgetProperties prop;
                try {
                    prop = Util.getSimpleGson().fromJson(jsonstring, WidgetProperties.class);
                } catch (JsonParseException e) {
                    LogUtil.logException(e);
                    return null;
                }
                if (prop != null) {
                    String name = file.getName();
                    String displayName;

                    // Use a different string if string is default
                    if (ImportExport.isStringFormattedByDefault(mFragment.getActivity(), name)) {
                        // Default-named files show the theme from the stored properties.
                        // Files whose getTheme() falls outside the theme name array are skipped.
                        String[] themeNames = mFragment.getResources().getStringArray(R.array.appwidget_theme_names);
                        if (prop.getTheme() < 0 || prop.getTheme() >= themeNames.length) {
                            return null;
                        }
                        // Gives "<type> - \"<theme>\"" from the stored properties rather than from
                        // the file name.
                        displayName = prop.getWidgetType().toString() + " - \"" + themeNames[prop.getTheme()] + "\"";
                    } else {
                        if (name.endsWith(".bcw")) {
                            // replace() drops every ".bcw" in the name, not only the ending.
                            name = name.replace(".bcw", "");
                        }

                        displayName = prop.getWidgetType().toString() + " - \"" + name + "\"";
                    }

                    // The background color is kept for the color swatch drawn on each row.
                    return new WidgetPropertiesFile(prop, displayName, file.getAbsolutePath(), file.lastModified(), prop.getColorBackground());
                }
            }
        }

        return null;
    }

    public ArrayList<WidgetPropertiesFile> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return mItems != null ? mItems.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns null while nothing is selected. A set selection must still be a valid index.
     */
    public WidgetProperties getCurrentProperties() {
        if(mItems != null && mSelectedPosition >= 0) {
            return mItems.get(mSelectedPosition).getWidgetProperties();
        } else {
            return null;
        }
    }

    /**
     * No bounds check here. notifyDataSetChanged redraws the rows so that only the new row's radio
     * button is checked.
     */
    public void setSelectedPosition(int pos) {
        mSelectedPosition = pos;
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if(convertView == null) {
            convertView = LayoutInflater.from(mFragment.getActivity()).inflate(R.layout.adapter_widget_import_item, parent, false);
            holder = new ViewHolder();
            holder.color = (ImageView) convertView.findViewById(R.id.dialog_list_color);
            holder.fileName = (TextView) convertView.findViewById(R.id.dialog_list_primary);
            holder.fileTimeStamp = (TextView) convertView.findViewById(R.id.dialog_list_secondary);
            holder.buttonDelete = (IconImageButton) convertView.findViewById(R.id.dialog_list_delete);
            holder.radioButton = (RadioButton) convertView.findViewById(R.id.dialog_list_radio);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        final WidgetPropertiesFile file = mItems.get(position);

        holder.color.setBackgroundColor(file.getColor());
        holder.fileName.setText(file.getTitle());
        // getTimeFormat follows the device's 12/24-hour setting. It is appended after the file's
        // date text.
        java.text.DateFormat time = android.text.format.DateFormat.getTimeFormat(mFragment.getActivity());
        holder.fileTimeStamp.setText(file.getLastModifiedAsString(mFragment.getActivity()).concat(" ").concat(time.format(new Date(file.getLastMod()))));
        holder.radioButton.setChecked(position == mSelectedPosition);

        // The listener is set again on every bind because recycled rows would otherwise keep an
        // earlier row's file and position. The position is the one at bind time and is returned
        // with the dialog result for removeItem.
        holder.buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                        /* start the delete dialog */
                Bundle args = MessageDialogFragment.createBundle(mFragment.getString(R.string.delete),
                        mFragment.getString(R.string.file_delete_confirm),
                        mFragment.getString(R.string.ok),
                        mFragment.getString(R.string.cancel));
                args.putString("key_delete_widget_settings_filepath", file.getPath());
                args.putInt("key_delete_widget_settings_position", position);
                DialogActivity.open(mFragment, 123, MessageDialogFragment.class, args);
            }
        });

        return convertView;
    }

    /**
     * Caches a row's child views on its tag so recycled rows skip repeated findViewById calls.
     */
    private static class ViewHolder {
        public ImageView color;
        public TextView fileName;
        public TextView fileTimeStamp;
        public IconImageButton buttonDelete;
        public RadioButton radioButton;
    }
}
