/*
 * Tests SingleSaxReader and SingleSaxWriter directly, with configurations built from one rows
 * schema of name and age records. The first test passes Java maps through the hash-map reader and
 * writer, with a recording filter between them. Other tests check when a bad factory name fails
 * and how the error handler reaches a reader wrapped by the trim filter. They also check that
 * ignoring skip lines leaves the cached CSV configuration alone, and how an XML date and timestamp
 * come out as Java values.
 */
package org.talend.transform.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.config.CsvRepConfig;
import org.talend.transform.io.config.Direction;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfig;
import org.talend.transform.io.config.IOConfigCache;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.config.MapRepConfig;
import org.talend.transform.io.config.RepConfigBase;
import org.talend.transform.io.config.XmlRepConfig;
import org.talend.transform.io.csv.CsvConfiguration;
import org.talend.transform.io.csv.CsvSaxReaderFactory;
import org.talend.transform.io.hashmap.HashMapSaxReaderFactory;
import org.talend.transform.io.hashmap.HashMapSaxWriterFactory;
import org.talend.transform.io.xml.XmlSaxReaderFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLFilterImpl;

class SingleSaxReaderWriterTest {

    /**
     * Schema used by config: a rows record holding an array row of records with a string name and
     * an int age.
     */
    private static final String ROWS_SCHEMA = "{\"type\":\"record\",\"name\":\"rows\",\"fields\":[{\"name\":\"row\",\"type\":"
            + "{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"row\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":\"int\"}]}}}]}";

    private final ClassLoader _cl = getClass().getClassLoader();

    /**
     * Properties handed to the readers and writers. JUnit creates a new test instance per test
     * method by default, so each test starts with an empty map.
     */
    private final Map<String, Object> _props = new HashMap<>();

    /**
     * Builds a configuration with one element, under the given path, using ROWS_SCHEMA.
     */
    private static IOConfig config(Direction direction, String path, String factoryClass, RepConfigBase<?> repConfig) {
        return new IOConfig(direction).addElementIOConfig(path, ElementIOConfig.newBuilder()
                .setSchemaAsString(ROWS_SCHEMA).setFactoryClass(factoryClass).setRepConfig(repConfig).build());
    }

