/*
 * Debug screen that toggles a screenshot mode, generates or deletes test items, and shows device
 * and launcher details. onCreate wires the buttons and the item-count field to this activity as
 * listener, then fills the device-info columns through logPhoneData. Long jobs run on a new thread
 * through launchProgressDialog, and HandlerClass turns progress codes into text appended to a
 * ContentProgressDialog. Back navigation returns the current screenshot-mode flag to the caller in
 * the result intent.
 */
package com.welmerel.bizcal.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.util.ItemGenerator;
import com.welmerel.bizcal.util.ScreenshotUtil;
import com.dftsoft.fopz.app.R;

import java.lang.ref.WeakReference;

public class DebugActivity extends BaseActivity implements TextWatcher, View.OnClickListener {

    /**
     * Extra key used both to read the incoming screenshot-mode flag and to return it in
     * setResultAndFinish.
     */
    private static final String SCREENSHOT_MODE_BUNDLE_KEY = "mScreenshotMode";

    private Button mBtnScreenshotMode;
    private Button mBtnContent;
    private Button mBtnEvents;
    private Button mBtnBirthdays;
    private Button mBtnDelete;

    /**
     * Last count parsed from the edit field by afterTextChanged; it keeps its previous value when
     * the text stops parsing.
     */
    private int mItemNumber;
    private EditText mEditItemNumber;

    /**
     * Replaced on each launchProgressDialog call; the background runnables dismiss whichever
     * dialog is current.
     */
    private ContentProgressDialog mProgressDialog;
    private HandlerClass mHandler;

    private TextView mTxtDeviceInfo;
    private TextView mTxtDeviceInfoText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        mTxtDeviceInfo = (TextView) findViewById(R.id.debug_device_info);
        mTxtDeviceInfoText = (TextView) findViewById(R.id.debug_device_info_text);
        mBtnScreenshotMode = (Button) findViewById(R.id.activity_debug_btn_screenshot);
        mBtnContent = (Button) findViewById(R.id.activity_debug_btn_content);
        mBtnEvents = (Button) findViewById(R.id.activity_debug_btn_items);
        mBtnBirthdays = (Button) findViewById(R.id.activity_debug_btn_birthdays);
        mEditItemNumber = (EditText) findViewById(R.id.activity_debug_edit_item_number);
        mBtnDelete = (Button) findViewById(R.id.activity_debug_btn_delete_items);

        mBtnScreenshotMode.setOnClickListener(this);
        mBtnContent.setOnClickListener(this);
        mBtnEvents.setOnClickListener(this);
        mBtnBirthdays.setOnClickListener(this);
        mBtnDelete.setOnClickListener(this);
        mEditItemNumber.addTextChangedListener(this);
        this.setTheme(0);

        // Only on a fresh start is the mode read from the launching intent and the toolbar
        // recolored; on recreation the mode field keeps whatever value it already holds.
        if (savedInstanceState == null) {
            mScreenshotMode = getIntent().getBooleanExtra(SCREENSHOT_MODE_BUNDLE_KEY, false);

            if (mScreenshotMode) {
                //noinspection AmbiguousMethodCall
                mToolbar.setBackgroundColor(Color.BLACK);
            } else {
                //noinspection AmbiguousMethodCall
                mToolbar.setBackgroundColor(getResources().getColor(R.color.actionbar_background));
            }
        }

        // The content button is usable only while screenshot mode is on, matching the guard in
        // onClick.
        mBtnContent.setEnabled(mScreenshotMode);
        mToolbar.setTitle("Debug features");

