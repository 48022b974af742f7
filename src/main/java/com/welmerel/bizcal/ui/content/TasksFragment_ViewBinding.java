/*
 * Connects a TasksFragment to its layout. Each listed ID is looked up in the source view and
 * stored in a fragment field. Three of those views also get click listeners that call fragment
 * methods: choosing a task list, quick add and adding a task. unbind reverses this by nulling
 * every field and detaching the three listeners, and it may run only once per binding. Every
 * lookup is required, so the source must already contain the full tasks layout.
 */
package com.welmerel.bizcal.ui.content;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.welmerel.bizcal.view.IconImageView;
import com.dftsoft.fopz.app.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TasksFragment_ViewBinding implements Unbinder {
  /**
   * unbind clears this first; null marks the binding as already released.
   */
  private TasksFragment target;

  /**
   * Each of the three view fields keeps a view that received a click listener, so unbind can
   * detach it after the fragment fields are nulled.
   */
  private View view2131297475;

  private View view2131297479;

  private View view2131297474;

  public TasksFragment_ViewBinding(final TasksFragment target, View source) {
    this.target = target;

    View view;
    // A required lookup throws, with the quoted field description in its message, when the ID is
    // missing or the view has another type.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.tasks_list, "field 'mListView'", StickyListHeadersListView.class);
    target.mQuickAddLayout = Utils.findRequiredViewAsType(source, R.id.tasks_quickadd_layout, "field 'mQuickAddLayout'", LinearLayout.class);
    // Views that need both a field and a listener are fetched once, cast for the field, kept in a
    // view field and then given the listener.
    view = Utils.findRequiredView(source, R.id.tasks_quickadd_choose_list, "field 'mImageViewQuickAddChooseTaskList' and method 'onChooseTasklistClick'");
    target.mImageViewQuickAddChooseTaskList = Utils.castView(view, R.id.tasks_quickadd_choose_list, "field 'mImageViewQuickAddChooseTaskList'", IconImageView.class);
    view2131297475 = view;
    // The debouncing listener ignores further clicks until the main thread has run again, so a
    // double tap calls onChooseTasklistClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onChooseTasklistClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.tasks_quickadd_text_layout, "field 'mQuickAddTextLayout' and method 'onQuickAddClick'");
    target.mQuickAddTextLayout = Utils.castView(view, R.id.tasks_quickadd_text_layout, "field 'mQuickAddTextLayout'", LinearLayout.class);
    view2131297479 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onQuickAddClick();
      }
    });
    target.mQuickAddTextTasklist = Utils.findRequiredViewAsType(source, R.id.tasks_quickadd_text_tasklist, "field 'mQuickAddTextTasklist'", TextView.class);
    target.mQuickAddTextWhen = Utils.findRequiredViewAsType(source, R.id.tasks_quickadd_text_when, "field 'mQuickAddTextWhen'", TextView.class);
    target.mQuickAddTextDueDate = Utils.findRequiredViewAsType(source, R.id.tasks_quickadd_text_duedate, "field 'mQuickAddTextDueDate'", TextView.class);
    target.mEditTextQuickAdd = Utils.findRequiredViewAsType(source, R.id.tasks_quickadd_edittext, "field 'mEditTextQuickAdd'", EditText.class);
    view = Utils.findRequiredView(source, R.id.tasks_quickadd_add, "field 'mImageViewQuickAddAdd' and method 'onAddTaskClick'");
    target.mImageViewQuickAddAdd = Utils.castView(view, R.id.tasks_quickadd_add, "field 'mImageViewQuickAddAdd'", IconImageView.class);
    view2131297474 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onAddTaskClick();
      }
    });
    target.mQuickAddHintLayout = Utils.findRequiredViewAsType(source, R.id.quickadd_hint_layout, "field 'mQuickAddHintLayout'", LinearLayout.class);
    target.mEmptyView = Utils.findRequiredViewAsType(source, R.id.tasks_empty, "field 'mEmptyView'", LinearLayout.class);
    target.mEmptyViewArrowLayout = Utils.findRequiredViewAsType(source, R.id.tasks_empty_arrow_layout, "field 'mEmptyViewArrowLayout'", LinearLayout.class);
    // Bound as a plain View, so no type check applies.
    target.mEmptyViewArrow = Utils.findRequiredView(source, R.id.tasks_empty_arrow, "field 'mEmptyViewArrow'");
    target.mEmptyTextViewGravityLayout = Utils.findRequiredViewAsType(source, R.id.tasks_empty_textview_gravity_layout, "field 'mEmptyTextViewGravityLayout'", LinearLayout.class);
    target.mEmptyTextView = Utils.findRequiredViewAsType(source, R.id.tasks_empty_textview, "field 'mEmptyTextView'", TextView.class);
  }

  @Override
  public void unbind() {
    TasksFragment target = this.target;
    // A second unbind fails here instead of touching views that were already released.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.mQuickAddLayout = null;
    target.mImageViewQuickAddChooseTaskList = null;
    target.mQuickAddTextLayout = null;
    target.mQuickAddTextTasklist = null;
    target.mQuickAddTextWhen = null;
    target.mQuickAddTextDueDate = null;
    target.mEditTextQuickAdd = null;
    target.mImageViewQuickAddAdd = null;
    target.mQuickAddHintLayout = null;
    target.mEmptyView = null;
    target.mEmptyViewArrowLayout = null;
    target.mEmptyViewArrow = null;
    target.mEmptyTextViewGravityLayout = null;
    target.mEmptyTextView = null;

    // Removing the listeners drops the views' references back to the fragment, which the anonymous
    // listeners hold through target.
    view2131297475.setOnClickListener(null);
    view2131297475 = null;
    view2131297479.setOnClickListener(null);
    view2131297479 = null;
    view2131297474.setOnClickListener(null);
    view2131297474 = null;
  }
}
