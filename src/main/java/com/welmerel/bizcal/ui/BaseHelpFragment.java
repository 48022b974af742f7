/*
 * Base for help screens inside a HelpActivity: it adds a help options menu that opens the
 * changelog, the tour, open-source licenses or the app's store page, and offers showSendFeedback,
 * which gathers app and device details into a prefilled support mail. The store entry is hidden
 * when StoreUtil reports that it should not show. To build the feedback text, loadAccountTypes
 * reads calendar account types from the calendar provider.
 */
package com.welmerel.bizcal.ui;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.ui.help.HelpActivity;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.List;

public class BaseHelpFragment extends BaseAnalyticsFragment {

    protected HelpActivity mHelpActivity;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHelpActivity = (HelpActivity) getActivity();

        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.activity_help, menu);

        // The menu is inflated first so that the store item exists and can be hidden.
        if (!StoreUtil.showViewInStoreMenuItem()) {
            menu.findItem(R.id.help_store).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for the four help items handled here; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.help_changelog:

                Util.showChangelog(this, mHelpActivity);

                return true;

            case R.id.help_tour:

                Util.showTour(this, mHelpActivity);

                return true;

            case R.id.help_licenses:

                Util.showOpenSourceLicenses(mHelpActivity);

                return true;

            case R.id.help_store:

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("http://play.google.com/store/apps/details?id=com.welmerel.bizcal"));

                startActivity(intent);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Opens a mail chooser with app and device details prefilled for support
    public void showSendFeedback() {
        // getRealMetrics gives the full display size, including system bar areas; the px and dp
        // figures below both come from it.
        Display display = mHelpActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getRealMetrics(dm);

        StringBuilder accountTypes = new StringBuilder();
        List<String> accountTypesList = loadAccountTypes();
        // Each type is followed by a comma and a space in the report.
        for (String type : accountTypesList) {
            accountTypes.append(type).append(", ");
        }

        // Stays at this default when no home activity resolves; otherwise it becomes the launcher
        // label with its package in parentheses, or the package alone if the label is empty.
        String homeScreen = "not found";
        PackageManager packageManager = mHelpActivity.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if(resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
            CharSequence appLabel = resolveInfo.activityInfo.loadLabel(packageManager);
            homeScreen = TextUtils.isEmpty(appLabel) ? resolveInfo.activityInfo.packageName : appLabel + " (" + resolveInfo.activityInfo.packageName + ")";
        }


        // This value drives the Pro version line: 15, 7 and 0 map to fixed names, and any other
        // value lists each package whose feature check (4, 2 or 1) passes, so the text is empty if
        // none passes. The raw value is added afterwards in parentheses.
        int feature = ProUtil.getCurrentFeatureSet(mHelpActivity, mHelpActivity, null, false);
        String proVersion = "";

        if (feature == 15) {

            proVersion = "Subscription";
        } else if (feature == 7) {

            proVersion = "Pro";
        } else if (feature == 0) {

            proVersion = "Free";
        } else {
            if (ProUtil.isFeatureEnabled(mHelpActivity, mHelpActivity, 4)) {

                proVersion = proVersion + "Manipulation package ";
            }

            if (ProUtil.isFeatureEnabled(mHelpActivity, mHelpActivity, 2)) {

                proVersion = proVersion + "Tasks package ";
            }

            if (ProUtil.isFeatureEnabled(mHelpActivity, mHelpActivity, 1)) {

                proVersion = proVersion + "Theme/widget package ";
            }
        }

        // Pixels are divided by density and truncated; for example, 1920 px at density 3.0 gives
        // 640 dp, and 1000 px at 2.625 gives 380.
        int heightDp = (int) (dm.heightPixels / dm.density);
        int widthDp = (int) (dm.widthPixels / dm.density);
        // A non-empty variant is appended to the build type after a hyphen.
        String variant = "huawei";
        // Leading blank lines leave room for the user's own message above the collected details.
        String infoText = "\n\n\n\n\n" + getString(R.string.gdpr_send_feedback_mail_text) + "\n\n App information" +
                "\nApp Version: " + "2.34.2" +
                " (" + 234203 + ")" +
                "\nDatabase Version: " + 234203 +
                "\nApp Variant: " + "release" + (TextUtils.isEmpty(variant) ? "" : "-" + variant) +
                "\nInstall Id: " + SettingsHelper.Setup.getUserId(mHelpActivity) +
                "\nPro version: " + proVersion + " (" + feature + ")" +
                "\n\nDevice information" +
                "\nAndroid Version: " + Build.VERSION.RELEASE +
                "\nAPI Level: " + Build.VERSION.SDK_INT +
                "\nModel: " + Build.MANUFACTURER + " " + Build.MODEL +
                "\nResolution px: " + dm.heightPixels + " x " + dm.widthPixels +
                "\nResolution dp: " + heightDp + " x " + widthDp +
                "\nDensity Factor: " + dm.density +
                "\nAutomatic Sync Enabled: " + ContentResolver.getMasterSyncAutomatically() +
                "\nAccount Types: " + accountTypes.toString() +
                "\nLauncher: " + homeScreen;

        // ACTION_SENDTO with a mailto URI limits handlers to mail apps, and the chooser asks the
        // user to pick one.
        Intent mailto = new Intent(
                Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@mail.example", null));
        mailto.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mailto.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.business_calendar_support));
        mailto.putExtra(Intent.EXTRA_TEXT, infoText);

        startActivity(Intent.createChooser(mailto, getString(R.string.feedback)));
    }

    /**
     * Suppresses lint's missing-permission warning for the calendar provider query.
     */
    @SuppressLint("MissingPermission")
    private List<String> loadAccountTypes() {
        Cursor cursor = mHelpActivity.getContentResolver().query(
                CalendarContract.Calendars.CONTENT_URI, null, null, null, "account_type ASC");
        List<String> calendarsToReturn = new ArrayList<>();

        // Positions the cursor before the first row so that the loop's first moveToNext reads row
        // 0.
        cursor.moveToPosition(-1);
        int indexType = cursor.getColumnIndex(CalendarContract.Calendars.ACCOUNT_TYPE);
        while (cursor.moveToNext()) {

            if (!calendarsToReturn.contains(cursor.getString(indexType))) {

                calendarsToReturn.add(cursor.getString(indexType));
            }
        }
        cursor.close();

        return calendarsToReturn;
    }
}
