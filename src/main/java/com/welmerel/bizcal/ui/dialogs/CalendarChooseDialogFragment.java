/*
 * Lets the user pick one calendar, task list, birthday type or template from a tabbed dialog and
 * hands the pick back to the calling activity. createBundle packs the candidate arrays as JSON
 * together with an initial tab. onCreate unpacks them into one adapter per kind, and the tab
 * icons, titles and page contents all follow from which adapters exist. A tapped row reaches
 * onCollectionClicked or onTemplateClicked, which finish with RESULT_OK and the item as JSON,
 * while callFinish cancels instead. The tab positions are static and shared by every instance, so
 * onCreate resets them before the tab methods may shift them.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseItem;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.birthday.Birthday;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Task;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CalendarChooseDialogFragment extends TabToolbarDialogFragment implements CalendarChooseDialogListAdapter.CollectionClickedListener,
        CalendarChooseDialogListAdapter.TemplateClickedListener {

    /**
     * Argument keys read by onCreate and result keys written by finish. The collection, template
     * and result values are JSON strings from Util.getGson(); the tab position is an int.
     */
    public static final String INTENT_EXTRA_LIST_ITEMS_CALENDARS = "calendar.choose.dialog.intent.extra.list.items.CALENDARS";
    public static final String INTENT_EXTRA_LIST_ITEMS_TASKLISTS = "calendar.choose.dialog.intent.extra.list.items.TASKLISTS";
    public static final String INTENT_EXTRA_LIST_ITEMS_BIRTHDAYS = "calendar.choose.dialog.intent.extra.list.items.BIRTHDAYS";
    public static final String INTENT_EXTRA_LIST_ITEMS_TEMPLATES = "calendar.choose.dialog.intent.extra.list.items.TEMPLATES";
    public static final String INTENT_EXTRA_INITIAL_TAB_POSITION = "calendar.choose.dialog.intent.extra.initial.tab.position";
    public static final String INTENT_EXTRA_RETURN_ITEM_COLLECTION = "calendar.choose.dialog.intent.return.item.COLLECTION";
    public static final String INTENT_EXTRA_RETURN_ITEM_TEMPLATE = "calendar.choose.dialog.intent.return.item.TEMPLATE";
    /**
     * Key of the JSON template returned with request 1001, which onActivityResult deletes.
     */
    public static final String INTENT_EXTRA_UNTOUCHED_VALUE_FIRST = "untouched_value_1";

    /**
     * These positions are static. getTabDrawableResIds and getTabTitles move birthdays to 2 and
     * templates to -42 when there are birthdays but no templates. Once moved, they stay moved until
     * onCreate sets them back to their defaults.
     */
    private static int mCalendarTabPos = 0;
    private static int mTaskListTabPos = 1;
    private static int mTemplateTabPos = 2;
    private static int mBirthdayTabPos = 3;

    /**
     * An adapter stays null when its array was not passed. mTemplateAdapter also stays null unless
     * both calendars and task lists are present.
     */
    private CalendarChooseDialogListAdapter mCalendarAdapter;
    private CalendarChooseDialogListAdapter mTaskListAdapter;
    private CalendarChooseDialogListAdapter mTemplateAdapter;
    private CalendarChooseDialogListAdapter mBirthdayAdapter;
    private int mInitialTabPos;


    /**
     * A negative selectTabPos means the tab is derived from currentItem. A Task opens the task
     * list tab (1). A Birthday opens 3 when templates are passed and 2 otherwise, the position
     * birthdays take without a template tab; for example, a Birthday with templates null gives 2.
     * Anything else, or a null item, opens calendars (0). The birthday case uses fixed numbers,
     * not the static positions.
     */
    public static Bundle createBundle(CalendarModel[] calendars, Tasklist[] taskLists, BirthdayType[] birthdays, Template[] templates, BaseItem currentItem, int selectTabPos) {
        Bundle bundle = new Bundle();

        if (calendars != null) {
            bundle.putString(INTENT_EXTRA_LIST_ITEMS_CALENDARS, Util.getGson().toJson(calendars));
        }

        if (taskLists != null) {
            bundle.putString(INTENT_EXTRA_LIST_ITEMS_TASKLISTS, Util.getGson().toJson(taskLists));
        }

        if (birthdays != null) {
            bundle.putString(INTENT_EXTRA_LIST_ITEMS_BIRTHDAYS, Util.getGson().toJson(birthdays));
        }

        if (templates != null) {
            bundle.putString(INTENT_EXTRA_LIST_ITEMS_TEMPLATES, Util.getGson().toJson(templates));
        }

        if (selectTabPos < 0) {
            if (currentItem != null) {
                if (currentItem instanceof Task) {
                    selectTabPos = mTaskListTabPos;

                } else if (currentItem instanceof Birthday) {
                    selectTabPos = templates != null ? 3 : 2;

                } else {
                    // everything else
                    selectTabPos = mCalendarTabPos;
                }

            } else {
                selectTabPos = mCalendarTabPos;
            }
        }

        bundle.putInt(INTENT_EXTRA_INITIAL_TAB_POSITION, selectTabPos);

        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The static positions outlive instances. After a dialog with birthdays and no templates,
        // mBirthdayTabPos would still be 2 and mTemplateTabPos -42 here without this reset.
        mTemplateTabPos = 2;
        mBirthdayTabPos = 3;

        Bundle extras = getArguments();
        if (extras != null) {
            // Gson returns null for a null JSON string, so an absent key leaves that adapter null
            // rather than empty.
            CalendarModel[] calendarModels = Util.getGson().fromJson(extras.getString(INTENT_EXTRA_LIST_ITEMS_CALENDARS), CalendarModel[].class);
            if (calendarModels != null) {
                mCalendarAdapter = new CalendarChooseDialogListAdapter(mActivity, calendarModels, this, null, false);
            }

            Tasklist[] tasklists = Util.getGson().fromJson(extras.getString(INTENT_EXTRA_LIST_ITEMS_TASKLISTS), Tasklist[].class);
            if (tasklists != null) {
                mTaskListAdapter = new CalendarChooseDialogListAdapter(mActivity, tasklists, this, null, false);
            }

            BirthdayType[] birthdayTypes = Util.getGson().fromJson(extras.getString(INTENT_EXTRA_LIST_ITEMS_BIRTHDAYS), BirthdayType[].class);
            if (birthdayTypes != null) {
                mBirthdayAdapter = new CalendarChooseDialogListAdapter(mActivity, birthdayTypes, this, null, false);
            }

            // Templates are read only when both calendars and task lists exist; otherwise any
            // templates in the arguments are ignored. Template rows report through the second
            // listener slot, collection rows through the first.
            if (mCalendarAdapter != null && mTaskListAdapter != null) {
                Template[] templates = Util.getGson().fromJson(extras.getString(INTENT_EXTRA_LIST_ITEMS_TEMPLATES), Template[].class);
                if (templates != null) {
                    mTemplateAdapter = new CalendarChooseDialogListAdapter(mActivity, templates, null, this, false);
                }
            }

            // A missing position reads as 0, the calendar tab.
            mInitialTabPos = extras.getInt(INTENT_EXTRA_INITIAL_TAB_POSITION);

            // Falls back to calendars if the template tab was requested but no template adapter
            // exists. With birthdays and no templates, that position is the birthday tab.
            if (mTemplateAdapter == null && mBirthdayAdapter == null && mInitialTabPos == mTemplateTabPos) {
                mInitialTabPos = mCalendarTabPos;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // With calendars or task lists missing, the tab strip is hidden. Otherwise the offscreen
        // page limit is raised to 2.
        if (mCalendarAdapter == null || mTaskListAdapter == null) {
            showTabs(false);
        }

        else {
            setOffscreenPageLimit(2);
        }

        // Runs after super.onCreateView has built the pages, using the position onCreate may
        // already have corrected.
        setPage(mInitialTabPos);

        return view;
    }

    @Override
    protected View getTabContentView(LayoutInflater inflater, ViewGroup container, int position) {
        // The first three branches cover single-kind dialogs and use the same adapter at every
        // position. Otherwise position is matched against the static positions in order. With
        // birthdays and no templates, position 2 reaches the birthday branch only once
        // getTabDrawableResIds or getTabTitles has moved mTemplateTabPos to -42.
        View view = inflater.inflate(R.layout.dialog_editevent_calendarchoose, container, false);

        final FrameLayout hintLayout = view.findViewById(R.id.dialog_hint_container);
        hintLayout.setVisibility(View.GONE);

        StickyListHeadersListView stickyListHeadersListView = view.findViewById(R.id.dialog_calendarchoose_list);
        stickyListHeadersListView.setAreHeadersSticky(false);

        if (mCalendarAdapter == null && mBirthdayAdapter == null) {
            stickyListHeadersListView.setAdapter(mTaskListAdapter);

        } else if (mTaskListAdapter == null && mBirthdayAdapter == null) {
            stickyListHeadersListView.setAdapter(mCalendarAdapter);

        } else if (mCalendarAdapter == null && mTaskListAdapter == null) {
            stickyListHeadersListView.setAdapter(mBirthdayAdapter);

        } else if (position == mCalendarTabPos) {
            stickyListHeadersListView.setAdapter(mCalendarAdapter);

        } else if (position == mTaskListTabPos) {
            stickyListHeadersListView.setAdapter(mTaskListAdapter);

        } else if (position == mTemplateTabPos) {
            // A template tab without templates hides both the list and the
            // editevent_event_linkcontact_sum view.
            if (mTemplateAdapter == null || mTemplateAdapter.isEmpty()) {
                stickyListHeadersListView.setVisibility(View.GONE);

                View hint = view.findViewById(R.id.editevent_event_linkcontact_sum);
                hint.setVisibility(View.GONE);

            } else {
                stickyListHeadersListView.setAdapter(mTemplateAdapter);
                stickyListHeadersListView.setVisibility(View.VISIBLE);

                // The template hint shows until its cancel icon is tapped. That tap hides it and
                // stores the preference, so later dialogs skip it.
                if (SettingsHelper.Templates.getShowTemplateHint(mActivity)) {
                    hintLayout.setVisibility(View.VISIBLE);

                    ImageView cancelHint = view.findViewById(R.id.dialog_hint_cancel);
                    cancelHint.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            hintLayout.setVisibility(View.GONE);
                            SettingsHelper.Templates.setShowTemplateHint(mActivity, false);
                        }
                    });
                }
            }

        } else if (position == mBirthdayTabPos) {
            stickyListHeadersListView.setAdapter(mBirthdayAdapter);
        }

        // Set for every branch, so any page whose list has no rows shows this view.
        stickyListHeadersListView.setEmptyView(view.findViewById(R.id.dialog_calendarchoose_empty));

        // The page is attached to container here as well as returned.
        container.addView(view);
        return view;
    }

    /**
     * The icons must match getTabTitles in length and order. For example, calendars, task lists
     * and birthdays without templates give three icons. As a side effect, birthdays then take
     * position 2 and the template position becomes -42, a value no page index matches.
     */
    @Override
    protected int[] getTabDrawableResIds() {
        if (mCalendarAdapter == null && mBirthdayAdapter == null) {
            return new int[]{R.drawable.ic_checkedbox_24dp};

        } else if (mTaskListAdapter == null && mBirthdayAdapter == null) {
            return new int[]{R.drawable.ic_event_24dp};

        } else if (mCalendarAdapter == null && mTaskListAdapter == null) {
            return new int[]{R.drawable.ic_cake_24dp};

        } else if (mTemplateAdapter == null) {
            if (mBirthdayAdapter == null) {
                return new int[]{R.drawable.ic_event_24dp, R.drawable.ic_checkedbox_24dp};

            } else {
                mBirthdayTabPos = 2;
                mTemplateTabPos = -42; // no template tab, birthdays move to the third position
                return new int[]{R.drawable.ic_event_24dp, R.drawable.ic_checkedbox_24dp, R.drawable.ic_cake_24dp};
            }

        } else {
            if (mBirthdayAdapter == null) {
                return new int[]{R.drawable.ic_event_24dp, R.drawable.ic_checkedbox_24dp, R.drawable.ic_template_24dp};

            } else {
                return new int[]{R.drawable.ic_event_24dp, R.drawable.ic_checkedbox_24dp, R.drawable.ic_template_24dp, R.drawable.ic_cake_24dp};
            }
        }
    }

    /**
     * Request 1001 with RESULT_OK and a true "choice" extra deletes the template stored under
     * INTENT_EXTRA_UNTOUCHED_VALUE_FIRST and reloads the template list. Request 1 with RESULT_OK
     * only reloads it, and only when a template adapter exists. Other requests go to the base
     * class.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK && data.getBooleanExtra("choice", false)) {
                String untouchedOldTemplate = data.getStringExtra(INTENT_EXTRA_UNTOUCHED_VALUE_FIRST);

                Template oldTemplate = Util.getGson().fromJson(untouchedOldTemplate, Template.class);
                mTemplateAdapter.getTemplatesManager().deleteTemplate(oldTemplate);

                mTemplateAdapter.reloadItems();
            }

        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            if (mTemplateAdapter != null) {
                mTemplateAdapter.reloadItems();
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Mirrors getTabDrawableResIds branch for branch, including the same position shift, so titles
     * and icons line up whichever one runs first.
     */
    @Override
    protected String[] getTabTitles() {
        Resources resources = mActivity.getResources();

        if (mCalendarAdapter == null && mBirthdayAdapter == null) {
            return new String[]{resources.getString(R.string.tasklists)};

        } else if (mTaskListAdapter == null && mBirthdayAdapter == null) {
            return new String[]{resources.getString(R.string.calendars)};

        } else if (mCalendarAdapter == null && mTaskListAdapter == null) {
            return new String[]{resources.getString(R.string.birthdays)};

        } else if (mTemplateAdapter == null) {
            if (mBirthdayAdapter == null) {
                return new String[]{resources.getString(R.string.calendars), resources.getString(R.string.tasklists)};

            } else {
                mBirthdayTabPos = 2;
                mTemplateTabPos = -42; // no template tab, birthdays move to the third position
                return new String[]{resources.getString(R.string.calendars), resources.getString(R.string.tasklists)
                        , resources.getString(R.string.birthdays)};
            }

        } else {
            if (mBirthdayAdapter == null) {
                return new String[]{resources.getString(R.string.calendars), resources.getString(R.string.tasklists)
                        , resources.getString(R.string.templates)};

            } else {
                return new String[]{resources.getString(R.string.calendars), resources.getString(R.string.tasklists)
                        , resources.getString(R.string.templates), resources.getString(R.string.birthdays)};
            }
        }
    }

    /**
     * Closing without a choice returns RESULT_CANCELED and no data.
     */
    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * The click handlers pass exactly one non-null argument, so the result carries either
     * INTENT_EXTRA_RETURN_ITEM_COLLECTION or INTENT_EXTRA_RETURN_ITEM_TEMPLATE. The collection is
     * serialized with BaseCollection as its declared type.
     */
    public void finish(BaseCollection baseCollection, Template template) {
        Intent intent = new Intent();

        if (baseCollection != null) {
            intent.putExtra(INTENT_EXTRA_RETURN_ITEM_COLLECTION, Util.getGson().toJson(baseCollection, BaseCollection.class));
        }

        if (template != null) {
            intent.putExtra(INTENT_EXTRA_RETURN_ITEM_TEMPLATE, Util.getGson().toJson(template));
        }

        mActivity.finish(Activity.RESULT_OK, intent);
    }

    /**
     * Called by a collection adapter when a row is tapped; closes the dialog with that collection.
     */
    @Override
    public void onCollectionClicked(BaseCollection baseCollection) {
        finish(baseCollection, null);
    }

    /**
     * Called by the template adapter when a row is tapped; closes the dialog with that template.
     */
    @Override
    public void onTemplateClicked(Template template) {
        finish(null, template);
    }
}
