/*
 * Unchecked reader error that carries a SAX-style location (public and system ids, line, column),
 * an offset, an identifying path and an error number. Every shorter constructor funnels into the
 * full one, using null ids and -1 for unknown line, column and offset. The Locator forms take the
 * position from the locator but still set the offset to -1.
 */
package org.talend.transform.io;

import org.xml.sax.Locator;

public class SaxReaderException extends RuntimeException implements ElementParseException {

    private static final long serialVersionUID = 1L;

    private final String      _publicId;

    private final String      _systemId;

    private final int         _lineNumber;

    private final int         _columnNumber;

    private final long        _offset;

    private final String      _identifyingPath;

    private final int _errorNum;

    /**
     * No location and no cause, so ids are null and the line, column and offset are all -1.
     */
    public SaxReaderException(String message, String identifyingPath, int errorNum) {
        this(message, (String) null, (String) null, -1, -1, -1, identifyingPath, errorNum);
    }

    public SaxReaderException(String message, Exception e, String identifyingPath, int errorNum) {
        this(message, (String) null, (String) null, -1, -1, -1, e, identifyingPath, errorNum);
    }

    /**
     * The locator must be non-null, because its getters are called directly.
     */
    public SaxReaderException(String message, Locator locator, String identifyingPath,
            int errorNum) {
        this(message, locator.getPublicId(), locator.getSystemId(), locator.getLineNumber(),
                locator.getColumnNumber(), -1, identifyingPath, errorNum);
    }

    public SaxReaderException(String message, Locator locator, Exception e, String identifyingPath,
            int errorNum) {
        this(message, locator.getPublicId(), locator.getSystemId(), locator.getLineNumber(),
                locator.getColumnNumber(), -1, e, identifyingPath, errorNum);
    }

    /**
     * No cause; this delegates with a null exception.
     */
    public SaxReaderException(String message, String publicId, String systemId, int lineNumber,
            int columnNumber, long offset, String identifyingPath, int errorNum) {
        this(message, publicId, systemId, lineNumber, columnNumber, offset, null, identifyingPath,
                errorNum);
    }

    /**
     * This is the only constructor that assigns fields, so every constructor path sets all seven.
     */
    public SaxReaderException(String message, String publicId, String systemId, int lineNumber,
            int columnNumber, long offset, Exception e, String identifyingPath, int errorNum) {
        super(message, e);
        _publicId = publicId;
        _systemId = systemId;
        _lineNumber = lineNumber;
        _columnNumber = columnNumber;
        _offset = offset;
        _identifyingPath = identifyingPath;
        _errorNum = errorNum;
    }

    public String getPublicId() {
        return _publicId;
    }

    public String getSystemId() {
        return _systemId;
    }

    public int getLineNumber() {
        return _lineNumber;
    }

    public int getColumnNumber() {
        return _columnNumber;
    }

    /**
     * This is -1 for any instance built through a constructor that takes no explicit offset.
     */
    public long getOffset() {
        return _offset;
    }

    @Override
    public String getIdentifyingPath() {
        return _identifyingPath;
    }

    @Override
    public int getErrorNum() {
        return _errorNum;
    }

}
