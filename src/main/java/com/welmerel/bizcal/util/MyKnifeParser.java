/*
 * Converts rich description text to and from HTML. fromHtml passes the source through
 * MyKnifeTagHandler.overrideTags and then lets Html.fromHtml parse it with the same handler.
 * toHtml walks the text line by line. For each line, listTypeAt reads the list type from the
 * line's spans, ul and ol tags open and close whenever that type changes, and appendLine writes
 * the characters with their inline format tags.
 */
package com.welmerel.bizcal.util;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.CharacterStyle;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayList;
import java.util.List;

/**
 * HTML of the rich description: bullet lists (&lt;ul&gt;), numbered lists (&lt;ol&gt;, drawn with
 * MyNumberSpan), bold, italic, underline, strike-through and links.
 */
public class MyKnifeParser {

    /**
     * The HTML as styled text; list items come back as KnifeBulletSpan and MyNumberSpan.
     */
    public static Spanned fromHtml(String html, TextPaint textPaint, Context context) {
        MyKnifeTagHandler tagHandler = new MyKnifeTagHandler(textPaint, context);
        // One handler instance both rewrites the source and receives the tags Html reports, so it
        // is shared by the two steps.
        String source = tagHandler.overrideTags(html);
        Spanned spanned;
        // From Android N on, compact mode is requested; older versions use the two-argument parser
        // without an image getter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT, null, tagHandler);
        } else {
            spanned = Html.fromHtml(source, null, tagHandler);
        }
        return spanned;
    }

    /**
     * The text as HTML, or unchanged as plain text when asHtml is false.
     */
    public static String toHtml(Editable text, TextPaint textPaint, Context context, boolean asHtml) {
        if (!asHtml) {
            return text.toString();
        }
        StringBuilder html = new StringBuilder();
        String content = text.toString();
        // 0 no list, 1 bullet list, 2 numbered list
        int openList = 0;
        int lineStart = 0;
        // Using <= makes a text ending in '\n' yield a final empty line, and makes empty text run
        // once. For "a\nb" the lines are [0,1) and [2,3), and the loop stops at 4.
        while (lineStart <= content.length()) {
            int lineEnd = content.indexOf('\n', lineStart);
            if (lineEnd == -1) {
                lineEnd = content.length();
            }
            int list = listTypeAt(text, lineStart, lineEnd);
            // Consecutive lines of the same type share one list; a change closes the open list
            // before opening the next one.
            if (list != openList) {
                closeList(html, openList);
                if (list == 1) {
                    html.append("<ul>");
                } else if (list == 2) {
                    html.append("<ol>");
                }
                openList = list;
            }
            if (list != 0) {
                html.append("<li>");
            }
            appendLine(html, text, lineStart, lineEnd);
            if (list != 0) {
                html.append("</li>");
            } else if (lineEnd < content.length()) {
                html.append("<br>");
            }
            lineStart = lineEnd + 1;
        }
        closeList(html, openList);
        return html.toString();
    }

    private static void closeList(StringBuilder html, int list) {
        if (list == 1) {
            html.append("</ul>");
        } else if (list == 2) {
            html.append("</ol>");
        }
    }

    private static int listTypeAt(Spanned text, int start, int end) {
        // Number spans are checked first, so a line carrying both kinds counts as numbered. Empty
        // lines (start == end) never count as list lines, so they end a list.
        if (text.getSpans(start, end, MyNumberSpan.class).length > 0 && start < end) {
            return 2;
        }
        if (text.getSpans(start, end, BulletSpan.class).length > 0 && start < end) {
            return 1;
        }
        return 0;
    }

    /**
     * One line's characters, each run of equal formats in its tags.
     */
    private static void appendLine(StringBuilder html, Spanned text, int start, int end) {
        int runEnd;
        for (int i = start; i < end; i = runEnd) {
            // Each run ends where some CharacterStyle starts or ends, so the set of spans covering
            // the run stays the same throughout it.
            runEnd = text.nextSpanTransition(i, end, CharacterStyle.class);
            List<String> open = new ArrayList<>();
            for (CharacterStyle span : text.getSpans(i, runEnd, CharacterStyle.class)) {
                // Spans that overlap the run only partly or merely touch it are skipped; only
                // spans covering the whole run become tags.
                if (text.getSpanStart(span) > i || text.getSpanEnd(span) < runEnd) {
                    continue;
                }
                if (span instanceof StyleSpan) {
                    int style = ((StyleSpan) span).getStyle();
                    // A bold-italic style adds both <b> and <i>.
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
                // From the second space in a row onwards, spaces become &nbsp; so that parsing the
                // HTML does not collapse them; "a   b" becomes "a &nbsp;&nbsp;b".
                if (c == ' ' && j > start && text.charAt(j - 1) == ' ') {
                    html.append("&nbsp;");
                } else {
                    html.append(TextUtils.htmlEncode(String.valueOf(c)));
                }
            }
            // Tags close in reverse order so they nest properly. Any attribute is cut off, so "a
            // href=…" closes as </a>.
            for (int k = open.size() - 1; k >= 0; k--) {
                String tag = open.get(k);
                int space = tag.indexOf(' ');
                html.append("</").append(space < 0 ? tag : tag.substring(0, space)).append('>');
            }
        }
    }
}