    /**
     * LinkedHashMap keeps name before age when the map is iterated.
     */
    private static Map<String, Object> row(String name, int age) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("name", name);
        row.put("age", age);
        return row;
    }

    @Test
    void mapsComeBackEqualAndRowsAreElements() throws Exception {
        List<Map<String, Object>> rows = List.of(row("Bob", 42), row("Ann", 7));
        ObjectResult result = new ObjectResult();
        SingleSaxWriter writer = new SingleSaxWriter(
                config(Direction.OUTPUT, "out$", HashMapSaxWriterFactory.class.getName(), new MapRepConfig()), _props,
                new IOConfigCache(_cl), _cl, result, null);
        List<String> elements = new ArrayList<>();
        // Records each element's local name and then forwards the event, so the writer still
        // receives every event.
        XMLFilterImpl recorder = new XMLFilterImpl() {
            @Override
            public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
                elements.add(localName);
                super.startElement(uri, localName, qName, atts);
            }
        };
        recorder.setContentHandler(writer);
        SingleSaxReader reader = new SingleSaxReader(
                config(Direction.INPUT, "in$", HashMapSaxReaderFactory.class.getName(), new MapRepConfig()), _props,
                new IOConfigCache(_cl), _cl, new ObjectSource(rows));
        reader.setContentHandler(recorder);
        reader.parse();

        // The reader reports the root rows, then for each map a row element with its name and age
        // children.
        assertEquals(List.of("rows", "row", "name", "age", "row", "name", "age"), elements);
        // Feeding those events to the map writer rebuilds a list equal to the input.
        assertEquals(rows, result.getObject());
    }

    @Test
    void unknownOrMissingFactoryClassFailsWithIOConfigException() {
        SingleSaxReader reader = new SingleSaxReader(
                config(Direction.INPUT, "in$", "no.such.Factory", new MapRepConfig()), _props,
                new IOConfigCache(_cl), _cl, new ObjectSource(List.of()));
        // Building the reader does not fail; parse fails when it meets the unknown factory, and
        // the message names the class.
        IOConfigException e = assertThrows(IOConfigException.class, reader::parse);
        assertTrue(e.getMessage().contains("no.such.Factory"), e.getMessage());

        IOConfig noFactory = config(Direction.OUTPUT, "out$", null, new MapRepConfig());
        // A writer with no factory class fails in its constructor.
        assertThrows(IOConfigException.class,
                () -> new SingleSaxWriter(noFactory, _props, new IOConfigCache(_cl), _cl, new ObjectResult(), null));
    }

    @Test
    void errorHandlerReachesTheReaderUnderTheTrimFilter() {
        // setTrimInput(true) makes getSaxReader return a FilterSaxReader wrapped around the
        // factory's reader.
        SingleSaxReader reader = new SingleSaxReader(config(Direction.INPUT, "in$",
                HashMapSaxReaderFactory.class.getName(), new MapRepConfig().setTrimInput(true)), _props,
                new IOConfigCache(_cl), _cl, new ObjectSource(List.of()));
        DefaultHandler handler = new DefaultHandler();
        // The handler is set before the inner reader is built; the assertion checks that it was
        // passed down to the wrapped target.
        reader.setErrorHandler(handler);
        Map.Entry<String, ElementIOConfig> entry = reader.getIOConfig().getTopElementIOConfig();

        FilterSaxReader trim = (FilterSaxReader) reader.getSaxReader(entry.getKey(), entry.getValue(), _props);

        assertSame(handler, trim.getTargetSaxReader().getErrorHandler());
    }

    @Test
    void ignoringSkipLinesLeavesTheCachedConfigurationAlone() {
        IOConfigCache cache = new IOConfigCache(_cl);
        IOConfig config = config(Direction.INPUT, "in$", CsvSaxReaderFactory.class.getName(),
                new CsvRepConfig().setSkipHeaderReading(true));
        SingleSaxReader reader = new SingleSaxReader(config, _props, cache, _cl, new ObjectSource(""));
        // ignoreSkipLines(true) leaves header skipping on in the CsvConfiguration kept in the
        // cache, even after getSaxReader has run.
        reader.ignoreSkipLines(true);
        Map.Entry<String, ElementIOConfig> entry = config.getTopElementIOConfig();

        reader.getSaxReader(entry.getKey(), entry.getValue(), _props);

        assertTrue(((CsvConfiguration) cache.getConfiguration(entry.getKey(), entry.getValue())).isSkipHeaderReading());
    }

    @Test
    void aBareDateBecomesACalendarAndADateTimeKeepsItsOffset() throws Exception {
        // on is an int date with the calendar data format; at is a timestamp in milliseconds.
        String schema = "{\"type\":\"record\",\"name\":\"rows\",\"fields\":[{\"name\":\"row\",\"type\":"
                + "{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"row\",\"fields\":[{\"name\":\"on\","
                + "\"type\":{\"type\":\"int\",\"logicalType\":\"date\",\"talend.data.format\":\"calendar\"}},"
                + "{\"name\":\"at\",\"type\":{\"type\":\"long\",\"logicalType\":\"timestamp-millis\"}}]}}}]}";
        StreamSource xml = new StreamSource(new StringReader("<rows><row><on>2024-03-15</on><at>2024-03-15T10:00:00+05:00</at></row></rows>"));
        ObjectResult result = new ObjectResult();
        SingleSaxWriter writer = new SingleSaxWriter(new IOConfig(Direction.OUTPUT).addElementIOConfig("out$",
                SaxPipe.element(schema, HashMapSaxWriterFactory.class.getName(), new MapRepConfig())), _props,
                new IOConfigCache(_cl), _cl, result, null);
        SingleSaxReader reader = new SingleSaxReader(new IOConfig(Direction.INPUT).addElementIOConfig("in$",
                SaxPipe.element(schema, XmlSaxReaderFactory.class.getName(), new XmlRepConfig())), _props,
                new IOConfigCache(_cl), _cl, xml);
        reader.setContentHandler(writer);
        reader.parse();

        Map<?, ?> row = (Map<?, ?>) ((List<?>) result.getObject()).get(0);
        Calendar on = (Calendar) row.get("on");
        // The calendar is read back in the system default zone, so the expected day is compared in
        // that same zone.
        assertEquals(LocalDate.of(2024, 3, 15), on.toInstant().atZone(ZoneId.systemDefault()).toLocalDate());
        // The offset is applied: 10:00 at +05:00 is 05:00 UTC.
        assertEquals(Instant.parse("2024-03-15T05:00:00Z"), ((Date) row.get("at")).toInstant());
    }
}
