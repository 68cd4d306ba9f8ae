/*
 * Keeps a stack of step names: each start method pushes a name and the matching end method pops
 * it, so calls must nest. For schemas this follows the AvroLocationBuilder pattern, but with
 * original names. toString puts a slash before each step.
 */
package org.talend.transform.io.flat;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * The original names of the schema steps walked so far, e.g. "/root/a/b"; used to name the header columns.
 */
public class FlatLocationBuilder {

	private static final char SEPARATOR = '/';

	private final List<String> _steps = new ArrayList<>();

	public void startRoot(Schema schema) {
		_steps.add(AvroSchemaUtils.getOriginalName(schema));
	}

	public void endRoot() {
		removeLast();
	}

	public void startField(Schema parentSchema, Field field) {
		_steps.add(AvroSchemaUtils.getOriginalName(field));
	}

	public void endField() {
		removeLast();
	}

	public void startAlternative(Schema alternativeSchema) {
		_steps.add(AvroSchemaUtils.getOriginalName(alternativeSchema));
	}

	public void endAlternative() {
		removeLast();
	}

	/**
	 * The last step, null when empty.
	 */
	public String peek() {
		return _steps.isEmpty() ? null : _steps.get(_steps.size() - 1);
	}

	/**
	 * Replaces one step in place without changing the depth; index 0 is the root step.
	 */
	public void set(int index, String name) {
		_steps.set(index, name);
	}

	public int size() {
		return _steps.size();
	}

	/**
	 * An end call on an empty stack throws IndexOutOfBoundsException.
	 */
	private void removeLast() {
		_steps.remove(_steps.size() - 1);
	}

	@Override
	public String toString() {
		// An empty stack gives an empty string.
		StringBuilder sb = new StringBuilder();
		for (String step : _steps) {
			sb.append(SEPARATOR).append(step);
		}
		return sb.toString();
	}
}
