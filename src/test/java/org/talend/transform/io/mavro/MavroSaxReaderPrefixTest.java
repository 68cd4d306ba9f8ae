package org.talend.transform.io.mavro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.mavro.MavroRecord;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads records whose schema gives the root a prefixed name and declares that prefix, and logs
 * each SAX event as text.
 */
class MavroSaxReaderPrefixTest {

    @Test
    void prefixMappingsOfAQualifiedRootEndAfterIt() throws Exception {
        Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"customer\",\"talend.original.name\":"
                + "\"p:customer\",\"talend.xml.namespaces\":\"p:urn:x\",\"fields\":[{\"name\":\"id\",\"type\":\"int\"}]}");
        List<Object> records = new ArrayList<>();
        // Two records, so the test shows that each one opens and closes its own prefix mapping.
        for (int id = 1; id <= 2; id++) {
            MavroRecord record = new MavroRecord(schema);
            record.put(0, id);
            records.add(record);
        }
        List<String> events = new ArrayList<>();
        MavroSaxReader reader = new MavroSaxReader(schema);
        reader.setContentHandler(new DefaultHandler() {
            @Override
            public void startPrefixMapping(String prefix, String uri) {
                events.add("xmlns:" + prefix);
            }

            @Override
            public void endPrefixMapping(String prefix) {
                events.add("/xmlns:" + prefix);
            }

            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) {
                events.add(qName);
            }

            @Override
            public void endElement(String uri, String localName, String qName) {
                events.add("/" + qName);
            }
        });
        reader.parse(new ObjectSource(records));

        // For each record, the mapping starts before the root element and ends only after the root
        // end tag. The whole sequence repeats for the second record.
        List<String> one = List.of("xmlns:p", "p:customer", "id", "/id", "/p:customer", "/xmlns:p");
        List<String> expected = new ArrayList<>(one);
        expected.addAll(one);
        assertEquals(expected, events);
    }
}
