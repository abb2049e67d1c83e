/*
 * Keeps one shared registry of named database connection pools and the query text loaded for each.
 * The primary pool is built from servers.properties in the application home, or from a given
 * properties file. Any other pool is built from a row returned by the GET_CONNECTION_DETAILS
 * stored procedure, run on a connection borrowed from the primary pool, so the primary is created
 * first when absent. Every creation path ends in the detailed createConnectionPool, which returns
 * an existing entry by name or else builds the pool, stores it and loads its queries file.
 * getConnectionPool routes by name under the instance lock, and resetConnectionPool closes,
 * removes and rebuilds a pool.
 */
package com.calvitra.dbcp;

import com.calvitra.dbcp.ConnectionPool.DBType;
import com.calvitra.tools.Decrypt;
import com.calvitra.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.RollingFileAppender;

@SuppressWarnings("CallToThreadDumpStack")
public class ConnectionPoolManager {

    /**
     * Created when the class loads, so logging is configured once before any pool can be
     * requested; getInstance always returns this object.
     */
    private static ConnectionPoolManager connectionPoolManager = new ConnectionPoolManager();
    private static final String SECONDARY_CONN_RETREIVER_STORED_PROCEDURE_NAME = "GET_CONNECTION_DETAILS";
    /**
     * Pools keyed by name; entries are added only by the detailed createConnectionPool and removed
     * only by resetConnectionPool.
     */
    private Map<String, ConnectionPool> connectionPoolMap = new ConcurrentHashMap<String, ConnectionPool>();
    /**
     * Written when pools are created and read by getProperty, from any thread.
     */
    private Map<String, Properties> queryMap = new ConcurrentHashMap<String, Properties>();
    private static RollingFileAppender rollingFileAppender = null;
    private final Logger log4jlogger;
    
    /**
     * Captured once in the constructor, so a later level change in the watched log4j file does not
     * alter these flags.
     */
    private final boolean isLog4jloggerTraceEnabled;
    private final boolean isLog4jloggerInfoEnabled;
    /**
     * Static and shared by all pools: set whenever the primary settings are read, from
     * EvictorDelay (0 when missing or not a number), and passed unchanged to every secondary pool
     * created afterwards.
     */
    private static int evictorDelay = 0;
    
    
    
    private ConnectionPoolManager() {
        String home;

        int log4jloggerPropertyChangeCheckDelayInMin = 5;
        
        home = Utility.getAppHome();

        // Set the path for the log location.
        System.setProperty("logging.path",Utility.getAppLogPath());
        // Reloads the log4j settings from dbcp3.log4j.properties in the application home, checking
        // for changes every 5 * 60 * 1000 = 300000 ms; logging.path is set just before, so the
        // file can refer to it.
        PropertyConfigurator.configureAndWatch(home + File.separatorChar + "dbcp3.log4j.properties", log4jloggerPropertyChangeCheckDelayInMin * 60 * 1000);
        

        log4jlogger = Logger.getLogger("ConnectionPoolManager");
        isLog4jloggerTraceEnabled = log4jlogger.isTraceEnabled();
        isLog4jloggerInfoEnabled = log4jlogger.isInfoEnabled();
        log4jlogger.debug("ConnectionPoolManager version 3.0-bl_13 instance created ");
    }

    /**
     * Loads <home>/<poolName>-<dbType>-queries.properties and stores it under poolName, replacing
     * any earlier set; for example, pool PRIMARY with a type whose string form is MYSQL reads
     * PRIMARY-MYSQL-queries.properties. A missing or unreadable file is logged and returns false,
     * leaving queryMap unchanged.
     */
    public boolean initializeQueryMap(String poolName, DBType dbType) {

        Properties queries = new Properties();
        String queriesFileLocation = "";

        try {
            queriesFileLocation = Utility.getAppHome() + File.separatorChar + poolName + "-" + dbType + "-queries.properties";
            log4jlogger.trace("ConnectionPoolManager initializeQueryMap queriesFileLocation: " + queriesFileLocation);

            try (java.io.FileInputStream in = new java.io.FileInputStream(queriesFileLocation)) {
                queries.load(in);
            }
            queryMap.put(poolName, queries);

            return true;
        } catch (FileNotFoundException ex) {
            log4jlogger.warn("Please ensure that the file " + queriesFileLocation + " exists");
        } catch (IOException ex) {
            log4jlogger.error("ConnectionPoolManager initializeQueryMap : " + ex.toString());
        }

        return false;
    }

