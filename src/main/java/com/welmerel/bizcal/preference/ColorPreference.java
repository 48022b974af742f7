/*
 * A color preference that shows the current color as a swatch in its row and persists it as an
 * int. Clicking an unlocked preference opens ColorPickerDialogFragment through the hosting
 * SettingsActivity with the title, the color choices and the current value. The chosen color
 * returns through onActivityResult under the "selected_color" extra and is applied through
 * setValue. The color choices, item layout and column count come from XML attributes, and each
 * constructor sets defaults before reading them.
 */
package com.welmerel.bizcal.preference;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.welmerel.bizcal.ui.dialogs.ColorPickerDialogFragment;
import com.welmerel.bizcal.ui.settings.SettingsActivity;
import com.dftsoft.fopz.app.R;

@SuppressWarnings("unused")
public class ColorPreference extends BasePreference implements PreferenceManager.OnActivityResultListener {

    /**
     * Stays empty unless XML names a color array. An empty array is then what the picker receives.
     */
    private int[] mColorChoices;
    private int mValue;
    private ImageView mPreviewView;
    private int mItemLayoutId;
    private int mNumColumns;

    public ColorPreference(Context context) {
        super(context);
        mColorChoices = new int[0];
        mValue = 0;
        mItemLayoutId = R.layout.dialog_colors_item;
        mNumColumns = 5;
        initAttrs(null, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mColorChoices = new int[0];
        mValue = 0;
        mItemLayoutId = R.layout.dialog_colors_item;
        mNumColumns = 5;
        initAttrs(attrs, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mColorChoices = new int[0];
        mValue = 0;
        mItemLayoutId = R.layout.dialog_colors_item;
        mNumColumns = 5;
        initAttrs(attrs, defStyle);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        // Attribute index 1 is the item layout, index 2 the column count, and index 0 a
        // string-array resource of colors. An attribute left out of the XML keeps the default set
        // by the constructor.
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ColorPreference, defStyle, defStyle);
        try {
            mItemLayoutId = a.getResourceId(1, mItemLayoutId);
            mNumColumns = a.getInteger(2, mNumColumns);

            int colorValues = a.getResourceId(0, 0);
            // Each string goes through Color.parseColor, which accepts forms such as "#RRGGBB" and
            // "#AARRGGBB" and throws IllegalArgumentException on anything else.
            if (colorValues > 0) {
                String[] colorValuesString = a.getResources().getStringArray(colorValues);
                mColorChoices = new int[colorValuesString.length];
                for (int i = 0; i < colorValuesString.length; i++) {
                    mColorChoices[i] = Color.parseColor(colorValuesString[i]);
                }
            }
        } finally {
            a.recycle();
        }
        // The item layout also serves as the row's widget, which is where onBindView finds the
        // swatch.
        setWidgetLayoutResource(mItemLayoutId);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // The widget layout must contain dialog_colors_image, or the next line throws.
        mPreviewView = (ImageView) view.findViewById(R.id.dialog_colors_image);
        mPreviewView.setImageDrawable(new ColorDrawable(mValue));
    }

    public void setValue(int value) {
        // If the change listener refuses, the value, storage and preview all stay unchanged.
        if (callChangeListener(value)) {
            mValue = value;
            persistInt(mValue);
            notifyChanged();
        }
    }

    @Override
    protected void onClickPass() {
        super.onClickPass();

        Bundle extras = ColorPickerDialogFragment.createBundle(getTitle().toString(), mColorChoices, mValue, true, false);
        ((SettingsActivity) getContext()).callStartActivityForResult(this, ColorPickerDialogFragment.class, extras);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
       // A result other than RESULT_OK leaves the value alone. A missing extra falls back to the
       // current color, which re-applies it.
       if (resultCode == Activity.RESULT_OK) {
           setValue(data.getIntExtra("selected_color", mValue));
           // The preview is repainted from mValue, so a vetoed change keeps showing the old color.
           mPreviewView.setImageDrawable(new ColorDrawable(mValue));
       }

        // Returns true for every result, so the result is reported as handled whatever its request
        // code.
        return true;
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When nothing is stored, restore falls back to 0.
        setValue(restoreValue ? getPersistedInt(0) : (Integer) defaultValue);
    }
}
