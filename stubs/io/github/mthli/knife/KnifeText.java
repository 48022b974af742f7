/*
 * Stands in for io.github.mthli.knife.KnifeText of the Knife rich text editor library, which no
 * registry serves: an EditText that formats the selection bold, italic, underlined or as a link
 * and the selected lines as a bullet list, tells which formats the selection has (struck-through
 * text and quotes too), and reads and writes its text as HTML. Subclasses change single steps
 * through the protected methods.
 *
 * Character formats cover the selection; with a bare caret they apply to what is typed next.
 * Line formats cover every line the selection touches.
 */
package io.github.mthli.knife;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.QuoteSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An EditText that applies formatting spans to the selection. Character formats go through
 * setCharacterSpan and removeCharacterSpans. Line formats go through selectedLines, which
 * re-splits the text at every '\n' each time it is called. contains() reports a format for the
 * selection. HTML is read through Html with KnifeTagHandler and written line by line by toHtml.
 * Strikethrough and quote can only be tested here, not set, whereas the library's KnifeText also
 * offers strikethrough(boolean) and quote(boolean).
 */
public class KnifeText extends EditText {

    // the formats contains() is asked about
    private static final int FORMAT_BOLD = 1;
    /**
     * These format constants, FORMAT_BOLD above included, are private in this stub, so code
     * outside the class cannot name them when calling contains(). The library declares them
     * public.
     */
    private static final int FORMAT_ITALIC = 2;
    private static final int FORMAT_UNDERLINED = 3;
    private static final int FORMAT_STRIKETHROUGH = 4;
    private static final int FORMAT_BULLET = 5;
    private static final int FORMAT_QUOTE = 6;
    private static final int FORMAT_LINK = 7;

    private int mBulletColor;
    private int mBulletRadius;
    private int mBulletGapWidth;
    private int mLinkColor;
    private boolean mLinkUnderline = true;
    private int mQuoteColor;

    public KnifeText(Context context) {
        super(context);
        init();
    }

    public KnifeText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KnifeText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * This stub uses fixed defaults only. The XML attributes passed to the two- and three-argument
     * constructors are never read here, whereas the library's KnifeText reads its bullet, link and
     * quote settings from its own styleable attributes.
     */
    private void init() {
        float density = getResources().getDisplayMetrics().density;
        mBulletColor = getCurrentTextColor();
        mBulletRadius = Math.round(2 * density);
        mBulletGapWidth = Math.round(8 * density);
        mLinkColor = 0;
        mQuoteColor = Color.GRAY;
    }

    // ---- character formats ----

    public void bold(boolean valid) {
        if (valid) {
            styleValid(Typeface.BOLD, getSelectionStart(), getSelectionEnd());
        } else {
            styleInvalid(Typeface.BOLD, getSelectionStart(), getSelectionEnd());
        }
    }

    public void italic(boolean valid) {
        if (valid) {
            styleValid(Typeface.ITALIC, getSelectionStart(), getSelectionEnd());
        } else {
            styleInvalid(Typeface.ITALIC, getSelectionStart(), getSelectionEnd());
        }
    }

    public void underline(boolean valid) {
        if (valid) {
            underlineValid(getSelectionStart(), getSelectionEnd());
        } else {
            underlineInvalid(getSelectionStart(), getSelectionEnd());
        }
    }

    /** Makes [start, end) a link to url; a null or empty url removes links there instead. */
    public void link(String url, int start, int end) {
        if (TextUtils.isEmpty(url)) {
            linkInvalid(start, end);
        } else {
            linkValid(url, start, end);
        }
    }

    protected void styleValid(int style, int start, int end) {
        setCharacterSpan(new StyleSpan(style), start, end);
    }

    protected void styleInvalid(int style, int start, int end) {
        removeCharacterSpans(StyleSpan.class, style, start, end);
    }

    protected boolean containStyle(int style, int start, int end) {
        return containsCharacterSpan(StyleSpan.class, style, start, end);
    }

    protected void underlineValid(int start, int end) {
        setCharacterSpan(new UnderlineSpan(), start, end);
    }

