/*
 * Factory the pool calls to open each new JDBC connection.
 */
package edu.dravolix.database.sql;

import java.sql.Connection;
import java.sql.SQLException;

interface ConnectionGenerator
{
    
    public Connection createConnection() throws SQLException;
}
