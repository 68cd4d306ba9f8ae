package org.talend.transform.io.csv;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * The columns of a CSV line: the fields of the row record, with the fields of nested records (such
 * as XML attributes) flattened in their place. Each column is also known by its Avro location, in
 * the form the SAX writers build ("/rows/row/name").
 */
public class CsvHeaderFields {

    private static final String SEP = "/"; //$NON-NLS-1$

    private final List<Schema.Field> _fields = new ArrayList<>();

    private final Map<String, Integer> _positions = new HashMap<>();

    /**
     * @param schema the row record when isRowSchema is true, otherwise the root schema, whose rows
     *            wrappers are walked down to the row record
     * @param isRowSchema whether schema is the row record itself
     */
    public CsvHeaderFields(Schema schema, boolean isRowSchema) {
        // The location starts with the root schema's name, for example "/rows".
        StringBuilder location = new StringBuilder(SEP).append(schema.getName());
        Schema rowSchema = schema;
        if (!isRowSchema) {
            // Each wrapper level adds the name of its first field, so the location ends at the row
            // record, as in "/rows/row".
            while (AvroSchemaUtils.isRows(rowSchema) || AvroSchemaUtils.isRowsWrapper(rowSchema)) {
                Schema.Field field = rowSchema.getFields().get(0);
                location.append(SEP).append(field.name());
                rowSchema = AvroSchemaUtils.getInnerSchema(AvroSchemaUtils.getMandatorySchema(field.schema()));
            }
        }
        addFields(rowSchema, location.toString());
    }

    private void addFields(Schema recordSchema, String location) {
        for (Schema.Field field : recordSchema.getFields()) {
            String fieldLocation = location + SEP + field.name();
            // Record fields are flattened depth-first in declaration order. Fields a, r{b, c}, d
            // give columns 0 to 3 as a, b, c, d, with b found at ".../r/b".
            Schema fieldSchema = AvroSchemaUtils.getEffectiveSchema(field.schema());
            if (AvroSchemaUtils.isRecord(fieldSchema)) {
                addFields(fieldSchema, fieldLocation);
            } else {
                // Stored before the add, so the position equals the field's index in _fields.
                _positions.put(fieldLocation, _fields.size());
                _fields.add(field);
            }
        }
    }

    public int size() {
        return _fields.size();
    }

    public Schema.Field getField(int index) {
        return _fields.get(index);
    }

    /**
     * @return the column of the given Avro location, or -1 when no column has it
     */
    public int getFieldPosition(String avroLocation) {
        Integer position = _positions.get(avroLocation);
        return position == null ? -1 : position;
    }

    /**
     * The header line: the original field names, or numbered default names (Col1, Col2...) when
     * the configuration asks for generated headers.
     */
    public List<String> getHeader(CsvConfiguration config) {
        // A null or empty default header falls back to "Col".
        String defaultHeader = config.getDefaultHeader() == null || config.getDefaultHeader().isEmpty()
                ? CsvConfiguration.DEFAULT_HEADER : config.getDefaultHeader();
        List<String> header = new ArrayList<>(_fields.size());
        for (int i = 0; i < _fields.size(); i++) {
            header.add(config.isGenerateDefaultHeader() ? defaultHeader + (i + 1) : AvroSchemaUtils.getOriginalName(_fields.get(i)));
        }
        return header;
    }
}
