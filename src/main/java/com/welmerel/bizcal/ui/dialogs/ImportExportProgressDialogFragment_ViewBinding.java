/*
 * Binds the seven view fields of ImportExportProgressDialogFragment to their views by id, and
 * clears them again. The constructor looks up each id in the given root view and casts it to the
 * field's type, failing with the quoted field name when a view is missing or of another type.
 * unbind nulls every field and drops the target, so a second call returns at once. The ids must
 * match the fragment's BindView annotations and the views in dialog_import_export.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class ImportExportProgressDialogFragment_ViewBinding implements Unbinder {
    /**
     * Held only so that unbind can clear the fields. It becomes null after the first unbind.
     */
    private ImportExportProgressDialogFragment target;

    public ImportExportProgressDialogFragment_ViewBinding(ImportExportProgressDialogFragment target, View source) {
        this.target = target;

        target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.import_calendars_progress_bar, "field 'mProgressBar'", ProgressBar.class);
        target.mResultMessage = Utils.findRequiredViewAsType(source, R.id.calendars_im_export_result_message, "field 'mResultMessage'", TextView.class);
        target.mProgressIndicatorContainerOne = Utils.findRequiredViewAsType(source, R.id.import_calendars_progress_indicator_one, "field 'mProgressIndicatorContainerOne'", LinearLayout.class);
        target.mProgressIndicatorContainerTwo = Utils.findRequiredViewAsType(source, R.id.import_calendars_progress_indicator_two, "field 'mProgressIndicatorContainerTwo'", LinearLayout.class);
        target.mProgressText = Utils.findRequiredViewAsType(source, R.id.import_calendars_progress_events, "field 'mProgressText'", TextView.class);
        target.mProgressMaxText = Utils.findRequiredViewAsType(source, R.id.import_calendars_progress_max_events, "field 'mProgressMaxText'", TextView.class);
        target.mProgressPercentText = Utils.findRequiredViewAsType(source, R.id.import_calendars_progress_percent_value, "field 'mProgressPercentText'", TextView.class);
    }

    @Override
    public void unbind() {
        ImportExportProgressDialogFragment target = this.target;
        // A repeated unbind finds the target already cleared and does nothing.
        if (target == null) {
            return;
        }
        // Clearing the reference first means any later call takes the early return above.
        this.target = null;

        target.mProgressBar = null;
        target.mResultMessage = null;
        target.mProgressIndicatorContainerOne = null;
        target.mProgressIndicatorContainerTwo = null;
        target.mProgressText = null;
        target.mProgressMaxText = null;
        target.mProgressPercentText = null;
    }
}
