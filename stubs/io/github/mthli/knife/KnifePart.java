/*
 * Stands in for io.github.mthli.knife.KnifePart of the Knife rich text editor library, which no
 * registry serves: a range of the text, start inclusive, end exclusive.
 */
package io.github.mthli.knife;

public class KnifePart {

    private final int mStart;
    private final int mEnd;

    public KnifePart(int start, int end) {
        mStart = start;
        mEnd = end;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }

    /** Whether the range holds at least one character. */
    public boolean isValid() {
        return mStart < mEnd;
    }
}
