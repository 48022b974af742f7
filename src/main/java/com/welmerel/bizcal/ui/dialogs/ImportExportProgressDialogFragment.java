/*
 * Dialog that shows an import or export run and its outcome, driven by ImportExportHelperFragment,
 * which it creates on first use and finds by tag afterwards. The task reports through setMax and
 * onProgressChanged. Non-negative values are counts that update the bar, the count text and the
 * percentage. Negative values are codes that end the run, hide the progress views and show a
 * result message picked from resource ids in the arguments. The max, last count and done flag are
 * saved to the instance state, so a recreated dialog either finishes the activity or restores its
 * display.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.dftsoft.fopz.app.R;

/**
 * Dialog showing the progress / status of the import / export process
 */
public class ImportExportProgressDialogFragment extends BaseDialogFragment implements BaseAsyncTask.ProgressListener {

    /**
     * Stays -1 until a positive count arrives. It is also the quantity used for plural result
     * messages.
     */
    private int mProgress = -1;
    /**
     * 0 means no positive maximum has been reported. On restore this switches the bar to
     * indeterminate, and it suppresses the percentage.
     */
    private int mMaxProgress;
    /**
     * Set once a completion code arrives. When restored as true, the activity finishes at once
     * with RESULT_OK.
     */
    private boolean mDone = false;
    private ImportExportHelperFragment mHelperFragment;

    @BindView(R.id.import_calendars_progress_bar)
    ProgressBar mProgressBar;

    @BindView(R.id.calendars_im_export_result_message)
    TextView mResultMessage;

    @BindView(R.id.import_calendars_progress_indicator_one)
    LinearLayout mProgressIndicatorContainerOne;

    @BindView(R.id.import_calendars_progress_indicator_two)
    LinearLayout mProgressIndicatorContainerTwo;

    @BindView(R.id.import_calendars_progress_events)
    TextView mProgressText;

    @BindView(R.id.import_calendars_progress_max_events)
    TextView mProgressMaxText;

