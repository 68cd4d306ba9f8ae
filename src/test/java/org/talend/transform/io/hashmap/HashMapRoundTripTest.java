package org.talend.transform.io.hashmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.ObjectResult;
import org.talend.transform.io.ObjectSource;
import org.talend.transform.io.SingleSaxReader;
import org.talend.transform.io.SingleSaxWriter;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCache;
import org.talend.transform.io.config.MapRepConfig;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

class HashMapRoundTripTest {

    static final String ROWS_SCHEMA = "{\"type\":\"record\",\"name\":\"rows\",\"fields\":[{\"name\":\"row\",\"type\":"
            + "{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"row\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"}]}}}]}";

    static IOConfig config(Direction direction, String path, String factoryClass) {
        return new IOConfig(direction).addElementIOConfig(path, ElementIOConfig.newBuilder()
                .setSchemaAsString(ROWS_SCHEMA).setFactoryClass(factoryClass).setRepConfig(new MapRepConfig()).build());
    }

    private static Map<String, Object> row(String name, int age) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("age", age);
        return row;
    }

    @Test
    void mapsComeBackEqualAndRowsAreElements() throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        Map<String, Object> props = new HashMap<>();
        List<Map<String, Object>> rows = List.of(row("Bob", 42), row("Ann", 7));

        ObjectResult result = new ObjectResult();
        SingleSaxWriter writer = new SingleSaxWriter(
                config(Direction.OUTPUT, "out$", HashMapSaxWriterFactory.class.getName()), props,
                new IOConfigCache(cl), cl, result, null);
        List<String> elements = new ArrayList<>();
        XMLFilterImpl recorder = new XMLFilterImpl() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                elements.add(localName);
                super.startElement(uri, localName, qName, atts);
            }
        };
        recorder.setContentHandler(writer);
        SingleSaxReader reader = new SingleSaxReader(
                config(Direction.INPUT, "in$", HashMapSaxReaderFactory.class.getName()), props,
                new IOConfigCache(cl), cl, new ObjectSource(rows));
        reader.setContentHandler(recorder);
        reader.parse();

        assertEquals(List.of("rows", "row", "name", "age", "row", "name", "age"), elements);
        assertEquals(rows, result.getObject());
    }
}
