/*
 * Wraps one JDBC connection for a pool, tracking whether it is lent out and holding prepared
 * statements under string keys. setUsed sets the in-use flag, and close() clears it while leaving
 * the connection open; closeConnection closes the connection itself and marks the wrapper used.
 * isUsed reports true for any closed connection, so a closed wrapper never looks available.
 */
package edu.dravolix.database.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class PreparedConnection {
    Connection connection;
    DatabaseRecordHome home;
    Map<String, PreparedStatement> statements;
    String primary;
    
    boolean use=false;
    String name;
    boolean closed;
    static int count=0;
    int number;
    public PreparedConnection (Connection connection) throws SQLException{
        statements=new HashMap<String, PreparedStatement>();
        this.connection=connection;
        this.closed=this.connection.isClosed();
        use=false;
        
        // Takes the counter's value before incrementing, so the first wrapper is number 0 and
        // getCount() equals how many were created.
        number=count++;
    }
    public int getNumber(){
        return number;
    }
    public static int getCount(){
        return count;
    }
    public Connection getConnection(){
        return this.connection;
    }
	public void add(String key, PreparedStatement ps){
		statements.put(key, ps);
	}
	public PreparedStatement get(String key){
		return statements.get(key);
	}
	public void setUsed(boolean aBool){
		this.use=aBool;
	}
	public boolean isUsed() throws SQLException{
		if(connection.isClosed())
			return true;
		return this.use;
	}
	public boolean isClosed() throws SQLException{
		return this.connection.isClosed();
	}
	public void close(){
		setUsed(false);
	}
	public void closeConnection() throws SQLException{
		this.use=true;
		this.closed=true;
		this.connection.close();
	}
}