    /**
     * Never returns null: it throws both when the pool has no loaded query file and when the name
     * is absent from it.
     */
    public String getProperty(String poolName, String propertyName) throws Exception {

        Properties queries = queryMap.get(poolName);

        if (queries != null) {

            String propertyValue = queries.getProperty(propertyName);

            if (propertyValue != null) {
                return propertyValue;
            } else {
                throw new Exception("Query " + propertyName + " not found in the queries file for Connection pool" + poolName);
            }

        } else {
            throw new Exception("Query Map not found for ConnectionPool " + poolName);
        }
    }

    public static ConnectionPoolManager getInstance() {
        return connectionPoolManager;
    }

    /**
     * Returns the registered pool when the name already exists, ignoring every other argument;
     * otherwise builds a ConnectionPool, registers it, then loads its queries and returns it. A
     * missing queries file does not fail creation. Any exception from the constructor is logged
     * and becomes a null return, with nothing registered.
     */
    public ConnectionPool createConnectionPool(String poolName, DBType dbType, String dbHostName,
            int dbPort, String dbName, String username,
            String password, int maxActiveConnections,
            int maxWaitTimeMillis, int maxIdleTime, String logLocation, int evictorDelay) {

        ConnectionPool connectionPool;

        try {

            if (isLog4jloggerInfoEnabled) {
                log4jlogger.info("createConnectionPool()" + poolName);
            }

            if (connectionPoolMap.containsKey(poolName))
            {
            // Connection Pool already exists. Return
                return connectionPoolMap.get(poolName);
            }

            // New pool request
            if (isLog4jloggerInfoEnabled) {
                log4jlogger.info("Pool " + poolName + " not found in Map. Creating pool ...");
            }

            connectionPool = new ConnectionPool(dbType, dbHostName, dbPort, dbName,
                    username, password, maxActiveConnections, maxWaitTimeMillis, maxIdleTime, logLocation, poolName, evictorDelay);

            // Add pool to the map.
            connectionPoolMap.put(poolName, connectionPool);

            // Initialize Query Map for this pool
            initializeQueryMap(poolName, dbType);

            return connectionPool;

        } catch (Exception e) {
            e.printStackTrace();
            log4jlogger.error(e.toString());
            return null;
        }
    }

