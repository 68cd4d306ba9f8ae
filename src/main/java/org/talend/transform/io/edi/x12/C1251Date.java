package org.talend.transform.io.edi.x12;

import java.util.regex.Matcher;

import org.talend.transform.io.edi.EdiDateConverter;

/**
 * An X12 date/time period (element 1251) read in the format given by element 1250: a single
 * date/time or a range "start-end". Both ends are held as ISO local date-times; in a data object
 * a range is written "start/end".
 */
public class C1251Date {

	/**
	 * Separates the start and the end of a range in the ISO form.
	 */
	public static final char RANGE_SEPARATOR = '/';

	/**
	 * The start of a range, or the single date/time, as an ISO local date-time.
	 */
	private final String _date;

	/**
	 * Null for a single date/time; toString then writes the start alone.
	 */
	private final String _endDate;

	public C1251Date(String value, C1250Format format) {
		_date = X12DateConverter.asLocalDateTimeString(value, format);
		_endDate = null;
	}

	/**
	 * A range whose start and end have their own formats; a value without "-" has only a start.
	 */
	public C1251Date(String value, C1250Format startFormat, C1250Format endFormat) {
		// Group 1 is read with the start format and group 2 with the end format.
		Matcher matcher = EdiDateConverter.DATE_OR_RANGE_PATTERN.matcher(value);
		// A value that does not match the pattern is rejected whole, so no half-read range is
		// kept.
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Invalid X12 date range: " + value);
		}
		_date = X12DateConverter.asLocalDateTimeString(matcher.group(1), startFormat);
		_endDate = X12DateConverter.asLocalDateTimeString(matcher.group(2), endFormat);
	}

	/**
	 * The ISO form: "2023-01-05T00:00:00", or "2023-01-05T00:00:00/2023-01-31T00:00:00" for a
	 * range.
	 */
	@Override
	public String toString() {
		return _endDate == null ? _date : _date + RANGE_SEPARATOR + _endDate;
	}
}
