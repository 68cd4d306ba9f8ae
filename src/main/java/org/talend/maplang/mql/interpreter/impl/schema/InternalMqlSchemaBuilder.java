package org.talend.maplang.mql.interpreter.impl.schema;

import java.util.ArrayDeque;
import java.util.Deque;

import org.talend.maplang.mql.interpreter.Messages;
import org.talend.maplang.mql.interpreter.MqlInterpreterContext;
import org.talend.maplang.mql.interpreter.MqlSchemaException;
import org.talend.maplang.mql.interpreter.schema.MqlSchema;
import org.talend.maplang.mql.interpreter.schema.MqlSchemaField;

/**
 * Builds a schema step by step while the functions of a script are visited: records, their fields
 * and arrays are entered and exited, and a finished schema is put where the builder stands (the
 * field, the items of the array, or the root).
 */
public class InternalMqlSchemaBuilder {

    private final MqlSchemaMergeStrategy mergeStrategy;

    // the records, fields and arrays being built: a field is an InternalMqlSchema of its record
    private final Deque<InternalMqlSchema> stack = new ArrayDeque<>();

    private MqlSchema rootMqlSchema;

    public InternalMqlSchemaBuilder(MqlInterpreterContext context) {
        // The merge strategy is made once and serves every schema placed by this builder.
        this.mergeStrategy = new MqlSchemaMergeStrategy(context);
    }

    /**
     * @param name the record name or null
     */
    public void enterRecord(String name) {
        // The record is not placed anywhere until exitRecord.
        stack.push(new InternalMqlSchema(new RecordMqlSchema(name)));
    }

    /**
     * @return the record, put where the builder stands
     */
    public RecordMqlSchema exitRecord() {
        InternalMqlSchema current = pop();
        // The top must be the record itself. Exiting a record while one of its fields is open, or
        // while an array is open, is an error.
        if (current.getField() != null || !(current.getSchema() instanceof RecordMqlSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.RECORD));
        }
        RecordMqlSchema record = (RecordMqlSchema) current.getSchema();
        place(record);
        return record;
    }

    /**
     * Enters a field of the record being built.
     */
    public void enterField(String name, String originalName, boolean optional) {
        InternalMqlSchema current = stack.peek();
        // A field can only be entered directly in a record, not inside another field or an array.
        if (current == null || current.getField() != null || !(current.getSchema() instanceof RecordMqlSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.RECORD));
        }
        // The field step shares the record object. The field has no schema until one is placed in
        // it.
        stack.push(new InternalMqlSchema(current.getSchema(), new MqlSchemaField(name, originalName, null, optional)));
    }

    /**
     * Adds the field to its record; a field that got no schema has the unknown schema.
     */
    public void exitField() {
        InternalMqlSchema current = pop();
        MqlSchemaField field = current.getField();
        if (field == null) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidSchema"));
        }
        // A field in which nothing was placed gets the unknown schema, never null.
        if (field.getSchema() == null) {
            field.setSchema(MqlSchemaConstants.getUnknownSchema());
        }
        ((RecordMqlSchema) current.getSchema()).addField(field);
    }

    public void enterArray() {
        // The item schema stays null until the first schema is placed in the array.
        stack.push(new InternalMqlSchema(new ArrayMqlSchema()));
    }

    /**
     * @return the array, put where the builder stands
     */
    public MqlSchema exitArray() {
        InternalMqlSchema current = pop();
        if (current.getField() != null || !(current.getSchema() instanceof ArrayMqlSchema)) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.notOfType", MqlSchema.SchemaType.ARRAY));
        }
        MqlSchema array = current.getSchema();
        place(array);
        return array;
    }

    /**
     * Puts a finished schema where the builder stands.
     *
     * @return the schema
     */
    public MqlSchema visitSchema(MqlSchema mqlSchema) {
        place(mqlSchema);
        return mqlSchema;
    }

    /**
     * @return the schema put at the root, or null
     */
    public MqlSchema getRootMqlSchema() {
        return rootMqlSchema;
    }

    private InternalMqlSchema pop() {
        // More exits than enters give a schema exception rather than a NoSuchElementException.
        if (stack.isEmpty()) {
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidSchema"));
        }
        return stack.pop();
    }

    /**
     * A schema put twice at the same place (e.g. the items of an array) is merged with the first
     * one.
     */
    private void place(MqlSchema mqlSchema) {
        InternalMqlSchema current = stack.peek();
        // With an empty stack, the schema becomes the root. A second root replaces the first, with
        // no merge.
        if (current == null) {
            rootMqlSchema = mqlSchema;
        } else if (current.getField() != null) {
            MqlSchemaField field = current.getField();
            // The first schema placed in a field is merged with its null schema.
            field.setSchema(mergeStrategy.merge(field.getSchema(), mqlSchema, true));
        } else if (current.getSchema() instanceof ArrayMqlSchema) {
            ArrayMqlSchema array = (ArrayMqlSchema) current.getSchema();
            // The first schema placed in an array is merged with a null item schema. setItemSchema
            // also drops the cached entries schema.
            array.setItemSchema(mergeStrategy.merge(array.getItemSchema(), mqlSchema, true));
        } else {
            // a schema cannot stand in a record outside of a field
            throw new MqlSchemaException(Messages.getMessage("MqlSchema.invalidSchema"));
        }
    }
}
