/*
 * Converts COBOL field bytes to Java values and Java values back to field bytes, with one inner
 * converter for each storage form. Each inner class is a non-static member that reads the shared
 * configuration (code page, byte order, leniency flags) on every call and reports through the
 * shared listener. Decimal readers collect digits and a sign into a string and hand them to
 * toDecimal. Decimal writers go through unscaled and digits, which round and cut the value to the
 * field size before it is encoded. Binary and floating point values pass through readBits and
 * writeBits, the only methods that apply the byte order.
 */
package org.talend.transform.cobol;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.talend.transform.common.utils.BinUtils;

/**
 * Converts the bytes of COBOL fields to Java values and back: text (PIC X) in the configured code
 * page, numbers in display form, zoned decimals (sign overpunched or separate), packed decimals
 * (COMP-3), binary integers (COMP) and floating point numbers (COMP-1, COMP-2).
 * <p>
 * Problems go to the {@link ConversionErrorListener}; after an error a value is still returned
 * (null for a decimal that cannot be read, zero for other numbers, a cut value on write).
 */
public class CobolConverter {

    /** Overpunched last (or first) digit 0..9 of a positive number: zone C in EBCDIC. */
    private static final String POSITIVE_OVERPUNCH = "{ABCDEFGHI"; //$NON-NLS-1$
    /** Overpunched digit 0..9 of a negative number: zone D in EBCDIC. */
    private static final String NEGATIVE_OVERPUNCH = "}JKLMNOPQR"; //$NON-NLS-1$

    /**
     * Held by reference and read on each conversion, so setter calls on the configuration after
     * construction change later results.
     */
    private final CobolConverterConfiguration _config;
    /**
     * Gets every warning and error as text formatted from a message id; the converters carry on
     * after calling it.
     */
    private final ConversionErrorListener _listener;

    /**
     * One instance per converter, created here and handed out by the getters; they hold no fields
     * of their own, so they share the outer converter's configuration and listener.
     */
    private final DisplayDecimal _displayDec = new DisplayDecimal();
    private final ZonedDecimal _zonedDec = new ZonedDecimal();
    private final PackedDecimal _packedDec = new PackedDecimal();
    private final BinaryInteger _binaryInt = new BinaryInteger();
    private final Text _string = new Text();
    private final Bytes _bytes = new Bytes();
    private final FloatingPoint _float = new FloatingPoint();

    public CobolConverter(CobolConverterConfiguration config, ConversionErrorListener listener) {
        _config = config;
        _listener = listener;
    }

    public DisplayDecimal getDisplayDec() {
        return _displayDec;
    }

    public ZonedDecimal getZonedDec() {
        return _zonedDec;
    }

    public PackedDecimal getPackedDec() {
        return _packedDec;
    }

    public BinaryInteger getBinaryInt() {
        return _binaryInt;
    }

    public Text getString() {
        return _string;
    }

    public Bytes getBytes() {
        return _bytes;
    }

    public FloatingPoint getFloat() {
        return _float;
    }

    /**
     * Numbers written as text: an optional leading or trailing sign, digits and an optional decimal
     * point; without a point the scale places it. Blanks read as zero.
     */
    public class DisplayDecimal {

        public BigDecimal asBigDecimal(byte[] bytes, int offset, int length, int scale) {
            // Decoding uses the configured code page, and trim drops leading and trailing blanks
            // before the sign checks, so "  12 " reads like "12".
            String text = decode(bytes, offset, length).trim();
            if (text.isEmpty()) {
                return BigDecimal.ZERO.setScale(scale);
            }
            int start = 0;
            int end = text.length();
            boolean negative = false;
            char first = text.charAt(0);
            char last = text.charAt(end - 1);
            // A sign is taken from one end only, the leading end first; a second sign at the other
            // end is then handled as an invalid character.
            if (first == '+' || first == '-') {
                negative = first == '-';
                start++;
            } else if (last == '+' || last == '-') {
                negative = last == '-';
                end--;
            }
            StringBuilder digits = new StringBuilder();
            int point = -1;
            for (int i = start; i < end; i++) {
                char c = text.charAt(i);
                if (c >= '0' && c <= '9') {
                    digits.append(c);
                } else if (c == '.' && point < 0) {
                    point = digits.length();
                } else if (_config.isAllowAnyCharForDisplayDecimals()) {
                    warning("CobolConverter.InvalidDisplayChar", c, text); //$NON-NLS-1$
                    digits.append('0');
                } else {
                    error("CobolConverter.InvalidDisplayChar", c, text); //$NON-NLS-1$
                    return null;
                }
            }
            // With a point, the scale comes from the text: "-12.5" gives digits 125, point 2,
            // scale 3 - 2 = 1, so -12.5, padded to -12.50 for scale 2. Without a point, "1234" at
            // scale 2 gives 12.34. A written scale above the requested one is kept, not rounded.
            BigDecimal value = toDecimal(digits, negative, point < 0 ? scale : digits.length() - point, text);
            // A written point keeps the decimals it shows, padded to the scale
            return (value != null && value.scale() < scale) ? value.setScale(scale) : value;
        }