    /**
     * Reads settings from the given properties file and always creates or returns the pool named
     * PRIMARY; poolName appears only in a debug message. Only MySQL, MSSQL, MSSQL_WIN_AUTH and
     * ORACLE are accepted here. Any failure, including a missing numeric key, which makes
     * Integer.parseInt throw, is logged and yields null.
     */
    public ConnectionPool createConnectionPool(String poolName, String propertiesFileLocation, String logLocation) {

        try {

            int maxIdleTime = 300;

            String dbHostName;
            int dbPort;
            String dbName;
            String username;
            String password;
            int maxActiveConnections;
            int maxWaitTimeMillis;
            DBType connDBType = null;
            String dbType;

            final java.util.Properties props = new java.util.Properties();
            try (java.io.FileInputStream in = new java.io.FileInputStream(propertiesFileLocation)) {
                props.load(in);
            }

            dbHostName = props.getProperty("ServerDomain");
            dbPort = Integer.parseInt(props.getProperty("DatabasePort"));
            dbName = props.getProperty("DatabaseName");
            maxActiveConnections = Integer.parseInt(props.getProperty("MaxConnections"));

            log4jlogger.debug("MaxConnections : " + maxActiveConnections);

            maxWaitTimeMillis = Integer.parseInt(props.getProperty("MinWaitTime"));

            log4jlogger.debug("Min Wait Time (sec) before raising Exception when Pool exhausted : MinWaitTime : " + maxWaitTimeMillis);


            dbType = props.getProperty("DatabaseType");
            // Windows-authentication databases skip the credential keys, and both user and
            // password get the placeholder NOT_REQUIRED.
            if (!"MSSQL_WIN_AUTH".equalsIgnoreCase(dbType)) {
                username = props.getProperty("DBUsername");
                password = props.getProperty("DBPassword");

                password = Decrypt.decrypt(password);
            } else {
                password = "NOT_REQUIRED";
                username = "NOT_REQUIRED";
            }

            // MaxIdleTime is optional: a missing or non-numeric value keeps the default of 300
            // seconds.
            try{
                maxIdleTime = Integer.parseInt(props.getProperty("MaxIdleTime"));
                log4jlogger.debug("maxIdleTime : " + maxIdleTime);
            }catch(Exception e){
                log4jlogger.warn("MaxIdleTime set to 300 seconds");
            }

            if (isLog4jloggerInfoEnabled) {
                log4jlogger.debug("createConnectionPool() poolName : " + poolName + ", dbType : " + dbType);
            }

            if ("MySQL".equalsIgnoreCase(dbType)) {

                connDBType = DBType.MYSQL;

            } else if ("MSSQL".equalsIgnoreCase(dbType)) {

                connDBType = DBType.MSSQL;

            } else if ("MSSQL_WIN_AUTH".equalsIgnoreCase(dbType)) {

                connDBType = DBType.MSSQL_WIN_AUTH;

            } else if ("ORACLE".equalsIgnoreCase(dbType)) {

                connDBType = DBType.ORACLE;

            } else {
                throw new Exception("Unsupported Database Type");
            }

            try {
                // A missing key makes Integer.valueOf throw NumberFormatException, as does a
                // non-numeric one; either handler sets the shared delay to 0.
                evictorDelay = Integer.valueOf(props.getProperty("EvictorDelay"));
                
                log4jlogger.debug("Evictor Delay (sec) : EvictorDelay :" +  evictorDelay);
                
            }catch(NullPointerException npe){
                log4jlogger.warn("NullPointerException encountered when reading EvictorDelay"
                );
                evictorDelay=0;
            }catch(NumberFormatException nfe){
                log4jlogger.warn("NumberFormatException encountered when reading EvictorDelay"
                );
                evictorDelay=0;
            }
            return createConnectionPool("PRIMARY", connDBType, dbHostName, dbPort,
                    dbName, username, password, maxActiveConnections,
                    maxWaitTimeMillis, maxIdleTime, logLocation, evictorDelay);

        } catch (Exception e) {
            e.printStackTrace();
            log4jlogger.error(e.toString());
            return null;
        }
    }

