/*
 * Shared base for the app's activities. onCreate reads the theme, emoticon and crash-report
 * settings and the layout direction, then applies the chosen theme and locale before
 * super.onCreate. setContentView then sets up the layout's toolbar through setupToolbar, and
 * setToolbarColor can recolor it later. On each onResume, restartIfNeeded reads the same settings
 * again and recreates the activity through doRestart when any of them differs from the values
 * taken in onCreate. Permission results go to whichever of the four public permission group
 * handlers a subclass has assigned.
 */
package com.welmerel.bizcal.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;

import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.misc.DrawerIconDrawable;
import com.welmerel.bizcal.permissions.CalendarPermissionGroupHandler;
import com.welmerel.bizcal.permissions.ContactsPermissionGroupHandler;
import com.welmerel.bizcal.permissions.LocationPermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.StoragePermissionGroupHandler;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.ui.settings.SettingsFragment;
import com.welmerel.bizcal.ui.settings.ThemeColorPreferences;
import com.welmerel.bizcal.ui.settings.UiPreferences;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.Arrays;
import java.util.Locale;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Request code whose results onActivityResult keeps from the superclass instead of forwarding
     * them.
     */
    private static final int REQUEST_CODE_DEBUG_ACTIVITY = 42112;
    /**
     * Language choices indexed by the stored language setting minus one, so setting 1 is "de" and
     * 25 is "fa". Entries with an "-r" region part cannot be passed as they are to the
     * single-argument Locale constructor, so setAppLanguage maps them to explicit locales.
     */
    private static final String[] LANGUAGES = {"de", "en", "es", "fr", "it", "pl", "ru", "ko", "ja", "cs",
        "zh-rCN", "nl", "pt-rBR", "tr", "zh-rTW", "da", "sk", "el-rGR", "ar", "he", "hu", "uk", "sv", "id", "fa"};

    /**
     * Set by setupToolbar from the layout's R.id.toolbar view and null when the layout has no such
     * view, so setToolbarColor needs a layout that has one.
     */
    protected Toolbar mToolbar;
    /**
     * Last background passed to setToolbarColor, where 0 means the theme's action bar color is in
     * use.
     */
    protected int mToolbarBackgroundColor;

    /**
     * Handlers that a subclass assigns before it requests permissions; onRequestPermissionsResult
     * forwards only to the ones that are non-null.
     */
    public CalendarPermissionGroupHandler mCalendarPermissionGroupHandler;
    public StoragePermissionGroupHandler mStoragePermissionGroupHandler;
    public ContactsPermissionGroupHandler mContactsPermissionGroupHandler;
    public LocationPermissionGroupHandler mLocationPermissionGroupHandler;
    public boolean mScreenshotMode;

    /**
     * Settings taken in onCreate; restartIfNeeded compares fresh values against these to decide
     * whether to recreate the activity.
     */
    private int mThemeId;
    private boolean mEmoticonsEnabled;
    private boolean mEmoticonsMonth;
    private boolean mRightToLeftLayout;
    private boolean mFirebaseEnabled;
    private boolean mCrashlyticsEnabled;

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mThemeId = Settings.Themecolor.getTheme(this);
        mEmoticonsEnabled = Settings.UiEmoticons.getEmoticonsEnabled(this);
        mEmoticonsMonth = Settings.UiEmoticons.getEmoticonsMonth(this);
        mFirebaseEnabled = Settings.Privacy.getAnalyticsOptIn(this);
        mCrashlyticsEnabled = Settings.Privacy.getCrashlyticsOptIn(this);

        // Dialog activities while theme 1 is selected, and widget configuration screens, keep the
        // theme declared for them instead.
        if (checkChangeTheme(this)) {
            // theme has to be applied before super.onCreate()
            setTheme(ThemeColorPreferences.getSelectedTheme(mThemeId));
        }

        // The locale is applied before super.onCreate so that resources loaded while the activity
        // is created already use the chosen language, and before the layout direction is noted.
        setAppLanguage(this);
        // Read after setAppLanguage because the locale sets the configuration's layout direction;
        // choosing "ar", for example, gives RTL.
        mRightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            mScreenshotMode = false;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mScreenshotMode", mScreenshotMode);
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // setupToolbar must run after the layout is inflated because it looks up the toolbar view,
        // and both overloads call it so subclasses get a configured toolbar just by calling
        // setContentView.
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for the debug request code stop here, and every other result reaches the
        // superclass, which passes it on to fragments.
        if (requestCode != REQUEST_CODE_DEBUG_ACTIVITY) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Applies the saved language to the default locale and to the context's resource
     * configuration, and setting 0 leaves both untouched. For example, setting 11 picks
     * LANGUAGES[10], "zh-rCN", which becomes Locale.SIMPLIFIED_CHINESE, while setting 2 picks "en"
     * and becomes new Locale("en").
     */
    public static void setAppLanguage(Context context) {
        if (context == null) {
            return;
        }
        int languageCode = Settings.LanguageAndHandling.getLanguage(context);
        if (languageCode != 0) {
            Locale myLocale;
            if ("zh-rCN".equals(LANGUAGES[languageCode - 1])) {
                myLocale = Locale.SIMPLIFIED_CHINESE;
            } else if ("zh-rTW".equals(LANGUAGES[languageCode - 1])) {
                myLocale = Locale.TRADITIONAL_CHINESE;
            } else if ("pt-rBR".equals(LANGUAGES[languageCode - 1])) {
                myLocale = new Locale("pt", "BR");
            } else if ("el-rGR".equals(LANGUAGES[languageCode - 1])) {
                myLocale = new Locale("el", "GR");
            } else {
                myLocale = new Locale(LANGUAGES[languageCode - 1]);
            }

            // The JVM default is set as well, so locale-sensitive formatting outside resources
            // follows the chosen language.
            Locale.setDefault(myLocale);

            final Resources res = context.getResources();
            final Configuration conf = res.getConfiguration();
            conf.locale = myLocale;
            // Layout direction follows the locale, so RTL languages such as "ar", "he" and "fa"
            // flip the layout, which onCreate and restartIfNeeded then detect.
            conf.setLayoutDirection(myLocale);

            res.updateConfiguration(conf, res.getDisplayMetrics());
        }
    }

    /**
     * Finds the toolbar, installs it as the support action bar with an empty title, and gives it a
     * navigation icon tinted with the theme's action bar content color. MainActivity gets a drawer
     * icon, which is also stored in its mDrawerIconDrawable field. Every other activity gets a
     * back arrow, the theme's action bar background and, on Lollipop and later, the theme's status
     * bar color.
     */
    public void setupToolbar() {
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        int theme = Settings.Themecolor.getTheme(this);
        int actionbarContentColor = ThemeUtil.getActionbarContentColor(this, theme);
        if (mToolbar != null) {
            // as title used if using with only toolbar (not collapsingToolbar, for example)
            mToolbar.setTitleTextColor(actionbarContentColor);
            setSupportActionBar(mToolbar);

            if (getSupportActionBar() != null) {
                // Cleared so the action bar does not show the activity's default title.
                getSupportActionBar().setTitle("");
            }

            boolean isMainActivity = (this instanceof MainActivity);
            if (isMainActivity) {
                DrawerIconDrawable drawable = new DrawerIconDrawable(getResources());
                drawable.setParameter(isMainActivity ? 0 : 1);
                ((MainActivity) this).mDrawerIconDrawable = drawable;
                mToolbar.setNavigationIcon(Util.colorizeDrawable(drawable, actionbarContentColor));
                mToolbar.setNavigationContentDescription(R.string.open_navigation_drawer);
            } else {
                Drawable navigationIcon = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back_24dp);
                // Auto-mirroring makes the back arrow point the other way in RTL layouts.
                if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    if (navigationIcon != null) {
                        navigationIcon.setAutoMirrored(true);
                    }
                }
                mToolbar.setNavigationIcon(Util.colorizeDrawable(navigationIcon, actionbarContentColor));
                mToolbar.setBackground(new ColorDrawable(ThemeUtil.getActionbarColor(this, theme)));
                mToolbar.setNavigationContentDescription(R.string.go_back);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getWindow().setStatusBarColor(ThemeUtil.getStatusbarColor(this, theme));
                }
            }
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    /**
     * Recolors the toolbar and status bar. A backgroundColor of 0 restores the theme colors.
     * Otherwise the toolbar uses that color, the status bar a darker shade of it, and the icons
     * use contentColor, or white when contentColor is 0. Icons are tinted from the toolbar's
     * current drawables, so setupToolbar must already have run with a toolbar present.
     */
    public void setToolbarColor(int backgroundColor, int contentColor) {
        int theme = Settings.Themecolor.getTheme(this);
        int actionbarContentColor = ThemeUtil.getActionbarContentColor(this, theme);
        mToolbarBackgroundColor = backgroundColor;

        if (mToolbarBackgroundColor == 0) {
            // as title used if using with only toolbar (not collapsingToolbar, for example)
            mToolbar.setTitleTextColor(actionbarContentColor);
            mToolbar.setNavigationIcon(Util.colorizeDrawable(mToolbar.getNavigationIcon(), actionbarContentColor));
            mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), actionbarContentColor));
            mToolbar.setBackground(new ColorDrawable(ThemeUtil.getActionbarColor(this, theme)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ThemeUtil.getStatusbarColor(this, theme));
                // Passes the status bar color so the icon shade can be chosen to match that
                // background.
                ThemeUtil.updateStatusBarIconColor(this, ThemeUtil.getStatusbarColor(this, theme));
            }
        } else {
            mToolbar.setBackground(new ColorDrawable(mToolbarBackgroundColor));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setStatusBarColor(ThemeUtil.getDarkerLighterColor(mToolbarBackgroundColor, true));
                ThemeUtil.updateStatusBarIconColor(this, mToolbarBackgroundColor);
            }
            if (contentColor == 0) {
                mToolbar.setNavigationIcon(Util.colorizeDrawable(mToolbar.getNavigationIcon(), Color.WHITE));
                mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), Color.WHITE));
            } else {
                mToolbar.setNavigationIcon(Util.colorizeDrawable(mToolbar.getNavigationIcon(), contentColor));
                mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), contentColor));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume so that changes made on another screen, such as settings, take
        // effect on returning here.
        restartIfNeeded();
    }

    /**
     * Reads the settings taken in onCreate again and restarts for each one that changed, and each
     * restart names the settings page to open first. Emoticon changes are ignored while inside
     * SettingsActivity.
     */
    protected void restartIfNeeded() {
        int theme = Settings.Themecolor.getTheme(this);
        boolean emoticonsEnabled = Settings.UiEmoticons.getEmoticonsEnabled(this);
        boolean emoticonsMonth = Settings.UiEmoticons.getEmoticonsMonth(this);

        boolean rightToLeftLayout = getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;

        Settings.Privacy.getAnalyticsOptIn(this);
        boolean crashlyticsEnabled = Settings.Privacy.getCrashlyticsOptIn(this);


        // A theme change reopens on the theme colors page.
        if (theme != mThemeId) {
            doRestart(ThemeColorPreferences.class.getName(), getString(R.string.pref_theme_colors));
        }

        if ((emoticonsEnabled != mEmoticonsEnabled || emoticonsMonth != mEmoticonsMonth)
            && !(this instanceof SettingsActivity)) {
            doRestart(UiPreferences.class.getName(), getString(R.string.pref_ui));
        }

        if (rightToLeftLayout != mRightToLeftLayout) {
            doRestart(SettingsFragment.class.getName(), getString(R.string.settings));
        }

        if (crashlyticsEnabled != mCrashlyticsEnabled) {
            doRestart(SettingsFragment.class.getName(), getString(R.string.settings));
        }
    }

    /**
     * Returns false for a DialogActivity while theme 1 is selected and for
     * WidgetConfigureActivity, so those keep their own theme, and true for any other context.
     */
    public static boolean checkChangeTheme(Context context) {
        return !(context instanceof DialogActivity
            && Settings.Themecolor.getTheme(context) == 1)
            && !(context instanceof WidgetConfigureActivity);
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Routes results by exact array equality, so the permissions must match a PermissionGroup
     * array in the same order. Results for other permission sets, or for groups with no assigned
     * handler, are dropped.
     */
    @TargetApi(23)
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (Arrays.equals(permissions, PermissionGroup.CALENDAR)) {
            if (mCalendarPermissionGroupHandler != null) {
                mCalendarPermissionGroupHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (Arrays.equals(permissions, PermissionGroup.CONTACTS)) {
            if (mContactsPermissionGroupHandler != null) {
                mContactsPermissionGroupHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (Arrays.equals(permissions, PermissionGroup.LOCATION)) {
            if (mLocationPermissionGroupHandler != null) {
                mLocationPermissionGroupHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        } else if (Arrays.equals(permissions, PermissionGroup.STORAGE)) {
            if (mStoragePermissionGroupHandler != null) {
                mStoragePermissionGroupHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    /**
     * Starts a new instance of the same activity class with the fragment class name and title as
     * extras, then finishes this one, so the new instance is built with the current theme, locale
     * and settings.
     */
    private void doRestart(String fragment, String title) {
        Intent intent = new Intent(this, getClass());
        intent.putExtra("initialFragment", fragment);
        intent.putExtra("initialTitle", title);
        startActivity(intent);
        finish();
    }

}
