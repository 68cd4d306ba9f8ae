/*
 * Builds expression trees by hand and evaluates them with one interpreter on a context set up by
 * initContext. The tests cover mixed-number arithmetic, string equality, short-circuit and,
 * variables, guarded Java calls, date-time construction, error ranges and numeric strings. The
 * context and the interpreter are instance fields. Under JUnit Jupiter's default per-method
 * lifecycle, any change a test makes to the context stays within that test.
 */
package org.talend.maplang.el.interpreter.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ArithmeticOperationException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.api.FunctionCallException;
import org.talend.maplang.el.interpreter.impl.function.AbstractExprLangFunction;
import org.talend.maplang.el.parser.model.DefaultELNodeFactory;
import org.talend.maplang.el.parser.model.ELNode;
import org.talend.maplang.el.parser.model.ELNodeFactory;
import org.talend.maplang.el.parser.model.ELNodeType;

class ExprInterpreterImplTest {

    private final ELNodeFactory factory = new DefaultELNodeFactory();

    private final ExprLangContext context = ExprInterpreterImpl.initContext(new ExprLangContext());

    private final ExprInterpreterImpl interpreter = new ExprInterpreterImpl(context);

    private ELNode node(ELNodeType type, String image, ELNode... children) {
        ELNode node = factory.create(type, image);
        for (ELNode child : children) {
            node.addChild(child);
        }
        return node;
    }

    /**
     * Each statement becomes the single child of a new ROOT model; setModel returns the
     * interpreter, so eval runs on that model at once.
     */
    private Object eval(ELNode statement) {
        ELNode root = factory.create(ELNodeType.ROOT);
        root.addChild(statement);
        return interpreter.setModel(root).eval();
    }

    @Test
    void addsAnIntegerAndADouble() {
        // 1 plus 2.5 must give the Double 3.5; an Integer result would not equal the boxed 3.5.
        assertEquals(3.5, eval(node(ELNodeType.PLUS, "+", node(ELNodeType.INTEGER_LITERAL, "1"),
                node(ELNodeType.DOUBLE_LITERAL, "2.5"))));
    }

    @Test
    void comparesStrings() {
        assertEquals(true, eval(node(ELNodeType.EQUAL, "==", node(ELNodeType.STRING_LITERAL, "'a'"),
                node(ELNodeType.STRING_LITERAL, "'a'"))));
    }

    @Test
    void andStopsAtFalseWithoutCallingTheRest() {
        // added after the interpreter was made: the functions are looked up in the live map
        context.getFunctions().put("boom", new AbstractExprLangFunction("boom") {
            @Override
            public Object call(Object... parms) {
                // fail throws, so the test breaks if and evaluates its second operand; the return
                // only satisfies the Object return type.
                return fail("called");
            }
        });
        assertEquals(false, eval(node(ELNodeType.AND, "and", node(ELNodeType.BOOLEAN_LITERAL, "false"),
                node(ELNodeType.FUNCTION_CALL, "boom"))));
    }

    @Test
    void assignsAVariable() {
        eval(node(ELNodeType.ASSIGN, "=", node(ELNodeType.VARIABLE, "$x"), node(ELNodeType.INTEGER_LITERAL, "4")));
        // $x was set by an earlier eval on another model, so variable values outlive a single
        // model on this interpreter.
        assertEquals(4, eval(node(ELNodeType.VARIABLE, "$x")));
    }

    @Test
    void callsJavaOnlyWhenAllowed() {
        ELNode call = node(ELNodeType.FUNCTION_CALL, "java:call", node(ELNodeType.STRING_LITERAL, "'java.lang.Math'"),
                node(ELNodeType.STRING_LITERAL, "'abs'"), node(ELNodeType.INTEGER_LITERAL, "-3"));
        FunctionCallException e = assertThrows(FunctionCallException.class, () -> eval(call));
        // Without permission the call fails, and the message names the property that enables Java
        // calls.
        assertTrue(e.getMessage().contains("org.talend.transform.dsql.allowJavaCall"), e.getMessage());

        context.setJavaCallAllowed(true);
        // abs(int) is chosen among the overloads
        assertEquals(3, eval(call));
    }

    @Test
    void buildsADateTimeFromADateAndATime() {
        assertEquals(LocalDateTime.of(2020, 1, 2, 10, 0), eval(node(ELNodeType.FUNCTION_CALL, "toDateTime",
                node(ELNodeType.STRING_LITERAL, "'2020-01-02'"), node(ELNodeType.STRING_LITERAL, "'10:00'"))));
    }

    @Test
    void reportsAnUnknownFunctionAtItsRange() {
        ELNode call = node(ELNodeType.FUNCTION_CALL, "foo", node(ELNodeType.INTEGER_LITERAL, "1"));
        call.setRange(1, 1, 1, 6);
        FunctionCallException e = assertThrows(FunctionCallException.class, () -> eval(call));
        assertEquals(call.getRange(), e.getRange());
    }

    @Test
    void convertsNumericStringsAndReportsOverflow() {
        // This is true only if '9' is compared as the number 9; as text, "9" would sort after
        // "10".
        assertEquals(true, eval(node(ELNodeType.LOWER, "<", node(ELNodeType.STRING_LITERAL, "'9'"),
                node(ELNodeType.INTEGER_LITERAL, "10"))));
        assertEquals(8, eval(node(ELNodeType.MULTIPLY, "*", node(ELNodeType.STRING_LITERAL, "'4'"),
                node(ELNodeType.INTEGER_LITERAL, "2"))));
        // Integer.MAX_VALUE plus 1 would wrap to -2147483648 in int arithmetic; here it must raise
        // ArithmeticOperationException instead.
        assertThrows(ArithmeticOperationException.class, () -> eval(node(ELNodeType.PLUS, "+",
                node(ELNodeType.INTEGER_LITERAL, "2147483647"), node(ELNodeType.INTEGER_LITERAL, "1"))));
    }
}
