/*
 * Base of the import screens. A SearchSdCard task fills a FileBaseAdapter with files matching the
 * subclass's extensions; the user picks one, and the adapter is handed to the subclass's
 * importData. onCreate restores the file list, the selection and the search state. onCreateView
 * starts, restarts or reports the search. onSaveInstanceState cancels the search and saves its
 * state, and onResume restarts a search paused that way. The finished and fileFound callbacks
 * update the view, and the subclass's fileSelected decides whether a path may stay selected.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemClick;

import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

public abstract class BaseImportFragment extends BaseImportExportFragment implements SearchSdCard.SearchFinished {
	private static final String KEY_FILE_POS = "file_pos";
	private static final String KEY_FILE_ITEMS = "file_items";
	private static final String KEY_SEARCH_STATE = "search_state";
	@BindView(R.id.base_import_right_column_layout) protected ViewGroup mRightColumnLayout;
	@BindView(R.id.base_import_files_title) TextView mListHeadline;
	@BindView(R.id.base_import_progress_bar) ProgressBar mProgressBar;
	@BindView(R.id.base_import_file_lv) ListView mFilesListView;
	@BindView(R.id.base_import_no_files_found) TextView mNoFilesFound;
	@BindView(R.id.calendars_im_export_execute_btn) Button mImportButton;

	private SearchSdCard mSearch;
	private FileBaseAdapter mFileAdapter;
	/**
	 * True from the moment onSaveInstanceState cancels the search until the next onResume.
	 */
	private boolean mSearchPaused;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			savedInstanceState = null;
		}

		String searchState = null;

		if(savedInstanceState != null) {

			int selectedPosition = savedInstanceState.getInt(KEY_FILE_POS);
			ArrayList<FileItem> items = (ArrayList <FileItem>) savedInstanceState.getSerializable(KEY_FILE_ITEMS);
			// The saved adapter is reused only when the position key exists and the item list
			// could be read; otherwise an empty adapter is created below.
			if (savedInstanceState.containsKey(KEY_FILE_POS) && items != null) {
				mFileAdapter = new FileBaseAdapter(getActivity(), selectedPosition, items);
			}

			searchState = savedInstanceState.getString(KEY_SEARCH_STATE);
		}

		if (mFileAdapter == null) {
			mFileAdapter = new FileBaseAdapter(getActivity());
		}

		// A saved state string makes the new search continue from it; otherwise the search starts
		// fresh.
		if (searchState != null) {
			mSearch = new SearchSdCard(searchState, mFileAdapter, searchFileExtensions());
		} else {
			mSearch = new SearchSdCard(mFileAdapter, searchFileExtensions());
		}
		mSearch.addListener(this);

		String filePathArg = null;
		Bundle args = getArguments();
		if (args != null) {
			// An optional "give_file_path" argument is passed to findFile before the search runs.
			filePathArg = getArguments().getString("give_file_path");
		}
		if (filePathArg != null) {
			mSearch.findFile(filePathArg);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.fragment_base_import, container, false);

		ButterKnife.bind(this, rootView);

		mFilesListView.setAdapter(mFileAdapter);
		mFilesListView.setScrollbarFadingEnabled(false);

		// A pending search is started. A cancelled, unfinished search is replaced through
		// restartSearch. A finished search only has its result reapplied to the new views. A
		// running search is left as it is.
		if (!mSearch.alreadyFinished()) {
			if (mSearch.getStatus() == AsyncTask.Status.PENDING) {
				mSearch.execute();
			} else if (mSearch.isCancelled()) {
				restartSearch();
			}
		} else {
			finished(mSearch.filesFound());
		}

		mImportButton.setText(getString(R.string.import_file));

		return rootView;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(KEY_FILE_POS, mFileAdapter.getSelectedPosition());
		outState.putSerializable(KEY_FILE_ITEMS, mFileAdapter.getItems());

		if (mSearch != null) {
			// The search is cancelled before its state is read, and its listener is removed so
			// that no callback reaches views that may be destroyed.
			mSearch.cancel(true);

			outState.putString(KEY_SEARCH_STATE, mSearch.getState());

			mSearch.removeListener(BaseImportFragment.this);
			mSearchPaused = true;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarts only a search paused by onSaveInstanceState that had not finished.
		if (mSearchPaused && mSearch.isCancelled() && !mSearch.alreadyFinished()) {
			restartSearch();
		}
		mSearchPaused = false;
	}

	/**
	 * An AsyncTask runs only once, so a new task is created and picks up the old task's state. The
	 * listener moves from the old task to the new one first.
	 */
	private void restartSearch() {
		mSearch.removeListener(this);
		mSearch = new SearchSdCard(mSearch.getState(), mFileAdapter, searchFileExtensions());
		mSearch.addListener(this);
		mSearchPaused = false;
		mSearch.execute();
	}

	@OnItemClick public void onItemClick(AdapterView<?> adapterView,View view,int position, long id) {
		boolean selected = fileSelected(mFileAdapter.getFilePath(position));
		// A path rejected by fileSelected clears the selection to -1 instead of keeping a row
		// selected.
		mFileAdapter.setSelectedPosition(selected ? position : -1);
	}

	@OnClick public void onClick(View view) {
		// -1 means no file is selected.
		if (mFileAdapter.getSelectedPosition() == -1) {
			Toast.makeText(getActivity(), BaseImportFragment.this.getString(R.string.select_file_to_import), Toast.LENGTH_LONG).show();
			return;
		}

		// A running search is stopped and the view is switched to its finished form. Passing true
		// keeps the file list visible.
		if (mSearch.getStatus() == AsyncTask.Status.RUNNING) {
			mSearch.cancel(true);
			finished(true);
		}

		importData(mFileAdapter);
	}

	@Override
	public void finished(boolean filesFound) {
		mProgressBar.setVisibility(View.GONE);
		mListHeadline.setText(getHeadline());
		// With no files, the list is replaced by the "no files found" message.
		if (!filesFound) {
			mFilesListView.setVisibility(View.GONE);
			mNoFilesFound.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void fileFound(int position) {
		boolean selected = fileSelected(mFileAdapter.getFilePath(position));
		mFileAdapter.setSelectedPosition(selected ? position : -1);
	}

	/**
	 * Tells the search that a file was added by hand, besides adding it to the list.
	 */
	protected void addFileItem(FileItem item) {
		mFileAdapter.addItem(item);
		mSearch.fileAddedManually();
	}

	@Override
	public BaseImportExportFragment.ListViewData getListViewData() {
		return null;
	}

	protected abstract String[] searchFileExtensions();

	protected abstract int getHeadline();

	protected abstract boolean fileSelected(String filePath);

	protected abstract void importData(FileBaseAdapter adapter);
}
