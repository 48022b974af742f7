/*
 * Gates entry to the app behind its mandatory permissions and the system calendar storage, using
 * the onboarding layout with only the cards area shown. Each onResume checks the permissions. If
 * they are held, the user is sent to onboarding or the main screen, or shown a card that links to
 * the calendar provider's settings when its storage is disabled. Otherwise the pro check may run
 * once, and one automatic permission request may be made. Then a permissions card appears whose
 * button requests the adapter's groups again or opens app settings. Handler callbacks and the
 * system request result all lead back to handleViewsAndBehaviour, and three flags survive
 * recreation through the saved instance state.
 */
package com.welmerel.bizcal.ui.permission;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.welmerel.bizcal.data.settings.SettingsHelper;
import com.welmerel.bizcal.permissions.CalendarPermissionGroupHandler;
import com.welmerel.bizcal.permissions.ContactsPermissionGroupHandler;
import com.welmerel.bizcal.permissions.LocationPermissionGroupHandler;
import com.welmerel.bizcal.permissions.PermissionGroup;
import com.welmerel.bizcal.permissions.PermissionGroupHandlerCallback;
import com.welmerel.bizcal.permissions.PermissionGroupHelper;
import com.welmerel.bizcal.permissions.StoragePermissionGroupHandler;
import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.MainActivity;
import com.welmerel.bizcal.ui.onboarding.OnboardingActivity;
import com.welmerel.bizcal.ui.onboarding.OnboardingPermissionsAdapter;
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements PermissionGroupHandlerCallback so that the four group handlers created in onResume
 * can report grants or settings prompts back here.
 */
public class PermissionActivity extends BaseActivity implements PermissionGroupHandlerCallback {

    protected TextView mPermissionsCardTextViewTitle;
    protected ListView mPermissionsCardListView;
    protected TextView mPermissionsCardTextViewAllowAccess;
    protected TextView mStorageCardTextViewButton;
    protected LinearLayout mPermissionsCardLayout;
    protected LinearLayout mStorageCardLayout;
    protected FrameLayout mParentLayout;
    protected LinearLayout mOnboardingButtonsLayout;
    protected LinearLayout mCardsLayout;
    protected ImageView mImageViewLogo;
    protected TextView mTextViewTitle;
    protected LinearLayout mLayoutsSubTitle;

    /**
     * Set just before the pro status task starts, and saved across recreation, so the task is
     * started at most once per activity state.
     */
    private boolean mUserProStatusCheckAsyncTaskRun;
    /**
     * Once true, later resumes refresh the cards instead of making another automatic system
     * permission request.
     */
    private boolean mAskedForPermissions;
    private boolean mCalendarStorageEnabled;
    private boolean mUserPro;
    private boolean mUserNew;
    /**
     * Tablet in landscape: the logo and title stay hidden there, and the bottom-cropped background
     * is used instead of the regular one.
     */
    private boolean mIsTabInLandscape;
    private OnboardingPermissionsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        ButterKnife.bind(this);

        mParentLayout = (FrameLayout) findViewById(R.id.onboarding_parent);
        mOnboardingButtonsLayout = (LinearLayout) findViewById(R.id.onboarding_buttons_layout);
        mImageViewLogo = (ImageView) findViewById(R.id.onboarding_textview_main_logo);
        mTextViewTitle = (TextView) findViewById(R.id.onboarding_textview_main_title);
        mLayoutsSubTitle = (LinearLayout) findViewById(R.id.onboarding_textview_main_subtitle);
        mCardsLayout = (LinearLayout) findViewById(R.id.onboarding_cards_layout);
        mPermissionsCardLayout = (LinearLayout) findViewById(R.id.onboarding_card_view_permissions_layout);
        mPermissionsCardTextViewTitle = (TextView) findViewById(R.id.onboarding_card_view_permissions_title);
        mPermissionsCardListView = (ListView) findViewById(R.id.onboarding_card_view_permissions_list);
        mPermissionsCardTextViewAllowAccess = (TextView) findViewById(R.id.onboarding_card_view_permissions_allow_button);
        mStorageCardLayout = (LinearLayout) findViewById(R.id.onboarding_card_view_calendar_storage_layout);
        mStorageCardTextViewButton = (TextView) findViewById(R.id.onboarding_card_view_calendar_storage_settings_button);

        // Computed once per creation; a rotation recreates the activity and recomputes it.
        mIsTabInLandscape = Util.isTablet(this) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ImageView bottomCropImage = mIsTabInLandscape ? (ImageView) findViewById(R.id.onboarding_background_bottomcropimage) : (ImageView) findViewById(R.id.onboarding_background_image);

        if (mIsTabInLandscape) {
            bottomCropImage.setVisibility(View.VISIBLE);
        } else {
            bottomCropImage.setVisibility(View.VISIBLE);
        }

