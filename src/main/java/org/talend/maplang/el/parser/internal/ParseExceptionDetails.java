package org.talend.maplang.el.parser.internal;

import java.util.List;

import org.talend.maplang.el.parser.Range;

/**
 * What a parse error message is made from: the range of the token where parsing stopped, its text
 * (null at the end of the text) and the descriptions of what was expected there.
 */
public class ParseExceptionDetails {

    private final Range _lastRange;

    private final String _foundImage;

    private final List<String> _expected;

    /**
     * The values are kept as given and the list is not copied, so later changes by the caller show
     * through getExpected.
     */
    public ParseExceptionDetails(Range lastRange, String foundImage, List<String> expected) {
        _lastRange = lastRange;
        _foundImage = foundImage;
        _expected = expected;
    }

    public Range getLastRange() {
        return _lastRange;
    }

    public String getFoundImage() {
        return _foundImage;
    }

    public List<String> getExpected() {
        return _expected;
    }
}
