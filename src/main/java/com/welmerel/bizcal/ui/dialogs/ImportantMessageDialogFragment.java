/*
 * Confirmation dialog whose positive button stays disabled and greyed until its checkbox is
 * ticked. createBundle supplies the title, message, checkbox text, button labels and an html flag.
 * Plain text has its first quoted span set bold, while html text is parsed instead. Either button,
 * and callFinish when this is not the activity's start fragment, returns RESULT_OK with every
 * argument plus a boolean "choice" extra.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.ColorInt;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

public class ImportantMessageDialogFragment extends BaseDialogFragment {

    @Override
    public String getTitle(Resources resources) {
        return getArguments().getString("title", "");
    }

    /**
     * A null negative label leaves the dialog with no negative button.
     */
    public static Bundle createBundle(String title, String mainText, String checkboxText, String positive, String negative, boolean html) {
        Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("main_text", mainText);
        bundle.putString("checkbox_text", checkboxText);
        bundle.putString("positive", positive);
        bundle.putString("negative", negative);
        bundle.putBoolean("html", html);

        return bundle;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_important_message, container, false);

        TextView mainText = (TextView) view.findViewById(R.id.dialog_important_message);

        TypedValue typedValue = new TypedValue();
        // The disabled color comes from the theme attribute's resource id. The enabled color is
        // read from the positive button before it is greyed below, so mPositiveButton must already
        // exist when getContentView runs.
        mActivity.getTheme().resolveAttribute(R.attr.numberpicker_number_disabled, typedValue, true);

        @ColorInt int disabledTextColor = ContextCompat.getColor(mActivity, typedValue.resourceId);
        @ColorInt int highlightTextColor = mPositiveButton.getCurrentTextColor();

        String text = getArguments().getString("main_text", null);

        if (!getArguments().getBoolean("html", false)) {
            SpannableStringBuilder textBuilder = new SpannableStringBuilder(text);
            // Only the characters between the first two double quotes turn bold, not the quotes
            // themselves. In Tap "Save" now the quotes sit at 4 and 9, so indices 5 to 8, spelling
            // Save, become bold. With fewer than two quotes the text stays plain.
            int firstQuoteStart = text.indexOf('\"');

            if (firstQuoteStart != -1) {
                int secondQuoteStart = text.indexOf('\"', firstQuoteStart + 1);

                if (secondQuoteStart != -1) {
                    textBuilder.setSpan(new StyleSpan(Typeface.BOLD), firstQuoteStart + 1, secondQuoteStart, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }

            mainText.setText(textBuilder);
        } else {
            mainText.setText(Util.fromHtml(text));
        }

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_important_checkbox);

        checkBox.setText(Util.fromHtml(getArguments().getString("checkbox_text", null)));

        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unticking greys and disables the button again, so the state follows every change
                // of the box.
                mPositiveButton.setEnabled(isChecked);
                mPositiveButton.setTextColor(isChecked ? highlightTextColor : disabledTextColor);
            }
        });

        // The button starts disabled, since the checkbox starts unticked.
        mPositiveButton.setEnabled(false);
        mPositiveButton.setTextColor(disabledTextColor);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setPositiveButton(getArguments().getString("positive"), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });

        String negative = getArguments().getString("negative");

        // With no "negative" argument, only the positive button is set.
        if (negative != null) {
            setNegativeButton(negative, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish(false);
                }
            });
        }
    }

    @Override
    public void callFinish() {
        // When this dialog is the activity's start fragment, it ends with RESULT_CANCELED and no
        // intent. Otherwise it reports a negative choice with RESULT_OK.
        if (mActivity.getStartFragment().equals(getTag())) {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        } else {
            finish(false);
        }
    }

    /**
     * The result holds every argument copied over, then "choice": true from the positive button,
     * and false from the negative one or from callFinish.
     */
    public void finish(boolean choice) {

        Intent intent = new Intent();

        if (getArguments() != null) {
            intent.putExtras(getArguments());
        }
        intent.putExtra("choice", choice);

        mActivity.finish(Activity.RESULT_OK, intent);
    }
}
