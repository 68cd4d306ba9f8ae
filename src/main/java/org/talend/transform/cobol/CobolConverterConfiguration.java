/*
 * Holds the options a CobolConverter reads on each conversion, with setters that return this so
 * calls can be chained. Defaults are the platform charset, big endian byte order and all lenient
 * options off.
 */
package org.talend.transform.cobol;

import java.nio.ByteOrder;
import java.nio.charset.Charset;

/**
 * Options of the COBOL data conversions: the code page of text and numbers in display form, the
 * byte order of binary numbers, and how lenient the decimal readers are.
 */
public class CobolConverterConfiguration {

    /**
     * The converter treats a charset that encodes a blank as 0x40 as EBCDIC and then uses the IBM
     * hexadecimal float format.
     */
    private Charset _charset = Charset.defaultCharset();
    /**
     * Applied only to binary integers and floats; text and decimal fields are read byte by byte.
     */
    private ByteOrder _byteOrder = ByteOrder.BIG_ENDIAN;
    /**
     * Every leniency option starts false, so by default an invalid decimal field gives an error
     * and null.
     */
    private boolean _allowSpacesForPackedDecimals;
    private boolean _allowAnyCharForDisplayDecimals;
    private boolean _allowAnyCharForZonedDecimals;
    private boolean _allowAnyCharForPackedDecimals;

    public Charset getCharset() {
        return _charset;
    }

    public CobolConverterConfiguration setCharset(Charset charset) {
        _charset = charset;
        return this;
    }

    public ByteOrder getByteOrder() {
        return _byteOrder;
    }

    public CobolConverterConfiguration setByteOrder(ByteOrder byteOrder) {
        _byteOrder = byteOrder;
        return this;
    }

    /**
     * Takes "BIG_ENDIAN" or "LITTLE_ENDIAN"; null or empty keeps big endian.
     */
    public CobolConverterConfiguration setByteOrder(String byteOrderStr) {
        // Matches the names ByteOrder.toString returns, case sensitive; any other text throws
        // instead of falling back to a default.
        if (byteOrderStr == null || byteOrderStr.isEmpty() || ByteOrder.BIG_ENDIAN.toString().equals(byteOrderStr)) {
            return setByteOrder(ByteOrder.BIG_ENDIAN);
        }
        if (ByteOrder.LITTLE_ENDIAN.toString().equals(byteOrderStr)) {
            return setByteOrder(ByteOrder.LITTLE_ENDIAN);
        }
        throw new IllegalArgumentException(Messages.getMessage("CobolConverterConfiguration.InvalidByteOrder", byteOrderStr));
    }

    public boolean isAllowSpacesForPackedDecimals() {
        return _allowSpacesForPackedDecimals;
    }

    public CobolConverterConfiguration setAllowSpacesForPackedDecimals(boolean allowSpacesForPackedDecimals) {
        _allowSpacesForPackedDecimals = allowSpacesForPackedDecimals;
        return this;
    }

    public boolean isAllowAnyCharForDisplayDecimals() {
        return _allowAnyCharForDisplayDecimals;
    }

    public CobolConverterConfiguration setAllowAnyCharForDisplayDecimals(boolean allowAnyCharForDisplayDecimals) {
        _allowAnyCharForDisplayDecimals = allowAnyCharForDisplayDecimals;
        return this;
    }

    public boolean isAllowAnyCharForZonedDecimals() {
        return _allowAnyCharForZonedDecimals;
    }

    public CobolConverterConfiguration setAllowAnyCharForZonedDecimals(boolean allowAnyCharForZonedDecimals) {
        _allowAnyCharForZonedDecimals = allowAnyCharForZonedDecimals;
        return this;
    }

    public boolean isAllowAnyCharForPackedDecimals() {
        return _allowAnyCharForPackedDecimals;
    }

    public CobolConverterConfiguration setAllowAnyCharForPackedDecimals(boolean allowAnyCharForPackedDecimals) {
        _allowAnyCharForPackedDecimals = allowAnyCharForPackedDecimals;
        return this;
    }
}
