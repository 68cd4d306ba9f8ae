/*
 * Precomputes two lookups for one Avro record schema in the constructor. One maps each field's
 * original (SAX) name to its position; the other is an array of max-occurrence values indexed by
 * field position. geField resolves a SAX name to a field, and getMaxOccurs reads that field's
 * precomputed value. A field whose own max occurs is 1 but that AvroSchemaUtils reports as
 * invisible takes its value from nested record fields or from array alternatives of a choice.
 */
package org.talend.transform.io.cache;

import java.util.HashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;

public class RecordSchemaCache {
    private final Schema      _schema;
    private final int[]       _maxOccurs;
    private final Map<String, Integer> _saxNameToPos;
        
    public RecordSchemaCache(Schema schema) {
        _schema = schema;
        _maxOccurs = computeMaxOccurs(schema);
        _saxNameToPos = computeSaxNameToPos(schema);
    }

    /**
     * Returns null when no field has this SAX name; if several fields share it, the first one in
     * schema order wins.
     */
    public Schema.Field geField(String saxName) {
        Integer pos = _saxNameToPos.get(saxName);
        return (pos == null) ? null : _schema.getFields().get(pos.intValue());
    }
    
    /**
     * The field must come from this cache's schema, since only its position is used; a field from
     * another schema gives the value at its position here, or throws if that position is beyond
     * the array.
     */
    public int getMaxOccurs(Schema.Field field) {
        return _maxOccurs[field.pos()];
    }
    
    private static int[] computeMaxOccurs(Schema schema) {
        int[] maxOccurs = new int[schema.getFields().size()];

        for (Field field: schema.getFields()) {
            maxOccurs[field.pos()] = computeMaxOccurs(field);
        }

        return maxOccurs;
    }

    private static int computeMaxOccurs(Schema.Field field) {
        int maxOccurs = AvroSchemaUtils.getMaxOccurs(field);
        // Only an invisible field with a max occurs of 1 is inspected further; any other value is
        // returned as is.
        if ((maxOccurs == 1) && AvroSchemaUtils.isInvisible(field)) {
            Schema schema = AvroSchemaUtils.getEffectiveSchema(field.schema());
            // Recursively inspect schema to determine max occurs 
            if (AvroSchemaUtils.isRecord(schema)) {
                for (Field f: schema.getFields()) {
                    // The value is overwritten for each nested field, so the first nested field
                    // whose value is not 1 decides; if all are 1, the result stays 1.
                    maxOccurs = computeMaxOccurs(f);
                    if (maxOccurs != 1)
                        break; // Okay, we found the max occurrence
                }
            }
            else if (AvroSchemaUtils.isChoice(schema)) {
                for (Schema choiceValue: schema.getTypes()) {
                    choiceValue = AvroSchemaUtils.getEffectiveSchema(choiceValue);
                    // Non-array alternatives are skipped, so a choice with no array alternative
                    // leaves the value at 1.
                    if (! AvroSchemaUtils.isArray(choiceValue))
                        continue;
                    
                    maxOccurs = AvroSchemaUtils.getMaxOccurs(choiceValue);
                    if (maxOccurs != 1)
                        break; // Okay, we found the max occurrence
                }
            }
        }

        return maxOccurs;
    }
    
    private static Map<String, Integer> computeSaxNameToPos(Schema schema) {
        Map<String, Integer> saxNameToPos = new HashMap<>();

        for (Field field: schema.getFields()) {
            // Only add if absent: the first occurrence of the sax name in the schema is kept
            saxNameToPos.putIfAbsent(AvroSchemaUtils.getOriginalName(field), field.pos());
        }

        return saxNameToPos;
    }
}
