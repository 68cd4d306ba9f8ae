package org.talend.transform.runtime.common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DataFormatConverterBinaryBytesTest {

    private final DataFormatConverterBinary _converter = new DataFormatConverterBinary();

    /**
     * Converts from bytes (first argument true) over the whole array, and returns the text left in
     * the output buffer.
     */
    private String read(byte[] bytes, int dataType, int dataFormat, int decimals) throws ConversionException {
        int len = _converter.convert(true, bytes, 0, bytes.length, bytes.length, dataType, dataFormat, "x", null, true,
                true, true, decimals);
        return new String(_converter.getOutputBuffer(), 0, len);
    }

    @Test
    void readsBigEndianIntFromBytes() throws Exception {
        // 0x2A is 42.
        assertEquals("42", read(new byte[] { 0x00, 0x00, 0x00, 0x2A }, 12, 103, 0));
    }

    @Test
    void bytesOf0x80AndAboveAreNotSignExtended() throws Exception {
        // 0xC8 must read as 200, not -56. Likewise 0x98 must give the digits 9 and 8, so the three
        // bytes read as 98765 with two decimals.
        assertEquals("200", read(new byte[] { 0x00, 0x00, 0x00, (byte) 0xC8 }, 12, 103, 0));
        assertEquals("987.65", read(new byte[] { (byte) 0x98, 0x76, 0x5C }, 22, 202, 2));
    }

    @Test
    void zonedLeadingSeparateBlankWhenZeroPutsSignFirst() throws Exception {
        // Three input characters go into a width of 4. The sign comes first and the digits are
        // zero-padded, giving "-012".
        int len = _converter.convert(false, "-12".toCharArray(), 0, 3, 4, 22, 209, "x", "US-ASCII", true, false, true, 0);
        assertEquals("-012", new String(_converter.getOutputBuffer(), 0, len));
    }
}
