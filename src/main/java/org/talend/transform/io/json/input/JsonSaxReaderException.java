/*
 * Reader failures that all carry the same error number, whichever constructor builds them; the
 * first two also carry the input's ids and the line and column of the failure.
 */
package org.talend.transform.io.json.input;

import org.talend.transform.io.SaxReaderException;

/**
 * A failure of the JSON reader; it carries the error number of reader parse errors (217).
 */
public class JsonSaxReaderException extends SaxReaderException {

  private static final long serialVersionUID = 1L;

  private static final int PARSE_ERROR_WHILE_EXECUTING_READER = 217;

  public JsonSaxReaderException(String message, Exception e, String publicId, String systemId, int lineNumber,
                                int columnNumber, String identifyingPath) {
    // The -1 is passed as given, between the column and the cause.
    super(message, publicId, systemId, lineNumber, columnNumber, -1, e, identifyingPath,
          PARSE_ERROR_WHILE_EXECUTING_READER);
  }

  public JsonSaxReaderException(String message, String publicId, String systemId, int lineNumber, int columnNumber,
                                String identifyingPath) {
    // Same as above, with no cause.
    this(message, null, publicId, systemId, lineNumber, columnNumber, identifyingPath);
  }

  public JsonSaxReaderException(String message, Exception e, String identifyingPath) {
    super(message, e, identifyingPath, PARSE_ERROR_WHILE_EXECUTING_READER);
  }

  public JsonSaxReaderException(Exception e, String identifyingPath) {
    // The cause's message becomes this exception's message, so it is null when the cause has none.
    this(e.getMessage(), e, identifyingPath);
  }
}
