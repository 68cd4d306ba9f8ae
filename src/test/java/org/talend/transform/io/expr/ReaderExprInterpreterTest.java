/*
 * Exercises both expression syntaxes built by ReaderExprInterpreterFactory.create: true with a
 * schema for the dotted newer syntax, and false with no schema for the path-based older one.
 * Operand values and offsets are set by absolute path before setExpression, and each eval call
 * reads them from the interpreter.
 */
package org.talend.transform.io.expr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty.IS_PRESENT;
import static org.talend.transform.schema.SchemaExpressionConstants.ExpressionProperty.UTIL;

import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.junit.jupiter.api.Test;

class ReaderExprInterpreterTest {

    @Test
    void evaluatesNewSyntaxOnTheOperands() {
        Schema schema = SchemaBuilder.record("root").fields().requiredString("a").requiredInt("n").endRecord();
        ReaderExprInterpreter interpreter = ReaderExprInterpreterFactory.create(true, schema);
        // Operands are keyed by slash paths, while the new syntax names them as root.a and root.n.
        interpreter.setOperandValues(Map.of("/root/a", "X", "/root/n", 5));
        interpreter.setExpression("/root/a", IS_PRESENT, "root.n > 3 and root.a == 'X'");
        assertTrue(interpreter.evalAsBoolean());
        // The operand map set above stays in place for the second expression.
        interpreter.setExpression("/root/n", IS_PRESENT, "hasValue(root.a) and isPresent(root.n)");
        assertTrue(interpreter.evalAsBoolean());
    }

    @Test
    void evaluatesOldSyntax() {
        ReaderExprInterpreter interpreter = ReaderExprInterpreterFactory.create(false, null);
        interpreter.setOperandValue("/root/n", 5);
        interpreter.setExpression("/root/n", UTIL, "if /root/n = 5 then 'A' else 'B' end");
        assertEquals("A", interpreter.evalAsString());
        // An offset is set apart from any value, and getElemProp reads it back under the offset
        // property key.
        interpreter.setOperandOffset("/root/a", 12);
        interpreter.setExpression("/root/a", UTIL, "getElemProp(/root/a, 'talend.element.property.key.offset')");
        assertEquals(12, interpreter.evalAsInteger());
    }
}
