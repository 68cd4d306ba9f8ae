/*
 * Checks CobolConverter's zoned decimal, floating point and binary integer codecs under the EBCDIC
 * code page Cp037, writing values to bytes and reading bytes back. Each test builds its converter
 * with cp037, whose listener keeps error messages in _errors and drops warnings.
 */
package org.talend.transform.cobol;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

class CobolConverterTest {

    /**
     * Filled only by the error callback. It is a new list for each test, since JUnit makes a new
     * instance for each test method.
     */
    private final List<String> _errors = new ArrayList<>();

    /**
     * The byte order is passed as text: BIG_ENDIAN or LITTLE_ENDIAN in these tests.
     */
    private CobolConverter cp037(String byteOrder) {
        return new CobolConverter(new CobolConverterConfiguration().setCharset(Charset.forName("Cp037")).setByteOrder(byteOrder),
                new ConversionErrorListener() {
                    @Override
                    public void warning(String msg) {
                    }

                    @Override
                    public void error(String msg) {
                        _errors.add(msg);
                    }
                });
    }

    private static String hex(byte[] bytes) {
        // Upper case, so results compare directly with the hex literals.
        return HexFormat.of().withUpperCase().formatHex(bytes);
    }

    @Test
    void zonedSignOverpunchedOrSeparate() {
        CobolConverter.ZonedDecimal zoned = cp037("BIG_ENDIAN").getZonedDec();
        BigDecimal value = new BigDecimal("-123.45");

        assertEquals("F1F2F3F4D5", hex(zoned.asZoned(value, 5, 2, true, false, false)));
        assertEquals("60F0F1F2F3F4F5", hex(zoned.asZoned(value, 7, 2, true, true, true)));
        // Reads five bytes from offset 0 with two decimal places and must give back -123.45.
        assertEquals(value, zoned.asBigDecimal(HexFormat.of().parseHex("D1F2F3F4F5"), 0, 5, 2));
    }

    @Test
    void ebcdicFloatsAreHexadecimal() {
        CobolConverter.FloatingPoint floats = cp037("BIG_ENDIAN").getFloat();

        assertEquals("C276A000", hex(floats.asComp1(-118.625f)));
        // -118.625 is exact in binary, so the single-precision value written and the double read
        // back compare exactly.
        assertEquals(-118.625, floats.asDouble(HexFormat.of().parseHex("C276A00000000000"), 0, 8));
    }

    @Test
    void littleEndianBinaryAndOverflowError() {
        CobolConverter.BinaryInteger binary = cp037("LITTLE_ENDIAN").getBinaryInt();

        assertEquals("FEFF", hex(binary.asBinary(-2, 2)));
        assertEquals(-2, binary.asInt(HexFormat.of().parseHex("FEFF"), 0, 2));
        // 100000 does not fit in two bytes, whose largest unsigned value is 65535. The write
        // reports exactly one error and still returns two bytes.
        assertEquals("A086", hex(binary.asBinary(100000, 2)));
        assertEquals(1, _errors.size(), _errors.toString());
    }
}
