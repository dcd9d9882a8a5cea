/*
 * Wraps one driver connection handed out by a named pool, tagging it with the pool's name and the
 * time it was last returned, and forwards every java.sql.Connection call to the connection it
 * holds. The methods down to releaseSavepoint catch a SQLException, call reconnect, and then
 * repeat the call once; commit rethrows instead of repeating. reconnect throws the original
 * exception while the delegate still answers, so a repeat happens only after the old connection
 * was closed and a new one opened from the stored URL and properties. The methods after reconnect
 * pass straight through with no retry. NamedConnectionPool builds these wrappers, calls touch when
 * one goes back on its idle list, and reads getLastUsedTime to close the idle ones.
 */
package com.zalberio.dp.conn;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * Wrapper around a delegate Connection object.
 */
public class MIConnection implements Connection
{
	/**
	 * The driver connection every call goes to. It is not final because reconnect swaps in a new
	 * one; statements, savepoints and other objects obtained earlier still belong to the old,
	 * closed connection.
	 */
	Connection delegate;
    /**
     * Passed unchanged to DriverManager.getConnection on reconnect. It stays null when the
     * two-argument constructor was used; NamedConnectionPool passes the descriptor's user,
     * password and custom keys.
     */
    Properties connectionProperties;
	/**
	 * MIConnectionPool.putConnection looks up the pool by this name, and
	 * NamedConnectionPool.putConnection throws if it differs from the pool's own name.
	 */
	private final String name;
	/**
	 * The URL a reconnect opens, read while the delegate still answers.
	 */
	private final String url;
    /**
     * Milliseconds since the epoch; set on construction and whenever the connection is returned to
     * the pool, and compared against the timeout by NamedConnectionPool.checkTimeStamps().
     */
    long lastUsedTime;

	/**
	 * The URL is read from the connection's metadata here, so if that call fails the exception
	 * propagates and nothing is wrapped. connectionProperties stays null.
	 */
	public MIConnection(String name, Connection con) throws Exception
	{
		this.name = name;
		delegate = con;
		url = con.getMetaData().getURL();

        // Set lastUsedTime
        touch();
	}

	/**
	 * NamedConnectionPool uses this form both for prestarted connections and for ones created when
	 * its idle list is empty.
	 */
	public MIConnection(String name, Connection con, Properties connectionProperties) throws Exception
	{
		this.name = name;
		delegate = con;
		url = con.getMetaData().getURL();
        this.connectionProperties = connectionProperties;
        // Set lastUsedTime
        touch();
	}

	String getName()
	{
		return name;
	}

	long getLastUsedTime()
	{
		return lastUsedTime;
	}

	void touch()
	{
		// With the default timeout of 300 seconds, a connection touched at time t becomes eligible
		// for closing once the idle time exceeds 300000 ms. The janitor's next pass after that
		// point closes it, so the actual close can come up to one sleep interval later.
		lastUsedTime = System.currentTimeMillis();
	}


    /* Delegate implementation */
	public void clearWarnings() throws SQLException
	{
        // Each method down to releaseSavepoint follows this pattern. The first failure goes to
        // reconnect, which either throws the original exception or leaves a fresh delegate. The
        // call is then repeated once outside any try, so a second failure reaches the caller
        // unchanged.
        try
        {
    		delegate.clearWarnings();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    delegate.clearWarnings();
        }
	}

	/**
	 * A close that fails on a connection that no longer answers also triggers a reconnect, which
	 * opens a new connection only so that it can be closed.
	 */
	public void close() throws SQLException
	{
        try
        {
    		// This closes the driver connection itself, not a pooled slot. Afterwards isClosed
    		// reports true, and NamedConnectionPool.putConnection drops the connection instead of
    		// adding it to the idle list.
    		delegate.close();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    delegate.close();
        }
	}

	public void commit() throws SQLException
	{
        // If the delegate still answers, reconnect rethrows on its own, so the throw below is
        // reached only after a new connection has been opened.
        try
        {
    		delegate.commit();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // The pending work went with the old connection, so the commit has failed
            throw sqex;
        }
	}

