/*
 * Resolves JNDI data sources once at construction and runs JDBC statements against connections
 * that callers pass in or get from the admin source. The public query, insert and update methods
 * come in pairs. The two methods in a pair differ only in whether the connection is closed
 * afterwards and whether a non-autocommit connection is committed. Each pair delegates to one
 * private helper, which prepares the statement, binds parameters by position and closes its own
 * statements and result sets. Schema switching wraps the name in the driver's identifier quote
 * before issuing USE, and one lazily built InitialContext serves every lookup.
 */
package com.wellato.middleware.db.manager;

import static com.wellato.middleware.common.Closer.closeAllQuietly;
import static com.wellato.middleware.common.Closer.closeQuietly;
import static com.konylabs.middleware.exceptions.Opstatus.MW_DB_SERVER_BUSY;
import static com.wellato.middleware.db.common.DatabaseConstants.DATASOURCE_JNDIPREFIX;

import com.wellato.middleware.db.common.ResultProcessor;
import com.wellato.middleware.db.exceptions.DatabaseException;
import com.wellato.mobilefabric.temenos.Logger;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;

public class DatabaseManagerImpl implements DatabaseManager {

	private static final Logger LOGGER = Logger.getLogger(DatabaseManagerImpl.class);

	/**
	 * Looked up once in the constructor; null when neither form of the JNDI name resolves, in
	 * which case the getConnection methods return null.
	 */
	private final DataSource konyAdminDatasource;

	private final DataSource konyReportDataSource;

	private final String adminJndiName;

	private final String reportsJndiName;

	/**
	 * May be null, in which case uncompress returns null for every blob.
	 */
	private final DBCipher compressorAndDecryptor;

	/**
	 * Field initializers run before the constructor body, so the context already exists when the
	 * constructor performs its data source lookups.
	 */
	private InitialContext context = getInitialContext();

	public DatabaseManagerImpl(String adminJndiName, String reportsJndiName, DBCipher compressorAndDecryptor) {
        this.adminJndiName = adminJndiName;
        this.reportsJndiName = reportsJndiName;
        // Lookups happen here rather than per call, so a data source bound after construction is
        // never picked up by this instance.
        konyAdminDatasource = getDataSource(getAdminJndiName());
        konyReportDataSource = getDataSource(getReportsJndiName());
        this.compressorAndDecryptor = compressorAndDecryptor;
	}

	/**
	 * Tries the name with the prefix first and then the name as given. For example
	 * "jdbc/mysqldb_live" is looked up with the prefix prepended and, if that fails, as
	 * "jdbc/mysqldb_live" itself. A name that already carries the prefix or contains a colon is
	 * looked up only as given. Blank names return null without any lookup.
	 */
	public DataSource getDataSource(String dataSourceName) {
		DataSource dataSourceObject = null;
		String actualJndiName = dataSourceName;
		LOGGER.D().debugLog(Logger.T, "Inside getDataSource method.");
		if (StringUtils.isNotBlank(dataSourceName)) {

			// If the string is not prefixed with "java:comp/env/" and is just configured like "jdbc/mysqldb_live".
			if (!dataSourceName.startsWith(DATASOURCE_JNDIPREFIX) && dataSourceName.indexOf(':') == -1) {
				dataSourceName = DATASOURCE_JNDIPREFIX + dataSourceName;
				dataSourceObject = getDataSourceObject(dataSourceName);
			}
			if (dataSourceObject == null) {
				dataSourceObject = getDataSourceObject(actualJndiName);
				if (dataSourceObject == null) {
					// When the prefix was added, the logged name is the prefixed form, even though
					// the last lookup used the original name.
					LOGGER.E().errorLog(Logger.T, "Unable to get data source for {}", dataSourceName);
				}
			}
		}
		return dataSourceObject;
	}

	/**
	 * Returns null for a null data source instead of throwing; a driver SQLException is wrapped
	 * with the server-busy status.
	 */
	public Connection getConnection(DataSource dataSource) throws DatabaseException {
		Connection dbConnection = null;
		LOGGER.D().traceLog(Logger.T, "Getting DB connection");
		if (dataSource != null) {
			LOGGER.D().traceLog(Logger.T, "Datasource obtained");
			try {
				dbConnection = dataSource.getConnection();
			} catch (SQLException e) {
				throw new DatabaseException(e, MW_DB_SERVER_BUSY, e.getMessage());
			}
		}
		return dbConnection;
	}

