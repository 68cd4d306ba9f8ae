package org.talend.transform.io.edi.x12;

import java.time.LocalDateTime;
import java.util.List;

import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.states.EdiCompositeDelegate;

/**
 * Writes the elements of an X12 segment. Date and time elements are turned into X12 form; an
 * element with reference 1251 (date/time period) is written in the format named by the element
 * with reference 1250 of the same segment, e.g. DTP*348*RD8*20230105-20230131.
 */
public class X12CompositeStateWriter extends EdiCompositeDelegate {

	/**
	 * Reference of the element whose value names the C1250Format of the 1251 element in the same
	 * segment.
	 */
	private static final String FORMAT_QUALIFIER_REF = "1250";

	private static final String DATE_TIME_PERIOD_REF = "1251";

	public X12CompositeStateWriter(X12Configuration config, X12MutableDelimiters delimiters,
			EdiResultHandler resultHandler) {
		super(config, delimiters, resultHandler);
	}

	@Override
	protected String getComponentValue(List<EdiComponent> componentvalues, int index) {
		return toEdiValue(componentvalues, index);
	}

	@Override
	protected boolean areCompositesValueCreated() {
		// False here: each component is turned into its own value. The HL and ISA writers return
		// true once they have built the whole segment.
		return false;
	}

	/**
	 * The X12 text of a component, null when it has no value.
	 */
	protected String toEdiValue(List<EdiComponent> components, int index) {
		EdiComponent component = components.get(index);
		EdiSimpleElement element = component._element;
		String value = component._value;
		// Null or empty values, and components with no schema element, are passed through
		// unchanged.
		if (value == null || value.isEmpty() || element == null) {
			return value;
		}
		// A 1251 value depends on the 1250 element of the same segment, so it cannot be converted
		// by its own element alone.
		if (DATE_TIME_PERIOD_REF.equals(element.getRef())) {
			String formatName = getFormatQualifier(components);
			// With no format qualifier in the segment, the ISO text is written as given.
			return formatName == null ? value : toDateTimePeriod(value, formatName);
		}
		return element.toEdiValue(value);
	}

	/**
	 * The value of the 1250 element among the components, null when there is none or it is empty.
	 */
	private static String getFormatQualifier(List<EdiComponent> components) {
		// The first 1250 component with a non-empty value wins.
		for (EdiComponent component : components) {
			if (component._element != null && FORMAT_QUALIFIER_REF.equals(component._element.getRef())
					&& component._value != null && !component._value.isEmpty()) {
				return component._value;
			}
		}
		return null;
	}

	/**
	 * The ISO form of C1251Date ("start" or "start/end") in the named C1250 format.
	 */
	private static String toDateTimePeriod(String value, String formatName) {
		// valueOf throws IllegalArgumentException when the qualifier is not a C1250Format constant
		// name.
		C1250Format format = C1250Format.valueOf(formatName);
		if (!C1250Format.isRange(format)) {
			return X12DateConverter.fromLocalDateTimeString(LocalDateTime.parse(value), format);
		}
		int separator = value.indexOf(C1251Date.RANGE_SEPARATOR);
		// A range format given a single date/time writes only the start, with a null end.
		if (separator < 0) {
			return X12DateConverter.fromC1251Date(LocalDateTime.parse(value), null, formatName);
		}
		// E.g. "2023-01-05T00:00:00/2023-01-31T00:00:00" splits at '/' into two LocalDateTime
		// values.
		return X12DateConverter.fromC1251Date(LocalDateTime.parse(value.substring(0, separator)),
				LocalDateTime.parse(value.substring(separator + 1)), formatName);
	}
}
