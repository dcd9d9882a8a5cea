/*
 * Tests the JDBC pooling layer against in-memory H2 databases. ConnectionFactory sends
 * "jdbc:mipool:" URLs to named pools and opens other URLs directly. MIConnectionPool adds and
 * disposes named pools. NamedConnectionPool enforces its idle limit, expires idle connections, and
 * replaces a lost underlying connection. Most tests build a NamedConnectionPool through createPool
 * under a name of their own, so no two tests share a database. The last test reloads
 * ConnectionFactory in a separate class loader, because the pool class it uses comes from a system
 * property.
 */
package com.zalberio.dp.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalberio.mapj.v;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.apache.commons.logging.LogFactory;
import org.junit.Test;

/**
 * The pool, with the named connection "example" of src/test/resources/miconnections.properties.
 */
public class ConnectionPoolTest
{
    /** Picked by ConnectionFactory through the com.zalberio.connpool system property. */
    public static class RecordingPool implements ConnectionPool
    {
        /**
         * Holds the URL of the latest getConnection call. It is a public static so the test can
         * read it by reflection from the copy of this class in the separate class loader.
         */
        public static String s_lastUrl;

        public Connection getConnection(String url, Properties props)
        {
            s_lastUrl = url;
            // Returning null is enough, since the test checks only that the URL arrived here.
            return null;
        }

        public void putConnection(Connection con)
        {
        }

        public void dispose()
        {
        }
    }

    /**
     * The H2 database is named after the pool, so pools with different names get separate
     * databases. The max argument becomes the descriptor's maximum connections and the timeout
     * argument its timeout period.
     */
    private static NamedConnectionPool createPool(String name, int max, int timeout) throws Exception
    {
        MIConnectionDescriptor desc = new MIConnectionDescriptor(name, "org.h2.Driver", "jdbc:h2:mem:" + name, "sa", "", false);
        desc.setMaximumConnections(max);
        desc.setTimeoutPeriod(timeout);
        return new NamedConnectionPool(desc);
    }

    private static int queryOne(Connection con) throws Exception
    {
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM T");
        rs.next();
        int n = rs.getInt(1);
        // Closing the statement also closes its result set, as JDBC requires.
        st.close();
        return n;
    }

    @Test
    public void namedAndExplicitConnections() throws Exception
    {
        // A mipool URL yields an MIConnection wrapper, but its metadata reports the URL of the
        // underlying H2 database.
        Connection named = ConnectionFactory.getConnection("jdbc:mipool:example", null);
        assertTrue(named instanceof MIConnection);
        assertEquals("jdbc:h2:mem:example", named.getMetaData().getURL());
        ConnectionFactory.putConnection(named);
        // A pooled connection stays open when it is returned so it can be reused. The plain
        // connection below is closed on return instead.
        assertFalse(named.isClosed());

        Properties login = new Properties();
        login.setProperty("user", "sa");
        login.setProperty("password", "");
        Connection explicit = ConnectionFactory.getConnection("jdbc:h2:mem:explicit", login);
        assertFalse(explicit instanceof MIConnection);
        ConnectionFactory.putConnection(explicit);
        assertTrue(explicit.isClosed());

        try
        {
            ConnectionFactory.getConnection("jdbc:mipool:nosuch", null);
            fail();
        }
        catch (Exception e)
        {
            // The message starts with the unknown name and continues after the line break.
            assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot open named connection: nosuch\n"));
        }
    }

    @Test
    public void addNamedConnectionAndDispose() throws Exception
    {
        MIConnectionPool pool = new MIConnectionPool();
        // A pool added at runtime is reached through its own mipool URL, next to the pools from
        // the properties file.
        pool.addNamedConnection("added", "org.h2.Driver", "jdbc:h2:mem:added", "sa", "", new Properties(), 1, 2, 60);
        Connection added = pool.getConnection("jdbc:mipool:added", null);
        assertEquals("jdbc:h2:mem:added", added.getMetaData().getURL());
        Connection named = pool.getConnection("jdbc:mipool:example", null);
        pool.putConnection(added);
        pool.putConnection(named);

        // Dispose closes connections that are already back in the pool, in the added pool and in
        // the file-defined one alike.
        pool.dispose();
        assertTrue(added.isClosed());
        assertTrue(named.isClosed());
    }

