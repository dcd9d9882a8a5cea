package com.zalberio.dp.conn;

import com.zalberio.mapj.v;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This implementation of the ConnectionPool is used to 
 * support two methods of opening a database connection:
 * <OL>
 *   <LI>An explicit connection. In this case, MIConnectionPool simply
 *     calls DriverManager.getConnection().
 *   <LI>A named connection. In this case, the URL consists of the prefix "jdbc:mipool:"
 *     immediately followed by the name, and MIConnectionPool looks up the
 *     connection pool of that name and then dispenses connections from that pool.
 * </OL>
 * <P>
 * Named connections are defined in a properties file named 'miconnections.properties'.
 * <P>
 * The MIConnection class is a wrapper on a delegate connection. If a connection for a named 
 * connection string is requested and there are none left in the pool, then a new connection
 * is created such that the capacity of the pool is temporarly exceeded. When a connection
 * is returned to the pool there is a check to ensure that the capacity is not exceeded.
 * <P>
 * A background janitor thread closes idle connections whose timeout has expired.
 * It runs at most every 2 minutes.
 */
public class MIConnectionPool implements ConnectionPool
{
    /**
     * Maps a connection name to its NamedConnectionPool; a later pool with the same name replaces
     * the earlier one in the map. The janitor thread walks it while pools may still be added.
     */
    private Map pools;

    /**
     * The text after this prefix in a URL is the exact key looked up in pools, with no trimming.
     */
    private final String URL_PREFIX = "jdbc:mipool:";

    /**
     * Default values for check thread's sleep interval.
     */
    private static final int DEFAULT_SLEEP_INTERVAL = 120 * 1000;

    /**
     * Hold on to this aquired sleep interval.
     */
    private int sleepInterval = DEFAULT_SLEEP_INTERVAL;


    // True if this pool's janitor thread is started.
    private boolean janitorStarted = false;

    /**
     * Loads the named connection pools and starts the janitor thread if there are any.
     */
    public MIConnectionPool() throws Exception
    {
        // Reads the named connections and builds a NamedConnectionPool for each; a failure opening
        // any prestarted connection aborts the whole constructor.
        pools = new ConcurrentHashMap();

        MIConnectionsProperties loader =
            new MIConnectionsProperties();
        loader.load();
        Iterator poolDesc = loader.getMIConnectionsDescriptors().iterator();

        MIConnectionDescriptor desc;
        NamedConnectionPool pool;
        // Stays Integer.MAX_VALUE when there are no descriptors; the janitor is not started then,
        // so the resulting interval is never used.
        int timeout = Integer.MAX_VALUE;
        while(poolDesc.hasNext())
        {
            desc = (MIConnectionDescriptor)poolDesc.next();
            pool = new NamedConnectionPool(desc);
            pools.put(pool.getName(), pool);
            timeout = Math.min(timeout, desc.getTimeoutPeriod());
        }
        // sleepInterval is a third of the smallest timeout period in the pool,
        // but not less than the default
        sleepInterval = Math.max(((timeout * 1000) / 3), DEFAULT_SLEEP_INTERVAL);
        
        if( !pools.isEmpty() )
            startJanitor();
    }

    

    /** 
     * Gets a connection given the connection URL and properties.
     * <p>
     * If the URL has the prefix "jdbc:mipool:" then a connection from the named
     * connection pool given by the remainder of the URL is returned.
     * Otherwise the connection is opened through the DriverManager.
     *
     * @exception Exception when no named connection pool of that name exists
     * or the connection could not be opened.
     */
    public Connection getConnection( String url, Properties props ) throws Exception
    {

    	Connection rc = null;

        // Throws NullPointerException on a null url.
        if( url.startsWith(URL_PREFIX))
        {
            // Example: "jdbc:mipool:gis" looks up the pool named "gis".
            String name = url.substring(URL_PREFIX.length());
            NamedConnectionPool pool = (NamedConnectionPool)pools.get(name);
            if(pool == null )
            {
                String msg =
                    new StringBuffer("Cannot open named connection: ")
                    .append(name).append("\n").append("Check that this name is defined in the file miconnections.properties")
                    .toString();
                throw new Exception(msg);
            }
            rc = pool.getConnection();

        }
        else
        {
            // Otherwise return a straight DriverManager connection
        	rc = DriverManager.getConnection( url, props );

        }
        return rc;
    }

