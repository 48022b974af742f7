/*
 * Base of the export screens. It inflates the export layout, binds the views and fills two pick
 * lists through initListView. One list holds the items to export, taken from the subclass's
 * getListViewData; the other holds the fixed destination options. Both adapters are saved in
 * onSaveInstanceState under different ids. Both are handed to the subclass's exportData when the
 * export button is pressed.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment.ListAdapter;
import com.dftsoft.fopz.app.R;

public abstract class BaseExportFragment extends BaseImportExportFragment {
	@BindView(R.id.import_export_list_layout) protected ViewGroup mListViewLayout;
	@BindView(R.id.list) ListView mListView;
	@BindView(R.id.export_file_options_layout) protected ViewGroup mListViewExportLayout;
	@BindView(R.id.file_export_list) ListView mListViewExport;
	@BindView(R.id.calendars_im_export_execute_btn) Button mExportButton;
	@BindView(R.id.list_headline) TextView mListHeadline;

	private ListAdapter mListAdapter;
	private ListAdapter mExportAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must be a LinearLayout, or this cast throws ClassCastException.
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_base_export, container, false);

		ButterKnife.bind(this, rootView);

		mListHeadline.setText(getHeadline());
		mExportButton.setText(getString(R.string.export_file));

		Bundle adapterBundle = savedInstanceState;
		if (savedInstanceState == null) {
			adapterBundle = null;
		}
		// A null bundle makes initListView build fresh adapters. Otherwise it restores each list
		// from keys suffixed with its id, such as "adapter_primary0" and "adapter_primary1", so
		// the two lists never overwrite each other's state.
		mListAdapter = initListView(adapterBundle, mListView, ADAPTER_LIST_ID);
		mExportAdapter = initListView(adapterBundle, mListViewExport, ADAPTER_EXPORT_ID);

		return rootView;
	}

	/**
	 * The button binding attaches this handler to the export button, and its clicks are debounced.
	 */
	@OnClick public void onClickExport(View view) {
		exportData(mListAdapter, mExportAdapter);
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Uses the same ids as onCreateView, so a recreated fragment finds each list's state under
		// the keys it reads.
		saveAdapter(outState, mListAdapter, ADAPTER_LIST_ID);
		saveAdapter(outState, mExportAdapter, ADAPTER_EXPORT_ID);
	}

	public abstract int getHeadline();
	public abstract void exportData(ListPickerDialogFragment.ListAdapter listAdapter, ListPickerDialogFragment.ListAdapter exportAdapter);
}
