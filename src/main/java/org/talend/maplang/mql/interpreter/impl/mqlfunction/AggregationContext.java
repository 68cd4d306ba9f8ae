package org.talend.maplang.mql.interpreter.impl.mqlfunction;

/**
 * How a select aggregates its input: not at all, partly (some output values aggregate the items,
 * others are computed per item) or fully (one result for all the items). A full or partial
 * aggregation may have a default result, given when there is no item.
 */
public class AggregationContext {

    public enum Type {
        NONE, PARTIAL, FULL
    }

    /**
     * Shared instances; the fields are final, so sharing is harmless.
     */
    public static final AggregationContext NONE = new AggregationContext(Type.NONE, false);

    public static final AggregationContext FULL_STANDARD = new AggregationContext(Type.FULL, false);

    public static final AggregationContext FULL_DEFAULT = new AggregationContext(Type.FULL, true);

    private final Type type;

    /**
     * The constructor does not tie this flag to the type.
     */
    private final boolean withDefaultResult;

    public AggregationContext(Type type, boolean withDefaultResult) {
        this.type = type;
        this.withDefaultResult = withDefaultResult;
    }

    public Type getType() {
        return type;
    }

    /**
     * False only for NONE.
     */
    public boolean isFullOrPartial() {
        return type == Type.FULL || type == Type.PARTIAL;
    }

    public boolean isWithDefaultResult() {
        return withDefaultResult;
    }
}
