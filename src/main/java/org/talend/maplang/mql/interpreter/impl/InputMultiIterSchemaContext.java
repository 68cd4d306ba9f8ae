package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * Scope of an iteration over several sources (FROM a AS x, b AS y): the items of the main source,
 * linked with the scopes of the other sources, which are searched first (last one first).
 */
public class InputMultiIterSchemaContext extends AbstractInputSchemaContext {

    private final List<InputSchemaContext> linkedContexts;

    public InputMultiIterSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext mainContext,
            List<InputSchemaContext> extraContexts) {
        // The main scope's parent, schema and alias are taken over, so this scope stands in its
        // place; it is a stream scope only when the main scope is an AbstractInputSchemaContext
        // flagged as one.
        super(interpreterContext, mainContext.getParentContext(), mainContext.getMqlSchema(), mainContext.getAlias(),
                mainContext instanceof AbstractInputSchemaContext
                        && ((AbstractInputSchemaContext) mainContext).isStreamContext());
        setIterRange(mainContext.getIterRange());
        // A copy of the list, so later changes to the caller's list do not reach this scope.
        this.linkedContexts = new ArrayList<>(extraContexts);
    }

    /**
     * Appended after the scopes given at construction; the list keeps the order of additions.
     */
    public void addExtraSchemaContext(InputSchemaContext extraContext) {
        linkedContexts.add(extraContext);
    }

    @Override
    public boolean hasLinkedSchemaContext() {
        // True even with no extra scope, when the size is 0.
        return true;
    }

    @Override
    public int getLinkedSchemaContextSize() {
        return linkedContexts.size();
    }

    @Override
    public InputSchemaContext getLinkedSchemaContext(int index) {
        return linkedContexts.get(index);
    }

    @Override
    public MqlSchema getMixedMqlSchema() {
        // Built again on each call, so a scope added later shows in the next result.
        return buildMixRecordSchema(this);
    }
}
