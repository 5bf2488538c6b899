/*
 * Holds one row as a map from column name to value. Related records are stored as their keys
 * through the home's toID and are turned back into records on request through toRecord. Writes
 * pass through canWrite, which refuses the primary key, and reads pass through canRead, which
 * accepts every column. Java serialization keeps the map and the lock flag and stores the home by
 * name, resolving it again from the default table source on read.
 */
package edu.dravolix.database.sql;

import edu.dravolix.database.DatabaseException;
import edu.dravolix.database.DefaultTableSource;
import edu.dravolix.database.Record;
import edu.dravolix.database.RecordHome;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class DatabaseRecord implements Record, Comparable<Record>, Serializable
{
    
    
    protected Map<String,Object> entries;
    
    /**
     * Not serialized directly; writeObject stores its name and readObject looks it up again.
     */
    transient RecordHome home;
    
    /**
     * Only a flag: no method here checks it before reading or writing.
     */
    boolean locked = false;
    
    public DatabaseRecord(RecordHome home, Object key)
    {	    
        entries = new HashMap<String,Object>();
        entries.put(home.getPrimaryKeyName(), key); 
        this.home = home;
    }
    
    public DatabaseRecord(RecordHome home, Map<String,Object> map)
    {	    
        entries = new HashMap<String,Object>(map);
        this.home = home;
    }
    
    
    /**
     * Copies the other record's values, read through its getEntries checks, and replaces the key
     * with the given one.
     */
    public DatabaseRecord(RecordHome home, Record record, Object key) throws DatabaseException
    {
        entries = new HashMap<String,Object>(record.getEntries());
        entries.put(home.getPrimaryKeyName(), key);
        this.home = home;
    }
    
    
    public RecordHome getHome()
    {
        return home;
    }
    
    
    public boolean isLocked()
    {
        return locked;
    }
    
    
    /**
     * Fails rather than waits when the record is already locked; pairs with unlock, which fails
     * when it is not locked.
     */
    public synchronized void lock() throws DatabaseException
    {
        if (locked)
            throw new DatabaseException("This record is locked!");
        locked = true;
    }
    
    
    public synchronized void unlock() throws DatabaseException
    {
        if (!locked)
            throw new DatabaseException("This record is already unlocked!");
        locked = false;
    }
    
    
    /**
     * Bypasses canWrite, which is how the home sets a generated primary key.
     */
    protected void set(String key, Object o) throws DatabaseException
    {
        entries.put(key, o);
    }
    
    public void setEntry(String key, Object o) throws DatabaseException
    {
        canWrite(key);
        set(key, home.toID(o));
    }
    
    protected Object get(String key) throws DatabaseException
    {
        return entries.get(key);
    }
    
    public Object getEntry(String key) throws DatabaseException
    {
        canRead(key);
        return  get(key);
    }
    
    
    public Object getRecord(String key) throws DatabaseException
    {
        canRead(key);
        return home.toRecord(key, entries.get(key));
    }
    
    /**
     * Every key is checked before any is written, so a map that contains the primary key changes
     * nothing.
     */
    public void setEntries(Map<String,Object> map) throws DatabaseException
    {
        for (String o :  map.keySet())
            canWrite(o);
        for (String o : map.keySet())
            set(o ,home.toID(map.get(o)));
        
    }
    
    public Map<String,Object> getEntries() throws DatabaseException
    {
        for (String o : entries.keySet())
            canRead(o);	
        return new HashMap<String,Object>(entries);
    }
    
    
    
    public Object getKey()
    {
        return entries.get(home.getPrimaryKeyName());
    }
    
    
    public void canWrite(String column) throws DatabaseException
    {
        if (column.equals(home.getPrimaryKeyName()))
            throw new DatabaseException("You Cannot Change the Primary Key.");
    }
    
    
    public void canRead(String column) throws DatabaseException
    {
    }
    
    public void checkAlive() throws DatabaseException
    {
    }
    
    @Override
    public String toString()
    {
        return getHome().getName()+": "+entries;
    }
    
    /**
     * Compares keys as strings, so 10 sorts before 9; any exception is printed and the records
     * count as equal.
     */
    public int compareTo(Record record)
    {   
        try
        {
            return getEntry(home.getPrimaryKeyName()).toString().compareTo(record.getEntry(home.getPrimaryKeyName()).toString());
        } catch(Exception ex)
        {
            ex.printStackTrace();
            return 0;
        }
    }
    
    /**
     * Runs when the collector reclaims the record; a null home makes the log line throw, and that
     * exception is caught and printed.
     */
    @Override
    protected void finalize() 
    {
        locked = false;
        try
        {
            Log.log("Record Event","(Died "+home.getName()+"): "+get(home.getPrimaryKeyName())+" ");
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
       
    }
    
    private void writeObject(ObjectOutputStream os) throws IOException
    {
        os.defaultWriteObject();
        if (home != null)
            os.writeObject(home.getName());
    }
    
    /**
     * When the stream holds no home name the read throws, and the exception is caught and printed,
     * so home stays null.
     */
    private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
    {
        is.defaultReadObject();
        try
        {
            String name = (String)is.readObject();
            home = DefaultTableSource.getDefaultInstance().lookup(name);
            
        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    
}
