package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.welmerel.bizcal.ui.BaseActivity;
import com.welmerel.bizcal.ui.BaseDialogFragment;

import java.util.ArrayList;

/**
 * Hosts one BaseDialogFragment per screen. The fragment it is opened with is the start fragment;
 * further pages are pushed with changeFragment and hand their result back to the page below them.
 * When the start fragment finishes, the activity finishes with that result, and the strings given
 * to open come back in it as "untouched_value_1", "untouched_value_2", ...
 */
public class DialogActivity extends BaseActivity {

    private static final String EXTRA_FRAGMENT_CLASS = "dialog_activity_fragment_class";
    private static final String EXTRA_FRAGMENT_ARGS = "dialog_activity_fragment_args";
    private static final String EXTRA_UNTOUCHED_VALUE = "untouched_value_";
    private static final String STATE_START_FRAGMENT = "dialog_activity_start_fragment";
    private static final String STATE_REQUEST_CODES = "dialog_activity_request_codes";
    private static final String STATE_BACK_PRESS_DISABLED = "dialog_activity_back_press_disabled";

    private String mStartFragment;
    /**
     * The request code of every page pushed with changeFragment, in push order.
     */
    private ArrayList<Integer> mRequestCodes = new ArrayList<>();
    private boolean mBackPressDisabled;

    public static Intent getIntent(Context context, Class<? extends BaseDialogFragment> fragment, Bundle args) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.putExtra(EXTRA_FRAGMENT_CLASS, fragment.getName());
        if (args != null) {
            intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
            // The arguments are also readable straight from the activity's intent.
            intent.putExtras(args);
        }
        return intent;
    }

    private static Intent getIntent(Context context, Class<? extends BaseDialogFragment> fragment, Bundle args, String... untouchedValues) {
        Intent intent = getIntent(context, fragment, args);
        if (untouchedValues != null) {
            for (int i = 0; i < untouchedValues.length; i++) {
                intent.putExtra(EXTRA_UNTOUCHED_VALUE + (i + 1), untouchedValues[i]);
            }
        }
        return intent;
    }

    public static void open(Activity caller, int requestCode, Class<? extends BaseDialogFragment> fragment, Bundle args, String... untouchedValues) {
        caller.startActivityForResult(getIntent(caller, fragment, args, untouchedValues), requestCode);
    }

    public static void open(Fragment caller, int requestCode, Class<? extends BaseDialogFragment> fragment, Bundle args, String... untouchedValues) {
        caller.startActivityForResult(getIntent(caller.getActivity(), fragment, args, untouchedValues), requestCode);
    }

    public static void open(android.app.Fragment caller, int requestCode, Class<? extends BaseDialogFragment> fragment, Bundle args, String... untouchedValues) {
        caller.startActivityForResult(getIntent(caller.getActivity(), fragment, args, untouchedValues), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String fragmentClass = getIntent().getStringExtra(EXTRA_FRAGMENT_CLASS);
        if (savedInstanceState != null) {
            mStartFragment = savedInstanceState.getString(STATE_START_FRAGMENT);
            ArrayList<Integer> requestCodes = savedInstanceState.getIntegerArrayList(STATE_REQUEST_CODES);
            if (requestCodes != null) {
                mRequestCodes = requestCodes;
            }
            mBackPressDisabled = savedInstanceState.getBoolean(STATE_BACK_PRESS_DISABLED);
            return;
        }

        if (fragmentClass == null) {
            finish();
            return;
        }

        mStartFragment = fragmentClass;
        Fragment fragment = Fragment.instantiate(this, fragmentClass, getIntent().getBundleExtra(EXTRA_FRAGMENT_ARGS));
        getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, mStartFragment)
                .commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_START_FRAGMENT, mStartFragment);
        outState.putIntegerArrayList(STATE_REQUEST_CODES, mRequestCodes);
        outState.putBoolean(STATE_BACK_PRESS_DISABLED, mBackPressDisabled);
    }

    public String getStartFragment() {
        return mStartFragment;
    }

    /**
     * Shows the fragment in place of the current page. Its result comes back to the current page's
     * onActivityResult with this request code.
     */
    public void changeFragment(BaseDialogFragment fragment, String tag, int requestCode) {
        mRequestCodes.add(requestCode);
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    /**
     * A pushed page goes back to the page below it, which gets the result. The start page ends the
     * activity with the result; the untouched values are added to any data it returns.
     */
    public void finish(int resultCode, Intent data) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0 && mRequestCodes.size() > 0) {
            int requestCode = mRequestCodes.remove(mRequestCodes.size() - 1);
            fragmentManager.popBackStackImmediate();
            Fragment previous = fragmentManager.findFragmentById(android.R.id.content);
            if (previous != null) {
                previous.onActivityResult(requestCode, resultCode, data);
            }
            return;
        }

        if (data != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    if (key.startsWith(EXTRA_UNTOUCHED_VALUE)) {
                        data.putExtra(key, extras.getString(key));
                    }
                }
            }
        }
        setResult(resultCode, data);
        finish();
    }

    public void disableBackPress() {
        mBackPressDisabled = true;
    }

    @Override
    public void onBackPressed() {
        if (mBackPressDisabled) {
            return;
        }
        Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (current instanceof BaseDialogFragment) {
            ((BaseDialogFragment) current).callFinish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Results of activities the pages started through this activity (not through a fragment) go
     * to the current page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode >> 16) == 0) {
            Fragment current = getSupportFragmentManager().findFragmentById(android.R.id.content);
            if (current != null) {
                current.onActivityResult(requestCode, resultCode, data);
            }
        }
    }
}
