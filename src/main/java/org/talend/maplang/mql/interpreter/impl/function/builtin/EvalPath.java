/*
 * Implements evalPath. It evaluates its single argument to text and parses that text as a path
 * with the context's MqlParser, returning the parsed path node instead of a data value. A parse
 * failure is rethrown as a QueryLangFunctionException whose message includes the path text.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.HPathNode;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.parser.MqlParser;
import org.talend.maplang.mql.parser.MqlParserException;

public class EvalPath extends AbstractDsqlFunction {

    public static final String NAME = "evalPath";

    public EvalPath() {
        super(NAME, 1, new String[] { "any" });
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.SPECIAL;
    }

    @Override
    public Class<?> getResultClass() {
        // The result is a path node that can be evaluated further, not a data value.
        return HPathNode.class;
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // The path is known only at run time, so no concrete schema can be given in advance.
        return MqlSchemaConstants.getUnknownSchema();
    }

    @Override
    public boolean isResultSchemaConstant() {
        return true;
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
        ExprValue exprValue = argNode.accept(evalVisitor);
        // Whatever the argument evaluates to, its string form is used as the path text.
        String path = exprValue.stringValue();
        MqlParser parser = context.getParser();
        try {
            return parser.parsePath(path);
        } catch (MqlParserException e) {
            // The generated path text goes into the message, and the parser exception is kept as
            // the cause.
            throw new QueryLangFunctionException(Messages.getMessage("EvalPathFunction.invalidGeneratedPath", path), e);
        }
    }

}
