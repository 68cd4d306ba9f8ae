package org.talend.transform.io.flat;

/**
 * A problem found while the element tree of a flat schema is built.
 */
public class FlatElemBuilderError {

    private final String _identifyingPath;

    private final String _errorText;

    public FlatElemBuilderError(String identifyingPath, String errorText) {
        _identifyingPath = identifyingPath;
        _errorText = errorText;
    }

    public String getIdentifyingPath() {
        return _identifyingPath;
    }

    public String getErrorText() {
        return _errorText;
    }

    @Override
    public String toString() {
        return _errorText;
    }
}
