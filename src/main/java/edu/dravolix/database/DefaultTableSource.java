/*
 * Keeps record homes in a map keyed by lower-cased table name, so lookups ignore case. One
 * process-wide instance can be replaced through setDefaultInstance; homes built without an
 * explicit source register with it, and deserialized records look their home up in it.
 */
package edu.dravolix.database;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DefaultTableSource implements TablesDataSource
{

    Map<String,RecordHome> tables = new HashMap<String,RecordHome>();

    private static TablesDataSource source = new DefaultTableSource();
    
    public static void setDefaultInstance(TablesDataSource source)
    {
        DefaultTableSource.source = source;
    }
    
    public static TablesDataSource getDefaultInstance()
    {
        return source;
    }
    
    public List<RecordHome> getAllSources()
    {
        return new Vector<RecordHome>(tables.values());
    }
    
    public RecordHome lookup(String name)
    {
        // "Users" and "users" reach the same entry; a null name throws when it is lower-cased.
        return tables.get(name.toLowerCase());
    }
    
    public void addRecordHome(RecordHome home)
    {
        tables.put(home.getName().toLowerCase(), home);
    }
    
}
