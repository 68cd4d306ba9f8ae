/*
 * Generates an inclusive array of integers from a start bound to an end bound, with an optional
 * step. It is usable as a function and as a custom operator whose keywords are "to" and "by".
 * evalArgument evaluates each argument node to an int and rewraps failures with the argument's
 * index and source range. eval infers the step from the direction when none is given. It rejects
 * an explicit step that points away from the end bound, then fills an integer-item array built on
 * the same schema createArrayMqlSchema gives getResultSchema. Direct calls throw.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.CustomOpFunction;
import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.DselArgType;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.hpath.HPathStoreException;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.datum.MqlDatumBuilder;
import org.talend.maplang.mql.interpreter.impl.MissingValueException;
import org.talend.maplang.mql.interpreter.impl.schema.ArrayMqlSchema;
import org.talend.maplang.mql.interpreter.impl.schema.MqlSchemaConstants;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * <code>toBy(n1, n2, n3)</code> function
 * <p>
 * Generate an array of integers from n1 to n2 inclusive, with optional step n3.
 *
 */
public class ToBy extends AbstractDsqlFunction implements CustomOpFunction {

    private static final String OP_NAME = "TO BY";

    public static final String NAME = "toBy";

    /**
     * {@code OPERATORS = {'to','by'}}.
     */
    public static final String[] OPERATORS = {"to", "by"};

    /**
     * Constructor.
     */
    public ToBy() {
        // Between two and three numeric arguments: start, end and an optional step.
        super(NAME, 2, 3, DselArgType.NUMBER_ARRAY_3);
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        return createArrayMqlSchema();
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
        return eval(context, evalVisitor, argNodes);
    }

    /**
     * Binary or ternary operator form; getOperator gives "to" for position 0 and "by" for position
     * 1, and any other position throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public Kind getKind() {
        return Kind.BINARY_TERNARY;
    }

    @Override
    public String getOperator(int position) {
        return OPERATORS[position];
    }

    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new ExprLangFunctionException(Messages.getMessage("ExprLangFunction.unsupportedDirectCall", getName()));
    }

    /**
     * Evaluates one argument and converts it with intValue. A missing value is rethrown as a new
     * MissingValueException naming the argument index, keeping the original DslContent and
     * pointing at this node's range. DSLException and HPathStoreException become
     * ExprLangFunctionException; only a DSLException can supply DslContent, so an
     * HPathStoreException is wrapped with null content.
     */
    private Integer evalArgument(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, int index,
            ELNode... argNodes) {
        Integer result = null;
        ELNode argNode = argNodes[index];
        try {
            ExprValue exprValue = argNode.accept(evalVisitor);
            result = exprValue.intValue();
            return result;
        } catch (MissingValueException e) {
            // rethrow
            String errorMsg = Messages.getMessage("QueryLangFunction.missingValueInEvalArg", index);
            throw new MissingValueException(errorMsg, e, e.getDslContent(), argNode.getRange());
        } catch (DSLException | HPathStoreException e) {
            DslContent content = null;
            if (e instanceof DSLException) {
                DSLException dslException = (DSLException) e;
                content = dslException.getDslContent();
            }
            throw new ExprLangFunctionException(
                    Messages.getMessage("QueryLangFunction.invalidArgument", index, OP_NAME), e, content, argNode.getRange());
        }
    }

    /**
     * Evaluates the bounds, settles the step, and builds the array; for equal bounds the result is
     * a single element.
     */
    private Object eval(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // builder
        MqlDatumBuilder mqlDatumBuilder = context.getDatumConfig().getMqlDatumBuilder();
        MqlDatumBuilder.ArrayMapDatumBuilder arrayDatumBuilder = mqlDatumBuilder.getArrayDatumBuilder(createArrayMqlSchema(),
                context);
        Integer i;
        Integer j;
        Integer k = null;

        // Arguments are evaluated in order start, end, step, and the first failure stops
        // evaluation of the rest.
        i = evalArgument(context, evalVisitor, 0, argNodes);
        j = evalArgument(context, evalVisitor, 1, argNodes);
        if (argNodes.length > 2) {
            k = evalArgument(context, evalVisitor, 2, argNodes);
        }
        // Inferred step: (5, 1) gives -1, (1, 5) gives 1, and (3, 3) gives 0, which the
        // equal-bounds branch below handles before any loop runs.
        if (k == null) {
            // either increasing or decreasing range
            if (i > j) {
                // decreasing range
                k = -1;
            } else if (i < j) {
                // increasing range
                k = 1;
            } else {
                k = 0;
            }
        } else {
            // k is defined
            if ((i > j && k >= 0) || (i < j && k <= 0)) {
                throw new ExprLangFunctionException(Messages.getMessage("QueryLangFunction.invalidArguments", OP_NAME));
            }
        }

        // Equal bounds return one element, which also keeps a zero step out of the loop, where it
        // would never advance.
        if (i.equals(j)) {
            // return array with a single value
            return arrayDatumBuilder.addItem(mqlDatumBuilder.newSingleDatum(i, MqlSchemaConstants.INTEGER_SCHEMA, context))
                    .build().getValue();
        }
        // The comparison is chosen by direction: ascending runs while item <= j, descending while
        // item >= j. For (1, 6, 2) the items are 1, 3, 5, and 7 ends the loop; for (5, 1) they are
        // 5, 4, 3, 2, 1.
        for (int item = i; i < j ? item <= j : item >= j; item += k) {
            arrayDatumBuilder.addItem(mqlDatumBuilder.newSingleDatum(item, MqlSchemaConstants.INTEGER_SCHEMA, context));

        }

        return arrayDatumBuilder.build().getValue();
    }

    /**
     * A new integer-item array schema each call, used both as the declared result schema and for
     * the builder in eval.
     */
    private ArrayMqlSchema createArrayMqlSchema() {
        ArrayMqlSchema arrayMqlSchema = new ArrayMqlSchema();
        arrayMqlSchema.setItemSchema(MqlSchemaConstants.INTEGER_SCHEMA);
        return arrayMqlSchema;
    }

}
