/*
 * Exercises connection pools that ConnectionPoolManager returns for the names "PRIMARY", "IMDerby"
 * and "WIC". A @BeforeClass method looks the pools up once into static fields, the tests take and
 * free connections, and an @AfterClass method closes the pools. Helper methods wrap getConnection
 * and freeConnection with assertions on the pool's used-connection count. They compare that count
 * with the static counter currentPrimaryConnectionsPoolSize, which callers increment after each
 * take and decrement after each free. Several tests sleep for minutes while holding connections so
 * pool logs can be watched, and only T_100_testPrimaryAndSecConnections lacks @Ignore.
 */
package com.calvitra.dbcp;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/**
 * Extending Assert lets every test and helper call assertNotNull, assertEquals and assertTrue
 * without qualification.
 */
public class DBCPJUnitTest extends Assert {

	private static ConnectionPool primaryConnectionPool = null;

	private static ConnectionPool derbyConnectionPool = null;

	private static ConnectionPool wicConnectionPool = null;

	/**
	 * Tracks how many PRIMARY connections the counting helpers expect to be in use. Tests change
	 * it around each take and free, so its value carries over from one test to the next in the
	 * same run.
	 */
	private static int currentPrimaryConnectionsPoolSize = 0;

	/**
	 * Looks up the PRIMARY, IMDerby and WIC connection pools and checks that PRIMARY is available.
	 * @throws Exception
	 */
	@BeforeClass
	public static void testIfPrimaryConnectionPoolCanBeCreated() throws Exception {
		// The same manager instance answers all three lookups, and only the PRIMARY result is
		// asserted non-null; the other two may be null when not configured.
		primaryConnectionPool = ConnectionPoolManager.getInstance().getConnectionPool("PRIMARY");
		derbyConnectionPool = ConnectionPoolManager.getInstance().getConnectionPool("IMDerby");
		wicConnectionPool = ConnectionPoolManager.getInstance().getConnectionPool("WIC");

		assertNotNull("ConnectionPool is Null", primaryConnectionPool);
	}

