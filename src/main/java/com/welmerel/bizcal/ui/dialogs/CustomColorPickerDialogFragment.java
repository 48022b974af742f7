/*
 * Hosts a color picker in a dialog activity and keeps a color wheel with saturation and value
 * bars, plus an optional opacity bar, in step with a hex text field. The current color lives in
 * mColor. Moving the wheel rewrites the hex text through setEditTextHex. A complete hex entry is
 * parsed and pushed back to the wheel, and mColorString stops the two listeners from feeding each
 * other. The color survives recreation through saved state, and both OK and callFinish return it
 * to the DialogActivity as "selected_color" with RESULT_OK.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.welmerel.bizcal.misc.CommonTextWatcher;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.LogUtil;
import com.dftsoft.fopz.app.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.OpacityBar;
import com.larswerkman.holocolorpicker.SaturationBar;
import com.larswerkman.holocolorpicker.ValueBar;

public class CustomColorPickerDialogFragment extends BaseDialogFragment {

    /**
     * ARGB color being edited; both listeners write it, and finish returns it.
     */
    private int mColor;
    private ColorPicker mColorPicker;
    private EditText mHexText;
    /**
     * Hex text last written to or accepted from the field; both listeners compare new text against
     * it so a value that is already shown is not parsed or set again.
     */
    private String mColorString;
    private boolean mShowOpacityBar;
    private DialogActivity mActivity;

    /**
     * A null title leaves the key out, so getTitle falls back to the default string; without the
     * opacity overload the flag reads as false in onCreate.
     */
    public static Bundle createBundle(String title, int color) {
        Bundle args = new Bundle();
        if (title != null) {
            args.putString("title", title);
        }
        args.putInt("selected_color", color);
        return args;
    }

    public static Bundle createBundle(String title, int color, boolean enableOpacity) {
        Bundle args = createBundle(title, color);
        args.putBoolean("opacity", enableOpacity);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        mColor = getArguments().getInt("selected_color");
        mShowOpacityBar = getArguments().getBoolean("opacity");

        // The saved color wins over the argument color, so recreating the fragment keeps the color
        // the user was editing.
        if (savedInstanceState != null) {
            mColor = savedInstanceState.getInt("selected_color");
        }

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View customColorDialogView = inflater.inflate(R.layout.dialog_customcolors, parent, false);

        // Eight hex digits (AARRGGBB) with opacity, six (RRGGBB) without; the watcher also
        // requires exactly this length before parsing.
        final int maxLength = mShowOpacityBar ? 8: 6;
        mHexText = customColorDialogView.findViewById(R.id.dialog_customcolors_edittext);
        mHexText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });

        mColorPicker = customColorDialogView.findViewById(R.id.dialog_customcolors_picker);

        SaturationBar saturationBar = customColorDialogView.findViewById(R.id.dialog_customcolors_saturation);
        ValueBar valueBar = customColorDialogView.findViewById(R.id.dialog_customcolors_value);
        mColorPicker.addSaturationBar(saturationBar);
        mColorPicker.addValueBar(valueBar);

        if (mShowOpacityBar) {
            ImageView img = customColorDialogView.findViewById(R.id.dialog_customcolors_background);
            try {
                // Puts the wallpaper behind the preview so transparency can be seen; if access
                // throws SecurityException, the layout's default background stays.
                img.setImageDrawable(WallpaperManager.getInstance(mActivity).getDrawable());
            } catch (SecurityException e) {
                // Wallpaper not accessible, keep the default background
            }
            OpacityBar opacityBar = customColorDialogView.findViewById(R.id.dialog_customcolors_opacity);
            mColorPicker.addOpacityBar(opacityBar);
            opacityBar.setVisibility(View.VISIBLE);
        }
        mColorPicker.setColor(mColor);
        // The old center color is taken from the picker after setColor, so the "before" swatch
        // shows the start color as the picker holds it.
        mColorPicker.setOldCenterColor(mColorPicker.getColor());
        setEditTextHex();

        mColorPicker.setOnColorChangedListener(new ColorPicker.OnColorChangedListener() {
            @Override
            public void onColorChanged(int color) {
                // When the text watcher has just set this color on the wheel, the callback reports
                // the same value and the hex field is not rewritten.
                if (color != mColor) {
                    mColor = color;
                    setEditTextHex();
                }
            }
        });
        mHexText.addTextChangedListener(new CommonTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String hex = mHexText.getText().toString();
                // Partial input is ignored until it is complete, e.g. "FF00" with a six-digit
                // limit; text equal to mColorString was written by setEditTextHex and needs no
                // parsing.
                if (!TextUtils.equals(hex, mColorString) && hex.length() == maxLength) {
                    try {
                        // "#RRGGBB" parses as an opaque color and "#AARRGGBB" keeps its alpha; a
                        // non-hex digit throws NumberFormatException, which is logged and leaves
                        // the color unchanged.
                        int color = Color.parseColor("#" + hex);
                        if (color != mColor) {
                            mColor = color;
                            mColorString = hex;
                            mColorPicker.setColor(mColor);
                        }
                    } catch (NumberFormatException e) {
                        LogUtil.logException(e);
                    }
                }
            }
        });
        return customColorDialogView;
    }

    private void setEditTextHex() {
        String hex;
        if (mShowOpacityBar) {
            // Example: opaque red 0xFFFF0000 becomes "FFFF0000" here, while the mask below drops
            // the alpha byte and gives "FF0000".
            hex = String.format("%08X", mColor);
        } else {
            hex = String.format("%06X", 0xFFFFFF & mColor);
        }
        // mColorString is updated before setText, so the watcher that fires from setText finds
        // equal text and does not parse it back.
        if (!TextUtils.equals(hex, mColorString)) {
            mColorString = hex;
            mHexText.setText(mColorString);
        }
    }

    @Override
    public String getTitle(Resources res) {
        return getArguments().getString("title", res.getString(R.string.select_color));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the working color under the same key that onCreate reads back.
        outState.putInt("selected_color", mColor);
    }

    @Override
    public void callFinish() {
        finish();
    }

    /**
     * Returns the current color even if the hex field holds an incomplete entry, because only
     * complete entries ever change mColor.
     */
    public void finish() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("selected_color", mColor);
        mActivity.finish(Activity.RESULT_OK, returnIntent);
    }
}
