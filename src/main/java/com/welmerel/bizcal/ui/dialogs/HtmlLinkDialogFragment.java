/*
 * Dialog for editing a link's display text and target, prefilled from its argument bundle, that
 * returns both through the hosting activity's finish call. createBundle builds the arguments.
 * getContentView reads them into the two fields and mSelection. onActivityCreated wires the
 * buttons. finish trims the input, adds a scheme when none is given, and returns the text, link
 * and unchanged selection with RESULT_OK, or RESULT_CANCELED with no intent on cancel.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.dftsoft.fopz.app.R;

public class HtmlLinkDialogFragment extends BaseDialogFragment {

    private EditText mText;
    private EditText mLink;
    private TextInputLayout mTextLayout;

    /**
     * Passed through unchanged from the "selection" argument to the "selection" result extra, and
     * stays 0 when there are no arguments.
     */
    private int mSelection;

    @Override
    public String getTitle(Resources resources) {
        return getString(R.string.html_link_dialog_fragment_title);
    }

    /**
     * The keys here must match the ones getContentView reads. A null text or link leaves the
     * matching field as inflated.
     */
    public static Bundle createBundle(String text, String link, int selection) {
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putString("link", link);
        bundle.putInt("selection", selection);

        return bundle;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_html_link, container, false);
        mTextLayout = (TextInputLayout) view.findViewById(R.id.dialog_html_link_text_to_display_layout);
        mText = (EditText) view.findViewById(R.id.dialog_html_link_text_to_display);
        mLink = (EditText) view.findViewById(R.id.dialog_html_link_link);

        Bundle arguments = getArguments();

        if (arguments != null) {
            String text = arguments.getString("text");
            String link = arguments.getString("link");
            if (text != null) {
                mText.setText(text);
            }
            if (link != null) {
                mLink.setText(link);
            }
            // getInt yields 0 when the key is missing.
            mSelection = arguments.getInt("selection");
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any focus change on the link field, gained or lost, turns hint animation back on for the
        // display-text layout.
        mLink.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                mTextLayout.setHintAnimationEnabled(true);
            }
        });

        setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(true);
            }
        });

        setNegativeButton(getString(R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(false);
            }
        });
    }

    private void finish(boolean positive) {
        if (positive) {
            Intent intent = new Intent();

            String link = mLink.getText().toString().trim();
            if (link.length() > 0 && !link.matches("(?is)https?://.*")) {
                link = "http://".concat(link);
            }
            intent.putExtra("link", link);
            intent.putExtra("text", mText.getText().toString().trim());
            intent.putExtra("selection", mSelection);

            // The result carries the link, the trimmed display text and the selection received in
            // the arguments.
            mActivity.finish(Activity.RESULT_OK, intent);
        } else {
            mActivity.finish(Activity.RESULT_CANCELED, null);
        }

    }

    @Override
    public void callFinish() {

    }
}
