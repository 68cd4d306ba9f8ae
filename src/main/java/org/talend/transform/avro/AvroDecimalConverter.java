package org.talend.transform.avro;

import java.math.BigDecimal;
import java.nio.ByteBuffer;

import org.apache.avro.Conversions;
import org.apache.avro.LogicalTypes;
import org.apache.avro.Schema;
import org.apache.avro.generic.GenericFixed;

/**
 * Converts decimal values to and from the avro "decimal" logical type (two's-complement unscaled value in bytes or
 * fixed), with the precision and scale of the schema.
 */
public class AvroDecimalConverter {

    private static final Conversions.DecimalConversion CONVERSION = new Conversions.DecimalConversion();

    private AvroDecimalConverter() {
        // static utilities
    }

    /**
     * A value with fewer decimals than the schema scale is padded; one that needs rounding or exceeds the precision
     * throws AvroTypeException.
     */
    public static GenericFixed toFixed(BigDecimal value, Schema schema) {
        return CONVERSION.toFixed(value, schema, decimalType(schema));
    }

    /**
     * Applies the same scale and precision checks as toFixed, but the byte count follows the value
     * rather than a fixed size.
     */
    public static ByteBuffer toBytes(BigDecimal value, Schema schema) {
        return CONVERSION.toBytes(value, schema, decimalType(schema));
    }

    /**
     * The scale comes from the schema, not from the bytes. A scale property that differs from the
     * writer's shifts the decimal point.
     */
    public static BigDecimal fromFixed(GenericFixed value, Schema schema) {
        return CONVERSION.fromFixed(value, schema, decimalType(schema));
    }

    public static BigDecimal fromBytes(ByteBuffer value, Schema schema) {
        return CONVERSION.fromBytes(value, schema, decimalType(schema));
    }

    /**
     * Read from the schema properties, so a schema whose logical type avro did not resolve still converts.
     */
    private static LogicalTypes.Decimal decimalType(Schema schema) {
        // A missing precision or scale property reads as 0. LogicalTypes.decimal rejects a
        // precision of 0 with IllegalArgumentException.
        return LogicalTypes.decimal(AvroSchemaUtils.getLogicalTypeDecimalPrecision(schema),
                AvroSchemaUtils.getLogicalTypeDecimalScale(schema));
    }
}
