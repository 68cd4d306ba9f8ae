package org.talend.transform.io.hl7v2;

import org.talend.transform.io.RepConfiguration;

/**
 * Settings of the HL7 v2 representation: the encoding and the standard delimiters (segment
 * terminator CR, field |, component ^, repetition ~, escape \ and sub-component &amp;).
 */
public class Hl7v2RepConfiguration implements RepConfiguration {

	private static final String DEFAULT_ENCODING = "UTF-8"; //$NON-NLS-1$

	private String _encoding;

	/**
	 * Returns this for chaining; the name is only checked when the result handler looks up the
	 * charset.
	 */
	public Hl7v2RepConfiguration setEncoding(String encoding) {
		_encoding = encoding;
		return this;
	}

	/**
	 * UTF-8 when no encoding is set.
	 */
	public String getEncodingOrDefault() {
		return _encoding == null ? DEFAULT_ENCODING : _encoding;
	}

	/**
	 * The delimiters are fixed; only the encoding can be configured.
	 */
	public char getSegmentTerminator() {
		return '\r';
	}

	public char getFieldSeparator() {
		return '|';
	}

	public char getComponentSeparator() {
		return '^';
	}

	public char getRepetitionSeparator() {
		return '~';
	}

	public char getEscapeCharacter() {
		return '\\';
	}

	public char getSubComponentSeparator() {
		return '&';
	}
}
