package org.talend.maplang.mql.interpreter.impl.datum;

import java.math.BigDecimal;

import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.datum.MqlDatum.PathSearchPolicy;
import org.talend.maplang.mql.interpreter.impl.MqlUtils;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The value of one GROUP BY expression for an item, with the names it can be read by: the grouped
 * path, the grouped variable and the alias of the key. Two key values are equal when their values
 * are.
 */
public class GroupKeyValue {

    private final MqlInterpreterContext context;

    private final Object value;

    private final MqlSchema mqlSchema;

    private final String path;

    private final String variable;

    private final String alias;

    public GroupKeyValue(MqlInterpreterContext context, Object value, MqlSchema mqlSchema, String path,
            String variable, String alias) {
        this.context = context;
        this.value = value;
        this.mqlSchema = mqlSchema;
        this.path = path;
        this.variable = variable;
        this.alias = alias;
    }

    /**
     * @return the name of the key (path, variable or alias, in this order) the path starts with, or
     *         null
     */
    private String getMatchingName(String readPath) {
        // The order is path, variable, then alias. When several match, the first decides which
        // prefix get strips.
        if (path != null && MqlUtils.pathStartsWith(readPath, path)) {
            return path;
        } else if (variable != null && MqlUtils.pathStartsWith(readPath, variable)) {
            return variable;
        } else if (alias != null && MqlUtils.pathStartsWith(readPath, alias)) {
            return alias;
        }
        return null;
    }

    public boolean matches(String readPath) {
        return getMatchingName(readPath) != null;
    }

    /**
     * Reads the key value, or a path inside it (e.g. "k.name" for the key alias "k").
     *
     * @param readPath a path for which {@link #matches(String)} is true
     */
    public Object get(String readPath, PathSearchPolicy pathSearchPolicy) {
        String name = getMatchingName(readPath);
        if (name.equals(readPath)) {
            return value;
        }
        // For example, "k.name" with alias "k" gives ".name", then "name". "k[0]" keeps "[0]".
        String relativePath = readPath.substring(name.length());
        if (relativePath.startsWith(".")) {
            relativePath = relativePath.substring(1);
        }
        // A null or missing key has nothing inside it, so any path below it is missing.
        if (value == null || MissingDatum.isMissingValue(value)) {
            return MissingDatum.VALUE;
        }
        return new SingleMqlDatum(context, value, mqlSchema).get(relativePath, pathSearchPolicy, null);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GroupKeyValue)) {
            return false;
        }
        GroupKeyValue other = (GroupKeyValue) obj;
        Object otherValue = other.value;
        // The same object, or both null.
        if (value == otherValue) {
            return true;
        }
        // A null or missing value equals only an identical reference.
        if (value == null || otherValue == null || MissingDatum.isMissingValue(value)
                || MissingDatum.isMissingValue(otherValue)) {
            return false;
        }
        DatumAdapter adapter = context.getDatumConfig().getDatumAdapter();
        // Primitives are compared as expression values, so 1, 1L and 1.0 form one group.
        if (adapter.isPrimitive(value) && adapter.isPrimitive(otherValue)) {
            try {
                return newExprValue(value).compareTo(newExprValue(otherValue)) == 0;
            } catch (RuntimeException e) {
                // values of types that cannot be compared
                return value.equals(otherValue);
            }
        }
        // Containers are compared by the adapter, with the schema of each side.
        return adapter.areEqual(value, mqlSchema, otherValue, other.mqlSchema);
    }

    private ExprValue newExprValue(Object val) {
        return context.getMqlExprValueFactory().create(val, context.getDatumConfig().getDatumAdapter());
    }

    /**
     * Consistent with {@link #equals(Object)}: numbers equal in value (1, 1L, 1.0) and texts equal in
     * characters have the same hash; containers all hash alike and are told apart by equals.
     */
    @Override
    public int hashCode() {
        if (value == null || MissingDatum.isMissingValue(value)) {
            // Null and missing both hash to 0.
            return 0;
        }
        if (!context.getDatumConfig().getDatumAdapter().isPrimitive(value)) {
            // All non-primitives hash to 1. equals tells them apart.
            return 1;
        }
        if (value instanceof Number) {
            try {
                // stripTrailingZeros makes "1", "1.0" and "1.00" give the same BigDecimal hash,
                // matching compareTo equality.
                return new BigDecimal(value.toString()).stripTrailingZeros().hashCode();
            } catch (NumberFormatException e) {
                // NaN or infinity
                return value.toString().hashCode();
            }
        }
        return value.toString().hashCode();
    }
}
