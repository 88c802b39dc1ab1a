/*
 * Runs DatabaseManager against a live MariaDB through the manager that Example.init sets up: JNDI
 * lookup of data sources, connection checks and failures, tenant schema switching, queries and
 * updates that close the connection or keep it open, generated keys, truncation, and the DBCipher
 * round trip. Setup creates a schema whose name holds a backtick, so tenant switching has to quote
 * it, and each test starts from an empty example_item table.
 */
package com.wellato.middleware.db.manager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellato.middleware.db.common.DatabaseConstants;
import com.wellato.middleware.db.common.ResultProcessor;
import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.middleware.example.Example;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;

import javax.naming.InitialContext;
import javax.sql.rowset.serial.SerialBlob;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mariadb.jdbc.MariaDbDataSource;

class DatabaseManagerImplTest {

    /**
     * In the CREATE DATABASE statement the backtick is doubled, MariaDB's escape inside a quoted
     * identifier, so the schema's real name is exactly this string.
     */
    private static final String TENANT = "wellato`tenant";

    /**
     * Yields the first column of the first row, or null when there are no rows.
     */
    private static final ResultProcessor<Object, SQLException> FIRST = rs -> rs.next() ? rs.getObject(1) : null;

    private static DatabaseManager manager;

    @BeforeAll
    static void init() throws Exception {
        Example.init();
        manager = DatabaseManagerFactory.getDatabaseManager();
        manager.executeUpdateAndCloseConnection(manager.getConnection(),
                "CREATE DATABASE IF NOT EXISTS `wellato``tenant`");
    }

    @BeforeEach
    void emptyTable() throws Exception {
        // Built directly on the shared manager rather than taken from DAOFactory.
        Example.ItemDAO dao = new Example.ItemDAO(manager);
        dao.createTable();
        dao.executeUpdate("DELETE FROM example_item");
    }

    @Test
    void initLooksUpTheDataSourcesPrefixedFirstThenPlain() throws Exception {
        InitialContext context = manager.getInitialContext();
        // The admin source is bound under the prefixed name and the reports source under its plain
        // one, and both lookups return the bound object.
        assertSame(context.lookup(DatabaseConstants.DATASOURCE_JNDIPREFIX + Example.ADMIN_JNDI_NAME),
                manager.getAdminDataSource());
        assertSame(context.lookup(Example.REPORTS_JNDI_NAME), manager.getReportsDataSource());

        MariaDbDataSource prefixed = new MariaDbDataSource(Example.URL);
        context.rebind("java:comp/env/jdbc/both", prefixed);
        context.rebind("jdbc/both", new MariaDbDataSource(Example.URL));
        // When a name is bound both under java:comp/env/ and plainly, the prefixed binding is the
        // one returned.
        assertSame(prefixed, manager.getDataSource("jdbc/both"));

        // An unbound name gives null rather than an exception, and validating it gives false.
        assertNull(manager.getDataSource("jdbc/unknown"));
        assertFalse(manager.validateDatabaseConnection("jdbc/unknown"));
    }

    @Test
    void validatesAndTellsTheDatabaseType() {
        assertTrue(manager.validateDatabaseConnection(Example.ADMIN_JNDI_NAME));
        // The reports source is a MariaDB data source, so its type comes back as mariadb.
        assertEquals("mariadb", manager.getDatabaseType(manager.getReportsDataSource()));
    }

    @Test
    void getsConnectionsAndWrapsTheirFailure() throws Exception {
        try (Connection admin = manager.getConnection();
                Connection reports = manager.getConnection(manager.getReportsDataSource())) {
            assertTrue(admin.isValid(1) && reports.isValid(1));
        }
        MariaDbDataSource wrongPassword = new MariaDbDataSource(Example.URL);
        wrongPassword.setPassword("wrong");
        // The driver refuses the wrong password, and the manager rethrows that SQLException as the
        // cause of a DatabaseException.
        DatabaseException failure = assertThrows(DatabaseException.class, () -> manager.getConnection(wrongPassword));
        assertInstanceOf(SQLException.class, failure.getCause());
    }

