package org.talend.maplang.mql.interpreter.impl;

import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlAdditionalProperties;

/**
 * Additional properties kept in a map; a property set again replaces the previous value.
 */
public class MqlAdditionalPropertiesImpl implements MqlAdditionalProperties {

    private final Map<String, Object> properties = new HashMap<>();

    @Override
    public void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    @Override
    public Object getProperty(String name) {
        // Null both for a name never set and for a property set to null.
        return properties.get(name);
    }
}
