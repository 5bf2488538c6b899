/*
 * Contract for one table row: values read and written by column name, a key, and the home that
 * owns it, plus canRead, canWrite and checkAlive checks declared to throw DatabaseException when
 * an access is refused.
 */
package edu.dravolix.database;

import java.util.Map;

public interface Record extends Comparable<Record>
{
    
    
    public RecordHome getHome();
    
    public void setEntry(String column, Object entry) throws DatabaseException;
    
    public Object getEntry(String column) throws DatabaseException;
    
    public Object getRecord(String column) throws DatabaseException;
    
    public void setEntries(Map<String,Object> entries) throws DatabaseException;
    
    public Map<String,Object> getEntries() throws DatabaseException;
    
    public Object getKey();
    
    
    public void canWrite(String column) throws DatabaseException;
    
    public void canRead(String column) throws DatabaseException;
    
    public void checkAlive() throws DatabaseException;
}