    @Test
    void tenantConnectionSwitchesToTheQuotedSchema() throws Exception {
        try (Connection connection = manager.getConnectionForSingleOrMultiTenancy(TENANT)) {
            // SELECT DATABASE() reports the current schema, showing the connection switched to the
            // tenant.
            assertEquals(TENANT, manager.executeQueryWithoutClosingConnection(connection, FIRST, null,
                    "SELECT DATABASE()"));
        }
        // Switching to a schema that does not exist fails with DatabaseException.
        assertThrows(DatabaseException.class, () -> manager.getConnectionForSingleOrMultiTenancy("no_such_schema"));
    }

    @Test
    void queriesWithParametersAndSchema() throws Exception {
        Connection connection = manager.getConnection();
        // Passing the tenant as the schema argument makes this query run in that schema, and the
        // connection stays open afterwards.
        assertEquals(TENANT, manager.executeQueryWithoutClosingConnection(connection, FIRST, TENANT,
                "SELECT DATABASE()"));
        assertFalse(connection.isClosed());
        // The parameter 41 is bound to the placeholder, so SELECT ? + 1 gives 42; the result is
        // read as Number because the driver picks the numeric type.
        assertEquals(42L, ((Number) manager.executeQueryAndCloseConnection(connection, FIRST, null, "SELECT ? + 1",
                41)).longValue());
        assertTrue(connection.isClosed());
    }

    @Test
    void updatesClosingTheConnectionOrNot() throws Exception {
        Connection connection = manager.getConnection();
        assertEquals(1, manager.executeUpdateWithoutClosingConnection(connection,
                "INSERT INTO example_item (name) VALUES (?)", "kept open"));
        assertFalse(connection.isClosed());
        // Finds the row by the name just inserted and renames it, so one row changes and this
        // variant closes the connection.
        assertEquals(1, manager.executeUpdateAndCloseConnection(connection,
                "UPDATE example_item SET name = ? WHERE name = ?", "closed", "kept open"));
        assertTrue(connection.isClosed());
    }

    @Test
    void insertsAndGetsTheGeneratedKeys() throws Exception {
        // Keys come back whether no key columns or the id column is named, and two inserts in a
        // row get ids one apart, for example 7 then 8.
        Object first = manager.executeInsertAndGetGeneratedKeys(manager.getConnection(), FIRST,
                "INSERT INTO example_item (name) VALUES (?)", null, "a");
        Object second = manager.executeInsertAndGetGeneratedKeys(manager.getConnection(), FIRST,
                "INSERT INTO example_item (name) VALUES (?)", new String[] {"id"}, "b");
        assertEquals(((Number) first).longValue() + 1, ((Number) second).longValue());
    }

    @Test
    void truncatesATable() throws Exception {
        new Example.ItemDAO(manager).insert("gone");
        Connection connection = manager.getConnection();
        // Truncation closes the connection it was given and leaves the table with a row count of
        // 0.
        manager.executeTruncateAndCloseConnection(connection, "TRUNCATE TABLE example_item");
        assertTrue(connection.isClosed());
        assertEquals(0L, ((Number) manager.executeQueryAndCloseConnection(manager.getConnection(), FIRST, null,
                "SELECT COUNT(*) FROM example_item")).longValue());
    }

    @Test
    void compressesAndEncryptsStreamsAndBlobs() throws Exception {
        byte[] original = "some content, some content, some content".getBytes(StandardCharsets.UTF_8);
        DBCipher cipher = manager.getCompressorAndDecryptor();
        // Compressing a stream and then uncompressing it with a content type must give back the
        // exact original bytes.
        assertArrayEquals(original, cipher.uncompressAndDecrypt(
                cipher.compressAndEncrpyt(new ByteArrayInputStream(original)), "text/plain").readAllBytes());

        // The Blob output is bound to SELECT ? and read back as a Blob, so this round trip goes
        // through the database.
        byte[] stored = cipher.compressAndEncrypt(new SerialBlob(original)).readAllBytes();
        ResultProcessor<byte[], IOException> uncompressed = rs -> {
            rs.next();
            Blob blob = rs.getBlob(1);
            // A manager built from nulls returns null from uncompress, while the initialised
            // manager restores the original bytes.
            assertNull(new DatabaseManagerImpl(null, null, null).uncompress(blob, "text/plain"));
            return manager.uncompress(blob, "text/plain").readAllBytes();
        };
        assertArrayEquals(original, manager.executeQueryAndCloseConnection(manager.getConnection(), uncompressed,
                null, "SELECT ?", stored));
    }
}
