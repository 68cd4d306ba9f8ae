/*
 * Parses XML with a namespace-aware SAX parser straight into a SingleSaxWriter set up with the EDI
 * writer factory, then compares the EDI text it emits. Static helpers build Avro-style JSON
 * schemas for segments and compact XML for their elements. The X12 850 schema, the segment
 * builders and the expected interchange are also used by EdiSaxReaderTest. Each test runs with
 * user.home pointed at its own temporary directory, set before and restored after the test.
 * Because the writer keeps its control-number file there, numbering in each test starts at
 * 000000001 and increases with every write in that test.
 */
package org.talend.transform.io.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.io.SingleSaxWriter;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.EdiRepConfig;
import org.talend.transform.io.config.EdiType;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCache;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * EDI written through the writer factory named in an output configuration; the control-number
 * file is kept in a temporary user home.
 */
class EdiSaxWriterTest {

    /**
     * JUnit injects a new directory for each test, so no control-number file carries over between
     * tests.
     */
    @TempDir
    Path _home;

    /**
     * Holds the real home between setHome and restoreHome.
     */
    private String _userHome;

    @BeforeEach
    void setHome() {
        _userHome = System.getProperty("user.home");
        // This must run before any writer is built so that the control-number file is placed in
        // the temporary directory.
        System.setProperty("user.home", _home.toString());
    }

    @AfterEach
    void restoreHome() {
        System.setProperty("user.home", _userHome);
    }

    /**
     * A segment record of optional elements TAG01, TAG02... numbered by step (X12 1, EDIFACT 10);
     * "date" marks a date element.
     */
    static String segment(String tag, int step, String... types) {
        StringBuilder fields = new StringBuilder();
        for (int i = 0; i < types.length; i++) {
            // Any entry other than "date" is put in verbatim as a JSON type, so callers pass a
            // quoted "\"string\"" or a full record or typed-string JSON.
            String type = "date".equals(types[i]) ? "{\"type\":\"string\",\"talend.data.type\":\"date\"}" : types[i];
            // Each element is a union with null and so optional. Its name is the tag plus a
            // two-digit index, and its sequence number is the index times step; for example,
            // segment("UNH", 10, a, b) gives UNH01 at 10 and UNH02 at 20.
            fields.append(i == 0 ? "" : ",").append(String.format(
                    "{\"name\":\"%s%02d\",\"talend.field.seqno\":\"%d\",\"type\":[\"null\",%s]}", tag, i + 1, (i + 1) * step, type));
        }
        // Field and record both take the tag's name, so a later field can refer to an earlier
        // segment record by name alone, as the HL loop schema does with "HL".
        return "{\"name\":\"" + tag + "\",\"type\":{\"type\":\"record\",\"name\":\"" + tag + "\",\"fields\":[" + fields
                + "]}}";
    }

    /**
     * A segment of count optional string elements; strings("ISA", 1, 16) gives ISA01 to ISA16
     * numbered 1 to 16.
     */
    static String strings(String tag, int step, int count) {
        String[] types = new String[count];
        Arrays.fill(types, "\"string\"");
        return segment(tag, step, types);
    }

    /** Elements TAG01, TAG02... of each segment, values separated by '|'. */
    private static String xml(String root, String... segments) {
        StringBuilder xml = new StringBuilder("<" + root + ">");
        for (String segment : segments) {
            // The -1 limit keeps trailing empty values, so "SE||" gives empty SE01 and SE02
            // elements instead of none, and the writer then fills them in.
            String[] values = segment.split("\\|", -1);
            xml.append('<').append(values[0]).append('>');
            for (int i = 1; i < values.length; i++) {
                // Element names follow the value position, so "BEG|00|SA" yields BEG01=00 and
                // BEG02=SA.
                String name = String.format("%s%02d", values[0], i);
                xml.append('<').append(name).append('>').append(values[i]).append("</").append(name).append('>');
            }
            xml.append("</").append(values[0]).append('>');
        }
        return xml.append("</").append(root).append('>').toString();
    }

