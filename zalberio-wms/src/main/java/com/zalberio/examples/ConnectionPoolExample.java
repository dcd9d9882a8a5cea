package com.zalberio.examples;

import com.zalberio.dp.conn.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Runs the JDBC connection pool against H2 databases in memory (see README).
 * <P>
 * The named connection "example" is defined in miconnections.properties, which the pool reads
 * from the working directory or else from the classpath; the one in zalberio-wms/src/test/resources
 * opens two connections to jdbc:h2:mem:example up front.
 */
public class ConnectionPoolExample
{
    public static void main(String[] args) throws Exception
    {
        // A named connection: it comes from the connections the pool opened up front.
        Connection con = ConnectionFactory.getConnection("jdbc:mipool:example", null);
        System.out.println("Named connection 'example': " + countSessions(con) + " sessions open");

        Statement st = con.createStatement();
        st.execute("CREATE TABLE CITY(NAME VARCHAR(40), POPULATION INT)");
        st.close();
        PreparedStatement insert = con.prepareStatement("INSERT INTO CITY VALUES(?, ?)");
        String[] names = {"Lyon", "Nantes", "Marseille"};
        int[] populations = {522250, 320732, 873076};
        for (int i = 0; i < names.length; i++)
        {
            insert.setString(1, names[i]);
            insert.setInt(2, populations[i]);
            insert.executeUpdate();
        }
        insert.close();
        PreparedStatement query = con.prepareStatement(
            "SELECT NAME FROM CITY WHERE POPULATION > ? ORDER BY NAME");
        query.setInt(1, 500000);
        ResultSet rs = query.executeQuery();
        while (rs.next())
            System.out.println("  city above 500000: " + rs.getString(1));
        rs.close();
        query.close();

        // Returned to the pool and handed out again: no new connection is opened.
        ConnectionFactory.putConnection(con);
        con = ConnectionFactory.getConnection("jdbc:mipool:example", null);
        System.out.println("Returned and handed out again: " + countSessions(con) + " sessions open");
        ConnectionFactory.putConnection(con);

        // An explicit JDBC URL goes straight to the DriverManager, here to the same database.
        Properties login = new Properties();
        login.setProperty("user", "sa");
        login.setProperty("password", "");
        Connection explicit = ConnectionFactory.getConnection("jdbc:h2:mem:example", login);
        System.out.println("Explicit URL jdbc:h2:mem:example: " + countSessions(explicit)
            + " sessions open (two idle in the pool)");

        // A named connection added at run time, with one connection opened up front.
        ConnectionFactory.addNamedConnection("added", "org.h2.Driver", "jdbc:h2:mem:added", "sa", "",
            new Properties(), 1, 1, 60);
        Connection added = ConnectionFactory.getConnection("jdbc:mipool:added", null);
        System.out.println("Added named connection 'added': " + added.getMetaData().getURL());
        ConnectionFactory.putConnection(added);

        // A name that no file or call defines.
        try
        {
            ConnectionFactory.getConnection("jdbc:mipool:unknown", null);
        }
        catch (Exception e)
        {
            System.out.println("Unknown name: " + e.getMessage());
        }

        // dispose closes the idle connections of every named pool.
        ConnectionFactory.dispose();
        System.out.println("After dispose: " + countSessions(explicit) + " session open (the explicit one)");
        explicit.close();
    }

    private static int countSessions(Connection con) throws SQLException
    {
        Statement st = con.createStatement();
        ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS");
        rs.next();
        int count = rs.getInt(1);
        st.close();
        return count;
    }
}
