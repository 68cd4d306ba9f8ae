/*
 * Runs a DSQL map over a small customers XML document and checks that databaseLookup passes a
 * null, a byte array and two LocalTime values to an in-memory H2 database as parameters. The four
 * lookup results are joined with | into the output name field, so one string comparison covers
 * every binding. The executor is set up, given execution properties, a source and a result, then
 * executed and finally closed.
 */
package org.talend.transform.dsql.function;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.talend.transform.runtime.base.map.executor.MapExecutorConfigBase;
import org.talend.transform.runtime.common.MapExecutionStatus;
import org.talend.transform.runtime.common.MapLocation;
import org.talend.transform.runtime.dsql.DSQLMapExecutor;

/**
 * DSQL arguments of the database functions reach H2 (in memory) with their values: null, bytes, times.
 */
class DatabaseFunctionParametersTest {

    /**
     * Each lookup binds one argument to the ? of its query. null makes COALESCE yield none. The
     * bytes of c.name are turned back into ann by UTF8TOSTRING. The LocalTime values 10:15 and
     * 10:15:30.5 are cast to TIME and to TIME with one fractional digit. The java: calls build
     * these values and work only with the allowJavaCall property set below.
     */
    private static final String SCRIPT = "FROM customers AS r SELECT { customer = FROM r.customer AS c SELECT { id = c.id,"
            + " name = concat(databaseLookup('testdb', 'SELECT COALESCE(CAST(? AS VARCHAR), \\'none\\')', null), '|',"
            + " databaseLookup('testdb', 'SELECT UTF8TOSTRING(?)', java:call(java:new('java.lang.String', c.name), 'getBytes')), '|',"
            + " databaseLookup('testdb', 'SELECT CAST(? AS TIME)', java:call('java.time.LocalTime', 'parse', '10:15')), '|',"
            + " databaseLookup('testdb', 'SELECT CAST(? AS TIME(1))', java:call('java.time.LocalTime', 'parse', '10:15:30.5'))) } }";

    @Test
    void nullBytesAndTimesAreBoundAsTheirValues() {
        MapLocation location = new MapLocation("Demo", "DsqlDb");
        ClassLoader cl = getClass().getClassLoader();
        Properties db = new Properties();
        // These properties are registered under testdb, the name every databaseLookup call uses;
        // the mem URL keeps the database in memory.
        db.setProperty("dataMapper.driverClassName", "org.h2.Driver");
        db.setProperty("dataMapper.jdbcUrl", "jdbc:h2:mem:dsqlparms");
        DSQLMapExecutor executor = new DSQLMapExecutor();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // IO properties come from the location's resource path, loaded once with true and once
            // with false.
            executor.setUp("m", location, MapExecutorConfigBase.getIOProps(cl, location.getResourcePath(), true),
                    MapExecutorConfigBase.getIOProps(cl, location.getResourcePath(), false), Map.of("testdb", db), null, SCRIPT);
            executor.setExecutionProperties("m", Map.of("org.talend.transform.dsql.allowJavaCall", "true"));
            executor.setSource("m", new StreamSource(new StringReader("<customers><customer><id>1</id><name>ann</name>"
                    + "</customer></customers>"))).setResult("m", new StreamResult(out));
            // The status text is the failure message, so a failing lookup shows its reported
            // problem.
            MapExecutionStatus status = executor.execute("m");

            assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><customers><customer><id>1</id>"
                    + "<name>none|ann|10:15:00|10:15:30.5</name></customer></customers>",
                    out.toString(StandardCharsets.UTF_8), status.toString());
        } finally {
            // Closed in finally, so the executor is released even when the assertion fails.
            executor.close();
        }
    }
}
