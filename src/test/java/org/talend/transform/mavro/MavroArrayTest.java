package org.talend.transform.mavro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.avro.SchemaBuilder;
import org.junit.jupiter.api.Test;

class MavroArrayTest {

    @Test
    void elementPathsFollowTheirItems() {
        MavroArray<String> array = new MavroArray<>(SchemaBuilder.array().items().stringType());
        array.add("a");
        array.add("b", "out.tags.#2");
        array.add(0, "z");
        array.remove("a");

        assertEquals("[z, b]", array.toString());
        assertNull(array.getItemElementPath(0));
        assertEquals("out.tags.#2", array.getItemElementPath(1));
    }
}
