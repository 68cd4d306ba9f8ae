/*
 * Resolves MQL schemas for paths through a stack of input contexts, each holding a schema, an
 * optional alias, a parent link and a stream flag. The enter methods build child contexts for
 * from/unnest, join, group by and parameterized calls. For from, unnest and join, the source is
 * first resolved to an array schema, and its item schema becomes the new context's schema.
 * getSchema resolves a path by trying variables, a subclass hook, linked contexts (last first),
 * this context's own schema, then the parent chain. get walks the path one segment at a time
 * through records, choices, arrays, maps and aliases, using next to continue. DSL errors raised
 * while entering a context are passed to the interpreter context's fatal, while unknown-schema
 * exceptions are rethrown unchanged.
 */
package org.talend.maplang.mql.interpreter.impl;

import static org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType.ARRAY;
import static org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType.CHOICE;
import static org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType.RECORD;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.Range;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathUtils;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.impl.mqlfunction.GroupByKey;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaAlternative;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaUtils;
import org.talend.maplang.mql.interpreter.impl.schema.RecordMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.interpreter.schema.SchemaPath;
import org.talend.maplang.mql.parser.model.IterParam;

/**
 * Used to handle InputSchemaContext stack
 *
 */
public abstract class AbstractInputSchemaContext implements InputSchemaContext {

    /**
     * Shared with every child context created here; supplies the DSL content, variable schemas and
     * fatal error reporting.
     */
    protected MqlInterpreterContext interpreterContext;
    
    /**
     * Enclosing context, or null at the root; getSchema falls back to it, and getErrorMsg picks
     * its message depending on it.
     */
    protected InputSchemaContext parentContext;
    /**
     * Schema that paths in this context resolve against; for iteration contexts it is the item
     * schema of the iterated array.
     */
    protected MqlSchema mqlSchema;
    /**
     * Null means no alias; when a path's first segment equals the alias, get resolves that segment
     * to the context's schema itself.
     */
    protected String alias;
    /**
     * When true, get does not return the schema early just because the path matches its full path.
     */
    protected boolean streamContext;
    
    /**
     * Source range of the iterated path; set on new children by the array-entering methods and
     * otherwise left null.
     */
    protected Range iterRange;

    /**
     * Stores the values as given without checks; iterRange stays null until setIterRange is
     * called.
     */
    protected AbstractInputSchemaContext(MqlInterpreterContext interpreterContext, InputSchemaContext parentContext, MqlSchema mqlSchema, String alias, boolean streamContext) {
        this.interpreterContext = interpreterContext;
        this.parentContext = parentContext;
        this.mqlSchema = mqlSchema;
        this.alias = alias;
        this.streamContext = streamContext;
    }

    protected MqlInterpreterContext getInterpreterContext() {
        return interpreterContext;
    }

    protected DslContent getDslContent() {
        return interpreterContext.getDslContent();
    }

    @Override
    public Range getIterRange() {
        return iterRange;
    }

    protected void setIterRange(Range iterRange) {
        this.iterRange = iterRange;
    }

    @Override
    public boolean hasParentContext() {
        return parentContext != null;
    }

    @Override
    public InputSchemaContext getParentContext() {
        return parentContext;
    }

    @Override
    public MqlSchema getMqlSchema() {
        return mqlSchema;
    }

