package com.zaltebex.chrono;

import com.zaltebex.chrono.parser.ParserAbstract;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A date (and optional end) found in the text. index and text locate the matched words in the
 * parsed input; tags name the parser classes that contributed. textBetween holds words that stand
 * inside the matched text but are no part of the date, e.g. "with Anna" in "tomorrow with Anna at
 * 1pm" after a date and a time were joined; it is null when there are none.
 */
public class ParsedResult {
    public int index;
    public String text;
    public String textBetween;
    public ParsedDateComponent start;
    public ParsedDateComponent end;
    public Set<String> tags;

    public ParsedResult() {
        start = new ParsedDateComponent();
        tags = new LinkedHashSet<>();
    }

    /**
     * Tags the result with the parser's class name.
     */
    public ParsedResult(ParserAbstract parser, int index, String text) {
        this();
        this.index = index;
        this.text = text;
        tags.add(parser.getClass().getName());
    }

    /**
     * True when the result states a day (not only a time).
     */
    public boolean hasDate() {
        return start.isCertain(ParsedDateComponent.Components.DayOfMonth)
                || start.isCertain(ParsedDateComponent.Components.Month)
                || start.isCertain(ParsedDateComponent.Components.Year);
    }

    /**
     * True when the result states a clock time.
     */
    public boolean hasTime() {
        return start.isCertain(ParsedDateComponent.Components.Hour);
    }
}
