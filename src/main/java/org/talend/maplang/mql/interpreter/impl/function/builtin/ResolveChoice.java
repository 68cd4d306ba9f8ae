/*
 * Implements resolveChoice: for a path argument whose static schema is a choice, it evaluates the
 * path and asks the context's datum adapter which choice branch the value matches, returning that
 * result. A non-path argument, or a path with no schema or a non-choice schema, gives -1 without
 * being evaluated. The path node has to be inspected before evaluation, so only extendedCall is
 * supported and the plain call throws.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ResolveChoice extends AbstractDsqlFunction {

    public static final String NAME = "resolveChoice";

    public ResolveChoice() {
        super(NAME, RESULT_INTEGER_CLASS, 1, new String[] { "any" });
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // Fixed to integer whatever the argument, matching the -1 sentinel and the adapter's
        // resolution result.
        return MqlSchemaConstants.INTEGER_SCHEMA;
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        checkNbrOfArguments(argNodes, 1);
        ELNode argNode = argNodes[0];

        // The schema comes from the path node itself, so any other expression yields -1 even if
        // its value is a choice.
        if (argNode instanceof HPathNode) {
            HPathNode pathNode = (HPathNode) argNode;
            MqlSchema mqlSchema = pathNode.getMqlSchema();
            if (mqlSchema == null || mqlSchema.getSchemaType() != MqlSchema.SchemaType.CHOICE) {
                return -1;
            }

            // The CHOICE type test just above guards this cast.
            ChoiceMqlSchema choiceSchema = (ChoiceMqlSchema) mqlSchema;
            ExprValue exprValue = pathNode.accept(evalVisitor);
            // The adapter comes from the context's datum configuration, so the meaning of the
            // returned value depends on that adapter.
            return context.getDatumConfig().getDatumAdapter().resolveChoice(choiceSchema, exprValue.getValue());
        }
        return -1;
    }

}
