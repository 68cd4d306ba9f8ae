/*
 * Wraps a plain value in a MavroChoice whose alternative index matches the value's MQL schema.
 * When no direct alternative of the target choice is itself a choice, one level is built straight
 * away. Otherwise a depth-first search through the nested choice alternatives records, on a stack,
 * each choice level with the index that leads toward the match. The wrapping is then built from
 * the innermost level outward. Both paths return null when nothing matches, and MavroBuilderBase
 * then keeps the value unwrapped.
 */
package org.talend.transform.runtime.dsql.interpreter.datum.mavro;

import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.maplang.mql.interpreter.impl.schema.ChoiceMqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.runtime.dsql.interpreter.MavroMqlInterpreterContext;

public class MavroChoiceUtils {
    public static MavroChoice wrapAsChoice(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema, Object value,
                                           MavroMqlInterpreterContext context) {
        // Only direct alternatives are checked here; deeper nesting is reached by the recursive
        // search.
        if (hasNestedChoices(choiceMqlSchema)) {
            return createNestedMavroChoice(choiceMqlSchema, valueMqlSchema, value, context);
        } else {
            return createMavroChoice(choiceMqlSchema, valueMqlSchema, value, context);
        }
    }

    private static boolean hasNestedChoices(ChoiceMqlSchema choiceMqlSchema) {
        return choiceMqlSchema.getAlternatives().stream()
                .anyMatch(a -> a.getSchema().getSchemaType() == MqlSchema.SchemaType.CHOICE);
    }

    private static MavroChoice createNestedMavroChoice(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema, Object value,
                                                       MavroMqlInterpreterContext context) {
        // After a successful search the outermost level is at the bottom of the stack and the
        // innermost at the top.
        Stack<MavroMqlChoice> mavroMqlChoiceStack = new Stack<>();
        // Populate stack with nesting info
        boolean found = populateMavroMqlChoiceStack(mavroMqlChoiceStack, choiceMqlSchema, valueMqlSchema, context);
        // Build nested MqlChoice according to stack information
        return found ? createNestedMavroChoice(mavroMqlChoiceStack, choiceMqlSchema, valueMqlSchema, value) : null;
    }

    private static boolean populateMavroMqlChoiceStack(Stack<MavroMqlChoice> mavroMqlChoiceStack, ChoiceMqlSchema choiceMqlSchema,
                                                       MqlSchema valueMqlSchema, MavroMqlInterpreterContext context) {
        // Each level pushes itself before searching. On failure it pops itself before returning
        // false, so after a success the stack holds exactly the path from the outer choice to the
        // matching one.
        MavroMqlChoice mavroMqlChoice = new MavroMqlChoice(choiceMqlSchema, context);
        mavroMqlChoiceStack.push(mavroMqlChoice);

        // A direct match at this level wins over any match inside nested choice alternatives.
        int alternativeIndex = MavroSchemaUtils.getAlternativeIndex(choiceMqlSchema, valueMqlSchema);
        if (alternativeIndex >= 0) {
            mavroMqlChoice.setAlternativeIndex(alternativeIndex);
            return true;
        }

        // Alternatives are tried in index order, and the first nested choice that leads to a match
        // is chosen.
        for (int i = 0; i < choiceMqlSchema.getNbrOfAlternatives(); i++) {
            MqlSchema altMqlSchema = choiceMqlSchema.getAlternative(i).getSchema();
            // The recursive search runs only for alternatives whose schema is itself a choice; any
            // other alternative that did not match directly is skipped.
            if (altMqlSchema.getSchemaType() == MqlSchema.SchemaType.CHOICE
                    && populateMavroMqlChoiceStack(mavroMqlChoiceStack, (ChoiceMqlSchema) altMqlSchema, valueMqlSchema, context)) {
                // Found a match
                mavroMqlChoice.setAlternativeIndex(i);
                return true;
            }
        }

        // no match
        mavroMqlChoiceStack.pop();
        return false;
    }

    private static MavroChoice createNestedMavroChoice(Stack<MavroMqlChoice> mavroMqlChoiceStack, ChoiceMqlSchema choiceMqlSchema,
                                                       MqlSchema valueMqlSchema, Object value) {
        // Init with provided value
        Object mavroValue = value;
        // then create brand new MavroChoice for each level
        while (!mavroMqlChoiceStack.isEmpty()) {
            MavroMqlChoice mavroMqlChoice = mavroMqlChoiceStack.pop();
            MavroChoice mavroChoice = new MavroChoice(mavroMqlChoice.getSchema());
            mavroChoice.setAlternative(mavroMqlChoice.getAlternativeIndex(), mavroValue);
            mavroValue = mavroChoice;
        }
        // This is reached only after a successful search, which leaves at least one level on the
        // stack, so the final value is a MavroChoice.
        return (MavroChoice) mavroValue;
    }

    private static MavroChoice createMavroChoice(ChoiceMqlSchema choiceMqlSchema, MqlSchema valueMqlSchema, Object value,
                                                 MavroMqlInterpreterContext context) {
        // Stays null when no alternative matches the value's schema.
        MavroChoice choice = null;
        // Check that we have right target schema
        int alternativeIndex = MavroSchemaUtils.getAlternativeIndex(choiceMqlSchema, valueMqlSchema);
        if (alternativeIndex >= 0) {
            Schema schema = MavroSchemaUtils.getSchema(choiceMqlSchema, context);
            choice = new MavroChoice(schema);
            choice.setAlternative(alternativeIndex, value);
        }
        return choice;
    }

    /**
     * One nesting level of the search: a choice schema and the alternative chosen in it, which is
     * -1 until a match sets it.
     */
    private static class MavroMqlChoice {
        private MavroMqlInterpreterContext context;

        private ChoiceMqlSchema choiceMqlSchema;

        private int alternativeIndex = -1;

        public MavroMqlChoice(ChoiceMqlSchema choiceMqlSchema, MavroMqlInterpreterContext context) {
            this.choiceMqlSchema = choiceMqlSchema;
            this.context = context;
        }

        public Schema getSchema() {
            // The Avro schema is resolved from the MQL schema on each call.
            return MavroSchemaUtils.getSchema(choiceMqlSchema, context);
        }

        public void setAlternativeIndex(int alternativeIndex) {
            this.alternativeIndex = alternativeIndex;
        }

        public int getAlternativeIndex() {
            return alternativeIndex;
        }
    }
}
