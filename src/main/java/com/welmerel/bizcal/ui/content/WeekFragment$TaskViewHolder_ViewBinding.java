/*
 * Connects one task row's views to a WeekFragment.TaskViewHolder. The constructor finds the color,
 * emoticon, title and checkbox views by id, assigns them to the holder, and forwards every
 * checked-state change of the checkbox to the holder's onTaskStateChange. unbind clears these
 * references and the listener, and it may run only once.
 */
package com.welmerel.bizcal.ui.content;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.TaskCheckbox;
import com.dftsoft.fopz.app.R;

public class WeekFragment$TaskViewHolder_ViewBinding implements Unbinder {
  private WeekFragment.TaskViewHolder target;

  private View view2131297606;

  public WeekFragment$TaskViewHolder_ViewBinding(final WeekFragment.TaskViewHolder target,
      View source) {
    this.target = target;

    View view;
    target.color = Utils.findRequiredViewAsType(source, R.id.week_task_item_color, "field 'color'", ImageView.class);
    target.emoticon = Utils.findRequiredViewAsType(source, R.id.week_task_emoticon, "field 'emoticon'", ImageView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.week_task_item_title, "field 'title'", TextView.class);
    // The lookup fails if the row has no view with this id. Its description text names both the
    // field and the handler tied to that view.
    view = Utils.findRequiredView(source, R.id.week_task_item_checkbox, "field 'checkbox' and method 'onTaskStateChange'");
    target.checkbox = Utils.castView(view, R.id.week_task_item_checkbox, "field 'checkbox'", TaskCheckbox.class);
    // The checkbox view is kept here so that unbind can later remove the listener from that same
    // view.
    view2131297606 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean checked) {
        target.onTaskStateChange(button, checked);
      }
    });
  }

  @Override
  public void unbind() {
    WeekFragment.TaskViewHolder target = this.target;
    // A second unbind finds target already null and throws, so each binding may be unbound at most
    // once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.color = null;
    target.emoticon = null;
    target.title = null;
    target.checkbox = null;
    ((CompoundButton) view2131297606).setOnCheckedChangeListener(null);
    view2131297606 = null;
  }
}
