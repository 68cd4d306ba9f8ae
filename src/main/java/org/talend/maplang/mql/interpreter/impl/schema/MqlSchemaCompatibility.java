package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;

/**
 * Tells whether values of a schema can be put where values of a target schema are expected: every
 * field of a record must be a field of the target record, the items of an array must fit the items of
 * the target array, a value fits a choice when it fits one of its alternatives. Primitive values fit
 * a target of the same type or of a wider numeric type, or any primitive target when primitives are
 * said compatible (they are then converted; a null value then fits any target).
 */
public class MqlSchemaCompatibility {

    private boolean primitiveAreCompatible;

    private boolean checkValueAgainstChoice = true;

    public MqlSchemaCompatibility() {
        this(false);
    }

    /**
     * @param primitiveAreCompatible true when any primitive value fits any primitive target
     */
    public MqlSchemaCompatibility(boolean primitiveAreCompatible) {
        this.primitiveAreCompatible = primitiveAreCompatible;
    }

    public void setPrimitiveAreCompatible(boolean primitiveAreCompatible) {
        this.primitiveAreCompatible = primitiveAreCompatible;
    }

    /**
     * @param checkValueAgainstChoice true (the default) to let a value fit a choice target through
     *            one of its alternatives; false to have a choice target fit only choice values
     */
    public void setCheckValueAgainstChoice(boolean checkValueAgainstChoice) {
        this.checkValueAgainstChoice = checkValueAgainstChoice;
    }

    /**
     * @return true when the values fit the target; a check that meets an unknown schema cannot fail
     */
    public boolean areCompatible(MqlSchema valueSchema, MqlSchema targetSchema) {
        try {
            // An unknown schema met anywhere ends the check early, and the pair counts as
            // compatible.
            check(valueSchema, targetSchema);
            return true;
        } catch (MqlUnknownSchemaException e) {
            return true;
        } catch (MqlSchemaException e) {
            return false;
        }
    }

    /**
     * @throws MqlSchemaException when the values do not fit the target
     * @throws MqlUnknownSchemaException when a schema to compare is unknown
     */
    public void check(MqlSchema valueSchema, MqlSchema targetSchema) {
        check(valueSchema, targetSchema, new IdentityHashMap<>());
    }

    private void check(MqlSchema valueSchema, MqlSchema targetSchema, Map<MqlSchema, Set<MqlSchema>> visited) {
        // Expand is true, so an unregistered reference reads as unknown and throws below.
        MqlSchema value = MqlSchemaUtils.unref(valueSchema, true);
        MqlSchema target = MqlSchemaUtils.unref(targetSchema, true);
        if (MqlSchemaUtils.isUnknown(value) || MqlSchemaUtils.isUnknown(target)) {
            throw new MqlUnknownSchemaException();
        }
        // recursive schemas: a pair met again inside itself is being checked already
        Set<MqlSchema> targets = visited.computeIfAbsent(value, s -> Collections.newSetFromMap(new IdentityHashMap<>()));
        if (!targets.add(target)) {
            return;
        }
        try {
            checkSchemas(valueSchema, targetSchema, value, target, visited);
        } finally {
            targets.remove(target);
        }
    }

    private void checkSchemas(MqlSchema valueSchema, MqlSchema targetSchema, MqlSchema value, MqlSchema target,
            Map<MqlSchema, Set<MqlSchema>> visited) {
        // With compatible primitives, a null value fits any target, records and arrays included.
        if (value.getSchemaType() == SchemaType.NULL && primitiveAreCompatible) {
            // a null value fits any target, as a converted primitive does
            return;
        }
        // A value choice fits only when every one of its alternatives fits. A target choice needs
        // just one alternative to fit.
        if (value instanceof ChoiceMqlSchema) {
            for (MqlSchema altSchema : ((ChoiceMqlSchema) value).getChoiceTypes()) {
                check(altSchema, target, visited);
            }
        } else if (target instanceof ChoiceMqlSchema) {
            checkAgainstChoice(value, (ChoiceMqlSchema) target, visited);
        } else {
            SchemaType valueType = value.getSchemaType();
            SchemaType targetType = target.getSchemaType();
            if (valueType == SchemaType.RECORD && targetType == SchemaType.RECORD) {
                checkRecord((RecordMqlSchema) value, (RecordMqlSchema) target, visited);
            } else if (valueType == SchemaType.ARRAY && targetType == SchemaType.ARRAY
                    && ((ArrayMqlSchema) value).isMapEntries() == ((ArrayMqlSchema) target).isMapEntries()) {
                check(value.getItemSchema(), target.getItemSchema(), visited);
            } else if (!isScalar(valueType) || !isScalar(targetType) || !areCompatibleScalars(value, target)) {
                // The message names the schemas as given, references included, not the schemas
                // behind them.
                throw incompatible(valueSchema, targetSchema);
            }
        }
    }

    private void checkAgainstChoice(MqlSchema value, ChoiceMqlSchema target, Map<MqlSchema, Set<MqlSchema>> visited) {
        if (checkValueAgainstChoice) {
            for (MqlSchema altSchema : target.getChoiceTypes()) {
                try {
                    // Each failed alternative leaves the visited pairs as they were, thanks to the
                    // finally block in check.
                    check(value, altSchema, visited);
                    return;
                } catch (MqlSchemaException e) {
                    // try the next alternative
                }
            }
        }
        throw incompatible(value, target);
    }

    private void checkRecord(RecordMqlSchema value, RecordMqlSchema target, Map<MqlSchema, Set<MqlSchema>> visited) {
        // Only the fields of the value are checked. Target fields the value lacks are allowed,
        // optional or not.
        for (MqlSchemaField field : value.getFields()) {
            MqlSchemaField targetField = target.getField(field.getName());
            if (targetField == null) {
                throw new MqlSchemaException(Messages.getMessage("MqlSchema.unknownRecordField", field.getName()));
            }
            check(field.getSchema(), targetField.getSchema(), visited);
        }
    }

    private static boolean isScalar(SchemaType schemaType) {
        return schemaType.isPrimitive() || schemaType.isEnum();
    }

    private boolean areCompatibleScalars(MqlSchema value, MqlSchema target) {
        if (primitiveAreCompatible) {
            return true;
        }
        SchemaType valueType = value.getSchemaType();
        SchemaType targetType = target.getSchemaType();
        // An enum fits a string, or an enum equivalent to it (the same symbols in the same order).
        if (valueType == SchemaType.ENUM) {
            return targetType == SchemaType.STRING
                    || targetType == SchemaType.ENUM && MqlSchemaUtils.areEquivalent(value, target);
        }
        if (valueType == targetType) {
            return true;
        }
        // Example: INTEGER (rank 0) fits DOUBLE (rank 3), but DOUBLE does not fit LONG (rank 1).
        // Non-numeric types of different kinds have rank -1 and fail.
        int valueRank = MqlSchemaUtils.numericRank(valueType);
        return valueRank >= 0 && valueRank <= MqlSchemaUtils.numericRank(targetType);
    }

    private static MqlSchemaException incompatible(MqlSchema valueSchema, MqlSchema targetSchema) {
        return new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchema", valueSchema, targetSchema));
    }
}