	public Statement createStatement() throws SQLException
	{
        try
        {
    		// The Statement is the driver's own object, not a wrapper, so failures on it never
    		// lead to a reconnect.
    		return delegate.createStatement();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.createStatement();
        }
	}

	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
        try
        {
    		return delegate.createStatement(resultSetType, resultSetConcurrency);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.createStatement(resultSetType, resultSetConcurrency);
        }
	}

	public boolean getAutoCommit() throws SQLException
	{
        try
        {
    		return delegate.getAutoCommit();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.getAutoCommit();
        }
	}

	public String getCatalog() throws SQLException
	{
        try
        {
    		return delegate.getCatalog();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.getCatalog();
        }
	}

	public DatabaseMetaData getMetaData() throws SQLException
	{
        try
        {
    		return delegate.getMetaData();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.getMetaData();
        }
	}

	public int getTransactionIsolation() throws SQLException
	{
        try
        {
    		return delegate.getTransactionIsolation();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.getTransactionIsolation();
        }
	}

	public Map getTypeMap() throws SQLException
	{
        try
        {
    		return delegate.getTypeMap();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.getTypeMap();
        }
	}

	public SQLWarning getWarnings() throws SQLException
	{
        try
        {
    		return delegate.getWarnings();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.getWarnings();
        }
	}

	/**
	 * NamedConnectionPool calls this before taking a connection back. If isClosed fails on a dead
	 * delegate, the wrapper reconnects, the repeat returns false for the new connection, and the
	 * pool keeps it on its idle list.
	 */
	public boolean isClosed() throws SQLException
	{
        try
        {
    		return delegate.isClosed();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.isClosed();
        }
	}

	public boolean isReadOnly() throws SQLException
	{
        try
        {
    		return delegate.isReadOnly();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.isReadOnly();
        }
	}

	public String nativeSQL(String sql) throws SQLException
	{
        try
        {
            return delegate.nativeSQL(sql);        
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.nativeSQL(sql);        
        }
	}

	public CallableStatement prepareCall(String sql) throws SQLException
	{
        try
        {
    		return delegate.prepareCall(sql);        
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.prepareCall(sql);        
        }
	}

	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
        try
        {
            return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.prepareCall(sql, resultSetType, resultSetConcurrency);
        }
	}

	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
        try
        {
            // As with createStatement, the PreparedStatement comes straight from the current
            // delegate.
            return delegate.prepareStatement(sql);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.prepareStatement(sql);
        }
	}

	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
        try
        {
            return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency);
        }
	}

	public void rollback() throws SQLException
	{
        try
        {
            // When the repeat follows a reconnect, it runs on the new connection, where nothing
            // done on the old one is pending.
            delegate.rollback();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    delegate.rollback();
        }
	}

	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
        try
        {
            delegate.setAutoCommit(autoCommit);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    delegate.setAutoCommit(autoCommit);
        }
	}

	public void setCatalog(String catalog) throws SQLException
	{
        try
        {
            delegate.setCatalog(catalog);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    delegate.setCatalog(catalog);
        }
	}

	public void setReadOnly(boolean readOnly) throws SQLException
	{
        try
        {
            delegate.setReadOnly(readOnly);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    delegate.setReadOnly(readOnly);
        }
	}

	public void setTransactionIsolation(int level) throws SQLException
	{
        try
        {
            delegate.setTransactionIsolation(level);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    delegate.setTransactionIsolation(level);
        }
	}

	public void setTypeMap(Map map) throws SQLException
	{
        try
        {
    		delegate.setTypeMap(map);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
		    delegate.setTypeMap(map);
        }
	}

	public Statement createStatement(int resultSetType,
                                   int resultSetConcurrency,
                                   int resultSetHoldability)
                            throws SQLException
    {
        try
        {
            return delegate.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.createStatement( resultSetType, resultSetConcurrency, resultSetHoldability );
        }
    }

    public int getHoldability()
                       throws SQLException
    {
        try
        {
            return delegate.getHoldability();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.getHoldability();
            
        }
    }

    public CallableStatement prepareCall(String sql,
                                       int resultSetType,
                                       int resultSetConcurrency,
                                       int resultSetHoldability)
                                throws SQLException
    {
        try
        {
            return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }

    }

    public PreparedStatement prepareStatement(String sql,
                                            int autoGeneratedKeys)
                                     throws SQLException
    {
        try
        {
            return delegate.prepareStatement(sql, autoGeneratedKeys);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.prepareStatement(sql, autoGeneratedKeys);
        }
    }

    public PreparedStatement prepareStatement(String sql,
                                            int[] columnIndexes)
                                     throws SQLException
    {
        try
        {
            return delegate.prepareStatement(sql, columnIndexes);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.prepareStatement(sql, columnIndexes);
        }

    }

    public PreparedStatement prepareStatement(String sql,
                                            int resultSetType,
                                            int resultSetConcurrency,
                                            int resultSetHoldability)
                                     throws SQLException
    {
        try
        {
            return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
        }

    }

    public PreparedStatement prepareStatement(String sql,
                                            String[] columnNames)
                                     throws SQLException
    {
        try
        {
            return delegate.prepareStatement(sql, columnNames);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.prepareStatement(sql, columnNames);
        }
    }

    public void setHoldability(int holdability)
                        throws SQLException
    {
        try
        {
            delegate.setHoldability(holdability);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            delegate.setHoldability(holdability);
        }
    }

    public Savepoint setSavepoint()
                       throws SQLException
    {
        try
        {
            // A Savepoint belongs to the delegate that created it and is not tracked by this
            // wrapper.
            return delegate.setSavepoint();
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.setSavepoint();
        }
    }


    public Savepoint setSavepoint(String name)
                       throws SQLException
    {
        try
        {
            return delegate.setSavepoint(name);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            return delegate.setSavepoint(name);
        }
    }

    public void rollback(Savepoint savepoint)
                  throws SQLException
    {
        try
        {
            delegate.rollback(savepoint);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            delegate.rollback(savepoint);
        }
    }


    public void releaseSavepoint(Savepoint savepoint)
                          throws SQLException
    {
        try
        {
            delegate.releaseSavepoint(savepoint);
        }
        catch(SQLException sqex)
        {
            // Try to reconnect
            reconnect(sqex); 

            // Try again       
            delegate.releaseSavepoint(savepoint);
        }
    }

    /**
     * Throws the caller's error again while the delegate still answers; only a connection that no
     * longer does is closed and replaced. Any transaction or session settings are not carried over.
     */
    private void reconnect(SQLException sqex) throws SQLException
    {
        // JDBC measures the isValid timeout in seconds. A delegate that answers within 5 seconds
        // counts as alive, so for example an SQL syntax error is handed back to the caller and
        // nothing is repeated. If isValid itself throws, that exception propagates in place of
        // sqex.
        if (delegate.isValid(5))
            throw sqex;
        try
        {
            // The old connection has already failed the validity check, so an error while closing
            // it is ignored and the new connection is opened anyway.
            delegate.close();
        }
        catch(SQLException closeError) { }
        // If this fails, delegate still refers to the old, closed connection, and the exception
        // reaches the method that called reconnect. With the two-argument constructor,
        // connectionProperties is null here.
        delegate = DriverManager.getConnection(url,  connectionProperties); 
    }


    /* Remaining Connection methods are passed straight to the delegate */
    public Clob createClob() throws SQLException
    {
        // From here on, a failure reaches the caller directly and never triggers a reconnect.
        return delegate.createClob();
    }

    public Blob createBlob() throws SQLException
    {
        return delegate.createBlob();
    }

    public NClob createNClob() throws SQLException
    {
        return delegate.createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return delegate.createSQLXML();
    }

    public boolean isValid(int timeout) throws SQLException
    {
        // Answers for the current delegate only, which after a reconnect is the replacement
        // connection.
        return delegate.isValid(timeout);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        delegate.setClientInfo(name, value);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        delegate.setClientInfo(properties);
    }

    public String getClientInfo(String name) throws SQLException
    {
        return delegate.getClientInfo(name);
    }

    public Properties getClientInfo() throws SQLException
    {
        return delegate.getClientInfo();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        return delegate.createArrayOf(typeName, elements);
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return delegate.createStruct(typeName, attributes);
    }

    public void setSchema(String schema) throws SQLException
    {
        delegate.setSchema(schema);
    }

    public String getSchema() throws SQLException
    {
        return delegate.getSchema();
    }

    public void abort(Executor executor) throws SQLException
    {
        delegate.abort(executor);
    }

    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
    {
        delegate.setNetworkTimeout(executor, milliseconds);
    }

    public int getNetworkTimeout() throws SQLException
    {
        return delegate.getNetworkTimeout();
    }

    public <T> T unwrap(Class<T> iface)
         throws SQLException
    {
        // Unwrapping is answered by the delegate alone, so the driver decides what is returned.
        // isWrapperFor below works the same way.
        return delegate.unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface)
             throws SQLException
    {
        return delegate.isWrapperFor(iface);
    }
}
