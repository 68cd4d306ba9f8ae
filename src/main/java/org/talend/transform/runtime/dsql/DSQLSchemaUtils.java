package org.talend.transform.runtime.dsql;

import java.util.Collections;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Avro schemas of the input and the output of a DSQL script. The input of a script is the array of
 * the input records, or, for rows, one root record whose only field holds the array of the rows.
 * The output is an array of records, or of such root records for rows.
 */
public class DSQLSchemaUtils {

    /**
     * Property holding the name a script uses for the record or field.
     */
    private static final String DSQL_NAME_PROP = "talend.dsql.name"; //$NON-NLS-1$

    private static final String ORIGINAL_NAME_PROP = "talend.original.name"; //$NON-NLS-1$

    private DSQLSchemaUtils() {
    }

    public static Schema toInputSchema(String avroRootName, String dsqlRootName, Schema recordSchema) {
        // Row input becomes one root record; any other record schema becomes a plain array of
        // records.
        return AvroSchemaUtils.isRow(recordSchema)
                ? toRootSchema(avroRootName, dsqlRootName, recordSchema)
                : wrapSchemaAsArray(recordSchema);
    }

    public static Schema toOutputSchema(String avroRootName, String dsqlRootName, Schema recordSchema) {
        // Output is always an array; for rows it is an array of root records, which is why the
        // output side flattens their rows into one list.
        return AvroSchemaUtils.isRow(recordSchema)
                ? wrapSchemaAsArray(toRootSchema(avroRootName, dsqlRootName, recordSchema))
                : wrapSchemaAsArray(recordSchema);
    }

    /**
     * @return a record named after the root whose only field, named after the row, is the array of
     *         the rows
     */
    public static Schema toRootSchema(String avroRootName, String dsqlRootName, Schema rowSchema) {
        String rowName = AvroSchemaUtils.getOriginalName(rowSchema);
        // The field keeps the Avro name of the row schema, with no doc and no default. The
        // original and escaped DSQL names travel as properties.
        Schema.Field rowsField = new Schema.Field(rowSchema.getName(), wrapSchemaAsArray(rowSchema), null, (Object) null);
        rowsField.addProp(ORIGINAL_NAME_PROP, rowName);
        rowsField.addProp(DSQL_NAME_PROP, DSQLNamingUtils.toDSQLName(rowName));
        Schema rootSchema = Schema.createRecord(avroRootName, null, null, false, Collections.singletonList(rowsField));
        // The root's DSQL name is used as given, not escaped like the row field's.
        rootSchema.addProp(DSQL_NAME_PROP, dsqlRootName);
        return rootSchema;
    }

    public static Schema wrapSchemaAsArray(Schema schema) {
        return Schema.createArray(schema);
    }
}
