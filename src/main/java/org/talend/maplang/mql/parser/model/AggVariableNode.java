package org.talend.maplang.mql.parser.model;

import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeType;

/**
 * Node added by the interpreter as last argument of an aggregation function call: it names the
 * variable holding the pre-aggregated value, and tells how the call is evaluated.
 */
public class AggVariableNode extends ELNode {

    public enum Kind {
        /** the value comes from the aggregation variable */
        AGGREGATION,
        /** the call is evaluated as a plain function call */
        STANDARD,
        /** the aggregation cannot stand there; the error was reported */
        ERROR
    }

    private final Kind kind;

    public AggVariableNode(ELNodeType type, String image, Kind kind) {
        super(type, image);
        this.kind = kind;
    }

    public Kind getKind() {
        return kind;
    }

    /**
     * Overridden so that a copy is again an AggVariableNode and keeps its kind.
     */
    @Override
    protected ELNode selfCopy() {
        return new AggVariableNode(getType(), getImage(), kind);
    }
}
