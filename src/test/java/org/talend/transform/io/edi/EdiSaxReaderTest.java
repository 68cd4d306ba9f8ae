/*
 * Drives EDI text through a SingleSaxReader set up with the EDI reader factory and checks the SAX
 * events it produces, mostly by serialising them to XML. read builds a one-element input
 * configuration from a schema string and a representation config, attaches the given content
 * handler and gathers recoverable errors into _errors. toXml wraps read with an identity handler
 * that returns the XML as a string. The schema and the sample X12 850 interchange come from
 * EdiSaxWriterTest, so the same text is the writer's expected output and the reader's input. The
 * round-trip test feeds the reader's events straight into the writer. Fatal problems leave parse
 * as EdiSaxReaderException, while segments the schema rejects go to the error handler and reading
 * goes on.
 */
package org.talend.transform.io.edi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.transform.io.edi.EdiSaxWriterTest.X12_850_SCHEMA;
import static org.talend.transform.io.edi.EdiSaxWriterTest.segment;
import static org.talend.transform.io.edi.EdiSaxWriterTest.strings;
import static org.talend.transform.io.edi.EdiSaxWriterTest.x12Interchange;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.SingleSaxReader;
import org.talend.transform.io.SingleSaxWriter;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.EdiRepConfig;
import org.talend.transform.io.config.EdiType;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCache;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * EDI read through the reader factory named in an input configuration.
 */
class EdiSaxReaderTest {

    /**
     * One class loader serves both the configuration cache and the loading of the factory classes,
     * which are named only by string.
     */
    private static final ClassLoader CL = EdiSaxReaderTest.class.getClassLoader();

    /**
     * Representation configs that differ only in EDI type; every test passes them on unchanged.
     */
    private static final EdiRepConfig X12 = new EdiRepConfig().setEdiType(EdiType.X12);

    private static final EdiRepConfig EDIFACT = new EdiRepConfig().setEdiType(EdiType.EDIFACT);

    /**
     * JUnit makes a new instance for each test method, so this list starts empty in every test.
     */
    private final List<SAXParseException> _errors = new ArrayList<>();

    /**
     * Wires the schema and factory into a one-element input configuration and runs a full parse,
     * so all events reach handler before this returns.
     */
    private void read(String schema, EdiRepConfig repConfig, Source source, ContentHandler handler) throws Exception {
        ElementIOConfig in = ElementIOConfig.newBuilder().setSchemaAsString(schema)
                .setFactoryClass("org.talend.transform.io.edi.EdiSaxReaderFactory").setRepConfig(repConfig).build();
        // The source is fixed when the reader is built; parse takes no argument.
        SingleSaxReader reader = new SingleSaxReader(new IOConfig(Direction.INPUT).addElementIOConfig("in$", in),
                new HashMap<>(), new IOConfigCache(CL), CL, source);
        reader.setContentHandler(handler);
        // Only error is overridden, so recoverable errors are kept and parsing continues. Warnings
        // are ignored, and DefaultHandler.fatalError rethrows, which lets fatal problems leave
        // parse.
        reader.setErrorHandler(new DefaultHandler() {
            @Override
            public void error(SAXParseException e) {
                _errors.add(e);
            }
        });
        reader.parse();
    }

    private String toXml(String schema, EdiRepConfig repConfig, Source source) throws Exception {
        // An identity TransformerHandler serialises the events exactly as the reader sends them,
        // namespace prefixes included.
        TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        // Without the XML declaration, assertions can match from the root element on.
        handler.getTransformer().setOutputProperty("omit-xml-declaration", "yes");
        StringWriter xml = new StringWriter();
        handler.setResult(new StreamResult(xml));
        read(schema, repConfig, source, handler);
        return xml.toString();
    }

