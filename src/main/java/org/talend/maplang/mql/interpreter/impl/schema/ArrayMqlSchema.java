package org.talend.maplang.mql.interpreter.impl.schema;

import org.talend.maplang.mql.interpreter.schema.MqlSchema;

/**
 * The schema of arrays. A map is an array flagged as map entries, whose items are records
 * {key: STRING, value}.
 */
public class ArrayMqlSchema extends AbstractMqlSchema {

    private MqlSchema itemSchema;

    private boolean mapEntries;

    // the entries of a map seen as a plain array, made once per map schema
    private ArrayMqlSchema mapEntriesSchema;

    @Override
    public SchemaType getSchemaType() {
        return SchemaType.ARRAY;
    }

    @Override
    public MqlSchema getItemSchema() {
        return itemSchema;
    }

    public void setItemSchema(MqlSchema itemSchema) {
        this.itemSchema = itemSchema;
        // The entries schema holds the old item schema, so it is dropped here and made again on
        // the next request.
        this.mapEntriesSchema = null;
    }

    /**
     * @return true when the array is a map
     */
    public boolean isMapEntries() {
        return mapEntries;
    }

    public void setMapEntries(boolean mapEntries) {
        // The cached entries schema is kept, since it depends only on the item schema.
        this.mapEntries = mapEntries;
    }

    /**
     * @return the entries of this map as a plain array of the same entry records
     */
    ArrayMqlSchema getMapEntriesSchema() {
        if (mapEntriesSchema == null) {
            mapEntriesSchema = new ArrayMqlSchema();
            // The entries schema shares the item schema object but is not flagged as a map, so it
            // reads as a plain array of entry records.
            mapEntriesSchema.itemSchema = itemSchema;
        }
        return mapEntriesSchema;
    }

    @Override
    protected AbstractMqlSchema newCopy() {
        ArrayMqlSchema copy = new ArrayMqlSchema();
        copy.itemSchema = copyOf(itemSchema);
        // The cached entries schema is not copied. The copy makes its own on demand.
        copy.mapEntries = mapEntries;
        return copy;
    }

    @Override
    public String toString() {
        if (mapEntries) {
            // A map is printed by the schema of its values, not by its entry records.
            return "MAP<" + MqlSchemaUtils.getValueSchema(itemSchema) + ">";
        }
        return "ARRAY<" + (itemSchema != null ? itemSchema.toString() : "") + ">";
    }
}