    @Override
    public boolean hasAlias() {
        return alias != null;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    protected boolean isStreamContext() {
        return streamContext;
    }

    // *** enter Context methods

    // enter from 
    @Override
    public InputSchemaContext enterFromContext(IterParam iterParam) {
        // from and unnest share the same resolution, so both delegate to enterIterContext.
        return enterIterContext(iterParam);
    }

    // enter unnest
    @Override
    public InputSchemaContext enterUnnestContext(IterParam iterParam) {
        return enterIterContext(iterParam);
    }

    // enter iter context for 'from' and 'unnest'
    protected InputSchemaContext enterIterContext(IterParam iterParam) {
        // Stays null if resolution fails and fatal returns instead of throwing; the
        // multi-iteration branch below would then carry that null.
        InputSchemaContext iterContext = null;
        try {
            iterContext = enterArrayContext(iterParam);
        } catch (MqlUnknownSchemaException e) {
            // Unknown schemas are rethrown as they are rather than reported through fatal, so
            // callers can tell them apart from real errors.
            throw e;
        } catch (DSLException dslException) { // manage syntax and semantic errors during parsing, path evaling and filter evaluating
            // Points the error at the from/unnest source expression so the reported position
            // matches the user's text.
            dslException.updateRange(iterParam.getSourceNode());
            interpreterContext.fatal(dslException);
        }

        // Extra iteration params are chained: each one resolves against the context made for the
        // previous one, so a later path can use an earlier alias or item fields.
        if (iterParam.isMultiIter()) {
            // enter multi iter if it is the case
            IterParam param = iterParam;
            List<InputSchemaContext> extraContexts = new ArrayList<InputSchemaContext>();
            // The cast relies on enterArrayContext and enterMultiArrayContext returning
            // InputIterSchemaContext instances.
            AbstractInputSchemaContext parentContext = (AbstractInputSchemaContext) iterContext;
            while (param.hasNext()) {
                param = param.next();
                InputSchemaContext extraContext = null;
                try {
                    extraContext = enterMultiArrayContext(parentContext, param);
                } catch (MqlUnknownSchemaException e) {
                    throw e;
                } catch (DSLException dslException) { // manage syntax and semantic errors during parsing, path evaling and filter evaluating
                    dslException.updateRange(param.getSourceNode());
                    interpreterContext.fatal(dslException);
                }
                // If fatal returned without throwing, a null entry is added here and becomes the
                // next parent.
                extraContexts.add(extraContext);
                parentContext = (AbstractInputSchemaContext) extraContext;
            }
            // The caller gets one wrapper over the first context and all extras, not the last
            // context of the chain.
            InputMultiIterSchemaContext multiFromContext = new InputMultiIterSchemaContext(interpreterContext, iterContext, extraContexts);                        
            return multiFromContext;
        }

        return iterContext;
    }

    // enter iter context for 'from' and 'unnest'
    protected InputSchemaContext enterArrayContext(IterParam iterParam) {

        ELNode sourceNode = iterParam.getSourceNode();
        String sourcePath = iterParam.getSourceHPath();
        String alias = iterParam.getAlias();

        // Non-array sources come back wrapped as a one-item array, so the code below can always
        // take getItemSchema.
        ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(sourceNode, sourcePath);

        // Uses the explicit alias or an implicit one derived from the path, node and array schema.
        String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, sourceNode, alias, arrayMqlSchema);

        // This context becomes the parent, so paths not found in the item schema fall back to the
        // enclosing context.
        InputIterSchemaContext inputIterSchemaCtx = new InputIterSchemaContext(interpreterContext, this, arrayMqlSchema.getItemSchema(), theAlias);
        inputIterSchemaCtx.setIterRange(iterParam.getSourceHPathRange());
        
        return inputIterSchemaCtx;
    }

    // enter iter for extra 'from' and 'unnest'
    protected InputSchemaContext enterMultiArrayContext(AbstractInputSchemaContext parentContext, IterParam iterParam) {

        ELNode sourceNode = iterParam.getSourceNode();
        String sourcePath = iterParam.getSourceHPath();
        String alias = iterParam.getAlias();

        // Resolves through the given previous context, not this one, so the path is looked up from
        // inside the prior iteration.
        ArrayMqlSchema arrayMqlSchema = parentContext.getArrayMqlSchema(sourceNode, sourcePath);

        String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, sourceNode, alias, arrayMqlSchema);

        // The previous context is the parent, which forms the chain built in enterIterContext.
        InputIterSchemaContext inputIterSchemaCtx = new InputIterSchemaContext(interpreterContext, parentContext, arrayMqlSchema.getItemSchema(), theAlias);
        inputIterSchemaCtx.setIterRange(iterParam.getSourceHPathRange());
        
