/*
 * Hosts the settings screens in one of two layouts: a single content pane, or a header list beside
 * a content pane when the layout has a headers container. Each screen is a BasePreferenceFragment
 * created by class name in changeToFragment. That method pushes the outgoing screen's class name
 * and toolbar title onto two parallel lists, and onBackPressed pops them, so the lists act as a
 * hand-made back stack in place of the fragment manager's own. The lists and the title are saved
 * in onSaveInstanceState and read back in onCreate. Dialog settings are opened through
 * callStartActivityForResult, which targets the fragment in the content pane.
 */
package com.welmerel.bizcal.ui.settings;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.ui.BasePreferenceFragment;
import com.welmerel.bizcal.ui.GoProActivity;
import com.welmerel.bizcal.ui.dialogs.DialogActivity;
import com.welmerel.bizcal.ui.dialogs.GoProDialogFragment;
import com.welmerel.bizcal.util.ThemeUtil;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity implements PreferenceFragment.OnPreferenceStartFragmentCallback {

    /**
     * Fragment currently shown in the content pane; dialogs opened from callStartActivityForResult
     * deliver their results to it.
     */
    private BasePreferenceFragment mFragment;

    /**
     * Parallel stacks: entry i of the title list is the toolbar title restored together with the
     * class name at entry i. Their size decides in onBackPressed whether back leaves the activity.
     */
    private ArrayList<String> mBackStack, mTitleBackStack;

    /**
     * True when the inflated layout contains the headers container, so the header list and the
     * content are shown side by side.
     */
    private boolean mMultiPane;

    /**
     * Builds an intent that opens the given fragment class in the content pane with the given
     * title; onCreate falls back to the generic settings title when only the class is given.
     */
    public static Intent getIntent(Context c, String initialFragment, String initialTitle) {
        Intent intent = new Intent(c, SettingsActivity.class);
        intent.putExtra("initialFragment", initialFragment);
        intent.putExtra("initialTitle", initialTitle);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Without calendar permission the activity closes right away and none of the setup below
        // runs.
        if (!PermissionGroupHelper.hasCalendarPermission(this)) {
            finish();
        } else {
            getWindow().setBackgroundDrawable(null); // Disable default window background

            mMultiPane = findViewById(R.id.settings_headers) != null;

            // After a recreation the fragment manager has already restored the header fragment, so
            // one is added only when the container is empty.
            if (mMultiPane && getFragmentManager().findFragmentById(R.id.settings_headers) == null) {
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                SettingsFragment fragment = new SettingsFragment();
                ft.replace(R.id.settings_headers, fragment);
                ft.commitAllowingStateLoss();
            }

            // The initial content is chosen in this order: explicit extras, then the system's
            // notification-settings entry point (opens reminder settings), then the default for
            // the pane mode.
            if (savedInstanceState == null) {
                mBackStack = new ArrayList<>(3);
                mTitleBackStack = new ArrayList<>(3);
                String initialFragment = null, initialTitle = null;

                Intent intent = getIntent();
                if (intent.hasExtra("initialFragment")) {
                    initialFragment = intent.getStringExtra("initialFragment");
                    if (intent.hasExtra("initialTitle")) {
                        initialTitle = intent.getStringExtra("initialTitle");
                    } else {
                        initialTitle = getString(R.string.settings);
                    }

                } else if (intent.hasCategory(Notification.INTENT_CATEGORY_NOTIFICATION_PREFERENCES)) {
                    initialFragment = ReminderPreferences.class.getName();
                    initialTitle = getString(R.string.pref_reminder);
                } else {
                    if (mMultiPane) {
                        // go directly to a fragment
                        initialFragment = TimePreferences.class.getName();
                        initialTitle = getString(R.string.pref_times);
                    } else {
                        // show settings fragment first
                        initialFragment = SettingsFragment.class.getName();
                        initialTitle = getString(R.string.settings);
                    }
                }

                // A new, unattached SettingsFragment is passed only so changeToFragment records
                // SettingsFragment as the screen below the first one; this leaves two entries in
                // multi-pane mode and one in single-pane mode.
                changeToFragment(new SettingsFragment(), initialFragment, null, initialTitle);
            } else {
                mToolbar.setTitle(savedInstanceState.getString("title"));
                mBackStack = savedInstanceState.getStringArrayList("backstack");
                mTitleBackStack = savedInstanceState.getStringArrayList("titlebackstack");

                // A stack of size 1 comes from single-pane mode. When the restored layout is
                // multi-pane, for example after rotating to a wider layout, the content is reset
                // to time settings and the stacks rebuilt. The content fragment is looked up
                // afterwards because the field does not survive recreation.
                if (mMultiPane && mBackStack.size() == 1) {
                    // go directly to a fragment
                    String fragment = TimePreferences.class.getName();
                    String title = getString(R.string.pref_times);
                    changeToFragment(new SettingsFragment(), fragment, null, title);
                }

                //noinspection ConstantConditions
                mFragment = (BasePreferenceFragment) getFragmentManager().findFragmentById(R.id.settings_content);
            }
            ThemeUtil.updateNavigationBarColor(this);
            ThemeUtil.updateStatusBarIconColor(this, 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("title", mToolbar.getTitle().toString());
        outState.putStringArrayList("backstack", mBackStack);
        outState.putStringArrayList("titlebackstack", mTitleBackStack);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button behaves exactly like back, so it follows the same hand-made
        // stack.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void callStartActivityForResult(Preference preference, Class<? extends BaseDialogFragment> fragment, Bundle args) {
        // With no preference the request code stays -1; otherwise it is the preference's order
        // plus 10000, so order 3 gives 10003.
        int requestCode = -1;
        if (preference != null) {
            requestCode = preference.getOrder() + 10000;
        }
        if (fragment != null && fragment.getName() != null && fragment.getName().equals(GoProDialogFragment.class.getName())) {
            startActivityForResult(GoProActivity.getIntent(SettingsActivity.this, 7, "pro_package_full"), requestCode);
        } else {
            String dialogTag = (preference != null ? preference.getKey() : "");
            // Without a content fragment there is no target to receive the dialog result, so
            // nothing is opened.
            if (mFragment == null) {
                return;
            }
            DialogActivity.open(mFragment, requestCode, fragment, args, dialogTag);
        }
    }

    /**
     * Replaces the content pane with a new instance of className and sets the toolbar title. When
     * fragmentToRemove is given, its class and the current title are pushed first; back passes
     * null and pushes nothing. className must name a BasePreferenceFragment subclass, or the cast
     * below throws.
     */
    private void changeToFragment(PreferenceFragment fragmentToRemove, String className, Bundle args, String title) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // In multi-pane mode, leaving the header list starts a fresh history rooted at the
        // settings list, so switching headers does not pile up entries. The push below then adds
        // SettingsFragment a second time, giving size 2.
        if (fragmentToRemove instanceof SettingsFragment && mMultiPane) {
            mBackStack.clear();
            mTitleBackStack.clear();
            // Add settings fragment as current fragment
            mBackStack.add(SettingsFragment.class.getName());
            mTitleBackStack.add(getString(R.string.settings));
        }
        if (fragmentToRemove != null) {
            mBackStack.add(fragmentToRemove.getClass().getName());
            mTitleBackStack.add(mToolbar.getTitle().toString());
        }

        Fragment fragment = Fragment.instantiate(this, className, args);
        //noinspection ConstantConditions
        mFragment = (BasePreferenceFragment) fragment;
        ft.replace(R.id.settings_content, mFragment);
        // Allowing state loss keeps the commit from throwing when it runs after the state has been
        // saved.
        ft.commitAllowingStateLoss();
        mToolbar.setTitle(title);
    }

    @Override
    public void onBackPressed() {
        // Size 1, or size 2 in multi-pane mode, means only root entries remain, so back leaves the
        // activity. Otherwise the top entry is popped and shown with its saved title; single-pane
        // [SettingsFragment, TimePreferences] pops back to SettingsFragment.
        if (mBackStack.size() == 1) {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        } else if (mBackStack.size() == 2 && mMultiPane) {
            super.onBackPressed();
        }  else {
            changeToFragment(null, mBackStack.remove(mBackStack.size() -1), null, mTitleBackStack.remove(mTitleBackStack.size() -1));
            restartIfNeeded();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragment caller, Preference pref) {
        // Preferences that name a fragment open it in this activity's content pane; returning true
        // tells the framework the request was handled.
        changeToFragment(caller, pref.getFragment(), pref.getExtras(), pref.getTitle().toString());
        return true;
    }
}