        logPhoneData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back navigation, including the toolbar home button, goes through setResultAndFinish so the
     * caller always receives the mode flag.
     */
    @Override
    public void onBackPressed() {
        setResultAndFinish();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Toggling recolors the toolbar, re-gates the content button and persists the new
                // flag through SettingsHelper.
                case R.id.activity_debug_btn_screenshot:
                    mScreenshotMode = !mScreenshotMode;

                    if (mScreenshotMode) {
                        //noinspection AmbiguousMethodCall
                        mToolbar.setBackgroundColor(Color.BLACK);
                    } else {
                        //noinspection AmbiguousMethodCall
                        mToolbar.setBackgroundColor(getResources().getColor(R.color.actionbar_background));
                    }

                    mBtnContent.setEnabled(mScreenshotMode);
                    SettingsHelper.Debug.setScreenshotMode(this, mScreenshotMode);
                    break;
                case R.id.activity_debug_btn_content:
                    // Checked again here, not just through the enabled state, so the preparation
                    // never starts outside screenshot mode.
                    if (mScreenshotMode) {
                        launchProgressDialog("Preparing content for Screenshots", new Runnable() {
                            @Override
                            public void run() {
                                ScreenshotUtil.prepareCollections(DebugActivity.this);
                                mProgressDialog.dismiss();
                            }
                        });
                    }
                    break;
                // Generation runs on the calling thread between the two toasts, with the button
                // disabled for that span.
                case R.id.activity_debug_btn_items:
                    mBtnEvents.setEnabled(false);
                    Toast.makeText(this, "Starting", Toast.LENGTH_SHORT).show();
                    ItemGenerator.generateEvents(this, mItemNumber);
                    Toast.makeText(this, "Done", Toast.LENGTH_LONG).show();
                    mBtnEvents.setEnabled(true);
                    break;
                case R.id.activity_debug_btn_birthdays:
                    mBtnBirthdays.setEnabled(false);
                    Toast.makeText(this, "Starting", Toast.LENGTH_SHORT).show();
                    ItemGenerator.generateBirthdays(this, mItemNumber);
                    Toast.makeText(this, "Done", Toast.LENGTH_LONG).show();
                    mBtnBirthdays.setEnabled(true);
                    break;
                // Deletion is not gated by screenshot mode and runs on a background thread behind
                // a spinner dialog.
                case R.id.activity_debug_btn_delete_items:
                    launchProgressDialog("Deleting items", new Runnable() {
                        @Override
                        public void run() {
                            ItemGenerator.deleteItems(DebugActivity.this);
                            mProgressDialog.dismiss();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Gates both generate buttons on the field holding a positive int, for example "25" enables
     * them with mItemNumber 25, while "0" or "-3" disable them.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (TextUtils.isEmpty(s)) {
            mBtnEvents.setEnabled(false);
            mBtnBirthdays.setEnabled(false);
        } else {
            try {
                mItemNumber = Integer.valueOf(s.toString());
            } catch (NumberFormatException e) {
                mBtnEvents.setEnabled(false);
                mBtnBirthdays.setEnabled(false);
                return;
            }
            mBtnEvents.setEnabled(mItemNumber > 0);
            mBtnBirthdays.setEnabled(mItemNumber > 0);
        }
    }

    /**
     * RESULT_OK is always set, with the flag under the same key the intent supplied.
     */
    private void setResultAndFinish() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(SCREENSHOT_MODE_BUNDLE_KEY, mScreenshotMode);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Shows a spinner whose message starts as "Starting...", which gives HandlerClass a non-null
     * base to append to.
     */
    private void launchProgressDialog(String title, Runnable screenshotModeRunnable) {
        mProgressDialog = new ContentProgressDialog(this);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage("Starting...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.show();

        // Built here on the calling thread, so messages it receives are handled on that thread's
        // looper.
        mHandler = new HandlerClass(this, mProgressDialog);

        // The runnable runs off the UI thread and is responsible for dismissing the dialog itself.
        Thread threadStartReceiving = new Thread(screenshotModeRunnable);
        threadStartReceiving.start();
    }

    /**
     * Turns progress codes from a message bundle into dialog text or toasts.
     */
    public static class HandlerClass extends Handler {
        private Context context;
        /**
         * Held weakly so a pending message does not keep a closed dialog alive; once it is
         * collected, messages are ignored.
         */
        private final WeakReference<ContentProgressDialog> mTarget;

        HandlerClass(Context context, ContentProgressDialog target) {
            this.context = context;
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ContentProgressDialog progressDialog = mTarget.get();

            // The code comes from an int in the message data; a message without that key reads as
            // 0 and falls to the default branch.
            if (progressDialog != null) {
                // Progress update codes sent while preparing screenshot content
                switch (msg.getData().getInt("preparing.screenshot.content.progress.dialog.update.KEY")) {
                    // Codes 2, 3 and 4 append to one line, so sent in order they build "Coloring
                    // collections: calendars, tasklists, birthdays".
                    case 2:
                        progressDialog.setMessage(progressDialog.getMessage() + "\nColoring collections: calendars");
                        break;
                    case 3:
                        progressDialog.setMessage(progressDialog.getMessage() + ", tasklists");
                        break;
                    case 4:
                        progressDialog.setMessage(progressDialog.getMessage() + ", birthdays");
                        break;
                    case 1:
                        progressDialog.setMessage(progressDialog.getMessage() + "\nRenaming contacts...");
                        break;
                    case 42:
                        Toast.makeText(context, "TheoPresenter google account couldn't be found!", Toast.LENGTH_LONG).show();
                        break;
                    case 43:
                        Toast.makeText(context, "TheoPresenter task account couldn't be found!", Toast.LENGTH_LONG).show();
                        break;
                    case 10:
                        progressDialog.setMessage(progressDialog.getMessage() + "\n..\n..\nDone!");
                        break;
                    // Unknown codes re-set the same text, leaving the dialog unchanged.
                    default:
                        progressDialog.setMessage(progressDialog.getMessage());
                }
            }
        }
    }

    /**
     * Builds two parallel columns, labels in one TextView and values in the other, whose lines
     * must stay aligned one to one.
     */
    private void logPhoneData() {
        /** Get device info */
        String device_info_text;
        String device_info_values;
        String androidOS;
        int androidAPI;
        String androidOSName;
        String androidOSVersion;

        /** Get the information in text */
        device_info_text = "";
        String launcher_text = "";

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // Real metrics include system bars, so the pixel sizes are the full panel size.
        display.getRealMetrics(outMetrics);

        PackageManager packageManager = getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        String stringField[] = getLauncher(packageManager, intent);
        String title = stringField[0];
        String packageName = stringField[1];

        // Screen size in dp
        int heightDp = (int) (outMetrics.heightPixels / outMetrics.density);
        // Pixels divided by density and truncated, for example 1920 px at density 3.0 gives 640
        // dp.
        int widthDp = (int) (outMetrics.widthPixels / outMetrics.density);

        // The launcher label line is added to both columns together or not at all, keeping them
        // aligned.
        if (title != null) {
            device_info_text += "Launcher:\n";
            launcher_text += title + "\n";
        }

        // Eleven labels after the optional launcher line, one per value line built below.
        device_info_text +=
                "Launcher pkg:\n" +
                        "MODEL: \n" +
                        "MANUFACTURER:\n" +
                        "DEVICE:\n" +
                        "Android:\n" +
                        "API Level:\n" +
                        "Resolution:\n" +
                        "Resolution dpi:\n" +
                        "Density:\n" +
                        "sw_dp:";

        androidAPI = Build.VERSION.SDK_INT;
        androidOSVersion = Build.VERSION.RELEASE;
        // The codename comes from the release string, not the API level, and is empty when no
        // prefix matches.
        androidOSName = getAndroidOSNameForAPI(androidOSVersion);
        androidOS = androidOSName + " " + androidOSVersion;

        // Value order must match the label order above; "Resolution" holds pixels and "Resolution
        // dpi" holds the dp sizes.
        device_info_values =
                launcher_text +
                        packageName + "\n" + Build.MODEL + "\n" + Build.MANUFACTURER + "\n" + Build.DEVICE + "\n" +
                        androidOS + "\n" +
                        androidAPI + "\n" +
                        outMetrics.heightPixels + " * " + outMetrics.widthPixels + "\n" +
                        heightDp + " * " + widthDp + "\n" +
                        outMetrics.density + "\n" +
                        "sw" + Integer.toString(getResources().getInteger(R.integer.sw_dp)) + "dp";

        mTxtDeviceInfo.setText(device_info_text);
        mTxtDeviceInfoText.setText(device_info_values);
    }

    /**
     * Resolves the default HOME activity and returns its label, or null when it has none, and its
     * package, or "not found" when nothing resolves.
     */
    private String[] getLauncher(PackageManager packageManager, Intent intent) {
        ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        String title = null;
        String packageName;
        // When resolution fails the title stays null, so logPhoneData omits the launcher line.
        if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
            CharSequence cs = resolveInfo.activityInfo.loadLabel(packageManager);
            packageName = resolveInfo.activityInfo.packageName;
            if (!TextUtils.isEmpty(cs)) {
                title = cs.toString();
            }
        } else {
            packageName = "not found";
        }

        return new String[]{title, packageName};
    }

    /**
     * Maps a release string to a codename by exact match for 1.5 and 1.6 and by prefix otherwise,
     * for example "8.1.0" gives Oreo.
     */
    private String getAndroidOSNameForAPI(String androidOSVersion) {
        String API = "";

        // Empty input and releases matching no branch, such as "10", both return an empty string,
        // which leaves a leading space in the displayed OS text.
        if (!TextUtils.isEmpty(androidOSVersion)) {
            if ("1.5".equals(androidOSVersion)) {
                API = "Cupcake";
            } else if ("1.6".equals(androidOSVersion)) {
                API = "Donut";
            } else if (androidOSVersion.startsWith("2.0") || androidOSVersion.startsWith("2.1")) {
                API = "Eclair";
            } else if (androidOSVersion.startsWith("2.2")) {
                API = "Froyo";
            } else if (androidOSVersion.startsWith("2.3")) {
                API = "Gingerbread";
            } else if (androidOSVersion.startsWith("3")) {
                API = "Honeycomb";
            } else if (androidOSVersion.startsWith("4.0")) {
                API = "Ice Cream Sandwich";
            } else if (androidOSVersion.startsWith("4.1") || androidOSVersion.startsWith("4.2") || androidOSVersion.startsWith("4.3")) {
                API = "Jelly Bean";
            } else if (androidOSVersion.startsWith("4.4")) {
                API = "KitKat";
            } else if (androidOSVersion.startsWith("5")) {
                API = "Lollipop";
            } else if (androidOSVersion.startsWith("6")) {
                API = "Marshmallow";
            } else if (androidOSVersion.startsWith("7")) {
                API = "Nougat";
            } else if (androidOSVersion.startsWith("8")) {
                API = "Oreo";
            } else if (androidOSVersion.startsWith("9")) {
                API = "Pie";
            }
        }

        return API;
    }

    /**
     * Progress dialog that remembers its last message as a String so the handler can read it back
     * and append to it.
     */
    public static class ContentProgressDialog extends ProgressDialog {
        private String mMessage;

        ContentProgressDialog(Context context) {
            super(context);
        }

        /**
         * Every message set, including from launchProgressDialog, passes through here so
         * getMessage stays in step with the shown text.
         */
        @Override
        public void setMessage(CharSequence message) {
            super.setMessage(message);
            mMessage = message.toString();
        }

        /**
         * Returns null until setMessage has been called once.
         */
        public String getMessage() {
            return mMessage;
        }
    }
}
