/*
 * Shows a grid of palette swatches, an optional custom color entry and an optional extra button,
 * and returns the chosen color to the hosting DialogActivity. Tapping a swatch or the button
 * changes mSelectedColor and redraws the grid through repopulateItems, which keeps the grid views
 * in step with the palette. The custom entry opens CustomColorPickerDialogFragment with request
 * code 0, and its result becomes the new selection. OK, or back when this is not the first
 * fragment, returns the selection plus a flag telling whether it is a palette color; callers read
 * both under the literal keys defined here.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.view.ColorTextView;
import com.welmerel.bizcal.view.TransparencyGradientDrawable;
import com.dftsoft.fopz.app.R;

public class ColorPickerDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    /**
     * These two keys must match the literal strings callers read from the result intent.
     */
    private static final String EXTRA_SELECTED_COLOR = "selected_color";
    private static final String EXTRA_COLOR_FROM_PALLETTE = "color_from_pallette";

    private static final String EXTRA_OPACITY_CUSTOM_COLOR_PICKER = "show_opacity_in_custom_color_picker";
    private static final String EXTRA_CUSTOM_COLOR_PICKER = "custom_picker";

    private GridLayout mColorGrid;

    private ColorTextView mPicker, mButton;

    /**
     * Palette from the arguments; must be non-empty because onCreate reads mColors[0] as a
     * fallback.
     */
    private int[] mColors;
    /**
     * mSelectedColor is the current choice; mCustomColor is the color the extra button applies
     * when tapped.
     */
    private int mSelectedColor, mCustomColor;
    private int mDefaultPadding;

    private boolean mShowOpacity;

    private DialogActivity mActivity;

    /**
     * A null title is left out, so getTitle falls back to the select_color string.
     */
    public static Bundle createBundle(String title, int[] colors, int color) {
        Bundle bundle = new Bundle();
        if (title != null) {
            bundle.putString("title", title);
        }
        bundle.putIntArray("color_array", colors);
        bundle.putInt(EXTRA_SELECTED_COLOR, color);
        return bundle;
    }

    public static Bundle createBundle(String title, int[] colors, int color, boolean showCustomPicker, boolean withOpacity) {
        Bundle bundle = createBundle(title, colors, color);
        bundle.putBoolean(EXTRA_CUSTOM_COLOR_PICKER, showCustomPicker);
        bundle.putBoolean(EXTRA_OPACITY_CUSTOM_COLOR_PICKER, withOpacity);
        return bundle;
    }

    /**
     * A null button text hides the extra button in getContentView.
     */
    public static Bundle createBundle(String title, int[] colors, int color, boolean showCustomPicker, boolean withOpacity, String btn, int btnColor) {
        Bundle bundle = createBundle(title, colors, color, showCustomPicker, withOpacity);
        bundle.putString("button_text", btn);
        bundle.putInt("button_color", btnColor);
        return bundle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = (DialogActivity) getActivity();

        mColors = getArguments().getIntArray("color_array");

        // The fallback mColors[0] is evaluated even when the key exists, so an empty palette
        // throws here.
        mSelectedColor = getArguments().getInt(EXTRA_SELECTED_COLOR, mColors[0]);
        mCustomColor = getArguments().getInt("button_color", mColors[0]);

        if (savedInstanceState != null) {
            // The selection saved before recreation takes precedence over the one passed in the
            // arguments.
            mSelectedColor = savedInstanceState.getInt(EXTRA_SELECTED_COLOR, mSelectedColor);
        }

        mDefaultPadding = getResources().getDimensionPixelSize(R.dimen.dialog_colors_grid_item_padding);
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_colors, container, false);

        mColorGrid = (GridLayout) view.findViewById(R.id.dialog_colors_grid);
        // Narrow screens under 340dp get five columns, others six.
        if (getResources().getConfiguration().screenWidthDp < 340) {
            mColorGrid.setColumnCount(5);
        } else {
            mColorGrid.setColumnCount(6);
        }

        mShowOpacity = getArguments().getBoolean(EXTRA_OPACITY_CUSTOM_COLOR_PICKER);

        mPicker = (ColorTextView) view.findViewById(R.id.dialog_colors_picker);
        // Starts in its neutral look; repopulateItems later shows the selection in it if the
        // selection is off the palette.
        mPicker.setColor(0, true);
        mPicker.setVisibility(getArguments().getBoolean(EXTRA_CUSTOM_COLOR_PICKER) ? View.VISIBLE : View.GONE);
        mPicker.setOnClickListener(this);
        mPicker.setText(mShowOpacity ? R.string.select_custom_color_transparency : R.string.select_custom_color);

        mButton = (ColorTextView) view.findViewById(R.id.dialog_colors_button);
        String text = getArguments().getString("button_text");
        mButton.setText(text);
        mButton.setColor(mCustomColor, false);
        mButton.setVisibility(text == null ? View.GONE : View.VISIBLE);
        mButton.setOnClickListener(this);

        repopulateItems();

        return view;
    }

    @Override
    public String getTitle(Resources res) {
        return getArguments().getString("title", res.getString(R.string.select_color));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPositiveButton(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only the first fragment of the activity gets a cancel button; for a nested picker,
        // leaving returns the selection instead.
        if (mActivity.getStartFragment().equals(getTag())) {
            setNegativeButton(R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callFinish();
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_SELECTED_COLOR, mSelectedColor);
    }

    private void repopulateItems() {
        // Does nothing before getContentView has created the grid.
        if (mColorGrid == null) return;
        final Context context = mColorGrid.getContext();

        // Add/remove any views that absolutely need it
        final int childCount = mColorGrid.getChildCount();
        final int length = mColors.length;
        // Reuses existing swatch views and only adds or removes the difference: 4 children and 6
        // colors add 2, 8 children and 6 colors remove the first 2.
        for (int i = 0 ; i < length - childCount ; i++) {
            mColorGrid.addView(LayoutInflater.from(context).inflate(R.layout.dialog_colors_item, mColorGrid, false));
        }
        for (int i = 0 ; i < childCount - length ; i++) {
            mColorGrid.removeViewAt(0);
        }

        boolean hasOriginalColor = false;

        for (int i = 0 ; i < length ; i++) {
            final int color = mColors[i];
            ImageView item = ((ImageView) mColorGrid.getChildAt(i));

            // Change color preview
            int size = 0;
            // Only with opacity does the drawable need a size: the full item size for the selected
            // swatch, minus twice the padding for the others; otherwise it stays 0.
            if (mShowOpacity) {
                size = (int) context.getResources().getDimension(R.dimen.dialog_colors_grid_item_size);
                if (color != mSelectedColor) {
                    size -= (mDefaultPadding * 2);
                }
            }
            item.setImageDrawable(getDrawable(getResources(), item.getDrawable(), color, mShowOpacity, size, context, false));

            // The selected swatch loses its padding so it draws larger than the rest.
            if (color == mSelectedColor) {
                item.setPadding(0, 0, 0, 0);
                hasOriginalColor = true;
            } else {
                item.setPadding(mDefaultPadding, mDefaultPadding, mDefaultPadding, mDefaultPadding);
            }

            item.setClickable(true);
            item.setFocusable(true);
            // The tag holds the swatch color that onClick reads back.
            item.setTag(color);
            item.setOnClickListener(this);
        }

        // A selection that is neither in the palette nor the button color is shown on the custom
        // entry instead.
        if (hasOriginalColor || mSelectedColor == mCustomColor) {
            // Show the normal picker
            mPicker.setColor(0, true);
        } else {
            // Show the custom color picker
            mPicker.setColor(mSelectedColor, false);
        }
    }

    public static Drawable getDrawable(Resources res, Drawable drawable, int color, boolean includeTransparency, int containerSizeForTransparency, Context context, boolean forceWithoutTransparency) {
        GradientDrawable circle;

        // Transparency always gets a fresh TransparencyGradientDrawable; otherwise an existing
        // plain GradientDrawable is reused and keeps its current shape.
        if (includeTransparency && !forceWithoutTransparency && context != null) {
            circle = new TransparencyGradientDrawable(context, containerSizeForTransparency);
            circle.setShape(GradientDrawable.RECTANGLE);
        } else if (drawable != null && drawable instanceof GradientDrawable && !(drawable instanceof TransparencyGradientDrawable)) {
            circle = (GradientDrawable) drawable;
        } else {
            circle = new GradientDrawable();
            circle.setShape(GradientDrawable.RECTANGLE);
        }

        int strokeColor;
        int borderWidth;

        // Color 0 gets a gray 2dp stroke; any other color gets a 1dp stroke.
        if (color == 0) {
            strokeColor = Color.parseColor("#ff999999");
            borderWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, res.getDisplayMetrics());
        } else {
            // Each channel is scaled to 192/256 of its value, so a red of 200 gives 150; Color.rgb
            // makes the stroke fully opaque.
            strokeColor = Color.rgb(Color.red(color) * 192 / 256, Color.green(color) * 192 / 256, Color.blue(color) * 192 / 256);
            borderWidth = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics()));
        }

        circle.setColor(color);
        circle.setStroke(borderWidth, strokeColor);

        return circle;
    }

    @Override
    public void onClick(View v) {
        // The custom picker receives the current selection and the opacity flag and answers with
        // request code 0.
        if (v == mPicker) {
            CustomColorPickerDialogFragment newFragment = new CustomColorPickerDialogFragment();
            newFragment.setArguments(CustomColorPickerDialogFragment.createBundle(getString(R.string.select_custom_color), mSelectedColor, mShowOpacity));
            mActivity.changeFragment(newFragment, "customcolorpicker", 0);
        } else if (v == mButton) {
            mSelectedColor = mCustomColor;
            repopulateItems();
        } else {
            // Only the grid swatches reach this branch, so the tag is always their Integer color.
            mSelectedColor = (Integer) v.getTag();
            repopulateItems();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                // Keeps the old selection if the custom picker sent no color.
                int color = data.getIntExtra(EXTRA_SELECTED_COLOR, mSelectedColor);
                mSelectedColor = color;

                repopulateItems();
            }
        }
    }

    @Override
    public void callFinish() {
        // As the first fragment, leaving cancels the activity; nested, it returns the current
        // selection with RESULT_OK.
        if (mActivity.getStartFragment().equals(getTag())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish();
        }
    }

    public void finish() {
        // Linear scan; the flag tells callers whether the color is a palette entry or a custom
        // color.
        boolean insideColorArray = false;
        for (int color : mColors) {
            if (color == mSelectedColor) {
                insideColorArray = true;
                break;
            }
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_SELECTED_COLOR, mSelectedColor);
        data.putExtra(EXTRA_COLOR_FROM_PALLETTE, insideColorArray);
        mActivity.finish(Activity.RESULT_OK, data);
    }
}
