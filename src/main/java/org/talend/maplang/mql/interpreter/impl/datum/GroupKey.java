package org.talend.maplang.mql.interpreter.impl.datum;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;

/**
 * The key of a group: the values of all GROUP BY expressions, plus the values of the variables
 * computed for the group (LET of the GROUP BY).
 */
public class GroupKey {

    private final GroupKeyValue[] groupKeyValues;

    private Map<String, Object> variables;

    public GroupKey(GroupKeyValue[] groupKeyValues) {
        this.groupKeyValues = groupKeyValues;
    }

    public void storeValue(String variable, Object value) {
        if (variables == null) {
            variables = new HashMap<>();
        }
        variables.put(variable, value);
    }

    /**
     * @return true when the path reads a variable of the group or a key value
     */
    boolean matches(String path) {
        // Group variables are checked before key values.
        return getVariable(path) != null || getKeyValue(path) != null;
    }

    /**
     * @param path a path for which {@link #matches(String)} is true
     */
    Object get(String path, PathSearchPolicy pathSearchPolicy, MqlInterpreterContext context) {
        String variable = getVariable(path);
        if (variable != null) {
            Object value = variables.get(variable);
            // The variable alone gives its value. A longer path such as "$v.name" is read inside
            // it through a key value named only by that variable.
            if (variable.length() == path.length()) {
                return value;
            }
            return new GroupKeyValue(context, value, null, null, variable, null).get(path, pathSearchPolicy);
        }
        return getKeyValue(path).get(path, pathSearchPolicy);
    }

    private String getVariable(String path) {
        if (variables == null || !path.startsWith("$")) {
            return null;
        }
        for (String variable : variables.keySet()) {
            // pathStartsWith requires a separator after the name, so "$a" does not claim "$ab".
            if (MqlUtils.pathStartsWith(path, variable)) {
                return variable;
            }
        }
        return null;
    }

    private GroupKeyValue getKeyValue(String path) {
        for (GroupKeyValue groupKeyValue : groupKeyValues) {
            if (groupKeyValue.matches(path)) {
                return groupKeyValue;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Only key values count for equality and hash. Storing a group variable never changes
        // which group a key equals.
        return obj instanceof GroupKey && Arrays.equals(groupKeyValues, ((GroupKey) obj).groupKeyValues);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(groupKeyValues);
    }
}