        public byte[] asDisplay(BigDecimal value, int size, int scale, boolean blankWhenZero) {
            // With blankWhenZero set, zero is written as size blanks in the code page, whatever
            // the scale.
            if (blankWhenZero && value.signum() == 0) {
                return encode(" ".repeat(size)); //$NON-NLS-1$
            }
            BigInteger unscaled = unscaled(value, scale);
            // Only a negative value gives up one position for its leading '-': -1.5 at size 5,
            // scale 2 has unscaled -150 and becomes "-0150", while 1.5 becomes "00150".
            String text = unscaled.signum() < 0 ? "-" + digits(unscaled, size - 1, value) : digits(unscaled, size, value); //$NON-NLS-1$
            return encode(text);
        }
    }

    /**
     * Digits with the sign either in a separate leading or trailing '+'/'-' or overpunched on the
     * last (else first) digit, which is how zones C and D read in an EBCDIC code page.
     */
    public class ZonedDecimal {

        public BigDecimal asBigDecimal(byte[] bytes, int offset, int length, int scale) {
            // No trim here: a blank in the field is an invalid character unless lenient mode turns
            // it into 0.
            String text = decode(bytes, offset, length);
            char[] chars = text.toCharArray();
            int start = 0;
            int end = chars.length;
            boolean negative = false;
            // Signs are tried in this order: separate leading, separate trailing, overpunched
            // last, overpunched first. For "12J" at scale 2, 'J' sits at index 1 of the negative
            // string, so the last char becomes '1' and the result is -1.21.
            if (end > 0) {
                char first = chars[0];
                char last = chars[end - 1];
                if (first == '+' || first == '-') {
                    negative = first == '-';
                    start++;
                } else if (last == '+' || last == '-') {
                    negative = last == '-';
                    end--;
                } else if (isOverpunch(last)) {
                    negative = NEGATIVE_OVERPUNCH.indexOf(last) >= 0;
                    // The overpunched character is replaced in place by its digit, so the loop
                    // below sees only digits.
                    chars[end - 1] = overpunchDigit(last);
                } else if (isOverpunch(first)) {
                    negative = NEGATIVE_OVERPUNCH.indexOf(first) >= 0;
                    chars[0] = overpunchDigit(first);
                }
            }
            StringBuilder digits = new StringBuilder();
            for (int i = start; i < end; i++) {
                char c = chars[i];
                if (c >= '0' && c <= '9') {
                    digits.append(c);
                } else if (_config.isAllowAnyCharForZonedDecimals()) {
                    warning("CobolConverter.InvalidZonedChar", c, text); //$NON-NLS-1$
                    digits.append('0');
                } else {
                    error("CobolConverter.InvalidZonedChar", c, text); //$NON-NLS-1$
                    return null;
                }
            }
            // The scale always comes from the caller, since a zoned field has no written point.
            return toDecimal(digits, negative, scale, text);
        }

