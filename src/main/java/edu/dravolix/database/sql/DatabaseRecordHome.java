/*
 * Maps one SQL table to Record objects. Construction reads the key column and the column list from
 * JDBC metadata, builds insert, max-key, select-by-key, search, update and delete SQL, and
 * prepares each on every connection currently in the pool under the table name plus an operation
 * key. Each operation then borrows a pooled connection, binds parameters in column-list order,
 * runs its statement and returns the connection in finally. Loaded and saved records are cached
 * through weak references keyed by primary key, so while a caller holds a record, load, find and
 * build hand back that same object.
 */
package edu.dravolix.database.sql;

import edu.dravolix.database.DatabaseException;
import edu.dravolix.database.DefaultTableSource;
import edu.dravolix.database.Record;
import edu.dravolix.database.RecordHome;
import edu.dravolix.database.TablesDataSource;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DatabaseRecordHome implements RecordHome
{
        
    
    ConnectionPool pool;
    
    String name;
    
    String primary;
    
    /**
     * Maps a primary key to a weak reference. An entry whose record was collected stays here until
     * build meets it and removes it.
     */
    Map<Object,Reference> references;
    
    /**
     * Order comes from the metadata query, and every statement binds its parameters in this order.
     */
    List<String> columnNames;
    
    /**
     * Maps a column name to the home of the table that column points at; addRelation fills it and
     * toRecord reads it.
     */
    Map<String,RecordHome> relations;
    
    Map<String,String> sqlStrings;
    
    /**
     * where and from are built from columnNames by prepare and must exist before the search SQL is
     * built.
     */
    String where;
    
    String from;
    
    /**
     * Operation keys: each statement is stored on a connection as the table name plus the key, so
     * table users gives usersinsert.
     */
    static String INSERT = "insert";
    
    static String MAX_ID = "getMaxId";
    
    static String GET_BY_ID = "getById";
    
    static String GET_WHERE = "getWhere";
    
    static String UPDATE = "update";
    
    static String REMOVE = "remove";
    
    /**
     * Order matters: prepare fills the columns and the where and from fragments that the SQL
     * builders read, prepareSQLStrings must run before prepareStatements, and the home registers
     * with the source only after all three succeed.
     */
    public DatabaseRecordHome(TablesDataSource source, ConnectionPool pool, String name, String primary) throws SQLException
    {
        references = new HashMap<Object,Reference>();
        this.pool = pool;
        this.name = name;
        this.primary = primary;
        if (this.primary == null)
        {
            // A null key name is looked up from metadata on a borrowed connection, which is given
            // back even on failure.
            PreparedConnection connection = pool.getConnection();
            try
            {
                this.primary = getPrimaryKeyForTable(connection.getConnection(),this.name);
            } finally
            {
                pool.returnConnection(connection);
            }
        }
        prepare();
        prepareSQLStrings();
        prepareStatements();
        
        source.addRecordHome(this);
    }
    
    
    public DatabaseRecordHome(TablesDataSource source, ConnectionPool pool, String name) throws SQLException
    {
        this(source,pool,name,null);
    }
    
    public DatabaseRecordHome(ConnectionPool pool, String name, String primary) throws SQLException
    {
        this(DefaultTableSource.getDefaultInstance(),pool,name,primary);
    }
    
    public DatabaseRecordHome(ConnectionPool pool, String name) throws SQLException
    {
        this(pool,name,null);
    }
    
    
    private void prepareSQLStrings() throws SQLException
    {
        sqlStrings = new HashMap<String,String>();
        sqlStrings.put(INSERT, createInsertStatement());
        sqlStrings.put(MAX_ID, createSelectMaxIDStatement());
        sqlStrings.put(GET_BY_ID, createSelectByIDStatement());
        sqlStrings.put(GET_WHERE, createSelectWhereStatement());
        sqlStrings.put(UPDATE, createUpdateStatement());
        sqlStrings.put(REMOVE, createDeleteStatement());
    }
    
    
    
    /**
     * Keeps the last COLUMN_NAME row, so a composite key yields only the last column the driver
     * returns, and a table with no key yields null.
     */
    public static String getPrimaryKeyForTable(Connection connection, String name) throws SQLException
    {
        ResultSet resultSet = connection.getMetaData().getPrimaryKeys(null,null,name);
        String str = null;
        while (resultSet.next()) 
        {
            str = resultSet.getString("COLUMN_NAME");
        }
        resultSet.close();
        return str;
    }
    
    
    public String getPrimaryKeyName()
    {
        return primary;
    }
    
    /**
     * Joins the columns with commas, so [id, name] gives id,name; an empty list makes get(-1)
     * throw.
     */
    private String fromSQL()
    {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < columnNames.size()-1; i++)
        {
            sql.append(columnNames.get(i)).append(",");
        }
        sql.append(columnNames.get(columnNames.size()-1));
        return sql.toString();
    }
    
    /**
     * One LIKE test per column joined by AND, for example (id LIKE ?) AND (name LIKE ?).
     */
    private String whereSQL()
    {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < columnNames.size()-1; i++)
        {
            sql.append("("+columnNames.get(i)).append(" LIKE ?)").append(" AND ");
        }
        sql.append("("+columnNames.get(columnNames.size()-1)).append(" LIKE ?)");
        return sql.toString();
    }
    
    
    
    /**
     * Deletes the row with the record's primary key, which remove binds as the only parameter.
     */
    private String createDeleteStatement() throws SQLException
    {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM "+name+" WHERE "+name+"."+getPrimaryKeyName()+"=?;");
        return sql.toString();
    }
    
    
    /**
     * Lists the columns and placeholders in columnNames order, for example INSERT INTO users
     * (id,name) VALUES (?,?); save binds in the same order.
     */
    private String createInsertStatement() throws SQLException
    {
        StringBuilder sql1 = new StringBuilder();
        StringBuilder sql2 = new StringBuilder();
        sql1.append("(");
        sql2.append("(");
        for (int i = 0; i < columnNames.size()-1; i++)
        {
            sql1.append(columnNames.get(i)).append(",");
            sql2.append("?").append(",");
        }
        sql1.append(columnNames.get(columnNames.size()-1)).append(")");
        sql2.append("?").append(")");
        String statement ="INSERT INTO "+name+" "+sql1.toString()+" VALUES "+sql2.toString()+";";
        Log.log("SQL","INSERT: "+statement);
        return statement;
    }
    
    
    /**
     * build reads the row back by labels of the form table.column.
     */
    private String createSelectByIDStatement() throws SQLException
    {	
        String statement = "SELECT "+name+".* FROM "+name+" WHERE ("+name+"."+getPrimaryKeyName()+"=?);";
        return statement;
    }
    
    
    
    /**
     * Reads the highest value of the primary key column.
     */
    private String createSelectMaxIDStatement() throws SQLException
    {
        // generateKey reads the first column by index, not by the alias.
        return "SELECT Max("+name+"."+getPrimaryKeyName()+") AS MaxOfid FROM "+name+";";
    }
    
    /**
     * Parameter i matches column i of columnNames, which is the order find binds them in.
     */
    private String createSelectWhereStatement() throws SQLException
    {
        String statement = "SELECT "+from+" FROM "+name+" WHERE "+where+";";
        Log.log("SQL","OPTIONAL SELECT: "+statement);
        return statement;
    }	
    
    
    
    
    /**
     * Sets every column including the key, then binds the key once more for WHERE, for example
     * UPDATE users SET id=?,name=? WHERE users.id=?.
     */
    private String createUpdateStatement() throws SQLException
    {
        StringBuilder sql1 = new StringBuilder();
        sql1.append("SET ");
        for (int i = 0; i < columnNames.size()-1; i++)
        {
            sql1.append(columnNames.get(i)).append("=?").append(",");
        }
        sql1.append(columnNames.get(columnNames.size()-1)).append("=?");
        String statement = "UPDATE "+name+" "+sql1.toString()+" WHERE "+name+"."+getPrimaryKeyName()+"=?;";
        Log.log("SQL","UPDATE: "+statement);
        return statement;
    }
    
    
    
    /**
     * Borrows one connection for the metadata query and returns it before building the fragments;
     * a name that matches no table leaves columnNames empty, and fromSQL then throws.
     */
    private void prepare() throws SQLException
    {
        columnNames = new Vector<String>();
        relations = new HashMap<String,RecordHome>();
        PreparedConnection connection = pool.getConnection();
        try
        {
            ResultSet rs = connection.getConnection().getMetaData().getColumns(null, null, name, null);
            while (rs.next())
            {
                columnNames.add(rs.getString("COLUMN_NAME"));
                
            }
            rs.close();
        } finally
        {
            pool.returnConnection(connection);
        }
        where = whereSQL();
        from = fromSQL();
    }
    
    /**
     * Only connections in the pool at this moment receive statements; a connection added later
     * through addConnection has none prepared.
     */
    private void prepareStatements() throws SQLException
    {
        List<PreparedConnection> connections = pool.getConnections();
        List<String> keys = new ArrayList<String>(sqlStrings.keySet());
        for (int i = 0; i < connections.size(); i++)
        {
            PreparedConnection connection = connections.get(i);
            for (int i2 = 0; i2 < keys.size(); i2++)
            {
                String key = keys.get(i2);
                connection.add(name+key, connection.getConnection().prepareStatement(sqlStrings.get(key)));
            }
        }
    }
    
    
    
    /**
     * Marks column as a reference into home's table, so getRecord on that column loads the related
     * record.
     */
    public void addRelation(String column, RecordHome home)
    {
        relations.put(column, home);
    }
    
    public Map<String,RecordHome> getForeignKeys()
    {
        return new HashMap<String,RecordHome>(relations);
    }
    
    public String getName()
    {
        return name;
    }
    
    public void createTable() throws DatabaseException
    {
        
    }
    
    
    public List<String> getColumnNames()
    {
        return new Vector<String>(columnNames);
    }
    
    /**
     * The next key is the column maximum plus one, parsed from its string form, so a maximum of 41
     * gives 42. An empty table gives a null maximum; the NullPointerException is swallowed and 1
     * is returned. A non-numeric maximum becomes a DatabaseException.
     */
    public Object generateKey() throws DatabaseException
    {
        PreparedConnection connection = null;
        try
        {
            connection = pool.getConnection();
            PreparedStatement st = connection.get(name+MAX_ID);
            ResultSet rs = st.executeQuery();
            rs.next();
            try
            {
                return Integer.parseInt(rs.getObject(1).toString()) + 1;
            } catch (NullPointerException ex)
            {
                // empty table: the maximum id is null
            }
            Log.log("Record Event","created first record in :"+name);
            return 1;
        }
        catch(Exception ex)
        {
            throw new DatabaseException(ex);
        }
        finally
        {
            if (connection != null)
                pool.returnConnection(connection);
        }
    }
    
    /**
     * Reads through getEntries, so canRead runs for every column; the first null column aborts the
     * save.
     */
    protected void testForNull(Record record) throws DatabaseException
    {
        Map map = record.getEntries();
        
        for (String s : columnNames)
        {
            if (map.get(s) == null)
                throw new DatabaseException(s+" is null");
        }
        
    }
    
    /**
     * Assigns a key first when missing. A DatabaseRecord is set directly because its setEntry
     * refuses the primary key. Synchronized so that two saves cannot draw the same key.
     */
    public synchronized void save(Record record) throws DatabaseException
    {
        
        if (record instanceof DatabaseRecord)
        {
            DatabaseRecord r = (DatabaseRecord)record;
            if (r.get(getPrimaryKeyName()) == null)
                r.set(getPrimaryKeyName(), generateKey());
        } else
        {
            if (record.getEntry(getPrimaryKeyName()) == null)
                record.setEntry(getPrimaryKeyName(), generateKey());
        }
        
        // Checked before a connection is borrowed, so a null column never reaches the database.
        testForNull(record);
        
        PreparedConnection connection = null;
        try
        {
            connection = pool.getConnection();
            PreparedStatement st = connection.get(name + INSERT);
            // Parameter i+1 takes column i, and toID turns any related Record into its key.
            for (int i = 0; i < columnNames.size(); i++)
            {
                st.setObject(i+1, toID(record.getEntry(columnNames.get(i))));
            }
            st.executeUpdate();
            // Caching the saved instance makes later loads and finds return this same object.
            references.put(record.getEntry(getPrimaryKeyName()),new WeakReference<Record>(record));
        }
        catch (SQLException ex)
        {
            throw new DatabaseException(ex);
        }
        finally
        {
            pool.returnConnection(connection);
        }
    }
    
    
    /**
     * Resolves in order: an already resolved Record is returned as is, a column with no relation
     * returns the raw value, and otherwise the related home loads by key, which can return null.
     */
    public Object toRecord(String key, Object o) throws DatabaseException
    {
        if (o instanceof Record)
            return o;
        RecordHome home = relations.get(key);
        if (home == null)
        {
            return o;
        }
        return home.load(o);
    }
    
    
    /**
     * Only Records are converted, each to the key of its own home; any other value, null included,
     * passes through.
     */
    public Object toID(Object o) throws DatabaseException
    {
        if (o instanceof Record)
        {
            Record r = (Record)o;
            return r.getEntry(r.getHome().getPrimaryKeyName());
        }
        return o;
    }
    
    /**
     * A live cached instance wins over the database. Returns null when no row has the key.
     */
    public Record load(Object key) throws DatabaseException
    {
        Record record = loadFromMemory(key);
        if (record != null)
            return record;
        PreparedConnection connection = null;
        try
        {
            connection = pool.getConnection();
            PreparedStatement st = connection.get(name + GET_BY_ID);
            st.setObject(1, key);
            ResultSet rs = st.executeQuery();
            // With no row, null is returned and the cache is left untouched.
            if (!rs.next())
                return null;
            return build(rs);
        } catch (SQLException ex)
        {
            throw new DatabaseException(ex);
        }
        finally
        {
            pool.returnConnection(connection);
        }
    }
    
    
    
    /**
     * Deletes by key only; the weak cache entry for that key stays in references.
     */
    public void remove(Record record) throws DatabaseException
    {
        PreparedConnection connection = null;
        try
        {
            connection = pool.getConnection();
            PreparedStatement st = connection.get(name + REMOVE);
            st.setObject(1, toID(record.getEntry(getPrimaryKeyName())));
            st.executeUpdate();
        } catch (SQLException ex)
        {
            throw new DatabaseException(ex);
        }
        finally
        {
            pool.returnConnection(connection);
        }
    }
    
    
    /**
     * Synchronized with the cache helpers so that the check, removal and insertion of a cache
     * entry happen together. A live cached record is returned unchanged even if the row now holds
     * other values; a cleared reference is dropped and a fresh record is built from this row.
     */
    public synchronized Record build(ResultSet rs) throws DatabaseException
    {
        try
        {
            // Values are read by the label table.column; the key is read once and stored under the
            // key column name.
            Object key = rs.getObject(name+"."+getPrimaryKeyName());
            Reference ref = references.get(key);
            if (ref != null)
            {
                Record record = (Record)ref.get();
                if (record != null)
                    return record;
                references.remove(key);
            }
            Map<String,Object> data = new HashMap<String,Object>();
            data.put(getPrimaryKeyName(), key);
            for (String s : columnNames)
            {
                if (s.equals(getPrimaryKeyName()))
                    continue;
                data.put(s, rs.getObject(name+"."+s));
            }
            Record record = create(data);
            references.put(key, new WeakReference<Record>(record));
            Log.log("Record Event","(created "+name+"):"+record.getKey()+" ");
            return record;
            
        } catch (SQLException ex)
        {
            throw new DatabaseException(ex);
        }
    }
    
    /**
     * Advances the cursor itself, so the result set must be positioned before its first row.
     */
    public List<? extends Record> buildAll(ResultSet rs) throws DatabaseException
    {
        try
        {
            List records = new ArrayList();
            while(rs.next())
                records.add(build(rs));
            return records;
        }
        catch (SQLException ex)
        {
            throw new DatabaseException(ex);
        }
    }
    
    
    
    protected synchronized void addRecordToMemory(Record record)
    {
        references.put(record.getKey(), new WeakReference<Record>(record));
    }
    
    /**
     * True even when the referenced record has been collected, because only the reference is
     * checked.
     */
    protected synchronized boolean isInMemory(Object key)
    {
        return references.get(key) != null;
    }
    
    /**
     * Returns null both when no reference exists and when its record was collected.
     */
    protected synchronized Record loadFromMemory(Object key)
    {
        Reference reference = references.get(key);
        if (reference != null)
            return ((Record)reference.get());
        return null;
    }
    
    
    
    /**
     * Writes every column, key included, and binds the key as parameter n+1 for WHERE: with
     * columns [id, name], parameters 1 and 2 get the values and parameter 3 the key. The final key
     * is bound raw, without toID.
     */
    public void update(Record record) throws DatabaseException
    {
        PreparedConnection connection = null;
        try
        {
            connection = pool.getConnection();
            PreparedStatement st = connection.get(name + UPDATE);
            for (int i = 0; i < columnNames.size(); i++)
            {
                st.setObject(i+1, toID(record.getEntry(columnNames.get(i))));
            }
            st.setObject(columnNames.size()+1, record.getEntry(record.getHome().getPrimaryKeyName()));
            st.executeUpdate();
        } catch (SQLException ex)
        {
            throw new DatabaseException(ex);
        }
        finally
        {
            pool.returnConnection(connection);
        }
    }
    
    
    
    
    /**
     * Starting point for find: every column maps to %, which LIKE matches for any non-null value;
     * callers overwrite entries to narrow the search.
     */
    public Map<String,Object> getSearchOptions()
    {
        Map<String,Object> map = new HashMap<String,Object>();
        for (int i = 0; i < columnNames.size(); i++)
        {
            map.put(columnNames.get(i), "%");
        }
        return map;
    }
    
    
    /**
     * Binds one value per column in columnNames order, and a column missing from the map is passed
     * to setObject as null.
     */
    public List<? extends Record> find(Map<String,Object> searchOptions) throws DatabaseException
    {
        List records = new ArrayList();
        PreparedConnection connection = null;
        try
        {
            connection = pool.getConnection();
            PreparedStatement st = connection.get(name + GET_WHERE);
            for (int i = 0; i < columnNames.size(); i++)
            {
                st.setObject(i+1, toID(searchOptions.get(columnNames.get(i))));
            }
            ResultSet rs = st.executeQuery();
            // Each row goes through build, so rows already cached come back as the live instances.
            while(rs.next())
                records.add(build(rs));
            return records;
        } catch (SQLException ex)
        {
            throw new DatabaseException(ex);
        }
        finally
        {
            pool.returnConnection(connection);
        }
    }
    
    /**
     * Wraps the map in a DatabaseRecord without touching the database or the cache.
     */
    public Record create(Map<String,Object> entries) throws DatabaseException
    {
        return new DatabaseRecord(this,entries);
    }
    
  
    @Override
    public String toString()
    {
        return "(Table: "+getName()+")";
    }
    
}
