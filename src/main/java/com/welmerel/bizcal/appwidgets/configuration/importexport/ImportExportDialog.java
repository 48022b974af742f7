/*
 * Dialog that lists ".bcw" widget settings files found on external storage, lets the user pick
 * one, and returns its properties as JSON in the activity result. A SearchSdCard task feeds files
 * into an ImportFileBaseAdapter and reports back through the finished and fileFound callbacks.
 * onCreate restores the adapter items, the selection, the widget type and the search state from
 * saved state, or reads the widget type from the intent; getContentView attaches the adapter and
 * starts the search. Confirmations run through DialogActivity: request code 123 for deleting a
 * file (opened by the adapter) and 124 for importing a different widget type, both answered in
 * onActivityResult.
 */
package com.welmerel.bizcal.appwidgets.configuration.importexport;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.bizcal.appwidgets.WidgetProperties;
import com.welmerel.bizcal.appwidgets.WidgetType;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.MessageDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.SearchSdCard;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class ImportExportDialog extends BaseDialogFragment implements SearchSdCard.SearchFinished {
	private ProgressBar mProgressBar;
	private TextView mSettingsFileTitle, mTextviewNoFilesFound;
	private ListView mListViewFiles;
	/**
	 * The type of the widget being configured. Picking a file of another type triggers a
	 * confirmation before importing.
	 */
	private WidgetType mCurrentWidgetType;
	private ImportFileBaseAdapter mFileAdapter;
	private SearchSdCard mSearch;
	/**
	 * Set when onSaveInstanceState cancelled a running search, so that onResume knows to restart
	 * it.
	 */
	private boolean mSearchPaused;

	/**
	 * Stores the enum ordinal, which is read back with WidgetType.values()[id]. The enum order
	 * must therefore match between writing and reading.
	 */
	public static Bundle createBundle(WidgetType currentWidgetType) {
		Bundle bundle = new Bundle();
		bundle.putInt("key_extra_current_widget_type", currentWidgetType.ordinal());
		return bundle;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(savedInstanceState == null) {
			savedInstanceState = null;
		}

		// Read-only media is accepted because this dialog only reads and deletes files from the
		// list. Without mounted storage the hosting activity closes.
		if(!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) && !Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED_READ_ONLY)) {
			Toast.makeText(getActivity(), getString(R.string.sdcard_not_available), Toast.LENGTH_LONG).show();
			getActivity().finish();
		} else {
			String searchState = null;

			if(savedInstanceState != null) {
				// getInt gives 0 when the key is missing.
				int filePosition = savedInstanceState.getInt("key_file_position");
				String fileItemsJson = savedInstanceState.getString("key_file_items");

				Type arraylistType = new TypeToken<ArrayList<WidgetPropertiesFile>>() {
				}.getType();
				// The saved entries only supply paths. The adapter constructor reloads each file
				// from disk and drops those that no longer load.
				ArrayList<WidgetPropertiesFile> items = Util.getGson().fromJson(fileItemsJson, arraylistType);

				if(savedInstanceState.containsKey("key_file_position") && items != null) {
					mFileAdapter = new ImportFileBaseAdapter(this, items);
				}

				if(filePosition != -1) {
					mFileAdapter.setSelectedPosition(filePosition);
				}

				if(savedInstanceState.containsKey("key_extra_current_widget_type")) {
					int id = savedInstanceState.getInt("key_extra_current_widget_type");

					if(id >= 0) {
						mCurrentWidgetType = WidgetType.values()[id];
					}
				}

				// A saved search state lets SearchSdCard continue where it stopped instead of
				// scanning again from the start.
				searchState = savedInstanceState.getString("searchState");
			} else if(mActivity != null && mActivity.getIntent() != null) {
				Bundle extras = mActivity.getIntent().getExtras();

				if(extras.containsKey("key_extra_current_widget_type")) {
					int id = extras.getInt("key_extra_current_widget_type");

					if(id >= 0) {
						mCurrentWidgetType = WidgetType.values()[id];
					}
				}
			}

			// No restored list, so the adapter starts empty and is filled by the search.
			if(mFileAdapter == null) {
				mFileAdapter = new ImportFileBaseAdapter(this);
			}

			if(searchState == null) {
				mSearch = new SearchSdCard(mFileAdapter, ".bcw");
			} else {
				mSearch = new SearchSdCard(searchState, mFileAdapter, ".bcw");
			}

			// The listener receives finished and fileFound callbacks from the search.
			mSearch.addListener(this);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setNegativeButton(R.string.cancel, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mActivity.finish(Activity.RESULT_CANCELED, null);
			}
		});

		// Importing a file of a different widget type needs a yes/no confirmation (request 124),
		// answered in onActivityResult. A matching type returns at once.
		setPositiveButton(R.string.import_file, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				WidgetProperties prop = mFileAdapter.getCurrentProperties();

				if(prop != null) {
					if(mCurrentWidgetType != prop.getWidgetType()) {
						Bundle args = MessageDialogFragment.createBundle(getString(R.string.import_file),
								getString(R.string.widget_import_type),
								getString(R.string.yes),
								getString(R.string.no));

						DialogActivity.open(ImportExportDialog.this, 124, MessageDialogFragment.class, args);
					} else {
						finish(prop);
					}
				} else {
					Toast.makeText(mActivity, mActivity.getString(R.string.no_file_selected), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Bundle tmp = new Bundle();
		// -1 is saved when nothing is selected; onCreate skips restoring the selection in that
		// case.
		tmp.putInt("key_file_position", mFileAdapter.getSelectedPosition());
		tmp.putString("key_file_items", Util.getSimpleGson().toJson(mFileAdapter.getItems()));

		if(mCurrentWidgetType != null) {
			tmp.putInt("key_extra_current_widget_type", mCurrentWidgetType.ordinal());
		}

		// The running search is cancelled and its state saved. The listener is removed so this
		// instance no longer receives callbacks after recreation; a screen that comes back without
		// recreation searches on from the saved state.
		if(mSearch != null) {
			mSearch.cancel(true);
			tmp.putString("searchState", mSearch.getState());
			mSearch.removeListener(this);
			mSearchPaused = true;
		}

		outState.putAll(tmp);
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new SearchSdCard is built from the saved state rather than re-running the cancelled
		// one. This happens only when the search was paused by onSaveInstanceState and had not yet
		// finished.
		if(mSearchPaused && mSearch.isCancelled() && !mSearch.alreadyFinished()) {
			mSearch = new SearchSdCard(mSearch.getState(), mFileAdapter, ".bcw");
			mSearch.addListener(this);
			mSearch.execute();
		}
		mSearchPaused = false;
	}

	@Override
	public void onDestroy() {
		// Cancelling the search and removing the listener keeps later callbacks from touching this
		// fragment's views after destruction.
		if(mSearch != null) {
			mSearch.cancel(true);
			mSearch.removeListener(this);
		}

		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Delete confirmation. The path and position are the values the adapter put into the
		// dialog arguments. The row is removed only if the file was actually deleted.
		if(requestCode == 123) {
			if(resultCode == Activity.RESULT_OK) {
				boolean choice = data.getBooleanExtra("choice", false);
				if(choice) {
					Bundle extras = data.getExtras();

					if(extras != null) {
						String path = extras.getString("key_delete_widget_settings_filepath");
						boolean isDeleted = ImportExport.deleteWidgetSettings(mActivity, path);

						if(isDeleted) {
							int position = extras.getInt("key_delete_widget_settings_position", -1);

							if(position != -1) {
								mFileAdapter.removeItem(position);
							}
						}
					}
				}
			}
		} else if(requestCode == 124 && resultCode == Activity.RESULT_OK) {
			boolean choice = data.getBooleanExtra("choice", false);
			if(choice) {
				WidgetProperties prop = mFileAdapter.getCurrentProperties();

				if(prop != null) {
					finish(prop);
				}
			}
		}
	}

	@Override
	protected View getContentView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
		View view = inflater.inflate(R.layout.dialog_widget_import_export, parent, false);

		mProgressBar = (ProgressBar) view.findViewById(R.id.import_settings_progress_bar);
		mProgressBar.setIndeterminate(true);

		mSettingsFileTitle = (TextView) view.findViewById(R.id.setting_files_title);
		mTextviewNoFilesFound = (TextView) view.findViewById(R.id.calendars_import_no_files_found);
		mListViewFiles = (ListView) view.findViewById(R.id.settings_file_lv);
		mListViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				fileSelected(i);
			}
		});
		mListViewFiles.setAdapter(mFileAdapter);
		mListViewFiles.setScrollbarFadingEnabled(false);

		// The search starts only once the views it updates exist. A search that has already
		// finished just hides the progress indicator and title.
		if(mSearch != null && !mSearch.alreadyFinished()) {
			mSearch.execute();
		} else {
			mProgressBar.setVisibility(View.GONE);
			mSettingsFileTitle.setVisibility(View.GONE);
		}

		return view;
	}

	@Override
	public String getTitle(Resources resources) {
		return resources.getString(R.string.import_settings);
	}

	/**
	 * The properties travel back as JSON under "key_extra_widget_properties" with RESULT_OK, which
	 * closes the hosting activity.
	 */
	private void finish(WidgetProperties prop) {
		Intent i = new Intent();
		String widjsonstring = Util.getSimpleGson().toJson(prop);
		i.putExtra("key_extra_widget_properties", widjsonstring);
		mActivity.finish(Activity.RESULT_OK, i);
	}

	private void fileSelected(int pos) {
		mFileAdapter.setSelectedPosition(pos);
	}

	@Override
	public void finished(boolean foundFiles) {
		mProgressBar.setVisibility(View.GONE);
		mSettingsFileTitle.setVisibility(View.GONE);

		// With no files found, the list is swapped for the "no files found" message.
		if(!foundFiles) {
			mListViewFiles.setVisibility(View.GONE);
			mTextviewNoFilesFound.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void callFinish() {

	}

	@Override
	public void fileFound(int pos) {
		fileSelected(pos);
	}
}
