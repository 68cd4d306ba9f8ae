/*
 * Converts between external text values and fixed-width IDoc field forms: NUMC, DEC, DATS, TIMS,
 * CHAR, and RAW carried as Base64. The to* methods pad or truncate to a given width. The from*
 * methods strip that padding and restore readable signs, dates and times. Most conversions reset
 * _lastError and may then set an error code, which the caller reads through getLastError right
 * after the call. toRAW, both fromRAW methods and fromCHAR leave _lastError untouched.
 */
package org.talend.transform.io.idocs;

import java.util.Base64;

import org.talend.transform.common.utils.StringUtils;

public class SapIDocsConverter {

	private static final String TIME_SEPARATOR = ":";//$NON-NLS-1$
	private static final String DATE_SEPARATOR = "-";//$NON-NLS-1$
	private static final char MINUS_SIGN = '-';

	public static final int SUCCESS = 0;

	public static final int TRUNCATION_ERROR = 1;

	public static final int UNSUPPORTED_DATE_FORMAT = 2;

	public static final int UNSUPPORTED_TIME_FORMAT = 3;

	/**
	 * Holds the outcome of the latest call that resets it, always one of SUCCESS,
	 * TRUNCATION_ERROR, UNSUPPORTED_DATE_FORMAT or UNSUPPORTED_TIME_FORMAT.
	 */
	private int _lastError;

	public String toNUMC(String value, int len) {
		_lastError = SUCCESS;
		String data = value == null ? "" : value.trim();//$NON-NLS-1$
		// Moves a leading minus to the end, so "-42" becomes "42-"; a lone "-" is left as is.
		if (data.length() > 1 && data.charAt(0) == MINUS_SIGN) {
			data = new StringBuilder(data.substring(1)).append(MINUS_SIGN).toString();
		}
		// On overflow the first len characters of the untrimmed input are returned with
		// TRUNCATION_ERROR. Otherwise the value is zero-filled on the left, so "42-" with len 5
		// gives "0042-".
		if (data.length() > len) {
			_lastError = TRUNCATION_ERROR;
			return value.substring(0, len);
		} else {
			return StringUtils.leftPad(data, len, '0');
		}
	}

	public String fromNUMC(String value) {
		_lastError = SUCCESS;
		String data = value == null ? "" : value.trim();//$NON-NLS-1$
		// Strips leading zeros, then moves a trailing minus to the front, so "0042-" becomes
		// "-42"; an empty or all-zero input returns "0".
		data = StringUtils.stripStart(data, "0");
		if (data.length() > 1 && data.charAt(data.length() - 1) == MINUS_SIGN) {
			data = new StringBuilder().append(MINUS_SIGN).append(data.substring(0, data.length() - 1)).toString();
		}
		return data.length() == 0 ? "0" : data;//$NON-NLS-1$
	}

	public String toDEC(String value, int len) {
		_lastError = SUCCESS;
		//DEC is a number with explicit format so we must trim, good or bad?
		String data = value == null ? "" : value.trim();//$NON-NLS-1$
		// Leading zeros are counted and dropped, so "007.50" becomes "7.50" before the sign is
		// moved to the end as in toNUMC.
		int zCount = 0;
		for(int i = 0; i < data.length() && data.charAt(i) == '0'; i++) {
			zCount++;
		}
		if(zCount > 0) {
			data = data.substring(zCount);
		}
		if (data.length() > 1 && data.charAt(0) == MINUS_SIGN) {
			data = new StringBuilder(data.substring(1)).append(MINUS_SIGN).toString();
		}
		// The result is left-aligned and space-padded by toCHAR, which also flags truncation.
		return toCHAR(data, len);
	}

	public String fromDEC(String value) {
		_lastError = SUCCESS;
		String data = value == null ? "" : value.trim();//$NON-NLS-1$
		// Unlike fromNUMC, leading zeros are kept; only a trailing minus is moved to the front.
		if (data.length() > 1 && data.charAt(data.length() - 1) == MINUS_SIGN) {
			data = new StringBuilder().append(MINUS_SIGN).append(data.substring(0, data.length() - 1)).toString();
		}
		return data.length() == 0 ? "0" : data;//$NON-NLS-1$
	}

	public String toDATS(String value, int len) {
		return toDATSorTIMS(value, len, DATE_SEPARATOR, UNSUPPORTED_DATE_FORMAT);
	}

	public String toTIMS(String value, int len) {
		return toDATSorTIMS(value, len, TIME_SEPARATOR, UNSUPPORTED_TIME_FORMAT);
	}

