/*
 * Tests that XML read by the XML SAX reader and piped into the flat writer comes out as the
 * expected flat text for delimited, positional, zero-terminated and date layouts. Each test gives
 * `write` a JSON schema, a flat output config and an XML document. `write` builds a two-element
 * SaxPipe from them, a reader followed by a writer. Both elements are found by factory class name
 * and share the same schema.
 */
package org.talend.transform.io.flat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.talend.transform.io.SaxPipe.element;
import static org.talend.transform.io.SaxPipe.run;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.talend.transform.io.config.FlatRepConfig;
import org.talend.transform.io.config.XmlRepConfig;

/**
 * XML events of two persons written by the flat writer found through the factory named in the output config.
 */
class FlatSaxWriterTest {

    /**
     * The person record is a repeating row that ends with the escaped "\n" terminator, and id ends
     * with ",". The name field has no terminator of its own, so the row terminator closes it.
     */
    private static final String DELIMITED = "{\"type\":\"record\",\"name\":\"people\",\"fields\":[{\"name\":\"person\","
            + "\"type\":{\"type\":\"array\",\"talend.max.occurs\":\"-1\",\"items\":{\"type\":\"record\",\"name\":\"person\","
            + "\"talend.row.element\":\"true\",\"talend.flat.terminator\":\"\\\\n\",\"fields\":["
            + "{\"name\":\"id\",\"type\":{\"type\":\"string\",\"talend.flat.terminator\":\",\"}},"
            + "{\"name\":\"name\",\"type\":\"string\"}]}}}]}";

    /**
     * Equal min and max lengths fix the widths of id at 5 and name at 4. The %s appends extra
     * fields such as BORN, or is "" for none.
     */
    private static final String POSITIONAL = "{\"type\":\"record\",\"name\":\"people\",\"fields\":[{\"name\":\"person\","
            + "\"type\":{\"type\":\"array\",\"talend.max.occurs\":\"-1\",\"items\":{\"type\":\"record\",\"name\":\"person\","
            + "\"fields\":[{\"name\":\"id\",\"type\":{\"type\":\"string\",\"talend.min.len\":\"5\",\"talend.max.len\":\"5\"}},"
            + "{\"name\":\"name\",\"type\":{\"type\":\"string\",\"talend.min.len\":\"4\",\"talend.max.len\":\"4\"}}%s]}}}]}";

    /**
     * DDMMCCYY gives 8 characters: day, month, century, year.
     */
    private static final String BORN = ",{\"name\":\"born\",\"type\":{\"type\":\"string\",\"talend.data.type\":\"date\","
            + "\"talend.data.format\":\"DDMMCCYY\"}}";

    /**
     * Each %s inserts extra child elements into one person.
     */
    private static final String PEOPLE = "<people><person><id>1</id><name>Ann</name>%s</person>"
            + "<person><id>2</id><name>Bob</name>%s</person></people>";

    /**
     * Reader and writer get the same schema, and the flat config JSON is parsed into a
     * FlatRepConfig.
     */
    private static String write(String schema, String flatRepConfig, String xml) throws Exception {
        return run(xml, element(schema, "org.talend.transform.io.xml.XmlSaxReaderFactory", new XmlRepConfig()),
                element(schema, "org.talend.transform.io.flat.FlatSaxWriterFactory", new FlatRepConfig(new JSONObject(flatRepConfig))));
    }

    @Test
    void delimitedWithHeader() throws Exception {
        String flat = write(DELIMITED, "{\"name\":\"Flat\",\"outputAsDelimited\":true,\"outputDelimitedHeader\":true,"
                + "\"newLineType\":\"WINDOWS\"}", String.format(PEOPLE, "", ""));

        // the row terminator \n of the schema is written as the configured line end
        assertEquals("id,name\r\n1,Ann\r\n2,Bob\r\n", flat);
    }

    @Test
    void positionalPadsEachField() throws Exception {
        String flat = write(String.format(POSITIONAL, ""), "{\"name\":\"Flat\",\"positional\":true}",
                String.format(PEOPLE, "", ""));

        // "1" is padded to 5 and "Ann" to 4. The positional schema has no row terminator, so the
        // two rows run together.
        assertEquals("1    Ann 2    Bob ", flat);
    }

    @Test
    void zeroTerminatedTextEndsWithAZero() throws Exception {
        // Only name has min.len 4, so this replace marks name alone as zero-terminated.
        String schema = String.format(POSITIONAL, "").replace("\"talend.min.len\":\"4\"",
                "\"talend.data.format\":\"ZERO_TERMINATED\",\"talend.min.len\":\"4\"");
        String flat = write(schema, "{\"name\":\"Flat\",\"positional\":true,\"binaryPhysicalEncoding\":true}",
                "<people><person><id>12345</id><name>Ann</name></person></people>");

        // The 5-digit id fills its width exactly. Name is Ann followed by a NUL, which is 4
        // characters, the field width.
        assertEquals("12345Ann\0", flat);
    }

    @Test
    void dateWrittenInSchemaPattern() throws Exception {
        String flat = write(String.format(POSITIONAL, BORN), "{\"name\":\"Flat\",\"positional\":true}",
                String.format(PEOPLE, "<born>1990-02-28</born>", "<born>2001-12-01</born>"));

        // 1990-02-28 becomes 28021990 and 2001-12-01 becomes 01122001.
        assertEquals("1    Ann 280219902    Bob 01122001", flat);
    }
}
