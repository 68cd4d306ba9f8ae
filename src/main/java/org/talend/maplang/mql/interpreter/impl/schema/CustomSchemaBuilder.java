package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;
import org.talend.maplang.mql.interpreter.schema.MqlUnknownSchemaException;
import org.talend.maplang.mql.interpreter.schema.SchemaBuilder;

/**
 * Builds the native schema of an MQL schema with a schema builder. Each MQL schema of the tree keeps
 * its native schema (the shared constants excepted), and the ones that are not primitive are also
 * registered in the cache; a schema that already has one is not built again. A reference to a record being built (a recursive schema) is written with the name of
 * the record.
 *
 * @param <S> the native schema type
 */
public class CustomSchemaBuilder<S> {

    private final SchemaBuilder<S> schemaBuilder;

    private final SchemaCache<S> schemaCache;

    // the records being built
    private final List<RecordMqlSchema> recordStack = new ArrayList<>();

    /**
     * @param schemaBuilder builds native schemas of the cache type
     */
    @SuppressWarnings("unchecked")
    public CustomSchemaBuilder(MqlInterpreterContext context, SchemaBuilder<?> schemaBuilder, SchemaCache<S> schemaCache) {
        // The cast is unchecked. A builder of another native type is only found out later, where
        // its result is used as S.
        this.schemaBuilder = (SchemaBuilder<S>) schemaBuilder;
        this.schemaCache = schemaCache;
    }

    /**
     * @return the native schema
     * @throws MqlUnknownSchemaException when a part of the schema is unknown
     */
    public S buildSchema(MqlSchema mqlSchema) {
        // Each build starts with no record in progress.
        recordStack.clear();
        return build(mqlSchema);
    }

    /**
     * @return the native schema, or null when the monitor is canceled
     * @throws MqlUnknownSchemaException when a part of the schema is unknown
     */
    public S buildSchema(MqlSchema mqlSchema, ProgressMonitor monitor) {
        try {
            // If the monitor is canceled before the start, nothing is built and null is returned.
            // done is called in every case, including when the build throws.
            return monitor.isCanceled() ? null : buildSchema(mqlSchema);
        } finally {
            monitor.done();
        }
    }

    @SuppressWarnings("unchecked")
    private S build(MqlSchema schema) {
        // A reference is resolved first, so the native schema is read from and stored on the
        // referenced schema, not on the reference.
        MqlSchema mqlSchema = schema instanceof RefMqlSchema ? MqlSchemaUtils.getReferencedSchema((RefMqlSchema) schema)
                : schema;
        // One unknown part aborts the whole build.
        if (MqlSchemaUtils.isUnknown(mqlSchema)) {
            throw new MqlUnknownSchemaException();
        }
        AbstractMqlSchema abstractMqlSchema = (AbstractMqlSchema) mqlSchema;
        // A schema that already holds a native schema is reused. This way a subtree shared by
        // several parents is built once.
        if (abstractMqlSchema.hasSchema()) {
            return (S) abstractMqlSchema.getNativeSchema();
        }
        // The cache is looked up only after the schema's own native schema, and only when a cache
        // is given.
        S nativeSchema = schemaCache != null ? schemaCache.getSchema(mqlSchema) : null;
        if (nativeSchema == null) {
            nativeSchema = buildNative(mqlSchema);
            // Primitive and constant schemas are not registered. Only record, array, choice and
            // enum schemas go to the cache.
            if (schemaCache != null && !mqlSchema.getSchemaType().isPrimitive()
                    && !MqlSchemaConstants.isConstant(mqlSchema)) {
                schemaCache.register(nativeSchema, mqlSchema);
            }
        }
        // Constants are shared schemas. Storing on them would tie this native schema to every
        // place that uses them.
        if (!MqlSchemaConstants.isConstant(mqlSchema)) {
            abstractMqlSchema.setSchema(nativeSchema);
        }
        return nativeSchema;
    }

