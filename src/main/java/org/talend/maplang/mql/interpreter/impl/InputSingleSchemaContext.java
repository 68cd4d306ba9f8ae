package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * A standalone scope on one schema (e.g. of a value), where paths are resolved with no other scope.
 */
public class InputSingleSchemaContext extends AbstractInputSchemaContext {

    public InputSingleSchemaContext(MqlInterpreterContext interpreterContext, MqlSchema mqlSchema) {
        // Null parent and no alias: this scope ends the chain of parents; not a stream scope.
        super(interpreterContext, null, mqlSchema, null, false);
    }
}
