/*
 * Turns the status of a run into readable text or into an XML document. It walks each top-level
 * item and recurses into contained items, adding one indent level per depth. Code and reason names
 * come from two maps built once, by reflection, over the public static int constants of StatusItem
 * and DescriptionItem. The text and XML forms share the side and position helpers. Every attribute
 * and description in the XML passes through one escape routine.
 */
package org.talend.transform.runtime.common;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Renders execution statuses as text and as XML. Codes and reasons are named after their
 * constants in {@link StatusItem} and {@link DescriptionItem}.
 */
public class ExecutionStatusReport {

	/**
	 * One indent level; pad repeats it, so level 2 gives eight spaces.
	 */
	private static final String INDENT = "    ";

	/**
	 * Reason constant names start with this prefix, and reasonToString strips it.
	 */
	private static final String REASON_PREFIX = "REASON_";

	/**
	 * An empty prefix takes every public static int of StatusItem. The listed names are excluded
	 * so that their values are not shown as code names.
	 */
	private static final Map<Integer, String> CODE_NAMES = constantNames(StatusItem.class, "",
			Arrays.asList("SIDE_UNSPECIFIED", "SIDE_INPUT", "SIDE_OUTPUT", "SIDES", "MAX_SIDE"));

	/**
	 * Only REASON_ constants are taken, minus the three listed names.
	 */
	private static final Map<Integer, String> REASON_NAMES = constantNames(DescriptionItem.class, REASON_PREFIX,
			Arrays.asList("REASON_LAST_PUBLIC", "REASON_NODE_START", "REASON_NODE_END"));

	private ExecutionStatusReport() {
	}

	/**
	 * Name of a status item code, or the number itself when no constant has it.
	 */
	public static String codeToString(int code) {
		String name = CODE_NAMES.get(code);
		return name == null ? Integer.toString(code) : name;
	}

	/**
	 * Name of a description reason: for export its constant name without the prefix (TEXT), else
	 * in words (text); the number itself when no constant has it.
	 */
	public static String reasonToString(int reason, boolean forExport) {
		String name = REASON_NAMES.get(reason);
		if (name == null) {
			return Integer.toString(reason);
		}
		name = name.substring(REASON_PREFIX.length());
		// REASON_VALUE becomes VALUE for export and "value" otherwise. Locale.ROOT keeps the
		// lowercasing the same under any default locale.
		return forExport ? name : name.replace('_', ' ').toLowerCase(Locale.ROOT);
	}

	public static String toString(CommonExecutionStatus status) {
		StringBuilder sb = new StringBuilder();
		// A header line with the highest severity comes first, then each top-level item on its own
		// line at indent 1.
		sb.append(Messages.getMessage("ExecutionStatusReport_Status", status.getHighestSeverityLevel()));
		List<StatusItem> items = status.getStatusItems();
		if (items != null) {
			for (StatusItem item : items) {
				sb.append(System.lineSeparator());
				sb.append(toString(item, 1));
			}
		}
		return sb.toString();
	}

	/**
	 * One item with its descriptions, position, exception and contained items, each line indented
	 * by indent levels.
	 */
	public static String toString(StatusItem item, int indent) {
		StringBuilder sb = new StringBuilder();
		String pad = pad(indent);
		String detailPad = pad(indent + 1);

		sb.append(pad);
		// Sequence numbers of 0 or less are not shown.
		if (item.getSequenceNumber() > 0) {
			sb.append('[').append(item.getSequenceNumber()).append("] ");
		}
		sb.append(item.getSeverityLevel()).append(' ').append(item.getCodeName());
		// The numeric code is added only when getCodeName gave a real name. An unnamed code 42
		// therefore reads "42" rather than "42 (42)".
		if (!item.getCodeName().equals(Integer.toString(item.getCode()))) {
			sb.append(" (").append(item.getCode()).append(')');
		}

		for (DescriptionItem di : item.getDescriptionItems()) {
			sb.append(System.lineSeparator()).append(detailPad);
			sb.append(reasonToString(di.getReason(), false)).append(": ");
			StringBuffer node = new StringBuffer();
			// When writeNodeReason returns true, its text stands in for the name and description
			// of this entry.
			if (di.writeNodeReason(node)) {
				sb.append(node);
				continue;
			}
			if (di.getName() != null) {
				sb.append(di.getName()).append(": ");
			}
			sb.append(di.getDescription());
		}

		// Empty when the item has no side, line, column, offset or system id; then no position
		// line is added.
		String position = position(item);
		if (position.length() > 0) {
			sb.append(System.lineSeparator()).append(detailPad).append(position);
		}
		if (item.getException() != null) {
			sb.append(System.lineSeparator()).append(detailPad).append(item.getException());
		}
		if (item.getContainedItems() != null) {
			for (StatusItem contained : item.getContainedItems()) {
				sb.append(System.lineSeparator()).append(toString(contained, indent + 1));
			}
		}
		return sb.toString();
	}

	/**
	 * Flushes the writer but does not close it, so the caller keeps ownership of it.
	 */
	public static void toXml(CommonExecutionStatus status, Writer writer) throws IOException {
		writer.write("<executionStatus severity=\"");
		writer.write(status.getHighestSeverityLevel().name());
		writer.write("\">\n");
		List<StatusItem> items = status.getStatusItems();
		if (items != null) {
			for (StatusItem item : items) {
				itemToXml(item, writer, 1);
			}
		}
		writer.write("</executionStatus>\n");
		writer.flush();
	}

