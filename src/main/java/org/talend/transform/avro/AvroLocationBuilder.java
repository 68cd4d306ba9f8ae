package org.talend.transform.avro;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the avro location of the current element while a schema is walked: "/root/field/1/field", where a union
 * alternative stands as its index. This is the form read by {@link AvroLocationUtils#convertLocation}.
 */
public class AvroLocationBuilder {

    private static final char SEPARATOR = '/';

    /**
     * The steps form a stack. Every start call must be matched by its end call in reverse order,
     * or the location goes out of step with the walk.
     */
    private final List<String> _steps = new ArrayList<>();

    public void startRoot(String rootName) {
        _steps.add(rootName);
    }

    /**
     * Removes whatever step is last, whether or not it is the root.
     */
    public void endRoot() {
        removeLast();
    }

    public void startField(String fieldName) {
        _steps.add(fieldName);
    }

    public void endField() {
        removeLast();
    }

    public void startAlternative(int alternativeIndex) {
        _steps.add(Integer.toString(alternativeIndex));
    }

    public void endAlternative() {
        removeLast();
    }

    /**
     * Appends the steps of other after the current ones.
     */
    public void addAll(AvroLocationBuilder other) {
        // Only the current steps of other are appended. Steps that other gains later do not show
        // up here.
        _steps.addAll(other._steps);
    }

    public boolean isEmpty() {
        return _steps.isEmpty();
    }

    /**
     * The last step (field name or alternative index), null when empty.
     */
    public String peek() {
        return _steps.isEmpty() ? null : _steps.get(_steps.size() - 1);
    }

    public String get() {
        return toString();
    }

    /**
     * Calling an end method on an empty builder throws IndexOutOfBoundsException.
     */
    private void removeLast() {
        _steps.remove(_steps.size() - 1);
    }

    /**
     * The location, "" when empty.
     */
    @Override
    public String toString() {
        // Each step is preceded by '/', so root "r", then field "f", then alternative 1 gives
        // "/r/f/1".
        StringBuilder sb = new StringBuilder();
        for (String step : _steps) {
            sb.append(SEPARATOR).append(step);
        }
        return sb.toString();
    }
}
