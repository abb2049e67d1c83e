/*
 * Builds a pooled JDBC DataSource on Apache Commons DBCP for one of the DBType databases and
 * tracks borrowed connections for an optional evictor. The constructor chooses the driver class
 * and JDBC URL for the type, reading extra MySQL options from servers.properties.
 * initializeConnection then loads the driver, configures an AbandonedObjectPool with wait, size
 * and validation settings, attaches a PoolableConnectionFactory and wraps the pool in a
 * PoolingDataSource. When evictorDelay is positive, getConnection records each borrowed connection
 * in connectionMap and freeConnection removes it, while a ConnectionEvictorThread sharing that map
 * closes connections held too long. closeConnectionPool frees the tracked connections, stops the
 * evictor and closes the pool.
 */
package com.calvitra.dbcp;

import com.calvitra.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.apache.commons.dbcp.AbandonedConfig;
import org.apache.commons.dbcp.AbandonedObjectPool;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnection;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.dbcp.SQLNestedException;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.log4j.Logger;

public final class ConnectionPool {
    private DataSource dataSource;
    private ObjectPool objectPool;
    /**
     * Keys are the connections handed out by getConnection and values are their wrappers. Entries
     * are added only when evictorDelay is positive, so the map stays empty when the evictor is
     * off. It is shared with the evictor thread.
     */
    private ConcurrentHashMap<Connection,ConnectionWrapper> connectionMap;
    /**
     * Stays 0 unless initializeConnection receives a positive delay. The tracking branches in
     * getConnection and freeConnection test it.
     */
    private int evictorDelay = 0;
    private ConnectionEvictorThread connectionEvictorThread = null;
    private int maxActiveConnections;
    private final Logger log4jlogger;
    /**
     * Both level flags are read once at construction, so later changes to the logger level do not
     * affect these checks.
     */
    private final boolean isLog4jloggerTraceEnabled;
    private final boolean isLog4jloggerDebugEnabled;
    private String poolName;
    
    public String getPoolName() {
        return poolName;
    }

    /**
     * Each value selects a driver class, a URL format and a validation query below.
     */
    public enum DBType {MYSQL,MSSQL,ORACLE,DERBY, DERBY_NETWORK, MSSQL_WIN_AUTH}

