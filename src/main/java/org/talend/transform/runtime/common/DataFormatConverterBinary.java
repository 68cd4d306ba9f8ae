package org.talend.transform.runtime.common;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.talend.transform.common.utils.BinUtils;

/**
 * Converts field data between its binary form and its text form. The converted result is placed
 * in the buffer returned by {@link #getOutputBuffer getOutputBuffer}, which starts with 4096 chars
 * and is replaced by a larger one when needed.
 */
public class DataFormatConverterBinary implements BinaryConverter {

	private static final String DECIMAL_SEPARATOR = ".";

	private static final int MAX_VALUE_LEN = 256;

	protected char[] _outputBuffer;

	protected Map<String, Boolean> _encodingTypes = new HashMap<String, Boolean>();

	public static final boolean INPUT = true;

	public DataFormatConverterBinary() {
		_outputBuffer = new char[4096];
	}

	public char[] getOutputBuffer() {
		return _outputBuffer;
	}

	public int convert(boolean input, byte[] bytes, int start, int len, int minSize, int dataType, int dataFormat, String elemName, String encoding, boolean bigEndian, boolean alreadyEncoded, boolean insertDecimalSeparator, int decimalPositions) throws ConversionException {
		char[] ch = new char[bytes.length];
		for (int i = 0; i < ch.length; i++) {
			ch[i] = (char) (bytes[i] & 0xFF);
		}
		return convert(input, ch, start, len, minSize, dataType, dataFormat, elemName, encoding, bigEndian, alreadyEncoded, insertDecimalSeparator, decimalPositions);
	}

