/*
 * Runs one query on a connection from the pool it was given, then releases resources in a pattern
 * picked from a random number. Because of this, many concurrent runs mix pool frees with direct
 * closes and with connections that are neither closed nor freed.
 */
package com.calvitra.dbcp;

import com.microsoft.sqlserver.jdbc.SQLServerException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Acquires a Connection from the Connection Pool, performs a query and then randomly
 * closes or frees the resources it used.
 */
class DBCPTestThread extends Thread {
	
	private ConnectionPool connectionPool = null;
	
	private Random random = null;
	
	private Logger log4jlogger = null;
	
	public  DBCPTestThread(ConnectionPool connectionPool,String name) {
		super(name);
		this.connectionPool = connectionPool;
		this.random = new Random();
		this.log4jlogger = Logger.getLogger(ConnectionPoolManager.class.getName());
	}

	@Override
	public void run() {
		long delay = 4;
		// A value from 0 to 119 decides each release step by divisibility: by 5 the result set is
		// closed, by 4 the statement, by 3 the connection, and by 2 freeConnection is called. For
		// example, 60 does all four and 7 does none.
		long operationRandomizer = random.nextInt(120);
		PreparedStatement pstmt  = null;
		ResultSet resultset = null;
		try {
			Connection connection = connectionPool.getConnection();
			log4jlogger.info(Thread.currentThread().getName() + " started. Delay (s) : " +  (delay / 1000));
			try {
				// delay / 4 with delay 4 gives 1 ms pauses between the query steps.
				Thread.sleep(delay/4);
				pstmt = connection.prepareStatement("SELECT TOP(10) pkey,name FROM alarm_store where pkey = ?");
				Thread.sleep(delay/4);
				// The key is drawn from 0 to 139999, so some lookups may match no row.
				pstmt.setInt(1, random.nextInt(140000));
				Thread.sleep(delay/4);
				resultset = pstmt.executeQuery();
				Thread.sleep(delay/4);
				while(resultset.next()) {
					String name  = resultset.getString("name");
					log4jlogger.info(Thread.currentThread().getName() + " name : " + name);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			} catch (SQLServerException sqlex) {
				log4jlogger.error(sqlex.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (operationRandomizer % 5 == 0) {
					if (resultset !=null) {
						resultset.close();
					}					
				}
				if (operationRandomizer % 4 == 0) {
					if (pstmt != null) {
						pstmt.close();
					}
				}
				if (operationRandomizer % 3 == 0) {
					if (connection != null) {
						connection.close();
					}
				}
			}
			// Runs after the finally block, so an even value that is also divisible by 3, such as
			// 6, closes the connection directly and then frees it to the pool.
			if (operationRandomizer % 2 == 0) {
				connectionPool.freeConnection(connection);
			}
			log4jlogger.info(Thread.currentThread().getName() + " connection freed.");
		} catch (SQLException ex) {
			log4jlogger.error(ex.getMessage());
		}
	}

}
