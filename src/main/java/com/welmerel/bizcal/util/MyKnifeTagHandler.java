/*
 * Turns HTML lists into spans for the Knife rich-text editor. Callers first pass the HTML through
 * overrideTags, which renames the ul, ol and li tags so that the HTML parser hands them to
 * handleTag rather than treating them itself. The two stacks track list nesting and the next
 * number of each open ordered list. Opening an item drops a zero-length marker span of the private
 * Ul or Ol class. Closing the item swaps that marker for a bullet or number span covering the
 * item's text.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.util.TypedValue;

import com.dftsoft.fopz.app.R;

import io.github.mthli.knife.KnifeBulletSpan;
import io.github.mthli.knife.KnifeTagHandler;

import java.util.Stack;

import org.xml.sax.XMLReader;

public class MyKnifeTagHandler extends KnifeTagHandler {

    private TextPaint mTextPaint;
    private Context mContext;
    private int mBulletColor;

    /**
     * The bullet color is read from a theme attribute only when the context is an Activity. Any
     * other context, or a missing resource, gets the fixed fallback color.
     */
    MyKnifeTagHandler(TextPaint textPaint, Context context) {
        this.mTextPaint = textPaint;
        this.mContext = context;

        if (!(mContext instanceof Activity)) {
            mBulletColor = Color.parseColor("#000000");
        } else {
            try {
                TypedValue typedValue = new TypedValue();
                mContext.getTheme().resolveAttribute(R.attr.html_bullet_color, typedValue, true);
                mBulletColor = ContextCompat.getColor(mContext, typedValue.resourceId);
            } catch (Resources.NotFoundException nfe) {
                LogUtil.logException(nfe);
                mBulletColor = Color.parseColor("#000000");
            }
        }
    }

    /**
     * Holds the renamed tag of each open list, innermost on top, so an item knows whether it
     * belongs to a bullet list or a numbered list.
     */
    private Stack<String> lists = new Stack<>();
    /**
     * Holds one counter per open ordered list, pushed and popped together with that list's entry
     * in lists.
     */
    private Stack<Integer> olNextIndex = new Stack<>();
    /**
     * Marker classes carry no data and serve only as span types, so getLast can find the pending
     * marker of the right kind.
     */
    private static class Ul {}
    private static class Ol {}

    String overrideTags(String html) {
        if (html == null) {
            return null;
        }

        // Only the tag prefix is replaced, so attributes survive: "<ul class=a>" becomes
        // "<HTML_UL_TAG class=a>". The last replace inserts a space so a bracketed text starting
        // with http is not read as an element named http.
        return html
                .replace("<ul", "<HTML_UL_TAG")
                .replace("</ul>", "</HTML_UL_TAG>")
                .replace("<ol", "<HTML_OL_TAG")
                .replace("</ol>", "</HTML_OL_TAG>")
                .replace("<li", "<HTML_LI_TAG")
                .replace("</li>", "</HTML_LI_TAG>")
                .replace("<http", "< http");
    }

    @Override public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (opening) {
            if (tag.equalsIgnoreCase("HTML_UL_TAG")) {
                lists.push(tag);
            } else if (tag.equalsIgnoreCase("HTML_OL_TAG")) {
                lists.push(tag);
                olNextIndex.push(1);
            } else if (tag.equalsIgnoreCase("HTML_LI_TAG")) {
                // Starts each item on its own line, but adds no leading newline at the very start
                // of the output.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }

                if (!lists.isEmpty()) {
                    String listTag = lists.peek();
                    if (listTag.equalsIgnoreCase("HTML_OL_TAG")) {
                        // marker span, replaced by the number span when the item closes
                        start(output, new Ol());
                        // The counter is bumped when an item opens, so the item's own number is
                        // one less. For the first item, 1 becomes 2, and at close lastElement() -
                        // 1 gives 1.
                        olNextIndex.push(olNextIndex.pop() + 1);
                    } else if (listTag.equalsIgnoreCase("HTML_UL_TAG")) {
                        // marker span, replaced by the bullet span when the item closes
                        start(output, new Ul());
                    }
                }
            }
        } else {
            if (tag.equalsIgnoreCase("HTML_UL_TAG")) {
                lists.pop();
            } else if (tag.equalsIgnoreCase("HTML_OL_TAG")) {
                lists.pop();
                olNextIndex.pop();
            } else if (tag.equalsIgnoreCase("HTML_LI_TAG")) {
                // The newline is added before end(), so the resulting span also covers the item's
                // line break.
                if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
                    output.append("\n");
                }

                if (!lists.isEmpty()) {
                    String listTag = lists.peek();
                    if (listTag.equalsIgnoreCase("HTML_UL_TAG")) {
                        end(
                                output,
                                Ul.class,
                                new KnifeBulletSpan(
                                        mBulletColor,
                                        (int) (mContext.getResources()
                                                .getDimension(R.dimen.html_bullet_radius)),
                                        (int) mContext.getResources()
                                                .getDimension(R.dimen.spacing_micro)
                                )
                        );
                    } else if (listTag.equalsIgnoreCase("HTML_OL_TAG")) {
                        // lastElement() is the top of the stack, the counter of the innermost
                        // ordered list.
                        end(
                                output,
                                Ol.class,
                                new MyNumberSpan(mTextPaint, olNextIndex.lastElement() - 1)
                        );
                    }
                }
            }
        }

        // Every tag, including the renamed list tags, is still passed on to Knife's own handler.
        super.handleTag(opening, tag, output, xmlReader);
    }

    private void start(Editable output, Object object) {
        // A zero-length SPAN_MARK_MARK span stays at its position while text is appended after it,
        // so it marks where the item began.
        output.setSpan(object, output.length(), output.length(), Spannable.SPAN_MARK_MARK);
    }

    /**
     * Removes the latest marker of the given class and applies each given span from the marker's
     * position to the current end. An item with no text gets no span.
     */
    private void end(Editable output, Class cls, Object... objects) {
        Object mark = getLast(output, cls);
        int start = output.getSpanStart(mark);
        int end   = output.length();

        output.removeSpan(mark);

        if (start != end) {
            for (Object object : objects) {
                output.setSpan(object, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    /**
     * Scans the spans from last to first and returns the last one still flagged SPAN_MARK_MARK, so
     * nested items close against their own marker. Returns null when there is none.
     */
    private static Object getLast(Editable output, Class cls) {
        Object[] objects = output.getSpans(0, output.length(), cls);

        if (objects.length == 0) {
            return null;
        } else {
            for (int i = objects.length; i > 0; i--) {
                if (output.getSpanFlags(objects[i - 1]) == Spannable.SPAN_MARK_MARK) {
                    return objects[i - 1];
                }
            }
            return null;
        }
    }

}
