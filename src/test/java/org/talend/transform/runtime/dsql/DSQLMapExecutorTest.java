package org.talend.transform.runtime.dsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.runtime.base.map.executor.MapExecutionDatabase;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapExecutor;
import org.talend.transform.runtime.common.MapExecutorCommandLine;
import org.talend.transform.runtime.common.MapExecutorFactory;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.common.SeverityLevel;
import org.talend.transform.runtime.common.StatusItem;

/**
 * DSQL maps of project Demo (test resources) run by the DSQL runtime found through the service file.
 */
class DSQLMapExecutorTest {

    /**
     * Property that lets DSQL scripts call Java. DsqlUpper runs with it set to true.
     */
    private static final String JAVA_CALL = "org.talend.transform.dsql.allowJavaCall";

    private static final String IN = "<customers><customer><id>1</id><name>ann</name></customer>"
            + "<customer><id>2</id><name>bob</name></customer></customers>";

    private static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private static final List<String> NONE = Collections.emptyList();

    @TempDir
    Path _dir;

    /**
     * Runs one map of project Demo under its own name. The executor is closed even when execution
     * throws.
     */
    private static MapExecutionStatus execute(String map, Map<String, Object> props, ByteArrayOutputStream out) {
        MapExecutor executor = MapExecutorFactory.forDSQL().createNew();
        assertInstanceOf(DSQLMapExecutor.class, executor);
        try {
            executor.setUp(map, new MapLocation("Demo", map));
            executor.setExecutionProperties(map, props);
            executor.setSource(map, new StreamSource(new StringReader(IN))).setResult(map, new StreamResult(out));
            return executor.execute(map);
        } finally {
            ((DSQLMapExecutor) executor).close();
        }
    }

    @Test
    void commandLineRunsTheScriptOverTheCustomers() throws Exception {
        Path in = Files.writeString(_dir.resolve("in.xml"), IN);
        Path out = _dir.resolve("out.xml");
        MapExecutorCommandLine.main(new String[] { "-dsql", "-project", "Demo", "-map", "DsqlUpper", "-in", in.toString(),
                "-out", out.toString(), "-prop", JAVA_CALL + "=true" });

        assertEquals(XML + "<customers><customer><id>1</id><name>ANN</name></customer>"
                + "<customer><id>2</id><name>BOB</name></customer></customers>", Files.readString(out));
    }

    @Test
    void runEndsWithStatusOk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MapExecutionStatus status = execute("DsqlUpper", Map.of(JAVA_CALL, "true"), out);

        // Passes only when no item is above INFO.
        assertFalse(status.getHighestSeverityLevel().isGreaterThan(SeverityLevel.INFO), status.toString());
        assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("<name>BOB</name>"));
    }

    @Test
    void presentValuesAndMapsOfEachRecord() throws Exception {
        // Each order has two of the three fields nick, note and city. The fields first and last
        // take the present ones, in document order.
        String orders = "<orders><o><nick>n1</nick><city>c1</city></o><o><note>t2</note><city>c2</city></o>"
                + "<o><note>t3</note><nick>n3</nick></o></orders>";
        assertEquals(XML + "<res><r><first>n1</first><last>c1</last></r><r><first>t2</first><last>c2</last></r>"
                + "<r><first>t3</first><last>n3</last></r></res>", commandLine("DsqlPresent", orders));
        // DsqlToMap gives each record's present fields as key and value entries, in document
        // order.
        assertEquals(XML + "<res>" + entries("nick", "n1", "city", "c1") + entries("note", "t2", "city", "c2")
                + entries("note", "t3", "nick", "n3") + "</res>", commandLine("DsqlToMap", orders));
    }

    /**
     * Takes keys and values in pairs; an odd count throws on the missing value.
     */
    private static String entries(String... keysAndValues) {
        StringBuilder m = new StringBuilder("<r><m>");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.append("<entry><key>").append(keysAndValues[i]).append("</key><value>").append(keysAndValues[i + 1])
                    .append("</value></entry>");
        }
        return m.append("</m></r>").toString();
    }

    /**
     * Rewrites in.xml on every call, so each run reads only its own input. These runs do not set
     * the Java call property.
     */
    private String commandLine(String map, String in) throws Exception {
        Path out = _dir.resolve(map + ".xml");
        MapExecutorCommandLine.main(new String[] { "-dsql", "-project", "Demo", "-map", map, "-in",
                Files.writeString(_dir.resolve("in.xml"), in).toString(), "-out", out.toString() });
        return Files.readString(out);
    }

    @Test
    void scriptErrorIsAStatusItem() {
        // an unknown function, found while the script is parsed, and too many arguments, found while it is checked
        Map.of("DsqlBad", "noSuchFunction", "DsqlArity", "right").forEach((map, function) -> {
            MapExecutionStatus status = execute(map, Map.of(), new ByteArrayOutputStream());

            StatusItem item = status.getFirstNonInfo();
            assertEquals(StatusItem.RUNTIME_EXECUTING_MAP, item.getCode(), status.toString());
            assertTrue(item.getSeverityLevel().isGreaterThan(SeverityLevel.WARN), status.toString());
            assertTrue(status.toString().contains(function), status.toString());
            assertTrue(status.toString().contains("line 2, column 69"), status.toString());
        });
    }

    @Test
    void databaseLookupReadsTheNameOfEachCustomer() {
        Map<String, Object> props = Map.of("db.name", "dsqltest");
        MapExecutionDatabase db = new MapExecutionDatabase();
        // Same project and db.name as the run below, so the map reads the table created here.
        db.setUp(getClass().getClassLoader(), new MapLocation("Demo", "DsqlDb"));
        try {
            // the database in memory lives while this pool is open
            db.update("testdb", props, "CREATE TABLE customer(id INTEGER PRIMARY KEY, name VARCHAR(50))", NONE, NONE);
            db.update("testdb", props, "INSERT INTO customer VALUES (1, 'Ann'), (2, 'Bob')", NONE, NONE);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MapExecutionStatus status = execute("DsqlDb", props, out);

            assertFalse(status.getHighestSeverityLevel().isGreaterThan(SeverityLevel.INFO), status.toString());
            assertEquals(XML + "<customers><customer><id>1</id><name>Ann</name></customer>"
                    + "<customer><id>2</id><name>Bob</name></customer></customers>", out.toString(StandardCharsets.UTF_8));
        } finally {
            db.close();
        }
    }
}
