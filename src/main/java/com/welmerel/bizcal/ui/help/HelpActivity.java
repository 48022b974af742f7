/*
 * Hosts the help screens in a single fragment container. The launch intent carries a navigation
 * position, and onCreate styles the toolbar and adds the start fragment with that position only
 * once. Back navigation pops the fragment back stack before it closes the activity with a fade.
 */
package com.welmerel.bizcal.ui.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.welmerel.bizcal.data.settings.Settings;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.util.ThemeUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class HelpActivity extends BaseActivity {

    public static Intent getLaunchIntent(Context context, int navPos) {
        Intent intent = new Intent(context, HelpActivity.class);
        // onCreate reads this extra back and uses -2 when it is absent.
        intent.putExtra("nav_pos", navPos);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        getWindow().setBackgroundDrawable(null);

        int navPos = getIntent().getIntExtra("nav_pos", -2);

        mToolbar.setTitle(R.string.help);

        int actionbarContentColor = ThemeUtil.getActionbarContentColor(this, Settings.Themecolor.getTheme(this));
        mToolbar.setOverflowIcon(Util.colorizeDrawable(mToolbar.getOverflowIcon(), actionbarContentColor));


        final FragmentManager fm = getSupportFragmentManager();

        // After recreation the FragmentManager has already restored the tagged fragment, so it is
        // added only when none is found. Without the check a second copy would be stacked in the
        // container.
        Fragment fragment = fm.findFragmentByTag("help_fragment_start");
        if (fragment == null) {
            final FragmentTransaction ft = fm.beginTransaction();
            fragment = HelpFragmentStart.newInstance(navPos);
            ft.add(R.id.help_fragment_container, fragment, "help_fragment_start");
            ft.commit();
        }

        ThemeUtil.updateStatusBarIconColor(this, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back key, including popping fragments.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Nested help fragments are left one at a time. Only with an empty back stack does the
        // activity finish, using a fade instead of the default transition.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    }

}
