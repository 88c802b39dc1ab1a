/*
 * Provides the working setup that main and the tests use. init binds two MariaDB data sources in
 * an in-memory, shared JNDI context, then passes their names and a gzip-based DBCipher to
 * DatabaseManagerFactory; this must happen before any DAO is requested. ItemDAO adds table
 * creation and a keyed insert on top of BaseDAO, and main runs init, inserts two rows and prints
 * the rows from the first key on.
 */
package com.wellato.middleware.example;

import com.wellato.middleware.common.MiddlewareBiFunction;
import com.wellato.middleware.common.MiddlewareFunction;
import com.wellato.middleware.db.common.DatabaseConstants;
import com.wellato.middleware.db.dao.BaseDAO;
import com.wellato.middleware.db.dao.DAOFactory;
import com.wellato.middleware.db.manager.DBCipherImpl;
import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Plays the host middleware's part: binds the DataSources in JNDI, builds a DBCipher, initialises the
 * DatabaseManager and works through a DAO.
 */
public final class Example {

    /**
     * A system property can override each value; the default URL names the user in its query
     * string and gives no password.
     */
    public static final String URL = System.getProperty("db.url", "jdbc:mariadb://localhost:3306/test?user=root");

    public static final String ADMIN_JNDI_NAME =
            System.getProperty(DatabaseConstants.SERVER_CONSOLE_DATASOURCE, "jdbc/admin");

    public static final String REPORTS_JNDI_NAME =
            System.getProperty(DatabaseConstants.REPORTS_CONSOLE_DATASOURCE, "jdbc/reports");

    public static void main(String[] args) throws Exception {
        init();
        ItemDAO dao = DAOFactory.getDAO(ItemDAO.class);
        dao.createTable();
        long first = dao.insert("first");
        long second = dao.insert("second");
        System.out.println("generated keys: " + first + ", " + second);
        dao.executeQuery(rs -> {
            while (rs.next()) {
                System.out.println(rs.getLong("id") + " " + rs.getString("name"));
            }
            return null;
        }, null, "SELECT id, name FROM example_item WHERE id >= ? ORDER BY id", first);
    }

    public static void init() throws Exception {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        // The shared flag makes each new InitialContext see the same in-memory bindings, which is
        // how the manager and the tests find what is bound here.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        InitialContext context = new InitialContext();
        // Only the admin source is bound under the prefix and the reports source under its plain
        // name, so the manager's lookups have to find both forms.
        context.rebind(DatabaseConstants.DATASOURCE_JNDIPREFIX + ADMIN_JNDI_NAME, new MariaDbDataSource(URL));
        context.rebind(REPORTS_JNDI_NAME, new MariaDbDataSource(URL));
        // The manager gets the plain names, not the prefixed binding name.
        DatabaseManagerFactory.initDatabaseManager(ADMIN_JNDI_NAME, REPORTS_JNDI_NAME, gzipCipher());
    }

    public static DBCipherImpl gzipCipher() {
        MiddlewareFunction<InputStream, byte[], Exception> compress = in -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Closing the GZIP stream writes its trailer, so the buffer is read only after the try
            // block ends.
            try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
                in.transferTo(gzip);
            }
            return out.toByteArray();
        };
        MiddlewareBiFunction<InputStream, String, byte[], Exception> uncompress =
                (in, contentType) -> new GZIPInputStream(in).readAllBytes();
        MiddlewareFunction<Blob, byte[], Exception> compressBlob = blob -> compress.apply(blob.getBinaryStream());
        MiddlewareBiFunction<Blob, String, byte[], Exception> uncompressBlob = (blob, contentType) ->
                uncompress.apply(Base64.getDecoder().wrap(blob.getBinaryStream()), contentType);
        return new DBCipherImpl(compress, uncompress, compressBlob, uncompressBlob);
    }

    public static class ItemDAO extends BaseDAO {

        public ItemDAO(DatabaseManager dbManager) {
            super(dbManager);
        }

        public void createTable() throws SQLException {
            executeUpdate("CREATE TABLE IF NOT EXISTS example_item (id INT AUTO_INCREMENT PRIMARY KEY, "
                    + "name VARCHAR(100))");
        }

        public long insert(String name) throws SQLException {
            // Returns the first generated key, or -1 when no key row comes back; null asks for
            // keys without naming any columns.
            return executeInsertAndGetGeneratedKeys(rs -> rs.next() ? rs.getLong(1) : -1,
                    "INSERT INTO example_item (name) VALUES (?)", null, name);
        }
    }

    private Example() {

    }
}