	private static void itemToXml(StatusItem item, Writer writer, int indent) throws IOException {
		String pad = pad(indent);
		writer.write(pad);
		writer.write("<item");
		// attribute skips null values, so each optional field maps to null when absent. The
		// sequence, line and column appear only above 0, the byte offset from 0 up, and the side
		// only for input or output.
		attribute(writer, "sequence", item.getSequenceNumber() > 0 ? Integer.toString(item.getSequenceNumber()) : null);
		attribute(writer, "severity", item.getSeverityLevel().name());
		attribute(writer, "code", Integer.toString(item.getCode()));
		attribute(writer, "codeName", item.getCodeName());
		attribute(writer, "side", sideName(item.getSide()));
		attribute(writer, "line", item.getLineNumber() > 0 ? Integer.toString(item.getLineNumber()) : null);
		attribute(writer, "column", item.getColumnNumber() > 0 ? Integer.toString(item.getColumnNumber()) : null);
		attribute(writer, "byteOffset", item.getByteOffset() >= 0 ? Integer.toString(item.getByteOffset()) : null);
		attribute(writer, "systemId", item.getSystemId());
		attribute(writer, "publicId", item.getPublicId());
		writer.write(">\n");

		String detailPad = pad(indent + 1);
		for (DescriptionItem di : item.getDescriptionItems()) {
			writer.write(detailPad);
			writer.write("<description");
			// Export names are used here, so a reason is written as VALUE rather than "value".
			attribute(writer, "reason", reasonToString(di.getReason(), DescriptionItem.FOR_EXPORT));
			attribute(writer, "name", di.getName());
			attribute(writer, "containerType", di.getContainerLabel());
			attribute(writer, "containerPath", di.getContainerPath());
			attribute(writer, "elementType", di.getElementLabel());
			attribute(writer, "elementPath", di.getElementPath());
			attribute(writer, "elementId", di.getElementId());
			// A description with no text is written as an empty element.
			if (di.getDescription() == null) {
				writer.write("/>\n");
			} else {
				writer.write('>');
				writer.write(escape(di.getDescription().toString(), false));
				writer.write("</description>\n");
			}
		}
		if (item.getException() != null) {
			writer.write(detailPad);
			writer.write("<exception>");
			// Only the exception's toString is written, escaped as element text, not its stack
			// trace.
			writer.write(escape(item.getException().toString(), false));
			writer.write("</exception>\n");
		}
		if (item.getContainedItems() != null) {
			for (StatusItem contained : item.getContainedItems()) {
				itemToXml(contained, writer, indent + 1);
			}
		}
		writer.write(pad);
		writer.write("</item>\n");
	}

	private static String position(StatusItem item) {
		StringBuilder sb = new StringBuilder();
		String side = sideName(item.getSide());
		if (side != null) {
			sb.append("side ").append(side);
		}
		if (item.getLineNumber() > 0) {
			separate(sb).append("line ").append(item.getLineNumber());
		}
		if (item.getColumnNumber() > 0) {
			separate(sb).append("column ").append(item.getColumnNumber());
		}
		// Offset 0 is a real position, so this test is >= 0, unlike the tests for line and column.
		if (item.getByteOffset() >= 0) {
			separate(sb).append("offset ").append(item.getByteOffset());
		}
		if (item.getSystemId() != null) {
			separate(sb).append(item.getSystemId());
		}
		return sb.toString();
	}

	private static StringBuilder separate(StringBuilder sb) {
		// A separator is added only after a first part, so the text never starts with a comma.
		return sb.length() > 0 ? sb.append(", ") : sb;
	}

	private static String sideName(int side) {
		if (side == StatusItem.SIDE_INPUT) {
			return "input";
		}
		if (side == StatusItem.SIDE_OUTPUT) {
			return "output";
		}
		return null;
	}

	private static void attribute(Writer writer, String name, String value) throws IOException {
		if (value == null) {
			return;
		}
		writer.write(' ');
		writer.write(name);
		writer.write("=\"");
		writer.write(escape(value, true));
		writer.write('"');
	}

	/**
	 * Quotes are escaped only in attributes, because attribute values are delimited by double
	 * quotes. Apostrophes are never escaped, since no attribute is delimited by them.
	 */
	private static String escape(String text, boolean attribute) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '&':
				sb.append("&amp;");
				break;
			case '"':
				sb.append(attribute ? "&quot;" : "\"");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * An indent of 0 or less gives an empty string.
	 */
	private static String pad(int indent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append(INDENT);
		}
		return sb.toString();
	}

	/**
	 * The int constants of a type whose names start with the prefix, by value; aliases are left
	 * out.
	 */
	private static Map<Integer, String> constantNames(Class<?> type, String prefix, List<String> aliases) {
		Map<Integer, String> names = new HashMap<>();
		// getFields returns public fields only, inherited ones included.
		for (Field field : type.getFields()) {
			if (field.getType() == int.class && Modifier.isStatic(field.getModifiers())
					&& field.getName().startsWith(prefix) && !aliases.contains(field.getName())) {
				try {
					// putIfAbsent keeps the first name met for each value. getFields has no fixed
					// order, so when two kept constants share a value, which name wins is not
					// fixed.
					names.putIfAbsent(field.getInt(null), field.getName());
				} catch (IllegalAccessException e) {
					// The fields are public, so access is expected to succeed. Wrapping the
					// failure unchecked lets it propagate from the static map initializers, which
					// cannot declare checked exceptions.
					throw new IllegalStateException(e);
				}
			}
		}
		// The maps are shared static state, so they are returned read-only.
		return Collections.unmodifiableMap(names);
	}
}
