/*
 * Registry of record homes, found by table name or listed together.
 */
package edu.dravolix.database;

import java.util.List;

public interface TablesDataSource
{
    
    public List<RecordHome> getAllSources();

    public RecordHome lookup(String resource);
    
    public void addRecordHome(RecordHome home);
}
