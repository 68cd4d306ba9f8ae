/*
 * Reads COBOL bytes through the reader factory and writes them as XML, or back as COBOL, through
 * SaxPipe, then compares the result. Every test uses the same FILE schema of repeating REC
 * records. Each REC has a five-byte NAME, a four-byte packed signed AMOUNT and a two-byte COUNT,
 * read with the Cp037, big-endian settings of cp037. toXml turns a hex string into input bytes and
 * returns the XML text, while file and ALICE build the expected document.
 */
package org.talend.transform.io.cobol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.transform.io.SaxPipe.run;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxPipe;
import org.talend.transform.io.config.CobolRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.config.XmlRepConfig;

/**
 * COBOL data read and written through the factories named in the IO configurations.
 */
class CobolFactoriesTest {

    /**
     * NAME, AMOUNT and COUNT take 5, 4 and 2 bytes by their min lengths, so one REC is 11 bytes.
     */
    private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"FILE\",\"fields\":[{\"name\":\"REC\",\"type\":{\"type\":\"array\","
            + "\"talend.max.occurs\":\"-1\",\"items\":{\"type\":\"record\",\"name\":\"REC\",\"fields\":["
            + "{\"name\":\"NAME\",\"type\":{\"type\":\"string\",\"talend.min.len\":\"5\"}},"
            + "{\"name\":\"AMOUNT\",\"type\":{\"type\":\"string\",\"talend.data.type\":\"decimal\",\"talend.decimal.precision\":7,"
            + "\"talend.decimal.scale\":2,\"talend.cobol.decimal.type\":\"PACKED\",\"talend.cobol.signed\":\"true\",\"talend.min.len\":\"4\"}},"
            + "{\"name\":\"COUNT\",\"type\":{\"type\":\"int\",\"talend.min.len\":\"2\"}}]}}}]}";

    /** ALICE in Cp037, 123.45 packed with sign C, 42 in two bytes */
    private static final String RECORD = "C1D3C9C3C5" + "0012345C" + "002A";

    /**
     * Expected XML of one record; %s is the AMOUNT text, which varies per test.
     */
    private static final String ALICE = "<Cobol:REC><Cobol:NAME>ALICE</Cobol:NAME><Cobol:AMOUNT>%s</Cobol:AMOUNT>"
            + "<Cobol:COUNT>42</Cobol:COUNT></Cobol:REC>";

    private static CobolRepConfig cp037() {
        return new CobolRepConfig().setEncoding("Cp037").setByteOrder("BIG_ENDIAN");
    }

    private static ElementIOConfig cobolIn(CobolRepConfig repConfig) {
        return element("org.talend.transform.io.cobol.CobolSaxReaderFactory", repConfig);
    }

    private static ElementIOConfig element(String factoryClass, RepConfigBase<?> repConfig) {
        return SaxPipe.element(SCHEMA, factoryClass, repConfig);
    }

    /**
     * No error handler is given, so failures come out as exceptions thrown from run.
     */
    private static String toXml(String hexInput, CobolRepConfig repConfig) throws Exception {
        byte[] xml = run(HexFormat.of().parseHex(hexInput), cobolIn(repConfig),
                element("org.talend.transform.io.xml.XmlSaxWriterFactory", new XmlRepConfig()), null);
        return new String(xml, StandardCharsets.UTF_8);
    }

    /**
     * Wraps the expected records in the FILE root with the Cobol namespace prefix and an XML
     * declaration.
     */
    private static String file(String... records) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Cobol:FILE xmlns:Cobol=\"urn:valtano:rep:cobol\">"
                + String.join("", records) + "</Cobol:FILE>";
    }

    @Test
    void twoRecordsReadFromCp037() throws Exception {
        String alice = String.format(ALICE, "123.45");

        // 22 bytes of input give two records.
        assertEquals(file(alice, alice), toXml(RECORD + RECORD, cp037()));
        // a buffer is read from its position to its limit
        ObjectSource first = new ObjectSource(ByteBuffer.wrap(HexFormat.of().parseHex(RECORD + RECORD), 0, 11));
        byte[] xml = run(first, cobolIn(cp037()), element("org.talend.transform.io.xml.XmlSaxWriterFactory", new XmlRepConfig()), null);
        assertEquals(file(alice), new String(xml, StandardCharsets.UTF_8));
    }

    @Test
    void signNibbleDReadsNegative() throws Exception {
        // RECORD holds 5C only once, so the replace changes only the last byte of AMOUNT, which
        // carries the sign nibble.
        assertEquals(file(String.format(ALICE, "-123.45")), toXml(RECORD.replace("5C", "5D"), cp037()));
    }

    @Test
    void variableBlockedRecordsReadTheSame() throws Exception {
        // A record descriptor precedes each record and a block descriptor precedes the whole
        // input. The flag makes the reader consume these headers, so the records read as in plain
        // input.
        String rdw = "000F0000";
        String alice = String.format(ALICE, "123.45");

        assertEquals(file(alice, alice), toXml("00220000" + rdw + RECORD + rdw + RECORD, cp037().setInputVariableBlockedFormat(true)));
    }

    @Test
    void writerFedTheReadEventsGivesBackTheBytes() throws Exception {
        // The COBOL writer gets the same schema and encoding settings as the reader, so the events
        // give back the exact input bytes.
        byte[] cobol = run(HexFormat.of().parseHex(RECORD + RECORD), cobolIn(cp037()),
                element("org.talend.transform.io.cobol.CobolSaxWriterFactory", cp037()), null);

        assertArrayEquals(HexFormat.of().parseHex(RECORD + RECORD), cobol);
    }

    @Test
    void truncatedLastRecordFailsUnlessEarlyEndOfFileIsAccepted() throws Exception {
        // 14 hex digits are 7 bytes: the 5 bytes of NAME and 2 of AMOUNT's 4, matching the error
        // message below.
        String truncated = RECORD + RECORD.substring(0, 14);

        Exception e = assertThrows(Exception.class, () -> toXml(truncated, cp037()));
        assertTrue(e.getMessage().contains("/FILE/REC/AMOUNT: the file ends inside the field, which needs 4 bytes; 2 were read"),
                e.getMessage());

        // With early end of file accepted, the partial record keeps only its complete NAME, and
        // AMOUNT and COUNT are left out.
        assertEquals(file(String.format(ALICE, "123.45"), "<Cobol:REC><Cobol:NAME>ALICE</Cobol:NAME></Cobol:REC>"),
                toXml(truncated, cp037().setInputAcceptEarlyEndOfFile(true)));
    }
}
