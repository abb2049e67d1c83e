/*
 * Exercises ConnectionPoolManager and ConnectionPool against live databases and a mail server.
 * copyHome copies the .properties files of home/ into HOME and points app.home at it before the
 * single manager is fetched. Every test then shares that manager and the pools it has registered.
 * Because asking for a registered name returns the existing pool, tests that need fresh pools give
 * them distinct names. lend is the common check: one borrow raises the used count by one, and
 * freeing closes the connection and restores the count.
 */
package com.calvitra.dbcp;

import com.calvitra.dbcp.ConnectionPool.DBType;
import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;

/**
 * One test a job of ../shared/JOBS.md, against the MariaDB that .ci/run prepares, embedded Derby,
 * a Derby network server and GreenMail. The app home is a copy of home/ under target/.
 */
public class ConnectionPoolManagerTest extends Assert {

    /**
     * Kept absolute so the app.home value does not depend on the working directory of whatever
     * reads it.
     */
    private static final File HOME = new File("target/test-home").getAbsoluteFile();
    /**
     * Set once in copyHome and shared by every test, so pools one test registers stay visible to
     * the others.
     */
    private static ConnectionPoolManager manager;

    /**
     * GreenMailRule starts an SMTP server on GreenMail's test port around each test, so the
     * received messages hold only that test's mail.
     */
    @Rule
    public final GreenMailRule mail = new GreenMailRule(ServerSetupTest.SMTP);

