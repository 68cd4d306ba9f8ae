package org.talend.transform.io.edi.edifact;

import java.util.List;

import org.talend.transform.io.edi.EdiResultHandler;
import org.talend.transform.io.edi.model.EdiSimpleElement;
import org.talend.transform.io.edi.states.EdiCompositeDelegate;

/**
 * Writes the elements of an EDIFACT segment. Date and time elements are turned into EDIFACT form,
 * numbers take the configured decimal point, and delimiters and the release char inside a value
 * are preceded by the release char ("A+B" is written "A?+B").
 */
public class EdifactCompositeStateWriter extends EdiCompositeDelegate {

	public EdifactCompositeStateWriter(EdifactConfiguration config, EdifactMutableDelimiters delimiters,
			EdiResultHandler resultHandler) {
		super(config, delimiters, resultHandler);
	}

	@Override
	protected String getComponentValue(List<EdiComponent> componentvalues, int index) {
		EdiComponent component = componentvalues.get(index);
		EdiSimpleElement element = component._element;
		String value = component._value;
		// A missing value passes through as null, with no conversion or escaping.
		if (value == null) {
			return null;
		}
		// The order matters: the value goes into EDI form first, then the decimal point is
		// swapped, then it is escaped. A decimal point that equals a delimiter still gets a
		// release char.
		if (element != null) {
			value = element.toEdiValue(value);
			if (element.isNumeric()) {
				// For example, "12.5" becomes "12,5" when the decimal point is ','.
				value = value.replace('.', getMutableDelimiters().getDecimalPoint());
			}
		}
		return escape(value);
	}

	@Override
	protected boolean areCompositesValueCreated() {
		return false;
	}

	private String escape(String value) {
		EdifactMutableDelimiters delimiters = getMutableDelimiters();
		char releaseChar = delimiters.getReleaseChar();
		// With no release char (0), values are written as they are.
		if (releaseChar == 0) {
			return value;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == releaseChar || c == delimiters.getSegmentTerminator() || c == delimiters.getElementSeparator()
					|| c == delimiters.getComponentSeparator() || c == delimiters.getRepetitionSeparator()) {
				// The release char escapes itself too, so "?" is written "??".
				escaped.append(releaseChar);
			}
			escaped.append(c);
		}
		return escaped.toString();
	}

	@Override
	public EdifactMutableDelimiters getMutableDelimiters() {
		return (EdifactMutableDelimiters) super.getMutableDelimiters();
	}
}
