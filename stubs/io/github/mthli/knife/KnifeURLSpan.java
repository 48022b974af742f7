/*
 * Stands in for io.github.mthli.knife.KnifeURLSpan of the Knife rich text editor library, which no
 * registry serves: a link drawn in its own colour, underlined or not.
 */
package io.github.mthli.knife;

import android.text.TextPaint;
import android.text.style.URLSpan;

public class KnifeURLSpan extends URLSpan {

    private final int mLinkColor;
    private final boolean mLinkUnderline;

    /** @param linkColor the colour of the link's text; 0 keeps the theme's link colour */
    public KnifeURLSpan(String url, int linkColor, boolean linkUnderline) {
        super(url);
        mLinkColor = linkColor;
        mLinkUnderline = linkUnderline;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(mLinkColor != 0 ? mLinkColor : ds.linkColor);
        ds.setUnderlineText(mLinkUnderline);
    }
}