    /**
     * Returns the registered PRIMARY pool, or builds it from servers.properties in the application
     * home, logging to PrimaryDatabaseConnection.log under the application log path. Unlike the
     * properties-file overload, DERBY and DERBY_NETWORK are accepted too. A null decrypted
     * password, an unknown DatabaseType, or any parsing or I/O failure is logged and returns null
     * without registering a pool.
     */
    public ConnectionPool getPrimaryConnectionPool() {

        if (connectionPoolMap.containsKey("PRIMARY")) {
            return connectionPoolMap.get("PRIMARY");
        }
        String home;
        String log;

        String dbHostName;
        int dbPort;
        String dbName;
        String username;
        String password;
        String encrypted_password;
        int maxActiveConnections;
        int maxWaitTimeMillis;
        DBType connDBType = null;
        String dbType;
        int maxIdleTime = 300;
        String logLocation;

        try {
            home = Utility.getAppHome();
            log = Utility.getAppLogPath();

            log4jlogger.info("HOME : " + home);
            log4jlogger.info("LOGS : " + log);

            final java.util.Properties props = new java.util.Properties();
            try (java.io.FileInputStream in = new java.io.FileInputStream(home + File.separator + "servers.properties")) {
                props.load(in);
            }

            dbHostName = props.getProperty("ServerDomain");
            dbPort = Integer.parseInt(props.getProperty("DatabasePort"));
            dbName = props.getProperty("DatabaseName");
            username = props.getProperty("DBUsername");
            encrypted_password = props.getProperty("DBPassword");
            password = Decrypt.decrypt(encrypted_password);
            // A null result from Decrypt.decrypt stops creation here; the remaining settings are
            // read only when it is non-null.
            if (password != null) {
                maxActiveConnections = Integer.parseInt(props.getProperty("MaxConnections"));

                maxWaitTimeMillis = Integer.parseInt(props.getProperty("MinWaitTime"));
                dbType = props.getProperty("DatabaseType");

                try{
                    maxIdleTime = Integer.parseInt(props.getProperty("MaxIdleTime"));
                }catch(Exception e){
                    log4jlogger.warn("MaxIdleTime set to 300 seconds");
                }

                logLocation = log + File.separator + "PrimaryDatabaseConnection.log";

                log4jlogger.trace("PRIMARY Connection pool dbType : " + dbType);

                if ("MySQL".equalsIgnoreCase(dbType)) {

                    connDBType = DBType.MYSQL;
                } else if ("MSSQL".equalsIgnoreCase(dbType)) {

                    log4jlogger.info("dbType is MSSQL");
                    connDBType = DBType.MSSQL;

                } else if ("MSSQL_WIN_AUTH".equalsIgnoreCase(dbType)) {

                    log4jlogger.info("dbType is MSSQL");
                    connDBType = DBType.MSSQL_WIN_AUTH;

                } else if ("DERBY".equalsIgnoreCase(dbType)) {

                    connDBType = DBType.DERBY;
                } else if ("DERBY_NETWORK".equalsIgnoreCase(dbType)) {

                    connDBType = DBType.DERBY_NETWORK;
                } else if ("ORACLE".equalsIgnoreCase(dbType)) {

                    connDBType = DBType.ORACLE;
                } else {
                    throw new Exception("Unsupported Database Type");
                }

                try {
                    evictorDelay = Integer.valueOf(props.getProperty("EvictorDelay"));
                }catch(NullPointerException npe){
                    log4jlogger.warn("NullPointerException encountered when reading EvictorDelay"
                    );
                    evictorDelay=0;
                }catch(NumberFormatException nfe){
                    log4jlogger.warn("NumberFormatException encountered when reading EvictorDelay"
                    );
                    evictorDelay=0;
                }

                return createConnectionPool("PRIMARY", connDBType, dbHostName,
                                            dbPort, dbName, username,
                                            password, maxActiveConnections,
                                            maxWaitTimeMillis, maxIdleTime, logLocation, evictorDelay);
                
            } else {
                log4jlogger.error("Encrypted password for the Pool PRIMARY on decryption returned null");
                return null;
            }

        } catch (Exception e) {

            e.printStackTrace();
            log4jlogger.error(e.toString());

            return null;
        }

    }

