/*
 * A rich-text editor view built on KnifeText that converts between HTML and spanned text and edits
 * bold, italic, underline, bulleted and numbered lines. fromHtml parses through MyKnifeParser, and
 * switchToKnifeStyle then swaps plain bullet, link and number spans for drawing spans sized from
 * resources; toHtml serializes back through the same parser. The list methods split the text on
 * "\n" and find each line's start by summing the earlier line lengths plus one per newline, so a
 * line's offsets are only valid until the text is next edited. After any list change, cleanOrdered
 * renumbers each run of numbered lines from 1. The hosting context must be an EditActivity, whose
 * toolbar buttons are refreshed on selection changes and when formats are cleared.
 */
package com.welmerel.bizcal.view;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.welmerel.bizcal.ui.EditActivity;
import com.welmerel.bizcal.util.MyKnifeParser;
import com.welmerel.bizcal.util.MyNumberSpan;
import com.welmerel.bizcal.util.Util;
import com.dftsoft.fopz.app.R;

import io.github.mthli.knife.KnifeBulletSpan;
import io.github.mthli.knife.KnifePart;
import io.github.mthli.knife.KnifeText;
import io.github.mthli.knife.KnifeURLSpan;

import java.util.ArrayList;

public class RichEditText extends KnifeText {

    /**
     * Set by fromHtml when the loaded text contained HTML; toHtml ORs it with containsAnyStyle, so
     * loaded HTML is still reported as formatted after every span is gone.
     */
    private boolean mContainsHtml;
    /**
     * Holds the context cast to EditActivity; every constructor casts, so a context of any other
     * type throws ClassCastException during construction.
     */
    private EditActivity mEditActivity;
    /**
     * Bullet color for every KnifeBulletSpan; only the two-argument constructor resolves it, so
     * views built through the other constructors keep the int default 0.
     */
    private int mBulletColor;


    /**
     * Constructor for code-created views; it does no theme lookup, so mBulletColor stays 0.
     */
    public RichEditText(Context context) {
        super(context);
        mEditActivity = ((EditActivity)context);
    }

    /**
     * Inflation constructor; it stores the activity and resolves the bullet color from the theme.
     */
    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        mEditActivity = ((EditActivity)context);

        TypedValue typedValue = new TypedValue();
        // resolveAttribute with true follows references, so typedValue.resourceId names the color
        // resource that getColor turns into a packed color value.
        mEditActivity.getTheme().resolveAttribute(R.attr.html_bullet_color, typedValue, true);

