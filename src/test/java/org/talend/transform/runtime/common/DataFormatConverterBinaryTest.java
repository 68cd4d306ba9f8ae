/*
 * Round-trips a negative packed decimal between text and bytes, and checks that another type code
 * is rejected.
 */
package org.talend.transform.runtime.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DataFormatConverterBinaryTest {

    @Test
    void packedDecimalRoundTrip() throws Exception {
        DataFormatConverterBinary converter = new DataFormatConverterBinary();
        // -123.45 as unscaled digits, 2 decimals, packed (202) in 4 bytes
        int len = converter.convert(false, "-12345".toCharArray(), 0, 6, 4, 22, 202, "x", null, true, true, true, 2);
        // The digits are packed two per byte with sign nibble D: 5 digits plus the sign take 3
        // bytes, and a leading zero byte fills out the 4.
        assertArrayEquals(new char[] { 0x00, 0x12, 0x34, 0x5D }, Arrays.copyOf(converter.getOutputBuffer(), len));

        // The true flag reads bytes back to text, and the scale of 2 restores the decimal point.
        len = converter.convert(true, new byte[] { 0x00, 0x12, 0x34, 0x5D }, 0, 4, 4, 22, 202, "x", null, true, true, true, 2);
        assertEquals("-123.45", new String(converter.getOutputBuffer(), 0, len));

        // With type code 211 and no decimals, conversion must throw instead of producing bytes.
        assertThrows(UnsupportedOperationException.class,
                () -> converter.convert(false, "1".toCharArray(), 0, 1, 4, 22, 211, "x", null, true, true, false, 0));
    }
}