	public int convert(boolean input, char[] ch, int start, int len, int minSize, int dataType, int dataFormat, String elemName, String encoding, boolean bigEndian, boolean alreadyEncoded, boolean insertDecimalSeparator, int decimalPositions) throws ConversionException {

		//Ebcdic
		Boolean b = _encodingTypes.get(encoding);

		if (b == null) {
			b = new Boolean(isEbcdic(encoding));
			_encodingTypes.put(encoding, b);
		}

		boolean ebcdic = b.booleanValue();

		if (alreadyEncoded) {
			encoding = null;
		}

		int outlen = -1;
		switch (dataType) {

		case 2: { // text data, 503 = zero terminated
			String out = null;
			if (input) {

				byte[] bytes = new byte[len];
				for (int i = 0; i < len; i++) {
					if ((dataFormat == 503) && (ch[start] == '\u0000')) {
						len = i;
						break;
					}
					bytes[i] = (byte) ch[start++];
				}

				try {
					if(encoding != null){
						out = new String(bytes, 0, len, encoding);
					} else {
						out = new String(bytes, 0, len);
					}
				} catch (UnsupportedEncodingException e) {
					throw new IllegalArgumentException(e);
				}

				outlen = out.length();
				if (_outputBuffer.length < outlen) {
					_outputBuffer = new char[outlen];
				}
				out.getChars(0, outlen, _outputBuffer, 0);

			} else {
				if(encoding != null){
					String str = new String(ch, start, len);
					byte[] bytes = null;
					try {
						bytes = str.getBytes(encoding);
					} catch (UnsupportedEncodingException e) {
						throw new IllegalArgumentException(e);
					}
					outlen = (dataFormat == 503) ? bytes.length + 1 : bytes.length;
					if (_outputBuffer.length < outlen) {
						_outputBuffer = new char[outlen];
					}
					for (int i = 0; i < bytes.length; i++) {
						_outputBuffer[i] = (char) bytes[i];
					}
				}else{
					outlen = (dataFormat == 503) ? len + 1 : len;
					if (_outputBuffer.length < outlen) {
						_outputBuffer = new char[outlen];
					}
					for (int i = 0; i < len; i++) {						
						_outputBuffer[i] = ch[i + start];
					}
				}
				if (dataFormat == 503) {
					_outputBuffer[outlen - 1] = '\u0000';
				}
			}
			break;
		}

		case 3: {
			// Input binary data is Base64-encoded, output data is Base64-decoded
			if (input) {
				byte[] bytes = new byte[len];
				for (int i = 0; i < len; i++) {
					bytes[i] = (byte) ch[start++];
				}
				String outString = BinUtils.printBase64Binary(bytes);
				outlen = outString.length();

				if (_outputBuffer.length < outlen) {
					_outputBuffer = new char[outlen];
				}

				for (int i = 0; i < outlen; i++) {
					_outputBuffer[i] = outString.charAt(i);
				}
			} else {
				byte[] out = BinUtils.parseBase64Binary(new String(ch, start, len));
				outlen = out.length;

				if (_outputBuffer.length < outlen) {
					_outputBuffer = new char[outlen];
				}

				for (int i = 0; i < outlen; i++) {
					_outputBuffer[i] = (char) out[i];
				}
			}
			break;
		}

		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16: {

			// Default data format: 103 = big-endian, 102 = little-endian
			if (dataFormat == 0) {
				dataFormat = bigEndian ? 103 : 102;
			}

			if (dataFormat == 213) {
				// Skip leading spaces and zeros
				int pos = 0;
				for (int i = 0; i < len; i++) {
					if ((ch[start + i] != ' ') && ch[start + i] != '0') {
						break;
					}
					pos++;
				}
				if (input) {

					if (pos == len) { //INPUT --> zero field
						outlen = 1; //one "0" digit
						_outputBuffer[0] = '0';

					} else { //INPUT --> non-zero field

						outlen = len - pos;

						for (int i = 0; i < outlen; i++) {
							_outputBuffer[i] = ch[start + pos + i];
						}

					}
					//INPUT --> done
				} else {
					//Pads to minSize with leading spaces
					outlen = minSize; //output has the min. size

					for (int i = 0; i < outlen - len + pos; i++)
						_outputBuffer[i] = ' ';
					for (int i = outlen - len + pos; i < outlen; i++)
						_outputBuffer[i] = ch[start + i - outlen + len];
				}
				//OUTPUT --> done

			} else {
				if (input) {
					// Input always fixed size.
					int minElemSize = CommonTypes.getByteCount(dataType);
					long value;

					// Little-endian input
					if (dataFormat != 103) {
						value = fromCharLittle(minElemSize, ch, start);

						// Big-endian input
					} else {
						value = fromCharBig(minElemSize, ch, start);
					}

					// Sign extension of the signed types
					switch (dataType) {
					case 10:
						if ((value & 0x80) != 0) {
							value = (byte) value;
						}
						break;

					case 11:
						if ((value & 0x8000) != 0) {
							value = (short) value;
						}
						break;

					case 12:
						if ((value & (-1l << 31)) != 0) {
							value = (int) value;
						}
						break;
					default:;
					}

					Long lv = value;
					char[] chars = lv.toString().toCharArray();

					System.arraycopy(chars, 0, _outputBuffer, 0, chars.length);
					outlen = chars.length;

				} else {
					long value = Long.parseLong(new String(ch, start, len));
					int writeLen = CommonTypes.getByteCount(dataType);

					// Big-endian output
					if (dataFormat == 103) {
						toCharBig(value, writeLen, _outputBuffer, 0);

						// Little-endian output
					} else {
						toCharLittle(value, writeLen, _outputBuffer, 0);
					}

					outlen = writeLen;
				}
			}
			break;
		}

		case 20: { // float
			// Default data format
			if (dataFormat == 0) {
				dataFormat = bigEndian ? 103 : 102;
			}
			if (input) {
				long value;
				int minElemSize = CommonTypes.getByteCount(dataType);

				// Input always fixed size.

				// Big-endian input
				if (ebcdic || dataFormat == 103) {
					value = fromCharBig(minElemSize, ch, start);

					// Little-endian input
				} else {
					value = fromCharLittle(minElemSize, ch, start);
				}
				// IBM hexadecimal float to IEEE float
				if (ebcdic && value != 0) {
					int sign = (int) ((value & 0x80000000) >>> 31);
					int exp = 0;
					int excess = (int) ((value & 0x7F000000) >>> 24);
					if (excess != 0) {
						exp = excess - 64;
					}
					exp *= 4; //to make math easier
					exp -= 1; //0.0625 * 16^exp, so move to mant. as 0.1xxxx


					int mantissa = (int) (value & 0x00FFFFFF);

					while (mantissa > 0 && ((mantissa & 0x800000) == 0)) { //normalize
						mantissa <<= 1;
						exp--;
					}

					value = 0; //assume zero
					if (mantissa != 0 || exp != 0) { //regular

						value = mantissa & 0x007FFFFF;
						value |= (exp + 127) << 23;

						//restore sign
						value |= sign << 31;
					}
				}
				float fValue = 0.0f;
				if (value != 0) {
					fValue = Float.intBitsToFloat((int) value);
				}

				Float lv = fValue;
				char[] chars = lv.toString().toCharArray();

				System.arraycopy(chars, 0, _outputBuffer, 0, chars.length);
				outlen = chars.length;

			} else {
				float fValue = Float.parseFloat(new String(ch, start, len));
				long value = Float.floatToIntBits(fValue);

				//conversion to IBM hexadecimal float for ebcdic
				if (ebcdic) {
					if (fValue == 0.0f || fValue == -0.0f) { //zero
						for (int i = 0; i < 4; i++) {
							_outputBuffer[i] = 0;
						}
						outlen = 4;
						break;
					}
					int sign = (int) ((value & 0x80000000) >>> 31);
					int excess = (int) ((value & 0x7F800000) >>> 23);
					int exp = excess - 127 + 1; //skip fast 0.xxx format
					int mantissa = (int) (value & 0x7FFFFF); //mantissa value is 23 bits
					mantissa |= (1 << 23); //place hidden bit
					int r = exp % 4;
					int shift = 0;
					if (r <= 0) {
						shift = -1 * r;
					} else {
						shift = 4 - r; //number of shift bits 
					}
					//make exponent multiple of 4
					exp += shift;
					exp /= 4;

					//move mantissa
					mantissa >>= shift;

					value = mantissa;
					//write exponent into first byte
					value |= (exp + 64) << 24; //restore hexadec. exponent

					// restore sign
					value |= sign << 31;

				}

				int writeLen = CommonTypes.getByteCount(dataType);

				// Big-endian output
				if (ebcdic || dataFormat == 103) {
					toCharBig(value, writeLen, _outputBuffer, 0);

					// Little-endian output
				} else {
					toCharLittle(value, writeLen, _outputBuffer, 0);
				}

				outlen = writeLen;
			}
			break;
		}

		case 21: { // double
			// Default data format
			if (dataFormat == 0) {
				dataFormat = bigEndian ? 103 : 102;
			}
			if (input) {
				long value;
				int minElemSize = CommonTypes.getByteCount(dataType);

				// Input always fixed size.

				// Big-endian input
				if (ebcdic || dataFormat == 103) {
					value = fromCharBig(minElemSize, ch, start);

					// Little-endian input
				} else {
					value = fromCharLittle(minElemSize, ch, start);
				}
				// IBM hexadecimal double to IEEE double
				if (ebcdic && value != 0) {
					int sign = (int) ((value & 0x8000000000000000l) >>> 63);
					int exp = 0;
					int excess = (int) ((value & 0x7F00000000000000l) >>> 56);
					if (excess != 0) {
						exp = excess - 64;
					}
					long mantissa = value & 0x00FFFFFFFFFFFFFFl;
					if (mantissa != 0) {
						exp *= 4; //to make math easier
						exp -= 1; //skip fast move of 0.1xxxx in HEX format
					}
					mantissa >>>= 3; //now move mantissa 3 bits right (HEX=2^4 vs DEC=2^1)

					while (mantissa > 0 && ((mantissa & 0x0010000000000000l) == 0)) { //normalize
						mantissa <<= 1;
						exp--;
					}

					value = (long) 0; //assume zero
					if (mantissa != 0 || exp != 0) { //regular

						value = mantissa & 0x000FFFFFFFFFFFFFl;
						value |= ((long) (exp + 1023)) << 52;

						//restore sign
						value |= (long) sign << 63;
					}
				}
				double fValue = 0.0d; //is all 0 bits already
				if (value != 0) {
					fValue = Double.longBitsToDouble(value);
				}

				Double lv = fValue;
				char[] chars = lv.toString().toCharArray();

				System.arraycopy(chars, 0, _outputBuffer, 0, chars.length);
				outlen = chars.length;

			} else {
				double dValue = Double.parseDouble(new String(ch, start, len));
				long value = Double.doubleToLongBits(dValue);

				//conversion to IBM hexadecimal double for ebcdic
				if (ebcdic) {
					if (dValue == 0.0d || dValue == -0.0d) { //zero
						for (int i = 0; i < 8; i++) {
							_outputBuffer[i] = 0;
						}
						outlen = 8;
						break; //no write math is needed
					}
					int sign = (int) ((value & 0x8000000000000000l) >>> 63);
					int excess = (int) ((value >> 52) & 0x7FFl);
					int exp = excess - 1023 + 1; //skip fast 0.xxx format
					long mantissa = value & 0x000FFFFFFFFFFFFFl; //mantissa value is 52 bits
					mantissa |= 0x0010000000000000l; //place hidden bit
					int r = exp % 4;
					int shift = 0;
					if (r <= 0) {
						shift = -1 * r;
					} else {
						shift = 4 - r; //number of shift bits 
					}
					//make exponent multiple of 4
					exp += shift;
					exp /= 4;

					//move mantissa
					mantissa >>= shift;
					mantissa <<= 3;

					value = mantissa;
					//write exponent into first byte
					value |= ((long) (exp + 64)) << 56; //restore hexadec. exponent

					// restore sign
					value |= (long) sign << 63;

				}

				int writeLen = CommonTypes.getByteCount(dataType);

				// Big-endian output
				if (ebcdic || dataFormat == 103) {
					toCharBig(value, writeLen, _outputBuffer, 0);

					// Little-endian output
				} else {
					toCharLittle(value, writeLen, _outputBuffer, 0);
				}

				outlen = writeLen;
			}
			break;
		}

		case 22: // numbers
			if (!input && insertDecimalSeparator && decimalPositions > 0) {
				// A decimal goes out as its unscaled digits, as scale reads them in
				ch = unscale(new String(ch, start, len), DECIMAL_SEPARATOR, decimalPositions).toCharArray();
				start = 0;
				len = ch.length;
			}

			switch (dataFormat) {

			case 0:
			case 206: { // plain digits, 206 blanks an all-zero output
				String out = null;
				if (input) {
					byte[] bytes = new byte[len];

					for (int i = 0; i < len; i++) {
						bytes[i] = (byte) ch[start++];
					}

					try {
						if(encoding != null){
							out = new String(bytes, 0, len, encoding);
						} else {
							out = new String(bytes, 0, len);
						}
					} catch (UnsupportedEncodingException e) {
						throw new IllegalArgumentException(e);
					}

					if (isBlankOrIgnorable(out)) {
						out = "0";
					}
					out = scale(out, DECIMAL_SEPARATOR, decimalPositions);
					outlen = out.length();
					_outputBuffer = store(out.toCharArray(), 0, outlen, _outputBuffer);

				} else {

					StringBuffer outBuff = new StringBuffer(len + 1);
					int end = start + len;

					if (ch[start] == '-' || ch[start] == '+') {
						outBuff.append(ch[start]);
						start++;
					}
					while (start < end) {
						if (ch[start] != '0') {
							break;
						}
						start++;
					}

					int bytesWritten = end - start;
					if (bytesWritten < minSize) {
						for (int i = bytesWritten; i < minSize; i++) {
							outBuff.append('0');
						}
					}
					for (int i = start; i < end; i++) {
						outBuff.append(ch[i]);
					}

					// If all 0, replace them by spaces
					if (dataFormat == 206) {
						boolean zeros = true;
						char[] buffCh = outBuff.toString().toCharArray();
						for (int i = 0; i < buffCh.length; i++) {
							if (buffCh[i] != '0') {
								zeros = false;
								break;
							}
						}
						if (zeros) {
							outBuff = new StringBuffer(outBuff.toString().replace("0", " "));
						}
					}

					if(encoding != null){
						byte[] bytes = null;
						try {
							bytes = outBuff.toString().getBytes(encoding);
						} catch (UnsupportedEncodingException e) {
							throw new IllegalArgumentException(e);
						}
						outlen = bytes.length;						
						if (_outputBuffer.length < outlen) {
							_outputBuffer = new char[outlen];
						}

						for (int i = 0; i < bytes.length; i++) {
							_outputBuffer[i] = (char) bytes[i];
						}
					} else {
						outlen = outBuff.length();
						if (_outputBuffer.length < outlen) {
							_outputBuffer = new char[outlen];
						}
						outBuff.getChars(0, outlen, _outputBuffer, 0);					
					}
				}
				break;
			}

			case 200:
				// fall through
			case 202: { // packed decimal

				if (input) {
					char[] c = new char[len * 2 + 1];
					int outInd = 1;
					int end = start + len;
					int inInd = start;
					boolean startSecond = false;
					// Skip leading zeros. It is assumed there is at least one digit
					// left at the end.
					while (inInd < end - 1) {
						char val = (char) (ch[inInd] >>> 4);
						if (val != '\u0000') {
							break;
						}
						val = (char) (ch[inInd] & 0x0f);
						if (val != '\u0000') {
							startSecond = true;
							break;
						}
						inInd++;
					}
					// Store remaining digits
					while (inInd < end - 1) {
						if (startSecond == false) {
							c[outInd++] = (char) ((ch[inInd] >>> 4) + '0');
						}
						c[outInd++] = (char) ((ch[inInd] & 0x0f) + '0');
						startSecond = false;
						inInd++;
					}

					// Add last digit
					c[outInd++] = (char) ((ch[end - 1] >>> 4) + '0');

					// Append sign
					int outStart = 1;
					// Leave one slot in the beginning for a sign (-)
					int sign = ch[end - 1] & 0x0f;
					if (sign == 0x0d) {
						c[0] = '-';
						outStart = 0;
						outInd++;
					} else if (sign != 0x0c && sign != 0x0f) {
						// Invalid sign. Denote the bad conversion.
						Arrays.fill(c, '0');
					}

					outlen = outInd;

					// This allocates two strings: one here, and in scale below
					String out = scale(new String(c, outStart, outlen), DECIMAL_SEPARATOR, decimalPositions);
					outlen = out.length();
					_outputBuffer = store(out.toCharArray(), 0, outlen, _outputBuffer);
				} else {
					int end = start + len;
					// d=negative, f (200) or c (202)=positive
					boolean negative = false;
					if (ch[start] == '-') {
						negative = true;
						start++;
					}

					outlen = 0;
					int bytesWritten = (end - start) / 2 + 1;

					// Pad to minSize
					if (bytesWritten < minSize) {
						for (int i = bytesWritten; i < minSize; i++) {
							_outputBuffer[outlen++] = 0x00;
						}
					}

					// With an even number of digits the first one takes a byte by itself
					if ((end - start) % 2 == 0) {
						char outByte = (char) (ch[start] - '0');
						_outputBuffer[outlen++] = outByte;
						start++;
					}

					// Store remaining bytes
					for (int i = start; i < end - 1; i += 2) {
						char outByte = (char) ((ch[i] - '0') << 4);
						outByte += ch[i + 1] - '0';
						_outputBuffer[outlen++] = outByte;
					}

					// Append sign
					char outByte = (char) ((ch[end - 1] - '0') << 4);
					if (negative) {
						outByte += 0x0d;
					} else {
						if (dataFormat == 200) {
							outByte += 0x0f;
						} else {
							outByte += 0x0c;
						}
					}
					_outputBuffer[outlen++] = outByte;
				}
				break;
			}

			case 201:
			case 203:
			case 204:
			case 205:
			case 207:
			case 208:
			case 209:
			case 210: { // zoned decimal
				boolean leading = false;
				boolean separate = false;

				if ((dataFormat == 203) || (dataFormat == 204) || (dataFormat == 208) || (dataFormat == 209)) {
					leading = true;
				}

				if ((dataFormat == 205) || (dataFormat == 204) || (dataFormat == 210) || (dataFormat == 209)) {
					separate = true;
				}

				int zoneMask1;
				int zoneMask2;
				int digitMask;
				int minusSign;
				int plusSign;
				int zone;
				if (ebcdic) {
					zoneMask1 = 0xC0;
					zoneMask2 = 0xD0;
					digitMask = 0xF0;
					minusSign = 0x60; // -
					plusSign = 0x4e; // +
					zone = 0x40;
				} else {
					zoneMask1 = 0x30;
					zoneMask2 = 0x70;
					digitMask = 0x30;
					minusSign = 0x2d; // -
					plusSign = 0x2b; // +
					zone = 0x20;
				}

				int end = start + len;
				if (input) {
					int signInd = end - 1;
					if (leading) {
						signInd = start++;
					}

					if (!leading && separate) {
						end--; // exclude sign
					}

					char[] c = new char[len + 1];
					int outInd = 1;
					for (int inInd = start; inInd < end; inInd++) {
						c[outInd++] = (char) ((ch[inInd] & 0x0f) + '0');
					}

					// Append sign
					boolean negative = false;
					if (!separate && (ch[signInd] & 0xf0) == zoneMask2) {
						negative = true;
					} else if (separate && ch[signInd] == minusSign) {
						negative = true;
					}

					int outStart = 1;
					if (negative) {
						c[0] = '-';
						outStart = 0;
						outInd++;
					}

					outlen = outInd - 1;

					// All zeros are shown as spaces
					if ((dataFormat == 207) || (dataFormat == 210) || (dataFormat == 208) || (dataFormat == 209)) {
						boolean zeros = true;
						for (int i = outStart; i < outStart + outlen; i++) {
							if (c[i] != '0') {
								zeros = false;
								break;
							}
						}
						if (zeros) {
							for (int i = outStart; i < outStart + outlen; i++) {
								c[i] = ' ';
							}
						}
					}

					String out = scale(new String(c, outStart, outlen), DECIMAL_SEPARATOR, decimalPositions);
					outlen = out.length();
					_outputBuffer = store(out.toCharArray(), 0, outlen, _outputBuffer);
				} else {
					boolean negative = false;
					if (ch[start] == '-') {
						negative = true;
						start++;
					}

					// Reserve the place of a leading sign
					outlen = 0;
					if (leading) {
						outlen++;
					}

					// Skip leading zeros
					while (start < end) {
						if (ch[start] != '0') {
							break;
						}
						start++;
					}

					// If there is a separate digit, then the overall
					// group size must be reduced
					if (leading || separate) {
						minSize--;
					}

					// Pad to minSize
					int bytesWritten = end - start;
					if (bytesWritten < minSize) {
						for (int i = bytesWritten; i < minSize; i++) {
							_outputBuffer[outlen++] = (char) digitMask;
						}
					}

					// Store remaining bytes
					for (int i = start; i < end; i++) {
						_outputBuffer[outlen++] = (char) ((ch[i] & 0x0f) + digitMask);
					}

					// Append sign
					char signMask = 0;

					if (negative) {
						if (!separate) {
							signMask = (char) zoneMask2;
						} else {
							signMask = (char) minusSign;
						}
						// Positive value
					} else {
						if (separate) {
							signMask = (char) plusSign;
						} else {
							signMask = (char) zoneMask1;
						}
					}

					// Place sign
					if (leading) {
						_outputBuffer[0] = signMask;
					} else if (separate) {
						_outputBuffer[outlen++] = signMask;
					} else {
						_outputBuffer[outlen - 1] = (char) ((_outputBuffer[outlen - 1] & 0x0f) | signMask);
					}

					// All zeros are written as spaces
					if ((dataFormat == 207) || (dataFormat == 210) || (dataFormat == 208) || (dataFormat == 209)) {
						boolean zeros = true;
						for (int i = 0; i < outlen; i++) {
							if ((_outputBuffer[i] & 0x0f) != 0) {
								zeros = false;
								break;
							}
						}
						if (zeros) {
							for (int i = 0; i < outlen; i++) {
								_outputBuffer[i] = (char) zone;
							}
						}
					}
				}
				break;
			}

			case 211:
				throw new UnsupportedOperationException();

			case 212: { // trailing minus sign, digits right aligned
				boolean minusSign = false;
				outlen = len;
				if (input) {
					int i;
					for (i = len - 1; i > -1; i--) {
						if (ch[start + i] == '-') {
							minusSign = true;
						} else if (ch[start + i] != ' ') {
							break;
						}
					}
					int j = i + (minusSign ? 1 : 0) + 1;
					System.arraycopy(ch, start + j, _outputBuffer, 0, len - j);
					if (j == 0) {
						_outputBuffer[len - 1] = '0';
					} else {
						if (minusSign) {
							_outputBuffer[len - j] = '-';
						}
						System.arraycopy(ch, start, _outputBuffer, len - i - 1, i + 1);
					}
				} else {
					int i;
					for (i = 0; i < len; i++) {
						if (ch[start + i] == '-') {
							minusSign = true;
						} else if (ch[start + i] != ' ' && ch[start + i] != '0') {
							break;
						}
					}
					System.arraycopy(ch, start + i, _outputBuffer, 0, len - i);
					if (minusSign) {
						_outputBuffer[len - i] = '-';
					}
					int j = len - i + (minusSign ? 1 : 0);
					for (int k = 0; k < len - j; k++) {
						_outputBuffer[j + k] = ' ';
					}
				}
				break;
			}

			default:
				throw new ConversionException(elemName, dataType, dataFormat, toHex(ch, start, len), 326, Messages.getMessage("DataFormatConverterBinary_UnsupportedDataFormat", Integer.valueOf(dataFormat)));
			}
			break;

		default:
			break;
		}

		return outlen;
	}

