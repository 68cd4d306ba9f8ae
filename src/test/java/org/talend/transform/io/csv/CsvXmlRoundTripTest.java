/*
 * Pushes CSV and XML text through SaxPipe.run, reading with one factory and writing with another,
 * and checks the written text or bytes. The element helpers build an ElementIOConfig from a
 * factory class name, a representation config and the shared SCHEMA, so reader and writer agree on
 * the record structure. The cases cover line breaks, charset, trimming, the XML form of CSV data,
 * maps with and without entry, key and value wrappers, and the line reported for an unclosed
 * quote.
 */
package org.talend.transform.io.csv;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.transform.io.SaxPipe.run;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.SaxPipe;
import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.config.CsvRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.NewLineType;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.config.XmlRepConfig;

/**
 * CSV and XML read and written through the factories named in the IO configurations, as the
 * runtime joins them.
 */
class CsvXmlRoundTripTest {

    /**
     * A rows record holding an array row of records with two string fields, name and age; age is a
     * string, so numbers pass through as text.
     */
    private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"rows\",\"fields\":[{\"name\":\"row\",\"type\":"
            + "{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"row\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"string\"}]}}}]}";

    /**
     * A header and two records; the second is quoted because its name holds a comma.
     */
    private static final String CSV = "name,age\nBob,42\n\"Ann, Jr\",7\n";

    private static ElementIOConfig csvIn(CsvRepConfig repConfig) {
        // skipHeaderReading is set on the config passed in, so the header line is not taken as a
        // record.
        return element("org.talend.transform.io.csv.CsvSaxReaderFactory", repConfig.setSkipHeaderReading(true));
    }

    private static ElementIOConfig csvOut(CsvRepConfig repConfig) {
        return element("org.talend.transform.io.csv.CsvSaxWriterFactory", repConfig);
    }

    private static ElementIOConfig element(String factoryClass, RepConfigBase<?> repConfig) {
        return SaxPipe.element(SCHEMA, factoryClass, repConfig);
    }

    @Test
    void csvWrittenAsCsvWithDefaultConfigKeepsTextAndLineBreaks() throws Exception {
        String csv = run(CSV, csvIn(new CsvRepConfig()), csvOut(new CsvRepConfig()));

        // With the default config the writer ends lines with the platform separator and keeps the
        // quotes around Ann, Jr.
        assertEquals(CSV.replace("\n", System.lineSeparator()), csv);
    }

    @Test
    void csvWrittenInConfiguredCharset() throws Exception {
        byte[] latin1 = "name,age\nZo\u00eb,9\n".getBytes(StandardCharsets.ISO_8859_1);
        CsvRepConfig in = new CsvRepConfig().setEncoding("ISO-8859-1");
        // The Java literal "\\n" holds the two characters backslash and n. With the SPECIFIED type
        // the writer must emit a single line feed for them, since the output has to equal the
        // input bytes.
        CsvRepConfig out = new CsvRepConfig().setEncoding("ISO-8859-1").setNewLine("\\n");
        out.setNewLineType(NewLineType.SPECIFIED);

        // Reading and writing in ISO-8859-1 keeps ë as its single byte.
        assertArrayEquals(latin1, run(latin1, csvIn(in), csvOut(out), null));
    }

    @Test
    void csvWrittenAsXmlAndReadBackAsCsv() throws Exception {
        String xml = run(CSV, csvIn(new CsvRepConfig()),
                element("org.talend.transform.io.xml.XmlSaxWriterFactory", new XmlRepConfig()));

        // Schema names become elements in the CSV namespace, with the record name rows as the root
        // element.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CSV:rows xmlns:CSV=\"urn:valtano:rep:csv\">"
                + "<CSV:row><CSV:name>Bob</CSV:name><CSV:age>42</CSV:age></CSV:row>"
                + "<CSV:row><CSV:name>Ann, Jr</CSV:name><CSV:age>7</CSV:age></CSV:row></CSV:rows>", xml);

        String csv = run(xml, element("org.talend.transform.io.xml.XmlSaxReaderFactory", new XmlRepConfig()),
                csvOut(new CsvRepConfig().setNewLineType(NewLineType.UNIX)));

        // The UNIX newline type gives \n line ends, so reading the XML back restores the exact CSV
        // text, quotes included.
        assertEquals(CSV, csv);
    }

    @Test
    void trimOnInputConfigTrimsValues() throws Exception {
        String csv = run("name,age\n Bob ,42\n", csvIn(new CsvRepConfig().setTrim(true)),
                csvOut(new CsvRepConfig().setNewLineType(NewLineType.UNIX)));

        // Only the input config trims; the spaces around Bob are removed before writing.
        assertEquals("name,age\nBob,42\n", csv);
    }

    @Test
    void xmlMapsWrittenAndReadWithoutEntryKeyValueElements() throws Exception {
        String mapSchema = "{\"type\":\"record\",\"name\":\"r\",\"fields\":[{\"name\":\"m\",\"type\":"
                + "{\"type\":\"map\",\"values\":\"string\"}}]}";
        String written = run("<r><m>\n <entry>\n  <key>k1</key>\n  <value>v1</value>\n </entry>\n</m></r>",
                SaxPipe.element(mapSchema, "org.talend.transform.io.xml.XmlSaxReaderFactory", new XmlRepConfig()),
                SaxPipe.element(mapSchema, "org.talend.transform.io.xml.XmlSaxWriterFactory",
                        new XmlRepConfig().setOutputOmitMapEntryKeyValue(true)));

        // endsWith skips the XML declaration. With output omission, each key becomes the element
        // name around its value.
        assertTrue(written.endsWith("<r><m><k1>v1</k1></m></r>"), written);

        String nestedSchema = "{\"type\":\"record\",\"name\":\"r\",\"fields\":["
                + "{\"name\":\"a\",\"type\":{\"type\":\"map\",\"values\":{\"type\":\"map\",\"values\":\"string\","
                + "\"talend.original.name\":\"value\"}}},"
                + "{\"name\":\"a_b\",\"talend.original.name\":\"a-b\","
                + "\"type\":{\"type\":\"map\",\"values\":\"string\"}}]}";
        // With input omission, each child element name becomes a map key, and the inner map nests
        // under key x. The field a_b is read from the element a-b through talend.original.name.
        // The default writer puts entry, key and value elements back.
        String read = run("<r><a><x><y>1</y></x></a><a-b><z>2</z></a-b></r>",
                SaxPipe.element(nestedSchema, "org.talend.transform.io.xml.XmlSaxReaderFactory",
                        new XmlRepConfig().setInputOmitMapEntryKeyValue(true)),
                SaxPipe.element(nestedSchema, "org.talend.transform.io.xml.XmlSaxWriterFactory", new XmlRepConfig()));

        assertTrue(read.endsWith("<r><a><entry><key>x</key><value>"
                + "<entry><key>y</key><value>1</value></entry></value></entry></a>"
                + "<a-b><entry><key>z</key><value>2</value></entry></a-b></r>"), read);
    }

    @Test
    void unclosedQuoteIsReaderErrorAtItsLine() {
        SaxReaderException e = assertThrows(SaxReaderException.class, () -> run("name,age\nBob,42\n\"Ann,7\nEve,3\n",
                csvIn(new CsvRepConfig()), csvOut(new CsvRepConfig())));

        assertEquals(3, e.getLineNumber());
        assertTrue(e.getMessage().startsWith("Cannot read the CSV record at line 3"), e.getMessage());
    }
}
