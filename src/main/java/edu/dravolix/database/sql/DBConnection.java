/*
 * Pairs a JDBC connection with a name, a map of prepared statements kept by name, and a busy flag.
 * A closed underlying connection always counts as busy, so it is never reported free.
 */
package edu.dravolix.database.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class DBConnection
{
    Connection connection;
    
    DatabaseRecordHome home;
    
    Map<String,PreparedStatement> statements;
    
    String primary;
    
    boolean use = false;

    String name;
    
    boolean closed;
    
        
    
    public DBConnection(String name, Connection connection) throws SQLException
    {
        statements = new HashMap<String,PreparedStatement>();
        this.connection = connection;
        // Captures the state only at construction; isClosed asks the connection afresh and does
        // not read this field.
        this.closed = connection.isClosed();
        use = false;
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
    
    
    public Connection getConnection()
    {
        return connection;
    }
    
    
    public void add(String name, PreparedStatement statement)
    {
        statements.put(name, statement);
    }
    
    /**
     * Returns null for a name never added.
     */
    public PreparedStatement get(String name)
    {
        return statements.get(name);
    }
    
    
    public void setUse(boolean use) 
    {
        this.use = use;
    }
    
    public boolean isUsed() throws SQLException 
    {
        if (connection.isClosed())
            return true;
        return use;
    }
    
   
    
    public boolean isClosed() throws SQLException 
    {
        return connection.isClosed();
    }
    
    /**
     * Marks the connection busy and closed before closing it, so isUsed reports true even if close
     * throws.
     */
    public void close() throws SQLException
    {
        use = true;
        closed = true;
        connection.close();
    }
    
    
}
