package com.zalberio.dp.conn;

import com.zalberio.mapj.v;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * This ConnectionFactory is intended for connection pooling. 
 * <P>
 * A ConnectionPool implementation can be specified via the system property "com.zalberio.connpool"
 * The value of the property should be the full class name of the implementation 
 * and the implementation class should implement com.zalberio.dp.conn.ConnectionPool interface.
 * <P>
 * If the "com.zalberio.connpool" system property has not been set then MIConnectionPool is used.
 */
public class ConnectionFactory
{        
    /**
     * Shared by every caller in the JVM; stays null when the static initializer fails or after
     * dispose(), and nothing here rebuilds it.
     */
    static ConnectionPool m_pool = null;

    private static final String CONNPOOL = "com.zalberio.connpool";

    /**
     * Any failure here, including a bad class name, a class that is not a ConnectionPool, or a
     * failing MIConnectionPool constructor, is only logged, so the class still loads and
     * getConnection reports the problem later.
     */
    static
    {
        try
        {
            // Get con pool class name
            String connpool = System.getProperty(CONNPOOL, null);

            // If key specified try to create new instance
            if (connpool != null)
                m_pool = (ConnectionPool)Class.forName(connpool).newInstance();
            else // Create default connection pool
                m_pool = new MIConnectionPool();
        }
        catch (Exception e)
        {
            v.getLog().error("ConnectionFactory static initializer surpressed Exception: "+e.getMessage());
        }
    }

    /**
     * Gets a connection given the connection URL and properties.
     * 
     * @param url the connection URL.<br>
     *              If it starts with the prefix "jdbc:mipool:"<br>
     *              then the remainder of the url is interpreted as a named connection<br>
     *              Named connections are defined in the file: miconnections.properties
     * @param props the connection properties.<br>
     *              Not used for named connections.
     * @return the connection
     * @throws SQLException if deferred to java.sql.DriverManager
     * @throws Exception if failed to open a named connection cause no such named connection exists or
     * if the MIConnectionPool failed to initialize.
     */
    public static Connection getConnection(String url, java.util.Properties props) throws SQLException, Exception
    {
        // A null pool means either initialization failed or dispose() was called; both end in the
        // same exception.
        if (m_pool != null)
            return m_pool.getConnection(url, props);
        else
            throw new Exception("Failed to create ConnectionPool. Check application log for error message.");
    }

    /**
     * Puts a connection back to the pool
     */
    public static void putConnection(Connection con) throws SQLException, Exception
    {
        // Not null-checked: after a failed initialization or dispose() this throws
        // NullPointerException.
        m_pool.putConnection(con);
    }

    /**
     * Release all connections and destroy the connection pool internals.
     */
    public static void dispose() throws Exception
    {
        // Safe to call twice; the second call finds the pool null and does nothing.
        if( m_pool != null )
        {
            m_pool.dispose();
            m_pool = null;
        }
    }

    /**
     * Adds a named connection.
     */
    public static void addNamedConnection(
        String name,
        String driver,
        String url, 
        String user, 
        String password, 
        Properties props,
        int connCount, 
        int connMax, 
        int timeout)
    {
        // Any failure, checked or not, is rethrown unchecked so the method signature needs no
        // throws clause.
        try
        {
            // Custom pool implementations have no named-connection API, so for them the call does
            // nothing.
            if  (m_pool instanceof MIConnectionPool)
            {
                ((MIConnectionPool)m_pool).addNamedConnection(name, driver, url, user, password, props, connCount, connMax, timeout);
            }
        }
        catch (Throwable thr)
        {
            throw new RuntimeException(thr);
        }
    }

}