	/**
	 * Returns an admin connection, switched to the tenant's schema when an identifier is given;
	 * the caller owns the connection and must close it.
	 */
	public Connection getConnectionForSingleOrMultiTenancy(String tenantIdentifier) throws DatabaseException {
		Connection connection = getConnection(getAdminDataSource());
		if (StringUtils.isNotBlank(tenantIdentifier)) {
			Statement stmt = null;
			LOGGER.D().debugLog(Logger.T, "Getting connection with schema name: {}",tenantIdentifier);
			try {
				stmt = connection.createStatement();
				stmt.execute("USE " + quoteIdentifier(connection, tenantIdentifier));
			} catch (SQLException e) {
				// On failure the connection is closed before throwing, so the caller never
				// receives a connection it would have to clean up.
				closeAllQuietly(connection);
				throw new DatabaseException(e, MW_DB_SERVER_BUSY, e.getMessage());
			} finally {
				closeQuietly(stmt);
			}
		}
		return connection;
	}

	/**
	 * True only when the name resolves and a connection opens. The connection is closed at once,
	 * so this method only probes reachability.
	 */
	public boolean validateDatabaseConnection(String dataSourceName) {
		DataSource ds = getDataSource(dataSourceName);
		boolean success = false;
		if (ds != null) {
			Connection connection = null;
			try {
				connection = getConnection(ds);
				success = connection != null;
			} catch (DatabaseException ex) {
				LOGGER.E().errorLog(Logger.T, "FATAL ERROR: unable to connect to DB {}", dataSourceName);
				LOGGER.E().errorLog(Logger.T, "{}", ex);
			} finally {
				closeQuietly(connection);
			}
		}
		return success;
	}

	/**
	 * Synchronized so that concurrent first calls build one context. A NamingException leaves the
	 * field null, so the next call tries again.
	 */
	public synchronized InitialContext getInitialContext() {
		if (context == null) {
			try {
				context = new InitialContext();
			} catch (NamingException ex) {
				LOGGER.E().errorLog(Logger.T, "ERROR : Error while building the Initial Context ", ex);
			}
		}
		return context;
	}

	public DataSource getAdminDataSource() {
		return konyAdminDatasource;
	}

	public DataSource getReportsDataSource() {
		return konyReportDataSource;
	}

	public String getAdminJndiName() {
		return adminJndiName;
	}

	public String getReportsJndiName() {
		return reportsJndiName;
	}

	/**
	 * Closes the connection even when the query or the processor throws; the statements and the
	 * result set are closed by executeQuery.
	 */
	public <T, E extends Exception> T executeQueryAndCloseConnection(Connection connection, ResultProcessor<T, E> resultProcessor,
			String schemaName, String queryStmt, Object... queryParams) throws SQLException, E {
		try {
			return executeQuery(connection, resultProcessor, schemaName, queryStmt, queryParams);
		} finally {
			closeQuietly(connection);
		}
	}

	public <T, E extends Exception> T executeQueryWithoutClosingConnection(Connection connection, ResultProcessor<T, E> resultProcessor,
			String schemaName, String queryStmt, Object... queryParams) throws SQLException, E {
		return executeQuery(connection, resultProcessor, schemaName, queryStmt, queryParams);
	}

	/**
	 * Passes commit as true, so a non-autocommit connection is committed before the keys are read
	 * and the connection is closed.
	 */
	public <T, E extends Exception> T executeInsertAndGetGeneratedKeys(Connection connection, ResultProcessor<T, E> resultProcessor,
			String queryStmt, String[] autoGeneratedKeys, Object... queryParams) throws SQLException, E {
		try {
			return executeInsertAndReturnGeneratedKeys(connection, resultProcessor, queryStmt, autoGeneratedKeys, true, queryParams);
		} finally {
			closeQuietly(connection);
		}
	}

	/**
	 * Passes commit as false, which leaves both committing and closing to the caller.
	 */
	public <T, E extends Exception> T executeInsertAndGetGeneratedKeysWithoutClosingConnection(Connection connection,
			ResultProcessor<T, E> resultProcessor, String queryStmt, String[] autoGeneratedKeys, Object... queryParams)
			throws SQLException, E {
		return executeInsertAndReturnGeneratedKeys(connection, resultProcessor, queryStmt, autoGeneratedKeys, false, queryParams);
	}