    protected void underlineInvalid(int start, int end) {
        removeCharacterSpans(UnderlineSpan.class, -1, start, end);
    }

    protected boolean containUnderline(int start, int end) {
        return containsCharacterSpan(UnderlineSpan.class, -1, start, end);
    }

    protected boolean containStrikethrough(int start, int end) {
        return containsCharacterSpan(StrikethroughSpan.class, -1, start, end);
    }

    protected void linkValid(String link, int start, int end) {
        if (start >= end) {
            return;
        }
        linkInvalid(start, end);
        getEditableText().setSpan(new KnifeURLSpan(link, mLinkColor, mLinkUnderline), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    protected void linkInvalid(int start, int end) {
        if (start > end) {
            return;
        }
        // a link is one unit: it goes as a whole
        for (URLSpan span : getEditableText().getSpans(start, end, URLSpan.class)) {
            getEditableText().removeSpan(span);
        }
    }

    protected boolean containLink(int start, int end) {
        return containsCharacterSpan(URLSpan.class, -1, start, end);
    }

    /** A range gets the span; a bare caret gets an empty span that grows with what is typed there. */
    private void setCharacterSpan(Object span, int start, int end) {
        if (start < end) {
            getEditableText().setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        } else if (start == end) {
            getEditableText().setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
    }

    /**
     * Takes StyleSpans of this style, or with style -1 UnderlineSpans, off [start, end); the parts
     * of them outside the range stay.
     */
    private <T> void removeCharacterSpans(Class<T> kind, int style, int start, int end) {
        if (start > end) {
            return;
        }
        Editable text = getEditableText();
        List<KnifePart> outside = new ArrayList<>();
        for (T span : text.getSpans(start, end, kind)) {
            if (style != -1 && ((StyleSpan) span).getStyle() != style) {
                continue;
            }
            int spanStart = text.getSpanStart(span);
            int spanEnd = text.getSpanEnd(span);
            text.removeSpan(span);
            outside.add(new KnifePart(spanStart, start));
            outside.add(new KnifePart(end, spanEnd));
        }
        for (KnifePart part : outside) {
            if (part.isValid()) {
                Object copy = style != -1 ? new StyleSpan(style) : new UnderlineSpan();
                text.setSpan(copy, part.getStart(), part.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Whether every character of [start, end) has such a span; for a bare caret, whether what is
     * typed there gets one.
     */
    private <T> boolean containsCharacterSpan(Class<T> kind, int style, int start, int end) {
        if (start > end) {
            return false;
        }
        Editable text = getEditableText();
        if (start == end) {
            for (T span : text.getSpans(Math.max(0, start - 1), start, kind)) {
                boolean styleMatches = style == -1 || ((StyleSpan) span).getStyle() == style;
                int spanStart = text.getSpanStart(span);
                int spanEnd = text.getSpanEnd(span);
                boolean grows = spanEnd > start
                        || (text.getSpanFlags(span) & Spanned.SPAN_POINT_MARK_MASK & Spanned.SPAN_EXCLUSIVE_INCLUSIVE) == Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                        || spanStart == spanEnd;
                if (styleMatches && grows) {
                    return true;
                }
            }
            return false;
        }
        for (int i = start; i < end; i++) {
            boolean covered = false;
            for (T span : text.getSpans(i, i + 1, kind)) {
                if ((style == -1 || ((StyleSpan) span).getStyle() == style)
                        && text.getSpanStart(span) <= i && text.getSpanEnd(span) > i) {
                    covered = true;
                    break;
                }
            }
            if (!covered) {
                return false;
            }
        }
        return true;
    }

    // ---- line formats ----

    public void bullet(boolean valid) {
        if (valid) {
            bulletValid();
        } else {
            bulletInvalid();
        }
    }

    protected void bulletValid() {
        for (KnifePart line : selectedLines()) {
            if (!containBullet(lineIndex(line))) {
                getEditableText().setSpan(new KnifeBulletSpan(mBulletColor, mBulletRadius, mBulletGapWidth),
                        line.getStart(), line.getEnd(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    protected void bulletInvalid() {
        for (KnifePart line : selectedLines()) {
            for (BulletSpan span : getEditableText().getSpans(line.getStart(), line.getEnd(), BulletSpan.class)) {
                getEditableText().removeSpan(span);
            }
        }
    }

    /** Whether all lines the selection touches are list items. */
    protected boolean containBullet() {
        List<KnifePart> lines = selectedLines();
        for (KnifePart line : lines) {
            if (!containBullet(lineIndex(line))) {
                return false;
            }
        }
        return !lines.isEmpty();
    }

    /** Whether the line with this index (from 0) is a list item. */
    protected boolean containBullet(int index) {
        KnifePart line = line(index);
        return line != null && line.isValid()
                && getEditableText().getSpans(line.getStart(), line.getEnd(), BulletSpan.class).length > 0;
    }

    protected boolean containQuote() {
        List<KnifePart> lines = selectedLines();
        for (KnifePart line : lines) {
            if (!containQuote(lineIndex(line))) {
                return false;
            }
        }
        return !lines.isEmpty();
    }

    protected boolean containQuote(int index) {
        KnifePart line = line(index);
        return line != null && line.isValid()
                && getEditableText().getSpans(line.getStart(), line.getEnd(), QuoteSpan.class).length > 0;
    }

    /** All lines of the text as ranges without their line breaks. */
    private List<KnifePart> lines() {
        List<KnifePart> lines = new ArrayList<>();
        String text = getEditableText().toString();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                lines.add(new KnifePart(start, text.length()));
                return lines;
            }
            lines.add(new KnifePart(start, end));
            start = end + 1;
        }
    }

    private KnifePart line(int index) {
        List<KnifePart> lines = lines();
        return index >= 0 && index < lines.size() ? lines.get(index) : null;
    }

    private int lineIndex(KnifePart line) {
        List<KnifePart> lines = lines();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).getStart() == line.getStart()) {
                return i;
            }
        }
        return -1;
    }

    /** The non-empty lines the selection touches. */
    private List<KnifePart> selectedLines() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        List<KnifePart> selected = new ArrayList<>();
        for (KnifePart line : lines()) {
            if (line.isValid() && line.getStart() <= selEnd && line.getEnd() >= selStart) {
                selected.add(line);
            }
        }
        return selected;
    }

    // ---- all formats ----

    /** Whether the selection has the format, one of the FORMAT_ constants. */
    public boolean contains(int format) {
        int start = getSelectionStart();
        int end = getSelectionEnd();
        switch (format) {
            case FORMAT_BOLD:
                return containStyle(Typeface.BOLD, start, end);
            case FORMAT_ITALIC:
                return containStyle(Typeface.ITALIC, start, end);
            case FORMAT_UNDERLINED:
                return containUnderline(start, end);
            case FORMAT_STRIKETHROUGH:
                return containStrikethrough(start, end);
            case FORMAT_BULLET:
                return containBullet();
            case FORMAT_QUOTE:
                return containQuote();
            case FORMAT_LINK:
                return containLink(start, end);
            default:
                return false;
        }
    }

    /** Drops every format, keeping the text and the caret. */
    public void clearFormats() {
        int selStart = getSelectionStart();
        int selEnd = getSelectionEnd();
        setText(getEditableText().toString());
        setSelection(Math.min(selStart, length()), Math.min(selEnd, length()));
    }

    // ---- HTML ----

    /** Shows the HTML, its lists, quotes and links as this editor's own spans. */
    public void fromHtml(String source) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // one line break between blocks, as toHtml writes them
            builder.append(Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT, null, new KnifeTagHandler()));
        } else {
            builder.append(Html.fromHtml(source, null, new KnifeTagHandler()));
        }
        // a closing block leaves a line break after the last line
        while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '\n') {
            builder.delete(builder.length() - 1, builder.length());
        }
        switchToKnifeStyle(builder, 0, builder.length());
        setText(builder, BufferType.EDITABLE);
    }

    /**
     * Replaces the platform's list, link and quote spans in [start, end) by the ones this editor
     * draws with its colours.
     */
    protected void switchToKnifeStyle(Editable editable, int start, int end) {
        for (BulletSpan span : editable.getSpans(start, end, BulletSpan.class)) {
            if (!(span instanceof KnifeBulletSpan)) {
                replace(editable, span, new KnifeBulletSpan(mBulletColor, mBulletRadius, mBulletGapWidth));
            }
        }
        for (URLSpan span : editable.getSpans(start, end, URLSpan.class)) {
            if (!(span instanceof KnifeURLSpan)) {
                replace(editable, span, new KnifeURLSpan(span.getURL(), mLinkColor, mLinkUnderline));
            }
        }
        for (QuoteSpan span : editable.getSpans(start, end, QuoteSpan.class)) {
            if (span.getColor() != mQuoteColor) {
                replace(editable, span, new QuoteSpan(mQuoteColor));
            }
        }
    }

    private static void replace(Editable editable, Object old, Object span) {
        int spanStart = editable.getSpanStart(old);
        int spanEnd = editable.getSpanEnd(old);
        editable.removeSpan(old);
        if (spanStart < spanEnd) {
            editable.setSpan(span, spanStart, spanEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * The text as HTML: list lines as &lt;ul&gt;&lt;li&gt;, quoted lines as &lt;blockquote&gt;, other
     * line breaks as &lt;br&gt;; within lines &lt;b&gt;, &lt;i&gt;, &lt;u&gt;, &lt;strike&gt; and
     * &lt;a href&gt;.
     */
    public String toHtml() {
        Editable text = getEditableText();
        StringBuilder html = new StringBuilder();
        List<KnifePart> lines = lines();
        boolean inList = false;
        for (int i = 0; i < lines.size(); i++) {
            KnifePart line = lines.get(i);
            boolean item = containBullet(i);
            boolean quoted = containQuote(i);
            if (item && !inList) {
                html.append("<ul>");
            } else if (!item && inList) {
                html.append("</ul>");
            }
            inList = item;
            html.append(item ? "<li>" : quoted ? "<blockquote>" : "");
            appendLine(html, text, line.getStart(), line.getEnd());
            html.append(item ? "</li>" : quoted ? "</blockquote>" : "");
            if (!item && !quoted && i < lines.size() - 1) {
                html.append("<br>");
            }
        }
        if (inList) {
            html.append("</ul>");
        }
        return html.toString();
    }

    /** One line's characters, each run of equal formats in its tags. */
    private static void appendLine(StringBuilder html, Spanned text, int start, int end) {
        int runEnd;
        for (int i = start; i < end; i = runEnd) {
            runEnd = text.nextSpanTransition(i, end, CharacterStyle.class);
            List<String> open = new ArrayList<>();
            for (CharacterStyle span : text.getSpans(i, runEnd, CharacterStyle.class)) {
                if (text.getSpanStart(span) > i || text.getSpanEnd(span) < runEnd) {
                    continue;
                }
                if (span instanceof StyleSpan) {
                    int style = ((StyleSpan) span).getStyle();
                    if ((style & Typeface.BOLD) != 0) {
                        open.add("b");
                    }
                    if ((style & Typeface.ITALIC) != 0) {
                        open.add("i");
                    }
                } else if (span instanceof UnderlineSpan) {
                    open.add("u");
                } else if (span instanceof StrikethroughSpan) {
                    open.add("strike");
                } else if (span instanceof URLSpan) {
                    open.add("a href=\"" + TextUtils.htmlEncode(((URLSpan) span).getURL()) + "\"");
                }
            }
            for (String tag : open) {
                html.append('<').append(tag).append('>');
            }
            for (int j = i; j < runEnd; j++) {
                char c = text.charAt(j);
                if (c == ' ' && j > start && text.charAt(j - 1) == ' ') {
                    html.append("&nbsp;");
                } else {
                    html.append(TextUtils.htmlEncode(String.valueOf(c)));
                }
            }
            for (int k = open.size() - 1; k >= 0; k--) {
                String tag = open.get(k);
                int space = tag.indexOf(' ');
                html.append("</").append(space < 0 ? tag : tag.substring(0, space)).append('>');
            }
        }
    }
}