    private static String write(String schema, EdiRepConfig repConfig, String xml) throws Exception {
        ClassLoader cl = EdiSaxWriterTest.class.getClassLoader();
        // The writer factory is named by string, and the element is registered under "out$".
        ElementIOConfig out = ElementIOConfig.newBuilder().setSchemaAsString(schema)
                .setFactoryClass("org.talend.transform.io.edi.EdiSaxWriterFactory").setRepConfig(repConfig).build();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        SingleSaxWriter writer = new SingleSaxWriter(new IOConfig(Direction.OUTPUT).addElementIOConfig("out$", out),
                new HashMap<>(), new IOConfigCache(cl), cl, new StreamResult(output), null);
        SAXParserFactory parserFactory = SAXParserFactory.newInstance();
        // Namespace awareness makes the parser report URIs and local names to the writer.
        parserFactory.setNamespaceAware(true);
        XMLReader reader = parserFactory.newSAXParser().getXMLReader();
        // The writer is the parser's content handler, so parsing the XML is what produces the EDI
        // output.
        reader.setContentHandler(writer);
        reader.parse(new InputSource(new StringReader(xml)));
        // The output bytes are decoded as UTF-8.
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * ISA has 16 elements, GS 8, BEG 5 with a date in BEG05, and ST, SE, GE and IEA 2 each, all
     * numbered in steps of 1.
     */
    static final String X12_850_SCHEMA = "{\"type\":\"record\",\"name\":\"X12_850\",\"fields\":[" + strings("ISA", 1, 16)
            + "," + strings("GS", 1, 8) + "," + strings("ST", 1, 2) + ","
            + segment("BEG", 1, "\"string\"", "\"string\"", "\"string\"", "\"string\"", "date") + "," + strings("SE", 1, 2) + ","
            + strings("GE", 1, 2) + "," + strings("IEA", 1, 2) + "]}";

    /**
     * Compared with x12Interchange, the writer must pad ISA02, ISA04, ISA06 and ISA08 to fixed
     * widths and fill ISA13. It must also set ST02 to 0001 and GS06 to 1, and count SE01=3 (ST,
     * BEG, SE), GE01=1 and IEA01=1. BEG04 stays empty, and the ISO date in BEG05 becomes eight
     * digits.
     */
    private static final String X12_850 = xml("X12_850",
            "ISA|00||00||ZZ|SENDER|ZZ|RECEIVER|230101|1200|^|00501||0|P|>",
            "GS|PO|SENDER|RECEIVER|20230101|1200||X|005010", "ST|850|", "BEG|00|SA|PO123||2023-01-01", "SE||", "GE||",
            "IEA||");

    /**
     * The control number goes into both ISA13 and IEA02, so the envelope opens and closes with the
     * same number.
     */
    static String x12Interchange(String controlNumber) {
        return "ISA*00*          *00*          *ZZ*SENDER         *ZZ*RECEIVER       *230101*1200*^*00501*" + controlNumber
                + "*0*P*>~GS*PO*SENDER*RECEIVER*20230101*1200*1*X*005010~ST*850*0001~BEG*00*SA*PO123**20230101~"
                + "SE*3*0001~GE*1*1~IEA*1*" + controlNumber + "~";
    }

    @Test
    void x12EnvelopeGetsCountsAndControlNumbersFromTheControlFile() throws Exception {
        EdiRepConfig repConfig = new EdiRepConfig().setEdiType(EdiType.X12);

        assertEquals(x12Interchange("000000001"), write(X12_850_SCHEMA, repConfig, X12_850));
        // The second write reads the file the first one advanced, so it gets 000000002.
        assertEquals(x12Interchange("000000002"), write(X12_850_SCHEMA, repConfig, X12_850));
    }

    @Test
    void x12HlLoopsAreNumberedAndDatePeriodsTakeTheirFormat() throws Exception {
        // A template for an array field LoopHL whose item record name and fields are filled in by
        // String.format.
        String loop = "{\"name\":\"LoopHL\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"%s\","
                + "\"fields\":[%s]}}}";
        // L1 holds an HL segment and a nested LoopHL of L2, whose HL field reuses the HL record by
        // name.
        String schema = "{\"type\":\"record\",\"name\":\"X12_856\",\"fields\":[" + strings("ST", 1, 2) + ","
                + String.format(loop, "L1", strings("HL", 1, 4) + "," + String.format(loop, "L2", "{\"name\":\"HL\",\"type\":\"HL\"}"))
                + "," + segment("DTP", 1, "\"string\"", "{\"type\":\"string\",\"talend.edi.ref\":\"1250\"}",
                        "{\"type\":\"string\",\"talend.edi.ref\":\"1251\"}")
                + "," + strings("SE", 1, 2) + "]}";
        // HL01 and HL02 are empty or missing. The writer numbers HL01 as 1, 2, 3 in document order
        // and sets HL02 to 1 only for the nested HL. SE01 counts 6 segments: ST, three HL, DTP and
        // SE.
        String xml = "<X12_856><ST><ST01>856</ST01><ST02/></ST><LoopHL><HL><HL03>S</HL03></HL>"
                + "<LoopHL><HL><HL01/><HL03>O</HL03></HL></LoopHL></LoopHL><LoopHL><HL><HL03>S</HL03></HL></LoopHL>"
                + "<DTP><DTP01>348</DTP01><DTP02>RD8</DTP02><DTP03>2023-01-05T00:00:00/2023-01-31T00:00:00</DTP03></DTP>"
                + "<SE><SE01/><SE02/></SE></X12_856>";

        // The ISO period in DTP03 is written back under RD8 as two eight-digit dates joined by a
        // hyphen.
        assertEquals("ST*856*0001~HL*1**S~HL*2*1*O~HL*3**S~DTP*348*RD8*20230105-20230131~SE*6*0001~",
                write(schema, new EdiRepConfig().setEdiType(EdiType.X12), xml));
    }

    @Test
    void edifactStartsWithUnaAndReleasesDelimitersInValues() throws Exception {
        String schema = "{\"type\":\"record\",\"name\":\"ORDERS\",\"fields\":[" + segment("UNH", 10, "\"string\"",
                "{\"type\":\"record\",\"name\":\"S009\",\"fields\":[{\"name\":\"S00901\",\"type\":\"string\"},"
                        + "{\"name\":\"S00902\",\"type\":\"string\"}]}")
                + "," + strings("BGM", 10, 2) + "," + strings("UNT", 10, 2) + "]}";
        String xml = "<ORDERS><UNH><UNH01>1</UNH01><UNH02><S00901>ORDERS</S00901><S00902>D</S00902></UNH02></UNH>"
                + "<BGM><BGM01>220</BGM01><BGM02>A+B</BGM02></BGM><UNT><UNT01/><UNT02/></UNT></ORDERS>";

        // The model has no UNA, so the one in the output comes from the include-UNA flag and
        // carries the default delimiters. The '+' in BGM02 is released as '?+', UNT01 counts 3
        // segments (UNH, BGM, UNT), and UNT02 repeats UNH01.
        String edifact = write(schema, new EdiRepConfig().setEdiType(EdiType.EDIFACT).setEdifactIncludeUna(true), xml);

        assertEquals("UNA:+.? 'UNH+1+ORDERS:D'BGM+220+A?+B'UNT+3+1'", edifact);
    }

    @Test
    void x12LoopEndWithoutCountElementRepeatsTheLoopIdentifier() throws Exception {
        String schema = "{\"type\":\"record\",\"name\":\"X12_850\",\"fields\":[" + strings("ST", 1, 2) + ","
                + strings("LS", 1, 1) + "," + strings("N1", 1, 2) + "," + strings("LE", 1, 1) + "," + strings("SE", 1, 2)
                + "]}";
        // LE01 is empty, and the writer copies LS01 into it. SE01 counts 5: ST, LS, N1, LE and SE.
        String xml = xml("X12_850", "ST|850|", "LS|A", "N1|ST|Z", "LE|", "SE||");

        assertEquals("ST*850*0001~LS*A~N1*ST*Z~LE*A~SE*5*0001~",
                write(schema, new EdiRepConfig().setEdiType(EdiType.X12), xml));
    }

    @Test
    void edifactUnaOfTheModelIsWrittenAsOneSegment() throws Exception {
        String schema = "{\"type\":\"record\",\"name\":\"ORDERS\",\"fields\":[" + strings("UNA", 10, 1) + ","
                + strings("UNH", 10, 2) + "," + strings("BGM", 10, 2) + "," + strings("UNT", 10, 2) + "]}";
        // The UNA element holds the five service characters, and it is written with no element
        // separator after the tag. The flag is false here, so the UNA in the output comes from the
        // model.
        String xml = xml("ORDERS", "UNA|:+.? ", "UNH|1|ORDERS", "BGM|220|X", "UNT||");

        assertEquals("UNA:+.? 'UNH+1+ORDERS'BGM+220+X'UNT+3+1'",
                write(schema, new EdiRepConfig().setEdiType(EdiType.EDIFACT).setEdifactIncludeUna(false), xml));
    }
}
