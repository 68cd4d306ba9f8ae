/*
 * Base for query functions that take array arguments and are evaluated from their nodes instead of
 * plain values. The array argument is evaluated, converted to a Java list through the DatumAdapter
 * of the context's datum configuration and optionally stripped of nulls. It can also have each
 * item converted to its MQL form using the array's item schema. Functions built on it report the
 * aggregate category, yet declare themselves standard, non-aggregating functions.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctionException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.datum.DatumAdapter;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.function.DsqlFunctionCategory;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.function.QueryLangFunctionException;
import org.talend.maplang.mql.interpreter.impl.datum.MissingDatum;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public abstract class AbstractArrayFunction extends AbstractDsqlFunction {

    protected AbstractArrayFunction(String name, Class<?> resultClass,
                                               int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClass, defaultNbrOfArguments, argumentsTypes);
    }

    public AbstractArrayFunction(String name, Class<?>[] resultClasses,
                                            int defaultNbrOfArguments, String... argumentsTypes) {
        super(name, resultClasses, defaultNbrOfArguments, argumentsTypes);
    }

    @Override
    public String getDefaultCategory() {
        return DsqlFunctionCategory.AGGREGATE;
    }

    /**
     * Declared STANDARD and non-aggregating despite the AGGREGATE category, so the whole array is
     * processed in one call rather than accumulated across rows.
     */
    @Override
    public QueryLangFunction.FunctionType getFunctionType(ELNode ... argNodes) {
        return QueryLangFunction.FunctionType.STANDARD;
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        return true;
    }

    /**
     * Plain-value calls are rejected; implementations must work through extendedCall with the
     * argument nodes.
     */
    @Override
    public Object call(ExprLangContext context, Object... parms) throws ExprLangFunctionException {
        throw new QueryLangFunctionException(Messages.getMessage("QueryLangFunction.unsupportedCall"));
    }

    /**
     * A Missing array yields null rather than an empty list, so callers have to tell "no array"
     * apart from "empty array". Both branches collect into a new list, and nulls are dropped only
     * when filterNull is true.
     */
    protected List<?> getArrayAsList(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode arrayElNode,
                                     boolean filterNull) {
        ExprValue inputExprValue = arrayElNode.accept(evalVisitor);
        Object value = inputExprValue.getValue();
        if (MissingDatum.isMissingValue(value)) {
            return null;
        }
        DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
        List<?> arrayAsList = datumAdapter.getArrayAsList(value);
        if (filterNull) {
            return arrayAsList.stream().filter(item -> Objects.nonNull(item)).collect(Collectors.toList());
        } else {
            return arrayAsList.stream().collect(Collectors.toList());
        }
    }

    /**
     * Defaults to dropping null items.
     */
    protected List<?> getArrayAsList(MqlInterpreterContext context, ExprEvalVisitor evalVisitor,
                                     ELNode arrayElNode) {
        return getArrayAsList(context, evalVisitor, arrayElNode, true);
    }

    /**
     * Returns null when the array value is Missing, null, or has no list form. The item schema
     * comes from the node when it carries one, otherwise from the schema the context derives for
     * the value. Each item is adapted to MQL with that schema, and items that adapt to Missing are
     * dropped in both branches. For [a, null, b] with filterNull true the null is removed before
     * adaptation; with filterNull false it is passed to adaptToMql and kept unless that returns
     * Missing.
     */
    protected List<Object> adaptArrayItemsToMql(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode arrayElNode,
                                                boolean filterNull) {
        ExprValue inputExprValue = arrayElNode.accept(evalVisitor);
        Object value = inputExprValue.getValue();
        if (MissingDatum.isMissingValue(value)  || value == null) {
            return null;
        }
        DatumAdapter datumAdapter = context.getDatumConfig().getDatumAdapter();
        List<?> arrayAsList = datumAdapter.getArrayAsList(value);
        if (arrayAsList == null) {
            return null;
        }
        final MqlSchema arrayMqlSchema;
        if (arrayElNode instanceof ELNodeWithMqlSchema) {
            arrayMqlSchema = ((ELNodeWithMqlSchema) arrayElNode).getMqlSchema();
        } else {
            arrayMqlSchema = context.getMqlSchemaForValue(value);
        }
        final MqlSchema itemMqlSchema = arrayMqlSchema.getItemSchema();
        if (filterNull) {
            return arrayAsList.stream()
                    .filter(item -> Objects.nonNull(item))
                    .map(item -> datumAdapter.adaptToMql(item, itemMqlSchema))
                    .filter(item -> !MissingDatum.isMissingValue(item))
                    .collect(Collectors.toList());
        }
        return arrayAsList.stream()
                .map(item -> datumAdapter.adaptToMql(item, itemMqlSchema))
                .filter(item -> !MissingDatum.isMissingValue(item))
                .collect(Collectors.toList());
    }

    /**
     * Defaults to dropping null items before adaptation.
     */
    protected List<Object> adaptArrayItemsToMql(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode arrayElNode) {
        return adaptArrayItemsToMql(context, evalVisitor, arrayElNode, true);
    }

    /**
     * Rethrows a schema lookup failure as a QueryLangFunctionException with the same message and
     * cause, so callers only deal with function exceptions.
     */
    protected MqlSchema getItemSchema(MqlSchema argSchema) {
        try {
            return argSchema.getItemSchema();
        } catch (MqlSchemaException e) {
            throw new QueryLangFunctionException(e.getMessage(), e);
        }
    }
}
