/*
 * Resolves the schemas of paths used in a group-by step of an MQL query. The constructor types
 * each group key expression against the parent input context and files the result under that key's
 * path, variable and alias. When a group-as name is given, it also builds an array schema whose
 * items are the parent record, or a merged record of linked inputs. Lookups check the group-as
 * name first, then the registered keys. When the normal lookup fails and a group-as name is set,
 * paths starting with the parent alias are retried in the parent context.
 */
package org.talend.maplang.mql.interpreter.impl;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByKey;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaPathBuilder;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;
import org.talend.maplang.mql.parser.model.IterParam;

public class InputGroupBySchemaContext extends AbstractInputSchemaContext {
    private MqlSchema groupSchema;
    private GroupKeySchemas groupKeySchemas;
    private String groupAs;

    public InputGroupBySchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext,
            List<GroupByKey> groupByKeys, String groupAs) {
        // Reuses the parent's schema and alias, so plain field paths resolve as they would in the
        // ungrouped input.
        super(interpreterContext, parentContext, parentContext.getMqlSchema(), parentContext.getAlias(), true);
        // Key expressions are typed against the parent context, so they see the input fields
        // before grouping.
        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(interpreterContext, parentContext);
        evalType.setDslContent(interpreterContext.getDslContent());
        for (GroupByKey groupByKey : groupByKeys) {
            MqlSchema groupKeySchema = groupByKey.getGroupByExprNode().accept(evalType);
            registerGroupKeySchema(groupByKey, groupKeySchema);
        }
        // groupSchema stays null without a group-as name; every later use of groupSchema is
        // guarded by a groupAs null check. buildGroupSchema does not read groupAs, so assigning it
        // afterwards is harmless.
        if (groupAs != null) {
            groupSchema = buildGroupSchema();
        }
        this.groupAs = groupAs;
    }

    @Override
    public boolean isGroupBy() {
        return true;
    }

    private void registerGroupKeySchema(GroupByKey key, MqlSchema schema) {
        // Created only on the first registered key; with no keys it stays null, which
        // getSchemaFromContext checks before use.
        if (groupKeySchemas == null) {
            groupKeySchemas = new GroupKeySchemas();
        }
        groupKeySchemas.register(key, schema);
    }

    private MqlSchema buildGroupSchema() {
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        if (getParentContext().hasLinkedSchemaContext()) {
            // Linked input contexts are merged into a single record schema for the group items
            RecordMqlSchema mixedRecordSchema = buildMixRecordSchema(getParentContext());
            arrayMqlSchema.setItemSchema(mixedRecordSchema);
        } else {
            // getMqlSchema() is the parent schema handed to super, so each group item has the
            // shape of one input record.
            arrayMqlSchema.setItemSchema(getMqlSchema());
        }
        return arrayMqlSchema;
    }

    public boolean hasGroupAs() {
        return groupAs != null;
    }

    @Override
    protected InputSchemaContext enterArrayContext(IterParam iterParam) {
        String sourcePath = iterParam.getSourceHPath();
        String alias = iterParam.getAlias();
        // Only an iteration whose source is exactly the group-as name walks the group items; every
        // other array goes through the base handling.
        if (groupAs != null && sourcePath != null && groupAs.equals(sourcePath)) {
            // Works on a copy of the item schema, so the full paths built under the group-as name
            // are set on that copy and not on groupSchema's own item.
            MqlSchema groupItemSchema = groupSchema.getItemSchema().copy();
            MqlSchemaPathBuilder pathBuilder = new MqlSchemaPathBuilder();
            pathBuilder.buildFullPaths(groupItemSchema, groupAs);
            String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, alias, (ArrayMqlSchema) groupSchema);
            return new InputIterSchemaContext(interpreterContext, this, groupItemSchema, theAlias, true);
        }
        return super.enterArrayContext(iterParam);
    }

    @Override
    protected MqlSchema getSchemaFromContext(String path) {
        String relativePath = path;
        // With group-as "g": "g[0][1].x" has a second bracket in its first segment and resolves
        // "[1].x"; "g[0].name" resolves "name" against the item record; "g[0]" gives the item
        // schema; "g" gives the array schema. A dotted path with no index, such as "g.name", falls
        // through to the exception.
        if (groupAs != null && MqlUtils.isFirstSegmentOf(groupAs, relativePath)) {
            int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
            String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;
            int nextOpeningSqBracketIndex = segment.indexOf("[");
            // The bracket cannot be at index 0 because the segment starts with the group-as name,
            // so a positive index means an index follows that name.
            if (nextOpeningSqBracketIndex > 0) {
                nextOpeningSqBracketIndex = segment.indexOf("[", nextOpeningSqBracketIndex + 1);
                if (nextOpeningSqBracketIndex > 0) {
                    relativePath = relativePath.substring(nextOpeningSqBracketIndex);
                    return getSchema(relativePath);
                } else if (nextDotIndex > 0) {
                    relativePath = relativePath.substring(nextDotIndex + 1);
                    return getSchema(relativePath);
                } else {
                    return groupSchema.getItemSchema();
                }
            } else if (groupAs.equals(relativePath)) {
                return groupSchema;
            }
            // path is not allowed:
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", path), getDslContent(), null);
        }
        // Paths outside the group-as name resolve only through the group keys; null tells the
        // caller this context has no schema for the path.
        MqlSchema groupKeySchema = groupKeySchemas != null ? groupKeySchemas.get(relativePath) : null;
        if (groupKeySchema != null) {
            return groupKeySchema;
        }
        return null;
    }

    @Override
    protected String getErrorMsg(String path, SchemaPath fullPath) {
        String errorMsg = Messages.getMessage("MqlSchema.invalidInputPath", path);
        // A message naming the full path is used only when there is a parent and a full path.
        // Inside a group-as grouping, the group-by specific message is chosen.
        if (hasParentContext() && fullPath != null) {
            if (hasGroupAs()) {
                errorMsg = Messages.getMessage("MqlSchema.invalidPathInGroupBy", path, fullPath.toString());
            } else {
                errorMsg = Messages.getMessage("MqlSchema.invalidPathInContext", path, fullPath.toString());
            }
        } else {
            errorMsg = Messages.getMessage("MqlSchema.invalidPathInRoot", path);
        }
        return errorMsg;
    }

    @Override
    protected MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath, boolean checkFullPath)
            throws MqlSchemaException {
        MqlSchema schema = null;
        try {
            // If the normal lookup throws and a group-as name is set, a path led by the parent
            // alias (alias "c", path "c.name") is resolved in the parent context instead. Any
            // other failure is rethrown unchanged.
            schema = super.get(mqlSchema, alias, relativePath, checkFullPath);
            return schema;
        } catch (MqlSchemaException e) {
            if (hasGroupAs() && getParentContext().hasAlias()
                    && MqlUtils.pathStartsWith(relativePath, getParentContext().getAlias())) {
                return getParentContext().getSchema(relativePath);
            }
            throw e;
        }
    }

    @Override
    protected MqlSchema next(MqlSchema mqlSchema, int nextOpeningSqBracketIndex, int nextDotIndex, String relativePath) {
        MqlSchema schema = null;
        try {
            schema = super.next(mqlSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
            return schema;
        } catch (MqlSchemaException e) {
            // Same parent-alias fallback as in get, applied to the next path step that getNextPath
            // derives from the bracket and dot positions.
            String path = getNextPath(relativePath, nextOpeningSqBracketIndex, nextDotIndex);
            if (hasGroupAs() && getParentContext().hasAlias()
                    && MqlUtils.pathStartsWith(path, getParentContext().getAlias())) {
                return getParentContext().getSchema(path);
            }
            throw e;
        }
    }

    /**
     * Keeps the keys in registration order, so get returns the schema of the first key whose path,
     * variable or alias prefixes the requested path. keySchemaList is set by the first register
     * call, which the outer class makes before any lookup can reach get.
     */
    private class GroupKeySchemas {
        private List<GroupKeySchema> keySchemaList;

        public GroupKeySchemas() {
        }

        public void register(GroupByKey key, MqlSchema schema) {
            if (keySchemaList == null) {
                keySchemaList = new ArrayList<>();
            }
            GroupKeySchema keySchema = new GroupKeySchema(schema, key.getGroupByPath(), key.getGroupByVariable(),
                    key.getGroupByAlias());
            keySchemaList.add(keySchema);
        }

        public MqlSchema get(String path) {
            for (GroupKeySchema keySchema : keySchemaList) {
                if (keySchema.hasSchema(path)) {
                    return keySchema.getSchema(path);
                }
            }
            return null;
        }
    }

    private class GroupKeySchema {
        private MqlSchema schema;
        private String path;
        private String variable;
        private String alias;

        public GroupKeySchema(MqlSchema schema, String path, String variable, String alias) {
            this.schema = schema;
            this.path = path;
            this.variable = variable;
            this.alias = alias;
        }

        /**
         * Matches by leading path segment, not by equality, so sub-paths of a key such as
         * "customer.name" under key "customer" also hit.
         */
        public boolean hasSchema(String path) {
            return hasPath() && MqlUtils.pathStartsWith(path, getPath())
                    || hasVariable() && MqlUtils.pathStartsWith(path, getVariable())
                    || hasAlias() && MqlUtils.pathStartsWith(path, getAlias());
        }

        public MqlSchema getSchema(String path) {
            // By design, if there are multiple path, variable or alias defined in a group key
            // the first found will be returned
            if (hasPath() && MqlUtils.pathStartsWith(path, getPath())) {
                // An exact match returns the key's whole schema. A longer path resolves only the
                // remainder inside it, e.g. "customer.name" becomes "name".
                if (getPath().equals(path)) {
                    return schema;
                } else {
                    return getSchema(schema, getRelativePath(getPath(), path));
                }
            } else if (hasVariable() && MqlUtils.pathStartsWith(path, getVariable())) {
                if (getVariable().equals(path)) {
                    return schema;
                } else {
                    return getSchema(schema, getRelativePath(getVariable(), path));
                }
            } else if (hasAlias() && MqlUtils.pathStartsWith(path, getAlias())) {
                if (getAlias().equals(path)) {
                    return schema;
                } else {
                    return getSchema(schema, getRelativePath(getAlias(), path));
                }
            }
            return null;
        }

        protected MqlSchema getSchema(MqlSchema schema, String relativePath) {
            // Wraps the key schema in a standalone context, so the remainder resolves against the
            // key's type alone and not against the input record.
            InputSchemaContext inputSchemaContext = new InputSingleSchemaContext(
                    InputGroupBySchemaContext.this.getInterpreterContext(), schema);
            return inputSchemaContext.getSchema(relativePath);
        }

        protected String getRelativePath(String keyPath, String path) {
            // Callers have already checked that path starts with keyPath. A leading dot is
            // dropped, but a bracket is kept, so "customer[0]" gives "[0]".
            String relativePath = path.substring(keyPath.length());
            if (relativePath.startsWith(".")) {
                relativePath = relativePath.substring(1);
            }
            return relativePath;
        }

        public boolean hasPath() {
            return path != null;
        }

        public String getPath() {
            return path;
        }

        public boolean hasVariable() {
            return variable != null;
        }

        public String getVariable() {
            return variable;
        }

        public boolean hasAlias() {
            return alias != null;
        }

        public String getAlias() {
            return alias;
        }
    }

}