    /**
     *
     * @param dbType Type of DB
     * @param dbHostName Host name of DB
     * @param dbPort Port number on which the DB Listener is listening
     * @param dbName DB Name
     * @param username
     * @param password
     * @param maxActiveConnections The maximum number of active connections that can be allocated from this pool at the same time.
     * @param maxWaitTimeMillis The maximum number of milli seconds that the pool will block waiting for a connection (at least 5000),
     *                       negative to grow the pool when exhausted, 0 to fail when exhausted.
     * @param maxIdleTime Timeout after which a borrowed connection is treated as abandoned (at least 2000).
     * @param logLocation When null, the pool's log writer is set to System.out
     * @param poolName Name of the pool
     * @param evictorDelay The number of seconds to sleep between runs of the evictor thread. When non-positive, no evictor thread will be run.
     */
    public ConnectionPool(DBType dbType, String dbHostName, int dbPort, String dbName, String username, String password,
            int maxActiveConnections, int maxWaitTimeMillis, int maxIdleTime, String logLocation, String poolName,
            int evictorDelay){

         // Both strings stay empty if the default branch runs.
         String className = "", connectURI = "";
         // The pool name is also the log4j logger name, so each named pool logs under its own
         // logger.
         log4jlogger = Logger.getLogger(poolName);
         this.isLog4jloggerTraceEnabled = log4jlogger.isTraceEnabled();
         this.isLog4jloggerDebugEnabled = log4jlogger.isDebugEnabled();

         switch(dbType){
             case MYSQL:
                    
                    boolean useInformationSchema = true;
                    boolean noAccessToProcedureBodies = true;
                    String extraParametersForConnectionString = "";

                    String home = Utility.getAppHome();
                    Properties props = new Properties();

                    // A missing or unreadable servers.properties is logged and leaves props empty,
                    // so the options below take their fallback values.
                    try (FileInputStream in = new FileInputStream(home + File.separator + "servers.properties")) {
                        props.load(in);
                    } catch(IOException ioex){
                        log4jlogger.fatal("Exception encountered when loading properties from " + home + File.separator + "servers.properties");
                    }

                    if(props !=null){
                        try {
                            extraParametersForConnectionString = props.getProperty("ExtraParametersForConnectionString", "");
                        } catch (Exception e) {
                            log4jlogger.debug("Exception encountered when reading " +
                                    "ExtraParametersForConnectionString");
                        }
                        try {
                            // Boolean.valueOf gives true only for the text true, in any case. A
                            // missing key gives false, so this option is on only when the key is
                            // explicitly set to true.
                            useInformationSchema = Boolean.valueOf(props.getProperty("UseInformationSchema"));
                        } catch (Exception e) {
                            log4jlogger.debug("Exception encountered when reading UseInformationSchema");
                        }
                        try {
                            // The same rule applies: an absent key or any other text turns
                            // noAccessToProcedureBodies off.
                            noAccessToProcedureBodies = Boolean.valueOf(props.getProperty("NoAccessToProcedureBodies"));
                        } catch (Exception e) {
                            log4jlogger.debug("Exception encountered when reading NoAccessToProcedureBodies");
                        }
                    }
                log4jlogger.debug("ExtraParametersForConnectionString : " + extraParametersForConnectionString);
                log4jlogger.debug("UseInformationSchema : " + useInformationSchema);
                log4jlogger.debug("NoAccessToProcedureBodies : " + noAccessToProcedureBodies);

                    className = "com.mysql.jdbc.Driver";
                connectURI = "jdbc:mysql://" + dbHostName + ":" + dbPort + "/" + dbName + "?" + extraParametersForConnectionString +
                        "&autoReconnect=true&useInformationSchema="+useInformationSchema+"&noAccessToProcedureBodies="+noAccessToProcedureBodies;
             
             break;

             case MSSQL:
             className = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
             connectURI = "jdbc:sqlserver://" + dbHostName + ":" + dbPort + ";databaseName=" + dbName;
           break;

             case MSSQL_WIN_AUTH:             
                 className = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
             // Uses Windows integrated authentication. The username and password are still passed
             // to the factory.
             connectURI = "jdbc:sqlserver://" + dbHostName + ":" + dbPort + ";databaseName=" + dbName + ";useNTLMv2=true;integratedSecurity=true";
           break;


            case DERBY:
                className = "org.apache.derby.jdbc.EmbeddedDriver";
                // Embedded Derby ignores host and port. The database is the directory dbName under
                // the application home.
                connectURI = "jdbc:derby:" + Utility.getAppHome() + File.separatorChar  + dbName;
            break;

            case DERBY_NETWORK:
                className = "org.apache.derby.jdbc.ClientDriver";
                // Network Derby carries the credentials in the URL as well as in the factory
                // arguments.
                connectURI = "jdbc:derby://" + dbHostName + ":" + dbPort + "/" + dbName +
                ";user=" + username + ";password=" + password;
            break;


            case ORACLE:
                className = "oracle.jdbc.driver.OracleDriver";
                connectURI = "jdbc:oracle:thin:@//" + dbHostName + ":" + dbPort + "/" + dbName;
            break;

            default:
               log4jlogger.fatal("No Supported DB Type found " + dbType);
            break;
         }
         
        initializeConnection(dbType, className, connectURI, username, password, maxActiveConnections,
                maxWaitTimeMillis, maxIdleTime, logLocation, poolName, evictorDelay);

    }

