/*
 * A checkbox preference built on BasePreference that keeps its checked state in a field, persists
 * it as a boolean and mirrors it onto the checkbox in the bound row. A row click reaches
 * onClickPass only when the feature is unlocked, and then flips the value if the change listener
 * accepts it. Dependents are disabled while the box is unchecked. A parcelable SavedState carries
 * the value across instance-state saves only when the preference is not persistent.
 */
package com.welmerel.bizcal.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dftsoft.fopz.app.R;

@SuppressWarnings("unused")
public class CheckBoxPreference extends BasePreference {

    private CheckBox mCheckBox;
    /**
     * Package-private rather than private. It is the source of truth, and the CheckBox view is
     * only a display of it.
     */
    boolean mChecked;
    /**
     * Ensures the first setChecked call persists even when the value equals the field's default
     * false.
     */
    private boolean mCheckedSet;

    public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.preference_checkbox);
    }

    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_checkbox);
    }

    public CheckBoxPreference(Context context) {
        this(context, null);
        setWidgetLayoutResource(R.layout.preference_checkbox);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Only these two keys get room for a long summary, up to 100 lines.
        if (getKey() != null && (getKey().equals("analytics_opt_in") || getKey().equals("crashlytics_opt_in"))) {
            TextView summary = (TextView) view.findViewById(android.R.id.summary);
            if (summary != null) {
                summary.setMaxLines(100);
            }
        }
        // The widget layout must contain a view with this id, or the following lines throw.
        mCheckBox = (CheckBox) view.findViewById(com.android.calendar.R.id.checkbox);

        mCheckBox.setChecked(mChecked);

        mCheckBox.setEnabled(mIsPreferenceEnabled);
        // The checkbox does not take touches itself, so toggling happens only through the row
        // click and onClickPass.
        mCheckBox.setClickable(false);
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        // The change listener can veto the flip. In that case the field, storage and view all stay
        // as they were.
        boolean newValue = !isChecked();
        if (callChangeListener(newValue)) {
            setChecked(newValue);
        }
    }

    public void setChecked(boolean checked) {
        // The value is persisted on every first call and on every real change. Dependents and
        // listeners are notified only on a real change.
        boolean changed = this.mChecked != checked;
        if (changed || !mCheckedSet) {
            this.mChecked = checked;
            mCheckedSet = true;
            persistBoolean(checked);
            if (mCheckBox != null) {
                mCheckBox.setChecked(mChecked);
            }
            if (changed) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public boolean shouldDisableDependents() {
        // Unchecked always disables dependents. Checked defers to the base rule.
        boolean shouldDisableDependents = !mChecked;
        return shouldDisableDependents || super.shouldDisableDependents();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // A default missing from XML reads as false.
        return a.getBoolean(index, false);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the current field value, false unless set earlier, is the fallback when
        // nothing is stored.
        setChecked(restoreValue ? getPersistedBoolean(mChecked) : (Boolean) defaultValue);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference is reloaded from storage, so only the base state is saved.
        if (isPersistent()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.checked = isChecked();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The exact class check passes foreign state to the base class rather than casting it.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        setChecked(myState.checked);
    }

    static class SavedState extends Preference.BaseSavedState {
        boolean checked;

        SavedState(Parcel source) {
            super(source);
            // The field is read after the base state and as the same 1/0 int that writeToParcel
            // writes, so both methods must keep the same order.
            checked = source.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(checked ? 1 : 0);
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