    @BeforeClass
    public static void copyHome() throws Exception {
        HOME.mkdirs();
        // Removes any log left by an earlier run, so logsGoToTheAppHomesLogFolder only passes if
        // this run writes a new one.
        new File(HOME, "logs/dbcp.log").delete();
        for (File file : new File("home").listFiles((dir, name) -> name.endsWith(".properties"))) {
            Files.copy(file.toPath(), new File(HOME, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Utility.getAppHome reads this property and falls back to the working directory, so it is
        // set before the manager is first fetched.
        System.setProperty("app.home", HOME.getPath());
        manager = ConnectionPoolManager.getInstance();
    }

    /**
     * Every pool built here uses user and password dbcp and the limit argument 1. The
     * exhausted-pool test relies on that limit when its second borrow fails or waits.
     */
    private static ConnectionPool pool(String name, DBType type, int port, String db, int maxWait) {
        return manager.createConnectionPool(name, type, "localhost", port, db, "dbcp", "dbcp", 1, maxWait, 300, null, 60);
    }

    /** Borrows, runs sql and frees; the used count goes up by one and back. */
    private static void lend(ConnectionPool pool, String sql) throws SQLException {
        // The count is taken first because a shared pool may already have connections out from
        // earlier tests.
        int used = pool.getCurrentNumberOfConnectionsUsed();
        Connection connection = pool.getConnection();
        assertEquals(used + 1, pool.getCurrentNumberOfConnectionsUsed());
        assertTrue(connection.createStatement().executeQuery(sql).next());
        pool.freeConnection(connection);
        // A freed connection reports itself closed, so a caller cannot keep using it.
        assertTrue(connection.isClosed());
        assertEquals(used, pool.getCurrentNumberOfConnectionsUsed());
        // Freeing null must not throw.
        pool.freeConnection(null);
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes at once, so the port is free
        // for the Derby server, or nothing listens there and connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void namedPoolsLendOnMySqlEmbeddedAndNetworkDerby() throws Exception {
        ConnectionPool mysql = pool("mysql", DBType.MYSQL, 3306, "wic", 0);
        // A second request under the same name returns the first pool and ignores the new type,
        // port and database.
        assertSame(mysql, pool("mysql", DBType.DERBY, 0, "other", 0));
        lend(mysql, "SELECT 1");
        // create=true has embedded Derby create the database on first connect.
        lend(pool("derby", DBType.DERBY, 0, "derby;create=true", 0), "VALUES 1");
        int port = freePort();
        NetworkServerControl server = new NetworkServerControl(InetAddress.getByName("localhost"), port);
        // start returns before the server accepts connections, so the loop pings up to 50 times,
        // 100 ms apart, about five seconds in all.
        server.start(null);
        try {
            for (int i = 0; i < 50 && !pinged(server); i++) {
                Thread.sleep(100);
            }
            // The memory: prefix keeps this network database in memory.
            lend(pool("network", DBType.DERBY_NETWORK, port, "memory:network;create=true", 0), "VALUES 1");
        } finally {
            // Shut down in finally so the server stops even when lend fails.
            server.shutdown();
        }
    }

    /**
     * ping throws until the server answers; turning that into false lets the loop keep waiting.
     */
    private static boolean pinged(NetworkServerControl server) {
        try {
            server.ping();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void sqlServerAndOraclePoolsBuildAndABorrowReportsTheDriversError() throws Exception {
        // Nothing listens on this free port, so every borrow fails. The message naming the port
        // shows that the driver's own error reaches the caller.
        int port = freePort();
        for (DBType type : new DBType[] {DBType.MSSQL, DBType.MSSQL_WIN_AUTH, DBType.ORACLE}) {
            // The type is part of the name, so each type gets its own pool.
            ConnectionPool pool = pool("down-" + type, type, port, "db", 0);
            SQLException e = assertThrows(SQLException.class, pool::getConnection);
            assertTrue(e.getMessage(), e.getMessage().contains("" + port));
        }
    }

    @Test
    public void exhaustedPoolFailsAtOnceWaitsAtLeastFiveSecondsOrGrows() throws Exception {
        // With maxWait 0 the borrow fails within 1000 ms, and with 1 it fails only after at least
        // 5000 ms. With -1 it hands out a second connection beyond the limit of one within 1000
        // ms.
        for (int maxWait : new int[] {0, 1, -1}) {
            // The name carries maxWait so each case gets a new pool rather than the previous one.
            ConnectionPool pool = pool("exhausted" + maxWait, DBType.DERBY, 0, "derby;create=true", maxWait);
            // Takes the only connection and never frees it, so the next borrow finds the pool
            // exhausted.
            pool.getConnection();
            long start = System.currentTimeMillis();
            if (maxWait < 0) {
                pool.getConnection();
            } else {
                assertThrows(SQLException.class, pool::getConnection);
            }
            long waited = System.currentTimeMillis() - start;
            assertTrue(maxWait + ": " + waited, maxWait == 1 ? waited >= 5000 : waited < 1000);
        }
    }

    @Test
    public void primaryPoolIsReadFromServersPropertiesAndNotBuiltFromBadOnes() throws Exception {
        lend(manager.getConnectionPool("PRIMARY"), "SELECT 1");
        // Reset accepts the lower-case name and builds a working pool from servers.properties.
        lend(manager.resetConnectionPool("primary"), "SELECT 1");
        File servers = new File(HOME, "servers.properties");
        String good = new String(Files.readAllBytes(servers.toPath()));
        try {
            // Properties keep the last value of a repeated key, so the appended password overrides
            // the good one. Decrypt gives null for it, and the reset yields no pool.
            Files.write(servers.toPath(), (good + "DBPassword=not base64!\n").getBytes());
            assertNull(manager.resetConnectionPool("PRIMARY"));
            // An unknown database type also yields no primary pool.
            Files.write(servers.toPath(), (good + "DatabaseType=SYBASE\n").getBytes());
            assertNull(manager.getPrimaryConnectionPool());
        } finally {
            // Restored in finally so the next line and later tests read the good file.
            Files.write(servers.toPath(), good.getBytes());
        }
        lend(manager.getPrimaryConnectionPool(), "SELECT 1");
    }

    @Test
    public void primaryPoolFromANamedFileIsStoredAsPrimary() throws Exception {
        File servers = new File(HOME, "servers.properties");
        // Building from a named file returns the very pool stored as PRIMARY.
        assertSame(manager.getConnectionPool("PRIMARY"), manager.createConnectionPool("FILE", servers.getPath(), null));
        File derby = new File(HOME, "derby.properties");
        Files.write(derby.toPath(), (new String(Files.readAllBytes(servers.toPath())) + "DatabaseType=DERBY\n").getBytes());
        // The same settings with DatabaseType DERBY are refused for a primary pool built from a
        // file.
        assertNull(manager.createConnectionPool("FILE", derby.getPath(), null));
    }

    @Test
    public void secondaryPoolsComeFromGetConnectionDetails() throws Exception {
        // Both pools come from rows read through GET_CONNECTION_DETAILS; IMDerby is a Derby
        // database, hence VALUES 1.
        lend(manager.getConnectionPool("WIC"), "SELECT 1");
        lend(manager.getSecondaryConnectionPool("IMDerby"), "VALUES 1");
        ConnectionPool primary = manager.getConnectionPool("PRIMARY");
        int used = primary.getCurrentNumberOfConnectionsUsed();
        // An unknown name gives null, and the unchanged used count shows that the failed lookup
        // leaves no PRIMARY connection out.
        assertNull(manager.getConnectionPool("NO_SUCH_POOL"));
        assertEquals(used, primary.getCurrentNumberOfConnectionsUsed());
    }

    @Test
    public void resetBuildsANewPoolAndTheTenantFormResetsNameUnderscoreKey() throws Exception {
        ConnectionPool wic = manager.getConnectionPool("WIC");
        ConnectionPool reset = manager.resetConnectionPool("WIC");
        // Reset stores a new pool object rather than returning the old one.
        assertNotSame(wic, reset);
        lend(reset, "SELECT 1");
        ConnectionPool primary = manager.getConnectionPool("PRIMARY");
        Connection connection = primary.getConnection();
        PreparedStatement copy = connection.prepareStatement("REPLACE INTO CONNECTION_DETAILS SELECT ?, SERVER_DOMAIN, DB_PORT,"
                + " DB_NAME, DB_USER_NAME, DB_PASSWORDD, MAX_CONNECTIONS, MAX_WAIT_TIME, DB_TYPE, MAX_IDLE_TIME"
                + " FROM CONNECTION_DETAILS WHERE POOL_NAME = ?");
        // Copies the WIC row's settings under the tenant pool name WIC_7.
        copy.setString(1, "WIC_7");
        copy.setString(2, "WIC");
        copy.executeUpdate();
        primary.freeConnection(connection);
        ConnectionPool tenant = manager.getConnectionPool("WIC_7");
        // The tenant form takes a name and a key and resets the pool named name_key, here WIC_7.
        // The new pool is what later lookups of WIC_7 return.
        ConnectionPool tenantReset = manager.resetConnectionPool("WIC", 7);
        assertNotSame(tenant, tenantReset);
        assertSame(tenantReset, manager.getConnectionPool("WIC_7"));
    }

    @Test
    public void namedQueriesComeFromThePoolsQueriesFile() throws Exception {
        ConnectionPool primary = manager.getConnectionPool("PRIMARY");
        Connection connection = primary.getConnection();
        // getProperty gives SQL text from the named pool's queries file; GET_POOL_NAMES must
        // return at least one row.
        ResultSet poolNames = connection.createStatement().executeQuery(manager.getProperty("PRIMARY", "GET_POOL_NAMES"));
        assertTrue(poolNames.next());
        primary.freeConnection(connection);
        // An unknown query key or pool name throws rather than returning null.
        assertThrows(Exception.class, () -> manager.getProperty("PRIMARY", "NO_SUCH_QUERY"));
        assertThrows(Exception.class, () -> manager.getProperty("NO_SUCH_POOL", "GET_POOL_NAMES"));
    }

    @Test
    public void evictorClosesAHeldConnectionAndMailsItsCaller() throws Exception {
        // Host null and a last argument of 1 instead of the helper's 60. With these settings, a
        // held connection is closed and reported by mail within about ten seconds.
        ConnectionPool pool = manager.createConnectionPool("evicted", DBType.DERBY, null, 0, "derby;create=true",
                "dbcp", "dbcp", 1, 0, 300, null, 1);
        Connection held = pool.getConnection();
        boolean mailed = false;
        // Polls up to 100 times, 100 ms apart, for a mail whose body names this test method, the
        // caller that borrowed the held connection.
        for (int i = 0; i < 100 && !mailed; i++) {
            Thread.sleep(100);
            mailed = Arrays.stream(mail.getReceivedMessages())
                    .anyMatch(message -> GreenMailUtil.getBody(message).contains("evictorClosesAHeldConnectionAndMailsItsCaller"));
        }
        assertTrue(mailed);
        // The evicted connection is closed and no longer counted as used.
        assertTrue(held.isClosed());
        assertEquals(0, pool.getCurrentNumberOfConnectionsUsed());
    }

    @Test
    public void closeConnectionPoolClosesTheConnectionsItTracks() throws Exception {
        ConnectionPool pool = pool("closed", DBType.DERBY, 0, "derby;create=true", 0);
        Connection connection = pool.getConnection();
        // Closing the pool also closes connections still out, and the closed pool rejects any
        // further borrow with IllegalStateException.
        pool.closeConnectionPool();
        assertTrue(connection.isClosed());
        assertThrows(IllegalStateException.class, pool::getConnection);
    }

    @Test
    public void activePropertiesGiveTheValueNullOrTheDefault() {
        ActivePropertiesReader reader = ActivePropertiesReader.getInstance();
        // Active.ID is 1 in the copied active.properties; a missing key gives null, or the
        // supplied default.
        assertEquals("1", reader.getProperty("Active.ID"));
        assertNull(reader.getProperty("No.Such.Key"));
        assertEquals("default", reader.getProperty("No.Such.Key", "default"));
    }

    @Test
    public void logsGoToTheAppHomesLogFolder() {
        // The file deleted in copyHome exists again, so this run's log lands under HOME/logs.
        assertTrue(new File(HOME, "logs/dbcp.log").exists());
    }
}
