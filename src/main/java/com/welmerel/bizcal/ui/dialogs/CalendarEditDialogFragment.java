/*
 * Creates or edits a calendar, task list or birthday type held as a BaseCollection, which it
 * decodes from JSON in the arguments or the saved state. onCreate decodes the collection and fills
 * defaults for new ones, and getContentView and onActivityCreated bind it to the name, time zone,
 * account and notification views. Child pickers for color, ringtone and account report back
 * through onActivityResult under request codes 0, 2 and 4. Every edit goes into the shared
 * mCollection, which onSaveInstanceState serializes so it survives recreation. Save or delete ends
 * the host DialogActivity with an action intent carrying the collection as JSON, and cancel ends
 * it with RESULT_CANCELED.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.timezonepicker.TimeZoneInfo;
import com.android.timezonepicker.TimeZonePickerDialog;
import com.welmerel.bizcal.data.model.BaseCollection;
import com.welmerel.bizcal.data.model.birthday.BirthdayType;
import com.welmerel.bizcal.data.model.events.CalendarModel;
import com.welmerel.bizcal.data.model.tasks.Account;
import com.welmerel.bizcal.data.model.tasks.Tasklist;
import com.welmerel.bizcal.data.provider.TasksContract;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.util.ColorUtil;
import com.welmerel.bizcal.util.EventUtil;
import com.welmerel.bizcal.util.NotificationChannelUtil;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.IconImageButton;
import com.welmerel.bizcal.view.TwoLineRadioButtonLayout;
import com.dftsoft.fopz.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Receives clicks on its own rows and dialog buttons through onClick, results from the time zone
 * picker, and clicks on the three sound radio buttons.
 */
