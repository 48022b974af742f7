/*
 * Connects BaseExportFragment's view fields to views in its inflated layout and sends export
 * button clicks to onClickExport. unbind reverses this, clearing every field and the click
 * listener, and may run only once.
 */
package com.welmerel.bizcal.ui.settings.importexport;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class BaseExportFragment_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; null marks the bindings as already released.
   */
  private BaseExportFragment target;

  /**
   * Kept so that unbind can detach the click listener from the same view.
   */
  private View exportButtonView;

  public BaseExportFragment_ViewBinding(final BaseExportFragment target, View source) {
    this.target = target;

    View view;
    // Throws if the id is missing or the view has another type; the description string names the
    // field in the error message.
    target.mListHeadline = Utils.findRequiredViewAsType(source, R.id.list_headline, "field 'mListHeadline'", TextView.class);
    target.mListViewLayout = Utils.findRequiredViewAsType(source, R.id.import_export_list_layout, "field 'mListViewLayout'", ViewGroup.class);
    target.mListView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mListView'", ListView.class);
    target.mListViewExportLayout = Utils.findRequiredViewAsType(source, R.id.export_file_options_layout, "field 'mListViewExportLayout'", ViewGroup.class);
    target.mListViewExport = Utils.findRequiredViewAsType(source, R.id.file_export_list, "field 'mListViewExport'", ListView.class);
    // One lookup serves both the button field and the click handler.
    view = Utils.findRequiredView(source, R.id.calendars_im_export_execute_btn, "field 'mExportButton' and method 'onClickExport'");
    target.mExportButton = Utils.castView(view, R.id.calendars_im_export_execute_btn, "field 'mExportButton'", Button.class);
    exportButtonView = view;
    // The debouncing listener drops a click that follows another too quickly, so a double tap does
    // not start two exports.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickExport(p0);
      }
    });
  }

  @Override
  public void unbind() {
    BaseExportFragment target = this.target;
    // A second unbind throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListHeadline = null;
    target.mListViewLayout = null;
    target.mListView = null;
    target.mListViewExportLayout = null;
    target.mListViewExport = null;
    target.mExportButton = null;

    // Removing the listener stops the button view from holding a reference to the fragment.
    exportButtonView.setOnClickListener(null);
    exportButtonView = null;
  }
}
