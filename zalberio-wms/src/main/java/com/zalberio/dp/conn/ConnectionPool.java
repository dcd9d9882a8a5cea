package com.zalberio.dp.conn;

import java.sql.Connection;
import java.util.Properties;

/**
 * The ConnectionPool interface is intended for connection pooling. It should be used by
 * implementation that provide custom pooling mechanisms.
 */
public interface ConnectionPool
{        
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
     * @throws Exception if the connection could not be opened or
     * if failed to open a named connection cause no such named connection exists.
     */
    public Connection getConnection(String url, java.util.Properties props) throws Exception;

    /**
     * Puts a connection back to the pool
     */
    public void putConnection(Connection con) throws Exception;

    /**
     * Release all connections and destroy the connection pool internals.
     */
    public void dispose() throws Exception;

}