        // RTL support
        int layoutDirection = this.getResources().getConfiguration().getLayoutDirection();
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            // Assumes the chosen background holds a BitmapDrawable; in right-to-left layouts its
            // bitmap is replaced by a flipped copy so the artwork is mirrored.
            Bitmap originalImage = ((BitmapDrawable) bottomCropImage.getDrawable()).getBitmap();
            Bitmap flippedImage = OnboardingActivity.flipImage(originalImage);
            bottomCropImage.setImageBitmap(flippedImage);
        }
        OnboardingActivity.setToPortraitOnPhones(this);

        // Hides the onboarding header and buttons and shows only the cards area;
        // handleViewsAndBehaviour or onMandatoryPermissionsGranted later reveals the logo and
        // title with one card.
        mImageViewLogo.setVisibility(View.INVISIBLE);
        mTextViewTitle.setVisibility(View.INVISIBLE);
        mLayoutsSubTitle.setVisibility(View.INVISIBLE);
        mOnboardingButtonsLayout.setVisibility(View.INVISIBLE);
        mCardsLayout.setVisibility(View.VISIBLE);

        /* add text shadow */
        float shadowRadius = getResources().getDimension(R.dimen.onboarding_main_shadow_radius);
        float shadowDy = getResources().getDimension(R.dimen.onboarding_main_shadow_dy);
        // Parsed as ARGB, so the shadow is black at alpha 0x66 (about 40% opacity).
        mTextViewTitle.setShadowLayer(shadowRadius, 0, shadowDy, Color.parseColor("#66000000"));

        // The adapter exists only if mandatory permissions were missing at creation; the allow
        // button's click handler checks it for null before use.
        if (!PermissionGroupHelper.hasMandatoryPermissions(this)) {
            mAdapter = new OnboardingPermissionsAdapter(this);

            // With a trial period, the list is limited to the calendar and storage groups.
            if (StoreUtil.hasTrialPeriod()) {
                mAdapter.setPermissionGroups(new String[][]{PermissionGroup.CALENDAR, PermissionGroup.STORAGE});
            }

            mPermissionsCardListView.setAdapter(mAdapter);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // onRestoreInstanceState runs before onResume, so the restored flags are already in place
        // when onResume decides whether to ask or start the task.
        mUserProStatusCheckAsyncTaskRun = savedInstanceState.getBoolean("mUserProStatusCheckAsyncTaskRun");
        mAskedForPermissions = savedInstanceState.getBoolean("mAskedForPermissions");
        mCalendarStorageEnabled = savedInstanceState.getBoolean("mCalendarStorageEnabled");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so coming back from the calendar provider's settings picks up a
        // newly enabled storage.
        mCalendarStorageEnabled = Util.isAndroidCalendarStorageEnabled(this);
        if (PermissionGroupHelper.hasMandatoryPermissions(this)) {
            onMandatoryPermissionsGranted();
        } else {
            // The feature check or a trial period counts as pro; when neither holds, the async
            // task below may still set mUserPro.
            mUserPro = ProUtil.isFeatureEnabled(this, this, 7) || StoreUtil.hasTrialPeriod();
            // A user counts as new only with no older apps detected and no trial period; new users
            // are not asked for storage automatically.
            mUserNew = !Util.checkIfOldAppsInstalled(this, false) && !StoreUtil.hasTrialPeriod();

            // The handlers are rebuilt on each resume, and askForPermissions and
            // handleViewsAndBehaviour read them, so those methods must run after this point.
            mCalendarPermissionGroupHandler = new CalendarPermissionGroupHandler(this, this);
            mContactsPermissionGroupHandler = new ContactsPermissionGroupHandler(this, this);
            mLocationPermissionGroupHandler = new LocationPermissionGroupHandler(this, this);
            mStoragePermissionGroupHandler = new StoragePermissionGroupHandler(this, this);

            // When the pro check async task was finished, the UI is refreshed anyway
            if (!mUserPro && !mUserProStatusCheckAsyncTaskRun) {
                ProStatusAsyncTask proStatusAsyncTask = new ProStatusAsyncTask(this);
                proStatusAsyncTask.setOnTaskCompletedListener(new ProStatusAsyncTask.OnTaskCompletedListener() {
                    @Override
                    public void onTaskCompleted(boolean isPro) {
                        mUserPro = isPro;
                        askForPermissionsOrRefreshLayout();
                    }
                });
                // Set before execute so that a resume occurring before the task completes does not
                // start a second task.
                mUserProStatusCheckAsyncTaskRun = true;
                proStatusAsyncTask.execute();
            } else {
                askForPermissionsOrRefreshLayout();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mUserProStatusCheckAsyncTaskRun", mUserProStatusCheckAsyncTaskRun);
        outState.putBoolean("mAskedForPermissions", mAskedForPermissions);
        outState.putBoolean("mCalendarStorageEnabled", mCalendarStorageEnabled);
    }

    /**
     * Chooses between the one automatic request and a plain refresh of the cards.
     */
    private void askForPermissionsOrRefreshLayout() {
        if (!mAskedForPermissions) {
            askForPermissions();
        } else {
            handleViewsAndBehaviour();
        }
    }

    @Override
    public void showRationaleMessage(String[] permissionGroup) {

    }

    private void askForPermissions() {
        /* no automatic request once the onboarding is finished (position 1000) */
        if (SettingsHelper.Setup.getOnboardingPosition(this) != 1000) {
            // Collect the permissions that can still be requested directly
            List<String> requestedPermissions = new ArrayList<>();

            // Only groups that are missing and need no rationale are added; groups needing a
            // rationale are left to the card's button.
            if (!mCalendarPermissionGroupHandler.hasPermission() && !mCalendarPermissionGroupHandler.shouldShowPermissionRationale()) {
                requestedPermissions.addAll(Arrays.asList(PermissionGroup.CALENDAR));
            }

            if (!mContactsPermissionGroupHandler.hasPermission() && !mContactsPermissionGroupHandler.shouldShowPermissionRationale()) {
                requestedPermissions.addAll(Arrays.asList(PermissionGroup.CONTACTS));
            }

            // Storage is requested automatically only for users who are not new.
            if (!mUserNew && !mStoragePermissionGroupHandler.hasPermission() && !mStoragePermissionGroupHandler.shouldShowPermissionRationale()) {
                requestedPermissions.addAll(Arrays.asList(PermissionGroup.STORAGE));
            }

            if (requestedPermissions.size() > 0) {
                // Set before the request, because the system dialog pauses this activity and the
                // following onResume must refresh instead of asking again.
                mAskedForPermissions = true;
                ActivityCompat.requestPermissions(this, requestedPermissions.toArray(new String[requestedPermissions.size()]), 134);
            } else {
                handleViewsAndBehaviour();
            }

        } else {
            handleViewsAndBehaviour();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every result, whatever its request code (134 from the automatic request, 0 from the
        // button), just re-evaluates the screen.
        handleViewsAndBehaviour();
    }

    @Override
    public void showSystemSettingsMessage(String[] permissionGroup, Intent intent) {
        if (permissionGroup != null) {
            if (Arrays.equals(permissionGroup, PermissionGroup.CALENDAR)) {
                showSystemsSettingsSnackBar(this, mParentLayout, intent);
                // Stores whether calendar access is still missing; handleViewsAndBehaviour
                // combines this flag with the lack of a rationale to switch the button to app
                // settings.
                SettingsHelper.Setup.setCalendarPermissionDeniedAndDoNotShownAgain(this, !PermissionGroupHelper.hasCalendarPermission(this));
            } else if (Arrays.equals(permissionGroup, PermissionGroup.CONTACTS)) {
                showSystemsSettingsSnackBar(this, mParentLayout, intent);
            } else if (Arrays.equals(permissionGroup, PermissionGroup.LOCATION)) {
                showSystemsSettingsSnackBar(this, mParentLayout, intent);
            } else if (Arrays.equals(permissionGroup, PermissionGroup.STORAGE)) {
                showSystemsSettingsSnackBar(this, mParentLayout, intent);
            }
        }

        // Refreshes the list so its rows reflect the latest grant state before the cards are
        // re-evaluated.
        mAdapter.notifyDataSetChanged();
        handleViewsAndBehaviour();
    }

    @Override
    public void permissionGranted(String[] permissionGroup) {
        handleViewsAndBehaviour();
    }

    /**
     * Central refresh. It forwards to onMandatoryPermissionsGranted once everything needed is
     * held, and otherwise shows the permissions card, hides the storage card and rewires the allow
     * button.
     */
    private void handleViewsAndBehaviour() {
        if (PermissionGroupHelper.hasMandatoryPermissions(this)) {
            onMandatoryPermissionsGranted();
        } else {
            // The header and card are revealed only on the first pass; later calls leave
            // visibility as is.
            if (mPermissionsCardLayout.getVisibility() != View.VISIBLE) {
                if (!mIsTabInLandscape) {
                    mImageViewLogo.setVisibility(View.VISIBLE);
                    mTextViewTitle.setVisibility(View.VISIBLE);
                }

                mPermissionsCardLayout.setVisibility(View.VISIBLE);
            }

            if (mStorageCardLayout.getVisibility() != View.GONE) {
                mStorageCardLayout.setVisibility(View.GONE);
            }

            // Final so the click listener can read it; the value is fixed when this method runs,
            // and each call installs a new listener with the current value.
            final boolean neverAskAgain = !mCalendarPermissionGroupHandler.shouldShowPermissionRationale() && SettingsHelper.Setup.getCalendarPermissionDeniedAndDoNotShownAgain(this);

            // The button shows "allow" when the system can still ask, and "settings" when only app
            // settings can grant calendar access.
            int buttonText = R.string.permission_allow;
            if (neverAskAgain) {
                buttonText = R.string.settings;
            }
            mPermissionsCardTextViewAllowAccess.setText(buttonText);

            mPermissionsCardTextViewAllowAccess.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (neverAskAgain) {
                        PermissionGroupHelper.openAppSettings(PermissionActivity.this);
                    } else {
                        // handle permission request itself
                        if (mAdapter != null && mAdapter.getPermissionGroups() != null && mAdapter.getPermissionGroups().length > 0) {
                            String[] permissions;

                            // Flattens the adapter's groups into one array: for example, groups of
                            // sizes 2 and 1 give length 3, copied at offsets 0 and 2.
                            int length = 0;
                            for (String[] permissionGroup : mAdapter.getPermissionGroups()) {
                                length += permissionGroup.length;
                            }
                            permissions = new String[length];

                            int offset = 0;
                            for (int i = 0; i < mAdapter.getPermissionGroups().length; i++) {
                                String[] permissionGroup = mAdapter.getPermissionGroups()[i];
                                System.arraycopy(permissionGroup, 0, permissions, offset, permissionGroup.length);
                                offset += permissionGroup.length;
                            }

                            // The request result arrives in onRequestPermissionsResult, which
                            // refreshes the screen.
                            ActivityCompat.requestPermissions(PermissionActivity.this, permissions, 0);
                        }
                    }
                }
            });
        }
    }

    /**
     * With permissions held, the user leaves this screen only if calendar storage is enabled;
     * otherwise the storage card replaces the permissions card.
     */
    private void onMandatoryPermissionsGranted() {
        if (mCalendarStorageEnabled) {
            // Position 1000 marks finished onboarding, so the user goes straight to the main
            // screen; any other position resumes onboarding.
            if (SettingsHelper.Setup.getOnboardingPosition(this) == 1000) {
                // The onboarding is already finished, so store setup version 2340
                SettingsHelper.Setup.setVersion(this, 2340);
                gotToMainActivity();
            } else {
                goToOnboarding();
            }
        } else {
            // Swaps cards: the permissions card is hidden and the storage card shown, again
            // showing the header only outside tablet landscape.
            if (mPermissionsCardLayout.getVisibility() != View.GONE) {
                mPermissionsCardLayout.setVisibility(View.GONE);
            }

            if (mStorageCardLayout.getVisibility() != View.VISIBLE) {
                if (!mIsTabInLandscape) {
                    mImageViewLogo.setVisibility(View.VISIBLE);
                    mTextViewTitle.setVisibility(View.VISIBLE);
                }

                mStorageCardLayout.setVisibility(View.VISIBLE);
            }

            // This button leaves for the calendar provider's settings; the storage state is read
            // again on the next resume.
            mStorageCardTextViewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToSettings();
                }
            });
        }
    }

    /**
     * Static helper that takes the context explicitly; with a null context or anchor view it shows
     * nothing.
     */
    private static void showSystemsSettingsSnackBar(final Context context, View view, final Intent intent) {
        if (context == null || view == null) {
            return;
        }

        Snackbar snackbar = Snackbar.make(view, context.getString(R.string.permission_go_to_system_settings_short), Snackbar.LENGTH_LONG);

        // Changing action text color
        snackbar.setActionTextColor(ContextCompat.getColor(context, R.color.brand_purple_light));

        snackbar.setAction(context.getString(R.string.settings), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the handler's supplied intent when there is one, else the app's own
                // settings page.
                if (intent != null) {
                    context.startActivity(intent);
                } else {
                    PermissionGroupHelper.openAppSettings(context);
                }
            }
        }).show();
    }

    /**
     * Opens the system app-details page for the calendar provider package and finishes this
     * screen.
     */
    private void goToSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", "com.android.providers.calendar", null));
        // Pins the intent to whichever activity the package manager resolves for it.
        intent.setComponent(intent.resolveActivity(getPackageManager()));
        startActivity(intent);
        finish();
    }

    /**
     * Builds the onboarding intent unless onboarding is finished, in which case the main screen is
     * opened instead.
     */
    private void goToOnboarding() {
        Intent intent;

        if (SettingsHelper.Setup.getOnboardingPosition(this) != 1000) {
            intent = OnboardingActivity.getOnboardingIntent(this);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        startActivity(intent);
        finish();
        // Called after finish so the fade-in and slow fade-out animations replace the default
        // transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out_slow);
    }

    /**
     * Opens the main screen, finishes this one and uses the same fade transition as
     * goToOnboarding.
     */
    private void gotToMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out_slow);
    }
}
