/*
 * Stands in for io.github.mthli.knife.KnifeTagHandler of the Knife rich text editor library, which
 * no registry serves: reads the HTML tags android.text.Html leaves to a TagHandler on older
 * Android versions: <ul>/<li> give a BulletSpan per item (KnifeText turns it into a
 * KnifeBulletSpan), <strike>, <s> and <del> a StrikethroughSpan. Other tags are left out.
 */
package io.github.mthli.knife;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.BulletSpan;
import android.text.style.StrikethroughSpan;

import org.xml.sax.XMLReader;

public class KnifeTagHandler implements Html.TagHandler {

    /** Marks where an open item or strike began until its closing tag. */
    private static final class Start {
        final String mTag;

        Start(String tag) {
            mTag = tag;
        }
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        String name = tag.toLowerCase();
        boolean item = name.equals("li");
        boolean strike = name.equals("strike") || name.equals("s") || name.equals("del");
        if (!item && !strike) {
            return;
        }
        if (item && output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
        if (opening) {
            output.setSpan(new Start(item ? "li" : "strike"), output.length(), output.length(), Spanned.SPAN_MARK_MARK);
            return;
        }

        Start[] marks = output.getSpans(0, output.length(), Start.class);
        for (int i = marks.length - 1; i >= 0; i--) {
            if (marks[i].mTag.equals(item ? "li" : "strike")) {
                int start = output.getSpanStart(marks[i]);
                output.removeSpan(marks[i]);
                // an item's span ends before its line break
                int end = item ? output.length() - 1 : output.length();
                if (start < end) {
                    output.setSpan(item ? new BulletSpan() : new StrikethroughSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                return;
            }
        }
    }
}
