/*
 * Binds the views of an AgendaAdapter.ViewHolder row and wires their click, touch and
 * checked-change events to the holder's handler methods. The four views that get listeners are
 * also stored in this binding so that unbind can detach those listeners later. Because of that,
 * unbind can run only once for each binding.
 */
package com.welmerel.bizcal.ui.content;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.ColoredBox;
import com.welmerel.bizcal.view.TaskCheckbox;
import com.dftsoft.fopz.app.R;

public class AgendaAdapter$ViewHolder_ViewBinding implements Unbinder {
  private AgendaAdapter.ViewHolder target;

  /**
   * This field and the three below keep the views whose listeners must be removed in unbind. Each
   * one is non-null from the constructor until unbind.
   */
  private View view2131296334;

  private View view2131296330;

  private View view2131296332;

  private View view2131296325;

  @SuppressLint("ClickableViewAccessibility")
  public AgendaAdapter$ViewHolder_ViewBinding(final AgendaAdapter.ViewHolder target, View source) {
    this.target = target;

    View view;
    target.space = Utils.findRequiredView(source, R.id.agenda_item_subtask, "field 'space'");
    // A single lookup of the time box serves both the box field and its two listeners.
    // Utils.castView then checks that the view is a ColoredBox.
    view = Utils.findRequiredView(source, R.id.agenda_item_timebox, "field 'box', method 'onTimeBoxClick', and method 'onTimeBoxTouch'");
    target.box = Utils.castView(view, R.id.agenda_item_timebox, "field 'box'", ColoredBox.class);
    view2131296334 = view;
    // A DebouncingOnClickListener is used instead of a plain OnClickListener, so closely repeated
    // clicks reach onTimeBoxClick less often than a plain listener would pass them on.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onTimeBoxClick(clickedView);
      }
    });
    // The value that onTimeBoxTouch returns decides whether the touch is consumed. If it returns
    // true, Android skips the view's own touch handling, and the click listener above does not
    // fire for that gesture.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touchedView, MotionEvent event) {
        return target.onTimeBoxTouch(touchedView, event);
      }
    });
    target.badge = Utils.findRequiredViewAsType(source, R.id.agenda_item_badge, "field 'badge'", QuickContactBadge.class);
    target.textLayout = Utils.findRequiredViewAsType(source, R.id.agenda_item_layout, "field 'textLayout'", LinearLayout.class);
    target.nameText = Utils.findRequiredViewAsType(source, R.id.agenda_item_name, "field 'nameText'", TextView.class);
    target.infoText = Utils.findRequiredViewAsType(source, R.id.agenda_item_info, "field 'infoText'", TextView.class);
    // The map icon gets the same debounced click handling and forwards to onLocationClick.
    view = Utils.findRequiredView(source, R.id.agenda_item_map, "field 'iconViewMap' and method 'onLocationClick'");
    target.iconViewMap = Utils.castView(view, R.id.agenda_item_map, "field 'iconViewMap'", ImageView.class);
    view2131296330 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onLocationClick(clickedView);
      }
    });
    target.linkedContactBadgeLayout = Utils.findRequiredViewAsType(source, R.id.agenda_item_linked_contact_layout, "field 'linkedContactBadgeLayout'", LinearLayout.class);
    target.linkedContactBadge = Utils.findRequiredViewAsType(source, R.id.agenda_item_linked_contact, "field 'linkedContactBadge'", QuickContactBadge.class);
    // The postpone icon forwards its clicks to onPostponeClick.
    view = Utils.findRequiredView(source, R.id.agenda_item_postpone_task, "field 'iconViewPostpone' and method 'onPostponeClick'");
    target.iconViewPostpone = Utils.castView(view, R.id.agenda_item_postpone_task, "field 'iconViewPostpone'", ImageView.class);
    view2131296332 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onPostponeClick(clickedView);
      }
    });
    // The checkbox is cast to TaskCheckbox for the field but to CompoundButton for the listener,
    // so TaskCheckbox must be a CompoundButton subclass.
    view = Utils.findRequiredView(source, R.id.agenda_item_checkbox, "field 'checkBox' and method 'onTaskStateChange'");
    target.checkBox = Utils.castView(view, R.id.agenda_item_checkbox, "field 'checkBox'", TaskCheckbox.class);
    view2131296325 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // A CompoundButton also reports setChecked calls made from code, so onTaskStateChange runs
        // for programmatic changes as well as user taps.
        target.onTaskStateChange(button, isChecked);
      }
    });
  }

  @Override
  public void unbind() {
    AgendaAdapter.ViewHolder target = this.target;
    // Clearing target first turns any second unbind into an IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.space = null;
    target.box = null;
    target.badge = null;
    target.textLayout = null;
    target.nameText = null;
    target.infoText = null;
    target.iconViewMap = null;
    target.linkedContactBadgeLayout = null;
    target.linkedContactBadge = null;
    target.iconViewPostpone = null;
    target.checkBox = null;

    // Removing the listeners means the retained views no longer reference the holder through the
    // anonymous listener classes. Both the click and the touch listener on the time box are
    // removed.
    view2131296334.setOnClickListener(null);
    view2131296334.setOnTouchListener(null);
    view2131296334 = null;
    view2131296330.setOnClickListener(null);
    view2131296330 = null;
    view2131296332.setOnClickListener(null);
    view2131296332 = null;
    ((CompoundButton) view2131296325).setOnCheckedChangeListener(null);
    view2131296325 = null;
  }
}
