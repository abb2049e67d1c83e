/*
 * Runs in the background and, every delay seconds, scans the map of borrowed connections that it
 * shares with ConnectionPool. Each tracked connection that is already closed is counted, and a
 * second pass then drops every entry whose connection reports closed. Each still-open connection
 * older than the sleep interval is logged, closed through its wrapper and collected. When
 * notification is on, the collected wrappers go out in one alarm built by sendEmail. The loop ends
 * when stopEviction clears the flag or the sleep is interrupted.
 */
package com.calvitra.dbcp;

import com.calvitra.alarm.Alarm;
import com.calvitra.alarm.AlarmFactory;
import com.calvitra.alarm.AlarmGeneratorUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class will periodically check whether connections which have been borrowed from the pool have been
 * given back to the pool
 * If the connection is not returned and only if the EnableNotificationEmail property is set to true
 * an Email will be sent notifying about the same
 */
public class ConnectionEvictorThread implements Runnable {

    /**
     * Sleep interval and maximum connection age, in milliseconds: the constructor receives seconds
     * and multiplies by 1000, so 30 becomes 30000.
     */
    private long delay;
    /**
     * This is the same instance that ConnectionPool fills in getConnection and empties in
     * freeConnection. It is a ConcurrentHashMap there, so this thread can iterate and remove
     * entries while callers add and remove their own.
     */
    private Map<Connection,ConnectionWrapper> connectionMap;
    private final Logger log4jlogger;
    private final boolean isLog4jloggerDebugEnabled;
    /**
     * Declared volatile so that a stopEviction call from another thread is seen here; the flag is
     * checked only before each sleep.
     */
    private volatile boolean continueEvicting = true;
    /**
     * Created lazily on the first notification and reused afterwards; only its description changes
     * between calls.
     */
    private Alarm evictorAlarm = null;
    private int serverId = 0;
    /**
     * Keeps this placeholder when notification is off or the local host lookup fails.
     */
    private String serverHost = "HOST UNKNOWN";
    private boolean isEmailNotificationEnabled = false;

    public ConnectionEvictorThread(long delay, Map<Connection,ConnectionWrapper> connectionMap, Logger logger, boolean isEmailNotificationEnabled) {
        this.delay = delay * 1000;
        this.connectionMap = connectionMap;
        this.log4jlogger = logger;
        this.isEmailNotificationEnabled = isEmailNotificationEnabled;
        this.isLog4jloggerDebugEnabled = this.log4jlogger.isDebugEnabled();
        // getProperty returns null when Active.ID is absent, and Integer.parseInt then throws
        // NumberFormatException, so construction fails; a non-numeric value fails the same way.
        this.serverId = Integer.parseInt(ActivePropertiesReader.getInstance().getProperty("Active.ID"));

        if(isEmailNotificationEnabled){
            try {
                this.serverHost = InetAddress.getLocalHost().toString();
            } catch (UnknownHostException ex) {
                log4jlogger.error(",Encountered UnknownHostException while getting the Local Host");
            }
        }
    }

