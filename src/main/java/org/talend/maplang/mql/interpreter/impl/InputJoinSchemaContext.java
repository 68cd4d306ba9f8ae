package org.talend.maplang.mql.interpreter.impl;

import java.util.Collections;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;

/**
 * Scope of a JOIN: the items of the iterated source linked with the items of the joined source.
 * It is a multi-iteration scope, so that a further JOIN adds its items to it.
 */
public class InputJoinSchemaContext extends InputMultiIterSchemaContext {

    public InputJoinSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext,
            InputSchemaContext joinContext) {
        // Starts with the joined scope as its single extra scope beside the parent.
        super(interpreterContext, parentContext, Collections.singletonList(joinContext));
    }
}
