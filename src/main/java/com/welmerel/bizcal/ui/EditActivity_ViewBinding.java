/*
 * Connects an EditActivity to the views of its inflated layout and to its handler methods, using
 * ButterKnife's helpers. The constructor looks up each view by ID inside source and stores it in a
 * field of target. For interactive views it also installs click, text, focus, checked or
 * item-selected listeners that forward to target's methods. Views that received a listener are
 * kept in this binding's own fields, together with the TextWatcher instances, so that unbind can
 * later detach exactly those listeners. unbind may run only once, after the constructor; it clears
 * target's view fields and then removes every listener it installed.
 */
package com.welmerel.bizcal.ui;

import android.support.design.widget.TextInputLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.DelayedAutoCompleteTextView;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.IconImageView;
import com.welmerel.bizcal.view.IconTextView;
import com.welmerel.bizcal.view.ObservableScrollView;
import com.welmerel.bizcal.view.RichEditText;
import com.welmerel.bizcal.view.SpinnerButton;
import com.welmerel.bizcal.view.component.AttendeeCard;
import com.welmerel.bizcal.view.component.PriorityCard;
import com.welmerel.bizcal.view.component.ReminderCard;
import com.dftsoft.fopz.app.R;

/**
 * Implements Unbinder so the owner can release all bindings with one call; each instance serves
 * one target from construction until unbind.
 */
