package org.talend.transform.cobol;

/**
 * Receives the problems met by {@link CobolConverter}. After an error the converter still returns a
 * value (null, zero or a cut value), so a listener that does not throw decides what happens next.
 */
public interface ConversionErrorListener {

    /**
     * Both methods return void, so only a thrown exception can stop a conversion.
     */
    void warning(String msg);

    void error(String msg);
}
