package com.zalberio.dp.conn;

import com.zalberio.mapj.v;

import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class represents a Pool of connections to a single
 * named connection.
 */
public class NamedConnectionPool
{
    private ArrayList idleConnections;
    private MIConnectionDescriptor descriptor;

	public NamedConnectionPool(MIConnectionDescriptor descriptor) throws Exception
	{
		// Load the driver class
		this.descriptor = descriptor;
		// Loads the driver class so DriverManager can find it before any connection is opened.
		Class.forName(descriptor.getDriver());
		Properties props = descriptor.getConnectionProperties();
        String url = descriptor.getURL();
        
		int connCount = descriptor.getPrestartCount();
        
		// The initial capacity equals the prestart count; a negative count throws
		// IllegalArgumentException.
		idleConnections = new ArrayList(connCount);
        
		// Prestart some connections; if one fails, those already opened are closed.
		try
		{
			for (int i = 0; i < connCount; i++)
				idleConnections.add(i, new MIConnection(descriptor.getName(), DriverManager.getConnection(url, props), props));
		}
		catch (Exception e)
		{
			dispose();
			throw e;
		}

		v.getLog().debug("Created named connection pool: " + descriptor.getName());
	}

	public String getName()
	{
		return descriptor.getName();
	}

	/**
	 * When no idle connection is left, a new one is opened; the number handed out is never
	 * limited, and only the idle list is capped at return.
	 */
	public synchronized MIConnection getConnection() throws Exception
	{
		// Check to see if there are any connections in the pool
		MIConnection con = null;

		if (idleConnections.size() > 0) // if there are connections to be had - do it
		{
			// Get the first connection
			con = (MIConnection) idleConnections.remove(0);

			if (v.getLog().isDebugEnabled())
				v.getLog().debug("Got pooled connection: "+con.getName()+", "+idleConnections.size());
		}
		else // Create a new connection
		{
			con = new MIConnection(descriptor.getName(), 
                DriverManager.getConnection(descriptor.getURL(), descriptor.getConnectionProperties()),
                descriptor.getConnectionProperties());
			if (v.getLog().isDebugEnabled())
				v.getLog().debug("Pool empty, created new connection: "+con.getName());
		}

		return con;
	}

	public synchronized void putConnection(MIConnection con) throws Exception
	{
		// Guards against returning a connection to a pool other than the one that created it.
		if(!con.getName().equals(descriptor.getName()))
		{
			throw new Exception(
				"Invalid connection name. Expected: "+descriptor.getName()+", but got: "+con.getName());
		}

		// return the connection if its open
		if (!con.isClosed())
		{
			// Only return connection if pool capacity not exceeded
			if(idleConnections.size() < descriptor.getMaximumConnections())
			{
                // Reset the time after which connection will expire.
                con.touch();
				idleConnections.add(con);
				if (v.getLog().isDebugEnabled())
					v.getLog().debug("Returned connection: "+con.getName()+", "+idleConnections.size()+'/'+descriptor.getMaximumConnections());
			}
			else // Close connection now!
			{
				con.close();
				if (v.getLog().isDebugEnabled())
					v.getLog().debug("Connection pool is at its capacity of "+descriptor.getMaximumConnections()+", connection closed");
			}
		}
	}


	/**
	 * Check all connections for expired idle connections.
	 */
	public synchronized void checkTimeStamps() throws Exception
	{
		int size = idleConnections.size();

		MIConnection con = null;
		long now = System.currentTimeMillis();
		// Seconds are converted to milliseconds in int arithmetic before widening, so this can
		// overflow above about 2147483 s.
		long timeout = descriptor.getTimeoutPeriod()*1000;

		// Start downwards cause we'll be removing elements
		for(int i = size-1; i >= 0; i--)
		{
			con = (MIConnection)idleConnections.get(i);
			
			if(now - con.getLastUsedTime() > timeout)
            {
                idleConnections.remove(i);
                con.close();
				v.getLog().debug("Closed expired named connection: " + con.getName());
            }
		}
	}
    
	public synchronized void dispose() throws Exception
	{
        for(int i  = idleConnections.size()-1; i >= 0; i--)
        {
            ((MIConnection)idleConnections.remove(i)).close();
        }
	}
}
