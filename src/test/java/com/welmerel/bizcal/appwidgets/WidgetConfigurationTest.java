/*
 * Drives the widget configuration activity as a home screen and user would, then checks what the
 * widget and its stored preferences show. Each test opens the activity with a widget id from
 * WidgetHost, works its type spinner, preference pages, menu items and import dialog, and calls
 * WidgetHost.idle after each step so posted work finishes before anything is read. The event added
 * in setUp is what the list must show. Export and import share the BusinessCalendar2 folder on
 * emulated external storage, so storage permissions and the mounted state are set first in those
 * tests.
 */
package com.welmerel.bizcal.appwidgets;

import android.Manifest;
import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.preference.Preference;
import android.util.Base64;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.appwidgets.configuration.WidgetPreferencePagerAdapter;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderAgenda;
import com.welmerel.bizcal.appwidgets.provider.WidgetProviderDayPro;
import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.dftsoft.fopz.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The configuration the home screen opens for a widget: the type, theme and settings chosen
 * there are what the widget then shows, and its settings go to a file that another widget's
 * configuration imports.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetConfigurationTest {

    private WidgetHost mHost;

    @Before
    public void setUp() {
        mHost = new WidgetHost();
        // Every test starts with this event, which the first test looks for among the list's
        // texts.
        mHost.event("Dentist", 0, 0xFFD81B60);
    }

    @Test
    public void chosenTypeThemeAndSettingAreWhatTheWidgetShows() {
        // The spinner position is the enum ordinal, which assumes the spinner lists the types in
        // WidgetType order up to DAY.
        int widget = mHost.create(WidgetProviderAgenda.class);
        WidgetConfigureActivity activity = configure(widget);

        // the day widget in the type spinner of the toolbar
        ((Spinner) activity.findViewById(R.id.appwidget_config_spinner)).setSelection(WidgetType.DAY.ordinal());
        // Settings are changed through the pages by calling their methods directly, because the
        // pages are fragments held by the view pager.
        WidgetHost.idle();
        // the theme dialog answers the colours page with the fourth theme
        page(activity, 1).onActivityResult(1234, Activity.RESULT_OK, new Intent().putExtra("selected_position", 3));
        // hide the date
        showPage(activity, 2);
        // A ViewPager builds only the pages next to the current one, so page 1 exists from the
        // start, while page 2 is built only after showPage moves to it.
        tap(page(activity, 2).findPreference("appwidget_date_show"));
        shadowOf(activity).clickMenuItem(R.id.appwidget_config_menu_save);
        WidgetHost.idle();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        View view = mHost.view(widget);
        // The weekday view exists only in the day layout, so finding it shows the type chosen in
        // the spinner was saved.
        assertNotNull(view.findViewById(R.id.appwidget_layout_day_weekday));
        assertEquals(WidgetThemeColors.APPWIDGET_THEMES[3][WidgetThemeColors.LIST_BACKGROUND],
                ((ColorDrawable) view.findViewById(R.id.appwidget_layout_list).getBackground()).getColor());
        assertEquals(View.GONE, view.findViewById(R.id.appwidget_layout_configure_frame).getVisibility());
        // The date hidden on page 2 shows as the configure frame being gone; the event from setUp
        // still appears among the list's texts.
        assertTrue(mHost.listTexts(widget).contains("Dentist"));
    }

    @Test
    public void dayProWidgetKeepsItsTypeAndTheSpinnerNamesNoOther() {
        // The day pro type is not among the spinner's entries, so whatever entry the spinner shows
        // must match none of the other types' names.
        int widget = mHost.create(WidgetProviderDayPro.class);
        WidgetConfigureActivity activity = configure(widget);

        // the spinner does not list the pro-only type; it must not name another one instead
        View shown = ((Spinner) activity.findViewById(R.id.appwidget_config_spinner)).getSelectedView();
        String name = ((TextView) shown.findViewById(R.id.appwidget_spinner_item_text)).getText().toString();
        for (WidgetType type : WidgetType.values()) {
            if (type != WidgetType.DAYPRO) {
                assertNotEquals(activity.getString(type.getStringResourceId()), name);
            }
        }
        shadowOf(activity).clickMenuItem(R.id.appwidget_config_menu_save);
        WidgetHost.idle();
        // Saving with that spinner in place must keep DAYPRO as the type stored for the widget.
        assertEquals(WidgetType.DAYPRO, SettingsHelper.Widget.getWidgetPreferences(mHost.context, widget).getWidgetType());
    }

    @Test
    public void exportedSettingsImportIntoAnotherWidget() throws Exception {
        shadowOf(mHost.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        WidgetProperties properties = new WidgetProperties(WidgetType.AGENDA);
        properties.setTheme(3);
        properties.setListShowLocation(false);
        // The first widget is placed with theme 3 and locations hidden, which are the values the
        // second widget must read back after the import.
        int first = mHost.place(WidgetProviderAgenda.class, properties);

        shadowOf(configure(first)).clickMenuItem(R.id.appwidget_config_menu_export);
        File[] files = new File(Environment.getExternalStorageDirectory(), "BusinessCalendar2").listFiles();
        // Exactly one settings file in the folder shows that the export wrote one file.
        assertEquals(1, files.length);

        int second = mHost.create(WidgetProviderAgenda.class);
        WidgetConfigureActivity activity = configure(second);
        shadowOf(activity).clickMenuItem(R.id.appwidget_config_menu_import);
        ShadowActivity.IntentForResult dialogIntent = shadowOf(activity).getNextStartedActivityForResult();
        // The import menu starts the dialog for a result, so the dialog is built from the captured
        // intent and its result is passed back to the configuration by hand.
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent.intent).setup().get();
        // the dialog searches the storage for settings files; the user picks the one it lists
        ListView found = (ListView) dialog.findViewById(R.id.settings_file_lv);
        // The search fills the list asynchronously; the loop waits at most 200 rounds of 10 ms
        // plus an idle each, and if the list is still empty after that, getView(0) below fails the
        // test.
        for (int i = 0; i < 200 && found.getAdapter().getCount() == 0; i++) {
            Thread.sleep(10);
            WidgetHost.idle();
        }
        found.performItemClick(found.getAdapter().getView(0, null, found), 0, 0);
        dialog.findViewById(R.id.dialog_positive_button).performClick();
        shadowOf(activity).receiveResult(dialogIntent.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        shadowOf(activity).clickMenuItem(R.id.appwidget_config_menu_save);
        WidgetHost.idle();

        // The values are read from the stored preferences of the second widget, not from the file,
        // so they prove the import and the save both happened.
        WidgetProperties imported = SettingsHelper.Widget.getWidgetPreferences(mHost.context, second);
        assertEquals(3, imported.getTheme());
        assertEquals(false, imported.isListShowLocation());
        // The configure frame's background takes theme 3's BACKGROUND colour, while the first test
        // checks the list background instead.
        assertEquals(WidgetThemeColors.APPWIDGET_THEMES[3][WidgetThemeColors.BACKGROUND],
                ((ColorDrawable) mHost.view(second).findViewById(R.id.appwidget_layout_configure_frame).getBackground()).getColor());
    }

    @Test
    public void importListSkipsASettingsFileItCannotRead() throws Exception {
        shadowOf(mHost.context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        int first = mHost.place(WidgetProviderAgenda.class, new WidgetProperties(WidgetType.AGENDA));
        shadowOf(configure(first)).clickMenuItem(R.id.appwidget_config_menu_export);
        // a settings file whose content is no widget settings
        File folder = new File(Environment.getExternalStorageDirectory(), "BusinessCalendar2");
        // The content is Base64 text that decodes to plain words, not widget settings.
        try (FileOutputStream out = new FileOutputStream(new File(folder, "broken.bcw"))) {
            out.write(Base64.encode("no settings".getBytes(), Base64.NO_WRAP));
        }

        int second = mHost.create(WidgetProviderAgenda.class);
        WidgetConfigureActivity activity = configure(second);
        shadowOf(activity).clickMenuItem(R.id.appwidget_config_menu_import);
        Intent dialogIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        DialogActivity dialog = Robolectric.buildActivity(DialogActivity.class, dialogIntent).setup().get();
        // the search is done when its progress bar goes
        View progress = dialog.findViewById(R.id.import_settings_progress_bar);
        // The list is read only once the progress bar is gone, because it can still grow while the
        // search runs.
        for (int i = 0; i < 200 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            WidgetHost.idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
        // Both files lie in the folder, but only the exported one is listed, so the unreadable
        // file was skipped without breaking the search.
        assertEquals(1, ((ListView) dialog.findViewById(R.id.settings_file_lv)).getAdapter().getCount());
    }

    private WidgetConfigureActivity configure(int widget) {
        // Only the action and the widget id extra are set, as the home screen sends them; no
        // component is needed because the activity class is given to buildActivity.
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget);
        // setup() runs the activity through create, start and resume, and idle then lets the work
        // it posted finish.
        WidgetConfigureActivity activity = Robolectric.buildActivity(WidgetConfigureActivity.class, intent).setup().get();
        WidgetHost.idle();
        return activity;
    }

    private static ViewPager pager(WidgetConfigureActivity activity) {
        return (ViewPager) activity.findViewById(R.id.appwidget_config_viewpager);
    }

    private static void showPage(WidgetConfigureActivity activity, int page) {
        // Passing false switches pages without a smooth scroll, so the new page is current and
        // built at once.
        pager(activity).setCurrentItem(page, false);
        WidgetHost.idle();
    }

    private static com.welmerel.bizcal.appwidgets.configuration.settings.WidgetPreferenceFragment page(WidgetConfigureActivity activity, int page) {
        // The adapter keeps the fragment of each page, and only pages the pager has built can be
        // returned this way.
        return ((WidgetPreferencePagerAdapter) pager(activity).getAdapter()).getCurrentPreferenceFragment(page);
    }

    /** A tap on a preference row. */
    private static void tap(Preference preference) {
        // Preference.onClick is protected, so it is called by reflection, just as a tap on the row
        // calls it.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        WidgetHost.idle();
    }
}
