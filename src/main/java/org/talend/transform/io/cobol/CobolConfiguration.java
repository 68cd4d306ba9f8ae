/*
 * Adds reader-side options to the COBOL converter configuration. Every setter returns this so
 * calls can be chained. The overridden inherited setters cast the result of super so a chain keeps
 * the CobolConfiguration type. The large occurs error threshold defaults to 1000 and every boolean
 * option defaults to false. BytesStreamFactory.create reads the CRLF replacement and variable
 * blocked format options to choose how the input bytes are wrapped.
 */
package org.talend.transform.io.cobol;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

import org.talend.transform.cobol.CobolConverterConfiguration;
import org.talend.transform.io.RepConfiguration;

public class CobolConfiguration extends CobolConverterConfiguration implements RepConfiguration {
    /**
     * Used until setLargeOccursErrorThreshold is called; the setter accepts any int without
     * checking its range.
     */
    private static final int DEFAULT_LARGE_OCCURS_ERROR_THRESHOLD = 1000;

    private boolean  _padDecimalsOnReadWithLeadingZeroes;
    private int      _largeOccursError_Threshold = DEFAULT_LARGE_OCCURS_ERROR_THRESHOLD;
    /**
     * When true, BytesStreamFactory wraps the input byte stream in two nested DWBytesStream
     * layers.
     */
    private boolean  _inputVariableBlockedFormat;
    private boolean  _trimInput;
    /**
     * When true, BytesStreamFactory reads the input through CRLFtoLFBytesStream instead of a plain
     * InputBytesStream.
     */
    private boolean  _inputReplaceAllCRLFWithLF;
    private boolean  _inputAcceptEarlyEndOfFile;
    private boolean  _inputApplyDefaultChoiceStrategyToAllAlternatives;
    private boolean  _useDSELForExpressions;
    
    public boolean isPadDecimalsOnReadWithLeadingZeroes() {
        return _padDecimalsOnReadWithLeadingZeroes; 
    }

    public CobolConfiguration setPadDecimalsOnReadWithLeadingZeroes(boolean padDecimalsOnReadWithLeadingZeroes) {
        _padDecimalsOnReadWithLeadingZeroes = padDecimalsOnReadWithLeadingZeroes; 
        return this;
    }

    public int getLargeOccursErrorThreshold() {
        return _largeOccursError_Threshold; 
    }

    public CobolConfiguration setLargeOccursErrorThreshold(int largeOccursError_Threshold) {
        _largeOccursError_Threshold = largeOccursError_Threshold; 
        return this;
    }

    /**
     * Named with a get prefix, unlike the other boolean getters, which use is.
     */
    public boolean getInputVariableBlockedFormat() {
        return _inputVariableBlockedFormat; 
    }

    public CobolConfiguration setInputVariableBlockedFormat(boolean inputVariableBlockedFormat) {
        _inputVariableBlockedFormat = inputVariableBlockedFormat; 
        return this;
    }

    /**
     * Implements an accessor declared in a supertype, so callers holding only that type can read
     * the flag.
     */
    @Override
    public boolean isTrimInput() {
        return _trimInput; 
    }

    public CobolConfiguration setTrimInput(boolean trimInput) {
        _trimInput = trimInput; 
        return this;
    }

    public boolean isInputReplaceAllCRLFWithLF() {
        return _inputReplaceAllCRLFWithLF;
    }

    public CobolConfiguration setInputReplaceAllCRLFWithLF(boolean inputReplaceAllCRLFWithLF) { 
        _inputReplaceAllCRLFWithLF = inputReplaceAllCRLFWithLF;
        return this;
    }

    public boolean isInputAcceptEarlyEndOfFile() {
        return _inputAcceptEarlyEndOfFile;
    }

    public CobolConfiguration setInputAcceptEarlyEndOfFile(boolean inputAcceptEarlyEndOfFile) {
        _inputAcceptEarlyEndOfFile = inputAcceptEarlyEndOfFile;
        return this;
    }

    public boolean isInputApplyDefaultChoiceStrategyToAllAlternatives() {
        return _inputApplyDefaultChoiceStrategyToAllAlternatives;
    }
    
    public CobolConfiguration setInputApplyDefaultChoiceStrategyToAllAlternatives(boolean inputApplyDefaultChoiceStrategyToAllAlternatives) {
        _inputApplyDefaultChoiceStrategyToAllAlternatives = inputApplyDefaultChoiceStrategyToAllAlternatives;
        return this;
    }

    /**
     * Implements an accessor declared in a supertype; the value is set only through
     * setUseDSELForExpressions.
     */
    @Override
    public boolean useDSELForExpressions() {
        return _useDSELForExpressions;
    }

    public CobolConfiguration setUseDSELForExpressions(boolean useDSELForExpressions) { 
        _useDSELForExpressions = useDSELForExpressions;
        return this;
    }

    /**
     * The cast succeeds only if the inherited setter returns this object, which keeps chained
     * calls on the same configuration.
     */
    @Override
    public CobolConfiguration setCharset(Charset charset) {
        return (CobolConfiguration)super.setCharset(charset);
    }

    @Override
    public CobolConfiguration setByteOrder(ByteOrder byteOrder) {
        return (CobolConfiguration)super.setByteOrder(byteOrder);
    }

    /**
     * Same narrowing as the ByteOrder overload, for a byte order given as a string.
     */
    @Override
    public CobolConfiguration setByteOrder(String byteOrderStr) {
        return (CobolConfiguration)super.setByteOrder(byteOrderStr);
    }

    /**
     * This and the following overrides only narrow the return type; the option values are stored
     * by the inherited setters.
     */
    @Override
    public CobolConfiguration setAllowSpacesForPackedDecimals(boolean allowSpacesForPackedDecimals) {
        return (CobolConfiguration)super.setAllowSpacesForPackedDecimals(allowSpacesForPackedDecimals);
    }

    @Override
    public CobolConfiguration setAllowAnyCharForDisplayDecimals(boolean allowAnyCharForDisplayDecimals) {
        return (CobolConfiguration)super.setAllowAnyCharForDisplayDecimals(allowAnyCharForDisplayDecimals);
    }

    @Override
    public CobolConfiguration setAllowAnyCharForZonedDecimals(boolean allowAnyCharForZonedDecimals) {
        return (CobolConfiguration)super.setAllowAnyCharForZonedDecimals(allowAnyCharForZonedDecimals);
    }

    @Override
    public CobolConfiguration setAllowAnyCharForPackedDecimals(boolean allowAnyCharForPackedDecimals) {
        return (CobolConfiguration)super.setAllowAnyCharForPackedDecimals(allowAnyCharForPackedDecimals);
    }
}