	protected static char[] store(char[] data, int pos, int len, char[] outputBuffer) {
		char[] buffer = outputBuffer;
		if (buffer.length < len) {
			buffer = new char[len];
		}

		System.arraycopy(data, pos, buffer, 0, len);

		return buffer;
	}

	/**
	 * Adds decimals to integer part of the string, when requested.
	 * The string is expected to represent an integer that is scaled by 10<sup>decPos</sup>. 
	 * This method adds the decimal part and separator and returns the string with correct
	 * number of decimals (decPos).<br/><br/>
	 *
	 * unscaledDec= 12345<br/>
	 * decSep= "."<br/>
	 * decPos= 3<br/>
	 *
	 * Result: "12.345"<br/>
	 * 
	 * unscaledDec= 345<br/>
	 * decSep= ","<br/>
	 * decPos= 3<br/>
	 *
	 * Result: "0,345"<br/>
	 * @param unscaledDec String representing an integer scaled by decPos.
	 * @param decSep The separator to insert between integral and decimal parts.
	 * @param decPos The number of digits (0 if none) kept after the decimal point.
	 * @return scaled decimal string. If the trimmed string already contains the separator,
	 * or decPos is not positive, the trimmed string itself is returned.
	 */
	public static String scale(String unscaledDec, String decSep, int decPos) {
		String digits = unscaledDec.trim();
		if (!digits.contains(decSep) && (decPos > 0)) {
			boolean negative = false;

			if (digits.length() > 0) {
				if (digits.charAt(0) == '-') {
					negative = true;
					digits = digits.substring(1);
				} else if (digits.charAt(0) == '+') {
					digits = digits.substring(1);
				}
			}

			StringBuilder sb = new StringBuilder();
			if (digits.length() <= decPos) {
				sb.append('0');
				sb.append(decSep);
				for (int i = 0; i < (decPos - digits.length()); i++) {
					sb.append('0');
				}
				sb.append(digits);

			} else {
				sb.append(digits.substring(0, digits.length() - decPos));
				sb.append(decSep);
				sb.append(digits.substring(digits.length() - decPos));
			}

			return (negative) ? "-" + sb.toString() : sb.toString();
		} else {
			return digits;
		}
	}