        public byte[] asZoned(BigDecimal value, int size, int scale, boolean signed, boolean signSeparate,
                boolean signLeading) {
            BigInteger unscaled = unscaled(value, scale);
            boolean negative = unscaled.signum() < 0;
            // A separate sign uses one of the size positions; an overpunched sign shares a digit's
            // position and uses none.
            String digits = digits(unscaled, (signed && signSeparate) ? size - 1 : size, value);
            String text;
            if (!signed) {
                // An unsigned field keeps only the magnitude, so a negative value loses its sign,
                // with a warning.
                if (negative) {
                    warning("CobolConverter.SignDropped", value.toPlainString()); //$NON-NLS-1$
                }
                text = digits;
            } else if (signSeparate) {
                String sign = negative ? "-" : "+"; //$NON-NLS-1$ //$NON-NLS-2$
                text = signLeading ? sign + digits : digits + sign;
            } else {
                // The digit at the sign end is replaced by the character at that digit's index:
                // -121 at size 3, trailing, has digit 1 at index 2, giving "12J", which
                // asBigDecimal reads back as -121.
                int at = signLeading ? 0 : digits.length() - 1;
                int digit = digits.charAt(at) - '0';
                char punched = (negative ? NEGATIVE_OVERPUNCH : POSITIVE_OVERPUNCH).charAt(digit);
                text = digits.substring(0, at) + punched + digits.substring(at + 1);
            }
            return encode(text);
        }

        private boolean isOverpunch(char c) {
            return POSITIVE_OVERPUNCH.indexOf(c) >= 0 || NEGATIVE_OVERPUNCH.indexOf(c) >= 0;
        }

        private char overpunchDigit(char c) {
            int digit = POSITIVE_OVERPUNCH.indexOf(c);
            // Called only after isOverpunch, so one of the two lookups finds the char, and its
            // index is the digit.
            return (char) ('0' + (digit >= 0 ? digit : NEGATIVE_OVERPUNCH.indexOf(c)));
        }
    }

    /**
     * COMP-3: two digits a byte, the last half byte holds the sign (C, A, E positive, D, B negative,
     * F unsigned).
     */
    public class PackedDecimal {

        public BigDecimal asBigDecimal(byte[] bytes, int offset, int length, int scale) {
            // Spaces are compared with the code page's blank byte. An all-space field reads as
            // zero at the scale only when the option is set; otherwise it goes through the digit
            // checks.
            if (_config.isAllowSpacesForPackedDecimals() && isAllSpaces(bytes, offset, length)) {
                return BigDecimal.ZERO.setScale(scale);
            }
            // A field of length bytes holds 2 * length - 1 digits plus the sign half byte.
            StringBuilder digits = new StringBuilder(2 * length);
            for (int i = 0; i < length; i++) {
                int b = bytes[offset + i] & 0xFF;
                // Each byte gives its high half byte as a digit, and every byte but the last also
                // gives its low half byte. For bytes 12 3D at scale 1 this yields digits 123 and
                // sign D, so the value is -12.3.
                if (!appendDigit(digits, b >>> 4) || (i < length - 1 && !appendDigit(digits, b & 0x0F))) {
                    return null;
                }
            }
            // An empty field counts as unsigned here and then fails in toDecimal for lack of
            // digits.
            int sign = length > 0 ? bytes[offset + length - 1] & 0x0F : 0x0F;
            // Any sign half byte other than D or B reads as positive, F included.
            boolean negative = sign == 0x0D || sign == 0x0B;
            // Half bytes 0 to 9 are not signs: they give an error and null, or in lenient mode a
            // warning and a positive value.
            if (sign < 0x0A) {
                if (!_config.isAllowAnyCharForPackedDecimals()) {
                    error("CobolConverter.InvalidPackedSign", Integer.toHexString(sign).toUpperCase()); //$NON-NLS-1$
                    return null;
                }
                warning("CobolConverter.InvalidPackedSign", Integer.toHexString(sign).toUpperCase()); //$NON-NLS-1$
            }
            // The message shows the field in hex, since its bytes are not text.
            return toDecimal(digits, negative, scale, BinUtils.printHexBinary(Arrays.copyOfRange(bytes, offset, offset + length)));
        }

        public byte[] asPacked(BigDecimal value, int size, int scale, boolean signed) {
            BigInteger unscaled = unscaled(value, scale);
            // size bytes hold 2 * size - 1 digits, so 2 bytes take at most 3 digits before digits
            // reports an overflow.
            String digits = digits(unscaled, 2 * size - 1, value);
            int sign;
            if (signed) {
                sign = unscaled.signum() < 0 ? 0x0D : 0x0C;
            } else {
                if (unscaled.signum() < 0) {
                    warning("CobolConverter.SignDropped", value.toPlainString()); //$NON-NLS-1$
                }
                sign = 0x0F;
            }
            byte[] packed = new byte[size];
            for (int i = 0; i < size; i++) {
                int high = digits.charAt(2 * i) - '0';
                // The last byte takes the sign in its low half: -12.3 at size 2, scale 1 has
                // digits 123 and packs to 12 3D.
                int low = (i == size - 1) ? sign : digits.charAt(2 * i + 1) - '0';
                packed[i] = (byte) ((high << 4) | low);
            }
            return packed;
        }