public class EditActivity_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and nulled by unbind, which also uses that null as its marker that the
   * bindings are already cleared.
   */
  private EditActivity target;

  /**
   * Each View field of this kind holds a view that received a listener, so unbind can pass null to
   * the matching setter. Views bound only into target's fields have no counterpart here.
   */
  private View view2131296914;

  /**
   * Holds the event title view, which carries the text watcher stored just below.
   */
  private View view2131296913;

  /**
   * Kept because removeTextChangedListener needs the very instance that was added; a fresh watcher
   * would not match, and the old one would stay attached.
   */
  private TextWatcher view2131296913TextWatcher;

  private View view2131296915;

  private View view2131296936;

  private View view2131296884;

  private View view2131296885;

  private View view2131296883;

  private View view2131296919;

  private View view2131296920;

  private View view2131296912;

  /**
   * Holds the all-day checkbox, whose checked-change listener is cleared through CompoundButton in
   * unbind.
   */
  private View view2131296873;

  private View view2131296894;

  /**
   * Watcher for the location view; stored for the same reason as the title watcher.
   */
  private TextWatcher view2131296894TextWatcher;

  private View view2131296895;

  /**
   * Holds the description view, which carries both a focus listener and the watcher below, so
   * unbind clears two listeners on it.
   */
  private View view2131296879;

  /**
   * Watcher for the description view, removed by instance in unbind.
   */
  private TextWatcher view2131296879TextWatcher;

  private View view2131296899;

  /**
   * This field and the next hold the two spinners, whose item-selected listeners are cleared
   * through AdapterView.
   */
  private View view2131296906;

  private View view2131296898;

  private View view2131296887;

  private View view2131296902;

  private View view2131296904;

  private View view2131296911;

  private View view2131296944;

  /**
   * Holds a view that gets a click handler but has no field in target, so this is the only
   * reference the binding keeps to it.
   */
  private View view2131296893;

  /**
   * Expects source to contain every required ID. A required lookup that finds nothing throws, so a
   * layout missing any of these views fails here rather than later with a null field. The quoted
   * descriptions only feed those error messages.
   */
  public EditActivity_ViewBinding(EditActivity target, View source) {
    this.target = target;

    // Reused for every view that needs both a field and a listener. It first takes the raw View,
    // then is cast into target's field and copied into this binding's field before the listener is
    // attached.
    View view;
    target.mParentLayout = Utils.findRequiredViewAsType(source, R.id.editevent_parent_layout, "field 'mParentLayout'", LinearLayout.class);
    target.mScrollView = Utils.findRequiredViewAsType(source, R.id.editevent_scrollview, "field 'mScrollView'", ObservableScrollView.class);
    target.mContentContainer = Utils.findRequiredViewAsType(source, R.id.activity_editevent_content, "field 'mContentContainer'", LinearLayout.class);
    // Bound without a type, so target receives a plain View and no cast check is made.
    target.mScrollViewPlaceHolder = Utils.findRequiredView(source, R.id.editevent_placeholder, "field 'mScrollViewPlaceHolder'");
    target.mCalendarLayout = Utils.findRequiredViewAsType(source, R.id.editevent_calendar_layout, "field 'mCalendarLayout'", RelativeLayout.class);
    target.mCalendarLayoutBackground = Utils.findRequiredView(source, R.id.editevent_calendar_layout_bg, "field 'mCalendarLayoutBackground'");
    // The description names both the field and the handler, so a missing view reports which
    // binding failed.
    view = Utils.findRequiredView(source, R.id.editevent_event_title_emoticons, "field 'mEventTitleEmoticons' and method 'onTitleEmoticonsClick'");
    // castView checks the found view against IconImageButton and throws if the layout puts another
    // type under this ID.
    target.mEventTitleEmoticons = Utils.castView(view, R.id.editevent_event_title_emoticons, "field 'mEventTitleEmoticons'", IconImageButton.class);
    view2131296914 = view;
    // ButterKnife's debounced listener ignores further debounced clicks on any view until the main
    // thread re-enables them, so a fast double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTitleEmoticonsClick(v);
      }
    });
    // One view, three bindings: a field plus two handlers, both driven by the single watcher
    // below.
    view = Utils.findRequiredView(source, R.id.editevent_event_title, "field 'mEventTitle', method 'onEventTitleChanged', and method 'afterEventTitleChanged'");
    target.mEventTitle = Utils.castView(view, R.id.editevent_event_title, "field 'mEventTitle'", AutoCompleteTextView.class);
    view2131296913 = view;
    // Both title handlers run inside onTextChanged. afterEventTitleChanged therefore sees the text
    // right after each change, while the platform's afterTextChanged callback stays empty.
    view2131296913TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onEventTitleChanged(s, start, before, count);
        // castParam casts the CharSequence to Editable and throws, naming the source and target
        // method and parameter positions, if it is not one.
        target.afterEventTitleChanged(
          Utils.<Editable>castParam(s, "onTextChanged", 0, "afterEventTitleChanged", 0, Editable.class));
      }

      // Empty because no handler is bound to the before phase; only onTextChanged forwards to
      // target.
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131296913TextWatcher);
    // Same debounced pattern as the emoticon button; the handler receives the clicked View itself.
    view = Utils.findRequiredView(source, R.id.editevent_event_title_history, "field 'mEventTitleHistory' and method 'onTitleHistoryClick'");
    target.mEventTitleHistory = Utils.castView(view, R.id.editevent_event_title_history, "field 'mEventTitleHistory'", ImageButton.class);
    view2131296915 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTitleHistoryClick(v);
      }
    });
    // The subtask container, new-item row and its edit field are bound only as fields. No listener
    // is set on them here, so the add button below is the only subtask input wired in this class.
    target.mSubtaskContainer = Utils.findRequiredViewAsType(source, R.id.editevent_subtask_container, "field 'mSubtaskContainer'", LinearLayout.class);
    target.mSubtaskNewContainer = Utils.findRequiredViewAsType(source, R.id.editevent_subtask_new_container, "field 'mSubtaskNewContainer'", LinearLayout.class);
    target.mSubtaskNewEdit = Utils.findRequiredViewAsType(source, R.id.editevent_subtask_new_edit, "field 'mSubtaskNewEdit'", EditText.class);
    view = Utils.findRequiredView(source, R.id.editevent_subtask_add_button, "field 'mSubtaskAddButton' and method 'onSubtaskAddClick'");
    target.mSubtaskAddButton = Utils.castView(view, R.id.editevent_subtask_add_button, "field 'mSubtaskAddButton'", ImageButton.class);
    view2131296936 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onSubtaskAddClick(v);
      }
    });
    target.mEventFromHeadline = Utils.findRequiredViewAsType(source, R.id.editevent_event_from_headline, "field 'mEventFromHeadline'", TextView.class);
    // The from date and time, the to date and time, and the time zone all use debounced click
    // listeners. A tap on one blocks a second quick tap on any of them until the re-enable runs.
    view = Utils.findRequiredView(source, R.id.editevent_event_fromdate, "field 'mEventFromdate' and method 'onFromDateClick'");
    target.mEventFromdate = Utils.castView(view, R.id.editevent_event_fromdate, "field 'mEventFromdate'", SpinnerButton.class);
    view2131296884 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFromDateClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.editevent_event_fromtime, "field 'mEventFromtime' and method 'onFromTimeClick'");
    target.mEventFromtime = Utils.castView(view, R.id.editevent_event_fromtime, "field 'mEventFromtime'", SpinnerButton.class);
    view2131296885 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFromTimeClick(v);
      }
    });
    // The remove button for the start value forwards to its own handler; whatever it clears is
    // decided in target.
    view = Utils.findRequiredView(source, R.id.editevent_event_from_remove, "field 'mEventFromRemove' and method 'onFromRemoveClick'");
    target.mEventFromRemove = Utils.castView(view, R.id.editevent_event_from_remove, "field 'mEventFromRemove'", ImageButton.class);
    view2131296883 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onFromRemoveClick(v);
      }
    });
    // Headline and layout for the end value are typed only as View, so target can use just View
    // methods on them without a cast.
    target.mEventToHeadline = Utils.findRequiredView(source, R.id.editevent_event_to_headline, "field 'mEventToHeadline'");
    target.mEventToLayout = Utils.findRequiredView(source, R.id.editevent_event_to_layout, "field 'mEventToLayout'");
    view = Utils.findRequiredView(source, R.id.editevent_event_todate, "field 'mEventTodate' and method 'onToDateClick'");
    target.mEventTodate = Utils.castView(view, R.id.editevent_event_todate, "field 'mEventTodate'", SpinnerButton.class);
    view2131296919 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onToDateClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.editevent_event_totime, "field 'mEventTotime' and method 'onToTimeClick'");
    target.mEventTotime = Utils.castView(view, R.id.editevent_event_totime, "field 'mEventTotime'", SpinnerButton.class);
    view2131296920 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onToTimeClick(v);
      }
    });
    // The time zone headline and layout are bound the same way as the end-value pair above.
    target.mEventTimezoneHeadline = Utils.findRequiredView(source, R.id.editevent_event_zone_headline, "field 'mEventTimezoneHeadline'");
    target.mEventTimezoneLayout = Utils.findRequiredView(source, R.id.editevent_event_zone_layout, "field 'mEventTimezoneLayout'");
    view = Utils.findRequiredView(source, R.id.editevent_event_timezone, "field 'mEventTimezone' and method 'onTimeZoneClick'");
    target.mEventTimezone = Utils.castView(view, R.id.editevent_event_timezone, "field 'mEventTimezone'", SpinnerButton.class);
    view2131296912 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTimeZoneClick(v);
      }
    });
    // The checked listener also fires when code calls setChecked with a new state, so
    // onAllDayChange runs for programmatic changes as well as taps. It is not debounced.
    view = Utils.findRequiredView(source, R.id.editevent_event_allday, "field 'mEventAllday' and method 'onAllDayChange'");
    target.mEventAllday = Utils.castView(view, R.id.editevent_event_allday, "field 'mEventAllday'", CheckBox.class);
    view2131296873 = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onAllDayChange(buttonView, isChecked);
      }
    });
    target.mLocationLayout = Utils.findRequiredViewAsType(source, R.id.editevent_event_location_layout, "field 'mLocationLayout'", CardView.class);
    target.mLocationInputLayout = Utils.findRequiredViewAsType(source, R.id.editevent_event_location_input_lyout, "field 'mLocationInputLayout'", TextInputLayout.class);
    // The location handler gets the same four arguments as onTextChanged; this watcher forwards
    // each change at once, with no delay of its own.
    view = Utils.findRequiredView(source, R.id.editevent_event_location, "field 'mEventLocation' and method 'onEventLocationChanged'");
    target.mEventLocation = Utils.castView(view, R.id.editevent_event_location, "field 'mEventLocation'", DelayedAutoCompleteTextView.class);
    view2131296894 = view;
    view2131296894TextWatcher = new TextWatcher() {
      // Only the on phase forwards; the before and after phases below are left empty.
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onEventLocationChanged(s, start, before, count);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131296894TextWatcher);
    // The location history button mirrors the title history button: a debounced click with the
    // View passed through.
    view = Utils.findRequiredView(source, R.id.editevent_event_location_history, "field 'mEventLocationHistory' and method 'onLocationHistoryClick'");
    target.mEventLocationHistory = Utils.castView(view, R.id.editevent_event_location_history, "field 'mEventLocationHistory'", ImageButton.class);
    view2131296895 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLocationHistoryClick(v);
      }
    });
    target.mDescriptionLayout = Utils.findRequiredViewAsType(source, R.id.editevent_event_description_layout, "field 'mDescriptionLayout'", CardView.class);
    target.mDescriptionInputLayout = Utils.findRequiredViewAsType(source, R.id.editevent_event_description_input_lyout, "field 'mDescriptionInputLayout'", TextInputLayout.class);
    // The description has two listeners. Focus changes call onEventDescriptionFocusedChanged
    // without the hasFocus flag, so the handler runs on both gain and loss of focus and cannot
    // tell which from its arguments.
    view = Utils.findRequiredView(source, R.id.editevent_event_description, "field 'mEventDescription', method 'onEventDescriptionFocusedChanged', and method 'onEventDescriptionChanged'");
    target.mEventDescription = Utils.castView(view, R.id.editevent_event_description, "field 'mEventDescription'", RichEditText.class);
    view2131296879 = view;
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        target.onEventDescriptionFocusedChanged();
      }
    });
    // Text changes on the description go to a separate handler, independent of the focus callback
    // above.
    view2131296879TextWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onEventDescriptionChanged(s, start, before, count);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(view2131296879TextWatcher);
    // The toolbar and the reminder and priority cards are bound only as fields; any listeners on
    // them are set up outside this binding.
    target.mHtmlToolbar = Utils.findRequiredViewAsType(source, R.id.editevent_event_html_toolbar, "field 'mHtmlToolbar'", LinearLayout.class);
    target.mReminderCard = Utils.findRequiredViewAsType(source, R.id.editevent_reminder_card, "field 'mReminderCard'", ReminderCard.class);
    target.mPriorityCard = Utils.findRequiredViewAsType(source, R.id.editevent_priority_card, "field 'mPriorityCard'", PriorityCard.class);
    // The repeat card is a plain View, while its label is a TextView; only the repeat button below
    // has a handler.
    target.mEventRepeatCard = Utils.findRequiredView(source, R.id.editevent_event_repeat_card, "field 'mEventRepeatCard'");
    target.mEventRepeatCardPro = Utils.findRequiredViewAsType(source, R.id.editevent_event_repeat_card_pro, "field 'mEventRepeatCardPro'", TextView.class);
    view = Utils.findRequiredView(source, R.id.editevent_event_repeat, "field 'mEventRepeat' and method 'onRepeatClick'");
    target.mEventRepeat = Utils.castView(view, R.id.editevent_event_repeat, "field 'mEventRepeat'", SpinnerButton.class);
    view2131296899 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onRepeatClick(v);
      }
    });
    // The attendee card is bound by its custom type, so castView throws if the layout uses a
    // different class under this ID.
    target.mAttendeeCard = Utils.findRequiredViewAsType(source, R.id.editevent_event_attendee_card, "field 'mAttendeeCard'", AttendeeCard.class);
    target.mEventShowmeasCard = Utils.findRequiredView(source, R.id.editevent_event_showmeas_card, "field 'mEventShowmeasCard'");
    view = Utils.findRequiredView(source, R.id.editevent_event_showmeas, "field 'mEventShowmeas' and method 'onShowMeAsSelected'");
    target.mEventShowmeas = Utils.castView(view, R.id.editevent_event_showmeas, "field 'mEventShowmeas'", Spinner.class);
    view2131296906 = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      // A Spinner usually reports onItemSelected once after layout and again when the selection is
      // set in code, so onShowMeAsSelected sees those calls as well as user picks.
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onShowMeAsSelected(parent, itemView, position, id);
      }

      // Empty: losing the selection leaves target unchanged.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // Privacy uses the same selection wiring as the show-me-as spinner, with its own handler.
    view = Utils.findRequiredView(source, R.id.editevent_event_privacy, "field 'mEventPrivacy' and method 'onPrivacySelected'");
    target.mEventPrivacy = Utils.castView(view, R.id.editevent_event_privacy, "field 'mEventPrivacy'", Spinner.class);
    view2131296898 = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
        target.onPrivacySelected(parent, itemView, position, id);
      }

      // Ignored for the same reason as the show-me-as spinner.
      @Override
      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    // The linked contact card, badge and name are bound only as fields; the tap target that opens
    // linking is the layout below.
    target.mEventLinkedContactCard = Utils.findRequiredView(source, R.id.editevent_event_linked_card, "field 'mEventLinkedContactCard'");
    target.mEventLinkedContactBadge = Utils.findRequiredViewAsType(source, R.id.editevent_event_linked_badge, "field 'mEventLinkedContactBadge'", QuickContactBadge.class);
    target.mEventLinkedContactName = Utils.findRequiredViewAsType(source, R.id.editevent_event_linked_name, "field 'mEventLinkedContactName'", TextView.class);
    view = Utils.findRequiredView(source, R.id.editevent_event_linkcontact, "field 'mEventLinkedContact' and method 'onLinkContactClick'");
    target.mEventLinkedContact = Utils.castView(view, R.id.editevent_event_linkcontact, "field 'mEventLinkedContact'", LinearLayout.class);
    view2131296887 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLinkContactClick(v);
      }
    });
    target.mEventLinkedContactSum = Utils.findRequiredViewAsType(source, R.id.editevent_event_linkcontact_sum, "field 'mEventLinkedContactSum'", TextView.class);
    target.mEventTemplateDivider = Utils.findRequiredView(source, R.id.editevent_event_template_divider, "field 'mEventTemplateDivider'");
    target.mEventTemplateCheckbox = Utils.findRequiredViewAsType(source, R.id.editevent_event_template_checkbox, "field 'mEventTemplateCheckbox'", CheckBox.class);
    target.mEventTemplateDescription = Utils.findRequiredViewAsType(source, R.id.editevent_event_template_description, "field 'mEventTemplateDescription'", TextView.class);
    // The two template save rows take the clicks. Their radio buttons are bound only as fields
    // with no listener here, so selection state is left to target's click handlers.
    view = Utils.findRequiredView(source, R.id.editevent_event_savetemplate_both, "field 'mEventSaveTemplateBoth' and method 'onTemplateSaveBothClick'");
    target.mEventSaveTemplateBoth = Utils.castView(view, R.id.editevent_event_savetemplate_both, "field 'mEventSaveTemplateBoth'", LinearLayout.class);
    view2131296902 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTemplateSaveBothClick(v);
      }
    });
    target.mEventSaveTemplateBothRadioButton = Utils.findRequiredViewAsType(source, R.id.editevent_event_savetemplate_both_checkbox, "field 'mEventSaveTemplateBothRadioButton'", RadioButton.class);
    view = Utils.findRequiredView(source, R.id.editevent_event_savetemplate_only, "field 'mEventSaveTemplateOnly' and method 'onTemplateSaveOnlyClick'");
    target.mEventSaveTemplateOnly = Utils.castView(view, R.id.editevent_event_savetemplate_only, "field 'mEventSaveTemplateOnly'", LinearLayout.class);
    view2131296904 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTemplateSaveOnlyClick(v);
      }
    });
    target.mEventSaveTemplateOnlyRadioButton = Utils.findRequiredViewAsType(source, R.id.editevent_event_savetemplate_only_checkbox, "field 'mEventSaveTemplateOnlyRadioButton'", RadioButton.class);
    // The only optional lookup. If the layout has no drawer, mDrawerLayout is null and target must
    // check before use; every other missing ID in this constructor throws.
    target.mDrawerLayout = Utils.findOptionalViewAsType(source, R.id.editevent_drawerlayout, "field 'mDrawerLayout'", DrawerLayout.class);
    // The template row is clickable as a whole, forwarding the row view to onTemplateClick.
    view = Utils.findRequiredView(source, R.id.editevent_event_template_layout, "field 'mEventTemplateLayout' and method 'onTemplateClick'");
    target.mEventTemplateLayout = Utils.castView(view, R.id.editevent_event_template_layout, "field 'mEventTemplateLayout'", LinearLayout.class);
    view2131296911 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onTemplateClick(v);
      }
    });
    // The voice recognition match text and container are fields only; just the help button gets a
    // handler.
    target.mVoiceRecognitionMatch = Utils.findRequiredViewAsType(source, R.id.editevent_voice_recognition_match, "field 'mVoiceRecognitionMatch'", IconTextView.class);
    target.mVoiceRecognitionContainer = Utils.findRequiredViewAsType(source, R.id.editevent_voice_recognition_container, "field 'mVoiceRecognitionContainer'", CardView.class);
    view = Utils.findRequiredView(source, R.id.editevent_voice_recognition_help, "field 'mVoiceRecognitionHelp' and method 'onVoiceRecognitionHelpClick'");
    target.mVoiceRecognitionHelp = Utils.castView(view, R.id.editevent_voice_recognition_help, "field 'mVoiceRecognitionHelp'", IconImageButton.class);
    view2131296944 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVoiceRecognitionHelpClick(v);
      }
    });
    // These banner and promo views use IDs with a main_ prefix but are still required, so the edit
    // layout must include each of them.
    target.mBannerAdViewLayout = Utils.findRequiredViewAsType(source, R.id.main_adview_layout, "field 'mBannerAdViewLayout'", LinearLayout.class);
    target.mBannerAdView = Utils.findRequiredView(source, R.id.main_adview, "field 'mBannerAdView'");
    target.mProAdLayout = Utils.findRequiredViewAsType(source, R.id.main_pro_ad_layout, "field 'mProAdLayout'", LinearLayout.class);
    target.mProAdTextView = Utils.findRequiredViewAsType(source, R.id.main_pro_ad_text, "field 'mProAdTextView'", TextView.class);
    target.mProAdChevron = Utils.findRequiredViewAsType(source, R.id.main_pro_ad_chevron, "field 'mProAdChevron'", TextView.class);
    target.mProAdIcon = Utils.findRequiredViewAsType(source, R.id.main_pro_ad_icon, "field 'mProAdIcon'", IconImageView.class);
    target.mUberAdLayout = Utils.findRequiredViewAsType(source, R.id.main_uber_ad_layout, "field 'mUberAdLayout'", LinearLayout.class);
    target.mUberAdLayoutText = Utils.findRequiredViewAsType(source, R.id.main_uber_ad_layout_txt, "field 'mUberAdLayoutText'", TextView.class);
    // A handler without a field: target never holds this view, so the binding's own field is the
    // only way unbind can reach it.
    view = Utils.findRequiredView(source, R.id.editevent_event_linked_remove, "method 'onLinkedContactRemoveClick'");
    view2131296893 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLinkedContactRemoveClick(v);
      }
    });
  }

  /**
   * Releases everything the constructor set up. A second call throws IllegalStateException.
   */
  @Override
  public void unbind() {
    // Copied to a local first, because this.target is nulled before the fields are cleared.
    EditActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling before any clearing means a repeated call fails at the check above instead of
    // touching views again.
    this.target = null;

    // Clears every target field bound in the constructor, so the activity no longer holds the
    // views after unbind.
    target.mParentLayout = null;
    target.mScrollView = null;
    target.mContentContainer = null;
    target.mScrollViewPlaceHolder = null;
    target.mCalendarLayout = null;
    target.mCalendarLayoutBackground = null;
    target.mEventTitleEmoticons = null;
    target.mEventTitle = null;
    target.mEventTitleHistory = null;
    target.mSubtaskContainer = null;
    target.mSubtaskNewContainer = null;
    target.mSubtaskNewEdit = null;
    target.mSubtaskAddButton = null;
    target.mEventFromHeadline = null;
    target.mEventFromdate = null;
    target.mEventFromtime = null;
    target.mEventFromRemove = null;
    target.mEventToHeadline = null;
    target.mEventToLayout = null;
    target.mEventTodate = null;
    target.mEventTotime = null;
    target.mEventTimezoneHeadline = null;
    target.mEventTimezoneLayout = null;
    target.mEventTimezone = null;
    target.mEventAllday = null;
    target.mLocationLayout = null;
    target.mLocationInputLayout = null;
    target.mEventLocation = null;
    target.mEventLocationHistory = null;
    target.mDescriptionLayout = null;
    target.mDescriptionInputLayout = null;
    target.mEventDescription = null;
    target.mHtmlToolbar = null;
    target.mReminderCard = null;
    target.mPriorityCard = null;
    target.mEventRepeatCard = null;
    target.mEventRepeatCardPro = null;
    target.mEventRepeat = null;
    target.mAttendeeCard = null;
    target.mEventShowmeasCard = null;
    target.mEventShowmeas = null;
    target.mEventPrivacy = null;
    target.mEventLinkedContactCard = null;
    target.mEventLinkedContactBadge = null;
    target.mEventLinkedContactName = null;
    target.mEventLinkedContact = null;
    target.mEventLinkedContactSum = null;
    target.mEventTemplateDivider = null;
    target.mEventTemplateCheckbox = null;
    target.mEventTemplateDescription = null;
    target.mEventSaveTemplateBoth = null;
    target.mEventSaveTemplateBothRadioButton = null;
    target.mEventSaveTemplateOnly = null;
    target.mEventSaveTemplateOnlyRadioButton = null;
    target.mDrawerLayout = null;
    target.mEventTemplateLayout = null;
    target.mVoiceRecognitionMatch = null;
    target.mVoiceRecognitionContainer = null;
    target.mVoiceRecognitionHelp = null;
    target.mBannerAdViewLayout = null;
    target.mBannerAdView = null;
    target.mProAdLayout = null;
    target.mProAdTextView = null;
    target.mProAdChevron = null;
    target.mProAdIcon = null;
    target.mUberAdLayout = null;
    target.mUberAdLayoutText = null;

    // Listeners are detached after the fields. The anonymous listeners captured the constructor's
    // target parameter directly, so nulling this.target alone would not stop them from calling
    // into the activity.
    view2131296914.setOnClickListener(null);
    view2131296914 = null;
    ((TextView) view2131296913).removeTextChangedListener(view2131296913TextWatcher);
    // The watcher is removed with the stored instance before that instance is dropped. Swapping
    // these two steps would pass null to removeTextChangedListener and leave the watcher attached.
    view2131296913TextWatcher = null;
    view2131296913 = null;
    view2131296915.setOnClickListener(null);
    view2131296915 = null;
    view2131296936.setOnClickListener(null);
    view2131296936 = null;
    view2131296884.setOnClickListener(null);
    view2131296884 = null;
    view2131296885.setOnClickListener(null);
    view2131296885 = null;
    view2131296883.setOnClickListener(null);
    view2131296883 = null;
    view2131296919.setOnClickListener(null);
    view2131296919 = null;
    view2131296920.setOnClickListener(null);
    view2131296920 = null;
    view2131296912.setOnClickListener(null);
    view2131296912 = null;
    ((CompoundButton) view2131296873).setOnCheckedChangeListener(null);
    // The checkbox is cleared through CompoundButton's setter, the same type that attached its
    // listener.
    view2131296873 = null;
    ((TextView) view2131296894).removeTextChangedListener(view2131296894TextWatcher);
    view2131296894TextWatcher = null;
    view2131296894 = null;
    view2131296895.setOnClickListener(null);
    view2131296895 = null;
    // Both listeners on the description are removed: focus here, and the text watcher next.
    view2131296879.setOnFocusChangeListener(null);
    ((TextView) view2131296879).removeTextChangedListener(view2131296879TextWatcher);
    view2131296879TextWatcher = null;
    view2131296879 = null;
    view2131296899.setOnClickListener(null);
    view2131296899 = null;
    ((AdapterView<?>) view2131296906).setOnItemSelectedListener(null);
    // Spinner listeners are cleared through AdapterView, the type that declared the setter.
    view2131296906 = null;
    ((AdapterView<?>) view2131296898).setOnItemSelectedListener(null);
    view2131296898 = null;
    view2131296887.setOnClickListener(null);
    view2131296887 = null;
    view2131296902.setOnClickListener(null);
    view2131296902 = null;
    view2131296904.setOnClickListener(null);
    view2131296904 = null;
    view2131296911.setOnClickListener(null);
    view2131296911 = null;
    view2131296944.setOnClickListener(null);
    view2131296944 = null;
    // The linked-contact remove view is cleared only here, since it never had a target field to
    // null above.
    view2131296893.setOnClickListener(null);
    view2131296893 = null;
  }
}
