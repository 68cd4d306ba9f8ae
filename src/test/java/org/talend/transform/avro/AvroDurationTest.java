/*
 * Converts an ISO-8601 duration text to an Avro fixed duration value with AvroUtils and back,
 * checking the twelve bytes in between.
 */
package org.talend.transform.avro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HexFormat;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericFixed;
import org.junit.jupiter.api.Test;

class AvroDurationTest {

    @Test
    void isoDurationRoundTripsThroughItsBytes() {
        // Avro's duration logical type is carried by a fixed of size 12.
        Schema schema = new Schema.Parser()
                .parse("{\"type\":\"fixed\",\"name\":\"d\",\"size\":12,\"logicalType\":\"duration\"}");
        GenericFixed fixed = (GenericFixed) AvroUtils.toAvroValue(schema, "P1Y2M3DT0.5S");
        // months 14, days 3, millis 500, each a little-endian unsigned int
        assertArrayEquals(HexFormat.of().parseHex("0E00000003000000F4010000"), fixed.bytes());
        assertEquals("P1Y2M3DT0.5S", AvroUtils.fromAvroDatum(schema, fixed));
    }
}
