package org.talend.transform.io.flat;

/**
 * A problem found while the element tree of a flat schema is built.
 */
public class FlatElemBuilderError {

    /**
     * Only the message text is kept, with no location or severity.
     */
    private final String _errorText;

    public FlatElemBuilderError(String errorText) {
        _errorText = errorText;
    }

    public String getErrorText() {
        return _errorText;
    }
}
