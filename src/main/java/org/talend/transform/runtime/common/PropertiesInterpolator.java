package org.talend.transform.runtime.common;

import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces {@code ${name}} references in a text by property values. References to unknown
 * properties are left as they are.
 */
public class PropertiesInterpolator {

	/**
	 * A name runs to the first '}', so "${a}}" reads the name "a" and keeps the last '}', and
	 * "${}" is never matched.
	 */
	private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

	private PropertiesInterpolator() {
	}

	/**
	 * Replaces references by system properties.
	 */
	public static String replace(String text) {
		return replace(text, System::getProperty);
	}

	/**
	 * Replaces references by the given properties; with no properties the text is returned as it
	 * is.
	 */
	public static String replace(Map<String, Object> properties, String text) {
		if (properties == null) {
			return text;
		}
		return replace(text, name -> {
			Object value = properties.get(name);
			// A null value counts as unknown, so its reference stays in the text; any other value
			// is turned into text with toString.
			return value == null ? null : value.toString();
		});
	}

	private static String replace(String text, Function<String, String> values) {
		// Text without "${" is returned as the same instance, without running the pattern.
		if (text == null || text.indexOf("${") < 0) {
			return text;
		}
		Matcher m = REFERENCE.matcher(text);
		StringBuilder sb = new StringBuilder();
		while (m.find()) {
			String value = values.apply(m.group(1));
			// Values are inserted once and not scanned again, so a value that itself contains
			// "${y}" stays as written.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
