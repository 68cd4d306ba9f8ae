/*
 * Routes the converter's warnings and errors, with the message text unchanged, to two callbacks
 * given by the caller.
 */
package org.talend.transform.io.cobol;

import java.util.function.Consumer;

import org.talend.transform.cobol.ConversionErrorListener;

/**
 * Hands the converter's errors and warnings to the reader context.
 */
public class CobolSaxReaderConversionErrorListener implements ConversionErrorListener {

    private final Consumer<String> _onError;
    private final Consumer<String> _onWarning;

    public CobolSaxReaderConversionErrorListener(Consumer<String> onError, Consumer<String> onWarning) {
        // Neither callback is checked; a null one fails only when a message of its kind arrives.
        _onError = onError;
        _onWarning = onWarning;
    }

    @Override
    public void warning(String msg) {
        _onWarning.accept(msg);
    }

    @Override
    public void error(String msg) {
        _onError.accept(msg);
    }
}
