/*
 * Backs a sticky-header list in a dialog whose rows are either collections, such as calendars or
 * birthday types, drawn as coloured checkboxes, or templates with edit and delete buttons. getView
 * uses getItemViewType to pick one of two row layouts, caches the row's child views in a holder,
 * and then binds the row with bindCollectionView or bindTemplateView. getHeaderId groups rows by
 * account or by template kind, and getHeaderView draws the label for each group. Row taps are
 * passed to the two listener interfaces. A long press on a template toggles it as the default
 * template of its kind, and reloadItems swaps the whole list for the stored templates.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.CalendarLoaderHelper;
import com.welmerel.bizcal.data.ops.TasklistLoaderHelper;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ColorCheckbox;
import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * The row list is an untyped Object array: BaseCollection elements become collection rows, and
 * every other element is cast to Template.
 */
public class CalendarChooseDialogListAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Receives the collection of a tapped row; if this listener is null, taps on collection rows
     * do nothing.
     */
    public interface CollectionClickedListener {
        void onCollectionClicked(BaseCollection item);
    }

    /**
     * Receives the template of a tapped row; if this listener is null, taps on template rows do
     * nothing.
     */
    public interface TemplateClickedListener {
        void onTemplateClicked(Template template);
    }

    /**
     * When true, headers use the subheader layout and the tasklist caption is shown only above
     * position 0.
     */
    private boolean mShowHeaderAsSubHeader;

    private DialogActivity mActivity;
    private LayoutInflater mInflater;
    /**
     * Mixes BaseCollection and Template elements; a null array counts as empty in getCount.
     */
    private Object[] mItems;
    private CollectionClickedListener mCollectionClickedListener;
    private TemplateClickedListener mTemplateClickedListener;
    private TemplatesManager mTemplatesManager;
    /**
     * Resolved from the theme once, and used as the fallback icon colour for templates with no
     * usable colour of their own.
     */
    private int mDefaultIconColor;
    /**
     * Read once at construction, so a layout direction change later is not picked up by this
     * adapter.
     */
    private boolean mRightToLeftLayout;
    
    /**
     * Localised header labels for the two template kinds; their hash codes also serve as header
     * ids, so template rows group by kind.
     */
    private String mTemplateEvent;
    private String mTemplateTask;

    /**
     * Package-private; the templates manager is created eagerly here, and the theme and resource
     * lookups below run once per adapter.
     */
    CalendarChooseDialogListAdapter(DialogActivity activity, Object[] items, CollectionClickedListener collectionClickedListener,
                                           TemplateClickedListener templateClickedListener, boolean showHeaderAsSubHeader) {
        mActivity = activity;
        mInflater = LayoutInflater.from(mActivity);
        mTemplatesManager = new TemplatesManager(mActivity);
        mItems = items;
        mCollectionClickedListener = collectionClickedListener;
        mTemplateClickedListener = templateClickedListener;
        mShowHeaderAsSubHeader = showHeaderAsSubHeader;

        TypedValue value = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.iconColor, value, true);
        // Uses the resolved resourceId, so the iconColor attribute must reference a colour
        // resource, not an inline colour value.
        mDefaultIconColor = ContextCompat.getColor(activity, value.resourceId);
        mRightToLeftLayout = mActivity.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        mTemplateEvent = mActivity.getString(R.string.template_event);
        mTemplateTask = mActivity.getString(R.string.template_task);
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(final int pos, View convertView, ViewGroup parent) {
        // 0 means a collection row and 1 means a template row, matching the two layouts inflated
        // below.
        int type = getItemViewType(pos);
        ViewHolder holder;

        // Views are only inflated and looked up when no recycled view is supplied;
        // getViewTypeCount returns 2, so a recycled view always comes from the same type and its
        // tag cast holds.
        if (convertView == null) {
            if (type == 0) {
                convertView = mInflater.inflate(R.layout.dialog_editevent_calendarchoose_item, parent, false);
                holder = new CollectionViewHolder();

                CollectionViewHolder collectionHolder = (CollectionViewHolder) holder;
                collectionHolder.box = (ColorCheckbox) convertView.findViewById(R.id.manage_item_checkbox);
                if (mRightToLeftLayout) {
                    ((CollectionViewHolder) holder).box.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
            } else {
                convertView = mInflater.inflate(R.layout.dialog_editevent_calendarchoose_item_template, parent, false);

                holder = new TemplateViewHolder();
                TemplateViewHolder templateHolder = (TemplateViewHolder) holder;
                templateHolder.txt = (IconTextView) convertView.findViewById(R.id.manage_item_name);
                if (mRightToLeftLayout) {
                    templateHolder.txt.setTextDirection(View.TEXT_DIRECTION_RTL);
                }
                templateHolder.btnEdit = (ImageButton) convertView.findViewById(R.id.manage_item_edit);
                templateHolder.btnDelete = (ImageButton) convertView.findViewById(R.id.manage_item_delete);
            }
            // Storing the holder on the view avoids findViewById calls when the row is reused.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Binding runs on every call, because a recycled view still carries the previous item's
        // text, colour and listeners.
        if (type == 0) {
            bindCollectionView(convertView, (CollectionViewHolder) holder, (BaseCollection) mItems[pos]);
        } else {
            bindTemplateView(convertView, (TemplateViewHolder) holder, (Template) mItems[pos], pos);
        }

        return convertView;
    }

    private void bindCollectionView(View convertView, CollectionViewHolder holder, final BaseCollection item) {
        int boxSize = mActivity.getResources().getDimensionPixelSize(R.dimen.editevent_choose_calendar_checkbox);
        holder.box.setCheckboxSize(boxSize);

        holder.box.setText(item.getName());
        holder.box.setBackgroundColor(item.getColor());

        // Every collection row is drawn filled, so the checkbox acts as a coloured marker and not
        // as a toggle.
        holder.box.setFilled(true);

        // The listener is replaced on each bind so that the closure refers to the item now shown
        // in this row.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCollectionClickedListener != null) {
                    mCollectionClickedListener.onCollectionClicked(item);
                }
            }
        });
    }

    private void bindTemplateView(View convertView, TemplateViewHolder holder, final Template template, int pos) {
        // Icon colour priority: a non-null, non-zero custom colour wins; otherwise an event
        // template takes its linked calendar's colour and a task template its tasklist's colour,
        // both read from getCalendar; a missing id or a failed lookup falls back to the theme
        // colour.
        if (template.getCustomColor() != null && template.getCustomColor() != 0) {
            holder.txt.setIconColor(template.getCustomColor());
        } else if (template.isEventTemplate() && !TextUtils.isEmpty(template.getCalendar())) {
            // The calendar is loaded synchronously each time the row is bound.
            CalendarModel calendar = CalendarLoaderHelper.loadCalendar(mActivity, template.getCalendar(), true);
            if (calendar != null) {
                holder.txt.setIconColor(calendar.getColor());
            } else {
                holder.txt.setIconColor(mDefaultIconColor);
            }
        } else if (!template.isEventTemplate() && !TextUtils.isEmpty(template.getCalendar())) {
            final Tasklist tasklist = TasklistLoaderHelper.loadTasklist(mActivity, template.getCalendar());
            if (tasklist != null) {
                holder.txt.setIconColor(tasklist.getColor());
            } else {
                holder.txt.setIconColor(mDefaultIconColor);
            }
        } else {
            holder.txt.setIconColor(mDefaultIconColor);
        }

        // Sets the leading icon by kind; the relative variant places it at the start edge, which
        // is the right side in RTL layouts.
        holder.txt.setCompoundDrawablesRelativeWithIntrinsicBounds(ContextCompat.getDrawable(mActivity, template.isEventTemplate() ? R.drawable.ic_template_event_24dp : R.drawable.ic_template_task_24dp), null, null, null);
        holder.txt.setText(template.getTemplateName());

        // && binds tighter than ||, so the row is bold only when it is the stored default template
        // of its own kind.
        if (template.isEventTemplate() && template.getTemplateId().equals(SettingsHelper.Templates.getDefaultEventTemplateID(mActivity))
                || !template.isEventTemplate() && template.getTemplateId().equals(SettingsHelper.Templates.getDefaultTaskTemplateID(mActivity))) {
            // The typeface is reset explicitly in both branches, because a recycled row may still
            // be bold from an earlier item.
            holder.txt.setTypeface(null, Typeface.BOLD);
        } else {
            holder.txt.setTypeface(null, Typeface.NORMAL);
        }

        // Edit replaces the current fragment in the hosting DialogActivity with a
        // TemplateDialogFragment built from this template.
        holder.btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TemplateDialogFragment templateDialog = new TemplateDialogFragment();
                templateDialog.setArguments(TemplateDialogFragment.createBundle(template, false));
                mActivity.changeFragment(templateDialog, "template",
                        1);
            }
        });

        holder.btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //show delete dialog
                Bundle args = MessageDialogFragment.createBundle(mActivity.getString(R.string.delete), mActivity.getString(R.string.template_confirm_delete, template.getTemplateName()), mActivity.getString(R.string.ok), mActivity.getString(R.string.cancel));
                // Delete only opens a confirmation dialog as a new DialogActivity with request
                // code 1001, passing the template as Gson JSON; nothing is removed here.
                DialogActivity.open(mActivity, 1001, MessageDialogFragment.class, args, Util.getGson().toJson(template));
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mTemplateClickedListener != null) {
                    mTemplateClickedListener.onTemplateClicked(template);
                }
            }
        });

        // A long press toggles the default. For example, long-pressing the current default event
        // template sets the default id to null and shows a short toast; long-pressing any other
        // event template makes it the default instead and shows a long toast. Task templates
        // follow the same rule with their own setting.
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (template.isEventTemplate()) {
                    String defaultEventId = SettingsHelper.Templates.getDefaultEventTemplateID(mActivity);
                    if (defaultEventId != null && defaultEventId.equals(template.getTemplateId())) {
                        SettingsHelper.Templates.setDefaultEventTemplateID(mActivity, null);
                        Toast.makeText(mActivity, R.string.default_event_template_cleared, Toast.LENGTH_SHORT).show();
                    } else {
                        SettingsHelper.Templates.setDefaultEventTemplateID(mActivity, template.getTemplateId());
                        Toast.makeText(mActivity, mActivity.getString(R.string.default_event_template_selected, template.getTemplateName()), Toast.LENGTH_LONG).show();
                    }
                } else {
                    String defaultTaskId = SettingsHelper.Templates.getDefaultTaskTemplateID(mActivity);
                    if (defaultTaskId != null && defaultTaskId.equals(template.getTemplateId())) {
                        SettingsHelper.Templates.setDefaultTaskTemplateID(mActivity, null);
                        Toast.makeText(mActivity, R.string.default_task_template_cleared, Toast.LENGTH_SHORT).show();
                    } else {
                        SettingsHelper.Templates.setDefaultTaskTemplateID(mActivity, template.getTemplateId());
                        Toast.makeText(mActivity, mActivity.getString(R.string.default_task_template_selected, template.getTemplateName()), Toast.LENGTH_LONG).show();
                    }
                }

                //reload list
                notifyDataSetChanged();
                // Returning true consumes the long press, so the row's normal click listener does
                // not also fire.
                return true;
            }
        });
    }

    @Override
    @SuppressLint("NewApi")
    public View getHeaderView(int pos, View convertView, ViewGroup parent) {
        int layoutId;
        if (mShowHeaderAsSubHeader) {
            layoutId = R.layout.fragment_manage_subheader;
        } else {
            layoutId = R.layout.fragment_manage_header;
        }

        // A fresh header is inflated on every call; the supplied convertView is never reused.
        LinearLayout llHeader = (LinearLayout) mInflater.inflate(layoutId, parent, false);

        // Don't show any text if the list is empty
        if (getCount() == 0) {
            return llHeader;
        }

        if (mShowHeaderAsSubHeader) {
            TextView txtTasklist = (TextView) llHeader.findViewById(R.id.manage_header_tasklist_text);
            // Only the header at position 0 shows the tasklist caption; the rest hide it with GONE
            // so they take no space.
            if (pos == 0) {
                txtTasklist.setVisibility(View.VISIBLE);
            } else {
                txtTasklist.setVisibility(View.GONE);
            }
        }

        TextView txtName = (TextView) llHeader.findViewById(R.id.manage_header_text);
        if (mRightToLeftLayout) {
            txtName.setTextDirection(View.TEXT_DIRECTION_RTL);
        }

        // Header label: birthday types get a fixed label; a CalendarModel whose account name is
        // "local_account" gets the local-calendar label; other collections show their account
        // name; templates show the event or task label.
        if (mItems[pos] instanceof BaseCollection) {
            BaseCollection collection = (BaseCollection) mItems[pos];

            if (collection instanceof BirthdayType) {
                txtName.setText(mActivity.getString(R.string.birthday_types));
            } else {
                // for local calendars show  a custom label
                if (collection.getAccountName().equals("local_account")
                        && collection instanceof CalendarModel)
                {
                    txtName.setText(mActivity.getString(R.string.local_calendar));
                } else {
                    txtName.setText(collection.getAccountName());
                }
            }
        } else if (mItems[pos] instanceof Template) {
            txtName.setText((((Template) mItems[pos]).isEventTemplate()) ? mTemplateEvent : mTemplateTask);
        }

        // The divider is hidden for every header in this dialog.
        llHeader.findViewById(R.id.manage_account_divider).setVisibility(View.GONE);

        return llHeader;
    }

    @Override
    public long getHeaderId(int position) {
        // Collections with account type "LOCAL" share one group. Other collections group by
        // account name, templates by kind label, and anything else returns -1. Ids are string hash
        // codes, so rows with equal strings always land in the same group.
        if (mItems[position] instanceof BaseCollection) {
            BaseCollection collection = (BaseCollection) mItems[position];
            if (collection.getAccountType().equals("LOCAL")) {
                return "LOCAL".hashCode();
            } else {
                return collection.getAccountName().hashCode();
            }
        } else if (mItems[position] instanceof Template) {
            return (((Template) mItems[position]).isEventTemplate()) ? mTemplateEvent.hashCode() : mTemplateTask.hashCode();
        } else {
            return -1;
        }
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // Returns the element's own hashCode; hasStableIds below reports these ids as stable.
        return mItems[position].hashCode();
    }

    public int getItemViewType(int position) {
        // Any element that is not a BaseCollection, including null, is reported as a template row.
        return (mItems[position] instanceof BaseCollection) ? 0 : 1;
    }

    @Override
    public int getCount() {
        return mItems != null ? mItems.length : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public void setItems(Object[] items) {
        mItems = items;
        notifyDataSetChanged();
    }

    /**
     * Replaces the whole list with templates only, so any collection rows disappear after this
     * call.
     */
    void reloadItems() {
        if (mTemplatesManager == null) {
            mTemplatesManager = new TemplatesManager(mActivity);
        }

        ArrayList<Template> templates = mTemplatesManager.getTemplates();
        // Converts the template list to an Object array so it fits the mixed-item array that
        // setItems expects.
        setItems(templates.toArray(new Object[templates.size()]));
    }

    public TemplatesManager getTemplatesManager() {
        return mTemplatesManager;
    }

    /**
     * Empty common base class, so getView can read either holder type from the view tag before
     * branching.
     */
    private class ViewHolder {
    }

    private class CollectionViewHolder extends ViewHolder {
        ColorCheckbox box;
    }

    private class TemplateViewHolder extends ViewHolder {
        IconTextView txt;
        ImageButton btnEdit;
        ImageButton btnDelete;
    }
}