	public int executeUpdateAndCloseConnection(Connection connection, String queryStmt, Object... queryParams) throws SQLException {
		try {
			return executeUpdate(connection, queryStmt, true, queryParams);
		} finally {
			closeQuietly(connection);
		}
	}

	/**
	 * Builds the statement with no parameters. A null connection returns silently; in every other
	 * case both the statement and the connection are closed.
	 */
	public void executeTruncateAndCloseConnection(Connection connection, String queryStmt) throws SQLException {
		PreparedStatement preparedStatement = null;
		try {
			if (connection == null)
				return;
			preparedStatement = getStatementToExecuteAndUpdate(connection,queryStmt,null);
			preparedStatement.executeUpdate();
			if (!connection.getAutoCommit())
				connection.commit();
		} finally {
			closeAllQuietly(preparedStatement, connection);
		}
	}

	/**
	 * Maps the driver's product name to a short type key by substring, testing in the order shown,
	 * so "Microsoft SQL Server" gives "sqlserver". A null data source yields a null connection,
	 * and the metadata call then throws; the catch turns that into null, just as unknown products
	 * return null.
	 */
	public String getDatabaseType(DataSource dataSource) {
        Connection connection = null;
        try {
            connection = getConnection(dataSource);
            final String productName = connection.getMetaData().getDatabaseProductName();
            if (StringUtils.isBlank(productName)) {
                return null;
            } else if (productName.contains("SQL Server")) {
                return "sqlserver";
            } else if (productName.contains("MySQL")) {
                return "mysql";
            } else if (productName.contains("MariaDB")) {
                return "mariadb";
            } else if (productName.contains("Oracle")) {
                return "oracle";
            } else if (productName.contains("DB2")) {
                return "db2";
            } else {
                return null;
            }
        } catch (final Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error getting database type using connection ", e);
            return null;
        } finally {
            closeQuietly(connection);
        }
    }

	/**
	 * Any failure inside the cipher is logged and reported as null, so callers cannot tell a
	 * failure apart from a missing cipher.
	 */
	public InputStream uncompress(final Blob blob, final String contentType) throws SQLException {
        try {
            return compressorAndDecryptor != null ? compressorAndDecryptor.uncompressAndDecrypt(blob, contentType) : null;
        } catch (Exception e) {
            LOGGER.E().errorLog(Logger.T, "Error occured by uncompressing the blob");
            return null;
        }
    }

	/**
	 * Unlike getConnection(DataSource), this method lets the driver's SQLException propagate
	 * unwrapped.
	 */
	public Connection getConnection() throws SQLException {
		return(getAdminDataSource() != null)?getAdminDataSource().getConnection():null;
	}

	/**
	 * Parameters are bound one-based in array order. A null key array asks the driver to return
	 * its generated keys; a non-null array names the key columns. The returned statement belongs
	 * to the caller, and a null connection yields null.
	 */
	public PreparedStatement getStatementToExecuteAndUpdate(Connection connection, String queryStmt, String[] autoGeneratedKeys,
			Object... queryParams) throws SQLException {
		PreparedStatement preparedStatement = null;
		if (connection == null){
				LOGGER.W().warnLog(Logger.T, "Unable to get connection object to get application info");
				return preparedStatement;
		}
		if (LOGGER.D().isTraceEnabled()) {
			LOGGER.D().traceLog(Logger.T, "Executing stmt: {}", queryStmt);
		}
		preparedStatement = (autoGeneratedKeys == null)?connection.prepareStatement(queryStmt,
				Statement.RETURN_GENERATED_KEYS):connection.prepareStatement(queryStmt,autoGeneratedKeys);
		for (int i = 0; i < queryParams.length; i++) {
			preparedStatement.setObject(i + 1, queryParams[i]);
		}
		return preparedStatement;
	}
	/**
	 * Wraps the identifier in the driver's quote string and doubles any embedded quote, so with a
	 * backtick quote a`b becomes `a``b`. JDBC reports a space when quoting is unsupported, and the
	 * trimmed check rejects that.
	 */
	private static String quoteIdentifier(Connection connection, String identifier) throws SQLException {
		String quote = connection.getMetaData().getIdentifierQuoteString();
		if (quote == null || quote.trim().isEmpty()) {
			throw new SQLException("Identifier quoting is not supported by the database");
		}
		quote = quote.trim();
		return quote + identifier.replace(quote, quote + quote) + quote;
	}

