package org.talend.transform.runtime.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;

/**
 * Codes of the data formats of element values and the talend.data.format names they are given in
 * a schema. Binary forms: 102/103 little/big endian; 200 packed (F sign when positive), 202 packed
 * (C sign); zoned 201 (trailing sign), 203 (leading), 204 (leading separate), 205 (trailing
 * separate), 207-210 the same four as blanks when zero; 206 plain digits, blanks when zero; 212
 * trailing minus; 213 left padded with spaces; 503 zero terminated text. Date, date-time and time
 * patterns (3xx, 4xx) are named as in {@link org.talend.transform.common.datetime.DateTimeFormats};
 * formats 0, 308 and 309 stand for the default date and time forms.
 */
public class CommonDataFormats {

	/**
	 * Schema property holding the format name.
	 */
	private static final String DATA_FORMAT_PROP = "talend.data.format";

	/**
	 * Date, date-time and time format codes to their pattern names.
	 */
	public static final Map<Integer, String> DF_TO_AVRO_SCHEMA;

	/**
	 * Every format name to its code.
	 */
	private static final Map<String, Integer> NAME_TO_DF = new HashMap<>();

	static {
		// Linked so DF_TO_AVRO_SCHEMA iterates in code order.
		Map<Integer, String> dates = new LinkedHashMap<>();
		String[] datePatterns = { "CC", "CCYY", "CCYY_MM", "CCYYQ", "CCYYS", "CCYYMM", "CCYYMMB", "CCYYMMW" };
		for (int i = 0; i < datePatterns.length; i++) {
			// Codes follow array order: "CC" is 300, "CCYYMMW" 307.
			dates.put(300 + i, datePatterns[i]);
		}
		// 308 and 309 are the default forms, which have no pattern
		datePatterns = new String[] { "CCYYMMM", "CCYYMMA", "CCYYMMDD", "CCYYWW", "DD", "DDD", "DDMMYY", "DDMMCCYY", "MM",
				"MMM", "MMDD", "MMDDCCYY", "MMDDYY", "MMYY", "MMMCCYY", "WW", "YY", "YYMM", "YYMMMDD", "YYMMDD", "YYDDD",
				"YYS", "YYMMA", "YYWW", "YYWWD", "YDDD" };
		for (int i = 0; i < datePatterns.length; i++) {
			// "CCYYMMM" is 310 and "YDDD" 335; inserting a pattern would change the code of every
			// later one.
			dates.put(310 + i, datePatterns[i]);
		}
		String[] dateTimePatterns = { "DDHHMM", "MMDDHHMM", "CCYYMMDDHHMM", "CCYYMMDDHHMMSS", "CCYYMMDDTHHMM", "YYMMDDHHMM",
				"YYMMDDHHMMSS", "DDMMYYHHMM", "DDMMCCYYHHMM", "CCYYMMDDHHMMZHHMM" };
		for (int i = 0; i < dateTimePatterns.length; i++) {
			// "DDHHMM" is 350 and "CCYYMMDDHHMMZHHMM" 359.
			dates.put(350 + i, dateTimePatterns[i]);
		}
		// 402 is cut to the element's maximum size: HHMMSSDD written as HHMM or HHMMSS
		String[] timePatterns = { "HHMM", "HHMMSS", "HHMMSSDD", "MMMMSS" };
		for (int i = 0; i < timePatterns.length; i++) {
			// 400 "HHMM", 401 "HHMMSS", 402 "HHMMSSDD", 403 "MMMMSS".
			dates.put(400 + i, timePatterns[i]);
		}
		DF_TO_AVRO_SCHEMA = Collections.unmodifiableMap(dates);

		// Pattern names are all distinct, so the reverse map loses no code.
		for (Map.Entry<Integer, String> en : dates.entrySet()) {
			NAME_TO_DF.put(en.getValue(), en.getKey());
		}
		// The binary and text forms are named here only, not in DF_TO_AVRO_SCHEMA.
		NAME_TO_DF.put("LITTLE_ENDIAN", 102);
		NAME_TO_DF.put("BIG_ENDIAN", 103);
		NAME_TO_DF.put("PACKED_UNSIGNED", 200);
		NAME_TO_DF.put("ZONED", 201);
		NAME_TO_DF.put("PACKED", 202);
		NAME_TO_DF.put("ZONED_LEADING", 203);
		NAME_TO_DF.put("ZONED_LEADING_SEPARATE", 204);
		NAME_TO_DF.put("ZONED_TRAILING_SEPARATE", 205);
		NAME_TO_DF.put("DIGITS_BLANK_WHEN_ZERO", 206);
		NAME_TO_DF.put("ZONED_BLANK_WHEN_ZERO", 207);
		NAME_TO_DF.put("ZONED_LEADING_BLANK_WHEN_ZERO", 208);
		NAME_TO_DF.put("ZONED_LEADING_SEPARATE_BLANK_WHEN_ZERO", 209);
		NAME_TO_DF.put("ZONED_TRAILING_SEPARATE_BLANK_WHEN_ZERO", 210);
		NAME_TO_DF.put("TRAILING_MINUS", 212);
		NAME_TO_DF.put("SPACE_PADDED", 213);
		NAME_TO_DF.put("ZERO_TERMINATED", 503);
	}

	private CommonDataFormats() {
	}

	/**
	 * Data format code of an element schema from its talend.data.format; 0 (the default format)
	 * when it has none or an unknown one. An optional schema is read through its non-null
	 * alternative.
	 */
	public static Integer toDataFormat(Schema schema) {
		// Only the first non-null alternative is read; a union of null alone gives 0.
		if (schema.getType() == Schema.Type.UNION) {
			for (Schema alternative : schema.getTypes()) {
				if (alternative.getType() != Schema.Type.NULL) {
					return toDataFormat(alternative);
				}
			}
			return 0;
		}
		String name = schema.getProp(DATA_FORMAT_PROP);
		// Names match exactly, case included; an unknown name falls back to 0 rather than failing.
		Integer dataFormat = name == null ? null : NAME_TO_DF.get(name);
		return dataFormat == null ? 0 : dataFormat;
	}
}
