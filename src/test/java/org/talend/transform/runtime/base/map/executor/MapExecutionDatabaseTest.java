package org.talend.transform.runtime.base.map.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.talend.transform.io.db.DatabaseException;
import org.talend.transform.runtime.common.MapLocation;

/**
 * The database "testdb" of project ExecBase is an H2 database in memory, named by the execution
 * property db.name; it lives as long as a connection of its pool is open.
 */
class MapExecutionDatabaseTest {

    private static final List<String> NONE = Collections.emptyList();

    /**
     * One type code per parameter, at the same index as the parameter value.
     */
    private static final List<String> INTEGER = List.of("4");

    private final MapExecutionDatabase _db = new MapExecutionDatabase();

    private final Map<String, Object> _props = Map.of("db.name", "b4test");

    /**
     * Every test starts from a fresh table. The close in closePools drops the in-memory database,
     * so this CREATE TABLE never meets the table of an earlier test.
     */
    @BeforeEach
    void createTable() {
        _db.setUp(getClass().getClassLoader(), new MapLocation("ExecBase", "Any"));
        _db.update("testdb", _props, "CREATE TABLE customer(id INTEGER PRIMARY KEY, name VARCHAR(50))", NONE, NONE);
        _db.update("testdb", _props, "INSERT INTO customer VALUES (1, 'Ann')", NONE, NONE);
    }

    @AfterEach
    void closePools() {
        _db.close();
    }

    @Test
    void lookupAndUpdate() {
        assertEquals("Ann", _db.lookup("testdb", _props, "SELECT name FROM customer WHERE id = ?", List.of("1"), INTEGER));

        // Parameters bind in order, each with the type code at the same index.
        _db.update("testdb", _props, "UPDATE customer SET name = ? WHERE id = ?", List.of("Bob", "1"), List.of("12", "4"));

        assertEquals("Bob", _db.lookup("testdb", _props, "SELECT name FROM customer WHERE id = ?", List.of("1"), INTEGER));
    }

    @Test
    void timestampParameterWithNegativeOffsetIsReadAsAnInstant() {
        // The offset is applied: 03:04:05 at -05:00 is 08:04:05 UTC.
        assertEquals("2020-01-02T08:04:05Z", _db.lookup("testdb", _props, "SELECT CAST(? AS TIMESTAMP)",
                List.of("2020-01-02T03:04:05-05:00"), List.of("93")));
    }

    @Test
    void unknownDatabaseIdFails() {
        DatabaseException e = assertThrows(DatabaseException.class,
                () -> _db.lookup("nodb", _props, "SELECT 1", NONE, NONE));

        // The database id names a properties file in the project's Databases folder.
        assertEquals("Database configuration file not found: ExecBase/Databases/nodb.properties", e.getMessage());
    }

    @Test
    void closeClosesThePools() {
        _db.close();

        // The in-memory database went with the last connection: a new pool finds no table.
        assertThrows(DatabaseException.class,
                () -> _db.lookup("testdb", _props, "SELECT name FROM customer WHERE id = ?", List.of("1"), INTEGER));
    }
}
