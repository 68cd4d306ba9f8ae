/*
 * Builds ELNode trees directly with the default factory and checks three behaviours. copy gives an
 * equal, separate tree with copied ranges and tags and the same DSL content. A boolean visitor's
 * conditional policy decides whether the branches of an if are visited, and printing adds
 * parentheses only where precedence or grouping needs them.
 */
package org.talend.maplang.el.parser.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.talend.maplang.el.parser.DslContent;
import org.talend.maplang.el.parser.model.BaseExprModelVisitor.ConditionalExprVisitPolicy;

class ELNodeTest {

    private final ELNodeFactory factory = new DefaultELNodeFactory();

    @Test
    void copyGivesAnEqualTreeWithCopiedRangesAndTags() {
        // The root holds the source text "1 + 2" as its DSL content.
        ELNode root = factory.create(new DslContent("1 + 2"));
        ELNode plus = factory.create(ELNodeType.PLUS, "+");
        ELNode one = factory.create(ELNodeType.INTEGER_LITERAL, "1");
        ELNode two = factory.create(ELNodeType.INTEGER_LITERAL, "2");
        plus.addChild(one);
        plus.addChild(two);
        root.addChild(plus);
        // Ranges follow the source columns: the sum spans columns 1 to 5, with 1 at column 1 and 2
        // at column 5.
        plus.setRange(1, 1, 1, 5);
        one.setRange(1, 1, 1, 1);
        two.setRange(1, 5, 1, 5);
        plus.addTag("noSubQuery");
        plus.addTag("noAggCtx");

        ELNode copy = root.copy();

        assertEquals(root, copy);
        assertEquals("1 + 2", copy.toString((ExternalNodePrinter) null));
        ELNode plusCopy = copy.getChild(0);
        assertNotSame(plus, plusCopy);
        // Copied children point at the copied parent, not at the original root.
        assertSame(copy, plusCopy.getParent());
        assertEquals(plus.getRange(), plusCopy.getRange());
        assertEquals(two.getRange(), plusCopy.getChild(1).getRange());
        // The root has no range set here, so its full range comes out as that of its only child.
        assertEquals(plus.getRange(), copy.getFullRange());
        assertTrue(plusCopy.hasTags("noSubQuery", "noAggCtx"));
        assertSame(root.getDslContent(), copy.getDslContent());

        // the copy is independent
        plusCopy.getChildren().clear();
        assertEquals(2, plus.getNbrOfChildren());
    }

    @Test
    void conditionalPolicyDecidesWhetherBranchesAreVisited() {
        // if (true) $x else 0
        ELNode root = factory.create();
        ELNode ifNode = factory.create(ELNodeType.IF_THEN_ELSE);
        root.addChild(ifNode);
        // The IF_THEN_ELSE node gets CONDITION, THEN and ELSE wrapper nodes in that order, each
        // holding its expression as a single child.
        ifNode.addChild(wrap(ELNodeType.CONDITION, factory.create(ELNodeType.BOOLEAN_LITERAL, "true")));
        ifNode.addChild(wrap(ELNodeType.THEN, factory.create(ELNodeType.VARIABLE, "$x")));
        ifNode.addChild(wrap(ELNodeType.ELSE, factory.create(ELNodeType.INTEGER_LITERAL, "0")));

        assertTrue(root.accept(new VariableFinder("$x", ConditionalExprVisitPolicy.ALL)));
        // With ALL, the THEN branch is visited and $x is found; CONDITIONS_ONLY visits only the
        // condition, the literal true, so nothing matches.
        assertFalse(root.accept(new VariableFinder("$x", ConditionalExprVisitPolicy.CONDITIONS_ONLY)));
    }

    @Test
    void printingAddsParenthesesWhereThePrecedenceNeedsThem() {
        // (1 + 2) * 3 and 1 - (2 - 3)
        ELNode times = binary(ELNodeType.MULTIPLY, binary(ELNodeType.PLUS, literal("1"), literal("2")), literal("3"));
        ELNode minus = binary(ELNodeType.MINUS, literal("1"), binary(ELNodeType.MINUS, literal("2"), literal("3")));
        // The sum under the product needs parentheses, and so does 2 - 3 as the right operand of a
        // minus, since 1 - 2 - 3 groups to the left.
        assertEquals("(1 + 2) * 3", times.toString((ExternalNodePrinter) null));
        assertEquals("1 - (2 - 3)", minus.toString((ExternalNodePrinter) null));
    }

    private ELNode wrap(ELNodeType type, ELNode child) {
        ELNode node = factory.create(type);
        node.addChild(child);
        return node;
    }

    private ELNode literal(String image) {
        return factory.create(ELNodeType.INTEGER_LITERAL, image);
    }

    private ELNode binary(ELNodeType type, ELNode left, ELNode right) {
        ELNode node = factory.create(type);
        node.addChild(left);
        node.addChild(right);
        return node;
    }

    /**
     * Answers true at a variable node with the wanted image; the base visitor gathers the answers
     * from the nodes it visits, as the ALL case shows.
     */
    private static class VariableFinder extends BaseBooleanExprModelVisitor {

        private final String variable;

        VariableFinder(String variable, ConditionalExprVisitPolicy policy) {
            super(policy);
            this.variable = variable;
        }

        @Override
        public Boolean visitVariable(ELNode variableNode) {
            return variableNode.getImage().equals(variable);
        }
    }
}
