package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The scope of the items of an iteration (FROM, UNNEST, JOIN): the item schema, named by the alias;
 * the paths the item does not have are resolved in the parent scope.
 */
public class InputIterSchemaContext extends AbstractInputSchemaContext {

    public InputIterSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext,
            MqlSchema itemSchema, String alias) {
        // Defaults to a scope that is not a stream one, where the item schema is designated by its
        // full path.
        this(interpreterContext, parentContext, itemSchema, alias, false);
    }

    /**
     * @param streamContext true when the items are those of a stream (e.g. of a group), whose schema
     *            is not designated by its full path
     */
    public InputIterSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext,
            MqlSchema itemSchema, String alias, boolean streamContext) {
        super(interpreterContext, parentContext, itemSchema, alias, streamContext);
    }
}
