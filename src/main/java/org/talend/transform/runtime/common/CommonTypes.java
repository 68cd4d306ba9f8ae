package org.talend.transform.runtime.common;

import org.apache.avro.Schema;

/**
 * Codes of the data types of element values, as used by the converters and the runtime functions,
 * and their categories.
 */
public class CommonTypes {

	/**
	 * These codes also appear as literal numbers in the converter switches, so changing a value
	 * here breaks that mapping.
	 */
	private static final int STRING = 2;
	private static final int BINARY = 3;
	private static final int BOOLEAN = 4;
	private static final int BYTE = 10;
	private static final int SHORT = 11;
	private static final int INT = 12;
	private static final int LONG = 13;
	private static final int UBYTE = 14;
	private static final int USHORT = 15;
	private static final int UINT = 16;
	private static final int FLOAT = 20;
	private static final int DOUBLE = 21;
	private static final int DECIMAL = 22;
	private static final int DURATION = 23;
	private static final int DATETIME = 30;
	private static final int DATE = 31;
	private static final int TIME = 32;

	/**
	 * Categories of data types, see {@link #isCategory(int, int)}.
	 */
	private static final int CATEGORY_TEXT = 100;
	private static final int CATEGORY_NUMERIC = 101;
	private static final int CATEGORY_TEMPORAL = 102;

	private static final String DATA_TYPE_PROP = "talend.data.type";
	private static final String LOGICAL_TYPE_PROP = "logicalType";

	private CommonTypes() {
	}

	/**
	 * Size in bytes of the binary form of a data type, or -1 when it has no fixed size.
	 */
	public static int getByteCount(int dataType) {
		// Only integer and floating point codes have a fixed size; decimal, text, binary, boolean
		// and temporal codes give -1.
		switch (dataType) {
		case BYTE:
		case UBYTE:
			return 1;
		case SHORT:
		case USHORT:
			return 2;
		case INT:
		case UINT:
		case FLOAT:
			return 4;
		case LONG:
		case DOUBLE:
			return 8;
		default:
			return -1;
		}
	}

	/**
	 * Whether the data type belongs to the category: text (text and binary), numeric (integers,
	 * floating point and decimal) or temporal (duration, date-time, date and time).
	 */
	public static boolean isCategory(int category, int dataType) {
		switch (category) {
		case CATEGORY_TEXT:
			return dataType == STRING || dataType == BINARY;
		case CATEGORY_NUMERIC:
			// The ranges rely on the code order: any code added between BYTE and DECIMAL, or
			// between DURATION and TIME, joins that category. BOOLEAN belongs to none.
			return dataType >= BYTE && dataType <= DECIMAL;
		case CATEGORY_TEMPORAL:
			return dataType >= DURATION && dataType <= TIME;
		default:
			return false;
		}
	}

	/**
	 * Data type of an element schema: its talend.data.type, else its logical type, else its Avro
	 * type. An optional schema is read through its non-null alternative. Unknown types are text.
	 */
	public static int toDataType(Schema schema) {
		// Only the first non-null alternative is read; a union of null alone is text.
		if (schema.getType() == Schema.Type.UNION) {
			for (Schema alternative : schema.getTypes()) {
				if (alternative.getType() != Schema.Type.NULL) {
					return toDataType(alternative);
				}
			}
			return STRING;
		}

		// The talend.data.type property wins over the logical type and the Avro type.
		String dataType = schema.getProp(DATA_TYPE_PROP);
		if (dataType != null) {
			switch (dataType) {
			case "byte":
				return BYTE;
			case "short":
				return SHORT;
			case "int":
				return INT;
			case "long":
				return LONG;
			case "ubyte":
				return UBYTE;
			case "ushort":
				return USHORT;
			case "uint":
				return UINT;
			case "float":
				return FLOAT;
			case "double":
				return DOUBLE;
			case "decimal":
				return DECIMAL;
			case "boolean":
				return BOOLEAN;
			case "duration":
				return DURATION;
			case "dateTime":
				return DATETIME;
			case "date":
				return DATE;
			case "time":
				return TIME;
			case "binary":
				return BINARY;
			default:
				// "string", "character" and names of no binary form
				return STRING;
			}
		}

		String logicalType = schema.getProp(LOGICAL_TYPE_PROP);
		if (logicalType != null) {
			switch (logicalType) {
			case "decimal":
				return DECIMAL;
			case "duration":
				return DURATION;
			case "date":
				return DATE;
			case "time-millis":
			case "time-micros":
				return TIME;
			case "timestamp-millis":
			case "timestamp-micros":
				return DATETIME;
			// An unknown logical type falls through to the Avro type.
			default:
			}
		}

		switch (schema.getType()) {
		case INT:
			return INT;
		case LONG:
			return LONG;
		case FLOAT:
			return FLOAT;
		case DOUBLE:
			return DOUBLE;
		case BOOLEAN:
			return BOOLEAN;
		case BYTES:
		case FIXED:
			return BINARY;
		default:
			return STRING;
		}
	}
}