    @Test
    void x12ReadsIntoTheSchemaEventsThatWriteTheSameText(@TempDir Path home) throws Exception {
        String text = x12Interchange("000000001");

        String xml = toXml(X12_850_SCHEMA, X12, new ObjectSource(text));

        // ISA02 keeps its ten padding spaces, so the fixed-width ISA elements must not be trimmed
        // on reading.
        assertTrue(xml.startsWith("<EDI:X12_850 xmlns:EDI=\"urn:valtano:rep:edi\"><EDI:ISA><EDI:ISA01>00</EDI:ISA01>"
                + "<EDI:ISA02>          </EDI:ISA02>"), xml);
        // ISA16 holds the component separator '>', which the serialiser escapes as &gt;.
        assertTrue(xml.contains("<EDI:ISA16>&gt;</EDI:ISA16></EDI:ISA><EDI:GS>"), xml);
        // BEG04 is empty in the text, two stars in a row, so no BEG04 element appears. BEG05 is
        // the schema's date element, and its eight digits come out in ISO form.
        assertTrue(xml.contains("<EDI:BEG><EDI:BEG01>00</EDI:BEG01><EDI:BEG02>SA</EDI:BEG02><EDI:BEG03>PO123</EDI:BEG03>"
                + "<EDI:BEG05>2023-01-01</EDI:BEG05></EDI:BEG><EDI:SE><EDI:SE01>3</EDI:SE01>"), xml);

        // The writer keeps its control-number file under user.home. A fresh temporary home makes
        // its first number 000000001, which matches the text being read.
        String userHome = System.getProperty("user.home");
        System.setProperty("user.home", home.toString());
        try {
            ElementIOConfig out = ElementIOConfig.newBuilder().setSchemaAsString(X12_850_SCHEMA)
                    .setFactoryClass("org.talend.transform.io.edi.EdiSaxWriterFactory").setRepConfig(X12).build();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            read(X12_850_SCHEMA, X12, new ObjectSource(text),
                    new SingleSaxWriter(new IOConfig(Direction.OUTPUT).addElementIOConfig("out$", out), new HashMap<>(),
                            new IOConfigCache(CL), CL, new StreamResult(output), null));
            // Byte equality shows the events carry everything the writer needs to rebuild the same
            // text: the padding, the empty elements and the reformatted date.
            assertEquals(text, output.toString(StandardCharsets.UTF_8.name()));
        } finally {
            // Restored in finally so that later tests see the real home even when the assertion
            // fails.
            System.setProperty("user.home", userHome);
        }
    }

    /**
     * EDIFACT elements are numbered in steps of 10, and UNH02 is a composite S009 with two
     * components, S00901 and S00902.
     */
    private static final String ORDERS_SCHEMA = "{\"type\":\"record\",\"name\":\"ORDERS\",\"fields\":[" + strings("UNB", 10, 5)
            + "," + segment("UNH", 10, "\"string\"",
                    "{\"type\":\"record\",\"name\":\"S009\",\"fields\":[{\"name\":\"S00901\",\"type\":\"string\"},"
                            + "{\"name\":\"S00902\",\"type\":\"string\"}]}")
            + "," + strings("BGM", 10, 2) + "," + strings("UNT", 10, 2) + "," + strings("UNZ", 10, 2) + "]}";

    @Test
    void edifactUnaGivesTheDelimitersAndTheReleaseChar() throws Exception {
        // The UNA service string sets ':' as component separator, '+' as element separator, '.' as
        // decimal mark, '?' as release character, a reserved space, and a quote as segment
        // terminator.
        String xml = toXml(ORDERS_SCHEMA, EDIFACT, new ObjectSource(
                "UNA:+.? 'UNB+UNOA:1+S+R+230101:1200+1'UNH+1+ORDERS:D:96A:UN'BGM+220+A?+B'UNT+3+1'UNZ+1+1'"));

        // UNH02 carries four components but the schema has two. The first two are read, and the
        // extra ones raise no error, as the empty _errors check below requires.
        assertTrue(xml.contains("<EDI:UNH02><EDI:S00901>ORDERS</EDI:S00901><EDI:S00902>D</EDI:S00902></EDI:UNH02>"), xml);
        // '?+' releases the plus sign, so it stays in the value instead of splitting BGM02.
        assertTrue(xml.contains("<EDI:BGM><EDI:BGM01>220</EDI:BGM01><EDI:BGM02>A+B</EDI:BGM02></EDI:BGM>"), xml);
        assertEquals(List.of(), _errors);
    }

    @Test
    void bytesAreDecodedWithTheConfiguredEncoding() throws Exception {
        // No UNA is present, so the default EDIFACT delimiters apply. The two-byte UTF-8 form of
        // 'Ä' has to come back as one character.
        byte[] bytes = "BGM+220+Äpfel'".getBytes(StandardCharsets.UTF_8);

        // A byte StreamSource instead of an ObjectSource over text puts the decoding in the
        // reader.
        String xml = toXml(ORDERS_SCHEMA, EDIFACT, new StreamSource(new ByteArrayInputStream(bytes)));

        assertTrue(xml.contains("<EDI:BGM02>Äpfel</EDI:BGM02>"), xml);
    }

