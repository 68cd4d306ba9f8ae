/*
 * The contract for an interpreter bound to schema locations: select the expression for a location
 * and property, supply operand values, offsets and variables keyed by location, then evaluate.
 * cleanUp drops all of that state; clearModelCache drops only the parsed expressions.
 */
package org.talend.transform.io.expr;

import java.util.Map;

import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprValue;
import org.talend.transform.schema.SchemaExpressionConstants;

public interface ReaderExprInterpreter extends ExprInterpreter {

    void setExpression(String avroloc, SchemaExpressionConstants.ExpressionProperty expressionKey, String expression);

    @Override
    ExprValue eval();

    Map<String, Object> getOperandValues();

    void setOperandValue(String avroloc, Object value);

    void setOperandValues(Map<String, Object> operandValues);

    Map<String, Object> getVariableValues();

    void setVariableValues(Map<String, Object> variables);

    void setOperandOffset(String avroloc, int offset);

    void setOperandOffsets(Map<String, Object> operandOffsets);

    void cleanUp();

    void clearModelCache();
}