    private S buildNative(MqlSchema mqlSchema) {
        switch (mqlSchema.getSchemaType()) {
        case RECORD:
            return buildRecord((RecordMqlSchema) mqlSchema);
        case ARRAY:
            ArrayMqlSchema arraySchema = (ArrayMqlSchema) mqlSchema;
            if (arraySchema.isMapEntries()) {
                SchemaBuilder.MapSchemaBuilder<S> mapBuilder = schemaBuilder.map();
                MqlSchema valueSchema = MqlSchemaUtils.getValueSchema(arraySchema);
                // If the value schema is a record in progress, it is referred to by name. Building
                // it would recurse without end.
                String valueName = getNameInProgress(valueSchema);
                return (valueName != null ? mapBuilder.values(valueName) : mapBuilder.values(build(valueSchema))).build();
            }
            SchemaBuilder.ArraySchemaBuilder<S> arrayBuilder = schemaBuilder.array();
            MqlSchema itemSchema = arraySchema.getItemSchema();
            String itemName = getNameInProgress(itemSchema);
            // Array items follow the same rule as map values: a record in progress is named,
            // anything else is built.
            return (itemName != null ? arrayBuilder.items(itemName) : arrayBuilder.items(build(itemSchema))).build();
        case CHOICE:
            SchemaBuilder.ChoiceSchemaBuilder<S> choiceBuilder = schemaBuilder.choice();
            addAlternatives(choiceBuilder, (ChoiceMqlSchema) mqlSchema);
            return choiceBuilder.build();
        case ENUM:
            EnumMqlSchema enumSchema = (EnumMqlSchema) mqlSchema;
            SchemaBuilder.EnumSchemaBuilder<S> enumBuilder = schemaBuilder.enumeration(enumSchema.getName());
            // The symbol type is set only when the symbol schema is primitive. Otherwise the
            // builder's default is left.
            if (enumSchema.getSymbolSchema() instanceof PrimitiveMqlSchema) {
                enumBuilder.symbolType(schemaBuilder.primitive((PrimitiveMqlSchema) enumSchema.getSymbolSchema()));
            }
            enumSchema.getSymbols().forEach(enumBuilder::symbol);
            return enumBuilder.build();
        default:
            // Every type not listed above is taken as primitive. Any other schema class makes this
            // cast fail.
            return schemaBuilder.primitive((PrimitiveMqlSchema) mqlSchema);
        }
    }

    private S buildRecord(RecordMqlSchema recordSchema) {
        SchemaBuilder.RecordSchemaBuilder<S> recordBuilder = schemaBuilder.record(recordSchema.getName());
        // The record is pushed before its fields are built, so a field that refers back to it is
        // found in progress.
        recordStack.add(recordSchema);
        try {
            List<MqlSchemaField> fields = recordSchema.getFields();
            for (int i = 0; i < fields.size(); i++) {
                MqlSchemaField field = fields.get(i);
                String recordName = getNameInProgress(field.getSchema());
                if (recordName != null) {
                    // The field's index in the record is passed as its position.
                    recordBuilder.field(i, field.getName(), field.getOriginalName(), recordName, field.isOptional());
                } else {
                    recordBuilder.field(i, field.getName(), field.getOriginalName(), build(field.getSchema()),
                            field.isOptional());
                }
            }
        } finally {
            // The record is removed even when a field throws, so the stack stays right for the
            // caller.
            recordStack.remove(recordStack.size() - 1);
        }
        return recordBuilder.build();
    }

    /**
     * Choices are flattened: the alternatives of an alternative that is a choice are added.
     */
    private void addAlternatives(SchemaBuilder.ChoiceSchemaBuilder<S> choiceBuilder, ChoiceMqlSchema choiceSchema) {
        for (MqlSchema altSchema : choiceSchema.getChoiceTypes()) {
            // Unref finds a choice that stands behind a reference. Nested choices are flattened,
            // so CHOICE<A|CHOICE<B|C>> gives A, B and C.
            MqlSchema schema = MqlSchemaUtils.unref(altSchema);
            if (schema instanceof ChoiceMqlSchema) {
                addAlternatives(choiceBuilder, (ChoiceMqlSchema) schema);
            } else {
                // The unresolved alternative is passed, and getNameInProgress resolves it itself.
                String recordName = getNameInProgress(altSchema);
                if (recordName != null) {
                    choiceBuilder.addType(recordName);
                } else {
                    choiceBuilder.addType(build(altSchema));
                }
            }
        }
    }

    /**
     * @return the name of the record a schema stands for when that record is being built (so it
     *         cannot be built again), else null
     * @throws MqlUnknownSchemaException when such a record has no name to be referred to
     */
    private String getNameInProgress(MqlSchema schema) {
        MqlSchema mqlSchema = MqlSchemaUtils.unref(schema);
        for (RecordMqlSchema record : recordStack) {
            // The test is identity, not equals. Only the very record object being built counts,
            // and an equal copy of it would be built again.
            if (record == mqlSchema) {
                // A recursive record with no name cannot be referred to, so the schema is treated
                // as unknown.
                if (!record.hasName()) {
                    throw new MqlUnknownSchemaException();
                }
                return record.getName();
            }
        }
        return null;
    }
}
