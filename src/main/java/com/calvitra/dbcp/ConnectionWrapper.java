/*
 * Pairs a pooled Connection with its owning pool, its creation time and the stack frame of the
 * code that requested it, so toString can report how long a connection has existed and where it
 * came from. closeConnection hands the connection back to its pool and does not close it.
 */
package com.calvitra.dbcp;

import java.sql.Connection;
import java.util.Date;

@SuppressWarnings("CallToThreadDumpStack")
class ConnectionWrapper {

    private final Long creationTime;
    private final StackTraceElement stackTraceElement;
    private final ConnectionPool connectionPool;
    private final Connection connection;
    /**
     * Index into the current thread's stack trace, read at construction: 0 is usually
     * getStackTrace, 1 this constructor and 2 the code creating the wrapper, so the default 3
     * records that code's caller.
     */
    private static int callerTraceLevel = 3;

    public static int getCallerTraceLevel() {
        return callerTraceLevel;
    }

    public static void setCallerTraceLevel(int callerTraceLevel) {
        ConnectionWrapper.callerTraceLevel = callerTraceLevel;
    }

    public ConnectionWrapper(final ConnectionPool connectionPool, final Connection connection) {

        this.creationTime = System.currentTimeMillis();
        // A level deeper than the current stack throws ArrayIndexOutOfBoundsException here.
        this.stackTraceElement = Thread.currentThread().getStackTrace()[callerTraceLevel];
        this.connectionPool = connectionPool;
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    @Override
    public String toString() {

        final Date creationDate = new Date(creationTime);

        // Time since creation is in whole seconds, so 125400 ms elapsed prints 125.
        return new StringBuffer().append("Connection Creation Time : ").append(creationDate)
                .append(" Time since Creation : ").append((System.currentTimeMillis() - creationTime) / 1000)
                .append(" Class : ").append(stackTraceElement.getClassName())
                .append(" Method : ").append(stackTraceElement.getMethodName())
                .append(" Line Number : ").append(stackTraceElement.getLineNumber())
                .append(" Connection Pool : ").append(connectionPool.getPoolName()).toString();

    }

    public void closeConnection() {
        if (connectionPool != null && connection != null) {

            connectionPool.freeConnection(connection);
        }
    }
}