    @BindView(R.id.import_calendars_progress_percent_value)
    TextView mProgressPercentText;

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_import_export, container, false);
        ButterKnife.bind(this, view);

        return view;
    }

    @Override
    public String getTitle(Resources resources) {
        return resources.getString(getArguments().getInt("title_id"));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Get the ImportExportHelperFragment if it already exists
        mHelperFragment = (ImportExportHelperFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ImportExportHelperFragment");

        // The same tag is used here and in add, so a retained helper is found after recreation
        // instead of a second task being started.
        if (mHelperFragment == null) {
            // If ImportExportHelperFragment does not exist, create it
            mHelperFragment = new ImportExportHelperFragment();
            // The helper receives this dialog's own arguments, so one bundle carries the task
            // class name, the title and the result message ids.
            mHelperFragment.setArguments(getArguments());
            // The listener is stored before commit, so it is already present when the helper's
            // onCreate starts the task.
            mHelperFragment.setProgressListener(this);
            mActivity.getSupportFragmentManager().beginTransaction().add(mHelperFragment, "ImportExportHelperFragment").commit();
        }

        // A missing key reads as false, giving a determinate bar with both count rows shown.
        boolean indeterminate = getArguments().getBoolean("indeterminate_bar");
        mProgressBar.setIndeterminate(indeterminate);

        if (!indeterminate) {
            mProgressIndicatorContainerOne.setVisibility(View.VISIBLE);
            mProgressIndicatorContainerTwo.setVisibility(View.VISIBLE);
        }

        if (savedInstanceState != null) {
            mMaxProgress = savedInstanceState.getInt("max_progress");
            mProgress = savedInstanceState.getInt("progress");
            mDone = savedInstanceState.getBoolean("done");

            if (mDone) {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            } else {
                if (mMaxProgress == 0) {
                    mProgressBar.setIndeterminate(true);
                } else {
                    // Example: restoring with max 200 and progress 50 sets the bar max to 200 and
                    // shows "200", then replays 50, giving a count of 50 and 25 percent.
                    mProgressBar.setMax(mMaxProgress);
                    mProgressMaxText.setText(String.valueOf(mMaxProgress));
                    // Replays the saved count, if any, to restore the bar, the count text and
                    // the percentage.
                    if (mProgress >= 0) {
                        onProgressChanged(mProgress);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-attaching on each resume points the task at the current dialog instance, for example
        // after recreation when the retained helper still holds the old one.
        if (mHelperFragment != null) {
            mHelperFragment.setProgressListener(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("max_progress", mMaxProgress);
        outState.putBoolean("done", mDone);
        outState.putInt("progress", mProgress);
    }

    @Override
    public void onProgressChanged(final int progress) {
        // Code -8 finishes the activity at once with no result message. It is checked before the
        // post to the UI thread, so it runs on whichever thread reports it.
        if (progress == -8) {
            getActivity().finish();
            return;
        }

        // Make sure the following is only executed on UI Thread
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Update progress bar for each event in the calendar(s) to import or export
                if (progress >= 0) {
                    // Zero still moves the bar but, not being above 0, leaves mProgress and the
                    // texts unchanged.
                    mProgressBar.setProgress(progress);
                }

                if (progress > 0) {
                    // Update progress text for each event in the calendar(s) to import or export
                    mProgress = progress;
                    mProgressText.setText(String.valueOf(progress));

                    if (mMaxProgress > 0) {
                        // Integer division truncates: 37 of 120 gives 3700 / 120 = 30.
                        int percent = progress * 100 / mMaxProgress;
                        mProgressPercentText.setText(String.valueOf(percent));
                    }
                }

                // When a value lower than 0 is reported, the process is done
                if (progress < 0) {
                    // Show result text depending on the outcome
                    if (mProgress < 0) {
                        // When no positive count ever arrived, the plural messages below are
                        // formatted with zero.
                        mProgress = 0;
                    }
                    mDone = true;

                    mProgressIndicatorContainerOne.setVisibility(View.GONE);
                    mProgressIndicatorContainerTwo.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    mResultMessage.setVisibility(View.VISIBLE);

                    // The OK button appears only after completion. It ends the activity with
                    // RESULT_OK whatever the code was.
                    setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mActivity.setResult(Activity.RESULT_OK);
                            mActivity.finish();
                        }
                    });

                    // getResources needs the fragment to be attached. When it is not, the views
                    // still switch but no message text is set.
                    if (isAdded()) {
                        String message = null;
                        if (progress == -5) {
                            // The success id may name a plain string or a plurals resource, and
                            // its resource type decides which. Plurals get mProgress as both
                            // quantity and format argument, and any other type leaves the message
                            // null.
                            int messageId = getArguments().getInt("result_import_success_id");
                            String type = getResources().getResourceTypeName(messageId);

                            if ("string".equals(type)) {
                                message = getResources().getString(messageId);
                            } else if ("plurals".equals(type)) {
                                message = getResources().getQuantityString(messageId, mProgress, mProgress);
                            }
                            mResultMessage.setText(message);
                        } else if (progress == -1) {
                            // Code -1 uses a single string id, while -2, -3 and -4 each take a
                            // plurals id formatted with mProgress.
                            mResultMessage.setText(getArguments().getInt("result_import_invalid_file_id"));
                        } else if (progress == -2) {
                            mResultMessage.setText(getResources().getQuantityString(getArguments().getInt("result_import_invalid_file_plural_id"), mProgress, mProgress));
                        } else if (progress == -3) {
                            mResultMessage.setText(getResources().getQuantityString(getArguments().getInt("result_import_invalid_items_id"), mProgress, mProgress));
                        } else if (progress == -4) {
                            mResultMessage.setText(getResources().getQuantityString(getArguments().getInt("result_import_partly_success_id"), mProgress, mProgress));
                        } else if (progress == -6) {
                            mResultMessage.setText(R.string.export_calendar_failure);
                        } else if (progress == -7) {
                            mResultMessage.setText(R.string.exported_failed);
                        } else if (progress == -9) {
                            // The export success message gets the external storage path plus
                            // "/BusinessCalendar2/" as a format argument, placed after the count
                            // for plurals.
                            int messageId = getArguments().getInt("result_export_success_id");
                            String type = getResources().getResourceTypeName(messageId);

                            if ("string".equals(type)) {
                                message = getResources().getString(messageId, Environment.getExternalStorageDirectory().toString() + "/BusinessCalendar2/");
                            } else if ("plurals".equals(type)) {
                                message = getResources().getQuantityString(messageId, mProgress, mProgress, Environment.getExternalStorageDirectory().toString() + "/BusinessCalendar2/");
                            }
                            mResultMessage.setText(message);

                        } else if (progress == -10) {
                            // Negative codes not listed here still mark the run done and show the
                            // result view, but set no text.
                            mResultMessage.setText(R.string.export_no_items);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void setMax(final int max) {
        // The bar's max is set on the calling thread. The stored max and its text change only on
        // the UI thread, and only for a positive value.
        mProgressBar.setMax(max);

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A non-positive max keeps the previous mMaxProgress, so percentages stay off if
                // no positive max ever arrived.
                if (max > 0) {
                    mMaxProgress = max;
                    mProgressMaxText.setText(String.valueOf(max));
                }
            }
        });
    }

    @Override
    public void callFinish() {
    }
}
