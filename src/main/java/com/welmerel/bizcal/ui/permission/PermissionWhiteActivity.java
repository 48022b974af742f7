/*
 * Shows the calendar, contacts, location and storage permission groups and asks for the missing
 * ones before moving on to onboarding or the main screen. Each onResume recomputes the pro and
 * new-user status, creates the four group handlers, and may start a ProStatusAsyncTask;
 * askForPermissionsOrRefreshLayout then either requests permissions, redraws the group layouts, or
 * keeps the list hidden. The handlers report back through the PermissionGroupHandlerCallback
 * methods. Three flags survive recreation through the saved state so the system request is made
 * once. As soon as checkIfImmediatelyGoToOnboarding finds every required group granted,
 * goToOnboarding starts the next screen and finishes this one.
 */
package com.welmerel.bizcal.ui.permission;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import butterknife.BindView;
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
import com.welmerel.bizcal.util.ProUtil;
import com.welmerel.bizcal.util.StoreUtil;
import com.welmerel.bizcal.util.Util;
import com.welmerel.bizcal.view.ClickablePrevNextIconTextView;
import com.welmerel.bizcal.view.component.PermissionGroupLayout;
import com.dftsoft.fopz.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionWhiteActivity extends BaseActivity implements PermissionGroupHandlerCallback {

  /**
   * Container for the group layouts; it stays hidden while the first system permission request is
   * pending.
   */
  @BindView(R.id.permission_layout)
  public LinearLayout mLayout;
  @BindView(R.id.permission_scrollview)
  ScrollView mScrollView;
  @BindView(R.id.permission_button_next)
  ClickablePrevNextIconTextView mTextViewNext;
  @BindView(R.id.permission_group_calendar)
  PermissionGroupLayout mLayoutCalendar;
  @BindView(R.id.permission_group_contacts)
  PermissionGroupLayout mLayoutContacts;
  @BindView(R.id.permission_group_location)
  PermissionGroupLayout mLayoutLocation;
  @BindView(R.id.permission_group_storage)
  PermissionGroupLayout mLayoutStorage;
  @BindView(R.id.permission_group_storage_samsung_trial)
  PermissionGroupLayout mLayoutStorageSamsungTrial;

  /**
   * Pro feature 7 enabled or a trial period active; only pro users see and are asked for the
   * location group.
   */
  private boolean mUserPro;
  /**
   * True when no old apps are installed and there is no trial; new users are never shown or asked
   * for storage.
   */
  private boolean mUserNew;
  /**
   * Set just before the system request is made, so later resumes refresh the layout instead of
   * asking again.
   */
  private boolean mAskedForPermissions;
  /**
   * Set by the first result for request code 134; until then the layout stays hidden.
   */
  private boolean mAfterFirstRequestPermissionDeniedOrGranted;
  /**
   * Ensures the background pro check starts at most once, even across recreation.
   */
  private boolean mUserProStatusCheckAsyncTaskRun;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_permissions);
    ButterKnife.bind(this);
  }


  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    // Keys must match onSaveInstanceState; mUserPro and mUserNew are not restored because onResume
    // recomputes them.
    mUserProStatusCheckAsyncTaskRun = savedInstanceState.getBoolean("mUserProStatusCheckAsyncTaskRun");
    mAskedForPermissions = savedInstanceState.getBoolean("mAskedForPermissions");
    mAfterFirstRequestPermissionDeniedOrGranted = savedInstanceState.getBoolean("mAfterFirstRequestPermissionDeniedOrGranted");
  }


  @Override
  protected void onResume() {
    super.onResume();

    mUserPro = ProUtil.isFeatureEnabled(this, this, 7) || StoreUtil.hasTrialPeriod();
    mUserNew = !Util.checkIfOldAppsInstalled(this, false) && !StoreUtil.hasTrialPeriod();

    // The handlers are rebuilt on every resume, before askForPermissionsOrRefreshLayout or any
    // callback reads them.
    mCalendarPermissionGroupHandler = new CalendarPermissionGroupHandler(this, this);
    mContactsPermissionGroupHandler = new ContactsPermissionGroupHandler(this, this);
    mLocationPermissionGroupHandler = new LocationPermissionGroupHandler(this, this);
    mStoragePermissionGroupHandler = new StoragePermissionGroupHandler(this, this);

    // A user who already counts as pro skips the background check; otherwise it runs once and
    // calls askForPermissionsOrRefreshLayout when done, with the result it found.
    if (!mUserPro && !mUserProStatusCheckAsyncTaskRun) {
      // the pro status may not be known yet, so it is checked again in the background
      ProStatusAsyncTask proStatusAsyncTask = new ProStatusAsyncTask(this);
      proStatusAsyncTask.setOnTaskCompletedListener(new ProStatusAsyncTask.OnTaskCompletedListener() {
        @Override
        public void onTaskCompleted(boolean userPro) {
          mUserPro = userPro;
          askForPermissionsOrRefreshLayout();
        }
      });

      // The flag is set before execute, so a resume during the check does not start a second task.
      mUserProStatusCheckAsyncTaskRun = true;
      proStatusAsyncTask.execute();
    } else  {
      askForPermissionsOrRefreshLayout();
    }
  }


  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putBoolean("mUserProStatusCheckAsyncTaskRun", mUserProStatusCheckAsyncTaskRun);
    outState.putBoolean("mAskedForPermissions", mAskedForPermissions);
    outState.putBoolean("mAfterFirstRequestPermissionDeniedOrGranted", mAfterFirstRequestPermissionDeniedOrGranted);
  }


  /**
   * Three states: nothing requested yet, so request now; a result has arrived, so show and refresh
   * the groups; or a request is still pending, so keep the list hidden.
   */
  private void askForPermissionsOrRefreshLayout() {
    if (!mAskedForPermissions) {
      mLayout.setVisibility(View.GONE);
      askForPermissions();
    } else if(mAfterFirstRequestPermissionDeniedOrGranted) {
      mLayout.setVisibility(View.VISIBLE);
      refreshPermissionLayouts();
      setNextButton();
    } else  {
      mLayout.setVisibility(View.GONE);
    }
  }


  /**
   * Group visibility follows the same pro, new-user and trial rules as refreshPermissionLayouts.
   */
  private void askForPermissions() {
    if (mUserPro) {
      mLayoutLocation.setVisibility(View.VISIBLE);
    } else  {
      mLayoutLocation.setVisibility(View.GONE);
    }

    if (mUserNew) {
      mLayoutStorage.setVisibility(View.GONE);
      mLayoutStorageSamsungTrial.setVisibility(View.GONE);
    } else {
      if (StoreUtil.hasTrialPeriod()) {
        mLayoutStorage.setVisibility(View.GONE);
        mLayoutStorageSamsungTrial.setVisibility(View.VISIBLE);
      } else {
        mLayoutStorage.setVisibility(View.VISIBLE);
        mLayoutStorageSamsungTrial.setVisibility(View.GONE);
      }
    }

    // At onboarding position 1000 no request is made, and the list with its Next button is shown
    // directly.
    if (SettingsHelper.Setup.getOnboardingPosition(this) != 1000) {
      List<String> permissions = new ArrayList<>();

      // A group is requested only if it is neither granted nor flagged for a rationale; groups
      // needing a rationale are left out of the system dialog.
      if (!mCalendarPermissionGroupHandler.hasPermission() && !mCalendarPermissionGroupHandler.shouldShowPermissionRationale()) {
        permissions.addAll(Arrays.asList(PermissionGroup.CALENDAR));
      }
      if (!mContactsPermissionGroupHandler.hasPermission() && !mContactsPermissionGroupHandler.shouldShowPermissionRationale()) {
        permissions.addAll(Arrays.asList(PermissionGroup.CONTACTS));
      }
      if (mUserPro) {
        if (!mLocationPermissionGroupHandler.hasPermission() && !mLocationPermissionGroupHandler.shouldShowPermissionRationale()) {
          permissions.addAll(Arrays.asList(PermissionGroup.LOCATION));
        }
      }
      if (!mUserNew) {
        if (!mStoragePermissionGroupHandler.hasPermission() && !mStoragePermissionGroupHandler.shouldShowPermissionRationale()) {
          permissions.addAll(Arrays.asList(PermissionGroup.STORAGE));
        }
      }

      // Example: a new, non-pro user missing only calendar gets just the PermissionGroup.CALENDAR
      // strings requested with code 134; if nothing is missing, the list is shown without a
      // request.
      if (permissions.size()>0) {
        mAskedForPermissions = true;
        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), 134);
      } else {
        mLayout.setVisibility(View.VISIBLE);
        setNextButton();
      }
    } else {
      mLayout.setVisibility(View.VISIBLE);
      setNextButton();
    }
  }


  @Override
  public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
    // 134 is the request code used in askForPermissions; other codes go to the base class.
    if (requestCode==134) {
      mAfterFirstRequestPermissionDeniedOrGranted = true;
      // An empty array, as the platform delivers for a cancelled request, skips the layout
      // refresh, but the Next button is still evaluated.
      if (permissions.length >0) {
        if(checkIfImmediatelyGoToOnboarding()) {
          goToOnboarding();
          return;
        } else {
          mLayout.setVisibility(View.VISIBLE);
          refreshPermissionLayouts();
        }
      }
      setNextButton();
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  /**
   * Finds the group by comparing the whole array with the PermissionGroup constants; arrays that
   * match none are ignored.
   */
  @Override
  public void showSystemSettingsMessage(String[] permissions, Intent settingsIntent) {
    if (permissions != null) {
      if (Arrays.equals(permissions, PermissionGroup.CALENDAR)) {
        mLayoutCalendar.refresh(false);
        showSystemsSettingsSnackBar(this, mLayout, settingsIntent);
      } else if (Arrays.equals(permissions, PermissionGroup.CONTACTS)) {
        mLayoutContacts.refresh(false);
        showSystemsSettingsSnackBar(this, mLayout, settingsIntent);
      } else if (Arrays.equals(permissions, PermissionGroup.LOCATION)) {
        mLayoutLocation.refresh(false);
        showSystemsSettingsSnackBar(this, mLayout, settingsIntent);
      } else if (Arrays.equals(permissions, PermissionGroup.STORAGE)) {
        mLayoutStorage.refresh(false);
        if (StoreUtil.hasTrialPeriod()) {
          mLayoutStorageSamsungTrial.refresh(false);
        } else {
          mLayoutStorage.refresh(false);
        }
        showSystemsSettingsSnackBar(this, mLayout, settingsIntent);
      }
    }
  }


  @Override
  public void showRationaleMessage(String[] permissions) {

  }


  @Override
  public void permissionGranted(String[] permissions) {
    // A null array skips the layout refresh, but the Next button is still re-evaluated.
    if (permissions != null) {
      refreshPermissionLayouts();
    }
    setNextButton();
  }


  /**
   * Re-applies the visibility rules from askForPermissions and refreshes only the layouts that end
   * up visible.
   */
  private void refreshPermissionLayouts() {
    mLayoutCalendar.refresh();
    mLayoutContacts.refresh();

    if (mUserPro) {
      mLayoutLocation.setVisibility(View.VISIBLE);
      mLayoutLocation.refresh();
    } else {
      mLayoutLocation.setVisibility(View.GONE);
    }

    if (mUserNew) {
      mLayoutStorage.setVisibility(View.GONE);
      mLayoutStorageSamsungTrial.setVisibility(View.GONE);
    } else {
      if (StoreUtil.hasTrialPeriod()) {
        mLayoutStorage.setVisibility(View.GONE);
        mLayoutStorageSamsungTrial.setVisibility(View.VISIBLE);
        mLayoutStorageSamsungTrial.refresh();
      } else {
        mLayoutStorage.setVisibility(View.VISIBLE);
        mLayoutStorageSamsungTrial.setVisibility(View.GONE);
        mLayoutStorage.refresh();
      }
    }
  }


  private void setNextButton() {
    if (checkIfImmediatelyGoToOnboarding()) {
      goToOnboarding();
    } else {
      // Next appears once calendar is granted and, during a trial, storage as well.
      if (PermissionGroupHelper.hasCalendarPermission(this) && (!StoreUtil.hasTrialPeriod() || PermissionGroupHelper.hasStoragePermission(this))) {
        mTextViewNext.setVisibility(View.VISIBLE);
        // Posted so the scroll runs after the newly visible button has been laid out and can reach
        // it.
        mScrollView.post(new Runnable() {
          @Override
          public void run() {
            mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
          }
        });
        mTextViewNext.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            goToOnboarding();
          }
        });
      } else {
        mTextViewNext.setVisibility(View.GONE);
      }
    }
  }


  private boolean checkIfImmediatelyGoToOnboarding() {
    boolean goToOnboarding = false;
    // Calendar and contacts are always required, and a null handler for either counts as not
    // granted; storage is required only for users who are not new, location only for pro users,
    // and a null handler for those two counts as granted. Example: a new, non-pro user with
    // calendar and contacts granted goes straight on.
    if (mCalendarPermissionGroupHandler != null && mCalendarPermissionGroupHandler.hasPermission() &&
            (mContactsPermissionGroupHandler != null && mContactsPermissionGroupHandler.hasPermission()) &&
            (mUserNew || (mStoragePermissionGroupHandler == null || mStoragePermissionGroupHandler.hasPermission()))
            && (!mUserPro || (mLocationPermissionGroupHandler == null || mLocationPermissionGroupHandler.hasPermission()))) {
      goToOnboarding = true;
    }
    return goToOnboarding;
  }


  public void goToOnboarding() {
    Intent onboardingIntent;
    // Position 1000 leads to MainActivity; any other position resumes onboarding.
    if (SettingsHelper.Setup.getOnboardingPosition(this) != 1000) {
      onboardingIntent = OnboardingActivity.getOnboardingIntent(this);
    } else {
      onboardingIntent = new Intent(this, MainActivity.class);
    }

    startActivity(onboardingIntent);
    // Finishing removes this screen, so Back does not return to it.
    this.finish();
  }


  /**
   * Static so other screens can use it; it does nothing if the context or view is null, and the
   * action opens the given intent or, when that is null, the app settings.
   */
  public static void showSystemsSettingsSnackBar(final Context context, final View view, final Intent intent) {
    if (context != null && view != null) {
      Snackbar snackbar = Snackbar.make(view, context.getString(R.string.permission_go_to_system_settings_short), Snackbar.LENGTH_LONG)
              .setActionTextColor(ContextCompat.getColor(context, R.color.brand_purple_light))
              .setAction(context.getString(R.string.settings), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                  if (intent != null) {
                    context.startActivity(intent);
                  } else {
                    PermissionGroupHelper.openAppSettings(context);
                  }
                }
              });
      snackbar.show();
    }
  }

}
