package org.talend.transform.io.mavro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SaxWriterError;
import org.talend.transform.io.SaxWriterErrorHandler;
import org.talend.transform.mavro.MavroArray;
import org.talend.transform.mavro.MavroChoice;
import org.talend.transform.mavro.MavroMap;
import org.talend.transform.mavro.MavroRecord;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * A record is written from XML events by MavroSaxWriter, then turned back into events by
 * MavroSaxReader.
 */
class MavroSaxBridgeTest {

    /**
     * The schema covers a logical date, a decimal, a nullable string, an array, a map and a union
     * of two records.
     */
    private static final Schema SCHEMA = new Schema.Parser().parse(("{'type':'record','name':'customer','fields':["
            + "{'name':'id','type':'int'},{'name':'name','type':'string'},"
            + "{'name':'born','type':{'type':'int','logicalType':'date'}},"
            + "{'name':'balance','type':{'type':'bytes','logicalType':'decimal','precision':10,'scale':2}},"
            + "{'name':'nick','type':['null','string']},"
            + "{'name':'tags','type':{'type':'array','items':'string'}},"
            + "{'name':'props','type':{'type':'map','values':'string'}},"
            + "{'name':'contact','type':[{'type':'record','name':'email','fields':[{'name':'address','type':'string'}]},"
            + "{'type':'record','name':'phone','fields':[{'name':'number','type':'long'}]}]}]}").replace('\'', '"'));

    /**
     * The %s is where nick goes, between balance and tags in field order. Most tests leave it
     * empty.
     */
    private static final String XML = "<customer><id>1</id><name>Ann</name><born>2000-01-31</born><balance>12.50</balance>"
            + "%s<tags>a</tags><tags>b</tags><props><entry><key>k</key><value>v</value></entry></props>"
            + "<contact><phone><number>5</number></phone></contact></customer>";

    /**
     * Warnings and errors go into the same list, so one count checks both.
     */
    private final List<SaxWriterError> _errors = new ArrayList<>();

    private MavroRecord write(String xml) throws Exception {
        ObjectResult result = new ObjectResult();
        MavroSaxWriter writer = new MavroSaxWriter(SCHEMA, result);
        writer.setErrorHandler(new SaxWriterErrorHandler() {
            @Override
            public void warning(SaxWriterError warning) {
                _errors.add(warning);
            }

            @Override
            public void error(SaxWriterError error) {
                _errors.add(error);
            }
        });
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness is needed for xsi:nil to be seen in the XMLSchema-instance
        // namespace.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(writer);
        reader.parse(new InputSource(new StringReader(xml)));
        // The result holds a list of records. This document must give exactly one.
        List<?> records = (List<?>) result.getObject();
        assertEquals(1, records.size());
        return (MavroRecord) records.get(0);
    }

    private static String read(MavroRecord record) throws Exception {
        SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
        TransformerHandler serializer = factory.newTransformerHandler();
        serializer.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter out = new StringWriter();
        serializer.setResult(new StreamResult(out));
        MavroSaxReader reader = new MavroSaxReader(SCHEMA);
        reader.setContentHandler(serializer);
        List<Object> records = new ArrayList<>();
        records.add(record);
        reader.parse(new ObjectSource(records));
        return out.toString();
    }

    @Test
    void recordGoesFromXmlToMavroAndBack() throws Exception {
        String xml = String.format(XML, "");
        MavroRecord record = write(xml);

        assertEquals(1, record.get("id"));
        assertEquals(LocalDate.of(2000, 1, 31), record.get("born"));
        assertEquals(new BigDecimal("12.50"), record.get("balance"));
        // An absent element leaves the field without a value, which is not the same as null.
        assertFalse(record.hasValue("nick"));
        assertEquals(List.of("a", "b"), (MavroArray<?>) record.get("tags"));
        assertEquals("v", ((MavroMap) record.get("props")).get("k"));
        MavroChoice contact = (MavroChoice) record.get("contact");
        // phone is the second alternative of contact, so its index is 1.
        assertEquals(1, contact.getAlternativeIndex());
        assertEquals(5L, ((MavroRecord) contact.getAlternativeValue()).get("number"));
        assertTrue(_errors.isEmpty());

        // The missing nick is not written back, so the text matches the input exactly.
        assertEquals(xml, read(record));
    }

    @Test
    void nilElementGivesNullAndComesBackNil() throws Exception {
        String nil = "<nick xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:nil=\"true\"/>";
        MavroRecord record = write(String.format(XML, nil));

        // xsi:nil gives a field that has a value, and that value is null.
        assertTrue(record.hasValue("nick"));
        assertNull(record.get("nick"));
        // the reader leaves the xsi prefix declaration to the serializer
        assertEquals(String.format(XML, "<nick xsi:nil=\"true\"/>"), read(record));
    }

    @Test
    void wrongValueReportsElementPath() throws Exception {
        MavroRecord record = write(String.format(XML, "").replace("2000-01-31", "abc"));

        // A bad date leaves the field unset and is reported as error 6002 with the element path,
        // instead of being thrown.
        assertFalse(record.hasValue("born"));
        assertEquals(1, _errors.size());
        assertEquals(6002, _errors.get(0).getNumber());
        assertEquals("/customer/born", _errors.get(0).getElementPath());
    }
}
