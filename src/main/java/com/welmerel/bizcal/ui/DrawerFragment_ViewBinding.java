/*
 * Binds a DrawerFragment's view fields to views found by ID inside a source view, wires two
 * debounced click handlers to fragment methods, and undoes all of it on unbind. The constructor
 * assigns each field and keeps the two clickable views so unbind can later detach their listeners.
 * unbind may be called only once per instance.
 */
package com.welmerel.bizcal.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class DrawerFragment_ViewBinding implements Unbinder {
  private DrawerFragment target;

  /**
   * Kept only so unbind can remove the click listener from this view.
   */
  private View tourTextView;

  private View tourCancelView;

  public DrawerFragment_ViewBinding(final DrawerFragment target, View source) {
    this.target = target;

    View view;
    target.mTourContainer = Utils.findRequiredViewAsType(source, R.id.drawer_tour_container, "field 'mTourContainer'", ViewGroup.class);
    target.mTourIcon = Utils.findRequiredViewAsType(source, R.id.drawer_tour_icon, "field 'mTourIcon'", ImageView.class);
    // One lookup serves both the field and the click handler, and castView then checks that the
    // view is a TextView.
    view = Utils.findRequiredView(source, R.id.drawer_tour_text, "field 'mTourTextView' and method 'onTourClick'");
    target.mTourTextView = Utils.castView(view, R.id.drawer_tour_text, "field 'mTourTextView'", TextView.class);
    tourTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTourClick(p0);
      }
    });
    target.mListView = Utils.findRequiredViewAsType(source, R.id.drawer_list, "field 'mListView'", ListView.class);
    target.mGoProItemLayout = Utils.findRequiredViewAsType(source, R.id.drawer_gopro_item_layout, "field 'mGoProItemLayout'", FrameLayout.class);
    // No field is set from this view, because it is needed only for its click handler.
    view = Utils.findRequiredView(source, R.id.drawer_tour_cancel, "method 'onTourCancelClick'");
    tourCancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onTourCancelClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    DrawerFragment target = this.target;
    // A second call throws because the first one cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTourContainer = null;
    target.mTourIcon = null;
    target.mTourTextView = null;
    target.mListView = null;
    target.mGoProItemLayout = null;

    // Removing the listeners drops the anonymous classes that still point back to the fragment.
    tourTextView.setOnClickListener(null);
    tourTextView = null;
    tourCancelView.setOnClickListener(null);
    tourCancelView = null;
  }
}
