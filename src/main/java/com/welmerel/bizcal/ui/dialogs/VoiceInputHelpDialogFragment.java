/*
 * Builds the voice-input help dialog. It picks a language parser from the device locale,
 * underlines in each example text the first stretch that matches that parser's expression, and
 * wires a header that toggles an extra section. All setup happens in getContentView, and the
 * parser is chosen before any markKeyword call because every keyword expression comes from it. The
 * two markKeyword overloads share the underlining, and the String form compiles a case-insensitive
 * pattern first. The OK button and callFinish both end through finish, which finishes mActivity.
 */
package com.welmerel.bizcal.ui.dialogs;

import android.content.res.Resources;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welmerel.bizcal.languageparsing.DELanguageParser;
import com.welmerel.bizcal.languageparsing.ENLanguageParser;
import com.welmerel.bizcal.languageparsing.FRLanguageParser;
import com.welmerel.bizcal.languageparsing.JALanguageParser;
import com.welmerel.bizcal.languageparsing.LanguageParser;
import com.welmerel.bizcal.ui.BaseDialogFragment;
import com.welmerel.bizcal.view.IconTextView;
import com.dftsoft.fopz.app.R;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VoiceInputHelpDialogFragment extends BaseDialogFragment {

    /**
     * Whether the extra section is shown. It starts collapsed and flips on each tap of the expand
     * header.
     */
    private boolean mExpanded = false;
    private LanguageParser mLanguageParser;

    @Override
    protected View getContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.dialog_voice_input_help, container, false);

        // Only the language code is compared, so every region of a listed language gets that
        // language's parser.
        String language = Locale.getDefault().getLanguage();
        if ("en".equals(language)) {
            mLanguageParser = new ENLanguageParser();
        } else if ("de".equals(language)) {
            mLanguageParser = new DELanguageParser();
        } else if ("fr".equals(language)) {
            mLanguageParser = new FRLanguageParser();
            // French and Japanese hide the first location example. It is still passed to
            // markKeyword below, which underlines its text even though the view is not shown.
            rootView.findViewById(R.id.dialog_voice_input_location_example_1).setVisibility(View.GONE);
        } else if ("ja".equals(language)) {
            mLanguageParser = new JALanguageParser();
            rootView.findViewById(R.id.dialog_voice_input_location_example_1).setVisibility(View.GONE);
        } else {
            // Fall back to English for all other languages
            mLanguageParser = new ENLanguageParser();
        }

        // Each example is underlined at its first match only. A text with no match is left
        // unchanged.
        markKeyword((IconTextView) rootView.findViewById(R.id.dialog_voice_input_location_example_1),
                mLanguageParser.getLocationExpression(), 0);
        markKeyword((IconTextView) rootView.findViewById(R.id.dialog_voice_input_location_example_2),
                mLanguageParser.getComponentsExpression(), 0);
        markKeyword((IconTextView) rootView.findViewById(R.id.dialog_voice_input_description),
                getExpressionFromIdentifier(mLanguageParser.getDescriptionIdentifier()), 0);
        markKeyword((IconTextView) rootView.findViewById(R.id.dialog_voice_input_reminder_example),
                getExpressionFromIdentifier(mLanguageParser.getReminderIdentifier()), 0);
        // The repetition patterns use an offset of 1, so the underline starts one character after
        // the start of the match.
        markKeyword((IconTextView) rootView.findViewById(R.id.dialog_voice_input_repetition_example_1),
                mLanguageParser.getRepetitionWeeklyPattern(), 1);
        markKeyword((IconTextView) rootView.findViewById(R.id.dialog_voice_input_repetition_example_2),
                mLanguageParser.getRepetitionMonthlyByDayPattern(), 1);
        markKeyword((IconTextView) rootView.findViewById(R.id.dialog_voice_input_repetition_example_3),
                mLanguageParser.getRepetitionMonthlyByWeekPattern(), 1);

        FrameLayout layout = ((FrameLayout) rootView.findViewById(R.id.dialog_voice_input_help_expand_layout));
        final IconTextView expandIconTextView = ((IconTextView) rootView.findViewById(R.id.dialog_voice_input_help_expand_icon_text_view));

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is flipped first so the icon, the section visibility and the label all
                // follow the new state. Collapsed shows the expand-more icon with the show-more
                // label, and expanded shows the opposite.
                mExpanded = !mExpanded;

                expandIconTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
                        getResources().getDrawable(mExpanded ? R.drawable.ic_expand_less_24dp
                                : R.drawable.ic_expand_more_24dp), null, null, null);
                rootView.findViewById(R.id.dialog_voice_input_expand_layout).setVisibility(mExpanded ? View.VISIBLE : View.GONE);
                expandIconTextView.setText(getResources().getString(mExpanded ? R.string.voice_input_show_less : R.string.voice_input_show_more));
            }
        });

        return rootView;
    }

    private void markKeyword(IconTextView iconTextView, String expression, int groupOffset) {
        markKeyword(iconTextView, Pattern.compile(expression, Pattern.CASE_INSENSITIVE), groupOffset);
    }

    /**
     * Underlines only the first match. For a match at 5..12 with groupOffset 1, characters 6 to 11
     * are underlined, since end is exclusive. The text is read through toString into a new
     * SpannableString, so spans already on the view's text are not kept.
     */
    private void markKeyword(IconTextView iconTextView, Pattern pattern, int groupOffset) {
        String text = iconTextView.getText().toString();

        Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            int start = matcher.start() + groupOffset;
            int end = matcher.end();

            Spannable spannable = new SpannableString(text);
            spannable.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            iconTextView.setText(spannable);
        }
    }

    /**
     * Joins the identifiers into a regex alternation: {"a","b"} gives "a|b". The loop leaves a
     * trailing bar that substring then trims. The array needs at least one element, because an
     * empty one leaves "" and substring(0, -1) throws.
     */
    private String getExpressionFromIdentifier(String[] identifier) {
        String expression = "";
        for (int i = 0, z = identifier.length; i < z; i++) {
            expression += identifier[i] + "|";
        }
        return expression.substring(0, expression.length() - 1);
    }

    @Override
    public String getTitle(Resources res) {
        return res.getString(R.string.voice_input_title);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The OK button ends the dialog the same way callFinish does, by finishing the host
        // activity.
        setPositiveButton(getString(R.string.ok), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void callFinish() {
        finish();
    }

    public void finish() {
        mActivity.finish();
    }
}