    /**
     * The thread will sleep for delay milli seconds and check for connections which are not returned
     */
    public void run() {
        log4jlogger.info(",Evictor Thread starts");
        while(continueEvicting){
            try {
            Collection<ConnectionWrapper> connectionDetails; 
            Long currentTime;
            int closedConnectionBeforeFreeingCount = 0;
            if(isLog4jloggerDebugEnabled)
                log4jlogger.debug(",,,,Evictor will now sleep for " + delay + " ms , ");
            // Sleeping first means no connection is checked until one full delay after the thread
            // starts.
            Thread.sleep(delay);
            // One timestamp per sweep, so every connection is judged against the same instant.
            currentTime = System.currentTimeMillis();
            if(isLog4jloggerDebugEnabled)
                log4jlogger.debug(",,,,Evictor Thread woke up , ");
            connectionDetails = connectionMap.values();
            List<ConnectionWrapper> unreturnedConnections = new ArrayList<ConnectionWrapper>();
            for(ConnectionWrapper connectionDetail : connectionDetails){
                try {                    
                    // Closed connections are only counted in this pass; a non-zero count triggers
                    // the removal pass below.
                    if(connectionDetail.getConnection().isClosed()){
                        log4jlogger.error(",,," + connectionDetail.getConnection().hashCode() + " ,Connection was closed without being returned : " + connectionDetail + " , ");
                        closedConnectionBeforeFreeingCount++;
                    } else if((currentTime - connectionDetail.getCreationTime()) > delay){
                            log4jlogger.error(",,," + connectionDetail.getConnection().hashCode() + " ,Connection not returned : " + connectionDetail + " , ");                           
                            connectionDetail.closeConnection();
                            unreturnedConnections.add(connectionDetail);
                        
                    }
                } catch (SQLException ex) {
                    // A failure from isClosed or close is logged and the scan moves on to the next
                    // connection.
                    log4jlogger.error(",,," + connectionDetail.getConnection().hashCode() + " ," + ex.getLocalizedMessage() +
                            " : " + connectionDetail + " , ");
                }
            }
            if(isEmailNotificationEnabled){
               if(unreturnedConnections.size() > 0){
                    log4jlogger.debug(",,,,Evictor Thread Sending an Email for no of records : " + unreturnedConnections.size() + ",");
                    sendEmail(unreturnedConnections);
                }
            } 
            if (closedConnectionBeforeFreeingCount > 0) {    
                    log4jlogger.error(",,,,Removing Connections that were closed without being returned : "
                            + closedConnectionBeforeFreeingCount + " connectionMap size : " + connectionMap.size() + ",");
                  // Iterator.remove deletes from the backing map. A null key is skipped and its
                  // entry kept.
                  Iterator<Map.Entry<Connection,ConnectionWrapper>> entriesIterator = connectionMap.entrySet().iterator();
            while(entriesIterator.hasNext()) {             
              Map.Entry<Connection,ConnectionWrapper> entry = entriesIterator.next();
              Connection connection = entry.getKey();
              try {
                  // isClosed is checked again here, so every closed entry is dropped, not only the
                  // ones counted above.
                  if((connection!=null) && (connection.isClosed())){
                    log4jlogger.error(",,,,Removing  : " + entry.getValue() + ",");
                      entriesIterator.remove();
                  }
              } catch (SQLException ex) {
                  log4jlogger.error(",,," + entry.getValue().getConnection().hashCode() + " ," + ex.getLocalizedMessage() +
                            " : " + entry.getValue() + " , ");
              }
            }
            log4jlogger.error(",,,,After removing Connections that were closed without being returned, connectionMap size : " + connectionMap.size() + ",");
            }   
        } catch (InterruptedException ex) {
                log4jlogger.error(ex);
                // Clearing the flag makes the while condition fail, so an interrupt during the
                // sleep ends the thread.
                continueEvicting = false;
            }
    }
        log4jlogger.trace(",Evictor Thread ends");
    }

    /**
     * Only clears the flag without interrupting, so the thread exits after its current sleep and
     * one more sweep.
     */
    public void stopEviction(){
        log4jlogger.trace(",Stopping Evictor Thread ...");
        continueEvicting = false;
    }


    private void sendEmail(List<ConnectionWrapper> unreturnedConnections) {
        try{
        // The first call initializes AlarmGeneratorUtil with serverId and tenant group 0 and
        // builds the alarm. If any step throws before evictorAlarm is assigned, the next call
        // tries again.
        if(evictorAlarm == null){
            ArrayList<Integer> tenantGroups = new ArrayList<Integer>();
            tenantGroups.add(0);
            AlarmGeneratorUtil.getInstance().init(serverId,tenantGroups);
        
        evictorAlarm = AlarmFactory.createAlarm();
            evictorAlarm.setName("DBCP Evictor Email");
            evictorAlarm.setPriority(10);
        evictorAlarm.setStatus(4);
        evictorAlarm.setTenantGroupId(0);
        }
    
        StringBuffer evictorEmailBody = new StringBuffer("<br>Details of Connections which have not been returned are as below:<br>");
        evictorEmailBody.append("Server Id : ").append(serverId)
                .append("<br>Server Host : ").append(serverHost).append("<br>");
        for (ConnectionWrapper unreturnedConnectionDetail : unreturnedConnections) {
            evictorEmailBody.append(unreturnedConnectionDetail.toString()).append("<br>");
        }
        // Replaces the previous description, so each alarm lists only this sweep's evicted
        // connections.
        evictorAlarm.setDescription(evictorEmailBody.toString());
        
            AlarmGeneratorUtil.getInstance().raiseAlarm(evictorAlarm);
        }catch(NoClassDefFoundError ncdf){
            log4jlogger.error(",,,,Evictor thread encountered java.lang.NoClassDefFoundError : " +
                    "Ensure that the mail.jar is included in the classpath");
        } catch(Exception e){
            log4jlogger.error(",,,,Exception calling AlarmGeneratorUtil.getInstance().raiseAlarm(evictorAlarm) : " + e.getMessage());
        }

    }
}
