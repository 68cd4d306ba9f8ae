/*
 * Keeps a stack of element names, pushed on each start and popped on each end, so the current path
 * can be read at any time.
 */
package org.talend.transform.io;

import java.util.ArrayList;
import java.util.List;

/**
 * The names of the open elements; get() gives them as a path such as "/a/b".
 */
public class XPathLocationBuilder {

    private final List<String> _steps = new ArrayList<>();

    public XPathLocationBuilder startElement(String name) {
        _steps.add(name);
        return this;
    }

    public void endElement() {
        // An end with nothing open is ignored rather than failing.
        if (!_steps.isEmpty()) {
            _steps.remove(_steps.size() - 1);
        }
    }

    public void clear() {
        _steps.clear();
    }

    public int size() {
        return _steps.size();
    }

    public boolean isEmpty() {
        return _steps.isEmpty();
    }

    public String get(int index) {
        return _steps.get(index);
    }

    public String get() {
        StringBuilder sb = new StringBuilder();
        // After starts of a then b this gives "/a/b"; with nothing open it gives an empty string.
        for (String step : _steps) {
            sb.append('/').append(step);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return get();
    }
}