	/**
	 * A failed lookup is logged only at debug level because getDataSource falls back to another
	 * name and logs the final failure itself.
	 */
	private DataSource getDataSourceObject(String dataSourceName) {
		DataSource dsObject = null;
		try {
			dsObject = (DataSource) getInitialContext().lookup(dataSourceName);
			LOGGER.D().debugLog(Logger.T, "Middleware DB Data Source obtained for {}",dataSourceName);
		} catch (NamingException e) {
			LOGGER.D().debugLog(Logger.T, "Naming Exception occurred", e);
		}
		return dsObject;
	}

	public DBCipher getCompressorAndDecryptor() {
		return compressorAndDecryptor;
	}

	public int executeUpdateWithoutClosingConnection(Connection connection, String queryStmt, Object... queryParams)
			throws SQLException {
		return executeUpdate(connection, queryStmt, false, queryParams);
	}

	/**
	 * Returns null without calling the processor when the connection is null. The USE statement
	 * changes the schema of the connection itself, so it stays in effect for later statements on
	 * that connection. The result set goes to the processor before anything is closed, and because
	 * the finally block closes it, the processor must not keep it.
	 */
	private <T, E extends Exception> T executeQuery(Connection connection, ResultProcessor<T, E> resultProcessor, String schemaName,
			String queryStmt, Object... queryParams) throws SQLException, E {
		Statement createStatement = null;
		PreparedStatement prepareStatement = null;
		ResultSet rs = null;
		try {
			if (connection == null){
				LOGGER.W().warnLog(Logger.T, "Unable to get connection object to get application info");
				return null;
				}
			if (StringUtils.isNotBlank(schemaName)) {
				LOGGER.D().debugLog(Logger.T, "Switching to schema -> {}", schemaName);
				createStatement = connection.createStatement();
				createStatement.execute("USE " + quoteIdentifier(connection, schemaName));
			}
			LOGGER.D().traceLog(Logger.T, "Executing stmt: {}", queryStmt);
			prepareStatement = connection.prepareStatement(queryStmt);
			for (int i = 0; i < queryParams.length; i++) {
				prepareStatement.setObject(i + 1, queryParams[i]);
			}
			rs = prepareStatement.executeQuery();
			return resultProcessor.apply(rs);
		} finally {
			closeAllQuietly(rs, prepareStatement, createStatement);
		}
	}

	/**
	 * The generated keys are read after the optional commit and passed to the processor; only the
	 * key result set and the statement are closed here.
	 */
	private <T, E extends Exception> T executeInsertAndReturnGeneratedKeys(Connection connection, ResultProcessor<T, E> resultProcessor,
			String queryStmt, String[] autoGeneratedKeys, boolean commit, Object... queryParams) throws SQLException, E {
		PreparedStatement preparedStatement = null;
		ResultSet generatedKeys = null;
		try {
			preparedStatement = getStatementToExecuteAndUpdate(connection,queryStmt,autoGeneratedKeys,queryParams);
			preparedStatement.executeUpdate();
			if (commit && !connection.getAutoCommit())
				connection.commit();
			generatedKeys = preparedStatement.getGeneratedKeys();
			return resultProcessor.apply(generatedKeys);
		} finally {
			closeAllQuietly(generatedKeys, preparedStatement);
		}
	}

	/**
	 * Returns the affected row count, or 0 without executing anything when the connection is null.
	 * The connection is left open for the public wrappers to handle.
	 */
	private int executeUpdate(Connection connection, String queryStmt, boolean commit, Object... queryParams) throws SQLException {
		PreparedStatement preparedStatement = null;
		try {
			if (connection == null)
				return 0;
			preparedStatement = getStatementToExecuteAndUpdate(connection, queryStmt, null, queryParams);
			int result = preparedStatement.executeUpdate();
			if (commit && !connection.getAutoCommit())
				connection.commit();
			return result;
		} finally {
			closeAllQuietly(preparedStatement);
		}
	}

}
