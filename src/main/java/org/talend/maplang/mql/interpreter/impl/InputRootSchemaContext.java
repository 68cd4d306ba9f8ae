package org.talend.maplang.mql.interpreter.impl;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The outermost scope of a script: the schema of its input, without parent nor alias.
 */
public class InputRootSchemaContext extends AbstractInputSchemaContext {

    public InputRootSchemaContext(MqlInterpreterContext interpreterContext, MqlSchema mqlSchema) {
        // Null parent, so this scope ends the chain of parents; no alias and not a stream scope.
        super(interpreterContext, null, mqlSchema, null, false);
    }
}