    /**
     * Loads the driver, builds the pool and data source, then optionally starts the evictor. If
     * the driver class cannot be loaded, it throws, which createConnectionPool reports as a null
     * return.
     */
    private void initializeConnection(DBType dbType, String className, String url, String username, String password,
            int maxActiveConnections, int maxWaitTimeMillis, int maxIdleTime, String logLocation, String poolName,
            int evictorDelay){

        this.poolName = poolName;
        DriverManagerConnectionFactory factory = null;
        // All branches do the same work and differ only by the className and url passed in.
        switch(dbType){
            case MYSQL:
                try{
                   // Class.forName runs the driver's static initializer, which registers it with
                   // DriverManager so the factory can resolve the URL. Any failure is rethrown
                   // unchecked and aborts construction.
                   Class.forName( className );
                    factory = new DriverManagerConnectionFactory(url, username, password );

                }catch(Exception  e){
                    throw new IllegalStateException(e);
                }
             break;


            case MSSQL:
            case MSSQL_WIN_AUTH:

                try{
                   Class.forName( className );
                    factory = new DriverManagerConnectionFactory(url, username, password );

                }catch(Exception  e){
                    throw new IllegalStateException(e);
                }
             break;


            case DERBY:
                try{
                   Class.forName( className );
                    factory = new DriverManagerConnectionFactory(url, username, password );

                }catch(Exception  e){
                    throw new IllegalStateException(e);
                }
             break;

            case DERBY_NETWORK:
                try{
                   Class.forName( className );
                    factory = new DriverManagerConnectionFactory(url, username, password );

                }catch(Exception  e){
                    throw new IllegalStateException(e);
                }
             break;

            
            case ORACLE:
                try{
                   Class.forName( className );
                    factory = new DriverManagerConnectionFactory(url, username, password );

                }catch(Exception  e){
                   throw new IllegalStateException(e);
                }
             break;
         }

        //Now we'll need a ObjectPool that serves as the actual pool of connections.
        //An AbandonedObjectPool is used so that connections which are never returned get logged and removed.
        AbandonedConfig abandonedConfig = new AbandonedConfig();
        abandonedConfig.setLogAbandoned(true);
        abandonedConfig.setRemoveAbandoned(true);
        // Timeouts below 2000 are raised, so 500 becomes 2000.
        if (maxIdleTime < 2000) {
            maxIdleTime = 2000;
        }
        abandonedConfig.setRemoveAbandonedTimeout(maxIdleTime);
        // The pool starts without a factory. The PoolableConnectionFactory built below, with the
        // validation query, read-only false and auto-commit true, attaches itself to this pool, so
        // its reference is not kept. The override logs each connection passed to onRemove at error
        // level.
        AbandonedObjectPool abandonedObjectPool = new AbandonedObjectPool(null, abandonedConfig) {

            protected void onRemove(PoolableConnection pc) {
                log4jlogger.error("Connection was not closed : " + pc.toString());
            }
        };
        this.objectPool = abandonedObjectPool;
        // Set the value of the maximum wait time before a connection object times out
        if(maxWaitTimeMillis > 0){
            // A wait under 5000 ms is raised to 5000, e.g. 1000 becomes 5000.
            if (maxWaitTimeMillis < 5000) {
                maxWaitTimeMillis = 5000;
            }
            // In block mode, a borrow from an exhausted pool waits up to this many milliseconds
            // before failing.
            abandonedObjectPool.setMaxWait(maxWaitTimeMillis);
            abandonedObjectPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_BLOCK);
        } else if(maxWaitTimeMillis < 0){
            log4jlogger.debug("GenericObjectPool.WHEN_EXHAUSTED_GROW");
            // A negative wait lets the pool create connections beyond maxActive when it is
            // exhausted.
            abandonedObjectPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_GROW);
        } else{
            log4jlogger.debug("GenericObjectPool.WHEN_EXHAUSTED_FAIL");
            // A zero wait makes a borrow from an exhausted pool fail at once.
            abandonedObjectPool.setWhenExhaustedAction(GenericObjectPool.WHEN_EXHAUSTED_FAIL);
        }
        //Set the value of maximum active connections
        abandonedObjectPool.setMaxActive(maxActiveConnections);
        this.maxActiveConnections = maxActiveConnections;
        // Each connection is checked with the validation query chosen below before it is handed
        // out.
        abandonedObjectPool.setTestOnBorrow(true);

        String validationQuery = null;

        // Oracle needs FROM DUAL and Derby uses VALUES. There is no default case, so
        // validationQuery would stay null for any other type.
        switch(dbType){
            case MYSQL:
            case MSSQL:
            case MSSQL_WIN_AUTH:
                validationQuery = "SELECT 1";
                break;
            case DERBY:
            case DERBY_NETWORK:
                  validationQuery = "VALUES 1";
                break;
            case ORACLE:
                validationQuery = "SELECT 1 FROM DUAL";
        }

        if(log4jlogger.isInfoEnabled())
            log4jlogger.debug("Setting Validation Query : " + validationQuery);

        // Set the factory that will create connection instances
       new PoolableConnectionFactory( factory, abandonedObjectPool, null, validationQuery, false,  true, abandonedConfig);
        //Finally we can create a DataSource instance, based on the Pool just created.
        // and set the connectionMap;

        this.dataSource = new PoolingDataSource(abandonedObjectPool);

        // Only a null logLocation changes the log writer, pointing it at System.out. connectionMap
        // is created here before the evictor is set up.
        if (this.dataSource != null){
            if(logLocation == null)
            try {
                this.dataSource.setLogWriter(new PrintWriter(System.out));
            } catch (SQLException ex) {
                log4jlogger.error("Exception setting the logWriter",ex);
            }
            log4jlogger.debug("PoolingDataSource created succesfully");
            this.connectionMap = new ConcurrentHashMap<Connection, ConnectionWrapper>();

        }
                        // servers.properties is read again, this time only for
                        // EnableNotificationEmail. A missing file or key leaves notification off.
                        String home = Utility.getAppHome();
                        Properties props = new Properties();
                        try (FileInputStream in = new FileInputStream(home + File.separator + "servers.properties")) {
                            props.load(in);
                        } catch(IOException ioex){
                            log4jlogger.error("Exception encountered when loading properties from " + home +
                                    File.separator + "servers.properties");
                        }
                        Boolean enableNotificationEmail = false;
                        if(props !=null){
                            try {
                                enableNotificationEmail = Boolean.valueOf(props.getProperty("EnableNotificationEmail"));
                            } catch (Exception e) {
                                log4jlogger.error("Exception encountered when reading Enable Notification Email");
                            }
                        }
                        log4jlogger.debug("Enable Notification Email : " + enableNotificationEmail);

        if(evictorDelay > 0){
            this.evictorDelay = evictorDelay;
            // The evictor receives this same connectionMap instance and the pool's logger, with
            // the delay still in seconds.
            connectionEvictorThread = new ConnectionEvictorThread(evictorDelay, connectionMap, log4jlogger, enableNotificationEmail);
            // Runs on its own thread, which ends only through stopEviction or an interrupt.
            new Thread(connectionEvictorThread,"CONNECTION_EVICTOR_THREAD").start();
        } else {
            log4jlogger.debug("Evictor Thread will not be started since the Evictor Delay is " + evictorDelay);
        }

    }

    /**
     * Borrows from the PoolingDataSource. Only with the evictor on does it also record a
     * ConnectionWrapper for the connection in connectionMap; otherwise it just returns the
     * connection and logs it.
     */
    public Connection getConnection() throws SQLException {

      Thread currentThread = Thread.currentThread();
      // Takes the calling location from the stack frame at the depth given by
      // ConnectionWrapper.getCallerTraceLevel, for log lines only.
      String stackTraceElement =  currentThread.getStackTrace()[ConnectionWrapper.getCallerTraceLevel() - 1].toString();
      if(isLog4jloggerTraceEnabled)
          log4jlogger.trace("Connection Requestor : " + stackTraceElement);

      Connection connection = null;
      int connectionMapsize = 0;

      
      try{
          connection = this.dataSource.getConnection();
      }catch(SQLNestedException sqlnex){
          // PoolingDataSource wraps pool borrow failures, such as an exhausted pool, in
          // SQLNestedException. These are logged at fatal level with the tracked count and an X
          // marker, then rethrown. Other SQLExceptions pass up without this log.
          connectionMapsize = connectionMap.size();
          String errorMessage = new StringBuffer().append(" , ").append(connectionMapsize).append(", X ,, ")
                    .append(stackTraceElement).append(", ").toString();
          log4jlogger.fatal(errorMessage);
          throw sqlnex;
      }
      
      // creationTime appears only in the trace line; the wrapper is built from the pool and the
      // connection alone.
      Long creationTime = System.currentTimeMillis();


      if(evictorDelay > 0){
          if(isLog4jloggerTraceEnabled)
              log4jlogger.trace(", creationTime : " + creationTime);
          ConnectionWrapper connectionWrapper = new ConnectionWrapper(this, connection);
          if(isLog4jloggerTraceEnabled)
              log4jlogger.trace(", connectionWrapper created  : " + connectionWrapper);

          // The connection returned to the caller is the key, so freeConnection must receive that
          // same object to drop the entry. A key that is never freed stays until the evictor's
          // removal pass or closeConnectionPool.
          connectionMap.put(connection, connectionWrapper);

          if(isLog4jloggerTraceEnabled)
              log4jlogger.trace(", ConnectionWrapper stored to Map");

      }

      // With the evictor off this size is always 0.
      connectionMapsize = connectionMap.size();
      if(isLog4jloggerTraceEnabled)
          log4jlogger.trace(", connectionMapsize : " + connectionMapsize);
      
      
      // Debug lines mark a borrow with + and a free with -, together with the tracked count, the
      // connection hash and the caller, so matching pairs can be followed in the log.
      if(isLog4jloggerDebugEnabled)
          {
              String debugMessage = new StringBuffer().append(" , ").append(connectionMapsize).append(", + ,")
                      .append(connection.hashCode()).append(", ").append(stackTraceElement).append(", ").toString();
              log4jlogger.debug(debugMessage);
          }
      if(isLog4jloggerTraceEnabled)
          log4jlogger.trace(", Returning connection : " + connection);

      return connection;
    }

    /**
     * Accepts null. Removes the tracking entry and then closes the connection; close on a
     * connection from PoolingDataSource returns it to the pool.
     */
    public void freeConnection(Connection connection){

      Thread currentThread = Thread.currentThread();
      String stackTraceElement = currentThread.getStackTrace()[ConnectionWrapper.getCallerTraceLevel() - 1].toString();
      if(isLog4jloggerTraceEnabled)
          log4jlogger.trace("Connection freeing Requestor : " + stackTraceElement);

      String connectionHashCode = "";
      int connectionMapsize = 0;
      if(connection != null)
        connectionHashCode = "" + connection.hashCode();



      try{
      // If the entry is already gone, for example after the evictor's removal pass, nothing is
      // removed here, but the connection is still closed below when open.
      if((evictorDelay > 0) && (connection != null) && connectionMap.containsKey(connection)){

          connectionMap.remove(connection);
          if(isLog4jloggerTraceEnabled){
              log4jlogger.trace(poolName + ", Connection removed from internal Map");
          }
          connectionMapsize = connectionMap.size();

          if(isLog4jloggerTraceEnabled)
              log4jlogger.trace(", connectionMapsize : " + connectionMapsize);

      }
      
      // A connection that is already closed, for example one closed by the evictor, is only
      // untracked and not closed again.
      if((connection != null) && (!connection.isClosed())){
          connection.close();
      }

      } catch (SQLException ex) {
          // SQLExceptions from isClosed or close are logged, not thrown, so callers never see a
          // failure from this method.
          log4jlogger.error(", Exception in freeConnection()", ex);
      }

      if(isLog4jloggerDebugEnabled)
          {
              String debugMessage = new StringBuffer().append(" , ").append(connectionMapsize).append(", - ,")
                      .append(connectionHashCode).append(", ").append(stackTraceElement).append(", ").toString();
              log4jlogger.debug(debugMessage);
          }
    }

    /**
     * Runs only if the garbage collector finalizes the pool. It closes the pool and stops the
     * evictor.
     */
    protected void finalize() throws Throwable {
        log4jlogger.info("ConnectionPool finalize method called");
        closeConnectionPool();
        if((this.evictorDelay > 0) && (connectionEvictorThread != null))
            connectionEvictorThread.stopEviction();
        super.finalize();
    }


    /**
     * Frees the connections recorded in connectionMap (none with the evictor off), stops the
     * evictor and closes the underlying pool, which closes its idle connections.
     */
    public void closeConnectionPool(){
        log4jlogger.info("closeConnectionPool()");

            
            // For each tracked connection that is still open, freeConnection removes its entry and
            // returns it to the pool. A ConcurrentHashMap iterator tolerates that removal during
            // the loop.
            if(connectionMap != null){

                Set connections = connectionMap.entrySet();
                Iterator i = connections.iterator();
                Connection connection = null;
                while (i.hasNext()) {
                    try{
                        connection = (Connection)((Map.Entry)i.next()).getKey();
                        // A connection that had not been closed explicitly is closed here.
                        if(!connection.isClosed())
                            freeConnection(connection);
                   } catch (SQLException ex) {
                       log4jlogger.error(ex.toString());

                   }
                }
                // Drops the remaining entries, whose connections were already closed and therefore
                // skipped.
                connectionMap.clear();
            }
            // Stops the evictor before the pool closes, so no later sweep works on a closed pool.
            // The thread still finishes its current sleep first.
            if(connectionEvictorThread != null)
                connectionEvictorThread.stopEviction();
            try {
                // Close failures are logged, so closeConnectionPool itself never throws.
                objectPool.close();
            } catch (Exception ex) {
                log4jlogger.error("Exception closing the pool", ex);
            }

        log4jlogger.info("Connection Pool closed");

    }

    /**
     * Counts only tracked connections, so it returns 0 whenever the evictor is off, however many
     * connections are borrowed.
     */
    int getCurrentNumberOfConnectionsUsed(){
        return connectionMap.size();
    }

    /**
     * Returns the value as passed in, which is never clamped.
     */
    int getMaxActiveConnections(){
        return this.maxActiveConnections;
    }
}
