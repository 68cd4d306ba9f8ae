/*
 * Keeps the EDI reader and writer settings on top of the mutable delimiter base: character
 * encoding, whether input is trimmed, whether output is padded, and a loop model. Each fluent
 * setter returns self(), so calls chain on the concrete subtype named by T. When no encoding is
 * set, reads through getEncodingOrDefault fall back to US-ASCII.
 */
package org.talend.transform.io.edi;

import java.nio.charset.StandardCharsets;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.edi.model.EdiLoop;

public abstract class EdiConfigurationBase<T extends EdiConfigurationBase<T>> extends MutableEdiDelimitersBase<T> implements EdiConfiguration, RepConfiguration {
    private String _encoding;

    private boolean _trimInput;

    private boolean _padOutput;

    /**
     * Transient, so Java serialization skips the loop, and it comes back null after
     * deserialization. Its setter returns void, so it cannot be chained like the others.
     */
    private transient EdiLoop _loop;

    @Override
    public String getEncodingOrDefault() {
        // A null encoding means unset and yields "US-ASCII", while getEncoding still returns the
        // raw null.
        return _encoding == null ? StandardCharsets.US_ASCII.name() : _encoding;
    }

    @Override
    public String getEncoding() {
        return _encoding;
    }

    public T setEncoding(final String encoding) {
        _encoding = encoding;
        return self();
    }

    @Override
    public boolean isTrimInput() {
        return _trimInput;
    }

    public T setTrimInput(boolean trimInput) {
        _trimInput = trimInput;
        return self();
    }

    @Override
    public boolean isPadOutput() {
        return _padOutput;
    }

    public T setPadOutput(boolean padOutput) {
        _padOutput = padOutput;
        return self();
    }

    @Override
    public EdiLoop getLoop() {
        return _loop;
    }

    @Override
    public void setLoop(final EdiLoop loop) {
        _loop = loop;
    }
}