	/**
	 * The reverse of scale: "-12.5" with decPos 2 gives "-1250". Decimals past decPos are dropped; a string
	 * without the separator is unscaled already and returned as it is.
	 */
	private static String unscale(String dec, String decSep, int decPos) {
		String digits = dec.trim();
		int sep = digits.indexOf(decSep);
		if (sep < 0) {
			return dec;
		}
		String decimals = digits.substring(sep + decSep.length());
		StringBuilder sb = new StringBuilder(digits.substring(0, sep));
		for (int i = 0; i < decPos; i++) {
			sb.append((i < decimals.length()) ? decimals.charAt(i) : '0');
		}
		return sb.toString();
	}

	/**
	 * Test whether the encoding is ebcdic
	 * @param encoding
	 * @return true if encoding is ebcdic
	 */
	public static boolean isEbcdic(String encoding) {
		int offset = 0;
		if (encoding == null)
			return false;
		encoding = encoding.toLowerCase();
		if (encoding.startsWith("cp")) {
			offset = 2;
		} else {
			if (encoding.startsWith("ibm")) {
				offset = 3;
			} else
				return false;
		}
		int cpNumber = 0;
		try {
			cpNumber = Integer.parseInt(encoding.substring(offset));
		} catch (Exception e) {
			return false;
		}
		if ((cpNumber == 37) || (cpNumber == 256) || (cpNumber == 260) || (cpNumber == 273) || (cpNumber == 277) || (cpNumber == 278) || (cpNumber == 280) || (cpNumber == 281) || (cpNumber == 284) || (cpNumber == 285) || (cpNumber == 290) || (cpNumber == 297) || (cpNumber == 420) || (cpNumber == 423) || (cpNumber == 424) || (cpNumber == 435) || (cpNumber == 500) || (cpNumber == 833) || (cpNumber == 836) || (cpNumber == 838) || (cpNumber == 871) || (cpNumber == 875) || (cpNumber == 880) || (cpNumber == 905) || (cpNumber == 918) || (cpNumber == 1024) || (cpNumber == 1025) || (cpNumber == 1026) || (cpNumber == 1027) || (cpNumber == 1046) || (cpNumber == 1047) || (cpNumber == 1048) || (cpNumber == 1097) || (cpNumber == 1112) || (cpNumber == 1122) || (cpNumber == 1123) || (cpNumber == 1148))
			return true;
		return false;
	}

