package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayList;
import java.util.List;

import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.impl.SchemaCache;
import org.talend.maplang.mql.interpreter.monitor.ProgressMonitor;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchema.SchemaType;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaRegistry;
import org.talend.maplang.mql.interpreter.schema.SchemaContentProvider;

/**
 * Converts a native schema into an MQL schema, reading it through a content provider. Each MQL
 * schema keeps the native schema it comes from. A native schema already registered in the cache
 * gives its registered MQL schema. A record met again inside itself (a recursive schema) is
 * registered in the registry of the context and referred to by a {@link RefMqlSchema}; other
 * schemas met several times give a new MQL schema each time, so that each has its own path.
 *
 * @param <S> the native schema type
 */
public class MqlSchemaBuilder<S> {

    private final MqlInterpreterContext context;

    private final SchemaContentProvider<S> contentProvider;

    private final SchemaCache<S> schemaCache;

    // the native records being built, and their MQL records
    private final List<S> recordStack = new ArrayList<>();

    private final List<RecordMqlSchema> recordMqlStack = new ArrayList<>();

    /**
     * @param contentProvider reads the native schemas of the cache type
     */
    @SuppressWarnings("unchecked")
    public MqlSchemaBuilder(MqlInterpreterContext context, SchemaContentProvider<?> contentProvider,
            SchemaCache<S> schemaCache) {
        this.context = context;
        // Unchecked cast: the provider must read native schemas of type S, or a ClassCastException
        // comes later, when a schema is read.
        this.contentProvider = (SchemaContentProvider<S>) contentProvider;
        this.schemaCache = schemaCache;
    }

    public MqlSchema buildMqlSchema(S schema) {
        // A cached MQL schema is given as it is. Nothing is built, and no path or native schema is
        // set on it again.
        MqlSchema cachedMqlSchema = schemaCache != null ? schemaCache.getMqlSchema(schema) : null;
        if (cachedMqlSchema != null) {
            return cachedMqlSchema;
        }
        // The build starts with empty record stacks, so only records met inside this build count
        // as being built.
        recordStack.clear();
        recordMqlStack.clear();
        return build(schema);
    }

    /**
     * @return the MQL schema, or null when the monitor is canceled
     */
    public MqlSchema buildMqlSchema(S schema, ProgressMonitor monitor) {
        try {
            // Done is called in every case: when canceled, after a build, and when the build
            // throws.
            return monitor.isCanceled() ? null : buildMqlSchema(schema);
        } finally {
            monitor.done();
        }
    }

    private MqlSchema build(S schema) {
        SchemaType schemaType = contentProvider.getSchemaType(schema);
        AbstractMqlSchema mqlSchema;
        switch (schemaType) {
        case RECORD:
            // Only the records still being built (the ancestors of this schema) give a reference.
            // A record met again beside itself, as a sibling field, is built again.
            for (int i = 0; i < recordStack.size(); i++) {
                if (isSameRecord(recordStack.get(i), schema)) {
                    // The stacks keep the same length, so index i of the native stack matches
                    // index i of the MQL stack.
                    return referTo(recordMqlStack.get(i));
                }
            }
            mqlSchema = buildRecord(schema);
            break;
        case ARRAY:
            mqlSchema = buildArray(schema);
            break;
        case CHOICE:
            ChoiceMqlSchema choice = new ChoiceMqlSchema();
            for (S altSchema : contentProvider.getAlternatives(schema)) {
                choice.addSchema(build(altSchema));
            }
            mqlSchema = choice;
            break;
        case ENUM:
            EnumMqlSchema enumSchema = new EnumMqlSchema(new PrimitiveMqlSchema(contentProvider.getSymbolType(schema)));
            contentProvider.getSymbols(schema).forEach(enumSchema::addSymbol);
            enumSchema.setName(contentProvider.getName(schema));
            mqlSchema = enumSchema;
            break;
        case UNKNOWN:
            mqlSchema = new UnknownMqlSchema();
            break;
        default:
            PrimitiveMqlSchema primitive = new PrimitiveMqlSchema(schemaType);
            // The scale is asked only for decimals. A null scale leaves the scale of the schema
            // undefined.
            Integer scale = schemaType == SchemaType.DECIMAL ? contentProvider.getScale(schema) : null;
            if (scale != null) {
                primitive.setScale(scale);
            }
            mqlSchema = primitive;
            break;
        }
        // Reached only for built schemas; a reference given back early by the loop above gets no
        // native schema.
        mqlSchema.setSchema(schema);
        return mqlSchema;
    }

    /**
     * A record met inside itself is the same native schema, or one of the same name (a reference to
     * the record by its name).
     */
    private boolean isSameRecord(S record, S schema) {
        if (record == schema) {
            return true;
        }
        String name = contentProvider.getName(record);
        // Both names must be set and equal, and the schemas must also be equal; a name alone is
        // not enough.
        return name != null && name.equals(contentProvider.getName(schema)) && record.equals(schema);
    }

    private RecordMqlSchema buildRecord(S schema) {
        RecordMqlSchema record = new RecordMqlSchema(contentProvider.getName(schema));
        // The record is pushed before its fields are built, so a field leading back to it finds it
        // on the stack.
        recordStack.add(schema);
        recordMqlStack.add(record);
        try {
            for (int i = 0; i < contentProvider.getNbrOfFields(schema); i++) {
                record.addField(contentProvider.getFieldName(schema, i), contentProvider.getFieldOriginalName(schema, i),
                        build(contentProvider.getFieldSchema(schema, i)), contentProvider.isOptionalField(schema, i));
            }
        } finally {
            // The record is popped even when a field fails, so a later build does not see it as
            // being built.
            recordStack.remove(recordStack.size() - 1);
            recordMqlStack.remove(recordMqlStack.size() - 1);
        }
        return record;
    }

    private ArrayMqlSchema buildArray(S schema) {
        ArrayMqlSchema array = new ArrayMqlSchema();
        // The item is built first. For a map it becomes the value of an entry record {key: STRING,
        // value}.
        MqlSchema itemSchema = build(contentProvider.getItemSchema(schema));
        if (contentProvider.isMap(schema)) {
            array.setItemSchema(MqlSchemaUtils.buildMapEntrySchema(itemSchema));
            array.setMapEntries(true);
        } else {
            array.setItemSchema(itemSchema);
        }
        return array;
    }

    /**
     * Registers the record being built (once) and gives a reference to it.
     */
    private RefMqlSchema referTo(RecordMqlSchema record) {
        // The record is registered only once; every reference to it then shares the id that
        // register sets on it.
        if (!record.hasId()) {
            MqlSchemaRegistry registry = context.getMqlSchemaRegistry();
            registry.register(registry.reserveId(), record);
        }
        return new RefMqlSchema(context, record.getId());
    }
}
