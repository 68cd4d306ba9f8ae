/*
 * Checks the expression parser through evaluation, printing and error reports. Every expression
 * passed to eval is first printed from its parsed tree and reparsed into an equal tree. Parse
 * errors are read as the cause of the evaluation failure, and one test parses calls against the
 * context's function signatures.
 */
package org.talend.maplang.el.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprInterpreter;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;
import org.talend.maplang.el.interpreter.impl.function.ExprLangFunctions;
import org.talend.maplang.el.parser.model.ELNode;

class ExprParserTest {

    private final ExprInterpreter interpreter = new ExprInterpreterImpl(new ExprLangContext());

    private Object eval(String expression) {
        assertRoundTrip(expression);
        return interpreter.setExpression(expression).eval();
    }

    /** printing the parsed tree and parsing the print gives an equal tree (arrays allowed, as in queries) */
    private static void assertRoundTrip(String expression) {
        // Array literals are enabled here so that round trips of query-style expressions can parse
        // them.
        ExprParser parser = new ExprParser() {
            @Override
            protected boolean areArraysAllowed() {
                return true;
            }
        };
        ELNode tree = parser.parse(expression);
        // The printed tree is also the failure message, showing what was reparsed.
        assertEquals(tree, parser.parse(tree.toString()), tree.toString());
    }

    private DSLException parseError(String expression) {
        ExprInterpreterException e = assertThrows(ExprInterpreterException.class,
                () -> interpreter.setExpression(expression).eval());
        // A parse error surfaces as an ExprInterpreterException from eval; its cause must be an
        // ExprLangException, which is returned already cast.
        return assertInstanceOf(ExprLangException.class, e.getCause());
    }

    @Test
    void assignmentThenIfElse() {
        // Statements run in order, and the value of the last one, 'big', is the result.
        assertEquals("big", eval("$x = 2; if ($x > 1) 'big' else 'small'"));
    }

    @Test
    void arithmeticPrecedence() {
        // * and % bind before + and -, so the result is 1 + 6 - 1 = 6.
        assertEquals(6, eval("1 + 2 * 3 - 4 % 3"));
    }

    @Test
    void logicalOperators() {
        assertEquals(true, eval("not (1 == 2) and 'a' != 'b'"));
    }

    @Test
    void switchTakesTheMatchingCase() {
        // Case 2 holds two statements and yields its last, 'two'; the default is not taken.
        assertEquals("two", eval("switch (2) { case 1: 'one' case 2: 'zero'; 'two' default: 'other' }"));
    }

    @Test
    void unknownFunctionIsReportedAtTheCall() {
        // The unknown name parses and prints back fine; it is reported only when the expression is
        // evaluated.
        assertRoundTrip("foo(1)");
        DSLException e = parseError("foo(1)");
        assertTrue(e.getMessage().contains("foo"), e.getMessage());
        assertEquals("1:1", e.getRange().getBeginLocation().toString());
    }

    @Test
    void syntaxErrorNamesWhatWasExpected() {
        DSLException e = parseError("1 +");
        // Column 4 is just past the three characters of "1 +".
        assertEquals("Unexpected end of the expression at line 1, column 4; expected an expression.", e.getMessage());
    }

    @Test
    void functionArgumentsAreChecked() {
        ExprParser parser = new ExprParser();
        // With the context's functions set on it, this parser checks the calls and their arguments
        // at parse time.
        parser.setDslFunctions(new ExprLangFunctions(interpreter.getContext()));
        assertTrue(parser.parse("toDateTime('2020-01-02', '10:00')").hasSingleChild());
        // too few arguments, a number where a time is expected, an array outside an operator
        for (String expression : new String[] { "toDateTime()", "toDateTime('2020-01-02', 10)", "toDateTime([1])" }) {
            assertThrows(ExprLangException.class, () -> parser.parse(expression), expression);
        }
    }

    @Test
    void printKeepsTheTreeWhereParenthesesMatter() {
        // Each case relies on parentheses, escapes, backquoted names, literal suffixes or block
        // syntax to print back into the same tree.
        for (String expression : new String[] { "(a and b) and c or not (d or e)", "a - (b - c) * -x / -2.5",
                "(a == b) == (c < d)", "if (a) (if (b) 1) else if (c) 2L else (if (d) 3F else 4B)",
                "$y = if (a) $x = 1 else { 2; `my field`.@1[0]['k'] }; [1, 'it\\'s', 0x0A1B, null, true]",
                "switch (a.b) { case 1: $z = 2; 3 default: 1e3; java:call('C', 'm') }" }) {
            assertRoundTrip(expression);
        }
    }
}
