package org.talend.transform.io.cobol;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the location of the current element with its COBOL names, "/FILE/REC/AMOUNT", for
 * messages.
 */
public class CobolLocationBuilder {

    private static final char SEPARATOR = '/';

    /**
     * Used as a stack: each start call must be matched by its end call, since ending with no steps
     * throws IndexOutOfBoundsException.
     */
    private final List<String> _steps = new ArrayList<>();

    public void startRoot(String rootName) {
        _steps.add(rootName);
    }

    public void endRoot() {
        removeLast();
    }

    /**
     * The original (COBOL) name is shown; the field name only when there is none.
     */
    public void startField(String name, String originalName) {
        _steps.add(originalName != null ? originalName : name);
    }

    public void endField() {
        removeLast();
    }

    public void startAlternative(String alternativeName) {
        _steps.add(alternativeName);
    }

    public void endAlternative() {
        removeLast();
    }

    /**
     * Appends the steps of other after the current ones.
     */
    public void addAll(CobolLocationBuilder other) {
        // Copies the steps other holds now; later changes to other do not show here.
        _steps.addAll(other._steps);
    }

    private void removeLast() {
        _steps.remove(_steps.size() - 1);
    }

    @Override
    public String toString() {
        // No steps give an empty string; steps FILE and REC give "/FILE/REC".
        StringBuilder sb = new StringBuilder();
        for (String step : _steps) {
            sb.append(SEPARATOR).append(step);
        }
        return sb.toString();
    }
}