        private boolean appendDigit(StringBuilder digits, int halfByte) {
            // Half bytes A to F are not digits; lenient mode reads them as 0.
            if (halfByte <= 9) {
                digits.append((char) ('0' + halfByte));
                return true;
            }
            String hex = Integer.toHexString(halfByte).toUpperCase();
            if (!_config.isAllowAnyCharForPackedDecimals()) {
                error("CobolConverter.InvalidPackedDigit", hex); //$NON-NLS-1$
                return false;
            }
            warning("CobolConverter.InvalidPackedDigit", hex); //$NON-NLS-1$
            digits.append('0');
            return true;
        }

        private boolean isAllSpaces(byte[] bytes, int offset, int length) {
            byte space = spaceByte();
            for (int i = offset; i < offset + length; i++) {
                if (bytes[i] != space) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * COMP: signed two's complement integers of 1 to 8 bytes in the configured byte order.
     */
    public class BinaryInteger {

        public int asInt(byte[] bytes, int offset, int length) {
            long value = asLong(bytes, offset, length);
            // The field is read as a long first; fields of up to 4 bytes always fit an int, wider
            // ones may not, and an out-of-range value gives 0 after the error.
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                error("CobolConverter.BinaryOutOfIntRange", Long.toString(value)); //$NON-NLS-1$
                return 0;
            }
            return (int) value;
        }

        public long asLong(byte[] bytes, int offset, int length) {
            // A long holds at most 8 bytes, so a longer field gives 0 after the error.
            if (length > 8) {
                error("CobolConverter.BinaryTooLong", length); //$NON-NLS-1$
                return 0;
            }
            long value = readBits(bytes, offset, length);
            // sign extension from the field's top bit
            int shift = 64 - 8 * length;
            // Shifting the field's top bit up to bit 63 and back copies it into the upper bits: FF
            // FE in 2 bytes reads 0xFFFE, shift 48, result -2. Java takes long shifts mod 64, so
            // the shift of 64 for length 0 is skipped and 0 is returned; 8 bytes need no shift.
            return (shift > 0 && shift < 64) ? (value << shift) >> shift : value;
        }

        public byte[] asBinary(int value, int size) {
            return asBinary((long) value, size);
        }

        public byte[] asBinary(long value, int size) {
            // At 8 bytes or more every long fits; writeBits fills the bytes past 8 with sign
            // bytes.
            if (size < 8) {
                // The signed range of size bytes: for 2 bytes, max is 32767 and min is -32768.
                long max = (1L << (8 * size - 1)) - 1;
                if (value > max || value < -max - 1) {
                    // The error does not stop the write and only the low bytes are kept, so 40000
                    // in 2 bytes becomes 9C 40, which reads back as -25536.
                    error("CobolConverter.BinaryOverflow", Long.toString(value), size); //$NON-NLS-1$
                }
            }
            return writeBits(value, size);
        }
    }

    /**
     * PIC X: text in the configured code page, padded with spaces.
     */
    public class Text {

        public String asString(byte[] bytes, int offset, int length) {
            // No trim, so pad blanks stay in the returned string.
            return decode(bytes, offset, length);
        }

        public byte[] asPicX(String value, int size) {
            byte[] encoded = encode(value);
            // The size counts encoded bytes, not characters; longer text keeps its first size
            // bytes.
            if (encoded.length > size) {
                warning("CobolConverter.TextTruncated", value, encoded.length, size); //$NON-NLS-1$
                return Arrays.copyOf(encoded, size);
            }
            byte[] field = Arrays.copyOf(encoded, size);
            // Padding uses the code page's blank byte, not zero.
            Arrays.fill(field, encoded.length, size, spaceByte());
            return field;
        }
    }

    /**
     * Raw bytes, shown as base64 text.
     */
    public class Bytes {

        public String asBase64(byte[] bytes) {
            return BinUtils.printBase64Binary(bytes);
        }

        public byte[] asBytes(int size, char[] chars, int start, int length) {
            String text = new String(chars, start, length);
            byte[] data;
            try {
                data = BinUtils.parseBase64Binary(text);
            } catch (IllegalArgumentException e) {
                error("CobolConverter.InvalidBase64", text); //$NON-NLS-1$
                // Invalid base64 gives a zero-filled field of the full size.
                return new byte[size];
            }
            if (data.length > size) {
                warning("CobolConverter.BytesTruncated", data.length, size); //$NON-NLS-1$
            }
            // copyOf cuts longer data to size and pads shorter data with zero bytes.
            return Arrays.copyOf(data, size);
        }
    }

    /**
     * COMP-1 (4 bytes) and COMP-2 (8 bytes): IBM hexadecimal floating point when the code page is
     * EBCDIC (mainframe data), IEEE 754 otherwise; both in the configured byte order.
     */
    public class FloatingPoint {

        public float asFloat(byte[] bytes, int offset, int length) {
            // Lengths other than 4 go to asDouble, which narrows an 8 byte value and reports any
            // other length; asDouble sends length 4 back here, so the two never call each other in
            // a loop.
            if (length != 4) {
                return (float) asDouble(bytes, offset, length);
            }
            long bits = readBits(bytes, offset, 4);
            return isEbcdic() ? (float) fromHexFloat(bits, 4) : Float.intBitsToFloat((int) bits);
        }

        public double asDouble(byte[] bytes, int offset, int length) {
            if (length == 4) {
                return asFloat(bytes, offset, length);
            }
            if (length != 8) {
                error("CobolConverter.InvalidFloatSize", length); //$NON-NLS-1$
                return 0;
            }
            long bits = readBits(bytes, offset, 8);
            return isEbcdic() ? fromHexFloat(bits, 8) : Double.longBitsToDouble(bits);
        }

        public byte[] asComp1(float value) {
            long bits = isEbcdic() ? toHexFloat(value, 4) : Float.floatToIntBits(value) & 0xFFFFFFFFL;
            return writeBits(bits, 4);
        }

        public byte[] asComp2(double value) {
            long bits = isEbcdic() ? toHexFloat(value, 8) : Double.doubleToLongBits(value);
            return writeBits(bits, 8);
        }

        /**
         * Sign bit, 7 bit exponent of 16 biased by 64, then the fraction 0.F.
         */
        private double fromHexFloat(long bits, int size) {
            int fractionBits = 8 * size - 8;
            boolean negative = ((bits >>> (8 * size - 1)) & 1) != 0;
            int exponent = (int) (bits >>> fractionBits) & 0x7F;
            long fraction = bits & ((1L << fractionBits) - 1);
            // For COMP-1 the fraction has 24 bits: 0x41100000 has exponent 65 and fraction
            // 0x100000, so the value is 2^20 * 2^(4 * 1 - 24) = 1.0.
            double value = Math.scalb((double) fraction, 4 * (exponent - 64) - fractionBits);
            return negative ? -value : value;
        }

        private long toHexFloat(double value, int size) {
            // NaN and infinity have no hexadecimal form, so they are written as zero after the
            // error.
            if (Double.isNaN(value) || Double.isInfinite(value)) {
                error("CobolConverter.FloatOutOfRange", Double.toString(value)); //$NON-NLS-1$
                return 0;
            }
            double abs = Math.abs(value);
            // Zero of either sign is written as all zero bits.
            if (abs == 0) {
                return 0;
            }
            int fractionBits = 8 * size - 8;
            long sign = value < 0 ? 1L << (8 * size - 1) : 0;
            // exponent e such that 16^(e-1) <= abs < 16^e
            int exponent = Math.floorDiv(Math.getExponent(abs), 4) + 1;
            long fraction = Math.round(Math.scalb(abs, fractionBits - 4 * exponent));
            // Rounding can carry into a new hex digit, as for a value just below a power of 16;
            // the lowest hex digit is then dropped and the exponent raised.
            if (fraction >= 1L << fractionBits) {
                fraction >>>= 4;
                exponent++;
            }
            int biased = exponent + 64;
            // The biased exponent has 7 bits, so values from 16^63 upward cannot be written.
            if (biased > 127) {
                error("CobolConverter.FloatOutOfRange", Double.toString(value)); //$NON-NLS-1$
                return 0;
            }
            if (biased < 0) {
                return sign; // too small: zero
            }
            return sign | ((long) biased << fractionBits) | fraction;
        }
    }

    private String decode(byte[] bytes, int offset, int length) {
        return new String(bytes, offset, length, _config.getCharset());
    }

    private byte[] encode(String text) {
        return text.getBytes(_config.getCharset());
    }

    private byte spaceByte() {
        // The code page's encoding of a blank, used for padding and blank checks; only its first
        // byte is taken.
        return encode(" ")[0]; //$NON-NLS-1$
    }

    private boolean isEbcdic() {
        // A blank is 0x40 in EBCDIC code pages and 0x20 in ASCII-based ones, and this choice
        // selects the float format.
        return spaceByte() == 0x40;
    }

    private long readBits(byte[] bytes, int offset, int length) {
        boolean bigEndian = _config.getByteOrder() == ByteOrder.BIG_ENDIAN;
        long value = 0;
        for (int i = 0; i < length; i++) {
            // Bytes are taken most significant first: in order for big endian, from the end for
            // little endian, so 34 12 little endian reads 0x1234.
            value = (value << 8) | (bytes[offset + (bigEndian ? i : length - 1 - i)] & 0xFF);
        }
        return value;
    }

    private byte[] writeBits(long value, int size) {
        boolean bigEndian = _config.getByteOrder() == ByteOrder.BIG_ENDIAN;
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) {
            // i counts from the least significant byte; past 8 bytes the sign is extended
            byte b = i < 8 ? (byte) (value >>> (8 * i)) : (byte) (value < 0 ? 0xFF : 0);
            // The position is mirrored for big endian, so the most significant byte comes first.
            bytes[bigEndian ? size - 1 - i : i] = b;
        }
        return bytes;
    }