	/**
	 * Parsing function to take the big-endian byteArr data into the numerical value.
	 * It takes the offset of the array and can handle the arrays with lengths of 1,2,4,8.
	 * @param length		Data byteArr length. Valid values are 1,2,4 or 8.
	 * @param byteArr		Original data
	 * @param offset		Offset of data to be parsed
	 * @return				Value of converted array
	 */
	public static long fromCharBig(int length, char[] byteArr, int offset) {

		long value = 0;

		if (length == 1) {
			value = toUnsigned(byteArr[offset]);
			return value;

		}

		if (length == 2) {
			value = toUnsigned(byteArr[offset]) << 8;
			value += toUnsigned(byteArr[offset + 1]);
			return value;
		}

		if (length == 4) {
			value = toUnsigned(byteArr[offset]) << 24;
			value += toUnsigned(byteArr[offset + 1]) << 16;
			value += toUnsigned(byteArr[offset + 2]) << 8;
			value += toUnsigned(byteArr[offset + 3]);

			return value;
		}

		if (length == 8) {
			value += toUnsigned(byteArr[offset]) << 56;
			value += toUnsigned(byteArr[offset + 1]) << 48;
			value += toUnsigned(byteArr[offset + 2]) << 40;
			value += toUnsigned(byteArr[offset + 3]) << 32;
			value += toUnsigned(byteArr[offset + 4]) << 24;
			value += toUnsigned(byteArr[offset + 5]) << 16;
			value += toUnsigned(byteArr[offset + 6]) << 8;
			value += toUnsigned(byteArr[offset + 7]);
			return value;
		}

		throw new IllegalArgumentException("Invalid length " + length);
	}

