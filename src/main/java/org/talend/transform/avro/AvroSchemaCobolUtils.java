/*
 * Reads COBOL layout metadata that is stored as string properties on Avro schemas and turns it
 * into typed values, using a default when a property is absent. Level-88 conditions sit in one
 * property as name=value pairs joined by '|'. getCobolLevel88AsMap and serCobolLevel88 convert
 * between that string and an insertion-ordered map. The field size comes from the minimum length
 * and falls back to the decimal precision.
 */
package org.talend.transform.avro;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.schema.SchemaCobolConstants;

/**
 * Utils to get COBOL specific schema metadata
 *
 */
public class AvroSchemaCobolUtils {

    private static final String LEVEL88_VALUE_SEPARATOR = "=";

    private static final String LEVEL88_CONDITION_SEPARATOR = "|";

    private AvroSchemaCobolUtils() {
        // private utils constructor
    }

    public static SchemaCobolConstants.CobolDecimalType getCobolDecimalType(Schema schema) {
        // A missing property means DISPLAY; any other value must be the exact name of an enum
        // constant, or valueOf throws IllegalArgumentException.
        String prop = schema.getProp("talend.cobol.decimal.type");
        return prop == null ? SchemaCobolConstants.CobolDecimalType.DISPLAY
                : SchemaCobolConstants.CobolDecimalType.valueOf(prop);
    }

    public static boolean getCobolSigned(Schema schema) {
        String prop = schema.getProp("talend.cobol.signed");
        // Boolean.valueOf returns true only for "true" in any letter case, so a malformed value
        // reads as false, the same as a missing one.
        return prop == null ? false : Boolean.valueOf(prop);
    }

    public static SchemaCobolConstants.CobolDecimalSignLocation getCobolSeparateDecimalSignLocation(Schema schema) {
        String prop = schema.getProp("talend.cobol.sign.separate");
        // Unlike the decimal type, a missing sign location yields null rather than a default, so
        // callers must handle null.
        return prop == null ? null : SchemaCobolConstants.CobolDecimalSignLocation.valueOf(prop);
    }

    public static SchemaCobolConstants.CobolDecimalSignLocation getCobolOverpunchDecimalSignLocation(Schema schema) {
        String prop = schema.getProp("talend.cobol.sign.overpunch");
        return prop == null ? null : SchemaCobolConstants.CobolDecimalSignLocation.valueOf(prop);
    }

    public static boolean isCobolBlankWhenZero(Schema schema) {
        String prop = schema.getProp("talend.cobol.blank.when.zero");
        return prop == null ? false : Boolean.valueOf(prop);
    }

    /**
     * True for each integer-family type tested here and for decimals; any other type is not
     * treated as binary.
     */
    public static boolean isCobolBinary(Schema schema) {
        if (!(AvroSchemaUtils.isIntType(schema) || AvroSchemaUtils.isLongType(schema) || AvroSchemaUtils.isByteType(schema)
                || AvroSchemaUtils.isShortType(schema) || AvroSchemaUtils.isUByteType(schema)
                || AvroSchemaUtils.isUShortType(schema) || AvroSchemaUtils.isUIntType(schema)
                || AvroSchemaUtils.isDecimalType(schema))) {
            return false;
        }
        return true;
    }

    public static String getCobolOdoObject(Schema schema) {
        return schema.getProp("talend.cobol.odo.object");
    }

    public static Map<String, String> getCobolLevel88AsMap(Schema schema) {
        Map<String, String> map = new LinkedHashMap<>();
        String prop = schema.getProp("talend.cobol.level88");
        if (prop == null || prop.isEmpty()) {
            return map;
        }
        // The separator is escaped because split takes a regex, in which a bare | is alternation.
        // For example, A=1|B=2 gives {A=1, B=2} in that order. A later duplicate name overwrites
        // the earlier value, and each entry needs an '=' for pair[1] to exist.
        for (String kv : prop.split("\\" + LEVEL88_CONDITION_SEPARATOR)) { //$NON-NLS-1$
            String[] pair = kv.split(LEVEL88_VALUE_SEPARATOR);
            map.put(pair[0], pair[1]);
        }
        return map;
    }

    public static String getCobolLevel88AsString(Schema schema) {
        return schema.getProp("talend.cobol.level88");
    }

    public static boolean hasCobolLevel88(Schema schema) {
        // Only presence is tested: an empty property still counts, even though
        // getCobolLevel88AsMap returns an empty map for it.
        if (schema.getProp("talend.cobol.level88") != null) {
            return true;
        }
        return false;
    }

    /**
     * Used to build the string from the Cobol level 88 column.<br>
     * Build a string using:<br>
     * <code>
     * fieldName1=value11|fieldName2=value21|fieldName3=value31
     * </code>
     * 
     * @param map map between fieldnames and value
     * @return the serialized level 88 conditions
     */
    public static String serCobolLevel88(Map<String, String> map) {
        // The separator goes before every entry except the first, so {A=1, B=2} yields A=1|B=2,
        // which getCobolLevel88AsMap reads back; an empty map yields an empty string.
        StringBuilder sb = new StringBuilder();
        map.forEach((k, v) -> {
            if (sb.length() > 0) {
                sb.append(LEVEL88_CONDITION_SEPARATOR);
            }
            sb.append(k).append(LEVEL88_VALUE_SEPARATOR).append(v);
        });
        return sb.toString();
    }

    public static int getCobolSize(Schema schema) {
        // A result of -1 from getMinLength means no length is set, and the decimal precision is
        // used instead.
        int size = AvroSchemaUtils.getMinLength(schema);
        if (size == -1) {
            size = AvroSchemaUtils.getDecimalPrecision(schema);
        }
        return size;
    }
}
