package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * Merges two schemas into one that covers the values of both: numbers are widened, records get the
 * fields of both (a field missing on one side becomes optional), arrays get merged items, and other
 * differences give a choice. The given schemas are not changed.
 */
public class MqlSchemaMergeStrategy {

    /**
     * @param context the context of the schemas (references carry their own context, so merging
     *            does not need it)
     */
    public MqlSchemaMergeStrategy(MqlInterpreterContext context) {
        // nothing to keep
    }

    /**
     * @param choiceAllowed true to give a choice for schemas that cannot be merged, false to fail
     * @return the merged schema, unknown when one of the schemas is unknown
     * @throws MqlSchemaException when the schemas cannot be merged and no choice is allowed
     */
    public MqlSchema merge(MqlSchema schema1, MqlSchema schema2, boolean choiceAllowed) {
        return merge(schema1, schema2, choiceAllowed, new IdentityHashMap<>());
    }

    /**
     * Merges a schema into the alternatives of a choice and gives the result to the builder.
     */
    public void mergeInChoice(ChoiceMqlSchema choiceSchema, MqlSchema mqlSchema, InternalMqlSchemaBuilder builder) {
        // choiceAllowed is true here, so schemas of different kinds become alternatives instead of
        // failing.
        builder.visitSchema(merge(choiceSchema, mqlSchema, true));
    }

    private MqlSchema merge(MqlSchema schema1, MqlSchema schema2, boolean choiceAllowed,
            Map<MqlSchema, Set<MqlSchema>> visited) {
        // Null counts as no schema: the other schema is given as it is.
        if (schema1 == null) {
            return schema2;
        }
        if (schema2 == null || schema1 == schema2) {
            return schema1;
        }
        // Unknown wins over everything, and a new unknown schema is given.
        if (schema1.isUnknown() || schema2.isUnknown()) {
            return MqlSchemaConstants.getUnknownSchema();
        }
        // References are handled before choices, so a choice behind a reference is merged as a
        // choice.
        if (schema1 instanceof RefMqlSchema || schema2 instanceof RefMqlSchema) {
            return mergeReferences(schema1, schema2, choiceAllowed, visited);
        }
        if (schema1 instanceof ChoiceMqlSchema || schema2 instanceof ChoiceMqlSchema) {
            ChoiceMqlSchema choice = new ChoiceMqlSchema();
            addAlternatives(choice, schema1, choiceAllowed, visited);
            addAlternatives(choice, schema2, choiceAllowed, visited);
            // A single alternative left, as when both sides are of the same kind, is given without
            // a choice around it.
            return choice.getNbrOfAlternatives() == 1 ? choice.getAlternative(0).getSchema() : choice;
        }
        SchemaType type1 = schema1.getSchemaType();
        SchemaType type2 = schema2.getSchemaType();
        if (type1 == SchemaType.RECORD && type2 == SchemaType.RECORD) {
            return mergeRecords((RecordMqlSchema) schema1, (RecordMqlSchema) schema2, choiceAllowed, visited);
        }
        if (type1 == SchemaType.ARRAY && type2 == SchemaType.ARRAY
                && ((ArrayMqlSchema) schema1).isMapEntries() == ((ArrayMqlSchema) schema2).isMapEntries()) {
            ArrayMqlSchema array = new ArrayMqlSchema();
            // The map flag is the same on both sides, so the flag of the first is kept.
            array.setItemSchema(merge(schema1.getItemSchema(), schema2.getItemSchema(), choiceAllowed, visited));
            array.setMapEntries(((ArrayMqlSchema) schema1).isMapEntries());
            return array;
        }
        if (type1.isPrimitive() && type2.isPrimitive()) {
            // Null is given for primitives that cannot be merged, such as STRING and INTEGER; they
            // go on to the checks below.
            MqlSchema primitive = mergePrimitives((PrimitiveMqlSchema) schema1, (PrimitiveMqlSchema) schema2);
            if (primitive != null) {
                return primitive;
            }
        }
        // For example, two equivalent enums give the first one.
        if (MqlSchemaUtils.areEquivalent(schema1, schema2)) {
            return schema1;
        }
        return choice(schema1, schema2, choiceAllowed);
    }

    private MqlSchema mergeReferences(MqlSchema schema1, MqlSchema schema2, boolean choiceAllowed,
            Map<MqlSchema, Set<MqlSchema>> visited) {
        // The same id stands for the same registered schema, so no merge is needed.
        if (schema1 instanceof RefMqlSchema && schema2 instanceof RefMqlSchema && ((RefMqlSchema) schema1)
                .getReferencedId().equals(((RefMqlSchema) schema2).getReferencedId())) {
            return schema1;
        }
        // a reference met again while merging what it stands for is kept as it is
        Set<MqlSchema> others = visited.computeIfAbsent(schema1, s -> Collections.newSetFromMap(new IdentityHashMap<>()));
        if (!others.add(schema2)) {
            return schema1;
        }
        try {
            return merge(MqlSchemaUtils.unref(schema1, true), MqlSchemaUtils.unref(schema2, true), choiceAllowed, visited);
        } finally {
            others.remove(schema2);
        }
    }