public class CalendarEditDialogFragment extends BaseDialogFragment
        implements View.OnClickListener, TimeZonePickerDialog.OnTimeZoneSetListener, TwoLineRadioButtonLayout.OnTwoLineRadioButtonClickListener {

    /**
     * mEditing is true once the collection has an id; mAccountIsAlreadyChosen is set only when the
     * incoming collection already had an account id, which hides the account chooser;
     * mStartedFromMenu enables a confirmation toast after saving.
     */
    private boolean mEditing, mAccountIsAlreadyChosen, mStartedFromMenu;
    /**
     * The single working copy that every handler edits and that is serialized on save, delete and
     * state saving.
     */
    private BaseCollection mCollection;
    private DialogActivity mActivity;
    /**
     * Base palette; with the darker color theme the picker shows darker variants, and
     * onActivityResult maps a pick back to its entry here.
     */
    private int[] mColors;
    private TextView mTimeZoneText1, mTimeZoneText2, mAccountText, mNotificationText, mNotificationTextPro;
    private Drawable mDrawableNotificationEnabled, mDrawableNotificationDisabled;
    private LinearLayout mTimeZoneLayouts, mTimeZoneView, mAccountLayouts, mAccountView, mNotificationView;
    private EditText mNameEdit;
    private IconImageButton mNotificationIcon;
    private TwoLineRadioButtonLayout mRadioButtonDefault, mRadioButtonCustom, mRadioButtonSilent;

    /**
     * Stores two type flags next to the JSON because the JSON alone does not say which concrete
     * class to decode into; onCreate reads the flags back and tries CalendarModel first, then
     * Tasklist, else BirthdayType.
     */
    public static Bundle createBundle(BaseCollection baseCollection, boolean isFromMenu) {
        Bundle args = new Bundle();
        args.putString("extra_collection", Util.getGson().toJson(baseCollection));
        args.putBoolean("extra_type_calendar", baseCollection instanceof CalendarModel);
        args.putBoolean("extra_type_task", baseCollection instanceof Tasklist);
        args.putBoolean("STARTED_FROM_MENU", isFromMenu);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        String json = null;

        // Saved state takes priority over the arguments, so changes made before a recreation, such
        // as a picked color or account, are kept.
        if (savedInstanceState != null) {
            json = savedInstanceState.getString("extra_collection");
        } else if (getArguments() != null) {
            json = getArguments().getString("extra_collection");
            mStartedFromMenu = getArguments().getBoolean("STARTED_FROM_MENU", false);
        }

        if (getArguments() != null) {
            // The calendar flag defaults to true, so arguments without flags decode as a
            // CalendarModel.
            boolean calendar = getArguments().getBoolean("extra_type_calendar", true);
            boolean task = getArguments().getBoolean("extra_type_task", false);
            mStartedFromMenu = getArguments().getBoolean("STARTED_FROM_MENU", false);
            // Example: for a Tasklist, createBundle stored calendar=false and task=true, so
            // Tasklist.class is used; with both flags false the JSON decodes as a BirthdayType.
            Class<? extends BaseCollection> collectionClass = calendar ? CalendarModel.class : (task ? Tasklist.class : BirthdayType.class);
            mCollection = Util.getGson().fromJson(json, collectionClass);

            // Only on first creation: a collection with no account id is put on the local account
            // and the account row stays selectable, while one that already has an account id keeps
            // it and the row is hidden.
            if (savedInstanceState == null) {
                if (mCollection.getAccountId() != null) {
                    mAccountIsAlreadyChosen = true;
                } else {
                    mCollection.setAccountId("local_account");
                    mCollection.setAccountName("local_account");
                    mCollection.setAccountType("LOCAL");
                }
            }
        }

        if (savedInstanceState == null) {
            // A null id marks a new collection, which becomes visible, gets the default color for
            // its kind as both current and original color, and takes the device time zone.
            if (mCollection.getId() == null) {
                // defaults
                mCollection.setVisible(true);
                if (mCollection instanceof CalendarModel) {
                    mCollection.setColor(ContextCompat.getColor(mActivity, R.color.default_calendar_color));
                    mCollection.setOriginalColor(ContextCompat.getColor(mActivity, R.color.default_calendar_color));
                } else {
                    mCollection.setColor(ContextCompat.getColor(mActivity, R.color.default_tasklist_color));
                    mCollection.setOriginalColor(ContextCompat.getColor(mActivity, R.color.default_tasklist_color));
                }
                mCollection.setTimeZone(TimeZone.getDefault().getID());
                mCollection.setAccessLevel(700);
            }
        }
        // Computed after any restore, so a recreated dialog for a new collection still counts as
        // creating rather than editing.
        mEditing = mCollection.getId() != null;

        mColors = EventUtil.CALENDAR_COLORS;

        mDrawableNotificationDisabled = ContextCompat.getDrawable(mActivity, R.drawable.ic_notifications_off_24dp);
        mDrawableNotificationEnabled = ContextCompat.getDrawable(mActivity, R.drawable.ic_notifications_24dp);

        // After a recreation, a time zone picker shown earlier can still be attached under the tag
        // timezones; pointing its listener at this new instance lets its result reach
        // onTimeZoneSet.
        TimeZonePickerDialog tpd = (TimeZonePickerDialog) mActivity.getFragmentManager().findFragmentByTag("timezones");
        if (tpd != null) {
            tpd.setOnTimeZoneSetListener(this);
        }

    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.dialog_calendaredit, container, false);

        mNameEdit = (EditText) content.findViewById(R.id.calendaredit_name);

        mTimeZoneLayouts = (LinearLayout) content.findViewById(R.id.calendaredit_timezone_layouts);
        mTimeZoneView = (LinearLayout) content.findViewById(R.id.calendaredit_timezone);
        mTimeZoneText1 = (TextView) content.findViewById(R.id.calendaredit_timezone_label_top);
        mTimeZoneText2 = (TextView) content.findViewById(R.id.calendaredit_timezone_label_bottom);

        mAccountLayouts = (LinearLayout) content.findViewById(R.id.calendaredit_account_layouts);
        mAccountView = (LinearLayout) content.findViewById(R.id.calendaredit_account);
        mAccountText = (TextView) content.findViewById(R.id.calendaredit_account_label);

        mNotificationView = (LinearLayout) content.findViewById(R.id.calendaredit_notification);
        mNotificationIcon = (IconImageButton) content.findViewById(R.id.calendaredit_notification_icon);
        mNotificationText = (TextView) content.findViewById(R.id.calendaredit_notification_label);

        mNotificationTextPro = (TextView) content.findViewById(R.id.calendaredit_notification_individual_pro);
        mRadioButtonDefault = (TwoLineRadioButtonLayout) content.findViewById(R.id.calendaredit_notification_individual_default);
        mRadioButtonCustom = (TwoLineRadioButtonLayout) content.findViewById(R.id.calendaredit_notification_individual_custom);
        mRadioButtonSilent = (TwoLineRadioButtonLayout) content.findViewById(R.id.calendaredit_notification_individual_silent);

        // Notification settings apply only to calendars, so the section is hidden for task lists
        // and birthday types.
        if (!(mCollection instanceof CalendarModel)) {
            mNotificationView.setVisibility(View.GONE);
        } else {
            mNotificationView.setVisibility(View.VISIBLE);
        }

        // The Pro hint shows only while feature 7 is not enabled; onActivityResult repeats this
        // check when it returns with request code 8.
        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
            mNotificationTextPro.setVisibility(View.GONE);
        } else {
            mNotificationTextPro.setVisibility(View.VISIBLE);
        }

        // When the store hides inactive Pro features, the per-calendar sound choices, their
        // subtitle and the Pro hint are hidden whatever the check above decided.
        if (StoreUtil.hideNotActivatedProFeatures()) {
            mRadioButtonDefault.setVisibility(View.GONE);
            mRadioButtonCustom.setVisibility(View.GONE);
            mRadioButtonSilent.setVisibility(View.GONE);
            mNotificationTextPro.setVisibility(View.GONE);
            content.findViewById(R.id.calendaredit_notification_individual_subtitle).setVisibility(View.GONE);
        }

        return content;
    }

    @Override
    public String getTitle(Resources res) {
        // Create or edit wording depends on whether an id exists; birthday types always get the
        // same edit title.
        boolean edit = mCollection.getId() != null;
        return mCollection instanceof Tasklist ?
                res.getString(edit ? R.string.edit_tasklist : R.string.create_tasklist) : mCollection instanceof CalendarModel ?
                res.getString(edit ? R.string.edit_calendar : R.string.create_calendar) : res.getString(R.string.birthday_type_edit);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setNegativeButton(R.string.cancel, this);
        setPositiveButton(R.string.save, this);

        mNameEdit.setText(mCollection.getName());
        // Puts the cursor after the existing name; an empty name gives position 0.
        mNameEdit.setSelection(mNameEdit.getText() != null ? mNameEdit.getText().length() : 0);

        // The time zone can be picked only while creating; existing collections hide the row.
        if (mEditing) {
            mTimeZoneLayouts.setVisibility(View.GONE);
        } else {
            mTimeZoneLayouts.setVisibility(View.VISIBLE);
            mTimeZoneView.setOnClickListener(this);
            setTimeZoneText();
        }
        // The account row is shown only for new collections whose account was not preset in the
        // arguments.
        if (mEditing || mAccountIsAlreadyChosen) {
            mAccountLayouts.setVisibility(View.GONE);
        } else {
            mAccountLayouts.setVisibility(View.VISIBLE);
            mAccountView.setOnClickListener(this);
            setAccountText();
        }

        // The default option's subtitle shows the app-wide reminder ringtone and falls back to the
        // silent label when that URI is null, empty or cannot be resolved.
        String defaultUri = NotificationChannelUtil.getReminderRingtone(mActivity, null);
        mRadioButtonDefault.setOnTwoLineRadioButtonClickListener(this);
        mRadioButtonDefault.setSubTitle(getRingtoneTitle(defaultUri, getString(R.string.silent)));

        mRadioButtonCustom.setOnTwoLineRadioButtonClickListener(this);

        mRadioButtonSilent.setOnTwoLineRadioButtonClickListener(this);
        // Checks one of the three sound options from the collection's ringtone URI.
        setSoundActivated();

        if (mCollection instanceof CalendarModel) {
            mNotificationView.setOnClickListener(this);
            // The starting state comes from the calendar; after this it lives only in the label
            // text that notificationIsChecked reads.
            checkNotificationItem(((CalendarModel) mCollection).getShowNotifications());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("extra_collection", Util.getGson().toJson(mCollection));
    }

    @Override
    public void inflateMenu(Toolbar toolbar) {
        toolbar.inflateMenu(R.menu.dialog_calendaredit);

        Menu menu = toolbar.getMenu();
        colorizeToolbarAndMenuItems();

        // New collections without an account never get the delete item; birthday types always go
        // on to the detailed check.
        if (mCollection.getAccountId() == null && !(mCollection instanceof BirthdayType)) {
            menu.findItem(R.id.calendaredit_delete).setVisible(false);
        } else {

            // Delete is offered only when editing a local calendar (type LOCAL or com.htc.pcsc), a
            // non-primary task list, or a non-primary Google calendar. For example, an existing
            // primary com.google calendar keeps it hidden, and a birthday type matches none of
            // these cases.
            boolean local = mCollection.getAccountType().equals("LOCAL") ||
                    mCollection.getAccountType().equals("com.htc.pcsc");

            boolean nonPrimaryGoogle = mCollection.getAccountType().equals("com.google") && !mCollection.isPrimary();

            menu.findItem(R.id.calendaredit_delete).setVisible(mEditing &&
                    (mCollection instanceof CalendarModel && local || mCollection instanceof Tasklist && !mCollection.isPrimary() || mCollection instanceof CalendarModel && nonPrimaryGoogle));
        }

    }

    /**
     * Tints the color and delete icons with the value returned by setToolbarColor. It returns
     * early before the toolbar exists, and onActivityResult calls it again after each color
     * change.
     */
    private void colorizeToolbarAndMenuItems() {
        if (mCollection == null || getToolbar() == null) {
            return;
        }
        int color = setToolbarColor(mCollection.getColor());

        Menu menu = getToolbar().getMenu();

        MenuItem colorItem = menu.findItem(R.id.calendaredit_select_color);
        MenuItem deleteItem = menu.findItem(R.id.calendaredit_delete);
        colorItem.setIcon(Util.colorizeDrawable(colorItem.getIcon(), color));
        deleteItem.setIcon(Util.colorizeDrawable(deleteItem.getIcon(), color));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.calendaredit_select_color:
                // Closes the keyboard opened for the name field before switching to the picker.
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
                }
                ColorPickerDialogFragment dialogColorPicker = new ColorPickerDialogFragment();
                // With the darker theme the picker receives each palette entry passed through
                // getDarkerCalendarColor, so its results must be mapped back in onActivityResult.
                // The current color is passed both as the selection and as the revert value.
                if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                    int[] darkerColors = new int[mColors.length];
                    for (int i = 0; i < mColors.length; i++) {
                        darkerColors[i] = ColorUtil.getDarkerCalendarColor(mColors[i]);
                    }
                    dialogColorPicker.setArguments(ColorPickerDialogFragment.createBundle(getString(R.string.select_color), darkerColors, mCollection.getColor(), true, false, getString(R.string.revert_color), mCollection.getColor()));
                } else {
                    dialogColorPicker.setArguments(ColorPickerDialogFragment.createBundle(getString(R.string.select_color), mColors, mCollection.getColor(), true, false, getString(R.string.revert_color), mCollection.getColor()));
                }
                // Request code 0 sends the picker result to the color branch of onActivityResult.
                mActivity.changeFragment(dialogColorPicker, "colorpicker", 0);
                return true;
            case R.id.calendaredit_delete:
                delete();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns a ringtone's display title; a null URI, an empty URI or one that RingtoneManager
     * cannot open all give emptyText.
     */
    private String getRingtoneTitle(String uri, String emptyText) {
        String title;
        if (uri != null && !uri.isEmpty()) {
            Ringtone sound = RingtoneManager.getRingtone(mActivity, Uri.parse(uri));
            title = sound != null ? sound.getTitle(mActivity) : emptyText;
        } else {
            title = emptyText;
        }
        return title;
    }

    private void setSoundActivated() {
        // The ringtone URI encodes three states: null means the default sound, an empty string
        // means silent, and any other value is a custom sound. Each state checks exactly one radio
        // button.
        String customUri = mCollection.getRingtoneUri(mActivity);

        // The custom subtitle is blank unless a custom sound is set.
        String customTitle = getRingtoneTitle(customUri, "");

        mRadioButtonCustom.setSubTitle(customTitle);

        mRadioButtonDefault.setChecked(customUri == null);
        mRadioButtonCustom.setChecked(customUri != null && !customUri.isEmpty());
        mRadioButtonSilent.setChecked(customUri != null && customUri.isEmpty());

    }

    /**
     * Toggling notifications also enables or disables the three sound options, so sounds can be
     * changed only while notifications are on.
     */
    private void checkNotificationItem(boolean check) {
        if (check) {
            mNotificationText.setText(getString(R.string.notifications_enabled));
            mNotificationIcon.setImageDrawable(mDrawableNotificationEnabled);
            mRadioButtonDefault.setEnabled(true);
            mRadioButtonCustom.setEnabled(true);
            mRadioButtonSilent.setEnabled(true);
        } else {
            mNotificationText.setText(getString(R.string.notifications_disabled));
            mNotificationIcon.setImageDrawable(mDrawableNotificationDisabled);
            mRadioButtonDefault.setEnabled(false);
            mRadioButtonCustom.setEnabled(false);
            mRadioButtonSilent.setEnabled(false);
        }
    }

    private boolean notificationIsChecked() {
        // The state is read back from the label set by checkNotificationItem, so both methods must
        // use the same string resource.
        return mNotificationText.getText().equals(getString(R.string.notifications_enabled));
    }

    @Override
    public void onRadioButtonClicked(TwoLineRadioButtonLayout radioButton) {
        // Sound choices require Pro feature 7.
        if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
            if (radioButton == mRadioButtonDefault) {
                // Null selects the default sound, following the encoding read by
                // setSoundActivated.
                mCollection.setRingtoneUri(null);
                setSoundActivated();
            } else if (radioButton == mRadioButtonCustom) {
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
                }
                // The custom choice is not stored yet; the picker starts at the current URI, and
                // its result arrives under request code 2.
                RingtonePickerDialogFragment dialogRingtonePicker = new RingtonePickerDialogFragment();
                dialogRingtonePicker.setArguments(RingtonePickerDialogFragment.createBundle(getString(R.string.select_ringtone), mCollection.getRingtoneUri(mActivity), false));
                mActivity.changeFragment(dialogRingtonePicker, "ringtonepicker", 2);
            } else if (radioButton == mRadioButtonSilent) {
                // An empty string marks the calendar as silent.
                mCollection.setRingtoneUri("");
                setSoundActivated();
            }
        } else {
            // Without the feature, the radio buttons are reset from the unchanged collection
            // before the upgrade screen opens.
            setSoundActivated();
            startActivity(GoProActivity.getIntent(mActivity, 7, "pro_package_full"));
        }
    }

    @Override
    public void onClick(View v) {
        // The picker is shown under the tag timezones, the same tag onCreate uses to reattach its
        // listener after a recreation.
        if (v == mTimeZoneView) {
            TimeZonePickerDialog tzpd = new TimeZonePickerDialog();
            tzpd.setOnTimeZoneSetListener(this);
            tzpd.show(mActivity.getFragmentManager(), "timezones");
        } else if (v == mAccountView) {
            boolean tasks = mCollection instanceof Tasklist;
            boolean calendars = mCollection instanceof CalendarModel;
            // The account list goes along with the picker request as JSON, and onActivityResult
            // decodes it to map the selected position back to an Account without reloading;
            // request code 4 routes that result.
            List<Account> accounts = loadAccounts(tasks, calendars);
            // loadAccounts always adds the local account, so the list holds at least one entry.
            if (accounts != null && accounts.size() > 0) {
                String[] strAccounts = new String[accounts.size()];
                for (int i = 0; i < accounts.size(); i++) {
                    strAccounts[i] = accounts.get(i).getName();
                }
                DialogActivity.open(this, 4, ListPickerDialogFragment.class, ListPickerDialogFragment.createBundle(mActivity.getString(com.android.calendar.R.string.accounts), strAccounts, 0), Util.getGson().toJson(accounts));
            }
        } else if (v == mNotificationView) {
            // Flips the current state as read from the label.
            checkNotificationItem(!notificationIsChecked());
        } else {
            // Any other click comes from a dialog button, and only the positive button saves.
            finish(v.getId() == R.id.dialog_positive_button);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // The current color is the fallback, so a result without the extra changes
                // nothing.
                int newColor = data.getIntExtra("selected_color", mCollection.getColor());
                boolean fromPalette = data.getBooleanExtra("color_from_pallette", true);
                if (newColor != mCollection.getColor()) {
                    int oldColor;
                    // originalColor records the palette entry behind the shown color. Example with
                    // the darker theme: if the pick equals getDarkerCalendarColor(mColors[2]),
                    // color holds the darker value and originalColor becomes mColors[2]. Without
                    // the theme a palette pick is its own original.
                    if (fromPalette) {
                        if (SettingsHelper.UiCalendarColors.getCalendarColorTheme(mActivity)) {
                            //the color pallette contains darker colors, so we must compare with a darker set of colors
                            oldColor = -1;
                            for (int color : mColors) {
                                if (newColor == ColorUtil.getDarkerCalendarColor(color)) {
                                    oldColor = color;
                                    break;
                                }
                            }
                            //if oldColor is still -1, we use a negative newColor
                            oldColor = oldColor == -1 ? newColor * -1 : oldColor;
                        } else {
                            oldColor = newColor;
                        }

                    } else {
                        // A color that did not come from the palette is stored negated as the
                        // original color; for example, a pick of -16776961 stores 16776961.
                        oldColor = newColor * -1;
                    }
                    mCollection.setColor(newColor);
                    mCollection.setOriginalColor(oldColor);

                    colorizeToolbarAndMenuItems();
                }
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                // The ringtone picker returns the chosen URI under primary_titles, and
                // setSoundActivated then checks the matching option.
                String uriCalendarSound = data.getStringExtra("primary_titles");
                mCollection.setRingtoneUri(uriCalendarSound);
                setSoundActivated();
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                String json = data.getStringExtra("untouched_value_1");
                int position = data.getIntExtra("selected_position", 0);
                if (!TextUtils.isEmpty(json)) {
                    Account[] accounts = Util.getGson().fromJson(json, Account[].class);
                    // The position is checked against the decoded array before use; a missing
                    // position defaults to 0, which is the local account because loadAccounts puts
                    // it first.
                    if (accounts != null && accounts.length > position) {
                        Account account = accounts[position];
                        mCollection.setAccountId(account.getId());
                        // The local account's display name is replaced by the local_account
                        // marker, the same value onCreate assigns, while other accounts keep their
                        // name.
                        if (account.getId() != null && account.getId().equals("local_account")) {
                            mCollection.setAccountName("local_account");
                        } else {
                            mCollection.setAccountName(account.getName());
                        }
                        mCollection.setAccountType(account.getType());
                        setAccountText();
                    }
                }
            }
        } else if (requestCode == 8) {
            // Request code 8 only refreshes the Pro hint from the current feature state.
            if (ProUtil.isFeatureEnabled(mActivity, mActivity, 7)) {
                mNotificationTextPro.setVisibility(View.GONE);
            } else {
                mNotificationTextPro.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onTimeZoneSet(TimeZoneInfo tzi) {
        // Stores the picked zone id and refreshes the labels.
        mCollection.setTimeZone(tzi.mTzId);
        setTimeZoneText();
    }

    private void setTimeZoneText() {
        // With no zone set, the device zone is written into the collection first.
        if (mCollection.getTimeZone() == null) {
            mCollection.setTimeZone(TimeZone.getDefault().getID());
        }
        Calendar now = Calendar.getInstance();
        // The long zone name is formatted for the current instant, so it follows daylight saving
        // at that moment.
        SimpleDateFormat sdf = new SimpleDateFormat("zzzz", Locale.getDefault());
        sdf.setTimeZone(TimeZone.getTimeZone(mCollection.getTimeZone()));
        String text = sdf.format(now.getTime());
        mTimeZoneText1.setText(text);
        //...check if text already contains gmt offset, if not also set it to text2
        if (!text.contains(":")) {
            // Both formats use the collection's zone and the same instant.
            sdf = new SimpleDateFormat("ZZZZ", Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone(mCollection.getTimeZone()));
            text = sdf.format(now.getTime());
            mTimeZoneText2.setText(text);
            mTimeZoneText2.setVisibility(View.VISIBLE);
        } else {
            mTimeZoneText2.setVisibility(View.GONE);
        }
        // In right-to-left layouts both labels are forced to right-to-left text direction.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            mTimeZoneText1.setTextDirection(View.TEXT_DIRECTION_RTL);
            mTimeZoneText2.setTextDirection(View.TEXT_DIRECTION_RTL);
        }
    }

    private void setAccountText() {
        // A null account id leaves the label unchanged, and so does a birthday type on the local
        // account, because only task lists and calendars have local wording.
        if (mCollection.getAccountId() != null) {
            if (mCollection.getAccountId().equals("local_account")) {
                if (mCollection instanceof Tasklist) {
                    mAccountText.setText(mActivity.getString(R.string.local_tasklist));
                } else if (mCollection instanceof CalendarModel) {
                    mAccountText.setText(mActivity.getString(R.string.local_calendar));
                }
            } else {
                mAccountText.setText(mCollection.getAccountName());
            }
        }
    }

    /**
     * Builds the account picker choices: the local account first, then, for task lists only, each
     * Google account from the tasks provider in name order. Calendars get only the local entry,
     * and for birthday types that entry has no name.
     */
    private List<Account> loadAccounts(boolean tasks, boolean calendar) {

        // local account is necessarily included
        List<Account> accounts = new ArrayList<>();
        Account account = new Account();
        account.setId("local_account");
        if (tasks) {
            account.setName(mActivity.getString(R.string.local_tasklist));
        } else if (calendar) {
            account.setName(mActivity.getString(R.string.local_calendar));
        }
        account.setType("LOCAL");
        accounts.add(account);

        if (tasks) {
            String selection = "account_type = 'com.google'";

            Cursor cursor = mActivity.getContentResolver().query(TasksContract.Accounts.CONTENT_URI,
                    null, selection, null, "account_name ASC");

            if (cursor != null) {

                // Rewinds before iterating so every row is read; the cursor is closed after the
                // loop.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    account = new Account().fromCursor(cursor);
                    accounts.add(account);
                }
                cursor.close();
            }
        }

        return accounts;
    }

    private void delete() {
        // Ends the host with RESULT_OK and a delete action carrying the collection JSON, plus
        // flags for whether it is a calendar and whether it is a Google calendar.
        Intent i = new Intent("action_delete_calendar");
        i.putExtra("extra_collection", Util.getGson().toJson(mCollection, BaseCollection.class));
        i.putExtra("extra_type_calendar", mCollection instanceof CalendarModel);
        i.putExtra("extra_type_google_calendar", (mCollection instanceof CalendarModel) && mCollection.getAccountType().equals("com.google"));
        mActivity.finish(Activity.RESULT_OK, i);
    }

    @Override
    public void callFinish() {
        // Cancel returns RESULT_CANCELED with no data.
        mActivity.finish(Activity.RESULT_CANCELED, null);
    }

    private void finish(boolean save) {
        if (!save) {
            callFinish();
            return;
        }
        // The name and, for calendars, the notification flag are copied from the views only now,
        // on save.
        mCollection.setName(mNameEdit.getText().toString());
        if (mCollection instanceof CalendarModel) {
            boolean check = notificationIsChecked();
            ((CalendarModel) mCollection).setShowNotifications(check);
        }

        // save everything except new google calendars
        if (!(mCollection instanceof CalendarModel) || (mCollection.getId() != null || !mCollection.getAccountType().equals("com.google"))) {
            // Example: a new calendar of type com.google skips this block and is only returned in
            // the result intent, while a new local calendar, any task list or any existing
            // calendar is saved here.
            mCollection.save(mActivity);
            if (mStartedFromMenu) {
                String msg = null;
                // Calendars always get the local calendar message, task lists choose by account
                // type, and birthday types get no toast.
                if (mCollection instanceof CalendarModel) {
                    msg = getString(R.string.local_calendar_added);
                } else if (mCollection instanceof Tasklist) {
                    if (mCollection.getAccountType().equals("LOCAL")) {
                        msg = getString(R.string.local_task_list_added);
                    } else {
                        msg = getString(R.string.google_task_list_added);
                    }
                }
                if (msg != null) {
                    Toast.makeText(mActivity, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The save action is sent on every saving path, including the unsaved new Google calendar,
        // so the caller always receives the final collection JSON.
        Intent i = new Intent("action_save_calendar");
        i.putExtra("extra_type_calendar", mCollection instanceof CalendarModel);
        i.putExtra("extra_type_task", mCollection instanceof Tasklist);
        i.putExtra("extra_collection", Util.getGson().toJson(mCollection, BaseCollection.class));
        mActivity.finish(Activity.RESULT_OK, i);
    }
}
