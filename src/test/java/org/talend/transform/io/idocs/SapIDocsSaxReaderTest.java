/*
 * Reads a fixed-width document through a SingleSaxReader set up with the document reader factory
 * and serialises the events as XML, collecting warnings on the side. The schema has a control
 * record EDI_DC40 and one data segment whose SEGNAM field carries the initiator value that marks
 * its lines. Field widths come from the max-length property, and fields typed long, date or time
 * are converted. A bad date gives a warning and a masked value, while a document that does not
 * begin with a control record makes parse throw.
 */
package org.talend.transform.io.idocs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxReaderException;
import org.talend.transform.io.SingleSaxReader;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCache;
import org.talend.transform.io.config.SapIDocsRepConfig;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An IDoc read through the reader factory named in the IO configuration.
 */
class SapIDocsSaxReaderTest {

    /**
     * A string field of fixed width len; more is appended raw as extra JSON properties and must
     * begin with a comma when present.
     */
    private static String field(String name, int len, String more) {
        return "{\"name\":\"" + name + "\",\"type\":{\"type\":\"string\",\"talend.max.len\":\"" + len + "\"" + more + "}}";
    }

    private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"ORDERS05\",\"fields\":["
            + "{\"name\":\"EDI_DC40\",\"type\":{\"type\":\"record\",\"name\":\"EDI_DC40\",\"fields\":[" + field("TABNAM", 10, "")
            + "," + field("MANDT", 3, "") + "," + field("DOCNUM", 16, ",\"talend.data.type\":\"long\"") + ","
            + field("CREDAT", 8, ",\"talend.data.type\":\"date\"") + "," + field("CRETIM", 6, ",\"talend.data.type\":\"time\"")
            + "]}},{\"name\":\"E1EDK01\",\"type\":{\"type\":\"record\",\"name\":\"E1EDK01\",\"fields\":["
            + field("SEGNAM", 30, ",\"talend.flat.initiator\":\"E2EDK01005\"") + "," + field("MANDT", 3, "") + ","
            + field("DOCNUM", 16, ",\"talend.data.type\":\"long\"") + "," + field("SEGNUM", 6, "") + "," + field("PSGNUM", 6, "")
            + "," + field("HLEVEL", 2, "") + "," + field("CURCY", 3, "") + "]}}]}";

    /**
     * Widths 10, 3, 16, 8 and 6: TABNAM "EDI_DC40" plus two spaces, MANDT 800, DOCNUM as 16 digits
     * with leading zeros, then an eight-digit date and a six-digit time.
     */
    private static final String CONTROL = "EDI_DC40  8000000000000012345" + "20230101" + "120000\n";

    /**
     * SEGNAM is padded to 30, followed by MANDT 800, a 16-digit DOCNUM, SEGNUM 000001, PSGNUM
     * 000000, HLEVEL 02 and CURCY EUR.
     */
    private static final String DATA = String.format("%-30s", "E2EDK01005") + "8000000000000012345000001000000" + "02" + "EUR\n";

    /**
     * A new list for each test instance, so each test sees only its own warnings.
     */
    private final List<String> _warnings = new ArrayList<>();

    private String read(String idoc) throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        ElementIOConfig in = ElementIOConfig.newBuilder().setSchemaAsString(SCHEMA)
                .setFactoryClass("org.talend.transform.io.idocs.SapIDocsSaxReaderFactory").setRepConfig(new SapIDocsRepConfig())
                .build();
        SingleSaxReader reader = new SingleSaxReader(new IOConfig(Direction.INPUT).addElementIOConfig("in$", in), new HashMap<>(),
                new IOConfigCache(cl), cl, new ObjectSource(idoc));
        TransformerHandler xml = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        xml.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        xml.setResult(new StreamResult(out));
        reader.setContentHandler(xml);
        // Only warnings are recorded; errors reaching the DefaultHandler are ignored.
        reader.setErrorHandler(new DefaultHandler() {
            @Override
            public void warning(SAXParseException e) {
                _warnings.add(e.getMessage());
            }
        });
        reader.parse();
        return out.toString();
    }

    @Test
    void controlRecordAndDataSegmentAreRead() throws Exception {
        // DOCNUM is a long, so 0000000000012345 becomes 12345. SEGNUM and PSGNUM have no data type
        // and keep their zeros, and the date and time come out in ISO form.
        assertEquals("<IDOC:ORDERS05 xmlns:IDOC=\"urn:valtano:rep:idocs\"><IDOC:EDI_DC40><IDOC:TABNAM>EDI_DC40</IDOC:TABNAM>"
                + "<IDOC:MANDT>800</IDOC:MANDT><IDOC:DOCNUM>12345</IDOC:DOCNUM><IDOC:CREDAT>2023-01-01</IDOC:CREDAT>"
                + "<IDOC:CRETIM>12:00:00</IDOC:CRETIM></IDOC:EDI_DC40><IDOC:E1EDK01><IDOC:SEGNAM>E2EDK01005</IDOC:SEGNAM>"
                + "<IDOC:MANDT>800</IDOC:MANDT><IDOC:DOCNUM>12345</IDOC:DOCNUM><IDOC:SEGNUM>000001</IDOC:SEGNUM>"
                + "<IDOC:PSGNUM>000000</IDOC:PSGNUM><IDOC:HLEVEL>02</IDOC:HLEVEL><IDOC:CURCY>EUR</IDOC:CURCY></IDOC:E1EDK01>"
                + "</IDOC:ORDERS05>", read(CONTROL + DATA));
        assertTrue(_warnings.isEmpty(), _warnings.toString());
    }

    @Test
    void badDateIsWarnedAndMasked() throws Exception {
        String xml = read(CONTROL.replace("20230101", "2023AB01") + DATA);

        // Each character of the bad date is replaced by '?' in the ISO pattern, and reading goes
        // on instead of failing.
        assertTrue(xml.contains("<IDOC:CREDAT>????-??-??</IDOC:CREDAT>"), xml);
        assertEquals(1, _warnings.size());
        assertTrue(_warnings.get(0).contains("is not a date"), _warnings.get(0));
    }

    @Test
    void firstLineNotAControlRecordFails() {
        // With the data line first, the reader throws at once rather than warning.
        SaxReaderException e = assertThrows(SaxReaderException.class, () -> read(DATA + CONTROL));

        assertTrue(e.getMessage().contains("does not start with a control record"), e.getMessage());
    }
}
