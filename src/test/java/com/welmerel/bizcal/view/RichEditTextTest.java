/*
 * Builds EditActivity through Robolectric with a create intent for the current time and takes its
 * description RichEditText. Bold, bullet and clear-formats commands are then applied to
 * selections, and the spans left in the Editable are checked. The first test turns the text into
 * HTML, clears it, parses the HTML back and expects the same text, spans and HTML again. The
 * second checks that clearing formats over the end of a bold run cuts the span back rather than
 * removing it.
 */
package com.welmerel.bizcal.view;

import android.graphics.Typeface;
import android.text.Editable;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;

import com.dftsoft.fopz.app.R;
import com.welmerel.bizcal.ui.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** A bold word and a bullet list in an event's description survive its HTML form. */
@RunWith(RobolectricTestRunner.class)
public class RichEditTextTest {

    @Test
    public void boldWordAndBulletListSurviveTheHtmlRoundTrip() {
        EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                EditActivity.getCreateIntent(RuntimeEnvironment.getApplication(), System.currentTimeMillis(), false, false))
                .setup().get();
        RichEditText description = (RichEditText) activity.findViewById(R.id.editevent_event_description);

        description.setText("Bring cake\napples\npears");
        // In "Bring cake\napples\npears" the range 6 to 10 is "cake", and 11 to 23 covers
        // "apples\npears", two lines that each get a bullet.
        description.setSelection(6, 10);
        description.bold(true);
        description.setSelection(11, 23);
        description.bullet(true);
        String html = description.toHtml();

        description.setText("");
        description.fromHtml(html);

        Editable text = description.getEditableText();
        // the closing list item leaves a line break after the last line
        assertEquals("Bring cake\napples\npears", text.toString().trim());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        assertEquals("cake", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
        assertEquals(2, text.getSpans(0, text.length(), BulletSpan.class).length);
        // Characters 0 to 10 are the first line, which must stay without a bullet.
        assertEquals(0, text.getSpans(0, 10, BulletSpan.class).length);
        // Producing the same HTML again shows that toHtml and fromHtml form a fixed point for this
        // text.
        assertEquals(html, description.toHtml());
    }

    @Test
    public void clearingFormatsOverTheEndOfABoldWordKeepsItsStartBold() {
        EditActivity activity = Robolectric.buildActivity(EditActivity.class,
                EditActivity.getCreateIntent(RuntimeEnvironment.getApplication(), System.currentTimeMillis(), false, false))
                .setup().get();
        RichEditText description = (RichEditText) activity.findViewById(R.id.editevent_event_description);

        description.setText("Bring cake");
        // Bold covers 0 to 8, "Bring ca"; clearing 6 to 10 removes the "ca" part and leaves 0 to
        // 6, "Bring ", bold.
        description.setSelection(0, 8);
        description.bold(true);
        description.setSelection(6, 10);
        description.clearFormats();

        Editable text = description.getEditableText();
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(1, bold.length);
        assertEquals("Bring ", text.subSequence(text.getSpanStart(bold[0]), text.getSpanEnd(bold[0])).toString());
    }
}
