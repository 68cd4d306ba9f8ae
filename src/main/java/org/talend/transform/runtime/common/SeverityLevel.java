package org.talend.transform.runtime.common;

/**
 * Severity of a status item, in increasing order. OK and INFO count as success.
 */
public enum SeverityLevel {
	/**
	 * The numeric values follow declaration order and all comparisons use them, so a new level
	 * must keep that order.
	 */
	OK(0),
	INFO(1),
	WARN(2),
	ERROR(3),
	FATAL(4);

	private final int _value;

	private SeverityLevel(int value) {
		_value = value;
	}

	public int getNumValue() {
		return _value;
	}

	public boolean isOK() {
		return _value <= INFO._value;
	}

	public boolean isGreaterThan(SeverityLevel level) {
		return _value > level._value;
	}

	public boolean isLessThan(SeverityLevel level) {
		return _value < level._value;
	}
}
