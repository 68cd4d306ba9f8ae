package org.talend.maplang.mql.interpreter.impl;

import java.util.List;

import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByKey;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * A scope of the input schemas while the schemas of a script are built or checked: the root input,
 * the items of an iteration, a join, a group, a parameterized WITH call. Paths are resolved in the
 * scope, then in its parents.
 */
public interface InputSchemaContext {

    /**
     * @return the script range of the iteration source, or null
     */
    Range getIterRange();

    boolean hasParentContext();

    /**
     * The root and single scopes are built with a null parent.
     */
    InputSchemaContext getParentContext();

    /**
     * @return the schema of the datums of the scope
     */
    MqlSchema getMqlSchema();

    /**
     * The root, single and parameterized WITH scopes are built with a null alias.
     */
    boolean hasAlias();

    String getAlias();

    boolean isGroupBy();

    InputSchemaContext enterFromContext(IterParam iterParam);

    InputSchemaContext enterUnnestContext(IterParam iterParam);

    InputSchemaContext enterJoinContext(ELNode sourceNode, String sourcePath, String alias);

    InputSchemaContext enterGroupByContext(List<GroupByKey> groupByKeys, String groupAs);

    /**
     * The schemas are those of the call arguments, in the order of the declared parameters.
     */
    InputSchemaContext enterParameterizedWithCallContext(String name, MqlSchema[] parameterSchemas);

    /**
     * @return the schema of the value at the path
     * @throws org.talend.maplang.mql.interpreter.MqlSchemaException when the path is not known
     */
    MqlSchema getSchema(String path);

    /**
     * @return true when other scopes are searched with this one (several iterations, joins)
     */
    boolean hasLinkedSchemaContext();

    /**
     * Valid indexes for getLinkedSchemaContext run from 0 to this size minus 1.
     */
    int getLinkedSchemaContextSize();

    /**
     * Throws when the index is outside that range.
     */
    InputSchemaContext getLinkedSchemaContext(int index);

    /**
     * @return the record schema mixing the schemas of the linked scopes
     */
    MqlSchema getMixedMqlSchema();
}
