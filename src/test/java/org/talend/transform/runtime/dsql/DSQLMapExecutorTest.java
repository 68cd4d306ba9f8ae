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

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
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

    private static final String JAVA_CALL = "org.talend.transform.dsql.allowJavaCall";

    private static final String IN = "<customers><customer><id>1</id><name>ann</name></customer>"
            + "<customer><id>2</id><name>bob</name></customer></customers>";

    @TempDir
    Path _dir;

    private static MapExecutionStatus execute(String map, ByteArrayOutputStream out) {
        MapExecutor executor = MapExecutorFactory.forDSQL().createNew();
        assertInstanceOf(DSQLMapExecutor.class, executor);
        executor.setUp(map, new MapLocation("Demo", map));
        executor.setExecutionProperties(map, Collections.singletonMap(JAVA_CALL, "true"));
        executor.setSource(map, new StreamSource(new StringReader(IN))).setResult(map, new StreamResult(out));
        return executor.execute(map);
    }

    @Test
    void commandLineRunsTheScriptOverTheCustomers() throws Exception {
        Path in = Files.writeString(_dir.resolve("in.xml"), IN);
        Path out = _dir.resolve("out.xml");
        MapExecutorCommandLine.main(new String[] { "-dsql", "-project", "Demo", "-map", "DsqlUpper", "-in", in.toString(),
                "-out", out.toString(), "-prop", JAVA_CALL + "=true" });

        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><customers><customer><id>1</id><name>ANN</name></customer>"
                + "<customer><id>2</id><name>BOB</name></customer></customers>", Files.readString(out));
    }

    @Test
    void runEndsWithStatusOk() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MapExecutionStatus status = execute("DsqlUpper", out);

        assertFalse(status.getHighestSeverityLevel().isGreaterThan(SeverityLevel.INFO), status.toString());
        assertTrue(new String(out.toByteArray(), StandardCharsets.UTF_8).contains("<name>BOB</name>"));
    }

    @Test
    void scriptErrorIsAStatusItem() {
        MapExecutionStatus status = execute("DsqlBad", new ByteArrayOutputStream());

        StatusItem item = status.getFirstNonInfo();
        assertEquals(StatusItem.RUNTIME_EXECUTING_MAP, item.getCode(), status.toString());
        assertTrue(item.getSeverityLevel().isGreaterThan(SeverityLevel.WARN), status.toString());
        assertTrue(status.toString().contains("noSuchFunction"), status.toString());
    }
}
