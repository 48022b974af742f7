package com.welmerel.bizcal.appwidgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Robolectric's legacy canvas, which keeps the texts drawn on it to itself; this one also writes
 * each text into the description of the bitmap it draws on, one line per text, so that the
 * images a widget draws on its own canvases tell what they show.
 */
@Implements(value = Canvas.class, isInAndroidSdk = false)
public class TextNotingCanvas extends ShadowLegacyCanvas {

    @Implementation
    protected void drawText(String text, float x, float y, Paint paint) {
        appendDescription("\n" + text);
    }

    @Implementation
    protected void drawText(String text, int start, int end, float x, float y, Paint paint) {
        appendDescription("\n" + text.substring(start, end));
    }

    @Implementation
    protected void drawText(CharSequence text, int start, int end, float x, float y, Paint paint) {
        appendDescription("\n" + text.subSequence(start, end));
    }

    @Implementation
    protected void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
        appendDescription("\n" + new String(text, index, count));
    }

    @Implementation
    protected void drawTextRun(CharSequence text, int start, int end, int contextStart, int contextEnd,
            float x, float y, boolean isRtl, Paint paint) {
        appendDescription("\n" + text.subSequence(start, end));
    }

    @Implementation
    protected void drawTextRun(char[] text, int index, int count, int contextIndex, int contextCount,
            float x, float y, boolean isRtl, Paint paint) {
        appendDescription("\n" + new String(text, index, count));
    }

    /**
     * Robolectric's legacy bitmap, which writes only its pixels to a file; this one also keeps the
     * description of the image last written to a file of each name, so that an image the home
     * screen reads back from there still tells what it shows.
     */
    @Implements(value = Bitmap.class, isInAndroidSdk = false)
    public static class WrittenImages extends ShadowLegacyBitmap {
        private static final Map<String, String> DESCRIPTIONS = new HashMap<>();

        @Implementation
        protected boolean compress(Bitmap.CompressFormat format, int quality, OutputStream stream) {
            if (stream instanceof FileOutputStream) {
                String path = ReflectionHelpers.getField(stream, "path");
                DESCRIPTIONS.put(new File(path).getName(), getDescription());
            }
            return super.compress(format, quality, stream);
        }

        static String descriptionOf(String fileName) {
            return DESCRIPTIONS.get(fileName);
        }
    }
}