    /**
     * Returns a registered pool directly; otherwise obtains the primary pool, creating it when
     * needed, and uses one of its connections to run GET_CONNECTION_DETAILS with poolName. Only
     * the first result row is read, and it supplies host, port, name, credentials, limits and
     * type. No row, a null decrypted password or an SQLException give null, while an unsupported
     * type throws to the caller. The new pool logs under the application log path joined with
     * poolName.
     */
    public ConnectionPool getSecondaryConnectionPool(String poolName) throws Exception {

        ConnectionPool primaryConnectionPool = null;
        String dbHostName;
        int dbPort;
        String dbName;
        String username;
        String password;
        String encrypted_password;
        int maxActiveConnections;
        int maxWaitTimeMillis;
        DBType connDBType = null;
        String dbType;
        int maxIdleTime = 300;

        String logLocation;
        if (connectionPoolMap.containsKey(poolName)) {
            return connectionPoolMap.get(poolName);
        }

        if (!connectionPoolMap.containsKey("PRIMARY")) {

            primaryConnectionPool = getPrimaryConnectionPool();
        } else {
            primaryConnectionPool = connectionPoolMap.get("PRIMARY");
        }

        Connection primaryConnection = null;
        CallableStatement callableStatement = null;
        // Get connection from Pool.
        try {

            primaryConnection = primaryConnectionPool.getConnection();

            // JDBC escape syntax, giving {call GET_CONNECTION_DETAILS(?)} with the pool name as
            // its single parameter.
            String spCall = "{call " + SECONDARY_CONN_RETREIVER_STORED_PROCEDURE_NAME + "(?)}";

            log4jlogger.info("Stored Procedure Call : " + spCall);

            callableStatement = primaryConnection.prepareCall(spCall);
            callableStatement.setString(1, poolName);

            ResultSet resultSet = callableStatement.executeQuery();

            if (resultSet.next()) {

                dbHostName = resultSet.getString("SERVER_DOMAIN");
                dbPort = resultSet.getInt("DB_PORT");
                dbName = resultSet.getString("DB_NAME");
                username = resultSet.getString("DB_USER_NAME");
                encrypted_password = resultSet.getString("DB_PASSWORDD");
                password = Decrypt.decrypt(encrypted_password);

                if (password != null) {
                    maxActiveConnections = resultSet.getInt("MAX_CONNECTIONS");
                    maxWaitTimeMillis = resultSet.getInt("MAX_WAIT_TIME");
                    dbType = resultSet.getString("DB_TYPE");
                    maxIdleTime = resultSet.getInt("MAX_IDLE_TIME");



                    logLocation = Utility.getAppLogPath()+ File.separator + poolName;

                    log4jlogger.info("Log Location : " + logLocation);

                    if ("MySQL".equalsIgnoreCase(dbType)) {

                        connDBType = DBType.MYSQL;
                    } else if ("MSSQL".equalsIgnoreCase(dbType)) {

                        connDBType = DBType.MSSQL;
                    } else if ("MSSQL_WIN_AUTH".equalsIgnoreCase(dbType)) {

                        log4jlogger.info("dbType is MSSQL");
                        connDBType = DBType.MSSQL_WIN_AUTH;

                    } else if ("DERBY".equalsIgnoreCase(dbType)) {

                        connDBType = DBType.DERBY;
                    } else if ("DERBY_NETWORK".equalsIgnoreCase(dbType)) {

                        connDBType = DBType.DERBY_NETWORK;
                    } else if ("ORACLE".equalsIgnoreCase(dbType)) {

                        connDBType = DBType.ORACLE;
                    } else {
                        throw new Exception("Unsupported Database Type");
                    }

                    // Passes the shared static evictorDelay, so the value last read with the
                    // primary settings applies, or 0 if none has been read.
                    return createConnectionPool(poolName, connDBType, dbHostName,
                                                dbPort, dbName, username,
                                                password, maxActiveConnections,
                                                maxWaitTimeMillis, maxIdleTime, logLocation, evictorDelay);

                } else {

                    log4jlogger.error("Encrypted password for the Pool " + poolName + " on decryption returned null");
                    return null;
                }

            } else {

                log4jlogger.error("No connection details found for pool " + poolName);
                return null;
            }

        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            log4jlogger.error(sqlException.toString());
            return null;
        } finally {
            // On every path the statement, and with it the result set, is closed and the primary
            // connection is handed back.
            if (callableStatement != null) {
                callableStatement.close();
            }
            primaryConnectionPool.freeConnection(primaryConnection);
        }

    }

    /**
     * Synchronized on the manager, so lookups through this method, and any pool creation they
     * trigger, run one at a time. PRIMARY in any letter case goes to the primary pool, and every
     * other name is looked up by its exact spelling.
     */
    public synchronized ConnectionPool getConnectionPool(String poolName)
        throws Exception
    {
        if ("PRIMARY".equalsIgnoreCase(poolName)) {
            return getPrimaryConnectionPool();
        } else {
            return getSecondaryConnectionPool(poolName);
        }
    }

    /**
     * Closes the pool, removes its entry by the name the pool reports, then calls
     * getConnectionPool again, so a fresh pool is built from current settings. The removal must
     * come after the close and before the second lookup, otherwise the lookup would return the
     * closed pool.
     */
    public ConnectionPool resetConnectionPool(String poolName) throws Exception {
        ConnectionPool connectionPool = getConnectionPool(poolName);
        connectionPool.closeConnectionPool();

        // This ensures that the connection pool map entry is removed.
        connectionPoolMap.remove(connectionPool.getPoolName());
        return getConnectionPool(poolName);
    }

    /**
     * The pool name and key are joined with an underscore, so name SALES with key 7 resets
     * SALES_7.
     */
    public ConnectionPool resetConnectionPool(String poolName, int tenantGroupPkey) throws Exception {
        return resetConnectionPool(poolName + "_" + tenantGroupPkey);
    }

    /**
     * Sets which stack frame every ConnectionWrapper created afterwards records as its caller.
     */
    public static void setCallerTraceLevel(int callerTraceLevel)
    {
        ConnectionWrapper.setCallerTraceLevel(callerTraceLevel);
    }
}