	/**
	 * Shared by toDATS and toTIMS. The separator is removed first, then the regex drops any
	 * fractional part, Z markers and '+' offset. For example, "12:30:45.123Z" becomes "123045".
	 */
	private String toDATSorTIMS(String value, int len, String separator, int formatError) {
		_lastError = SUCCESS;
		String data = value == null ? "" : value.trim();//$NON-NLS-1$
		data = data.replace(separator, "");//$NON-NLS-1$
		// drop fractional part, zone marker and offset
		data = data.replaceAll("(\\..*)?Z*(\\+.*)?", "");//$NON-NLS-1$ //$NON-NLS-2$
		// A non-numeric remainder yields len question marks, and the caller-specific format error
		// code is set.
		if (!StringUtils.isNumeric(data)) {
			_lastError = formatError;
			return StringUtils.rightPad("", len, '?');
		}
		// An empty remainder becomes len spaces. Shorter digit strings are zero-filled on the
		// right, so "1230" with len 6 becomes "123000". Longer ones are cut to len.
		if (data.length() == 0) {
			data = StringUtils.rightPad(data, len, ' ');
		} else if (data.length() < len) {
			data = StringUtils.rightPad(data, len, '0');
		} else if (data.length() > len) {
			data = data.substring(0, len);
		}
		return toCHAR(data, len);
	}

	public String fromDATS(String value) {
		_lastError = SUCCESS;
		String data = value == null ? "" : value.trim();//$NON-NLS-1$
		// Empty input maps to an all-zero date without an error.
		if (data.length() == 0) {
			return "0000-00-00";
		}
		// Accepts eight digits, or six digits to which the day "01" is appended; any other shape
		// gives question marks and UNSUPPORTED_DATE_FORMAT.
		if ((data.length() != 8 && data.length() != 6) || !StringUtils.isNumeric(data)) {
			_lastError = UNSUPPORTED_DATE_FORMAT;
			return "????-??-??";
		}
		return new StringBuilder().append(data.substring(0, 4)).append(DATE_SEPARATOR).append(data.substring(4, 6))
				.append(DATE_SEPARATOR).append(data.length() == 6 ? "01" : data.substring(6)).toString();//$NON-NLS-1$
	}

	public String fromTIMS(String value) {
		_lastError = SUCCESS;
		String data = value == null ? "" : value.trim();//$NON-NLS-1$
		if (data.length() == 0) {
			return "00:00:00";
		}
		// Only exactly six digits are accepted, so "143005" becomes "14:30:05".
		if (data.length() != 6 || !StringUtils.isNumeric(data)) {
			_lastError = UNSUPPORTED_TIME_FORMAT;
			return "??:??:??";
		}
		return new StringBuilder().append(data.substring(0, 2)).append(TIME_SEPARATOR).append(data.substring(2, 4))
				.append(TIME_SEPARATOR).append(data.substring(4)).toString();
	}

	public String toCHAR(String value, int len) {
		_lastError = SUCCESS;
		// Longer values are cut and flagged with TRUNCATION_ERROR; shorter or null ones are
		// right-padded with spaces to len.
		if (value != null && value.length() > len) {
			_lastError = TRUNCATION_ERROR;
			return value.substring(0, len);
		}
		return StringUtils.rightPad(value == null ? "" : value, len, ' ');//$NON-NLS-1$
	}

	/**
	 * Returns exactly len bytes. A null value gives all zeros. Decoded Base64 data is copied up to
	 * len bytes, and any remaining bytes stay zero.
	 */
	public byte[] toRAW(String value, int len) {
		byte[] out = new byte[len];
		if(value == null) {
			for (int i = 0; i < len; i++) {
				out[i] = 0x00;
			}
			return out;
		}
		// The JDK decoder throws IllegalArgumentException on input that is not valid Base64.
		byte[] outDec = Base64.getDecoder().decode(value);
		for(int i = 0; i < outDec.length; i++) {
			if(i == len) {
				break;
			}
			out[i] = outDec[i];
		}
		return out;
	}

	public String fromRAW(byte[] value) {
		if(value == null) {
			return null;
		}
		return new String(Base64.getEncoder().encode(value));
	}

	public String fromRAW(char[] value) {
		if(value == null) {
			return null;
		}
		// Each char is narrowed to its low byte before encoding, so chars above 0xFF lose their
		// high bits.
		byte[] bytes = new byte[value.length];
		for(int i = 0; i < value.length; i++) {
			bytes[i] = (byte)value[i];
		}
		return fromRAW(bytes);
	}

	public String fromCHAR(String value) {
		if(value == null) {
			return null;
		}
		// Only trailing spaces are removed; leading spaces stay.
		return StringUtils.stripEnd(value, " ");///$NON-NLS-1$
	}

	public int getLastError() {
		return _lastError;
	}
}
