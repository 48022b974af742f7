/*
 * A base Preference that locks itself when its feature package, looked up from the preference key,
 * is not enabled. A locked preference shows a colored pro-feature summary in place of its own,
 * stays enabled, and opens an upgrade dialog through the hosting SettingsActivity or
 * WidgetConfigureActivity when clicked. An unlocked one runs onClickPass, which subclasses
 * override instead of onClick. A warning flag, read from XML or set at runtime, paints the title
 * in the pro color.
 */
package com.welmerel.bizcal.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;

import com.welmerel.bizcal.R;
import com.welmerel.bizcal.appwidgets.configuration.WidgetConfigureActivity;
import com.welmerel.bizcal.ui.dialogs.GoProDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.welmerel.bizcal.util.ProUtil;

public class BasePreference extends Preference {

    /**
     * Fixed once in init. It decides the summary, the enabled state and the click path for the
     * life of the preference.
     */
    boolean mIsPreferenceEnabled;
    private int mFeaturePackage;
    private Context mContext;
    private boolean mIsWarning = false;

    public BasePreference(Context context) {
        super(context);
        init(context, null ,0);
    }

    public BasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public BasePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @TargetApi(21)
    public BasePreference(
            Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr);
    }

    /**
     * Runs after the super constructor has parsed XML, so getKey already returns the declared key.
     * Summary and title are passed back through this class's overrides so that the lock and
     * warning styling apply to the text loaded from XML.
     */
    public void init(Context context, AttributeSet attrs, int defStyle) {
        mContext = context;
        mFeaturePackage = ProUtil.getPackageForPreference(getKey());
        mIsPreferenceEnabled = ProUtil.isFeatureEnabled(null, getContext(), mFeaturePackage);
        setSummary(getSummary());
        mIsWarning = false;
        if (attrs != null) {
            // Only the first attribute of the BasePreference styleable is read, and it defaults to
            // false.
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.BasePreference, defStyle, defStyle);
            try {
                mIsWarning = a.getBoolean(0, false);
            } finally {
                a.recycle();
            }
        }
        if (mIsWarning) {
            setTitle(getTitle());
        }
    }

    /**
     * Clearing the flag strips every span from the title, including spans this class did not add.
     */
    public void setIsWarning(boolean isWarning) {
        mIsWarning = isWarning;
        if (!mIsWarning) {
            SpannableString spannableString = new SpannableString(getTitle());
            for (Object span : spannableString.getSpans(0, spannableString.length(), Object.class)) {
                spannableString.removeSpan(span);
            }
            setTitle(spannableString);
        } else {
            setTitle(getTitle());
        }
    }

    @Override
    public void setSummary(CharSequence summary) {
        // When locked, the summary passed in is discarded and the pro-feature text is shown
        // instead.
        if (mIsPreferenceEnabled) {
            super.setSummary(summary);
        } else {
            SpannableString spannableString = new SpannableString(getContext().getString(com.dftsoft.fopz.app.R.string.pro_feature));
            spannableString.setSpan(
                    new ForegroundColorSpan(getContext().getResources().getColor(com.dftsoft.fopz.app.R.color.color_pro)),
                    0,
                    spannableString.length(),
                    0);
            super.setSummary(spannableString);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (mIsWarning) {
            SpannableString spannableString = new SpannableString(title);
            spannableString.setSpan(
                    new ForegroundColorSpan(getContext().getResources().getColor(com.dftsoft.fopz.app.R.color.color_pro)),
                    0,
                    spannableString.length(),
                    0);
            super.setTitle(spannableString);
        } else {
            super.setTitle(title);
        }

    }

    @Override
    public void setEnabled(boolean enabled) {
        // A locked preference is forced enabled so that clicks still reach onClick and can open
        // the upgrade dialog.
        if (mIsPreferenceEnabled) {
            super.setEnabled(enabled);
        } else {
            super.setEnabled(true);
        }
    }

    @Override
    protected void onClick() {
        if (mIsPreferenceEnabled) {
            onClickPass();
        } else {
            // In any other host context, a click on a locked preference does nothing.
            if (getContext() instanceof SettingsActivity) {
                ((SettingsActivity) getContext()).callStartActivityForResult(null, GoProDialogFragment.class, null);
            } else if (getContext() instanceof WidgetConfigureActivity) {
                ((WidgetConfigureActivity) getContext()).callStartActivityForResult(null, GoProDialogFragment.class, null);
            }
        }
    }

    /**
     * Subclasses call this through super to keep the base Preference click behavior before running
     * their own logic.
     */
    protected void onClickPass() {
        super.onClick();
    }
}
