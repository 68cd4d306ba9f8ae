/*
 * Writes the header line of flat output by walking an Avro schema depth first and emitting one
 * column name for each scalar leaf. A FlatLocationBuilder tracks the path to the current position,
 * and each record field, union alternative and array occurrence is pushed and popped around its
 * recursive call. _headerStarted makes sure delimiters appear only between names. Arrays expand
 * into a fixed number of indexed columns, and the line ends with a newline.
 */
package org.talend.transform.io.flat;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

public class FlatSaxWriterHeader
{
    private final FlatSaxWriter _flatSaxWriter;
    /**
     * Becomes true once the first column name is written; every later name is preceded by a
     * delimiter.
     */
    private boolean _headerStarted;

    public FlatSaxWriterHeader(FlatSaxWriter flatSaxWriter) {        
        _flatSaxWriter = flatSaxWriter;
    }

    public void writeHeader(Schema schema) {
        // Reset so that a second call on the same instance does not start its line with a
        // delimiter.
        _headerStarted = false;
        FlatLocationBuilder locationBuilder = new FlatLocationBuilder();
        locationBuilder.startRoot(schema);
        writeHeader(schema, locationBuilder);
        locationBuilder.endRoot();
        _flatSaxWriter.writeNewLine();
    }

    private void writeHeader(Schema schema, FlatLocationBuilder locationBuilder) {
        switch(schema.getType()) {
            case RECORD:
                writeRecordHeader(schema, locationBuilder);
                break;
            case ARRAY: 
                writeArrayHeader(schema, locationBuilder);
                break;
            // Maps and nulls produce no columns.
            case MAP: // Not supported
            case NULL: // Nothing to do
                return;
            case UNION: 
                writeUnionHeader(schema, locationBuilder);
                break;
            case BYTES:
            case BOOLEAN: 
            case DOUBLE: 
            case ENUM: 
            case FIXED: 
            case FLOAT: 
            case INT: 
            case LONG: 
            case STRING: 
            // Every other type becomes a single leaf column.
            default:
                writeHeaderField(schema, locationBuilder); 
        }
    }

    private void writeRecordHeader(Schema schema, FlatLocationBuilder locationBuilder) {
        // A type wrapper record adds no path segment; its unwrapped schema is written at the same
        // location.
        if (AvroSchemaUtils.isTypeWrapper(schema)) {          
            writeHeader(AvroSchemaUtils.unwrapSchema(schema), locationBuilder);
            return;
        }
        for (Schema.Field field : schema.getFields()) {
            locationBuilder.startField(schema, field);
            writeHeader(field.schema(), locationBuilder);
            locationBuilder.endField();
        }
    }

    private void writeUnionHeader(Schema schema, FlatLocationBuilder locationBuilder) {     
        // A union of null and one type writes only the non-null type's columns, without an
        // alternative step; other unions list every branch's columns in order.
        if (AvroSchemaUtils.isOptional(schema)) {
            writeHeader(AvroSchemaUtils.getMandatorySchema(schema), locationBuilder);
            return;
        }
        for (Schema altSchema : schema.getTypes()) {
            locationBuilder.startAlternative(altSchema);
            writeHeader(altSchema, locationBuilder);
            locationBuilder.endAlternative();
        }
    }

    private void writeArrayHeader(Schema schema, FlatLocationBuilder locationBuilder) {
        int maxOccurs = AvroSchemaUtils.getMaxOccurs(schema);
        // -1 marks an unbounded array; if signalError returns, the loop below runs zero times and
        // no columns are written.
        if (maxOccurs == -1) {
            _flatSaxWriter.signalError(818,
                    Messages.getMessage("FlatSaxWriter.UnboundedArrayHeader", locationBuilder));
        }
        int minOccurs = AvroSchemaUtils.getMinOccurs(schema);
        // minOccurs 0 counts as 1, so min 0 and max 1 is fixed size, while min 0 and max 3 is
        // reported as variable size.
        minOccurs = minOccurs == 0 ? 1 : minOccurs;
        if (minOccurs != maxOccurs) {
            _flatSaxWriter.signalError(818,
                    Messages.getMessage("FlatSaxWriter.VariableSizeArrayHeader", locationBuilder));
        }
        // Each occurrence temporarily renames the last path segment; a scalar element at "phone"
        // with maxOccurs 2 gives columns "phone_1" and "phone_2", and the name is restored
        // afterwards.
        for (int i = 0; i < maxOccurs; i++) {
            String name = locationBuilder.peek();
            String indexedName = name + '_' + (i+1);
            locationBuilder.set(locationBuilder.size() - 1, indexedName);
            writeHeader(schema.getElementType(), locationBuilder);
            locationBuilder.set(locationBuilder.size() - 1, name);
        }
    }

    private void writeHeaderField(Schema schema, FlatLocationBuilder locationBuilder) {
        if (_headerStarted) {
            _flatSaxWriter.writeDelimiter();
        }
        else {
            _headerStarted = true;
        }
        String fieldName = null;
        if (_flatSaxWriter.getConfig().isOutputDelimitedHeaderUsePathNames()) {
            fieldName = locationBuilder.toString();
            // Drops the root segment and joins the remaining ones with "_": a path
            // "/root/addr/city" gives index 5, then "addr/city", then "addr_city".
            int i = fieldName.indexOf("/", 1);
            if (i > -1)
                fieldName = fieldName.substring(i+1);
            fieldName = fieldName.replace("/", "_");
        }
        else {
            // Without path names only the last segment is used, so fields in different records may
            // share a column name.
            fieldName = locationBuilder.peek();
        }
        _flatSaxWriter.writeString(fieldName);
    }
}