    /**
     * The unscaled value at the given scale; extra decimals are rounded half up with a warning.
     */
    private BigInteger unscaled(BigDecimal value, int scale) {
        BigDecimal scaled;
        try {
            // UNNECESSARY throws only when digits would be lost, so only that case is rounded:
            // 1.235 at scale 2 gives 1.24 with a warning, while 1.2 becomes 1.20 silently.
            scaled = value.setScale(scale, RoundingMode.UNNECESSARY);
        } catch (ArithmeticException e) {
            warning("CobolConverter.DecimalRounded", value.toPlainString(), scale); //$NON-NLS-1$
            scaled = value.setScale(scale, RoundingMode.HALF_UP);
        }
        // For 12.3 at scale 2 this is 1230.
        return scaled.unscaledValue();
    }

    /**
     * The digits of the absolute value, zero padded to count; a longer value is an error and keeps
     * its low digits, as a COBOL MOVE does.
     */
    private String digits(BigInteger unscaled, int count, BigDecimal value) {
        String digits = unscaled.abs().toString();
        // A count below zero, such as size - 1 for a size of 0, is taken as zero.
        int max = Math.max(0, count);
        if (digits.length() > max) {
            error("CobolConverter.DecimalOverflow", value.toPlainString(), max); //$NON-NLS-1$
            // For 12345 into 3 digits, the result is 345 after the error.
            return digits.substring(digits.length() - max);
        }
        // The sign is not included; each caller writes it in its own form.
        return "0".repeat(max - digits.length()) + digits; //$NON-NLS-1$
    }

    private BigDecimal toDecimal(CharSequence digits, boolean negative, int scale, String field) {
        // A field with no digits, such as one holding only a sign, gives null after the error; the
        // field text is used only in the message.
        if (digits.length() == 0) {
            error("CobolConverter.NoDigits", field); //$NON-NLS-1$
            return null;
        }
        BigDecimal value = new BigDecimal(new BigInteger(digits.toString()), scale);
        return negative ? value.negate() : value;
    }

    private void warning(String msgId, Object... args) {
        // The text comes from the package bundle; an unknown id gives the id between '!' marks.
        _listener.warning(Messages.getMessage(msgId, args));
    }

    private void error(String msgId, Object... args) {
        _listener.error(Messages.getMessage(msgId, args));
    }
}
