/*
 * Headless fragment, retained across activity recreation, that builds and runs the import/export
 * task named by its "async_task" argument. The task class is loaded reflectively and given the
 * activity and the same arguments. A listener set before onCreate is stored and attached once the
 * task exists, and a later one goes straight to the task. If construction fails, the activity ends
 * with RESULT_CANCELED.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.welmerel.bizcal.ui.settings.importexport.BaseAsyncTask;
import com.welmerel.bizcal.util.LogUtil;

/**
 * Fragment that is used by the ImportExportProgressDialogFragment
 * to execute the async task that conducts the import / export process
 */
public class ImportExportHelperFragment extends Fragment {

    private BaseAsyncTask mAsyncTask;
    private BaseAsyncTask.ProgressListener mProgressListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        String asyncTask = getArguments().getString("async_task");

        try {
            // The named class must extend BaseAsyncTask and offer a public (Activity, Bundle)
            // constructor. Otherwise the lookup or cast throws and the catch below runs.
            mAsyncTask = (BaseAsyncTask) Class.forName(asyncTask).getConstructor(Activity.class, Bundle.class).newInstance(getActivity(), getArguments());

            // The dialog sets the listener before the helper's onCreate runs, so it is attached
            // here.
            if (mProgressListener != null) {
                mAsyncTask.setProgressListener(mProgressListener);
            }

            mAsyncTask.execute();

        } catch (Exception e) {
            LogUtil.logException(e);

            if (getActivity() != null) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            }
        }
    }

    public void setProgressListener(BaseAsyncTask.ProgressListener listener) {
        mProgressListener = listener;

        if (mAsyncTask != null) {
            mAsyncTask.setProgressListener(listener);
        }
    }
}
