/*
 * Evaluates built-in functions from expression strings through an interpreter on a plain
 * ExprLangContext. It covers string joining, min and max, right, toDecimal, blank replacement and
 * array membership.
 */
package org.talend.maplang.el.interpreter.impl.function.builtin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.interpreter.api.ExprInterpreterException;
import org.talend.maplang.el.interpreter.api.ExprLangContext;
import org.talend.maplang.el.interpreter.impl.ExprInterpreterImpl;

class BuiltinFunctionsTest {

    private final ExprInterpreterImpl interpreter = new ExprInterpreterImpl(new ExprLangContext());

    private Object eval(String expression) {
        return interpreter.setExpression(expression).eval();
    }

    @Test
    void joinsStrings() {
        assertEquals("a,b", eval("concatWith(',', 'a', 'b')"));
        // The null argument adds nothing to the result.
        assertEquals("ab", eval("concat('a', null, 'b')"));
    }

    @Test
    void takesTheGreatestAndSmallestNumber() {
        assertEquals(7, eval("max(3, 7, 5)"));
        // The numeric string '2.5' is compared as a number and comes out as the Double 2.5.
        assertEquals(2.5, eval("min(3, '2.5', 5)"));
    }

    @Test
    void takesTheLastCharacters() {
        assertEquals("ef", eval("right('abcdef', 2)"));
        // A count beyond the length gives the whole string.
        assertEquals("abc", eval("right('abc', 5)"));
    }

    @Test
    void convertsToDecimal() {
        assertEquals(new BigDecimal("1.50"), eval("toDecimal('1.50')"));
        // 1.25 to scale 1 gives 1.3, so this tie rounds up; BigDecimal.equals also compares scale,
        // so 1.50 must keep two decimals.
        assertEquals(new BigDecimal("1.3"), eval("toDecimal(1.25, 1)"));
    }

    @Test
    void replacesBlankValues() {
        assertEquals("x", eval("constantIfBlank('  ', 'x')"));
        assertEquals("y", eval("constantIfBlank('y', 'x')"));
    }

    @Test
    void findsAValueInAnArray() {
        assertEquals(true, eval("isPresentIn('b', ['a', 'b'])"));
        assertEquals(true, eval("'c' not in ['a', 'b']"));
        // Both sides are false: 'a' is not null, and the empty string counts as having no value.
        assertEquals(false, eval("isNull('a') or hasValue('')"));
    }

    @Test
    void refusesItemsThatAreNotAnArray() {
        assertThrows(ExprInterpreterException.class, () -> eval("isPresentIn('b', 'a', 'b')"));
    }
}
