package org.talend.transform.io.edi.parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A segment as read from the text: its tag and its elements, still holding their release
 * characters, with the separators and the release character in force when it was read.
 */
public class EdiParsedSegment {

    private final List<String> _elements;

    private final char _componentSeparator;

    private final char _repetitionSeparator;

    private final char _releaseChar;

    /**
     * @param elements the tag, then the elements
     * @param releaseChar 0 when the syntax has none
     */
    public EdiParsedSegment(List<String> elements, char componentSeparator, char repetitionSeparator,
            char releaseChar) {
        _elements = elements;
        _componentSeparator = componentSeparator;
        _repetitionSeparator = repetitionSeparator;
        _releaseChar = releaseChar;
    }

    public String getTag() {
        // The list must hold at least the tag, or this throws.
        return _elements.get(0);
    }

    /**
     * The text of the element at the index (1 for the first element after the tag) as read, null
     * beyond the last element.
     */
    public String getElement(int index) {
        // Index 0 is the tag and returns null, as does an index past the end.
        return index > 0 && index < _elements.size() ? _elements.get(index) : null;
    }

    /**
     * The value of the element at the index, release characters removed; null beyond the last
     * element.
     */
    public String getValue(int index) {
        String element = getElement(index);
        return element == null ? null : unescape(element);
    }

    public List<String> getRepetitions(String element) {
        // The element must not be null. Split it before unescaping, so released separators do not
        // split.
        return split(element, _repetitionSeparator);
    }

    public List<String> getComponents(String element) {
        return split(element, _componentSeparator);
    }

    /**
     * The parts of the text between the separators that no release character precedes.
     */
    private List<String> split(String text, char separator) {
        // This shortcut returns an immutable single-element list.
        if (text.indexOf(separator) < 0) {
            return Collections.singletonList(text);
        }
        List<String> parts = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (_releaseChar != 0 && c == _releaseChar) {
                // Skips the char after a release char, so "A?:B" split on ':' stays one part. The
                // parts keep their release chars for unescape.
                i++;
            } else if (c == separator) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last separator, which is empty when the text ends with one: "A:"
        // gives "A" and "".
        parts.add(text.substring(start));
        return parts;
    }

    /**
     * The text without its release characters: "A?+B" gives "A+B".
     */
    public String unescape(String text) {
        if (_releaseChar == 0 || text.indexOf(_releaseChar) < 0) {
            return text;
        }
        StringBuilder value = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A release char at the very end has nothing to release and is kept, so "A?" stays
            // "A?" while "??" gives "?".
            if (c == _releaseChar && i + 1 < text.length()) {
                c = text.charAt(++i);
            }
            value.append(c);
        }
        return value.toString();
    }
}
