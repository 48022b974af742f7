/*
 * Binds the extra invite-row views of AgendaAdapter.ViewHolderInvites on top of the row views that
 * the superclass binding sets up, and clears them again in unbind.
 */
package com.welmerel.bizcal.ui.content;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.internal.Utils;

import com.welmerel.bizcal.view.DayBar;
import com.dftsoft.fopz.app.R;

public class AgendaAdapter$ViewHolderInvites_ViewBinding extends AgendaAdapter$ViewHolder_ViewBinding {
  private AgendaAdapter.ViewHolderInvites target;

  public AgendaAdapter$ViewHolderInvites_ViewBinding(AgendaAdapter.ViewHolderInvites target,
      View source) {
    // The superclass constructor runs first, so the base row fields and their listeners are in
    // place before the invite-specific fields are looked up in the same source view.
    super(target, source);

    this.target = target;

    // Utils.findRequiredViewAsType throws if the id is missing from source or the view has another
    // type, so an invite row layout must contain all six of these ids.
    target.attendingYesButton = Utils.findRequiredViewAsType(source, R.id.invite_item_question_yes, "field 'attendingYesButton'", FrameLayout.class);
    target.attendingMaybeButton = Utils.findRequiredViewAsType(source, R.id.invite_item_question_maybe, "field 'attendingMaybeButton'", FrameLayout.class);
    target.attendingNoButton = Utils.findRequiredViewAsType(source, R.id.invite_item_question_no, "field 'attendingNoButton'", FrameLayout.class);
    target.attendeesLayoutLine1 = Utils.findRequiredViewAsType(source, R.id.invite_item_attendees_layout_line_1, "field 'attendeesLayoutLine1'", LinearLayout.class);
    target.attendeesLayoutLine2 = Utils.findRequiredViewAsType(source, R.id.invite_item_attendees_layout_line_2, "field 'attendeesLayoutLine2'", LinearLayout.class);
    target.dayBar = Utils.findRequiredViewAsType(source, R.id.invite_item_daybar, "field 'dayBar'", DayBar.class);
  }

  @Override
  public void unbind() {
    AgendaAdapter.ViewHolderInvites target = this.target;
    // A second unbind throws instead of passing silently, because target is already null after the
    // first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.attendingYesButton = null;
    target.attendingMaybeButton = null;
    target.attendingNoButton = null;
    target.attendeesLayoutLine1 = null;
    target.attendeesLayoutLine2 = null;
    target.dayBar = null;

    // The base fields and listeners are cleared after this class's own fields, through the
    // superclass unbind.
    super.unbind();
  }
}