    @Test
    void loopsStartAtTheirFirstSegmentAndEndBeforeTheNextOuterSegment() throws Exception {
        // ST, then an array field LoopN1 whose items hold N1 and N3, then SE, all with X12 step 1.
        String schema = "{\"type\":\"record\",\"name\":\"X12_850\",\"fields\":[" + strings("ST", 1, 1)
                + ",{\"name\":\"LoopN1\",\"type\":{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"N1Loop\","
                + "\"fields\":[" + strings("N1", 1, 1) + "," + strings("N3", 1, 1) + "]}}}," + strings("SE", 1, 1) + "]}";

        // Trace: the first N1 opens a loop item and N3 joins it. The second N1 starts a new item
        // because N1 is the loop's first segment. SE is outside the loop, so it closes the open
        // item.
        String xml = toXml(schema, X12, new ObjectSource("ST*850~N1*BT~N3*X~N1*ST~SE*5~"));

        // Each array item is emitted as its own element named after the array field LoopN1, not
        // after the item record.
        assertEquals("<EDI:X12_850 xmlns:EDI=\"urn:valtano:rep:edi\"><EDI:ST><EDI:ST01>850</EDI:ST01></EDI:ST>"
                + "<EDI:LoopN1><EDI:N1><EDI:N101>BT</EDI:N101></EDI:N1><EDI:N3><EDI:N301>X</EDI:N301></EDI:N3></EDI:LoopN1>"
                + "<EDI:LoopN1><EDI:N1><EDI:N101>ST</EDI:N101></EDI:N1></EDI:LoopN1>"
                + "<EDI:SE><EDI:SE01>5</EDI:SE01></EDI:SE></EDI:X12_850>", xml);
    }

    @Test
    void anX12DatePeriodIsReadInTheFormatOfItsQualifier() throws Exception {
        // DTP02 is tagged with element reference 1250 and DTP03 with 1251, so the qualifier in
        // DTP02 decides how DTP03 is parsed.
        String schema = "{\"type\":\"record\",\"name\":\"X12_856\",\"fields\":[" + segment("DTP", 1, "\"string\"",
                "{\"type\":\"string\",\"talend.edi.ref\":\"1250\"}", "{\"type\":\"string\",\"talend.edi.ref\":\"1251\"}")
                + "]}";

        String xml = toXml(schema, X12, new ObjectSource("DTP*348*RD8*20230105-20230131~"));

        // Under qualifier RD8, two eight-digit dates joined by a hyphen come out as two ISO
        // date-times joined by a slash.
        assertTrue(xml.contains("<EDI:DTP03>2023-01-05T00:00:00/2023-01-31T00:00:00</EDI:DTP03>"), xml);
    }

    @Test
    void textThatIsNotEdiFailsWithItsLocation() {
        // Plain prose has no ISA header, so the reader throws rather than reporting through the
        // error handler.
        EdiSaxReaderException e = assertThrows(EdiSaxReaderException.class,
                () -> read(X12_850_SCHEMA, X12, new ObjectSource("Dear reader,\nhello"), new DefaultHandler()));

        assertEquals(601, e.getErrorNum());
        assertTrue(e.getMessage().startsWith("The input is not EDI content"), e.getMessage());
        assertEquals(2, e.getLineNumber());
        assertEquals(6, e.getColumnNumber());
    }

    @Test
    void aSegmentTheSchemaDoesNotAllowIsReportedWithItsLineAndColumn() throws Exception {
        String text = x12Interchange("000000001").replace("~", "~\n").replace("BEG*", "N9*1~\nBEG*");

        String xml = toXml(X12_850_SCHEMA, X12, new ObjectSource(text));

        // The schema has no N9, and this gives exactly one recoverable error instead of an
        // exception.
        assertEquals(1, _errors.size());
        // What reaches the error handler is a SaxParseReaderException, which adds the error number
        // to the standard location.
        SaxParseReaderException error = (SaxParseReaderException) _errors.get(0);
        assertEquals(602, error.getErrorNum());
        assertEquals(4, error.getLineNumber());
        assertEquals(1, error.getColumnNumber());
        assertTrue(error.getMessage().contains("N9"), error.getMessage());
        // After the rejected N9, reading goes on and BEG is still produced in full.
        assertTrue(xml.contains("<EDI:BEG05>2023-01-01</EDI:BEG05>"), xml);
    }
}