    @Test
    public void returnKeepsAtMostMaxIdleConnections() throws Exception
    {
        NamedConnectionPool pool = createPool("capacity", 1, 300);
        MIConnection first = pool.getConnection();
        MIConnection second = pool.getConnection();
        pool.putConnection(first);
        // With a maximum of 1, the first connection returned fills the idle slot. The second finds
        // the pool full and is closed.
        pool.putConnection(second);
        assertFalse(first.isClosed());
        assertTrue(second.isClosed());
        assertSame(first, pool.getConnection());

        try
        {
            // A connection from a pool with a different name is refused.
            pool.putConnection(createPool("other", 1, 300).getConnection());
            fail();
        }
        catch (Exception e)
        {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid connection name"));
        }
    }

    @Test
    public void checkTimeStampsClosesExpiredIdleConnections() throws Exception
    {
        NamedConnectionPool pool = createPool("expiry", 2, 10);
        MIConnection old = pool.getConnection();
        MIConnection recent = pool.getConnection();
        pool.putConnection(old);
        pool.putConnection(recent);
        // With a timeout of 10, moving the last-use time back by 11000 puts old beyond the timeout
        // period, while recent was only just returned.
        old.lastUsedTime -= 11000;

        pool.checkTimeStamps();
        assertTrue(old.isClosed());
        assertFalse(recent.isClosed());
        // The expired connection is dropped from the pool, so the next request gets recent.
        assertSame(recent, pool.getConnection());
    }

    @Test
    public void failedCallReconnects() throws Exception
    {
        NamedConnectionPool pool = createPool("reconnect", 2, 300);
        MIConnection con = pool.getConnection();
        // Keeps the database in memory while con's own connection is gone.
        MIConnection other = pool.getConnection();
        other.createStatement().execute("CREATE TABLE T(X INT)");

        // Closing the wrapped connection simulates a lost link. The query through the wrapper
        // still returns the empty table's count, because the wrapper opens a new underlying
        // connection.
        con.delegate.close();
        assertEquals(0, queryOne(con));
        assertFalse(con.isClosed());
    }

    @Test
    public void onlyABrokenConnectionIsReplacedAndItsCommitFails() throws Exception
    {
        NamedConnectionPool pool = createPool("commit", 2, 300);
        MIConnection con = pool.getConnection();
        MIConnection other = pool.getConnection();
        other.createStatement().execute("CREATE TABLE T(X INT)");

        Connection healthy = con.delegate;
        try
        {
            // A plain SQL syntax error must not count as a broken link, so the underlying
            // connection is kept.
            con.prepareStatement("SELEC 1");
            fail();
        }
        catch (SQLException e)
        {
        }
        assertSame(healthy, con.delegate);

        con.setAutoCommit(false);
        con.createStatement().execute("INSERT INTO T VALUES(1)");
        // The uncommitted insert belongs to the connection being closed here. The commit must
        // therefore fail rather than silently reconnect.
        con.delegate.close();
        try
        {
            con.commit();
            fail();
        }
        catch (SQLException e)
        {
        }
        // Neither connection sees the row, which shows it was never committed, and con still works
        // after the failure.
        assertEquals(0, queryOne(other));
        assertEquals(0, queryOne(con));
    }

    @Test
    public void customPoolClassFromSystemProperty() throws Exception
    {
        // ConnectionFactory reads the property once, when its class is initialized, so it is
        // loaded afresh here.
        URL[] urls = {
            ConnectionFactory.class.getProtectionDomain().getCodeSource().getLocation(),
            RecordingPool.class.getProtectionDomain().getCodeSource().getLocation(),
            v.class.getProtectionDomain().getCodeSource().getLocation(),
            LogFactory.class.getProtectionDomain().getCodeSource().getLocation()};
        // The parent is the system loader's parent, so these classes are defined anew here rather
        // than taken from the copies this test already initialized.
        ClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent());
        // The property has to be set before the reflective call below first initializes the
        // reloaded factory.
        System.setProperty("com.zalberio.connpool", RecordingPool.class.getName());
        try
        {
            loader.loadClass(ConnectionFactory.class.getName())
                .getMethod("getConnection", new Class[]{String.class, Properties.class})
                .invoke(null, new Object[]{"jdbc:custom:x", null});
        }
        finally
        {
            // Cleared in finally so later tests still get the default pool.
            System.clearProperty("com.zalberio.connpool");
        }
        // The field is read from the reloaded RecordingPool, because the copy in this loader is a
        // separate class with its own static field.
        assertEquals("jdbc:custom:x", loader.loadClass(RecordingPool.class.getName()).getField("s_lastUrl").get(null));
    }
}
