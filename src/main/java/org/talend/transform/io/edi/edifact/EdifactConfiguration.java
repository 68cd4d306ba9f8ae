package org.talend.transform.io.edi.edifact;

import org.talend.transform.io.edi.EdiConfigurationBase;

/**
 * Configuration of EDIFACT documents; it holds the delimiters too.
 */
public class EdifactConfiguration extends EdiConfigurationBase<EdifactConfiguration> implements EdifactMutableDelimiters {

    /**
     * The release char stays 0 until set, and EdifactCompositeStateWriter then escapes nothing.
     */
    private char _decimalPoint;

    private char _releaseChar;

    /**
     * False until set, so by default no UNA is emitted and a UNA field in the model writes its own
     * tag.
     */
    private boolean _emitUnaSegment;

    @Override
    protected EdifactConfiguration self() {
        // Lets the inherited setters return this configuration typed as EdifactConfiguration.
        return this;
    }

    @Override
    public char getDecimalPoint() {
        return _decimalPoint;
    }

    public EdifactConfiguration setDecimalPoint(char decimalPoint) {
        _decimalPoint = decimalPoint;
        return this;
    }

    @Override
    public char getReleaseChar() {
        return _releaseChar;
    }

    public EdifactConfiguration setReleaseChar(char releaseChar) {
        _releaseChar = releaseChar;
        return this;
    }

    /**
     * Whether the writer starts the output with a UNA segment built from the delimiters.
     */
    public boolean isEmitUnaSegment() {
        return _emitUnaSegment;
    }

    public EdifactConfiguration setEmitUnaSegment(boolean emitUnaSegment) {
        _emitUnaSegment = emitUnaSegment;
        return this;
    }
}