	/**
	 * Return unsigned 32 bit int as long.
	 * @param b		signed int.
	 * @return		Unsigned int as long.
	 */
	public static final long toUnsigned(int b) {

		if (b < 0) {
			return 4294967296l + b;
		} else {
			return (long) b;
		}
	}

	/**
	 * Parsing function to take the little-endian byteArr data into the numerical value.
	 * It takes the offset of the array and can handle the arrays with lengths of 1,2,4,8.
	 * @param length		Data byteArr length. Valid values are 1,2,4 or 8.
	 * @param byteArr		Original data
	 * @param offset		Offset of data to be parsed
	 * @return				Value of converted array
	 */
	public static final long fromCharLittle(int length, char[] byteArr, int offset) {

		long value = 0;

		value = toUnsigned(byteArr[offset]);
		if (length == 1) {
			return value;

		}

		value += toUnsigned(byteArr[offset + 1]) << 8;
		if (length == 2)
			return value;

		value += toUnsigned(byteArr[offset + 2]) << 16;
		value += toUnsigned(byteArr[offset + 3]) << 24;
		if (length == 4)
			return value;
		value += toUnsigned(byteArr[offset + 4]) << 32;
		value += toUnsigned(byteArr[offset + 5]) << 40;
		value += toUnsigned(byteArr[offset + 6]) << 48;
		value += toUnsigned(byteArr[offset + 7]) << 56;
		return value;

	}

