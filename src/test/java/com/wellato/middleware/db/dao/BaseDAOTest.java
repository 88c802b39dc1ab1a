/*
 * Tests that DAOFactory keeps one DAO per class until it is replaced or cleared, that concurrent
 * first requests build only one instance, and that BaseDAO queries, updates, inserts and
 * transactions work on the example_item table. Example.init must run first so the manager and its
 * data sources exist, and each test starts from an empty table.
 */
package com.wellato.middleware.db.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;
import com.wellato.middleware.example.Example;
import com.wellato.middleware.example.Example.ItemDAO;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BaseDAOTest {

    private ItemDAO dao;

    @BeforeAll
    static void init() throws Exception {
        Example.init();
        // Clearing after init drops DAOs cached by earlier test classes, so the ones fetched here
        // use the manager just initialised.
        DAOFactory.clearAll();
    }

    @BeforeEach
    void emptyTable() throws Exception {
        dao = DAOFactory.getDAO(ItemDAO.class);
        dao.createTable();
        // Leftover rows would break the exact lists that names() is compared with.
        dao.executeUpdate("DELETE FROM example_item");
    }

    @Test
    void factoryKeepsOneDAOForEachClassUntilReplacedOrCleared() {
        assertSame(dao, DAOFactory.getDAO(ItemDAO.class));
        assertSame(DatabaseManagerFactory.getDatabaseManager(), dao.getDBManager());

        ItemDAO replacement = new ItemDAO(DatabaseManagerFactory.getDatabaseManager());
        DAOFactory.replaceDAO(ItemDAO.class, replacement);
        assertSame(replacement, DAOFactory.getDAO(ItemDAO.class));

        DAOFactory.clearAll();
        // After clearAll the factory builds a new DAO instead of handing back the replacement.
        assertNotSame(replacement, DAOFactory.getDAO(ItemDAO.class));
    }

    @Test
    void concurrentRequestsShareOneDAO() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<SlowDAO>> daos = new ArrayList<>();
        // Four tasks ask at once for a DAO whose constructor sleeps 200 ms, so the later requests
        // arrive while the first is still being built; the counter then shows only one was
        // constructed.
        for (int i = 0; i < 4; i++) {
            daos.add(pool.submit(() -> DAOFactory.getDAO(SlowDAO.class)));
        }
        for (Future<SlowDAO> future : daos) {
            assertSame(daos.get(0).get(), future.get());
        }
        pool.shutdown();
        assertEquals(1, SlowDAO.CREATED.get());
    }

    @Test
    void daoQueriesUpdatesAndInserts() throws Exception {
        long key = dao.insert("first");
        // The key returned by insert picks out the row just added, so exactly one row is renamed.
        assertEquals(1, dao.executeUpdate("UPDATE example_item SET name = ? WHERE id = ?", "renamed", key));
        assertEquals(List.of("renamed"), names());
    }

    @Test
    void transactionCommitsAllOfIt() throws Exception {
        assertEquals("done", dao.doInTransaction(() -> {
            dao.executeUpdate("INSERT INTO example_item (name) VALUES (?)", "first");
            dao.insert("second");
            return "done";
        }));
        assertEquals(List.of("first", "second"), names());
    }

    @Test
    void transactionRollsBackAllOfItOnAnException() throws Exception {
        SQLException failure = new SQLException("failed");
        // doInTransaction must rethrow the very exception from the callback, and the rollback must
        // undo both the plain update and the insert, leaving the table empty.
        assertSame(failure, assertThrows(SQLException.class, () -> dao.doInTransaction(() -> {
            dao.executeUpdate("INSERT INTO example_item (name) VALUES (?)", "first");
            dao.insert("second");
            throw failure;
        })));
        assertEquals(List.of(), names());
    }

    /**
     * Collects the first column of every row in id order, which matches insertion order here.
     */
    private List<String> names() throws SQLException {
        return dao.executeQuery(rs -> {
            List<String> names = new ArrayList<>();
            while (rs.next()) {
                names.add(rs.getString(1));
            }
            return names;
        }, null, "SELECT name FROM example_item ORDER BY id");
    }

    /**
     * Counts constructions and sleeps after each to widen the window in which concurrent getDAO
     * calls could build duplicates.
     */
    static class SlowDAO extends BaseDAO {

        static final AtomicInteger CREATED = new AtomicInteger();

        public SlowDAO(DatabaseManager dbManager) throws InterruptedException {
            super(dbManager);
            CREATED.incrementAndGet();
            Thread.sleep(200);
        }
    }
}
