/*
 * Connects BaseImportFragment's view fields to views in its layout. It sends file list row clicks
 * to onItemClick and debounced import button clicks to onClick. unbind clears the fields and both
 * listeners and may run only once.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class BaseImportFragment_ViewBinding implements Unbinder {
  private BaseImportFragment target;

  /**
   * Both views are kept so that unbind can detach their listeners.
   */
  private View fileListItemView;
  private View importButtonView;

  public BaseImportFragment_ViewBinding(final BaseImportFragment target, View source) {
    this.target = target;

    View view;
    // Optional lookup: the field becomes null instead of throwing when the layout has no such
    // view.
    target.mRightColumnLayout = Utils.findOptionalViewAsType(source, R.id.base_import_right_column_layout, "field 'mRightColumnLayout'", ViewGroup.class);
    target.mListHeadline = Utils.findRequiredViewAsType(source, R.id.base_import_files_title, "field 'mListHeadline'", TextView.class);
    target.mProgressBar = Utils.findRequiredViewAsType(source, R.id.base_import_progress_bar, "field 'mProgressBar'", ProgressBar.class);
    // One lookup serves both the list field and the row click handler.
    view = Utils.findRequiredView(source, R.id.base_import_file_lv, "field 'mFilesListView' and method 'onItemClick'");
    target.mFilesListView = Utils.castView(view, R.id.base_import_file_lv, "field 'mFilesListView'", ListView.class);
    fileListItemView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemClick(p0, p1, p2, p3);
      }
    });
    target.mNoFilesFound = Utils.findRequiredViewAsType(source, R.id.base_import_no_files_found, "field 'mNoFilesFound'", TextView.class);
    view = Utils.findRequiredView(source, R.id.calendars_im_export_execute_btn, "field 'mImportButton' and method 'onClick'");
    target.mImportButton = Utils.castView(view, R.id.calendars_im_export_execute_btn, "field 'mImportButton'", Button.class);
    importButtonView = view;
    // The debouncing listener drops a click that follows another too quickly, so a double tap does
    // not start two imports.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    BaseImportFragment target = this.target;
    // A second unbind throws, since the target is already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRightColumnLayout = null;
    target.mListHeadline = null;
    target.mProgressBar = null;
    target.mFilesListView = null;
    target.mNoFilesFound = null;
    target.mImportButton = null;

    ((AdapterView<?>) fileListItemView).setOnItemClickListener(null);
    fileListItemView = null;
    // Removing both listeners stops the views from holding a reference to the fragment.
    importButtonView.setOnClickListener(null);
    importButtonView = null;
  }
}