	/**
	 * Returns big-endian byte array of the length size from the numerical value.
	 * @param value			Source numerical value.
	 * @param length		Length of result byte array.
	 * @param charArr		Char array to save output value
	 * @param offset		Offset of the saved output byte array.
	 * @return				New offset of the output array.
	 */
	public static final int toCharBig(long value, int length, char[] charArr, int offset) {

		if (length == 1) {
			charArr[offset] = (char) (value & 0x00ff);
			return offset + 1;
		}

		if (length == 2) {
			charArr[offset] = (char) ((value >> 8) & 0x00ff);
			charArr[offset + 1] = (char) (value & 0x00ff);
			return offset + 2;
		}

		if (length == 4) {
			charArr[offset] = (char) ((value >> 24) & 0x00ff);
			charArr[offset + 1] = (char) ((value >> 16) & 0x00ff);
			charArr[offset + 2] = (char) ((value >> 8) & 0x00ff);
			charArr[offset + 3] = (char) (value & 0x00ff);
			return offset + 4;
		}

		if (length == 8) {
			charArr[offset] = (char) ((value >> 56) & 0x00ff);
			charArr[offset + 1] = (char) ((value >> 48) & 0x00ff);
			charArr[offset + 2] = (char) ((value >> 40) & 0x00ff);
			charArr[offset + 3] = (char) ((value >> 32) & 0x00ff);

			charArr[offset + 4] = (char) ((value >> 24) & 0x00ff);
			charArr[offset + 5] = (char) ((value >> 16) & 0x00ff);
			charArr[offset + 6] = (char) ((value >> 8) & 0x00ff);
			charArr[offset + 7] = (char) (value & 0x00ff);
			return offset + 8;
		}

		throw new IllegalArgumentException("Invalid length " + length);
	}