    /**
     * Puts a connection back to the pool
     */
    public void putConnection(Connection con) throws Exception
    {
        // Only wrappers go back to a pool; any other connection is closed immediately.
        if (con instanceof MIConnection)
        {
        	MIConnection mic = (MIConnection)con;
        	NamedConnectionPool pool = 
                (NamedConnectionPool)pools.get(mic.getName());

        	if (pool != null)
        		pool.putConnection(mic);
        	else
        		throw new Exception("Unknown connection name: "+mic.getName());
        }
        else
        	con.close();
    }

    /**
     * Release all named connections.
     */
    public void dispose() throws Exception
    {
        NamedConnectionPool pool = null;
        
        // Closes only idle connections; connections currently handed out are not tracked and stay
        // open.
        for(Iterator it = pools.values().iterator(); it.hasNext();)
        {
            pool = (NamedConnectionPool)it.next();
            pool.dispose();
        }
    }

    /**
     * Adds a named connection.
     */
    public void addNamedConnection(
        String name,
        String driver,
        String url, 
        String user, 
        String password, 
        Properties props,
        int connCount, 
        int connMax, 
        int timeout) throws Exception
    {
        // Connections added here always have the x/y flag set to false.
        MIConnectionDescriptor desc = new MIConnectionDescriptor(name, driver, url, user, password, false);
        desc.setPrestartCount(connCount);
        desc.setMaximumConnections(connMax);
        desc.setTimeoutPeriod(timeout);
        
        String key;
        // Extra properties are copied into the descriptor, so they reach the driver through
        // getConnectionProperties(). A null props throws NullPointerException.
        for(Enumeration en = props.propertyNames(); en.hasMoreElements();)
        {
            key = (String)en.nextElement();
            desc.put(key, props.getProperty(key));
        }
    
        NamedConnectionPool pool = new NamedConnectionPool(desc);

		// Replaces any existing pool of the same name, whose idle connections are closed.
		NamedConnectionPool replaced = (NamedConnectionPool)pools.put(pool.getName(), pool);
		if (replaced != null)
			replaced.dispose();

        // Start background thread 
        startJanitor();
    }    

    /**
     * Check for expired connections.
     */
    private void checkExpiredConnections() throws Exception
    {
        NamedConnectionPool pool = null;
        
        for(Iterator it = pools.values().iterator(); it.hasNext();)
        {
            pool = (NamedConnectionPool)it.next();
            pool.checkTimeStamps();
        }
        
    }

    /**
     * Start the janitor thread
     */
    private synchronized void startJanitor()
    {
        // Runs once per instance; later calls return without doing anything.
        if( !janitorStarted )
        {
            Thread janitor = new Thread(new Runnable()
                {
                    public void run() 
                    {
                        while(true)
                        {
                            try
                            {
                                // The janitor sleeps before the first check, so nothing expires
                                // sooner than one interval after startup.
                                Thread.sleep( sleepInterval );
                                checkExpiredConnections();
                            }
                            catch( InterruptedException iex )
                            {
                                // Just continue
                            }
                            catch( Exception e )
                            {
                                v.getLog().warn(
                                    "MIConnectionPoolJanitor surpressed Exception: "+e.getMessage() );
                            }
                        }
                    }
                });
    
            // A daemon thread, so the endless loop does not keep the JVM alive.
            janitor.setDaemon( true );
            janitor.start();

            // Flag to prevent starting janitor more than once!
            janitorStarted = true;

            v.getLog().info(
                "Start MIConnectionPoolJanitor, sleep interval: "+sleepInterval+"ms");
        }
    }

}
