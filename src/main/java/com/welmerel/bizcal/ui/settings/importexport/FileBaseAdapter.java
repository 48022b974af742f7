package com.welmerel.bizcal.ui.settings.importexport;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter to bind file names to ListView.
 */
public class FileBaseAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<FileItem> mItems = new ArrayList<>();
    /**
     * -1 means nothing is selected; getView checks the radio button only at this index.
     */
    private int mSelectedPosition = -1;
    private boolean mRightToLeftLayout;

    /**
     * FileBaseAdapter
     * @param context A Context.
     */
    public FileBaseAdapter(Context context) {
        mContext = context;
        mRightToLeftLayout = mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * FileBaseAdapter
     * @param context A Context.
     * @param selectedPosition The position that is currently selected
     * @param items ArrayList of FileItems
     */
    public FileBaseAdapter(Context context, int selectedPosition, ArrayList<FileItem> items) {
        // The list is kept by reference, not copied, so changes through the adapter and through
        // the caller's list affect each other.
        mItems = items;
        mContext = context;
        mSelectedPosition = selectedPosition;
        mRightToLeftLayout = mContext.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Add File to adapter
     * @param newFile File to add
     * @return File position
     */
    public int addItem(File newFile) {
        // A name already present is rejected with -1 and nothing is added, so names stay unique.
        for (FileItem item : mItems) {
            if (item.getName().equals(newFile.getName())) {
                return -1;
            }
        }
        int position = -1;
        FileItem newItem = new FileItem(newFile.getName(), newFile.lastModified());
        // Keeps the list newest first. The new file goes before the first older item and after any
        // items with the same time. Example: times 30, 20, 10 plus a new 20 become 30, 20, 20
        // (new), 10, returning 2.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).compareTo(newItem) < 0) {
                mItems.add(i, new FileItem(newFile.getName(), newFile.lastModified(), newFile.getAbsolutePath()));
                position = i;
                break;
            }
        }
        if (position == -1) {
            mItems.add(new FileItem(newFile.getName(), newFile.lastModified(), newFile.getAbsolutePath()));
            position = mItems.size()-1;
        }
        // Shifts the selection when the insert lands at or before it, so the same file stays
        // selected.
        if (mSelectedPosition != -1 && mSelectedPosition >= position) {
            mSelectedPosition++;
        }
        return position;
    }

    /**
     * Add FileItem to adapter
     * @param item FileItem to add
     */
    public void addItem(FileItem item) {
        // Appends without the date ordering, duplicate check or selection shift of addItem(File).
        this.mItems.add(item);
    }

    /**
     * Add FileItem (at position) to adapter
     * @param index Position to add FileItem
     * @param item FileItem to add
     */
    public void addItem(int index, FileItem item) {
        this.mItems.add(index, item);
    }

    /**
     * Get path of specific File
     * @param position Position of the File
     * @return File path
     */
    @Nullable
    public String getFilePath(int position) {
        // Null for items created without a path.
        return mItems.get(position).getPath();
    }

    /**
     * Get position that is currently selected
     * @return Selected position
     */
    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    /**
     * Get items.
     * @return items
     */
    public ArrayList<FileItem> getItems() {
        // Returns the backing list; changes made to it need notifyDataSetChanged to reach the
        // view.
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, so they change when addItem(File) inserts above an item.
        return position;
    }

    /**
     * Set which position is currently selected
     * @param position Position to be selected
     */
    public void setSelectedPosition(int position) {
        mSelectedPosition = position;
        notifyDataSetChanged();
    }

    public static class ViewHolder {
        public TextView fileName;
        public TextView fileTimeStamp;
        public RadioButton radioButton;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_file_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.fileName = (TextView) convertView.findViewById(R.id.dialog_list_primary);
            viewHolder.fileTimeStamp = (TextView) convertView.findViewById(R.id.dialog_list_secondary);
            viewHolder.radioButton = (RadioButton) convertView.findViewById(R.id.dialog_list_radio);
            // File names stay left to right in RTL layouts so bidi rules do not reorder them.
            // Setting this only on inflation is enough because the direction is fixed for the
            // adapter.
            if (mRightToLeftLayout) {
                viewHolder.fileName.setTextDirection(View.TEXT_DIRECTION_LTR);
            }
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.fileName.setText(mItems.get(position).getName());
        final java.text.DateFormat dateFormat = android.text.format.DateFormat.getTimeFormat(mContext);

        // 0 or less means no known time; File.lastModified returns 0 for a missing file.
        // Visibility is set in both branches because recycled rows keep their previous state.
        if (mItems.get(position).lastModified() > 0) {
            viewHolder.fileTimeStamp.setVisibility(View.VISIBLE);
            viewHolder.fileTimeStamp.setText(mItems.get(position).lastModifiedAsString(mContext).concat(" ").concat(dateFormat.format(new Date(mItems.get(position).lastModified()))));
        } else {
            viewHolder.fileTimeStamp.setVisibility(View.GONE);
        }

        viewHolder.radioButton.setChecked(position == mSelectedPosition);
        return convertView;
    }
}
