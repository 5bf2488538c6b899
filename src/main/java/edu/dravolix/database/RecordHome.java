/*
 * Contract for a table-level store that describes its table (name, columns, key column,
 * foreign-key homes), creates records, assigns keys, and saves, updates, loads, removes and
 * searches rows. toID and toRecord convert between related records and the key values kept in
 * columns.
 */
package edu.dravolix.database;

import java.util.List;
import java.util.Map;

public interface RecordHome
{
    
    public String getName();
    
    public void createTable() throws DatabaseException;

    public List<String> getColumnNames();
    
    public Map<String,RecordHome> getForeignKeys();
    
    public Object generateKey() throws DatabaseException;
    
    public String getPrimaryKeyName();
    
    public Record create(Map<String,Object> entries) throws DatabaseException;
    
    public void save(Record record) throws DatabaseException;

    public void update(Record record) throws DatabaseException;

    public Record load(Object key) throws DatabaseException;
    
    public void remove(Record record) throws DatabaseException;
    
    public List<? extends Record> find(Map<String,Object> searchOptions) throws DatabaseException;
    
    public Map<String,Object> getSearchOptions();
    
    public Object toID(Object record) throws DatabaseException;
    
    public Object toRecord(String column, Object idable) throws DatabaseException;
    
}