	/**
	 * Returns little-endian byte array of the length size from the numerical value.
	 * @param value			Source numerical value.
	 * @param length		Length of result byte array.
	 * @param charArr		Char array to save output value
	 * @param offset		Offset of the saved output byte array.
	 * @return				New offset of the output array.
	 */
	public static final int toCharLittle(long value, int length, char[] charArr, int offset) {

		charArr[offset] = (char) (value & 0x00ff);
		if (length == 1)
			return offset + 1;
		charArr[offset + 1] = (char) ((value >> 8) & 0x00ff);
		if (length == 2)
			return offset + 2;
		charArr[offset + 2] = (char) ((value >> 16) & 0x00ff);
		charArr[offset + 3] = (char) ((value >> 24) & 0x00ff);
		if (length == 4)
			return offset + 4;
		charArr[offset + 4] = (char) ((value >> 32) & 0x00ff);
		charArr[offset + 5] = (char) ((value >> 40) & 0x00ff);
		charArr[offset + 6] = (char) ((value >> 48) & 0x00ff);
		charArr[offset + 7] = (char) ((value >> 56) & 0x00ff);
		return offset + 8;

	}

	/**
	 * Returns true if the text is blank (null, empty, or blank text containing whitespace or
	 * ignorable characters). Returns false otherwise.
	 * @param str  The string being tested.
	 * @return True or false indicating blank or not.
	 */
	public static boolean isBlankOrIgnorable(String str) {

		int strLen;
		if (str == null || (strLen = str.length()) == 0)
			return true;

		for (int i = 0; i < strLen; i++) { // loop across all characters.
			// if character is not whitespace and not ignorable, return false.
			if (!Character.isWhitespace(str.charAt(i)) && !Character.isIdentifierIgnorable(str.codePointAt(i))) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Hex text of the source data for error messages; only the first MAX_VALUE_LEN chars are filled in.
	 */
	private String toHex(char[] ch, int start, int len) {

		byte[] bytes = new byte[ch.length];

		for (int i = 0; i < bytes.length && i < MAX_VALUE_LEN; i++) {
			bytes[i] = (byte) ch[i];
		}

		return BinUtils.printHexBinary(bytes);
	}

}
