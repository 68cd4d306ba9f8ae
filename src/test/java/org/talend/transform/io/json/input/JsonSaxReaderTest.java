/*
 * Reads JSON through JsonSaxReaderFactory and writes the events as CSV through SaxPipe.run, and
 * also runs a stored map through MapExecutorCommandLine. The schema is an array of row records
 * with a required name and a nullable age. Both clean inputs have to produce the same CSV. Syntax
 * errors throw JsonSaxReaderException with a location, while an unknown member gives a warning and
 * the rest is still read.
 */
package org.talend.transform.io.json.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.transform.io.SaxPipe.element;
import static org.talend.transform.io.SaxPipe.run;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.io.config.CsvRepConfig;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.JsonRepConfig;
import org.talend.transform.io.config.NewLineType;
import org.talend.transform.runtime.common.MapExecutorCommandLine;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JSON read through the factory named in the input configuration, and written as CSV or by a map.
 */
class JsonSaxReaderTest {

    private static final String SCHEMA = "{\"type\":\"record\",\"name\":\"rows\",\"fields\":[{\"name\":\"row\",\"type\":"
            + "{\"type\":\"array\",\"items\":{\"type\":\"record\",\"name\":\"row\",\"fields\":["
            + "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"age\",\"type\":[\"null\",\"string\"]}]}}}]}";

    private static final String JSON = "{\"row\":[{\"name\":\"Bob\",\"age\":\"42\"},{\"name\":\"Ann\",\"age\":null}]}";

    /**
     * The header comes from the field names, Ann's null age becomes an empty field after the
     * comma, and lines end with UNIX newlines.
     */
    private static final String CSV = "name,age\nBob,42\nAnn,\n";

    @TempDir
    Path _dir;

    private static String toCsv(String json, JsonRepConfig repConfig, DefaultHandler errorHandler) throws Exception {
        ElementIOConfig in = element(SCHEMA, JsonSaxReaderFactory.class.getName(), repConfig);
        ElementIOConfig out = element(SCHEMA, "org.talend.transform.io.csv.CsvSaxWriterFactory",
                new CsvRepConfig().setNewLineType(NewLineType.UNIX));
        // JSON goes in as UTF-8 bytes, and the CSV bytes come back decoded the same way.
        return new String(run(json.getBytes(StandardCharsets.UTF_8), in, out, errorHandler), StandardCharsets.UTF_8);
    }

    @Test
    void jsonRowsWrittenAsCsv() throws Exception {
        assertEquals(CSV, toCsv(JSON, new JsonRepConfig(), null));
    }

    @Test
    void jsonRowsReadByMapOfCommandLine() throws Exception {
        Path in = Files.writeString(_dir.resolve("in.json"), JSON);
        Path out = _dir.resolve("out.xml");

        // The map is found by project and map name. Its expected output puts age in an attribute
        // and name in the element text, with the null age as an empty attribute.
        MapExecutorCommandLine.main(new String[] { "-project", "Demo", "-map", "Json", "-in", in.toString(), "-out",
                out.toString() });

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><out><p age=\"42\">Bob</p><p age=\"\">Ann</p></out>",
                Files.readString(out));
    }

    @Test
    void unclosedArrayFailsAtItsLineAndColumn() {
        JsonSaxReaderException e = assertThrows(JsonSaxReaderException.class,
                () -> toCsv("{\"row\":[", new JsonRepConfig(), null));

        assertEquals(1, e.getLineNumber());
        // The text has 8 characters, so column 8 is the unclosed '['.
        assertEquals(8, e.getColumnNumber());
    }

    @Test
    void unknownMemberIsWarnedAtItsPlaceAndTheRestRead() throws Exception {
        List<SAXParseException> warnings = new ArrayList<>();
        DefaultHandler errorHandler = new DefaultHandler() {
            @Override
            public void warning(SAXParseException e) {
                warnings.add(e);
            }
        };
        String json = "{\"row\":[{\"name\":\"Bob\",\"age\":\"42\"},\n {\"name\":\"Ann\",\"nick\":\"A\"}]}";

        // Location tracking is switched on so that the warning can carry a position. Dropping nick
        // and leaving Ann's age out still yields the same CSV.
        assertEquals(CSV, toCsv(json, new JsonRepConfig().setReaderRequiresLocationTracking(true), errorHandler));
        assertEquals(1, warnings.size());
        assertTrue(warnings.get(0).getMessage().contains("nick"), warnings.get(0).getMessage());
        assertEquals(2, warnings.get(0).getLineNumber());
        // On the second line, column 23 is the opening quote of the value "A" that follows
        // "nick":.
        assertEquals(23, warnings.get(0).getColumnNumber());
    }
}