	@Ignore
	@Test
	public void T_100_testPrimaryAndDerbyConnections() throws SQLException {
		// With 5 connections per pool and 10 rounds, each pool hands out 50 connections in total,
		// and the run lasts at least 10 minutes because of the one-minute hold per round.
		int ConnectionLimit = 5;
		List<Connection> connections = new ArrayList<Connection>(ConnectionLimit);
		List<Connection> wConnections = new ArrayList<Connection>(ConnectionLimit);
		List<Connection> sConnections = new ArrayList<Connection>(ConnectionLimit);
		int delayInMins = 1;
		int loop = 10;

		System.out.println("Start of T_100_testPrimaryAndDerbyConnections. ");
		for (int l = 0; l <loop ;l++) {
			System.out.println("Start of Loop count :" + (l+1));
			for (int i = 0; i < ConnectionLimit; i++) {
				// The lists are never cleared, so add(i, ...) inserts before the older entries. In
				// round 2, indexes 0 to 4 hold the new connections and the round-1 ones shift to 5
				// to 9, and the free loop below reads only indexes 0 to 4.
				connections.add(i, primaryConnectionPool.getConnection());
				wConnections.add(i, wicConnectionPool.getConnection());
				sConnections.add(i, derbyConnectionPool.getConnection());
			}

			System.out.println("Primary, Derby & Secondary Connections taken. Now sleeping for " + delayInMins
					+ " mins. Check logs.");
			try {
				// 1 * 60 * 1000 gives 60000 ms, during which all 15 connections stay checked out.
				Thread.sleep(delayInMins * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			for (int i = 0; i < ConnectionLimit; i++) {
				// Frees go back to the pool each connection came from, in the order Derby, WIC,
				// then PRIMARY.
				derbyConnectionPool.freeConnection(sConnections.get(i));
				wicConnectionPool.freeConnection(wConnections.get(i));
				primaryConnectionPool.freeConnection(connections.get(i));
			}

			System.out.println("End of Loop count :" + (l+1));
		}
		
		
		
		System.out.println("End of T_100_testPrimaryAndDerbyConnections");
	}

	
	@Test
	public void T_100_testPrimaryAndSecConnections() throws SQLException {
		// Same pattern as the Derby variant but with two pools: 5 connections from each, held one
		// minute per round, for 10 rounds.
		int ConnectionLimit = 5;
		List<Connection> connections = new ArrayList<Connection>(ConnectionLimit);
		List<Connection> wConnections = new ArrayList<Connection>(ConnectionLimit);
		int delayInMins = 1;
		int loop = 10;

		System.out.println("Start of T_100_testPrimaryAndSecConnections. ");
		for (int l = 0; l <loop ;l++) {
			System.out.println("Start of Loop count :" + (l+1));
			for (int i = 0; i < ConnectionLimit; i++) {
				// As above, add(i, ...) on lists that keep growing means indexes 0 to 4 always
				// hold the connections taken this round.
				connections.add(i, primaryConnectionPool.getConnection());
				wConnections.add(i, wicConnectionPool.getConnection());
			}

			System.out.println("Primary & Secondary Connections taken. Now sleeping for " + delayInMins
					+ " mins. Check logs.");
			try {
				Thread.sleep(delayInMins * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			for (int i = 0; i < ConnectionLimit; i++) {
				wicConnectionPool.freeConnection(wConnections.get(i));
				primaryConnectionPool.freeConnection(connections.get(i));
			}

			System.out.println("End of Loop count :" + (l+1));
		}
		
		
		
		System.out.println("End of T_100_testPrimaryAndSecConnections");
	}

	
	/**
	 * Takes a PRIMARY connection without checking the used count, for callers such as T_080 that
	 * do not maintain currentPrimaryConnectionsPoolSize. An SQLException is printed and null is
	 * returned.
	 */
	public Connection testIfPrimaryConnectionCanBeTaken() {
		System.out.println("Start of testIfPrimaryConnectionCanBeTaken(  )  ");
		Connection connection = null;
		try {
			connection = primaryConnectionPool.getConnection();
			assertNotNull("Connection is Null", connection);
			System.out.println("Connection taken : " + connection + " primaryConnectionPool.getCurrentNumberOfConnectionsUsed() :  " + primaryConnectionPool.getCurrentNumberOfConnectionsUsed());
			System.out.println("End of testIfPrimaryConnectionCanBeTaken(  ) returning  " +connection);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return connection;
	}

	/**
	 * Expects the pool's used count to rise by exactly one. For example, passing 2 requires
	 * getCurrentNumberOfConnectionsUsed() to be 3 after the take. A failed assertion throws
	 * AssertionError, which the SQLException catch does not trap, so the test fails; a pool
	 * SQLException instead yields null.
	 */
	public Connection testIfPrimaryConnectionCanBeTaken(int currentPoolSize) {
		System.out.println("Start of testIfPrimaryConnectionCanBeTaken( " +currentPoolSize + " )  ");
		Connection connection = null;
		try {
			connection = primaryConnectionPool.getConnection();
			assertNotNull("Connection is Null", connection);
			System.out.println("Connection taken : " + connection + " Expected  currentPoolSize : " + (currentPoolSize +1) + " primaryConnectionPool.getCurrentNumberOfConnectionsUsed() :  " + primaryConnectionPool.getCurrentNumberOfConnectionsUsed());
			assertEquals("ConnectionsUsed check", currentPoolSize + 1, primaryConnectionPool.getCurrentNumberOfConnectionsUsed());
			System.out.println("End of testIfPrimaryConnectionCanBeTaken( " + currentPoolSize + " ) returning  " +connection);

		} catch (SQLException e) {
			e.printStackTrace();
		}
		return connection;
	}

	/**
	 * Callers pass the counter after incrementing it, so passing 1 expects the used count to drop
	 * to 0. Passing the wrong connection back to the pool shows up as a mismatch in this count or
	 * in isClosed.
	 */
	public Connection testIfPrimaryConnectionCanBeFreed(Connection connection, int currentPoolSize) throws SQLException  {
		System.out.println("Start of testIfPrimaryConnectionCanBeFreed( " + connection + " , " +currentPoolSize + " )  ");
		primaryConnectionPool.freeConnection(connection);
		// freeConnection is still called with null. Only the closure check is skipped, because
		// isClosed would throw a NullPointerException.
		if (connection != null) {
			assertTrue("Connection Closure", connection.isClosed());
		}
		System.out.println("Connection freed : " + connection + " Expected  currentPoolSize : " + (currentPoolSize - 1) + " primaryConnectionPool.getCurrentNumberOfConnectionsUsed() :  " + primaryConnectionPool.getCurrentNumberOfConnectionsUsed());
		assertEquals(currentPoolSize - 1, primaryConnectionPool.getCurrentNumberOfConnectionsUsed());
		System.out.println("End of testIfPrimaryConnectionCanBeFreed( " + connection + " , " +currentPoolSize + " )  returning " +connection);
		return connection;
	}

	/**
	 * Frees a PRIMARY connection with only the closure check. Used where the counter was not
	 * raised for the matching take.
	 */
	public Connection testIfPrimaryConnectionCanBeFreed(Connection connection) throws SQLException {
		System.out.println("Start of testIfPrimaryConnectionCanBeFreed( " + connection + " )  ");
		primaryConnectionPool.freeConnection(connection);
		if (connection != null) {
			assertTrue("Connection Closure", connection.isClosed());
		}
		System.out.println("Connection freed : " + connection + " E primaryConnectionPool.getCurrentNumberOfConnectionsUsed() :  " + primaryConnectionPool.getCurrentNumberOfConnectionsUsed());
		System.out.println("End of testIfPrimaryConnectionCanBeFreed( " + connection + " )  returning " +connection);
		return connection;
	}
	

	@Ignore
	@Test
	public void T_010_testIfOnePrimaryConnectionCanBeTakenAndFreed() throws SQLException {
		// Starting from counter 0, the take expects a count of 1; the counter becomes 1; the free
		// expects 0; the counter returns to 0.
		Connection connection = testIfPrimaryConnectionCanBeTaken(currentPrimaryConnectionsPoolSize);
		currentPrimaryConnectionsPoolSize++;
		testIfPrimaryConnectionCanBeFreed(connection, currentPrimaryConnectionsPoolSize);
		currentPrimaryConnectionsPoolSize--;
	}

	@Ignore
	@Test
	public void T_011_testIfOnePrimaryConnectionCanBeTakenAndFreedMultipleTimes() throws SQLException {
		Connection connection = null;
		// Each of the 100 rounds leaves the counter where it started, so every round checks the
		// same expected counts.
		for (int i = 0; i < 100; i++) {
			connection = testIfPrimaryConnectionCanBeTaken(currentPrimaryConnectionsPoolSize);
			currentPrimaryConnectionsPoolSize++;
			connection = testIfPrimaryConnectionCanBeFreed(connection, currentPrimaryConnectionsPoolSize);
			currentPrimaryConnectionsPoolSize--;
		}
	}

	@Test
	@Ignore
	public void T_011_testIfOnePrimaryConnectionCanBeTakenAndFreedMultipleTimesInALoopWithDelays()
			throws SQLException, InterruptedException {
		Connection connection = null;
		// Each round sleeps 10000 ms before use, 2000 ms per row plus 10000 ms inside
		// usePrimaryConnection, and 10000 ms after the free, so 100 rounds take at least 50
		// minutes.
		int millis = 10000;
		for (int i = 0; i < 100; i++) {
			System.out.println(i + "\t--- Attempting to get a Connection ...");
			connection = testIfPrimaryConnectionCanBeTaken(currentPrimaryConnectionsPoolSize);
			// Null here means the helper caught an SQLException. The counter is then left
			// unchanged, so the next round's expected count stays correct.
			if (connection != null) {
				currentPrimaryConnectionsPoolSize++;
				System.out.println(i + "\t Connection acquired B4 executing, sleeping for millis: " + millis);
				Thread.sleep(millis);

				usePrimaryConnection(connection, millis);

				System.out.println("freeing Connection ... ");
				connection = testIfPrimaryConnectionCanBeFreed(connection, currentPrimaryConnectionsPoolSize);
				currentPrimaryConnectionsPoolSize--;
				System.out.println(i + "\tConnection freed ... ");
			} else {
				System.out.println(i + "\tCould not get connection");
			}

			System.out.println(i + "\t B4 next loop, sleeping for millis: " + millis);
			Thread.sleep(millis);

		}
	}

	private void usePrimaryConnection(Connection connection, int delay) {
		// try-with-resources closes the statement, and under JDBC that also closes its ResultSet.
		try (PreparedStatement statement = connection.prepareStatement("SELECT * from me_employee")) {
			System.out.println("Using the Connection  ");
			ResultSet rs = statement.executeQuery();
			int j = 0;
			while (rs.next()) {
				// Prints columns 1 and 3 of each row; rs.getString(3) needs the table to have at
				// least three columns.
				System.out.println(j + "\t" + rs.getString(1) + "\t" + rs.getString(3));
				System.out.println("Connection Used.  B4 freeing conn . Sleeping for delay of millis: " + delay / 5);
				// delay / 5 with 10000 gives 2000 ms per row, holding the connection while results
				// are read.
				Thread.sleep(delay / 5);
				j++;
			}
			System.out.println("Connection Used.  B4 freeing conn . Sleeping for delay of millis: " + delay);
			Thread.sleep(delay);
		} catch (Exception e) {
			System.out.println("Exception using connection : " + e.getMessage());
		}
	}

	/**
	 * Takes connections until the count reaches getMaxActiveConnections() plus aboveThreshold,
	 * then frees them all. For example, with counter 0, a maximum of 10 and aboveThreshold 0, it
	 * takes 10, expecting counts 1 to 10. It then frees them in the same order, expecting 9 down
	 * to 0.
	 */
	public void testIfMultipleConnectionCanBeTakenAndFreed(int aboveThreshold) throws SQLException {
		System.out.println("Start of T_020_testIfMultipleConnectionCanBeTakenAndFreed");

		ArrayList<Connection> connections = new ArrayList<Connection>();
		System.out.println("primaryConnectionPool.getMaxActiveConnections() : "
				+ primaryConnectionPool.getMaxActiveConnections());
		// The loop starts at the current counter, so connections held by earlier tests count
		// toward the limit. The bound is re-read from the pool on each pass.
		for (int i = currentPrimaryConnectionsPoolSize; i < primaryConnectionPool.getMaxActiveConnections()
				+ aboveThreshold; i++) {
			System.out.println(i + " currentPrimaryConnectionsPoolSize (before taking connection): "
					+ currentPrimaryConnectionsPoolSize);
			// A null from a failed take is still added and later passed to freeConnection.
			connections.add(testIfPrimaryConnectionCanBeTaken(currentPrimaryConnectionsPoolSize));
			currentPrimaryConnectionsPoolSize++;
		}
		for (Connection connection : connections) {
			System.out.println("currentPrimaryConnectionsPoolSize : " + currentPrimaryConnectionsPoolSize);
			testIfPrimaryConnectionCanBeFreed(connection, currentPrimaryConnectionsPoolSize);
			currentPrimaryConnectionsPoolSize--;
		}
		System.out.println("End of T_020_testIfMultipleConnectionCanBeTakenAndFreed");

	}

	@Test
	@Ignore
	public void T_020_testIfMultipleConnectionCanBeTakenAndFreedUptoThreshold() throws SQLException {
		testIfMultipleConnectionCanBeTakenAndFreed(0);
	}

	@Ignore
	@Test
	public void T_030_testIfMultipleConnectionCanBeTakenAndFreedAboveThreshold() throws SQLException {
		System.out.println("Start of T_030_testIfMultipleConnectionCanBeTakenAndFreedAboveThreshold");

		ArrayList<Connection> connections = new ArrayList<Connection>();
		System.out.println("primaryConnectionPool.getMaxActiveConnections() : "
				+ primaryConnectionPool.getMaxActiveConnections());
		// Fills the pool exactly to its maximum before asking for one more.
		for (int i = currentPrimaryConnectionsPoolSize; i < primaryConnectionPool.getMaxActiveConnections(); i++) {
			System.out.println(i + " currentPrimaryConnectionsPoolSize (before taking connection): "
					+ currentPrimaryConnectionsPoolSize);
			connections.add(testIfPrimaryConnectionCanBeTaken(currentPrimaryConnectionsPoolSize));
			currentPrimaryConnectionsPoolSize++;
		}

		System.out.println(new Date() + " Attempting an extra connection ...");
		// The outcome of the extra request depends on how the pool behaves at its limit. If
		// getConnection throws SQLException, the helper returns null and nothing is added. An
		// AssertionError from the helper is an Error, not an Exception, so this catch does not
		// stop it.
		try {
			Connection connection = testIfPrimaryConnectionCanBeTaken(currentPrimaryConnectionsPoolSize);
			if (connection != null) {
				connections.add(connection);
				currentPrimaryConnectionsPoolSize++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		System.out.println(new Date() + " Freeing connections ...");
		// Frees every connection, including the extra one if it was obtained, with the expected
		// count falling by one each time.
		for (Connection connection : connections) {
			System.out.println("currentPrimaryConnectionsPoolSize : " + currentPrimaryConnectionsPoolSize);
			testIfPrimaryConnectionCanBeFreed(connection, currentPrimaryConnectionsPoolSize);
			currentPrimaryConnectionsPoolSize--;
		}
		System.out.println("End of T_030_testIfMultipleConnectionCanBeTakenAndFreedAboveThreshold");

	}

	/**
	 * Looks WIC up through the manager on every call instead of using wicConnectionPool, and
	 * asserts the pool exists.
	 */
	public Connection testIfSecondaryConnectionCanBeTaken() {
		System.out.println("Start of testIfSecondaryConnectionCanBeTaken()  ");
		Connection connection = null;
		try {
			ConnectionPool secondaryConnectionPool = ConnectionPoolManager.getInstance().getConnectionPool("WIC");

			assertNotNull("Secondary ConnectionPool is Null", secondaryConnectionPool);
			connection = secondaryConnectionPool.getConnection();
			assertNotNull("Secondary Connection is Null", connection);
			// Prints the connection followed directly by the pool's used count, with no separator.
			System.out.println("Secondary Connection taken : " + connection
					+ secondaryConnectionPool.getCurrentNumberOfConnectionsUsed());
			System.out.println("End of testIfSecondaryConnectionCanBeTaken()  ");
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connection;
	}

	/**
	 * Frees a WIC connection and prints the used count afterwards. Every exception, including a
	 * null pool, is printed rather than rethrown.
	 */
	public void testIfSecondaryConnectionCanBeFreed(Connection connection) {
		System.out.println("Start of testIfSecondaryConnectionCanBeFreed()  ");
		try {
			ConnectionPool secondaryConnectionPool = ConnectionPoolManager.getInstance().getConnectionPool("WIC");
			assertNotNull("Secondary ConnectionPool is Null", secondaryConnectionPool);
			secondaryConnectionPool.freeConnection(connection);
			assertNotNull("Secondary Connection is Null", connection);
			System.out.println("Secondary Connection taken : " + connection
					+ secondaryConnectionPool.getCurrentNumberOfConnectionsUsed());
			System.out.println("End of testIfSecondaryConnectionCanBeFreed()  ");
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Ignore
	@Test
	public void T_040_testIfSecondaryConnectionCanBeTakenAndFreed() throws SQLException {
		Connection connection = testIfSecondaryConnectionCanBeTaken();
		testIfSecondaryConnectionCanBeFreed(connection);
	}

	@Ignore
	@Test
	public void T_050_testIfSecondaryConnectionCanBeTakenAndFreedByEvictorThread() throws SQLException {
		Connection connection = testIfSecondaryConnectionCanBeTaken();
		// 10 * 60 * 1000 gives 600000 ms of holding one WIC connection before it is freed.
		int mins = 10;
		System.out.println("Secondary Connection taken. Now sleeping for " + mins + " mins. Check logs.  ");
		try {
			Thread.sleep(mins * 60 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		testIfSecondaryConnectionCanBeFreed(connection);
	}

	@Ignore
	@Test
	public void T_060_testIfPrimaryConnectionCanBeTakenAndFreedByEvictorThread() throws SQLException {
		// Takes through the counting helper but never increments the counter, so the free below
		// uses the non-counting helper.
		Connection connection = testIfPrimaryConnectionCanBeTaken(currentPrimaryConnectionsPoolSize);
		int mins = 10;
		System.out.println("Primary Connection taken. Now sleeping for " + mins + " mins. Check logs.  ");
		try {
			Thread.sleep(mins * 60 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		testIfPrimaryConnectionCanBeFreed(connection);
	}

	@Ignore
	@Test
	public void T_070_testIfPrimaryAndSecondaryConnectionCanBeTakenAndFreedByEvictorThread() throws SQLException {
		// Takes one WIC and one PRIMARY connection and then sleeps 10 minutes; the PRIMARY
		// connection's return value is not kept.
		Connection connection = testIfSecondaryConnectionCanBeTaken();
		testIfPrimaryConnectionCanBeTaken(currentPrimaryConnectionsPoolSize);
		System.out.println("Primary Connection Class Name : " + connection.getClass().getName());

		int mins = 10;
		System.out.println("Secondary Connection taken. Now sleeping for " + mins + " mins. Check logs.  ");
		try {
			Thread.sleep(mins * 60 * 1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Ignore
	@Test
	public void T_080_testIfPrimaryAndSecondaryConnectionCanBeTakenAndFreedByEvictorThreadMultipleTimes()
			throws SQLException {
		// 10 connections from each of PRIMARY and WIC per round, 3 rounds, each held one minute.
		int ConnectionLimit = 10;
		List<Connection> connections = new ArrayList<Connection>(ConnectionLimit);
		List<Connection> sConnections = new ArrayList<Connection>(ConnectionLimit);
		int delayInMins = 1;
		int loop = 3;

		System.out.println(
				"Start of T_080_testIfPrimaryAndSecondaryConnectionCanBeTakenAndFreedByEvictorThreadMultipleTimes. currentPrimaryConnectionsPoolSize = "
						+ currentPrimaryConnectionsPoolSize);
		for (int l = 0; l <loop ;l++) {
			System.out.println("Start of Loop count :" + (l+1));
			for (int i = 0; i < ConnectionLimit; i++) {
				// Uses the non-counting PRIMARY helper, so currentPrimaryConnectionsPoolSize is
				// not touched by this test.
				connections.add(i, testIfPrimaryConnectionCanBeTaken());
				sConnections.add(i, testIfSecondaryConnectionCanBeTaken());
			}

			System.out.println("Primary & Secondary Connections taken. Now sleeping for " + delayInMins
					+ " mins. Check logs.");
			try {
				Thread.sleep(delayInMins * 60 * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			for (int i = 0; i < ConnectionLimit; i++) {
				// WIC is freed before PRIMARY for each index; as in the T_100 tests, the growing
				// lists mean indexes 0 to 9 hold this round's connections.
				testIfSecondaryConnectionCanBeFreed(sConnections.get(i));
				testIfPrimaryConnectionCanBeFreed(connections.get(i));
			}

			System.out.println("End of Loop count :" + (l+1));
		}
		
		
		System.out.println(
				"End of T_080_testIfPrimaryAndSecondaryConnectionCanBeTakenAndFreedByEvictorThreadMultipleTimes");

	}

	@Ignore
	@Test
	public void T_085_testUsingMultipleThreads() throws Exception {
		// 50 threads per round over 1000 rounds gives 50000 DBCPTestThread runs against PRIMARY.
		int ThreadLimit = 50;
		// The logger is named after ConnectionPoolManager, so these messages go to the same log4j
		// category as the thread class's messages.
		Logger log4jlogger = Logger.getLogger(ConnectionPoolManager.class.getName());
		int loop = 1000;

		log4jlogger.info("Start of T_085_testUsingMultipleThreads. ");
		for (int l = 0; l <loop ;l++) {
			log4jlogger.info("Start of Loop count :" + (l+1));
			System.out.println("Start of Loop count :" + (l+1));
			List<Thread> threads = new ArrayList<Thread>(ThreadLimit);
			for (int i = 0; i < ThreadLimit; i++) {
				// Each DBCPTestThread is passed as the Runnable of a new Thread, and the pool is
				// fetched from the manager for every thread.
				threads.add(i, new Thread(
						new DBCPTestThread(ConnectionPoolManager.getInstance().getConnectionPool("PRIMARY"), "" + i)));
				threads.get(i).start();
			}

			log4jlogger.info("All Threads started.");

			// Wait for all the threads to finish...
			for (Thread thread : threads) {
				// Joining every thread makes each round finish before the one-second pause and the
				// next round's threads start.
				thread.join();
			}
			log4jlogger.info("All Threads executed.");
			long delay = 1;
			log4jlogger.info("End of Loop count :" + (l+1) +" Will sleep for delay (sec) " +  delay);
			System.out.println("End of Loop count :" + (l+1)+" Will sleep for delay (sec) " +  delay);
			try {
				Thread.sleep(delay * 1000);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		log4jlogger.info("End of T_085_testUsingMultipleThreads.");
	}

	@Ignore
	@Test
	public void testIfMultiplePrimaryConnectionsCanBeTaken() {
		Connection connection;
		try {
			// A single take and free with no counter or count checks.
			connection = primaryConnectionPool.getConnection();
			assertNotNull("Connection is Null", connection);
			primaryConnectionPool.freeConnection(connection);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	@AfterClass
	public static void testIfPrimaryConnectionPoolCanBeClosed() throws Exception {
		// All three pools are closed; IMDerby and WIC are null when they are not configured.
		primaryConnectionPool.closeConnectionPool();
		if (derbyConnectionPool != null)
			derbyConnectionPool.closeConnectionPool();
		if (wicConnectionPool != null)
			wicConnectionPool.closeConnectionPool();
	}
}
