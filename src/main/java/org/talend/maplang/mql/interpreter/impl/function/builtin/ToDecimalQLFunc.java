/*
 * Adds query-language result-schema inference to the expression-language ToDecimal conversion; the
 * value itself is computed by the inherited direct call, because needExtendedCall is false and
 * extendedCall throws. When a scale argument is present, its node is evaluated during schema
 * inference to set the decimal scale. A single argument whose node carries a decimal schema passes
 * its scale through when that scale is defined. Every other case gets a decimal schema with no
 * scale.
 */
package org.talend.maplang.mql.interpreter.impl.function.builtin;

import org.talend.maplang.el.interpreter.api.ExprEvalVisitor;
import org.talend.maplang.el.interpreter.impl.function.builtin.ToDecimal;
import org.talend.maplang.el.parser.DSLException;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.expr.ELNodeWithMqlSchema;
import org.talend.maplang.mql.interpreter.function.QueryLangFunction;
import org.talend.maplang.mql.interpreter.impl.schema.PrimitiveMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;

public class ToDecimalQLFunc extends ToDecimal implements QueryLangFunction {

    /**
     * The schema depends on argument nodes: for example, a scale expression evaluating to 2 gives
     * a DECIMAL schema with scale 2. If evaluating the scale throws a DSLException, the method
     * falls through to the default schema.
     */
    @Override
    public MqlSchema getResultSchema(MqlSchema[] argSchemas, ExprEvalVisitor evalVisitor, ELNode[] argNodes) {
        // specific case when function is 'toDecimal($input, $scale)'
        if (argNodes.length > 1) {
            ELNode scaleNode = argNodes[1];
            int scale = 0;
            try {
                scale = scaleNode.accept(evalVisitor).intValue();
                return new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL).setScale(scale);
            } catch (DSLException e) {
                // scale cannot be evaluated: fall back to the default decimal schema
            }
        } else {
            // in case of 'toDecimal($someDecimalField)' return the scale defined in $someDecimalField
            if (argNodes[0] instanceof ELNodeWithMqlSchema) {
                // Applies only when the node carries a DECIMAL schema, which is then cast to
                // PrimitiveMqlSchema. A new schema is returned, and its scale is copied only if
                // the source defines one.
                ELNodeWithMqlSchema elNodeWithSchema = (ELNodeWithMqlSchema) argNodes[0];
                MqlSchema mqlSchema = elNodeWithSchema.getMqlSchema();
                if (MqlSchema.SchemaType.DECIMAL.equals(mqlSchema.getSchemaType())) {
                    PrimitiveMqlSchema primitiveMqlSchema = (PrimitiveMqlSchema) mqlSchema;
                    PrimitiveMqlSchema returnedSchema = new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL);
                    if (primitiveMqlSchema.isScaleDefined()) {
                        returnedSchema.setScale(primitiveMqlSchema.getScale());
                    }
                    return returnedSchema;
                }
            }
        }
        // Fallback for a non-decimal argument, a node without a schema, or a scale that failed to
        // evaluate.
        return getDefaultDecimalSchema();
    }

    @Override
    public MqlSchema getResultSchema(MqlSchema... argSchemas) {
        // With schemas only, there are no nodes from which to read a scale, so the result is
        // always the unscaled decimal schema.
        return getDefaultDecimalSchema();
    }

    private PrimitiveMqlSchema getDefaultDecimalSchema() {
        return new PrimitiveMqlSchema(MqlSchema.SchemaType.DECIMAL);
    }

    @Override
    public boolean isAggregation(ELNode... argNodes) {
        return false;
    }

    @Override
    public boolean needExtendedCall(ELNode... argNodes) {
        // False, so the interpreter takes the ordinary call path inherited from ToDecimal and
        // never reaches extendedCall.
        return false;
    }

    @Override
    public Object extendedCall(MqlInterpreterContext context, ExprEvalVisitor evalVisitor, ELNode... argNodes) {
        // cannot be called
        throw new UnsupportedOperationException();
    }

}
