package com.zalberio.dp.conn;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/**
 * A java.util.Properties object describing a named connection: name, driver, url, user, password
 * and further connection properties.
 */
public class MIConnectionDescriptor extends Properties
{
	public static final String NAME_KEY = "name";
	public static final String DRIVER_KEY = "driver";
	public static final String URL_KEY = "url";
	public static final String USER_KEY = "user";
	public static final String PASSWORD_KEY = "password";
	/**
	 * Key of the flag telling whether this connection understands x y co ordinates.
	 */
	public static final String XY_KEY = "is_xy";
	public static final String PRESTART_KEY = "prestart";
	public static final String MAX_KEY = "max";
    public static final String TIMEOUT_KEY = "timeout";


	/**
	 * Keys that are not custom connection properties, see getCustomKeys(). 
	 */
	private static final String[] PRIMARY_KEYS =
		{ NAME_KEY, DRIVER_KEY, URL_KEY, USER_KEY, PASSWORD_KEY, XY_KEY, PRESTART_KEY, MAX_KEY,TIMEOUT_KEY };

	/**
	 * A maximum of 0 means putConnection closes every returned connection instead of keeping it
	 * idle.
	 */
	private static final String DEFAULT_PRESTART = "0";

	private static final String DEFAULT_MAX = "0";

	/**
	 * Timeout in seconds.
	 */
    private static final String DEFAULT_TIMEOUT = "300";

	/**
	 * Built lazily by getPrimaryKeys(); it has the same contents for every instance.
	 */
	Vector primaryKeys;

	/**
	 * Create an MIConnectionDescriptor from the Properties object
	 * with all keys that having the prefix 'prefix'
	 */
	public MIConnectionDescriptor(Properties props, String prefix)
	{

		// Keys without the prefix are ignored. Example: with prefix "gis." the key "gis.url"
		// becomes "url". No defaults are set, so a missing prestart, max or timeout makes the int
		// getters throw.
		for (Enumeration keys = props.propertyNames(); keys.hasMoreElements();)
		{
			String key = (String) keys.nextElement();

			if (key.startsWith(prefix))
				setProperty(key.substring(prefix.length()), props.getProperty(key));
		}
	}

	/**
	 * Create an MIConnectionDescriptor with given values
	 */
	public MIConnectionDescriptor(String name, String driver, String url, String user, String password, boolean boolXY)
	{

		setProperty(NAME_KEY, name);
		setProperty(DRIVER_KEY, driver);
		setProperty(URL_KEY, url);
		setProperty(USER_KEY, user);
		setProperty(PASSWORD_KEY, password);
		setXY(boolXY);
		setProperty(PRESTART_KEY, DEFAULT_PRESTART);
		setProperty(MAX_KEY, DEFAULT_MAX);
		setProperty(TIMEOUT_KEY, DEFAULT_TIMEOUT);
	}

	/**
	 * Create an MIConnectionDescriptor with blank values
	 */
	public MIConnectionDescriptor()
	{

		setProperty(NAME_KEY, "");
		setProperty(DRIVER_KEY, "");
		setProperty(URL_KEY, "");
		setProperty(USER_KEY, "");
		setProperty(PASSWORD_KEY, "");
		setXY(false);
		setProperty(PRESTART_KEY, DEFAULT_PRESTART);
		setProperty(MAX_KEY, DEFAULT_MAX);
		setProperty(TIMEOUT_KEY, DEFAULT_TIMEOUT);		
	}

	public String getName()
	{
		return getProperty(NAME_KEY);
	}

	public void setName(String name)
	{
		setProperty(NAME_KEY, name);
	}

	public String getDriver()
	{
		return getProperty(DRIVER_KEY);
	}

	public void setDriver(String driver)
	{
		setProperty(DRIVER_KEY, driver);
	}

	public String getURL()
	{
		return getProperty(URL_KEY);
	}

	public void setURL(String url)
	{
		setProperty(URL_KEY, url);
	}

	public String getUser()
	{
		return getProperty(USER_KEY);
	}

	public void setUser(String user)
	{
		setProperty(USER_KEY, user);
	}

	public String getPassword()
	{
		return getProperty(PASSWORD_KEY);
	}

	public void setPassword(String password)
	{
		setProperty(PASSWORD_KEY, password);
	}

	public boolean isXY()
	{
		// Any value other than "true", ignoring case, reads as false, including a missing key.
		return getProperty(XY_KEY, "false").equalsIgnoreCase("true");
	}

	/**
	 * Set the true / false that says this connection is up to spec for understanding x y co ordinates.
	 */

	public void setXY(boolean boolXY)
	{
		setProperty(XY_KEY, String.valueOf(boolXY));
	}

	public int getPrestartCount()
	{
		return Integer.parseInt(getProperty(PRESTART_KEY));
	}

	public void setPrestartCount(int prestart)
	{
		setProperty(PRESTART_KEY, String.valueOf(prestart));
	}
	
	public int getMaximumConnections()
	{
		return Integer.parseInt(getProperty(MAX_KEY));
	}

	public void setMaximumConnections(int max)
	{
		setProperty(MAX_KEY, String.valueOf(max));
	}

    /**
     * Returns timeout in seconds.
     */
	public int getTimeoutPeriod()
	{
		return Integer.parseInt(getProperty(TIMEOUT_KEY));
	}
    
	public void setTimeoutPeriod(int timeout)
	{
		setProperty(TIMEOUT_KEY, String.valueOf(timeout));
	}

	/**
	 * Return connection properties stripped of all MIConnectionDescriptor related properties.
	 * It leaves the user and password properties because the properties object
	 * is used in the Connection creation mechanisms.
	 */
	public Properties getConnectionProperties()
	{

		// Only user, password and custom keys are passed to the driver; name, driver, url and the
		// pool settings are left out.
		Properties props = new Properties();

		// Properties rejects null values, so a null user or password makes this throw
		// NullPointerException.
		props.setProperty(USER_KEY, getUser());
		props.setProperty(PASSWORD_KEY, getPassword());

		Vector customKeys = getCustomKeys();
		String key;

		for (int i = 0; i < customKeys.size(); i++)
		{
			key = (String) customKeys.elementAt(i);
			props.setProperty(key, getProperty(key));
		}

		return props;
	}

	public Vector getPrimaryKeys()
	{
		if (primaryKeys == null)
		{
			primaryKeys = new Vector();

			for (int i = 0; i < PRIMARY_KEYS.length; i++)
			{
				primaryKeys.addElement(PRIMARY_KEYS[i]);
			}
		}

		return primaryKeys;
	}

	public Vector getCustomKeys()
	{
		Vector keys = new Vector();

		Vector primaryKeys = getPrimaryKeys();
		String key;

		// Includes keys added with put() as well as setProperty(); any key not in PRIMARY_KEYS
		// counts as custom.
		for (Enumeration en = propertyNames(); en.hasMoreElements();)
		{
			key = (String) en.nextElement();
			if (!primaryKeys.contains(key))
				keys.addElement(key);
		}

		return keys;
	}

	public String toString()
	{
		return getName();
	}
}
