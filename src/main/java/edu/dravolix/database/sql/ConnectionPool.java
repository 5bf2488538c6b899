/*
 * Opens its connections eagerly in the constructor through a generator, which uses either a
 * DataSource with user and password or a DriverManager URL, and hands them out one at a time.
 * getConnection marks the first free connection used and returnConnection frees it, both
 * synchronized on the pool; callers must return every connection they take. getConnections exposes
 * a copy of the list so record homes can prepare statements on each connection.
 */
package edu.dravolix.database.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

/// keeps a fixed set of reusable connections to a database
public class ConnectionPool
{
    /**
     * Stays null when the pool is built from a URL, so getDataSource then returns null.
     */
    DataSource source;
    
    int number;
    
    String user;
    String pass;
    
    List<PreparedConnection> connections;
    
    ConnectionGenerator generator;
    
    
    public ConnectionPool(DataSource source, String user, String pass, int number) throws SQLException
    {
        this.source = source;
        this.number = number;
        this.user = user;
        this.pass = pass;
        generator = new ConnectionGenerator()
        {
            
            public Connection createConnection() throws SQLException
            {
                return ConnectionPool.this.source.getConnection(ConnectionPool.this.user, ConnectionPool.this.pass);
            }
        };
        prepareConnections();
    }
    
    
    /**
     * The URL, user and password live only in the generator; the user and pass fields stay null in
     * this case.
     */
    public ConnectionPool(final String url, final String user, final String pass, int number) throws SQLException
    {
        this.number = number;
        generator = new ConnectionGenerator()
        {
            
            public Connection createConnection() throws SQLException
            {
                return DriverManager.getConnection(url,user,pass);
            }
        };
        prepareConnections();
    }
    
    public void addConnection(Connection connection) throws SQLException
    {
        connections.add(new PreparedConnection(connection));
    }
    
    public DataSource getDataSource()
    {
        return source;
    }
      
    /**
     * An exception while opening ends the loop and is only printed, so getSize can end below
     * number.
     */
    private void prepareConnections() throws SQLException
    {
        connections = new ArrayList<PreparedConnection>();
        try
        {
            for (int i = 0; i < number; i++)
                addConnection(createConnection());
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public int getSize()
    {
        return connections.size();
    }
    
    public Connection createConnection() throws SQLException
    {
        return generator.createConnection();
    }
    
    List<PreparedConnection> getConnections()
    {
        return new ArrayList<PreparedConnection>(connections);
    }
    
    /**
     * Scans from index 0, and an entry whose check throws is skipped. When every entry is in use
     * it throws instead of waiting, so callers must retry.
     */
    public synchronized PreparedConnection getConnection() throws SQLException
    {
        for (int i = 0; i < connections.size(); i++)
        {
            try
            {
                PreparedConnection connection = connections.get(i);
                if (connection.isUsed())
                    continue;
                connection.setUsed(true);
                return connection;
            } catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        throw new SQLException("No Connection is available, try again later.");
    }
    
    public synchronized void returnConnection(PreparedConnection connection)
    {
        connection.setUsed(false);
    }
    
    /**
     * Closes each connection but leaves it in the list.
     */
    public void close() throws SQLException
    {
        for (int i = 0; i < connections.size(); i++)
        {
            connections.get(i).closeConnection();
        }
    }
}
