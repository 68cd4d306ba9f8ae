package org.talend.transform.io.edi.parser;

/**
 * An unchecked failure raised while EDI text is parsed, with the path of the model node, an error
 * number and the location.
 */
public class EdiParserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String _identifyingPath;

    private final int _errorNum;

    /**
     * Transient, so after Java deserialization getLocation returns null.
     */
    private final transient EdiLocator _location;

    public EdiParserException(Exception e, String identifyingPath, int errorNum, EdiLocator location) {
        // e must not be null; its message becomes the message of this exception.
        super(e.getMessage(), e);
        _identifyingPath = identifyingPath;
        _errorNum = errorNum;
        _location = location;
    }

    public String getIdentifyingPath() {
        return _identifyingPath;
    }

    public int getErrorNum() {
        return _errorNum;
    }

    public EdiLocator getLocation() {
        return _location;
    }
}
