package org.talend.maplang.mql.interpreter.expr;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * An expression node that keeps the MQL schema inferred for it.
 */
public interface ELNodeWithMqlSchema {

    /**
     * @return the inferred schema or null
     */
    MqlSchema getMqlSchema();

    /**
     * Keeps the schema inferred for the node, read back by getMqlSchema.
     */
    void setMqlSchema(MqlSchema mqlSchema);
}
