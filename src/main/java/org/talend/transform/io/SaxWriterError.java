/*
 * Writer error carrying a numeric code and the path of the element involved. It extends Throwable
 * directly, so it is neither an Exception nor an Error and is not caught by catch blocks for those
 * types.
 */
package org.talend.transform.io;

public class SaxWriterError extends Throwable {

    private static final long serialVersionUID = 1L;

    private final int         _number;

    private final String      _elementPath;

    public SaxWriterError(int number, String elementPath, String message) {
        this(number, elementPath, message, null);
    }

    public SaxWriterError(int number, String elementPath, String message, Throwable e) {
        super(message, e);
        _number = number;
        _elementPath = elementPath;
    }

    public int getNumber() {
        return _number;
    }

    public String getElementPath() {
        return _elementPath;
    }

    /**
     * The message and path are each skipped when null. Example: number 3, message bad and a null
     * path give "SaxWriterError [_number=3, _message=bad, ]".
     */
    @Override
    public String toString() {
        return new StringBuilder("SaxWriterError [_number=").append(_number).append(", ")
                .append(getMessage() != null ? new StringBuilder("_message=").append(getMessage())
                        .append(", ").toString() : "")
                .append(_elementPath != null
                        ? new StringBuilder("_elementPath=").append(_elementPath).toString()
                        : "")
                .append("]").toString();
    }

}