        return inputIterSchemaCtx;
    }

    /**
     * Used when there is no plain path; the schema is computed by evaluating the source expression
     * with this context as scope.
     */
    protected ArrayMqlSchema getArrayMqlSchema(ELNode sourceNode) {
        ArrayMqlSchema arraySchema = null;
        MqlSchemaExpressionEvaluator evalType = new MqlSchemaExpressionEvaluator(interpreterContext, this);
        evalType.setDslContent(interpreterContext.getDslContent());
        // References are expanded before the checks so the real schema type is inspected.
        MqlSchema sourceSchema = unref(sourceNode.accept(evalType), true);
        // Any unknown part stops resolution with MqlUnknownSchemaException, which the enter
        // methods rethrow unchanged.
        if (MqlSchemaUtils.hasUnknown(sourceSchema)) {
            throw new MqlUnknownSchemaException();
        }
        // Maps are not taken as arrays; maps and any non-array schema are wrapped as the item
        // schema of a new array.
        if (isArrayNotMap(sourceSchema)) {
            arraySchema = (ArrayMqlSchema) sourceSchema;
        } else { // could be a list of object ?
            arraySchema = new ArrayMqlSchema();
            arraySchema.setItemSchema(sourceSchema);
        }
        return arraySchema;
    }

    /**
     * Tries, in order: expression evaluation when there is no path, a $ variable, linked contexts
     * from the last to the first, then this context's getSchema.
     */
    protected ArrayMqlSchema getArrayMqlSchema(ELNode sourceNode, String sourcePath) {

        MqlSchema schema = null;
        
        if (sourcePath == null) {
            return getArrayMqlSchema(sourceNode);
        }

        if (startsWithVariable(sourcePath)) {
            MqlSchema schemaFromVar = getSchemaFromVariable(sourcePath);
            return getArrayMqlSchema(schemaFromVar);
        }

        if (hasLinkedSchemaContext()) {
            // Stops at the first linked context that returns a non-null schema; with three linked
            // contexts it tries index 2, then 1, then 0, and their lookup errors are ignored.
            for (int index = getLinkedSchemaContextSize() - 1; schema == null && index >= 0; index--) {
                try {
                    schema = getLinkedSchemaContext(index).getSchema(sourcePath);
                } catch (MqlSchemaException e) {
                    schema = null;
                }
            }
            if (schema != null) {
                return getArrayMqlSchema(schema);
            }
        }
        
        // getSchema throws MqlSchemaException when nothing matches; the error below is only
        // reached if it returns null.
        schema = getSchema(sourcePath);
        if (schema != null) {
            return getArrayMqlSchema(schema);
        }

        throw new MqlSchemaException(Messages.getMessage("MqlSchema.incompatiblePathAndSchema", sourcePath, ARRAY));
    }

    protected ArrayMqlSchema getArrayMqlSchema(MqlSchema schema) {
        // Precedence: the schema itself if it is an array, else the first array alternative of a
        // choice in declared order, else a wrapper.
        MqlSchema mqlSchema = unref(schema, true);
        
        ArrayMqlSchema arraySchema = null;
        
        if (isArrayNotMap(mqlSchema)) {
            arraySchema = (ArrayMqlSchema) mqlSchema;
        } else if (mqlSchema.getSchemaType() == CHOICE) {
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
            for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                MqlSchema altSchema = unref(alternative.getSchema(), true);
                if (isArrayNotMap(altSchema)) {
                    arraySchema = (ArrayMqlSchema) altSchema;
                    break;
                }
            }
        } 
        // could be a list of object ?
        if (arraySchema == null) {
            // For a choice without any array alternative, the whole choice schema becomes the item
            // schema.
            arraySchema = new ArrayMqlSchema();
            arraySchema.setItemSchema(mqlSchema);
        }
        
        return arraySchema;
    }

    // enter join
    @Override
    public InputSchemaContext enterJoinContext(ELNode sourceNode, String sourcePath, String alias) {
        
        InputSchemaContext joinContext = null;
        try {
            // The join source is resolved with the same lookup order as from/unnest, starting from
            // this context.
            ArrayMqlSchema arrayMqlSchema = getArrayMqlSchema(sourceNode, sourcePath);

            String theAlias = MqlUtils.getImplicitAliasForArrayItem(sourcePath, sourceNode, alias, arrayMqlSchema);

            // Built with a null parent, so lookups inside the join item context do not climb to
            // enclosing contexts by themselves.
            InputSchemaContext joinCtx = new InputIterSchemaContext(interpreterContext, null, arrayMqlSchema.getItemSchema(), theAlias);
            
            // When this context already links contexts, the cast assumes it is an
            // InputMultiIterSchemaContext; the join item context is appended to it and the same
            // context is returned.
            if (hasLinkedSchemaContext()) {
                InputMultiIterSchemaContext currentContext = (InputMultiIterSchemaContext) this;
                currentContext.addExtraSchemaContext(joinCtx);
                joinContext = currentContext;
            } else {
                // Otherwise a new join context is made that combines this context with the join
                // item context.
                joinContext = new InputJoinSchemaContext(interpreterContext, this, joinCtx);
            }
        } catch (MqlUnknownSchemaException e) {
            throw e;
        } catch (DSLException dslException) { // manage syntax and semantic errors during parsing, path evaling and filter evaluating
            // Reports the error at the join source expression.
            dslException.updateRange(sourceNode);
            interpreterContext.fatal(dslException);
        }
        
        // Null if fatal returned without throwing.
        return joinContext;
    }
    
    // enter group by
    @Override
    public InputSchemaContext enterGroupByContext(List<GroupByKey> groupByKeys, String groupAs) {

        InputSchemaContext groupByContext = null;
        try {
            // Building the group-by context can itself raise DSL errors; unlike iteration and
            // join, no range is updated before fatal.
            groupByContext = new InputGroupBySchemaContext(interpreterContext, this, groupByKeys, groupAs);
        } catch (MqlUnknownSchemaException e) {
            throw e;
        } catch (DSLException dslException) { // manage syntax and semantic errors during parsing, path evaling and filter evaluating
            interpreterContext.fatal(dslException);
        }
        
        return groupByContext;
    }

    // enter call context, following a parameterized function
    @Override
    public InputSchemaContext enterParameterizedWithCallContext(String name, MqlSchema[] parameterSchemas) {

        InputSchemaContext paramWithContext = null;
        try {
            // Same error handling as group by: unknown schemas propagate, while other DSL errors
            // go to fatal without a range update.
            paramWithContext = new InputParamWithSchemaContext(interpreterContext, this, name, parameterSchemas);
        } catch (MqlUnknownSchemaException e) {
            throw e;
        } catch (DSLException dslException) { // manage syntax and semantic errors during parsing, path evaling and filter evaluating
            interpreterContext.fatal(dslException);
        }
        
        return paramWithContext;
    }

    // *** schema method

    @Override
    public MqlSchema getSchema(String path) {
        MqlSchema mqlSchema = null;

        String relativePath = path;

        // A variable path whose variable schema is null falls through to the normal lookups below.
        if (startsWithVariable(relativePath)) {
            MqlSchema schemaFromVar = getSchemaFromVariable(relativePath);
            if (schemaFromVar != null) {
                return schemaFromVar;
            }
        }

        // Subclass hook; it returns null in this class, so lookup continues.
        mqlSchema = getSchemaFromContext(relativePath);
        if (mqlSchema != null) {
            return mqlSchema;
        }
        
        InputSchemaContext inSchCtx = this;
        boolean found = false;
        
        // Linked contexts are tried from last to first, each with its own alias; the first one
        // that resolves stops the loop.
        if (inSchCtx.hasLinkedSchemaContext()) {
            for (int index = inSchCtx.getLinkedSchemaContextSize() - 1; !found  && index >= 0; index--) {
                InputSchemaContext linkedSchCtx = inSchCtx.getLinkedSchemaContext(index);
                try {
                    // get signals failure by throwing MqlSchemaException, not by returning null,
                    // which is why a found flag is kept.
                    mqlSchema = get(linkedSchCtx.getMqlSchema(), linkedSchCtx.getAlias(), relativePath);
                    found = true;
                } catch (MqlSchemaException e) {
                    found = false;
                }
            }
        }
        if (!found) {
            try {
                mqlSchema = get(inSchCtx.getMqlSchema(), inSchCtx.getAlias(), relativePath);
                found = true;
            } catch (MqlSchemaException e) {
                found = false;
            }
        }
        boolean searchInParents = true;
        // A path that starts with this context's own alias but did not resolve here is not
        // searched in parents. For alias "o", the path "o.missing" fails here instead of being
        // looked up as "o.missing" in the parent.
        if (!found && inSchCtx.hasAlias()) {
            if (MqlUtils.pathStartsWith(relativePath, inSchCtx.getAlias())) {
                searchInParents = false;
            }
        }
        if (!found && inSchCtx.hasParentContext() && searchInParents) {
            // Only the direct parent is asked, but its getSchema repeats this whole procedure, so
            // the search climbs the entire chain.
            inSchCtx = inSchCtx.getParentContext();
            try {
                mqlSchema = inSchCtx.getSchema(relativePath);
                found = true;
            } catch (MqlSchemaException e) {
                found = false;
            }
        }

        if (!found) {
            // The message uses this context's schema full path, even when the failure happened in
            // a parent.
            String errorMsg = getErrorMsg(path, getMqlSchema().getFullPath());
            throw new MqlSchemaException(errorMsg);
        }

        return mqlSchema;
    }
    
    /**
     * Hook for subclasses that can answer some paths directly; returning null defers to the
     * generic lookup.
     */
    protected MqlSchema getSchemaFromContext(String path) {
        return null;
    }


    protected String getErrorMsg(String path, SchemaPath fullPath) {
         
        // With a parent and a known full path, the in-context message is chosen; otherwise the
        // root message is.
        String errorMsg = Messages.getMessage("MqlSchema.invalidInputPath", path);

        if (hasParentContext() && fullPath != null) {
            errorMsg= Messages.getMessage("MqlSchema.invalidPathInContext", path, fullPath.toString()); 
        } else {
           errorMsg = Messages.getMessage("MqlSchema.invalidPathInRoot", path);
        }
        return errorMsg;
    }

    
    protected MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath) throws MqlSchemaException {
        // The full-path shortcut is enabled on entry.
        return get(mqlSchema, alias, relativePath, true);
    }
    
    protected MqlSchema get(MqlSchema mqlSchema, String alias, String relativePath, boolean checkFullPath) throws MqlSchemaException {

        // If the schema records a full path, either return it when the path matches exactly
        // (outside stream contexts), or strip that prefix and resume with the check off so the
        // prefix is not stripped twice.
        if (checkFullPath) {
            SchemaPath fullPath = mqlSchema.getFullPath();
            if (fullPath != null) {
                if (!this.streamContext && fullPath.matches(relativePath)) {
                    return mqlSchema;
                } else if (!fullPath.matches(relativePath) && fullPath.isRootOf(relativePath)) {
                    return get(mqlSchema, alias, fullPath.getRelativePath(relativePath), false);
                }
            }
        }

        MqlSchema currentMqlSchema = unref(mqlSchema, true);

        // The segment is the text up to the next dot as found by HPathUtils; for "a.b" the dot
        // index is 1, the segment is "a", and "b" is left for next.
        int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
        String segment = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;

        // A bracket inside the segment marks an index; for "items[0]" the index is 5, the name
        // becomes "items", and next continues from "[0]".
        int nextOpeningSqBracketIndex = segment.indexOf("[");

        // A leading bracket selects an element. The search moves to the next "[" after the first
        // "]", so for "[0][1]" the closing bracket is at 2, the next opening is at 3, and the walk
        // continues with "[1]".
        if (nextOpeningSqBracketIndex == 0) { // if path start with a []
            int nextClosingSqBracketIndex = segment.indexOf("]");
            nextOpeningSqBracketIndex = segment.indexOf("[", nextClosingSqBracketIndex);
            if (currentMqlSchema.getSchemaType() == ARRAY) {
                ArrayMqlSchema arraySchema = (ArrayMqlSchema) currentMqlSchema;
                MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(arraySchema);
                return next(itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
            } else if (currentMqlSchema.getSchemaType() == CHOICE) {
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
                for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                    MqlSchema altSchema = unref(alternative.getSchema(), true);
                    if (altSchema.getSchemaType() != ARRAY) {
                        continue;
                    }
                    ArrayMqlSchema arraySchema = (ArrayMqlSchema) altSchema;
                    MqlSchema itemOrValueSchema = MqlSchemaUtils.getItemOrValueSchema(arraySchema);
                    try {
                        return next(itemOrValueSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                    } catch (MqlSchemaException e) {
                        continue;
                    }
                }    
            }

        } else {
            // Drops the bracket suffix so only the name is matched against the alias or fields.
            segment = nextOpeningSqBracketIndex > 0 ? segment.substring(0, nextOpeningSqBracketIndex) : segment;

            // An alias match consumes the segment without descending into the schema.
            if (alias != null && alias.equals(segment)) {
                return next(currentMqlSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
            }

            // "entry" on a map steps into its entries array; if no map or map alternative
            // resolves, "entry" is then tried as an ordinary field name.
            if ("entry".equals(segment)) {
                if (MqlSchemaUtils.isMap(currentMqlSchema, true)) {
                    ArrayMqlSchema mapEntriesSchema = MqlSchemaUtils.getMapEntriesSchema((ArrayMqlSchema) currentMqlSchema);
                    return next(mapEntriesSchema, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                } else if (currentMqlSchema.getSchemaType() == CHOICE) {
                    ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
                    for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                        MqlSchema altSchema = unref(alternative.getSchema(), true);
                        if (!MqlSchemaUtils.isMap(altSchema, true)) {
                            continue;
                        }
                        ArrayMqlSchema mapAltSchema = (ArrayMqlSchema) altSchema;
                        try {
                            ArrayMqlSchema mapEntries = MqlSchemaUtils.getMapEntriesSchema(mapAltSchema);
                            return next(mapEntries, nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                        } catch (MqlSchemaException e) {
                            continue;
                        }
                    }
                }
            }

            // A missing record field falls through to the invalid-path error at the end.
            if(currentMqlSchema.getSchemaType() == RECORD) {
                RecordMqlSchema recordMqlSchema = (RecordMqlSchema) currentMqlSchema;
                MqlSchemaField field = recordMqlSchema.getField(segment);
                if (field != null) {
                    return next(field.getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                }
            } else if (currentMqlSchema.getSchemaType() == CHOICE) {
                ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) currentMqlSchema;
                
                // Alternative segments pick a choice alternative by index; an index outside the
                // choice raises an error at once instead of falling through.
                if (MqlUtils.isAlternative(segment)) {
                    int altIndex = MqlUtils.getAlternativeIndex(segment);
                    if (choiceSchema.isValidAlternativeIndex(altIndex)) {
                        return next(choiceSchema.getAlternative(altIndex).getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                    } else {
                        throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidAlternativeIndex", relativePath));
                    }
                } else {
                    // Otherwise the first record alternative that has the field and whose
                    // remaining path resolves is used; failures move on to the next alternative.
                    for (MqlSchemaAlternative alternative : choiceSchema.getAlternatives()) {
                        MqlSchema altSchema = unref(alternative.getSchema(), true);
                        if (altSchema.getSchemaType() != RECORD) {
                            continue;
                        }
                        RecordMqlSchema recordAltSchema = (RecordMqlSchema) altSchema;
                        MqlSchemaField field = recordAltSchema.getField(segment);
                        if (field != null) {
                            try {
                                return next(field.getSchema(), nextOpeningSqBracketIndex, nextDotIndex, relativePath);
                            } catch (MqlSchemaException e) {
                                continue;
                            }
                        }
                    }
                }
            } 
        }

        // Reached when no segment rule matched or every candidate alternative failed.
        throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidInputPath", relativePath));
    }

    protected MqlSchema next(MqlSchema mqlSchema, int nextOpeningSqBracketIndex, int nextDotIndex, String relativePath) {
        // Continues only if a bracket or dot remains; the recursive get passes a null alias, so an
        // alias is only matched on a lookup's first segment.
        if(nextOpeningSqBracketIndex > 0 || nextDotIndex > 0) {
            String path = getNextPath(relativePath, nextOpeningSqBracketIndex, nextDotIndex);
            return get(mqlSchema, null, path);
        } else {
            return mqlSchema;
        }
    }

    protected String getNextPath(String relativePath, int nextOpeningSqBracketIndex, int nextDotIndex) {
        String path = relativePath;
        // A bracket has precedence over a dot: "items[0].x" with bracket index 5 continues with
        // "[0].x", while "a.b" with dot index 1 continues with "b".
        if (nextOpeningSqBracketIndex > 0) {
            path = path.substring(nextOpeningSqBracketIndex);
        } else {
            path = path.substring(nextDotIndex + 1);
        }
        return path;
    }

    protected boolean startsWithVariable(String path) {
        // A leading "$" marks a variable reference.
        return path.startsWith("$");
    }

    protected MqlSchema getSchemaFromVariable(String path) {
        MqlSchema variableSchema = null;

        String relativePath = path;

        int nextDotIndex = HPathUtils.nextDotIndex(relativePath);
        // The variable name is the text before the first dot; "$v.name" gives "$v", and "name" is
        // then resolved inside the variable's schema with no alias.
        String variable = nextDotIndex > 0 ? relativePath.substring(0, nextDotIndex) : relativePath;

        variableSchema = interpreterContext.getVariableSchema(variable, this);

        // Null or unknown variable schemas are returned as they are, without resolving any sub
        // path.
        if (variableSchema != null && !MqlSchemaUtils.isUnknown(variableSchema)) {
            if (nextDotIndex > 0) { // there's a sub path
                relativePath = relativePath.substring(nextDotIndex + 1);
                return get(variableSchema, null, relativePath);
            } else { // the schema match the variable type
                return variableSchema;
            }
        }
        return variableSchema;
    }

    // *** schema utils method

    protected MqlSchema unref(MqlSchema schema, boolean expand) {
        // Delegates to MqlSchemaUtils; expand is passed through unchanged.
        return MqlSchemaUtils.unref(schema, expand);
    }

    protected boolean isArrayNotMap(MqlSchema schema) {
        return MqlSchemaUtils.isArrayNotMap(schema);
    }

    // *** multi methods

    protected RecordMqlSchema buildMixRecordSchema(InputSchemaContext masterCtx) {
        // Fields of the master context are added first, then those of each linked context in index
        // order.
        int size = masterCtx.getLinkedSchemaContextSize();
        RecordMqlSchema mixedRecordSchema = new RecordMqlSchema(interpreterContext);
        populateMixedRecordSchema(mixedRecordSchema, masterCtx);
        for (int i = 0; i < size; i++) {
            InputSchemaContext linkedSchCtx = masterCtx.getLinkedSchemaContext(i);
            populateMixedRecordSchema(mixedRecordSchema, linkedSchCtx);
        }
        return mixedRecordSchema;
    }

    protected void populateMixedRecordSchema(RecordMqlSchema mixedRecordSchema, InputSchemaContext inputCtx) {

        // An aliased context adds one field, named by its alias, that holds its whole schema, with
        // true passed in the position that the copy branch fills from isOptional.
        if (inputCtx.hasAlias()) {
            mixedRecordSchema.addField(inputCtx.getAlias(), null, inputCtx.getMqlSchema(), true);
        } else {
            // Unaliased contexts must have a record schema, whose fields are copied with their
            // names, original names and optionality.
            if (!(inputCtx.getMqlSchema() instanceof RecordMqlSchema)) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.cannotBuildMixedSchema"));
            }
            RecordMqlSchema masterSchema = (RecordMqlSchema) inputCtx.getMqlSchema();
            for (MqlSchemaField field : masterSchema.getFields()) {
                mixedRecordSchema.addField(field.getName(), field.getOriginalName(), field.getSchema(), field.isOptional());
            }
        }
    }

    /**
     * Base contexts link nothing; the size, index and mixed-schema methods below throw, so callers
     * must check hasLinkedSchemaContext first, as getSchema and getArrayMqlSchema do.
     */
    @Override
    public boolean hasLinkedSchemaContext() {
        return false;
    }

    @Override
    public int getLinkedSchemaContextSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public InputSchemaContext getLinkedSchemaContext(int index) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MqlSchema getMixedMqlSchema() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isGroupBy() {
        // Only a group-by context is expected to report true.
        return false;
    }
}
