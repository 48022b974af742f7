/*
 * Edits an event or task Template inside a DialogActivity: a ListView shows the template name in
 * row 0 and one row per template field below it, each with a checkbox that decides whether that
 * field is stored. setViewPositions numbers the field rows from 1. That number serves at once as
 * adapter position, view tag, key in mPositionsChecked and request code for the picker a row
 * opens, so onClick and onActivityResult route by comparing it with the mPosition fields. The
 * template travels as Gson JSON in the arguments, in the saved state and in the result Intent. On
 * save, finish clears every unchecked field, persists through TemplatesManager unless opened from
 * the edit screen, and hands the JSON back to the activity.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.calendar.EventRecurrenceFormatter;
import com.android.calendarcommon2.EventRecurrence;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.BaseReminder;
import com.welmerel.bizcal.data.model.LinkedContact;
import com.welmerel.bizcal.data.model.Template;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.ops.TemplatesManager;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.CommonTextWatcher;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.DateTimeUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Listens for clicks on field rows and for checkbox changes on behalf of every row; getView stores
 * the row position as the tag of both views, and the handlers read it back to know which field is
 * meant.
 */
public class TemplateDialogFragment extends BaseDialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Host activity, cast in onCreate; the fragment relies on its changeFragment, getStartFragment
     * and finish(int, Intent) methods.
     */
    private DialogActivity mActivity;
    private ListView mListView;
    /**
     * Working copy of the template; every picker result writes into it, and finish both prunes it
     * and returns it.
     */
    private Template mTemplate;
    /**
     * Maps row position to whether the field is kept; finish reads a missing key as false, while
     * getView falls back to whether the field has a value.
     */
    private SparseBooleanArray mPositionsChecked;
    /**
     * True when the template has no id yet; it affects which fields start checked, whether the
     * delete menu appears and whether count and timestamp are set on save.
     */
    private boolean mCreateMode;

    /**
     * Row number of each field, or -1 when the field does not exist for this template type; since
     * rows run from 1, a -1 never matches any position, so the branches for absent fields are
     * skipped in every loop.
     */
    private int mPositionCalendar =-1;
    private int mPositionColor =-1;
    private int mPositionTitle =-1;
    private int mPositionTime =-1;
    private int mPositionDuration =-1;
    private int mPositionLocation =-1;
    private int mPositionDescription =-1;
    private int mPositionReminder =-1;
    private int mPositionPriority =-1;
    private int mPositionRepetition =-1;
    private int mPositionAttendees =-1;
    private int mPositionShowMeAs =-1;
    private int mPositionPrivacy =-1;
    private int mPositionLinkedContact =-1;
    private int mPositionEmoticon =-1;
    /**
     * Number of field rows; the adapter shows one more row for the name header at position 0.
     */
    private int mFieldCount = 0;
    /**
     * Raised by finish when the name is empty and cleared by the header row once the error has
     * been shown.
     */
    private boolean mShowEditTextError;
    /**
     * Collection ids in the order the calendar picker lists them, so the index it returns can be
     * turned back into an id.
     */
    private String[] mCollectionsIds;
    private BaseCollection mCollection;
    /**
     * Colors offered by the last color picker, either the account's event colors or the
     * EventUtil.EVENT_COLORS fallback.
     */
    private int[] mEventColors;
    /**
     * Maps each offered color value to its first-seen color key, so a picked color can be saved
     * together with its key.
     */
    private SparseArray<String> mEventColorKeyMap;
    /**
     * Edge length in pixels of the color swatch or emoticon drawn before a row's content text.
     */
    private int mDrawableSize;
    private Typeface mNormalTypeface;
    private Typeface mItalicTypeface;
    private TemplateAdapter mAdapter;
    /**
     * When true the rows are read-only and finish returns the template without saving it through
     * TemplatesManager.
     */
    private boolean mFromEditScreen;
    /**
     * Whether the emoticon row exists; it must be known before setViewPositions runs because it
     * changes the field count.
     */
    private boolean mEmoticonEnabled;

    /**
     * Builds the arguments this fragment reads: the template as Gson JSON under "template" and the
     * edit-screen flag; onCreate and getTitle both parse the JSON back.
     */
    public static Bundle createBundle(Template template, boolean fromEditScreen) {
        Bundle bundle = new Bundle();
        bundle.putString("template", Util.getGson().toJson(template));
        bundle.putBoolean("fromeditscreen", fromEditScreen);

        return bundle;
    }

    /**
     * Restores or builds all state before any view exists; on a fresh start the checkboxes are
     * derived from which template values are set, on a restore they come back from the saved JSON.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mActivity = (DialogActivity) getActivity();
        if(savedInstanceState == null) {
            mTemplate =  Util.getGson().fromJson(getArguments().getString("template"), Template.class);
            // Reduces to: emoticons are enabled in settings, or the template's emoticon is not the
            // empty string, so an existing emoticon keeps its row even when the setting is off; a
            // null emoticon also passes, as only the empty string is excluded.
            mEmoticonEnabled = Settings.UiEmoticons.getEmoticonsEnabled(mActivity) || (!Settings.UiEmoticons.getEmoticonsEnabled(mActivity) && !"".equals(mTemplate.getEmoticon()));
            // Must follow the emoticon flag, which decides whether the emoticon row and its extra
            // field count exist.
            setViewPositions();
            mCreateMode = mTemplate.getTemplateId() == null;

            mPositionsChecked = new SparseBooleanArray(mFieldCount);

            boolean checked;
            // Each i from 1 to mFieldCount matches exactly one position field for the current
            // template type, so the final else is reached only if numbering and count disagree.
            for (int i=1;i<=mFieldCount;i++) {
                if (i == mPositionCalendar) {
                    checked = mTemplate.getCalendar() != null;
                } else if (i == mPositionColor) {
                    // A custom color of 0 counts as no custom color.
                    checked = mTemplate.getCustomColor() != null && mTemplate.getCustomColor() != 0;
                } else if (i == mPositionTitle) {
                    checked = mTemplate.getEventTitle() != null;
                } else if (i == mPositionTime) {
                    checked = mTemplate.getTime() != null;
                } else if (i == mPositionDuration) {
                    checked = mTemplate.getDuration() != null;
                    // For a new template the duration starts unchecked when it is below 1440
                    // minutes on an all-day template or 0 on a timed one; for example an all-day
                    // template with 1440 starts checked, one with 0 does not. The null test comes
                    // first so the unboxing never sees null.
                    if (mCreateMode) {
                        if (mTemplate.getTime() != null && mTemplate.getTime().equals("allday")) {
                            checked = checked && mTemplate.getDuration() >= 1440;
                        } else {
                            checked = checked && mTemplate.getDuration()!= 0;
                        }
                    }
                } else if (i == mPositionLocation) {
                    checked = mTemplate.getLocation() != null;
                } else if (i == mPositionDescription) {
                    // A description that holds only an emoticon counts as empty.
                    checked = !(TextUtils.isEmpty(EventUtil.getDescriptionWithoutEmoticon(mTemplate.getDescription())));
                } else if (i == mPositionReminder) {
                    checked = mTemplate.getReminder() != null;
                } else if (i == mPositionPriority) {
                    checked = mTemplate.getPriority() != null;
                } else if (i == mPositionRepetition) {
                    checked = mTemplate.getRrule() != null;
                    if (mCreateMode) {
                        // A new template with an empty rule, which the repetition row shows as
                        // one-time, starts unchecked; the null test first avoids calling isEmpty
                        // on null.
                        checked = checked && !(mTemplate.getRrule().isEmpty());
                    }
                } else if (i == mPositionAttendees) {
                    checked = mTemplate.getGuests() != null;
                } else if (i == mPositionShowMeAs) {
                    checked = mTemplate.getShowMeAs() != null;
                    if (mCreateMode) {
                        // For a new template a value equal to the standard setting from
                        // Settings.EventDefaults starts unchecked; privacy below follows the same
                        // rule.
                        checked = checked && mTemplate.getShowMeAs() != Settings.EventDefaults.getStandardShowMeAs(mActivity);
                    }
                } else if (i == mPositionPrivacy) {
                    checked = mTemplate.getPrivacy() != null;
                    if (mCreateMode) {
                        checked = checked && mTemplate.getPrivacy() != Settings.EventDefaults.getStandardPrivacy(mActivity);
                    }
                } else if (i == mPositionLinkedContact) {
                    checked = mTemplate.getLinkedContact() != null;
                } else if (i == mPositionEmoticon) {
                    // Only the empty string counts as no emoticon here; finish writes the empty
                    // string for an unchecked emoticon.
                    checked = !"".equals(mTemplate.getEmoticon());
                } else {
                    throw new IllegalArgumentException("position too high.");
                }
                mPositionsChecked.put(i, checked);
            }
        } else {
            // Restore path: the template, flags and temporary picker data written by
            // onSaveInstanceState are read back under the same keys.
            mTemplate = Util.getGson().fromJson(savedInstanceState.getString("template"), Template.class);
            mEmoticonEnabled = savedInstanceState.getBoolean("emoticonenabled");
            setViewPositions();
            mCreateMode = mTemplate.getTemplateId() == null;
            // Checkbox states come back from their Gson JSON form rather than being recomputed, so
            // an unchecked row that has a value stays unchecked.
            mPositionsChecked = Util.getGson().fromJson(savedInstanceState.getString("positions"), SparseBooleanArray.class);
            mCollectionsIds = savedInstanceState.getStringArray("collectionsids");
            int[] colorKeyColors = savedInstanceState.getIntArray("colorkeycolors");
            String[] colorKeys = savedInstanceState.getStringArray("colorkeys");
            // The color map is rebuilt from two parallel arrays, color value and key at the same
            // index; they exist only if the map was set at save time, which is after a color
            // picker opened and before any result arrived.
            if (colorKeyColors != null && colorKeys != null) {
                mEventColorKeyMap = new SparseArray<>(colorKeyColors.length);
                for (int i=0;i<colorKeyColors.length;i++) {
                    mEventColorKeyMap.put(colorKeyColors[i], colorKeys[i]);
                }
            }
        }

        // Read from the arguments in both paths because it is never written to the saved state.
        mFromEditScreen = getArguments().getBoolean("fromeditscreen", false);
        // Runs once the template is known; it may reset the template's calendar to null when the
        // stored id no longer resolves, which later makes the calendar row show as empty.
        loadCollection();

        // Size used for the swatch and emoticon bounds in getView.
        mDrawableSize = getResources().getDimensionPixelSize(R.dimen.dialog_button_label_bottom);

        // Row content uses the normal face when the field has a value and the italic face for
        // placeholder text.
        mNormalTypeface = Typeface.create("sans-serif", Typeface.NORMAL);
        mItalicTypeface = Typeface.create("sans-serif", Typeface.ITALIC);

        // The save button validates and stores the template; the cancel button ends the activity
        // with RESULT_CANCELED.
        setPositiveButton(R.string.save, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callFinish();
            }
        });
    }

    /**
     * Assigns row numbers by template type; the numbers fix both row order and request codes.
     * Event templates get duration, attendees, show-me-as and privacy but no priority; task
     * templates get priority but none of those four. The emoticon row, when enabled, is last,
     * giving 14 or 13 event rows and 11 or 10 task rows. Positions not assigned here keep their
     * initial -1.
     */
    private void setViewPositions() {
        if (mTemplate.isEventTemplate()) {
            mPositionCalendar = 1;
            mPositionColor = 2;
            mPositionTitle = 3;
            mPositionTime = 4;
            mPositionDuration = 5;
            mPositionLocation = 6;
            mPositionDescription = 7;
            mPositionReminder = 8;
            mPositionRepetition = 9;
            mPositionAttendees = 10;
            mPositionShowMeAs = 11;
            mPositionPrivacy = 12;
            mPositionLinkedContact = 13;
            mPositionEmoticon = mEmoticonEnabled ? 14 : -1;
            mFieldCount = mEmoticonEnabled ? 14 : 13;
        } else {
            mPositionCalendar = 1;
            mPositionColor = 2;
            mPositionTitle = 3;
            mPositionTime = 4;
            mPositionLocation = 5;
            mPositionDescription = 6;
            mPositionReminder = 7;
            mPositionPriority = 8;
            mPositionRepetition = 9;
            mPositionLinkedContact = 10;
            mPositionEmoticon = mEmoticonEnabled ? 11 : -1;
            mFieldCount = mEmoticonEnabled ? 11 : 10;
        }
    }

    /**
     * Resolves the template's collection id into mCollection, using the calendar provider for
     * event templates and the app's task list provider for task templates. When no row comes back
     * the id in the template is set to null as well, so a stored id that does not resolve is
     * dropped; getView reads the collection's name and color whenever the template's calendar is
     * set.
     */
    private void loadCollection() {
        if (mTemplate.getCalendar() != null) {
            if (mTemplate.isEventTemplate()) {
                // The calendar id is appended to the Calendars content URI, so the query addresses
                // a single calendar row.
                Uri uri = CalendarContract.Calendars.CONTENT_URI.buildUpon().appendPath(mTemplate.getCalendar()).build();
                Cursor c = null;
                // An IllegalArgumentException from the query is ignored and handled like a missing calendar.
                try {
                    c = mActivity.getContentResolver().query(uri, null, null, null, null);
                } catch (IllegalArgumentException e) {}

                if(c != null && c.moveToFirst()) {
                    mCollection = new CalendarModel().fromCursor(mActivity, c);
                } else {
                    mTemplate.setCalendar(null);
                    mCollection = null;
                }
                if (c != null) {
                    c.close();
                }
            } else {
                // Same single-row lookup against the task list URI.
                Uri uri = TasksContract.Tasklists.CONTENT_URI.buildUpon().appendPath(mTemplate.getCalendar()).build();
                Cursor c = mActivity.getContentResolver().query(uri, null, null, null, null);
                if(c != null && c.moveToFirst()) {
                    mCollection = new Tasklist().fromCursor(c, mActivity);
                } else {
                    mTemplate.setCalendar(null);
                    mCollection = null;
                }
                if (c != null) {
                    c.close();
                }
            }
        } else {
            mCollection = null;
        }
    }

    /**
     * The inflated layout root is the ListView itself; divider height is 0 because each row draws
     * its own divider view, hidden on the last row.
     */
    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_template, container, false);
        mAdapter = new TemplateAdapter();
        mListView = (ListView) view;
        mListView.setAdapter(mAdapter);
        mListView.setDividerHeight(0);
        return view;
    }

    /**
     * Chooses between save and edit titles from the arguments rather than mTemplate, so the title
     * follows whether the template had an id when the dialog was opened.
     */
    @Override
    public String getTitle(Resources res) {
        Template template =  Util.getGson().fromJson(getArguments().getString("template"), Template.class);
        if (template.getTemplateId() == null) {
            return res.getString(R.string.save_template);
        } else {
            return res.getString(R.string.edit_template);
        }
    }

    /**
     * Sets the positive button again, this time labelled OK, with the same finish action; a cancel
     * button is set only when this fragment's tag equals the activity's start fragment.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        if (mActivity.getStartFragment().equals(getTag())) {
            setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callFinish();
                }
            });
        }
    }

    /**
     * Writes everything the restore path in onCreate reads; mFromEditScreen is left out because it
     * stays in the arguments, and mEventColors because onClick rebuilds it each time the color
     * picker opens.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("template", Util.getGson().toJson(mTemplate));
        outState.putString("positions", Util.getGson().toJson(mPositionsChecked));
        outState.putBoolean("emoticonenabled", mEmoticonEnabled);
        outState.putStringArray("collectionsids", mCollectionsIds);
        // The SparseArray is split into two parallel arrays, keys as colors and values as color
        // keys, in the map's ascending key order.
        if (mEventColorKeyMap != null) {
            int[] colorKeyColors = new int[mEventColorKeyMap.size()];
            String[] colorKeys = new String[mEventColorKeyMap.size()];
            for (int i=0;i<mEventColorKeyMap.size();i++) {
                colorKeyColors[i] = mEventColorKeyMap.keyAt(i);
                colorKeys[i] = mEventColorKeyMap.valueAt(i);
            }
            outState.putIntArray("colorkeycolors", colorKeyColors);
            outState.putStringArray("colorkeys", colorKeys);
        }
    }

    /**
     * The delete action is offered only for a template that already has an id.
     */
    @Override
    public void inflateMenu(Toolbar toolbar) {
        if (!mCreateMode) {
            toolbar.inflateMenu(R.menu.dialog_template);
        }
    }

    /**
     * Delete does not remove at once: it opens a confirmation dialog with request code 1001, which
     * cannot clash with the field row numbers, at most 14; onActivityResult performs the delete.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.template_delete) {
            DialogActivity.open(TemplateDialogFragment.this, 1001, MessageDialogFragment.class, MessageDialogFragment.createBundle(getString(R.string.delete), getResources().getString(R.string.template_confirm_delete, mTemplate.getTemplateName()), getString(R.string.ok), getString(R.string.cancel)));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the editor for the clicked row: each branch prepares a dialog fragment seeded with the
     * current value, and changeFragment shows it with the row position as request code so
     * onActivityResult can route its answer. Data the answer will need, such as collection ids or
     * color keys, is stored on the fragment before the dialog opens.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onClick(View view) {
        BaseDialogFragment dialog;
        // Tag set by getView to the row's adapter position.
        int position = (Integer) view.getTag();
        if (position == mPositionCalendar) {
            Cursor c;
            String[] projection;
            if (mTemplate.isEventTemplate()) {
                // All calendars or task lists are queried, sorted by name; the string arrays below
                // only name the columns read from the cursor, while the query itself fetches every
                // column.
                c = mActivity.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI, null, null, null, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME+" ASC");
                projection = new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, CalendarContract.Calendars.CALENDAR_COLOR, CalendarContract.Calendars.ACCOUNT_NAME};
            } else {
                c = mActivity.getContentResolver().query(TasksContract.Tasklists.CONTENT_URI, null, null, null, "tasklist_name ASC");
                projection = new String[] {"tasklist_id", "tasklist_name", "tasklist_color"};
            }
            // Rewinds before the moveToNext loop; the cursor position then doubles as index into
            // the parallel arrays.
            c.moveToPosition(-1);
            String[] collectionsIds = new String[c.getCount()];
            String[] items = new String[c.getCount()];
            int[] colors = new int[c.getCount()];
            String[] accounts = new String[c.getCount()];
            // Stays 0, the first entry, when no collection is set or the current one is not in the
            // list.
            int selectedCalendarPosition = 0;
            while (c.moveToNext()) {
                int pos = c.getPosition();
                collectionsIds[pos] = c.getString(c.getColumnIndex(projection[0]));
                items[pos] = c.getString(c.getColumnIndex(projection[1]));
                colors[pos] = c.getInt(c.getColumnIndex(projection[2]));
                if (mTemplate.isEventTemplate()) {
                    accounts[pos] = c.getString(c.getColumnIndex(projection[3]));
                    // Event calendars get their display color and name through EventUtil, which
                    // also receives the account name; task lists keep the raw values.
                    colors[pos] = EventUtil.getProperCalendarColor(colors[pos], collectionsIds[pos], accounts[pos], mActivity);
                    items[pos] = EventUtil.getProperCalendarName(items[pos], collectionsIds[pos], accounts[pos], mActivity);
                }
                if (mCollection != null && collectionsIds[pos].equals(mCollection.getId())) {
                    selectedCalendarPosition = pos;
                }
            }
            c.close();
            dialog = new ListPickerDialogFragment();
            dialog.setArguments(ListPickerDialogFragment.createBundle(getString(R.string.calendar), items, null, colors, selectedCalendarPosition));
            // Kept for onActivityResult, which turns the picker's selected index back into a
            // collection id.
            mCollectionsIds = collectionsIds;
        } else if (position == mPositionColor) {
            // Builds a color-to-key map from the event colors of the collection's account; when
            // two keys share a color, the first one read wins. Without a collection the map is
            // empty.
            if (mCollection != null) {
                Cursor c = EventUtil.getEventColorCursor(mActivity, mCollection.getAccountType(), mCollection.getAccountName());
                c.moveToPosition(-1);
                mEventColorKeyMap = new SparseArray<>(c.getCount());
                while (c.moveToNext()) {
                    int color = c.getInt(c.getColumnIndex(CalendarContract.Colors.COLOR));
                    String colorKey = c.getString(c.getColumnIndex(CalendarContract.Colors.COLOR_KEY));
                    if (mEventColorKeyMap.indexOfKey(color) < 0) {
                        mEventColorKeyMap.put(color, colorKey);
                    }
                }
                c.close();
            } else {
                mEventColorKeyMap = new SparseArray<>(0);
            }
            // SparseArray keeps keys in ascending order, so the picker lists account colors sorted
            // by their int value. If there are none, the fixed EventUtil palette is used and any
            // pick from it will have a null key.
            if (mEventColorKeyMap.size() > 0) {
                mEventColors = new int[mEventColorKeyMap.size()];
                for (int i=0;i<mEventColorKeyMap.size();i++) {
                    mEventColors[i] = mEventColorKeyMap.keyAt(i);
                }
            } else {
                mEventColors = EventUtil.EVENT_COLORS;
            }
            dialog = new ColorPickerDialogFragment();
            // 0 when no custom color is set yet.
            int color = 0;
            if (mTemplate.getCustomColor() != null) color = mTemplate.getCustomColor();
            // With a collection the picker is also given the collection's color, labelled as the
            // calendar color; without one only the palette is passed.
            if (mCollection == null) {
                dialog.setArguments(ColorPickerDialogFragment.createBundle(getString(R.string.select_event_color), mEventColors, color));
            } else {
                dialog.setArguments(ColorPickerDialogFragment.createBundle(getString(R.string.select_event_color), mEventColors, color, false, false, getString(R.string.calendar_color), mCollection.getColor()));
            }
        } else if (position == mPositionTitle) {
            dialog = new EditTextDialogFragment();
            dialog.setArguments(EditTextDialogFragment.createBundle(getString(R.string.event_title), mTemplate.getEventTitle()));
        } else if (position == mPositionTime) {
            int hours,minutes;
            // Time is stored as minutes after midnight in a string, or as "allday"; for example
            // "570" splits into 570/60 = 9 hours and 570%60 = 30 minutes. An all-day or unset time
            // seeds the picker with the current time.
            if (mTemplate.getTime() != null && !mTemplate.getTime().equals("allday")) {
                int timeM = Integer.parseInt(mTemplate.getTime());
                minutes = timeM%60;
                hours = timeM/60;
            } else {
                Calendar cal = Calendar.getInstance();
                hours = cal.get(Calendar.HOUR_OF_DAY);
                minutes = cal.get(Calendar.MINUTE);
            }
            dialog = new TimePickerDialogFragment();
            dialog.setArguments(TimePickerDialogFragment.createBundle(getString(R.string.time), hours, minutes, true));
        } else if (position == mPositionDuration) {
            dialog = new DayMinuteHourDialogFragment();
            int duration = 0;
            if (mTemplate.getDuration() != null) {
                duration = mTemplate.getDuration();
            }
            // All-day templates store the duration without their first day, so 1440 minutes are
            // added back for the picker: a stored 1440 shows as 2880 minutes, two days.
            if (mTemplate.getTime() != null && mTemplate.getTime().equals("allday")) {
                duration += 1440;
            }
            dialog.setArguments(DayMinuteHourDialogFragment.createBundle(getString(R.string.duration), duration, false));
        } else if (position == mPositionLocation) {
            dialog = new EditTextDialogFragment();
            dialog.setArguments(EditTextDialogFragment.createBundle(getString(R.string.location), mTemplate.getLocation()));
        } else if (position == mPositionDescription) {
            dialog = new EditTextDialogFragment();
            dialog.setArguments(EditTextDialogFragment.createBundle(getString(R.string.description), mTemplate.getDescription()));
        } else if (position == mPositionReminder) {
            // The reminder editor is told whether this is an event template and whether the time
            // is all-day.
            dialog = new TemplateEditReminderDialogFragment();
            dialog.setArguments(TemplateEditReminderDialogFragment.createBundle(mTemplate.getReminder(), mTemplate.isEventTemplate(), (mTemplate.getTime() != null && mTemplate.getTime().equals("allday"))));
        } else if (position == mPositionPriority) {
            // Labels for priorities -2 to 2 in ascending order, so index = priority + 2; a stored
            // priority of 1 preselects index 3, and -1 means nothing is preselected.
            String[] items ={getString(EventUtil.getPriorityString(-2)), getString(EventUtil.getPriorityString(-1)), getString(EventUtil.getPriorityString(0)), getString(EventUtil.getPriorityString(1)), getString(EventUtil.getPriorityString(2))};

            int selected = -1;
            if (mTemplate.getPriority() != null) {
                selected = mTemplate.getPriority()+2;
            }
            dialog = new ListPickerDialogFragment();
            dialog.setArguments(ListPickerDialogFragment.createBundle(getString(R.string.priority), items, selected));
        } else if (position == mPositionRepetition) {
            dialog = new RecurrencePickerDialog();
            // Only the current rule and whether this is a task template come from the template;
            // the other arguments are fixed.
            dialog.setArguments(RecurrencePickerDialog.createBundle(0L, null, mTemplate.getRrule(), false, !mTemplate.isEventTemplate(), false));
        } else if (position == mPositionAttendees) {
            dialog = new TemplateEditAttendeesDialogFragment();
            dialog.setArguments(TemplateEditAttendeesDialogFragment.createBundle(mTemplate.getGuests()));
        } else if (position == mPositionShowMeAs) {
            // No preselection is passed; onActivityResult maps index 0 to busy and 1 to free.
            String[] items = getResources().getStringArray(R.array.pref_eventdefaults_status_entries);
            dialog = new ListPickerDialogFragment();
            dialog.setArguments(ListPickerDialogFragment.createBundle(getString(R.string.show_me_as), items));
        } else if (position == mPositionPrivacy) {
            // Indexes 0, 1 and 2 map to default, private and public access in onActivityResult.
            String[] items = getResources().getStringArray(R.array.pref_eventdefaults_privacy_entries);
            dialog = new ListPickerDialogFragment();
            dialog.setArguments(ListPickerDialogFragment.createBundle(getString(R.string.privacy), items));
        } else if (position == mPositionLinkedContact) {
            // The contact is chosen through an ACTION_PICK Intent on the contacts URI instead of a
            // dialog fragment, so the row position is passed as request code directly and the
            // method returns before changeFragment.
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), position);
            return;
        } else if (position == mPositionEmoticon) {
            dialog = new EmoticonsDialogFragment();
            // The stored emoticon is a drawable resource name, resolved to an id in this app's
            // package; 0 is passed when none is set.
            if (mTemplate.getEmoticon() != null) {
                dialog.setArguments(EmoticonsDialogFragment.createBundle(getResources().getIdentifier(mTemplate.getEmoticon(), "drawable", mActivity.getPackageName())));
            } else {
                dialog.setArguments(EmoticonsDialogFragment.createBundle(0));
            }
        } else {
            // Any tag outside the numbered fields is rejected.
            throw new IllegalArgumentException("position too high.");
        }
        // Shows the dialog under the tag "edit"; position is the request code onActivityResult
        // receives.
        mActivity.changeFragment(dialog, "edit", position);
    }

    /**
     * Routes a child result by request code: 1001 is the delete confirmation, any other code is
     * the row position that opened the picker. Only RESULT_OK changes the template, and most
     * branches also check the row, so picking a value implies keeping it. The temporary picker
     * data is dropped afterwards whatever the result was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1001) {
                // The confirmation's "choice" extra must be true; the deleted template is returned
                // with RESULT_OK and the same "template" extra a save uses.
                if (data.getBooleanExtra("choice", false)) {
                    new TemplatesManager(mActivity).deleteTemplate(mTemplate);

                    Intent intent = new Intent();
                    intent.putExtra("template", Util.getGson().toJson(mTemplate));
                    mActivity.finish(Activity.RESULT_OK, intent);
                }
            } else if (requestCode == mPositionCalendar) {
                // The index points into mCollectionsIds filled by onClick; loadCollection then
                // refreshes mCollection for the color row.
                int pressed = data.getIntExtra("selected_position", -1);
                if (pressed != -1) {
                    mTemplate.setCalendar(mCollectionsIds[pressed]);
                    loadCollection();
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionColor) {
                // -1 means no color came back. A color from the fixed palette has no entry in the
                // key map, so its key is stored as null.
                int event_color = data.getIntExtra("selected_color", -1);
                if (event_color != -1) {
                    mTemplate.setCustomColor(event_color);
                    mTemplate.setCustomColorKey(mEventColorKeyMap.get(event_color, null));
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionTitle) {
                // An empty title clears the value but leaves the checkbox as it was; if the row
                // stays checked, finish stores an empty string instead of null. Location and
                // description below behave the same.
                String title = data.getStringExtra("text");
                if (title != null && !title.isEmpty()) {
                    mTemplate.setEventTitle(title);
                    mPositionsChecked.put(requestCode, true);
                } else {
                    mTemplate.setEventTitle(null);
                }
            } else if (requestCode == mPositionTime) {
                // The presence of the "allday" extra alone selects an all-day time.
                if (data.hasExtra("allday")) {
                    mTemplate.setTime("allday");
                    mPositionsChecked.put(requestCode, true);
                } else {
                    int hours = data.getIntExtra("hours", -1);
                    int minutes = data.getIntExtra("minutes", -1);
                    if (hours != -1 && minutes != -1) {
                        // Leaving all-day for a clock time drops the reminders that only an
                        // all-day template can have.
                        if (mTemplate.getTime() != null && mTemplate.getTime().equals("allday") && mTemplate.getReminder() != null) {
                            removeAllDayOnlyReminderFromTemplate();
                        }
                        // Stored as minutes after midnight, e.g. 14:05 becomes "845".
                        mTemplate.setTime(Integer.toString(hours*60+minutes));
                        mPositionsChecked.put(requestCode, true);
                    }
                }
            } else if (requestCode == mPositionDuration) {
                int duration = data.getIntExtra("selected_number", -1);
                if (duration != -1) {
                    // For all-day templates the picker value is cut to whole days and the first
                    // day removed, never below 0: 2880 becomes 1440, 3000 becomes 3000 - 120 -
                    // 1440 = 1440, and 1000 becomes 0, which shows as one day.
                    if (mTemplate.getTime() != null && mTemplate.getTime().equals("allday")) {
                        duration = duration-(duration%1440)-1440;
                        duration = Math.max(duration, 0);
                    }
                    mTemplate.setDuration(duration);
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionLocation) {
                String location  = data.getStringExtra("text");
                if (location != null && !location.isEmpty()) {
                    mTemplate.setLocation(location);
                    mPositionsChecked.put(requestCode, true);
                } else {
                    mTemplate.setLocation(null);
                }
            } else if (requestCode == mPositionDescription) {
                String description = data.getStringExtra("text");
                if (description != null && !description.isEmpty()) {
                    mTemplate.setDescription(description);
                    mPositionsChecked.put(requestCode, true);
                } else {
                    mTemplate.setDescription(null);
                }
            } else if (requestCode == mPositionReminder) {
                String reminder = data.getStringExtra("reminder");
                if (reminder != null && !reminder.isEmpty()) {
                    mTemplate.setReminder(reminder);
                    mPositionsChecked.put(requestCode, true);
                } else {
                    mTemplate.setReminder(null);
                }
            } else if (requestCode == mPositionPriority) {
                int pressed = data.getIntExtra("selected_position", -1);
                // A missing selection clears the priority without unchecking the row; otherwise
                // the index maps back by subtracting 2, e.g. index 0 gives -2.
                if (pressed == -1) {
                    mTemplate.setPriority(null);
                } else {
                    mTemplate.setPriority(pressed-2);
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionRepetition) {
                // No rule means one-time: the empty string is kept and the row is unchecked, so
                // finish then clears the rule to null.
                String rrule = data.getStringExtra("rrule");
                if (rrule == null) {
                    mTemplate.setRrule("");
                    mPositionsChecked.put(requestCode, false);
                } else {
                    mTemplate.setRrule(rrule);
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionAttendees) {
                String guests = data.getStringExtra("attendees");
                // An empty guest list clears the value; the row is checked only when guests exist.
                if (guests == null || guests.isEmpty()) {
                    mTemplate.setGuests(null);
                } else {
                    mTemplate.setGuests(guests);
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionShowMeAs) {
                int showMeAs = data.getIntExtra("selected_position", -1);
                if (showMeAs != -1) {
                    // Only indexes 0 and 1 exist in the show-me-as list; anything else throws.
                    if (showMeAs == 0) {
                        showMeAs = CalendarContract.Events.AVAILABILITY_BUSY;
                    } else if (showMeAs == 1){
                        showMeAs = CalendarContract.Events.AVAILABILITY_FREE;
                    } else {
                        throw new IllegalArgumentException("Position doesn't exist");
                    }
                    mTemplate.setShowMeAs(showMeAs);
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionPrivacy) {
                int privacy = data.getIntExtra("selected_position", -1);
                if (privacy != -1) {
                    // Index 1 stores ACCESS_PRIVATE and index 2 ACCESS_PUBLIC, whose values differ
                    // from the indexes, so getView maps stored values back through its own table.
                    if (privacy == 0) {
                        privacy = CalendarContract.Events.ACCESS_DEFAULT;
                    } else if (privacy == 1) {
                        privacy = CalendarContract.Events.ACCESS_PRIVATE;
                    } else if (privacy == 2){
                        privacy = CalendarContract.Events.ACCESS_PUBLIC;
                    } else {
                        throw new IllegalArgumentException("Position doesn't exist");
                    }
                    mTemplate.setPrivacy(privacy);
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionLinkedContact) {
                // LinkedContact builds the contact from the picker's Intent; a null result leaves
                // the template unchanged.
                LinkedContact linkedContact = LinkedContact.getLinkedContactFromIntent(mActivity, data);
                if (linkedContact != null) {
                    mTemplate.setLinkedContact(linkedContact);
                    mPositionsChecked.put(requestCode, true);
                }
            } else if (requestCode == mPositionEmoticon) {
                // The emoticon name is stored as returned, even null, and the row is checked in
                // every case.
                String emoticon = data.getStringExtra("emoticon_res_id");
                mTemplate.setEmoticon(emoticon);
                mPositionsChecked.put(requestCode, true);
            } else {
                throw new IllegalArgumentException("position too high.");
            }
            // Redraws rows so the new value and checkbox state show.
            mAdapter.notifyDataSetChanged();
        }

        // Cleared after every result, including cancelled ones and request 1001, so these arrays
        // only live between opening a picker and its answer.
        mCollectionsIds = null;
        mEventColors = null;
        mEventColorKeyMap = null;
    }

    /**
     * Round-trips the reminder string through TemplateEditReminderDialogFragment's parser and
     * serializer, dropping the entries EventUtil marks as all-day only.
     */
    private void removeAllDayOnlyReminderFromTemplate() {
        ArrayList<BaseReminder> reminders = TemplateEditReminderDialogFragment.stringToReminders(mTemplate.getReminder());
        reminders = EventUtil.getListWithoutAllDayOnlyReminders(reminders);
        mTemplate.setReminder(TemplateEditReminderDialogFragment.remindersToString(reminders));
    }

    /**
     * Records a user's checkbox change by the row tag. Unchecking the time row of an all-day
     * template with reminders drops the all-day-only reminders at once, as when switching to a
     * clock time.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int position = (int) buttonView.getTag();
        mPositionsChecked.put(position, isChecked);
        if (position == mPositionTime && !isChecked && mTemplate.getTime() != null && mTemplate.getTime().equals("allday") && mTemplate.getReminder() != null) {
            removeAllDayOnlyReminderFromTemplate();
        }
    }

    /**
     * Ends without saving; the negative button also calls this.
     */
    @Override
    public void callFinish() {
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    /**
     * Saves only when the template has a name; otherwise it flags the header for an error, redraws
     * and scrolls to the header so the error is visible.
     */
    public void finish() {
        if (mTemplate.getTemplateName() == null || mTemplate.getTemplateName().isEmpty()) {
            mShowEditTextError = true;
            mAdapter.notifyDataSetChanged();
            mListView.smoothScrollToPosition(0);
        } else {
            // A new template starts with a count of 1 and the current time as timestamp.
            if (mCreateMode) {
                mTemplate.setCount(1);
                mTemplate.setTimeStamp(System.currentTimeMillis());
            }
            // Every field row is visited: an unchecked field is cleared, and a checked text, guest
            // or contact field gets a non-null value, since onCreate marks most fields as stored
            // exactly when they are non-null. A missing key counts as unchecked here.
            for (int i=1;i<=mFieldCount;i++) {
                if (!mPositionsChecked.get(i, false)) {
                    if (i == mPositionCalendar) {
                        mTemplate.setCalendar(null);
                    } else if (i == mPositionColor) {
                        mTemplate.setCustomColorKey(null);
                        mTemplate.setCustomColor(null);
                    } else if (i == mPositionTitle) {
                        mTemplate.setEventTitle(null);
                    } else if (i == mPositionTime) {
                        mTemplate.setTime(null);
                    } else if (i == mPositionDuration) {
                        mTemplate.setDuration(null);
                    } else if (i == mPositionLocation) {
                        mTemplate.setLocation(null);
                    } else if (i == mPositionDescription) {
                        mTemplate.setDescription(null);
                    } else if (i == mPositionReminder) {
                        mTemplate.setReminder(null);
                    } else if (i == mPositionPriority) {
                        mTemplate.setPriority(null);
                    } else if (i == mPositionRepetition) {
                        mTemplate.setRrule(null);
                    } else if (i == mPositionAttendees) {
                        mTemplate.setGuests(null);
                    } else if (i == mPositionShowMeAs) {
                        mTemplate.setShowMeAs(null);
                    } else if (i == mPositionPrivacy) {
                        mTemplate.setPrivacy(null);
                    } else if (i == mPositionLinkedContact) {
                        mTemplate.setLinkedContact(null);
                    } else if (i == mPositionEmoticon) {
                        // Cleared to the empty string rather than null, matching onCreate, which
                        // treats only the empty string as no emoticon.
                        mTemplate.setEmoticon("");
                    } else {
                        throw new IllegalArgumentException("position too high.");
                    }
                } else {
                    if (i == mPositionTitle && mTemplate.getEventTitle() == null) {
                        mTemplate.setEventTitle("");
                    } else if (i == mPositionLocation && mTemplate.getLocation() == null) {
                        mTemplate.setLocation("");
                    } else if (i == mPositionDescription && mTemplate.getDescription() == null) {
                        mTemplate.setDescription("");
                    } else if (i == mPositionReminder && mTemplate.getReminder() == null) {
                        mTemplate.setReminder("");
                    } else if (i == mPositionAttendees && mTemplate.getGuests() == null) {
                        mTemplate.setGuests("");
                    } else if (i == mPositionLinkedContact && mTemplate.getLinkedContact() == null) {
                        // A checked contact row with no contact picked is saved as an empty
                        // LinkedContact so the field still counts as stored.
                        mTemplate.setLinkedContact(new LinkedContact());
                    }
                }
            }
            // A rule with exactly one BYDAY entry is rewritten without it, e.g. a weekly rule
            // limited to a single weekday becomes a plain weekly rule; rules with several days are
            // kept as they are.
            if (!TextUtils.isEmpty(mTemplate.getRrule())) {
                EventRecurrence recurrence = new EventRecurrence();
                recurrence.parse(mTemplate.getRrule());
                if (recurrence.bydayCount == 1) {
                    recurrence.byday = null;
                    recurrence.bydayNum = null;
                    recurrence.bydayCount = 0;
                    mTemplate.setRrule(recurrence.toString());
                }
            }
            // Templates opened from the edit screen are only handed back, not written through
            // TemplatesManager; the result Intent is returned in both cases.
            if (!mFromEditScreen) {
                TemplatesManager manager = new TemplatesManager(mActivity);
                manager.addOrEditTemplate(mTemplate);
            }

            Intent data = new Intent();
            data.putExtra("template", Util.getGson().toJson(mTemplate));

            mActivity.finish(Activity.RESULT_OK, data);
        }
    }


    /**
     * Shows the name header at position 0 and field rows 1 to mFieldCount, reading every value
     * straight from mTemplate; the two view types keep header and field views from being recycled
     * into each other.
     */
    private class TemplateAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mFieldCount+1;
        }

        /**
         * Row data is not taken from the adapter; getView reads the template fields directly.
         */
        @Override
        public Object getItem(int position) {
            return "";
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            return 1;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (position == 0) {
                if (v == null) {
                    v = mActivity.getLayoutInflater().inflate(R.layout.dialog_template_header, parent, false);
                }
                EditText editText = (EditText) v.findViewById(R.id.dialog_template_templatetitle);
                editText.setText(mTemplate.getTemplateName());
                // The watcher is attached only to a newly inflated header, so a recycled header
                // does not gain a second watcher; it writes every edit straight into the template
                // name.
                if (convertView == null) {
                    editText.addTextChangedListener(new CommonTextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            mTemplate.setTemplateName(s.toString());
                        }
                    });
                }
                
                // The error is shown once per failed save and the flag is reset, so later redraws
                // do not show it again.
                if (mShowEditTextError) {
                    editText.setError(getString(R.string.title_emtpy));
                    editText.requestFocus();
                    mShowEditTextError =false;
                }

                TextView description = (TextView) v.findViewById(R.id.dialog_template_templatedescription);
                description.setText(R.string.select_template_fields);
            } else {
                if (v == null) {
                    v = mActivity.getLayoutInflater().inflate(R.layout.dialog_template_item, parent, false);
                }

                LinearLayout itemHolder = (LinearLayout) v.findViewById(R.id.dialog_template_item);
                TextView title = (TextView) v.findViewById(R.id.dialog_template_item_title);
                TextView content = (TextView) v.findViewById(R.id.dialog_template_item_content);
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.dialog_template_item_check);
                View divider = v.findViewById(R.id.dialog_template_item_divider);

                // The last field row hides its divider.
                if (mFieldCount == position) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }
                String titleText;
                String contentText;
                boolean valueExists;
                Drawable image = null;
                // Each branch yields a label, content text and whether a value exists; the last
                // one picks the typeface and the fallback checkbox state.
                if (position == mPositionCalendar) {
                    titleText = getString(mTemplate.isEventTemplate() ? R.string.calendar : R.string.tasklist);
                    valueExists = mTemplate.getCalendar() != null;
                    // Reads mCollection whenever the calendar id is set, relying on loadCollection
                    // having kept the two in step.
                    contentText = valueExists ? mCollection.getName() :getString(R.string.no_calendar_selected);
                    if (valueExists) {
                        image = new ColorDrawable(mCollection.getColor());
                        image.setBounds(0,0,mDrawableSize,mDrawableSize);
                    }
                } else if (position == mPositionColor) {
                    titleText = getString(mTemplate.isEventTemplate() ? R.string.event_color : R.string.task_color);
                    valueExists = mTemplate.getCustomColor() != null;
                    contentText = mTemplate.getCustomColor() != null ? getString(R.string.custom_color) : getString(mTemplate.isEventTemplate() ? R.string.use_calendars_color : R.string.use_tasklists_color);
                    // The swatch shows the custom color, or the collection's color when only a
                    // calendar is set.
                    if (valueExists || mTemplate.getCalendar() != null) {
                        image = new ColorDrawable(valueExists ? mTemplate.getCustomColor() : mCollection.getColor());
                        image.setBounds(0,0,mDrawableSize,mDrawableSize);
                    }
                } else if (position == mPositionTitle) {
                    titleText = getString(mTemplate.isEventTemplate() ? R.string.event_title : R.string.task_title);
                    valueExists = mTemplate.getEventTitle() != null;
                    contentText = mTemplate.getEventTitle() != null ? mTemplate.getEventTitle() : getString(R.string.no_title_entered);
                } else if (position == mPositionTime) {
                    titleText = getString(R.string.time);
                    valueExists = mTemplate.getTime() != null;
                    if (valueExists) {
                        if (mTemplate.getTime().equals("allday")) {
                            contentText = getString(R.string.all_day);
                        } else {
                            // The minute count is added to today's midnight and formatted as a
                            // clock time in the default time zone, e.g. "570" shows as 9:30 in the
                            // locale's format.
                            Calendar c = Calendar.getInstance();
                            c.set(Calendar.HOUR_OF_DAY, 0);
                            c.set(Calendar.MINUTE, 0);
                            c.add(Calendar.MINUTE, Integer.parseInt(mTemplate.getTime()));
                            contentText = DateTimeUtil.formatTime(mActivity, c.getTimeInMillis(), TimeZone.getDefault());
                        }
                    } else {
                        contentText = getString(R.string.no_time_set);
                    }
                } else if (position == mPositionDuration) {
                    titleText = getString(R.string.duration);
                    valueExists = mTemplate.getDuration() != null;
                    if (valueExists) {
                        if (mTemplate.getTime() != null && mTemplate.getTime().equals("allday")) {
                            // All-day durations are floored to whole days and one day is added
                            // back for display: stored 0 shows as one day, 1440 as 2880 minutes.
                            int duration = mTemplate.getDuration()-mTemplate.getDuration()%1440;
                            if (duration == 0) {
                                contentText = getResources().getQuantityString(R.plurals.day_number, 1, 1);
                            } else {
                                contentText = DateTimeUtil.formatMinutes(mActivity, duration+1440, false);
                            }
                        } else {
                            contentText = DateTimeUtil.formatMinutes(mActivity, mTemplate.getDuration(), false);
                        }
                    } else {
                        contentText = getString(R.string.not_saved_in_template);
                    }
                } else if (position == mPositionLocation) {
                    titleText = getString(R.string.location);
                    valueExists = mTemplate.getLocation() != null;
                    contentText = valueExists ? mTemplate.getLocation() : getString(R.string.no_location_entered);
                } else if (position == mPositionDescription) {
                    titleText = getString(R.string.description);
                    valueExists = !(TextUtils.isEmpty(EventUtil.getDescriptionWithoutEmoticon(mTemplate.getDescription())));
                    contentText = valueExists ? EventUtil.getDescriptionWithoutEmoticon(mTemplate.getDescription()) : getString(R.string.no_description_entered);
                } else if (position == mPositionReminder) {
                    titleText = getString(R.string.reminder);
                    valueExists = mTemplate.getReminder() != null;
                    if (valueExists) {
                        int count = 0;
                        // The count is the number of comma-separated entries; an empty string
                        // counts as none.
                        if (mTemplate.getReminder().length() != 0) {
                            count = mTemplate.getReminder().split(",").length;
                        }
                        contentText = count > 0 ? getResources().getQuantityString(R.plurals.reminder_count, count, count) : getString(R.string.no_reminder_added);
                    } else {
                        contentText = getString(R.string.no_reminder_added);
                    }
                } else if (position == mPositionPriority) {
                    titleText = getString(R.string.priority);
                    valueExists = mTemplate.getPriority() != null;
                    contentText = valueExists ? getString(EventUtil.getPriorityString(mTemplate.getPriority())) : getString(R.string.no_priority_set);
                } else if (position == mPositionRepetition) {
                    titleText = getString(R.string.repetition);
                    valueExists = mTemplate.getRrule() != null;
                    if (valueExists) {
                        if (mTemplate.getRrule().isEmpty()) {
                            contentText = getString(mTemplate.isEventTemplate() ? R.string.one_time_event : R.string.one_time_task);
                        } else {
                            EventRecurrence eventRecurrence = new EventRecurrence();
                            eventRecurrence.parse(mTemplate.getRrule());
                            contentText = EventRecurrenceFormatter.getRepeatString(mActivity, getResources(), eventRecurrence, true, TimeZone.getDefault().getID());
                        }
                    } else {
                        contentText = getString(R.string.not_saved_in_template);
                    }
                } else if (position == mPositionAttendees) {
                    titleText = getString(R.string.attendees);
                    valueExists = mTemplate.getGuests() != null;
                    if (valueExists) {
                        // Guests are counted the same way, by comma-separated entries, with an
                        // empty string as none.
                        int count = mTemplate.getGuests().isEmpty() ? 0 : mTemplate.getGuests().split(",").length;
                        contentText = count > 0 ? getResources().getQuantityString(R.plurals.attendee_count, count, count) : getString(R.string.no_attendees_added);
                    } else {
                        contentText = getString(R.string.no_attendees_added);
                    }
                } else if (position == mPositionShowMeAs) {
                    titleText = getString(R.string.show_me_as);
                    valueExists = mTemplate.getShowMeAs() != null;
                    if (valueExists) {
                        String[] items = getResources().getStringArray(R.array.pref_eventdefaults_status_entries);
                        // Stored 0 (AVAILABILITY_BUSY) shows the first entry and any other value
                        // the second.
                        contentText = items[mTemplate.getShowMeAs() == 0 ? 0 : 1];
                    } else {
                        contentText = getString(R.string.not_saved_in_template);
                    }
                } else if (position == mPositionPrivacy) {
                    titleText = getString(R.string.privacy);
                    valueExists = mTemplate.getPrivacy() != null;
                    if (valueExists) {
                        String[] items = getResources().getStringArray(R.array.pref_eventdefaults_privacy_entries);
                        // Stored ACCESS_DEFAULT (0) shows the first entry, ACCESS_PUBLIC (3) the
                        // third and any other value the second, matching the index mapping in
                        // onActivityResult.
                        int pos = 1;
                        if (mTemplate.getPrivacy() == 0) {
                            pos = 0;
                        } else if (mTemplate.getPrivacy() == 3) {
                            pos = 2;
                        }
                        contentText = items[pos];
                    } else {
                        contentText = getString(R.string.not_saved_in_template);
                    }
                } else if (position == mPositionLinkedContact) {
                    titleText = getString(R.string.linked_contact);
                    valueExists = mTemplate.getLinkedContact() != null;
                    contentText = valueExists ? mTemplate.getLinkedContact().getName() : getString(R.string.no_contact_linked);
                } else if (position == mPositionEmoticon) {
                    titleText = getString(R.string.template_title_emoticon);
                    // The emoticon row shows only the drawable when set, with null text, and a
                    // placeholder text otherwise.
                    valueExists = mTemplate.getEmoticon() != null && !"".equals(mTemplate.getEmoticon());
                    if (valueExists) {
                        image = ContextCompat.getDrawable(mActivity, getResources().getIdentifier(mTemplate.getEmoticon(), "drawable", mActivity.getPackageName()));
                        image.setBounds(0,0,mDrawableSize,mDrawableSize);
                    }
                    contentText = valueExists ? null : getString(R.string.template_content_empty_emoticon);
                } else {
                    throw new IllegalArgumentException("position too high.");
                }

                // Rows from the edit screen get no click listener and a transparent background;
                // elsewhere the row's position tag drives onClick.
                if (mFromEditScreen) {
                    itemHolder.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    itemHolder.setOnClickListener(TemplateDialogFragment.this);
                    itemHolder.setTag(position);
                }

                title.setText(titleText);
                content.setText(contentText);
                content.setTypeface(valueExists ? mNormalTypeface : mItalicTypeface);
                content.setCompoundDrawablesRelative(image, null, null, null);
                // The listener is detached while the state is set so that binding a row does not
                // reach onCheckedChanged; a row without a recorded state shows checked when its
                // value exists.
                checkBox.setOnCheckedChangeListener(null);
                checkBox.setChecked(mPositionsChecked.get(position, valueExists));
                checkBox.setOnCheckedChangeListener(TemplateDialogFragment.this);
                checkBox.setTag(position);
            }
            
            return v;
        }
    }
}
