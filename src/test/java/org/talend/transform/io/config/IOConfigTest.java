/*
 * Reads an input IO configuration from JSON, writes it to a file and reads it again, checking that
 * nothing is lost or reordered. The read-back configuration must still give its direction, its
 * element keys, its top element with URL and CSV settings, and its root name.
 */
package org.talend.transform.io.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOConfigTest {

    // inprops.json as the design tool writes it (a HashMap would list these two keys the other way)
    private static final String INPROPS = "{\"direction\":\"INPUT\",\"elementIOConfigs\":{"
            + "\"in$\":{\"factoryClass\":\"org.talend.transform.io.csv.CsvSaxReaderFactory\","
            + "\"repConfig\":{\"org.talend.transform.io.config.CsvRepConfig\":{\"name\":\"Csv\",\"skipHeaderReading\":true}},"
            + "\"schemaAsString\":\"{\\\"type\\\":\\\"record\\\",\\\"name\\\":\\\"row\\\",\\\"fields\\\":"
            + "[{\\\"name\\\":\\\"name\\\",\\\"type\\\":\\\"string\\\"}]}\","
            + "\"url\":\"file:in.csv\",\"recordElementPath\":\"rows/row\"},"
            + "\"in$/rows/row/note\":{\"factoryClass\":\"org.talend.transform.io.xml.XmlSaxReaderFactory\","
            + "\"schemaAsString\":\"\\\"string\\\"\"}}}";

    @Test
    void configWrittenToJsonAndReadBackEqualsTheOriginal(@TempDir File dir) throws Exception {
        // The JSON is parsed from memory, then written into the temporary directory, which JUnit
        // removes after the test.
        IOConfig original = IOConfig.deserialize(new ByteArrayInputStream(INPROPS.getBytes(StandardCharsets.UTF_8)));
        File file = new File(dir, "inprops.json");
        original.serialize(file);
        IOConfig readBack = IOConfig.deserialize(new FileInputStream(file));

        // similar compares JSON content without regard to key order, so on its own it would not
        // catch a reordering.
        assertTrue(original.getJSONObject().similar(readBack.getJSONObject()));
        // same text, so the order of the element configs is kept as well
        assertEquals(original.toString(), readBack.toString());
        assertEquals(Direction.INPUT, readBack.getDirection());
        // The keys must come back in the order they have in the JSON text.
        assertEquals(List.of("in$", "in$/rows/row/note"), List.copyOf(readBack.getElementIOConfigs().keySet()));
        // The top element is in$, the entry carrying the URL file:in.csv and the CSV settings.
        ElementIOConfig top = readBack.getTopElementIOConfig().getValue();
        assertEquals("file:in.csv", top.getUrl());
        assertTrue(((CsvRepConfig) top.getRepConfig()).getSkipHeaderReading());
        // rows matches the first step of the top element's recordElementPath rows/row, not the
        // schema's record name row.
        assertEquals("rows", readBack.getRootName());
    }
}
