/*
 * Shared base for the import and export screens. onCreate caches the host ImportExportActivity and
 * closes it with a toast when external storage is not mounted. saveAdapter and initListView save
 * and rebuild the state of a ListAdapter, using keys suffixed with the list id. When no usable
 * saved state exists, initListView builds the list from the subclass's getListViewData, or from a
 * fixed two-option list for the export destination. ListViewData carries a list's initial items,
 * selection and display options.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.welmerel.bizcal.ui.BaseAnalyticsFragment;
import com.welmerel.bizcal.ui.dialogs.ListPickerDialogFragment.ListAdapter;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

public abstract class BaseImportExportFragment extends BaseAnalyticsFragment {

	/**
	 * Each key is combined with a list id, so several lists can share one Bundle.
	 */
	protected static final String ADAPTER_PRIMARY_KEY = "adapter_primary";
	protected static final String ADAPTER_SELECTED_POS_KEY = "adapter_selected_positions";
	protected static final String ADAPTER_NON_SELECTABLE_POS_KEY = "adapter_not_selectable_positions";
	protected static final String ADAPTER_COLORS = "adapter_colors";
	protected static final String ADAPTER_MULTI_SELECT = "adapter_multi_select";
	protected static final String ADAPTER_NO_PADDING_BETWEEN_ITEMS = "adapter_no_padding_between_items";

	/**
	 * ADAPTER_LIST_ID is the main item list and ADAPTER_EXPORT_ID is the list of export
	 * destinations; the ids also serve as key suffixes.
	 */
	public static final int ADAPTER_LIST_ID = 0;
	public static final int ADAPTER_EXPORT_ID = 1;
	protected ImportExportActivity mActivity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be an ImportExportActivity, or this cast throws ClassCastException.
		mActivity = (ImportExportActivity) getActivity();

		String state = Environment.getExternalStorageState();

		// finish only requests closing, so the rest of this fragment's setup still runs after the
		// toast.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(getActivity(), getString(R.string.sdcard_not_available), Toast.LENGTH_LONG).show();

			getActivity().finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Closes the host activity when request 2342 returns RESULT_OK; any other result is left
		// to the superclass.
		if (requestCode == 2342) {
			if (resultCode == Activity.RESULT_OK) {
				mActivity.finish();
			}
		}
	}

	/**
	 * Writes six values per adapter; for example, with id 1 the colors go under "adapter_colors1".
	 * initListView reads them back.
	 */
	protected void saveAdapter(Bundle outState, ListAdapter adapter, int id) {
		outState.putStringArray(ADAPTER_PRIMARY_KEY + id, adapter.getPrimary());
		outState.putIntegerArrayList(ADAPTER_NON_SELECTABLE_POS_KEY + id, adapter.getNotSelectablePositions());
		outState.putIntArray(ADAPTER_SELECTED_POS_KEY + id, adapter.getSelectedPositions());
		outState.putIntArray(ADAPTER_COLORS + id, adapter.getColors());
		outState.putBoolean(ADAPTER_MULTI_SELECT + id, adapter.isMultiSelect());
		outState.putBoolean(ADAPTER_NO_PADDING_BETWEEN_ITEMS + id, adapter.hasNoPaddingBetweenItems());
	}

	/**
	 * Initializes a ListView element with data.
	 * @param savedInstanceState saved adapter state, may be null
	 * @param listView the ListView to fill
	 * @param id Id of the ListView element
	 * @return The created ListAdapter
     */
	protected ListAdapter initListView(Bundle savedInstanceState, ListView listView, int id) {
		if (savedInstanceState != null) {
			String[] primary = savedInstanceState.getStringArray(ADAPTER_PRIMARY_KEY + id);
			ArrayList<Integer> nonSelectablePos = savedInstanceState.getIntegerArrayList(ADAPTER_NON_SELECTABLE_POS_KEY + id);
			int[] selectedPos = savedInstanceState.getIntArray(ADAPTER_SELECTED_POS_KEY + id);
			int[] colors = savedInstanceState.getIntArray(ADAPTER_COLORS + id);
			boolean multiSelect = savedInstanceState.getBoolean(ADAPTER_MULTI_SELECT + id);
			boolean padding = savedInstanceState.getBoolean(ADAPTER_NO_PADDING_BETWEEN_ITEMS + id);
			// Restores only when items and selection were saved, plus either non-selectable
			// positions or colors. The export list with id 1 needs neither. Any other case falls
			// through to a fresh build.
			if (primary != null && selectedPos != null && (nonSelectablePos != null || colors != null || id == ADAPTER_EXPORT_ID)) {
				final ListAdapter adapter;
				// Saved colors choose the colored constructor; without them the adapter is rebuilt
				// from the non-selectable positions.
				if (colors != null) {
					adapter = new ListAdapter(mActivity, primary, null, colors, null, false, true, -1);
				} else {
					adapter = new ListAdapter(mActivity, primary, nonSelectablePos, true);
				}
				adapter.setSelectedPositions(selectedPos, multiSelect);
				adapter.setNoPaddingBetweenItems();

				listView.setAdapter(adapter);
				listView.setScrollbarFadingEnabled(false);

				if (padding && id == ADAPTER_LIST_ID) {
					adapter.setNoPaddingBetweenItems();
				}

				// Each tap lets the adapter handle selecting that row.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						adapter.selectPosition(position);
					}
				});

				return adapter;
			}
		}

		final ListAdapter adapter;

		ListViewData listViewData;
		if (id == ADAPTER_EXPORT_ID) {
			// Destination list: "save on device" at position 0 and "send as email" at position 1.
			// Position 0 starts selected, with single choice and no colors.
			listViewData = new ListViewData(new int[]{0}, new String[]{getString(R.string.save_on_device), getString(R.string.send_as_email)}, null, false, false);
		} else {
			// For the main list, the subclass must return non-null data here, because its items
			// are read right away.
			listViewData = getListViewData();
		}
		adapter = new ListAdapter(mActivity, listViewData.items, true);
		// Colors are only ever applied to the main list, never to the destination list.
		if (listViewData.colors != null && id == ADAPTER_LIST_ID) {
			adapter.setColors(listViewData.colors);
		}
		adapter.setSelectedPositions(listViewData.selectedPositions, listViewData.multiSelect);
		adapter.setNoPaddingBetweenItems();

		listView.setAdapter(adapter);
		listView.setScrollbarFadingEnabled(false);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				adapter.selectPosition(position);
			}
		});

		if (id == ADAPTER_LIST_ID) {
			if (listViewData.noPaddingBetweenItems) {
				adapter.setNoPaddingBetweenItems();
			}

			// Set only by the three-argument ListViewData constructor; it passes an all-false
			// array with one entry per item.
			if (listViewData.deselectAllItems) {
				adapter.setSelectablePositions(new boolean[listViewData.items.length], false);
			}
		}

		return adapter;
	}

	public abstract ListViewData getListViewData();

	/**
	 * The five-argument constructor sets colors and padding and leaves deselectAllItems false. The
	 * three-argument one leaves colors null and padding false and sets deselectAllItems true.
	 */
	public class ListViewData {
		int[] selectedPositions;
		String[] items;
		int[] colors;
		boolean multiSelect;
		boolean deselectAllItems;
		boolean noPaddingBetweenItems;

		public ListViewData(int[] selectedPositions, String[] items, int[] colors, boolean multiSelect, boolean noPaddingBetweenItems) {
			this.selectedPositions = selectedPositions;
			this.items = items;
			this.colors = colors;
			this.multiSelect = multiSelect;
			this.noPaddingBetweenItems = noPaddingBetweenItems;
			deselectAllItems = false;
		}

		public ListViewData(int[] selectedPositions, String[] items, boolean multiSelect) {
			this.selectedPositions = selectedPositions;
			this.items = items;
			this.multiSelect = multiSelect;
			deselectAllItems = true;
		}
	}
}
