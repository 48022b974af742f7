/*
 * Attaches a debouncing click listener to the weather view that passes the clicked view to
 * WeekFragment.onWeatherClick; unbind detaches it and throws if called a second time.
 */
package com.welmerel.bizcal.ui.content;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dftsoft.fopz.app.R;

public class WeekFragment_ViewBinding implements Unbinder {
  private WeekFragment target;

  private View view2131296661;

  public WeekFragment_ViewBinding(final WeekFragment target, View source) {
    this.target = target;

    View view;
    // Required lookup, so binding fails at once if the layout lacks this ID.
    view = Utils.findRequiredView(source, R.id.day_weather, "method 'onWeatherClick'");
    view2131296661 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onWeatherClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    WeekFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    view2131296661.setOnClickListener(null);
    view2131296661 = null;
  }
}