        mBulletColor = ContextCompat.getColor(mEditActivity, typedValue.resourceId);
    }

    /**
     * Styled inflation constructor; like the one-argument form it leaves mBulletColor at 0.
     */
    public RichEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mEditActivity = ((EditActivity)context);
    }

    /**
     * Serializes the editable text; the last argument is true when the text was loaded as HTML or
     * currently carries any style, link, paragraph or plain underline span.
     */
    @Override
    public String toHtml() {
        return MyKnifeParser.toHtml(getEditableText(), getPaint(), getContext(), mContainsHtml || containsAnyStyle());
    }

    /**
     * Loads either HTML or plain text, choosing the path with Util.textContainsHTML and recording
     * the choice in mContainsHtml for toHtml.
     */
    @Override
    public void fromHtml(String html) {
        if (Util.textContainsHTML(html)){
            mContainsHtml = true;

            // Parsing into a builder lets the spans be replaced over the whole length before
            // setText displays the result.
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(MyKnifeParser.fromHtml(html, getPaint(), getContext()));

                switchToKnifeStyle(ssb, 0, ssb.length());
                setText(ssb);
        }
        else {
            // Plain text is set as is and clears the flag, so toHtml then decides from the spans
            // alone.
            mContainsHtml = false;

            setText(html);
        }
    }

    /**
     * Replaces the bullet, link and number spans that overlap [start, end) with spans that draw in
     * this view's style. Each new span covers the old span's range with EXCLUSIVE_EXCLUSIVE flags,
     * so typing at a span's edge does not extend it.
     */
    @Override
    protected void switchToKnifeStyle(Editable editable, int start, int end) {
        // Support KnifeBulletSpan
        BulletSpan[] bulletSpans = editable.getSpans(start, end, BulletSpan.class);
        // Radius and gap come from dimension resources and are truncated to int pixels when cast.
        for (int i = 0; i < bulletSpans.length; i ++) {
            BulletSpan span = bulletSpans[i];
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);

            editable.removeSpan(span);

            editable.setSpan(
                    new KnifeBulletSpan(
                            mBulletColor,
                            (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius),
                            (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                    ),
                    spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        // Support KnifeURLSpan
        URLSpan[] urlSpans = editable.getSpans(start, end, URLSpan.class);
        // Each link keeps its URL and gets a KnifeURLSpan colored with the brand_blue resource.
        for (URLSpan span : urlSpans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);

            editable.removeSpan(span);

            editable.setSpan(
                    new KnifeURLSpan(
                            span.getURL(),
                            ContextCompat.getColor(getContext(), R.color.brand_blue),
                            true
                    ),
                    spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }

        //Support MyNumberSpan
        MyNumberSpan[] numberSpans = editable.getSpans(start, end, MyNumberSpan.class);
        // Number spans are rebuilt with this view's current paint, which the parsed spans did not
        // have.
        for (MyNumberSpan span : numberSpans) {
            int spanStart = editable.getSpanStart(span);
            int spanEnd = editable.getSpanEnd(span);
            editable.removeSpan(span);

            String number = span.getNumber();
            // The number text is cut at its first '.', so a span whose number reads "12." is
            // rebuilt as number 12.
            int intNumber = Integer.valueOf(number.substring(0, number.indexOf(".")));
            editable.setSpan(
                    new MyNumberSpan(getPaint(), intNumber),
                    spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        }
    }

    /**
     * With a selection, removes style spans inside it and every bullet and number span touching
     * it; with only a cursor, drops all spans from the whole text. Both paths then refresh the
     * toolbar.
     */
    @Override
    public void clearFormats() {
        if (getSelectionStart() != getSelectionEnd()) {
            // Spans come from the range before the loop, so the spans it sets for the head and
            // tail are not revisited in this pass.
            for (StyleSpan old : getEditableText().getSpans(getSelectionStart(), getSelectionEnd(), StyleSpan.class)) {
                StyleSpan now_start = new StyleSpan(old.getStyle());
                StyleSpan now_end = new StyleSpan(old.getStyle());
                // For example, a bold span over [2, 10) with the selection [4, 6) is removed and
                // replaced by bold spans over [2, 4) and [6, 10).
                int spanStart = getEditableText().getSpanStart(old);
                int spanEnd = getEditableText().getSpanEnd(old);

                getEditableText().removeSpan(old);

                // The parts of the span outside the selection are restored: the head
                // [spanStart, selStart) and the tail [selEnd, spanEnd).
                if (spanStart < getSelectionStart()) {
                    getEditableText().setSpan(now_start, spanStart, getSelectionStart(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (spanEnd > getSelectionEnd()) {
                    getEditableText().setSpan(now_end, getSelectionEnd(), spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

            // The range starts one character before the selection, so a list span that ends
            // exactly at the selection start also overlaps the range and is removed.
            for (BulletSpan span : getEditableText().getSpans(getSelectionStart() - 1, getSelectionEnd(), BulletSpan.class)) {
                getEditableText().removeSpan(span);
            }

            for (MyNumberSpan span : getEditableText().getSpans(getSelectionStart() - 1, getSelectionEnd(), MyNumberSpan.class)) {
                getEditableText().removeSpan(span);
            }
        }
        else {
            // clear text formatting
            setText(getEditableText().toString());
            // setText resets the cursor, so it is moved to the end of the now unstyled text.
            setSelection(getEditableText().length());
        }
        // Buttons 0 through 5 (bold, italic, underline, bullet list, numbered list, link) are each
        // refreshed with their index so their states match the cleared text.
        if (mEditActivity != null){
            mEditActivity.updateHtmlToolbar(0, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_bold));
            mEditActivity.updateHtmlToolbar(1, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_italic));
            mEditActivity.updateHtmlToolbar(2, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_underlined));
            mEditActivity.updateHtmlToolbar(3, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_list));
            mEditActivity.updateHtmlToolbar(4, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_ordered_list));
            mEditActivity.updateHtmlToolbar(5, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_link));
        }

    }

    /**
     * Every cursor or selection move refreshes all six toolbar buttons, so the toolbar always
     * reflects the formatting at the new selection.
     */
    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);

        // The null check covers any call that arrives while the superclass constructor runs,
        // before mEditActivity is assigned.
        if (mEditActivity != null) {
            mEditActivity.updateHtmlToolbar(0, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_bold));
            mEditActivity.updateHtmlToolbar(1, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_italic));
            mEditActivity.updateHtmlToolbar(2, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_underlined));
            mEditActivity.updateHtmlToolbar(3, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_list));
            mEditActivity.updateHtmlToolbar(4, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_ordered_list));
            mEditActivity.updateHtmlToolbar(5, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_link));
        }
    }


    /**
     * Applies a style span over [start, end) with INCLUSIVE_INCLUSIVE flags, so text typed at
     * either edge takes the style; when start equals end an empty span at the cursor styles the
     * next typed text. Style values other than the four Typeface constants are ignored.
     */
    @Override
    protected void styleValid(int style, int start, int end) {
        switch (style) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
            case Typeface.ITALIC:
            case Typeface.BOLD_ITALIC:
                if (start > end) {
                    return;
                }

                // Set selection's style span valid
                getEditableText().setSpan(new StyleSpan(style), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                break;
            default:
                break;
        }
    }

    /**
     * Variant that takes the span flags from the caller and skips empty ranges; styleInvalid uses
     * it to restore the leftover head and tail of a span without letting them grow.
     */
    protected void styleValid(int style, int start, int end, int flag) {
        switch (style) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
            case Typeface.ITALIC:
            case Typeface.BOLD_ITALIC:
                if (start >= end) {
                    return;
                }

                // Set selection's style span valid
                getEditableText().setSpan(new StyleSpan(style), start, end, flag);
                break;
            default:
                break;
        }
    }

    /**
     * Removes one style from [start, end) and restores any part of an affected span that lies
     * outside it. Spans are matched by exact style, so removing BOLD leaves a BOLD_ITALIC span
     * untouched.
     */
    @Override
    protected void styleInvalid(int style, int start, int end) {
        switch (style) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
            case Typeface.ITALIC:
            case Typeface.BOLD_ITALIC:
                if (start > end) {
                    return;
                }

                // Set selection's style span invalid
                StyleSpan[] spans = getEditableText().getSpans(start, end, StyleSpan.class);
                // Positions are captured before removeSpan, because a detached span no longer
                // reports its start or end.
                ArrayList<KnifePart> parts = new ArrayList<>();
                for (StyleSpan span : spans) {
                    if (span.getStyle() == style) {
                        parts.add(new KnifePart(getEditableText().getSpanStart(span), getEditableText().getSpanEnd(span)));
                        getEditableText().removeSpan(span);
                    }
                }

                for (KnifePart part : parts) {
                    if (part.isValid()) {
                        // reset tail and head
                        if (part.getStart() < start) {
                            // For example, a bold span over [0, 10) with the range [3, 5) becomes
                            // EXCLUSIVE_EXCLUSIVE bold spans over [0, 3) and [5, 10).
                            styleValid(style, part.getStart(), start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                        if (part.getEnd() > end) {
                            styleValid(style, end, part.getEnd(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Adds bold over the current selection when valid is true and removes it otherwise.
     */
    @Override
    public void bold(boolean valid) {
        if (valid) {
            styleValid(Typeface.BOLD, getSelectionStart(), getSelectionEnd());
        } else {
            styleInvalid(Typeface.BOLD, getSelectionStart(), getSelectionEnd());
        }
    }

    /**
     * Adds italic over the current selection when valid is true and removes it otherwise.
     */
    @Override
    public void italic(boolean valid) {
        if (valid) {
            styleValid(Typeface.ITALIC, getSelectionStart(), getSelectionEnd());
        } else {
            styleInvalid(Typeface.ITALIC, getSelectionStart(), getSelectionEnd());
        }
    }

    /**
     * A non-empty range gets an EXCLUSIVE_EXCLUSIVE underline that does not grow when typing at
     * its edges; an empty range at the cursor gets an INCLUSIVE_INCLUSIVE one so the next typed
     * text is underlined. A reversed range adds nothing.
     */
    @Override
    protected void underlineValid(int start, int end) {
        if (start < end) {
            getEditableText().setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else if (start == end) {
            getEditableText().setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Removes every underline overlapping [start, end), with no filter on flags, then re-adds the
     * parts outside the range through underlineValid, so restored parts are EXCLUSIVE_EXCLUSIVE.
     */
    @Override
    protected void underlineInvalid(int start, int end) {
        if (start > end) {
            return;
        }

        // Set selection's underline span invalid
        UnderlineSpan[] spans = getEditableText().getSpans(start, end, UnderlineSpan.class);
        ArrayList<KnifePart> parts = new ArrayList<>();
        for (UnderlineSpan span : spans) {
            parts.add(new KnifePart(getEditableText().getSpanStart(span), getEditableText().getSpanEnd(span)));
            getEditableText().removeSpan(span);
        }

        for (KnifePart part : parts) {
            if (part.isValid()) {
                // reset tail and head
                if (part.getStart() < start) {
                    underlineValid(part.getStart(), start);
                }
                if (part.getEnd() > end) {
                    underlineValid(end, part.getEnd());
                }
            }
        }
    }

    /**
     * Puts a bullet on each selected line that lacks one, turning a numbered line into a bulleted
     * one, and bullets an empty text by adding one character. Finally renumbers the remaining
     * numbered lines.
     */
    @Override
    protected void bulletValid() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        String latest = null;
        // TextUtils.split returns an empty array for empty text, so latest is null only when there
        // is no text at all.
        latest = lines.length == 0 ? null : lines[lines.length - 1];
        if (latest != null) {
            for (int i = 0; i < lines.length; i ++) {
                if (containBullet(i)) {
                    continue;
                }

                int start = 0;
                for (int j = 0; j < i; j ++) {
                    start += lines[j].length() + 1;
                }

                if (lines[i].equals("")) {
                    // An empty line gets a "\0" so the bullet span has a character to cover; the
                    // insertion moves all later offsets, so the method starts over and returns.
                    // Each level of recursion fills one empty line, including empty lines outside
                    // the selection.
                    getText().insert(start, "\0");

                    bulletValid();

                    return;
                }

                int end = start + lines[i].length();

                // Set selection's bullet span valid
                if (start < end) {
                    // A line is selected when it holds the whole selection or the selection covers
                    // the whole line. For example, in "ab\ncd" the selection [1, 4) partly covers
                    // both lines, so neither is selected.
                    boolean selected = false;
                    if (start <= getSelectionStart() && getSelectionEnd() <= end) {
                        selected = true;
                    }
                    else if (getSelectionStart() <= start && end <= getSelectionEnd()){
                        selected = true;
                    }
                    if (selected) {

                        if (start < end) {
                            // containOrdered(i) checks just this line. When the line is already
                            // numbered, the number span is swapped for a bullet, which switches
                            // the list type.
                            if (containOrdered(i)) {
                                // The line's first number span is replaced by a bullet over the
                                // same range, and the two list buttons are refreshed to show the
                                // switch.
                                MyNumberSpan[] spans = (getEditableText().getSpans(start, end, MyNumberSpan.class));
                                getEditableText().removeSpan(spans[0]);
                                getEditableText().setSpan(
                                        new KnifeBulletSpan(
                                                mBulletColor,
                                                (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius),
                                                (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                                        ),
                                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                );

                                mEditActivity.updateHtmlToolbar(3, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_list));
                                mEditActivity.updateHtmlToolbar(4, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_ordered_list));
                            }
                            else {
                                getEditableText().setSpan(
                                        new KnifeBulletSpan(
                                                mBulletColor,
                                                (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius),
                                                (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                                        ),
                                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                );
                            }
                        }
                    }
                }
            }
        } else {
            // Empty text gets one "\0" to carry the bullet span over [0, 1), and the cursor is
            // moved after it.
            setText(getText().append("\0"));

            getEditableText().setSpan(
                    new KnifeBulletSpan(
                            mBulletColor,
                            (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius),
                            (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                    ),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            setSelection(getEditableText().length());
        }
        // Adding bullets can split a run of numbered lines, so the numbers are recomputed here.
        cleanOrdered();
    }

    /**
     * Adds numbering to the selected lines when valid is true and removes it otherwise.
     */
    public void ordered(boolean valid) {
        if (valid) {
            orderedValid();
        } else {
            orderedInvalid();
        }
    }

    /**
     * Numbers each selected line that lacks a number span, with the same line walk, empty-line
     * filling and selection rule as bulletValid; a bulleted line is switched to numbered, and
     * empty text gets a "\0" numbered 1.
     */
    public void orderedValid() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        String latest = null;
        latest = lines.length == 0 ? null : lines[lines.length - 1];
        if (latest != null) {
            for (int i = 0; i < lines.length; i ++) {
                if (containOrdered(i)) {
                    continue;
                }

                int start = 0;
                for (int j = 0; j < i; j ++) {
                    start += lines[j].length() + 1;
                }

                if (lines[i].equals("")) {
                    getText().insert(start, "\0");

                    orderedValid();

                    return;
                }

                int end = start + lines[i].length();

                // Set selection's number span valid
                boolean selected = false;
                if (start <= getSelectionStart() && getSelectionEnd() <= end) {
                    selected = true;
                }
                else if (getSelectionStart() <= start && end <= getSelectionEnd()){
                    selected = true;
                }
                if (selected) {
                    if (start < end) {
                        // The bullet line gets number 1 here; the cleanOrdered call at the end
                        // then gives it its place in the run.
                        if (containBullet(i)) {
                            BulletSpan[] spans = (getEditableText().getSpans(start, end, BulletSpan.class));
                            getEditableText().removeSpan(spans[0]);
                            getEditableText().setSpan(
                                    new MyNumberSpan(getPaint(), 1),
                                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                            mEditActivity.updateHtmlToolbar(3, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_list));
                            mEditActivity.updateHtmlToolbar(4, (IconImageButton) mEditActivity.findViewById(R.id.editevent_html_toolbar_ordered_list));
                        }
                        else {
                            // start - 1 is the offset of the newline ending the previous line, so
                            // the new number follows the previous line's number when it has one,
                            // and is 1 otherwise.
                            int number = getNextOrderedNumber(start - 1);

                            getEditableText().setSpan(
                                    new MyNumberSpan(getPaint(), number),
                                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                        }
                    }
                }
            }
        } else {
            setText(getText().append("\0"));

            getEditableText().setSpan(
                    new MyNumberSpan(getPaint(), 1),
                    0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            setSelection(getEditableText().length());
        }
        cleanOrdered();
    }

    /**
     * Removes the number spans from each numbered line that passes the same selection rule as
     * orderedValid, then renumbers the lines that remain numbered.
     */
    public void orderedInvalid() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");

        for (int i = 0; i < lines.length; i ++) {
            if (containOrdered(i)) {
                int start = 0;
                for (int j = 0; j < i; j ++) {
                    start += lines[j].length() + 1;
                }

                int end = start + lines[i].length();

                // Set selection's number span invalid
                boolean selected = false;
                if (start <= getSelectionStart() && getSelectionEnd() <= end) {
                    selected = true;
                }
                else if (getSelectionStart() <= start && end <= getSelectionEnd()){
                    selected = true;
                }

                if (selected) {
                    if (start < end) {
                        for (MyNumberSpan span : getEditableText().getSpans(start, end, MyNumberSpan.class)) {
                            getEditableText().removeSpan(span);
                        }
                    }
                }
            }
        }
        cleanOrdered();
    }

    /**
     * Renumbers every run of consecutive numbered lines from 1. Any line without a number span,
     * including an empty line, resets the counter; for example, lines numbered 1, 2, plain, 5
     * become 1, 2, plain, 1. Only spans whose parsed number differs are replaced.
     */
    public void cleanOrdered() {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");

        int number_is = 1;
        for (int i = 0; i < lines.length; i ++) {
            // containOrdered(i) also resets a number span with other flags to EXCLUSIVE_EXCLUSIVE
            // before the number is read.
            if (containOrdered(i)) {
                int start = 0;
                for (int j = 0; j < i; j ++) {
                    start += lines[j].length() + 1;
                }

                int end = start + lines[i].length();

                if (start <= end) {
                    if (start <= end) {
                        MyNumberSpan[] spans = (getEditableText().getSpans(start, end, MyNumberSpan.class));
                        String number = spans[0].getNumber();
                        // The stored number is parsed from the text before its first '.', the same
                        // way switchToKnifeStyle reads it.
                        int intNumber = Integer.valueOf(number.substring(0, number.indexOf(".")));
                        if (intNumber != number_is) {
                            getEditableText().removeSpan(spans[0]);
                            getEditableText().setSpan(
                                    new MyNumberSpan(getPaint(), number_is),
                                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            );
                        }
                    }
                }
                ++number_is;
            }
            else {
                number_is = 1;
            }
        }
    }

    /**
     * Maps a toolbar format code to a check on the current selection: 1 bold, 2 italic, 3
     * underline, 4 strikethrough, 5 bullet, 6 quote, 7 link, 8 numbered. Codes 5 and 8 use the
     * line-based selection checks; any other code returns false.
     */
    @Override
    public boolean contains(final int format) {
        int start = getSelectionStart();

        switch (format) {
            case 1:
                return containStyle(Typeface.BOLD, start, getSelectionEnd());
            case 2:
                return containStyle(Typeface.ITALIC, start, getSelectionEnd());
            case 3:
                return containUnderline(start, getSelectionEnd());
            case 4:
                return containStrikethrough(start, getSelectionEnd());
            case 5:
                return containBullet();
            case 6:
                return containQuote();
            case 7:
                return containLink(start, getSelectionEnd());
            case 8:
                return containOrdered();
            default:
                return false;
        }
    }

    /**
     * Reports whether the text carries any style, paragraph, link or plain underline span; toHtml
     * uses this to decide whether the output is formatted.
     */
    public boolean containsAnyStyle() {
        boolean ret = false;
        StyleSpan[] boldSpans = getEditableText().getSpans(0, length(), StyleSpan.class);
        ParagraphStyle[] bulletSpans = getEditableText().getSpans(0, length(), ParagraphStyle.class);
        URLSpan[] linkSpans = getEditableText().getSpans(0, length(), URLSpan.class);
        ret |= boldSpans != null && boldSpans.length > 0;
        ret |= bulletSpans != null && bulletSpans.length > 0;
        ret |= linkSpans != null && linkSpans.length > 0;

        UnderlineSpan[] underlineSpans = getEditableText().getSpans(0, length(), UnderlineSpan.class);
        if (underlineSpans != null && underlineSpans.length > 0) {
            for (UnderlineSpan span : underlineSpans) {
                // Flags are compared exactly, so an underline whose flags hold any other
                // inclusivity or an extra bit is not counted, while both kinds underlineValid
                // creates are.
                if (getEditableText().getSpanFlags(span) == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE || getEditableText().getSpanFlags(span) == Spannable.SPAN_INCLUSIVE_INCLUSIVE) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Tells whether the whole range has the given style. For a non-empty range, it builds the
     * string of characters covered by a span of that style and compares it with the range's text;
     * in "abcd" bold over [0, 2) with the range [0, 3), "ab" differs from "abc", so the result is
     * false.
     */
    @Override
    protected boolean containStyle(int style, int start, int end) {
        switch (style) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
            case Typeface.ITALIC:
            case Typeface.BOLD_ITALIC:
                if (start > end) {
                    return false;
                } else if (start == end) {
                    // For a cursor inside the text, both neighbouring characters must have a style
                    // span, and only the first span found on each side is checked for the style.
                    if (start - 1 >= 0 && start + 1 <= getEditableText().length()) {
                        StyleSpan[] previous = getEditableText().getSpans(start - 1, start, StyleSpan.class);
                        StyleSpan[] latter = getEditableText().getSpans(start, start + 1, StyleSpan.class);
                        if (previous.length > 0 && latter.length > 0) {
                            return previous[0].getStyle() == style && latter[0].getStyle() == style;
                        } else {
                            return false;
                        }
                    }

                    // At either end of the text there is only one side, so the cursor counts as
                    // styled only when an INCLUSIVE_INCLUSIVE span of that style sits there and
                    // would take newly typed text.
                    if (start == 0 || start == getEditableText().length()) {
                        for (StyleSpan span : getEditableText().getSpans(start, start, StyleSpan.class)) {
                            if (span.getStyle() == style && getEditableText().getSpanFlags(span) == Spannable.SPAN_INCLUSIVE_INCLUSIVE) {
                                return true;
                            }
                        }
                    }

                    return false;
                } else {
                    StringBuilder styledText = new StringBuilder();

                    for (int i = start; i < end; i++) {
                        StyleSpan[] spans = getEditableText().getSpans(i, i + 1, StyleSpan.class);
                        for (StyleSpan span : spans) {
                            if (span.getStyle() == style) {
                                styledText.append(getEditableText().subSequence(i, i + 1).toString());
                                break;
                            }
                        }
                    }

                    return getEditableText().subSequence(start, end).toString().equals(styledText.toString());
                }
            default:
                return false;
        }
    }

    /**
     * Tells whether the whole range is underlined, counting only the first underline span on each
     * character and only when its flags are INCLUSIVE_INCLUSIVE or EXCLUSIVE_EXCLUSIVE. A cursor
     * inside the text needs such underlines on both sides.
     */
    @Override
    protected boolean containUnderline(int start, int end) {
        if (start > end) {
            return false;
        }

        if (start != end) {
            StringBuilder underlinedText = new StringBuilder();

            for (int i = start; i < end; i++) {
                UnderlineSpan[] underlineSpans = getEditableText().getSpans(i, i + 1, UnderlineSpan.class);
                if (underlineSpans != null && underlineSpans.length > 0 && (getEditableText().getSpanFlags(underlineSpans[0]) == Spannable.SPAN_INCLUSIVE_INCLUSIVE || getEditableText().getSpanFlags(underlineSpans[0]) == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)) {
                    underlinedText.append(getEditableText().subSequence(i, i + 1).toString());
                }
            }

            return getEditableText().subSequence(start, end).toString().equals(underlinedText.toString());
        }

        if (start - 1 >= 0 && start + 1 <= getEditableText().length()) {
            UnderlineSpan[] previous = getEditableText().getSpans(start - 1, start, UnderlineSpan.class);
            UnderlineSpan[] latter = getEditableText().getSpans(start, start + 1, UnderlineSpan.class);

            if (previous != null && latter != null && previous.length > 0 && latter.length > 0) {
                int flagPrevious = getEditableText().getSpanFlags(previous[0]);
                int flagLatter = getEditableText().getSpanFlags(latter[0]);
                return (flagPrevious == Spannable.SPAN_INCLUSIVE_INCLUSIVE || flagPrevious == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) && (flagLatter == Spannable.SPAN_INCLUSIVE_INCLUSIVE || flagLatter == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                return false;
            }
        }

        if (start == 0) {
            UnderlineSpan[] spans = getEditableText().getSpans(start, start, UnderlineSpan.class);
            if (spans != null && spans.length > 0) {
                int flag = getEditableText().getSpanFlags(spans[0]);
                return flag == Spannable.SPAN_INCLUSIVE_INCLUSIVE || flag == Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
            } else {
                return false;
            }
        }

        // At the end of the text only an INCLUSIVE_INCLUSIVE underline counts, since an
        // EXCLUSIVE_EXCLUSIVE one would not extend to text typed there; at the start both kinds
        // count.
        if (start == getEditableText().length()) {
            UnderlineSpan[] spans = getEditableText().getSpans(start, start, UnderlineSpan.class);
            if (spans != null && spans.length > 0) {
                return getEditableText().getSpanFlags(spans[0]) == Spannable.SPAN_INCLUSIVE_INCLUSIVE;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * True only when at least one non-empty line passes the selection rule and every such line has
     * a bullet; empty text and a selection that fits no single line both give false.
     */
    @Override
    protected boolean containBullet() {
        if (getEditableText().length() == 0) {
            return false;
        }

        boolean ret = false;
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        ArrayList<Integer> lineIndexes = new ArrayList<>();

        for (int i = 0; i < lines.length; i ++) {
            int start = 0;
            for (int j = 0; j < i; j ++) {
                start += lines[j].length() + 1;
            }

            int end = start + lines[i].length();

            if (start < end) {
                if (start <= getSelectionStart() && getSelectionEnd() <= end) {
                    ret = true;
                    lineIndexes.add(i);
                }
                else if (getSelectionStart() <= start && end <= getSelectionEnd()){
                    ret = true;
                    lineIndexes.add(i);
                }
            }
        }

        for (Integer i : lineIndexes) {
            // The loop stops at the first selected line without a bullet, so ret then holds false.
            ret = containBullet(i);

            if (!ret) {
                break;
            }
        }

        return ret && lineIndexes.size() > 0;
    }

    /**
     * Tells whether a given line has a bullet span. Out-of-range or empty lines give false. As a
     * side effect, a bullet span with flags other than EXCLUSIVE_EXCLUSIVE is replaced by a fresh
     * KnifeBulletSpan over the whole line, so the check can change spans.
     */
    @Override
    protected boolean containBullet(int line) {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        if (line < 0 || line >= lines.length) {
            return false;
        }

        int start = 0;
        for (int j = 0; j < line; j ++) {
            start += lines[j].length() + 1;
        }

        int end = start + lines[line].length();

        if (start >= end) {
            return false;
        }

        BulletSpan[] spans = getEditableText().getSpans(start, end, BulletSpan.class);
        if (spans.length > 0) {
            if (getEditableText().getSpanFlags(spans[0]) != Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) {
                getEditableText().removeSpan(spans[0]);
                getEditableText().setSpan(
                        new KnifeBulletSpan(
                                mBulletColor,
                                (int) getContext().getResources().getDimension(R.dimen.html_bullet_radius),
                                (int) getContext().getResources().getDimension(R.dimen.spacing_micro)
                        ),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Tells whether a bullet span is found at an offset found by stepping back from selectionStart
     * by the length of an earlier line.
     */
    public boolean continueBullet(int selectionStart) {
        boolean newline = false;

        String[] lines = TextUtils.split(getEditableText().toString(), "\n");

        // When selectionStart is the second-to-last offset, the probe steps back by the length of
        // the second-to-last line; for text "ab\n" and selectionStart 2, it checks [0, 1), the
        // first character of "ab".
        if (selectionStart + 1 == getText().length()) {
            if (lines.length > 1) {
                newline = getEditableText().getSpans(
                        selectionStart - lines[lines.length - 2].length(),
                        selectionStart - lines[lines.length - 2].length() + 1,
                        BulletSpan.class
                ).length > 0;
            }
        } else {
            int selectionLine = 0;
            int index = 0;
            // Counts the lines whose running total of lengths, newlines not added, stays within
            // selectionStart; the probed line is two before that count, clamped to 0, and moved
            // back once more when it is empty.
            while (selectionLine < lines.length && index + lines[selectionLine].length() <= selectionStart) {
                index += lines[selectionLine].length();
                selectionLine ++;
            }
            if (lines.length > 1) {
                int line = selectionLine - 2;
                if (line < 0) {
                    line = 0;
                }

                if (line > 0) {
                    if (lines[line].length() == 0) {
                        line --;
                    }
                }

                newline = getEditableText().getSpans(selectionStart - lines[line].length(), selectionStart - lines[line].length(), BulletSpan.class).length > 0;
            }
        }

        return newline;
    }

    /**
     * Same probe as continueBullet but for number spans, with a one-character probe range in both
     * branches.
     */
    public boolean continueOrdered(int selectionStart) {
        boolean newline = false;

        String[] lines = TextUtils.split(getEditableText().toString(), "\n");

        if (selectionStart + 1 == getText().length()) {
            if (lines.length > 1) {
                newline = getEditableText().getSpans(
                        selectionStart - lines[lines.length - 2].length(),
                        selectionStart - lines[lines.length - 2].length() + 1,
                        MyNumberSpan.class
                ).length > 0;
            }
        } else {
            int selectionLine = 0;
            int index = 0;
            while (selectionLine < lines.length && index + lines[selectionLine].length() <= selectionStart) {
                index += lines[selectionLine].length();
                // In this walk an empty line adds one to the running index, which continueBullet
                // does not do.
                if (lines[selectionLine].equals(""))
                    index += 1;
                selectionLine ++;
            }
            if (lines.length > 1) {
                int line = selectionLine - 2;
                if (line < 0) {
                    line = 0;
                }

                if (line > 0) {
                    if (lines[line].length() == 0) {
                        line --;
                    }
                }

                newline = getEditableText().getSpans(selectionStart - lines[line].length(), selectionStart - lines[line].length() + 1, MyNumberSpan.class).length > 0;
            }
        }

        return newline;
    }

    /**
     * Returns one more than the number on the line found by the same probe as continueOrdered, or
     * 1 when the text has one line or the probe finds no number span. For example, a number read
     * as "3." gives 4.
     */
    public int getNextOrderedNumber(int selectionStart){
        int number = 1;

        String[] lines = TextUtils.split(getEditableText().toString(), "\n");

        if (lines.length > 1) {
            int selectionLine = 0;
            int index = 0;
            while (selectionLine < lines.length && index + lines[selectionLine].length() <= selectionStart) {
                index += lines[selectionLine].length();
                selectionLine ++;
            }
            int line = selectionLine - 2;
            if (line < 0) {
                line = 0;
            }
            MyNumberSpan[] numberSpan = getEditableText().getSpans(selectionStart - lines[line].length(), selectionStart - lines[line].length() + 1, MyNumberSpan.class);
            if (numberSpan.length > 0) {
                String numberSt = numberSpan[0].getNumber();
                number = Integer.valueOf(numberSt.substring(0, numberSt.indexOf("."))) + 1;
            }
        }

        return number;
    }

    /**
     * True only when at least one non-empty line passes the selection rule and every such line is
     * numbered; empty text and a selection that fits no single line both give false.
     */
    public boolean containOrdered() {
        if (getEditableText().length() == 0) {
            return false;
        }

        boolean ret = false;
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        ArrayList<Integer> lineNumbers = new ArrayList<>();

        for (int i = 0; i < lines.length; i ++) {
            int start = 0;
            for (int j = 0; j < i; j++) {
                start += lines[j].length() + 1;
            }

            int end = start + lines[i].length();

            if (start < end) {
                if (start <= getSelectionStart() && getSelectionEnd() <= end) {
                    ret = true;
                    lineNumbers.add(i);
                }
                else if (getSelectionStart() <= start && end <= getSelectionEnd()){
                    ret = true;
                    lineNumbers.add(i);
                }
            }
        }

        for (Integer i : lineNumbers) {
            ret = containOrdered(i);

            if (!ret) {
                break;
            }
        }

        return ret && lineNumbers.size() > 0;
    }

    /**
     * Tells whether a given line has a number span. Out-of-range or empty lines give false. As a
     * side effect, a number span with flags other than EXCLUSIVE_EXCLUSIVE is replaced over the
     * whole line by one with the same parsed number and EXCLUSIVE_EXCLUSIVE flags.
     */
    protected boolean containOrdered(int line) {
        String[] lines = TextUtils.split(getEditableText().toString(), "\n");
        if (line < 0 || line >= lines.length) {
            return false;
        }

        int start = 0;
        for (int j = 0; j < line; j ++) {
            start += lines[j].length() + 1;
        }

        int end = start + lines[line].length();

        if (start >= end) {
            return false;
        }

        MyNumberSpan[] spans = getEditableText().getSpans(start, end, MyNumberSpan.class);
        if (spans.length > 0) {
            if (getEditableText().getSpanFlags(spans[0]) != Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) {
                getEditableText().removeSpan(spans[0]);

                String numberSt = spans[0].getNumber();
                int number = Integer.valueOf(numberSt.substring(0, numberSt.indexOf(".")));

                getEditableText().setSpan(
                        new MyNumberSpan(getPaint(), number),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }

            return true;
        } else {
            return false;
        }
    }

}
