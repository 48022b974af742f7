/*
 * Connects a DetailFragmentPageView to its layout through Butter Knife. The constructor looks up
 * each view by id in source, casts it and stores it in the matching field of target, and attaches
 * debounced click listeners that call the target's handlers. unbind reverses this by clearing
 * every field the constructor set and detaching the listeners it attached, and it may run only
 * once per binding. Required lookups fail when the id is missing or has the wrong type, while the
 * title text and state checkbox may be absent.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.TaskCheckbox;
import com.welmerel.bizcal.view.component.AttendeeCard;
import com.welmerel.bizcal.view.component.LinkedContactCard;
import com.welmerel.bizcal.view.component.PriorityCard;
import com.welmerel.bizcal.view.component.ReminderCard;
import com.dftsoft.fopz.app.R;

public class DetailFragmentPageView_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, which uses that null to reject a second call.
   */
  private DetailFragmentPageView target;

  /**
   * Views that got click listeners are kept here, apart from the target's typed fields, so unbind
   * can still detach the listeners after those fields are nulled.
   */
  private View stateCheckboxView;
  private View subtaskNewButtonView;
  private View descriptionTextView;
  private View expandButtonView;
  private View locationMapButtonView;

  @UiThread
  public DetailFragmentPageView_ViewBinding(final DetailFragmentPageView target, View source) {
    this.target = target;

    // Each required lookup throws IllegalStateException when the id is missing from source, and
    // the cast throws when the view has another type. The quoted field text only serves as the
    // exception message.
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.detail_scrollview, "field 'mScrollView'", ScrollView.class);
    target.mLayout = Utils.findRequiredViewAsType(source, R.id.detail_page_layout_main, "field 'mLayout'", LinearLayout.class);
    target.mSubtaskContainer = Utils.findRequiredViewAsType(source, R.id.detail_event_subtask_container, "field 'mSubtaskContainer'", LinearLayout.class);
    target.mSubtaskNewContainer = Utils.findRequiredViewAsType(source, R.id.detail_event_subtask_new_container, "field 'mSubtaskNewContainer'", FrameLayout.class);
    target.mSubtaskNewEdit = Utils.findRequiredViewAsType(source, R.id.detail_event_subtask_new_edit, "field 'mSubtaskNewEdit'", EditText.class);
    // The button is first found as a plain View so the same object can be cast into its field,
    // given the listener and remembered for unbind.
    View view = Utils.findRequiredView(source, R.id.detail_event_subtask_new_button, "field 'mSubtaskNewButton' and method 'onSubtaskAddClick'");
    target.mSubtaskNewButton = Utils.castView(view, R.id.detail_event_subtask_new_button, "field 'mSubtaskNewButton'", ImageButton.class);
    subtaskNewButtonView = view;
    // Butter Knife's debouncing listener ignores clicks that follow too quickly after an earlier
    // debounced click, then passes the tapped view to the handler.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSubtaskAddClick(p0);
      }
    });
    target.mTimeText = Utils.findRequiredViewAsType(source, R.id.detail_event_times, "field 'mTimeText'", TextView.class);
    target.mTimeOriginalText = Utils.findRequiredViewAsType(source, R.id.detail_event_time_original, "field 'mTimeOriginalText'", TextView.class);
    target.mTimeAdditionText = Utils.findRequiredViewAsType(source, R.id.detail_event_time_addition, "field 'mTimeAdditionText'", TextView.class);
    target.mButtonPostponeTask = Utils.findRequiredViewAsType(source, R.id.detail_event_task_postone, "field 'mButtonPostponeTask'", IconImageButton.class);
    target.mDescriptionDivider = Utils.findRequiredView(source, R.id.detail_event_description_divider, "field 'mDescriptionDivider'");
    // The description text and the expand button both route to onDescriptionExpandClick, so
    // tapping either runs the same handler with the tapped view as argument.
    view = Utils.findRequiredView(source, R.id.detail_event_description, "field 'mDescriptionText' and method 'onDescriptionExpandClick'");
    target.mDescriptionText = Utils.castView(view, R.id.detail_event_description, "field 'mDescriptionText'", TextView.class);
    descriptionTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDescriptionExpandClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.detail_event_expand, "field 'mExpandButton' and method 'onDescriptionExpandClick'");
    target.mExpandButton = Utils.castView(view, R.id.detail_event_expand, "field 'mExpandButton'", ImageButton.class);
    expandButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDescriptionExpandClick(p0);
      }
    });
    target.mLocationCard = Utils.findRequiredView(source, R.id.detail_location_card, "field 'mLocationCard'");
    target.mLocationText = Utils.findRequiredViewAsType(source, R.id.detail_location_text, "field 'mLocationText'", TextView.class);
    // The four cards are bound as their own view types. DetailFragmentPage.onActivityResult
    // reaches mReminderCard and mAttendeeCard through these fields.
    target.mReminderCard = Utils.findRequiredViewAsType(source, R.id.detail_reminder_card, "field 'mReminderCard'", ReminderCard.class);
    target.mPriorityCard = Utils.findRequiredViewAsType(source, R.id.detail_priority_card, "field 'mPriorityCard'", PriorityCard.class);
    target.mAttendeeCard = Utils.findRequiredViewAsType(source, R.id.detail_attendee_card, "field 'mAttendeeCard'", AttendeeCard.class);
    target.mLinkedContactCard = Utils.findRequiredViewAsType(source, R.id.detail_linked_contact_card, "field 'mLinkedContactCard'", LinkedContactCard.class);
    // Of the location buttons, only the map button gets a listener here. Dial, email and web are
    // bound as fields only.
    view = Utils.findRequiredView(source, R.id.detail_location_map, "field 'mLocationMapButton' and method 'showLocation'");
    target.mLocationMapButton = Utils.castView(view, R.id.detail_location_map, "field 'mLocationMapButton'", IconImageButton.class);
    locationMapButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showLocation(p0);
      }
    });
    target.mLocationDialButton = Utils.findRequiredViewAsType(source, R.id.detail_location_dial, "field 'mLocationDialButton'", IconImageButton.class);
    target.mLocationEmailButton = Utils.findRequiredViewAsType(source, R.id.detail_location_email, "field 'mLocationEmailButton'", IconImageButton.class);
    target.mLocationWebButton = Utils.findRequiredViewAsType(source, R.id.detail_location_web, "field 'mLocationWebButton'", IconImageButton.class);
    target.mDescriptionActionsCard = Utils.findRequiredViewAsType(source, R.id.detail_description_actions, "field 'mDescriptionActionsCard'", CardView.class);
    // The description action buttons and their three dividers are bound without listeners.
    target.mDescriptionDialButton = Utils.findRequiredViewAsType(source, R.id.detail_description_dial, "field 'mDescriptionDialButton'", IconTextView.class);
    target.mDescriptionEmailButton = Utils.findRequiredViewAsType(source, R.id.detail_description_email, "field 'mDescriptionEmailButton'", IconTextView.class);
    target.mDescriptionWebButton = Utils.findRequiredViewAsType(source, R.id.detail_description_web, "field 'mDescriptionWebButton'", IconTextView.class);
    target.mDescriptionSkypeButton = Utils.findRequiredViewAsType(source, R.id.detail_description_skype, "field 'mDescriptionSkypeButton'", IconTextView.class);
    target.mDescriptionActionsDivider1 = Utils.findRequiredView(source, R.id.detail_description_actions_divider_1, "field 'mDescriptionActionsDivider1'");
    target.mDescriptionActionsDivider2 = Utils.findRequiredView(source, R.id.detail_description_actions_divider_2, "field 'mDescriptionActionsDivider2'");
    target.mDescriptionActionsDivider3 = Utils.findRequiredView(source, R.id.detail_description_actions_divider_3, "field 'mDescriptionActionsDivider3'");
    // The title is optional. If the layout lacks detail_event_title, mTitleText becomes null
    // instead of the lookup throwing.
    target.mTitleText = Utils.findOptionalViewAsType(source, R.id.detail_event_title, "field 'mTitleText'", TextView.class);
    // The checkbox is looked up with plain findViewById, so a missing view gives null rather than
    // an exception. Only a present checkbox gets the onTaskStateClick listener and is remembered
    // for unbind.
    view = source.findViewById(R.id.detail_event_checkbox);
    target.mStateCheckbox = Utils.castView(view, R.id.detail_event_checkbox, "field 'mStateCheckbox'", TaskCheckbox.class);
    if (view != null) {
      stateCheckboxView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onTaskStateClick(p0);
        }
      });
    }
  }

  @Override
  @CallSuper
  public void unbind() {
    DetailFragmentPageView target = this.target;
    // Nulling target before the field resets marks the binding as cleared, so a second unbind
    // throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After these resets the page view's fields read null. Code that reads them, such as
    // DetailFragmentPage.saveFocus with mSubtaskNewEdit, must not run after unbind.
    target.mScrollView = null;
    target.mLayout = null;
    target.mSubtaskContainer = null;
    target.mSubtaskNewContainer = null;
    target.mSubtaskNewEdit = null;
    target.mSubtaskNewButton = null;
    target.mTimeText = null;
    target.mTimeOriginalText = null;
    target.mTimeAdditionText = null;
    target.mButtonPostponeTask = null;
    target.mDescriptionDivider = null;
    target.mDescriptionText = null;
    target.mExpandButton = null;
    target.mLocationCard = null;
    target.mLocationText = null;
    target.mReminderCard = null;
    target.mPriorityCard = null;
    target.mAttendeeCard = null;
    target.mLinkedContactCard = null;
    target.mLocationMapButton = null;
    target.mLocationDialButton = null;
    target.mLocationEmailButton = null;
    target.mLocationWebButton = null;
    target.mDescriptionActionsCard = null;
    target.mDescriptionDialButton = null;
    target.mDescriptionEmailButton = null;
    target.mDescriptionWebButton = null;
    target.mDescriptionSkypeButton = null;
    target.mDescriptionActionsDivider1 = null;
    target.mDescriptionActionsDivider2 = null;
    target.mDescriptionActionsDivider3 = null;
    target.mTitleText = null;
    target.mStateCheckbox = null;

    // The checkbox is optional and may not have been bound
    if (stateCheckboxView != null) {
      stateCheckboxView.setOnClickListener(null);
      stateCheckboxView = null;
    }
    // These four views were bound as required, so they are non-null here and are detached without
    // a check.
    subtaskNewButtonView.setOnClickListener(null);
    subtaskNewButtonView = null;
    descriptionTextView.setOnClickListener(null);
    descriptionTextView = null;
    expandButtonView.setOnClickListener(null);
    expandButtonView = null;
    locationMapButtonView.setOnClickListener(null);
    locationMapButtonView = null;
  }
}