    /**
     * Same types give the first schema (a decimal keeps the greatest scale), numbers give the widest
     * type, others give null.
     */
    private MqlSchema mergePrimitives(PrimitiveMqlSchema schema1, PrimitiveMqlSchema schema2) {
        SchemaType type1 = schema1.getSchemaType();
        SchemaType type2 = schema2.getSchemaType();
        if (type1 == type2) {
            // Example: decimals of scale 2 and 4 give the scale-4 schema. Undefined and 3 give the
            // scale-3 one. Two undefined scales give the first.
            if (type1 == SchemaType.DECIMAL && schema2.isScaleDefined()
                    && (!schema1.isScaleDefined() || schema2.getScale() > schema1.getScale())) {
                return schema2;
            }
            return schema1;
        }
        int rank1 = MqlSchemaUtils.numericRank(type1);
        int rank2 = MqlSchemaUtils.numericRank(type2);
        if (rank1 >= 0 && rank2 >= 0) {
            // Example: INTEGER (0) and DOUBLE (3) give the DOUBLE schema. The ranks are never
            // equal here, since the types differ.
            return rank1 >= rank2 ? schema1 : schema2;
        }
        return null;
    }

    private RecordMqlSchema mergeRecords(RecordMqlSchema record1, RecordMqlSchema record2, boolean choiceAllowed,
            Map<MqlSchema, Set<MqlSchema>> visited) {
        // The name of the first record is kept when it has one.
        RecordMqlSchema record = new RecordMqlSchema(record1.hasName() ? record1.getName() : record2.getName());
        for (MqlSchemaField field1 : record1.getFields()) {
            MqlSchemaField field2 = record2.getField(field1.getName());
            if (field2 == null) {
                // A field only in the first record keeps its schema unchanged, not merged, and
                // becomes optional.
                record.addField(field1.getName(), field1.getOriginalName(), field1.getSchema(), true);
            } else {
                // The original name of the first side is kept, else that of the second.
                String originalName = field1.getOriginalName() != null ? field1.getOriginalName()
                        : field2.getOriginalName();
                record.addField(field1.getName(), originalName,
                        merge(field1.getSchema(), field2.getSchema(), choiceAllowed, visited),
                        field1.isOptional() || field2.isOptional());
            }
        }
        // Only fields the first record lacks are added here, after its fields, in the order of the
        // second record.
        for (MqlSchemaField field2 : record2.getFields()) {
            if (!record1.hasField(field2.getName())) {
                record.addField(field2.getName(), field2.getOriginalName(), field2.getSchema(), true);
            }
        }
        return record;
    }

    /**
     * Adds a schema (the alternatives of a choice) to a choice: it is merged into an alternative of
     * the same kind, else added.
     */
    private void addAlternatives(ChoiceMqlSchema choice, MqlSchema schema, boolean choiceAllowed,
            Map<MqlSchema, Set<MqlSchema>> visited) {
        if (schema instanceof ChoiceMqlSchema) {
            for (MqlSchema altSchema : ((ChoiceMqlSchema) schema).getChoiceTypes()) {
                addAlternatives(choice, altSchema, choiceAllowed, visited);
            }
            return;
        }
        for (MqlSchemaAlternative alternative : choice.getAlternatives()) {
            MqlSchema altSchema = alternative.getSchema();
            if (isSameKind(altSchema, schema)) {
                MqlSchema merged = merge(altSchema, schema, choiceAllowed, visited);
                // The merged schema takes the place of the old alternative at its index, so the
                // order of the alternatives is kept.
                choice.getAlternatives().set(choice.getAlternatives().indexOf(alternative),
                        new MqlSchemaAlternative(merged));
                return;
            }
        }
        // The first alternative is always accepted. A second one of another kind needs
        // choiceAllowed.
        if (choice.getNbrOfAlternatives() > 0 && !choiceAllowed) {
            throw incompatible(choice, schema);
        }
        choice.addSchema(schema);
    }

    private boolean isSameKind(MqlSchema schema1, MqlSchema schema2) {
        SchemaType type1 = schema1.getSchemaType();
        if (type1 != schema2.getSchemaType()) {
            return false;
        }
        if (type1 == SchemaType.ARRAY) {
            return ((ArrayMqlSchema) schema1).isMapEntries() == ((ArrayMqlSchema) schema2).isMapEntries();
        }
        // Other types are of the same kind when the types match, so records with different fields
        // are merged. Enums must be equivalent too.
        return type1 != SchemaType.ENUM || MqlSchemaUtils.areEquivalent(schema1, schema2);
    }

    private MqlSchema choice(MqlSchema schema1, MqlSchema schema2, boolean choiceAllowed) {
        if (!choiceAllowed) {
            throw incompatible(schema1, schema2);
        }
        return MqlSchemaUtils.convertToChoiceIfNeededAndAppend(schema1, schema2);
    }

    private MqlSchemaException incompatible(MqlSchema schema1, MqlSchema schema2) {
        return new MqlSchemaException(Messages.getMessage("MqlSchema.incompatibleSchema", schema2, schema1));
    }
}
