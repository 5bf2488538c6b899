/*
 * Maps one database table to Record objects through JDBC. The constructor reads the table's
 * columns from metadata, then builds parameterized SELECT, INSERT, UPDATE and DELETE statements
 * whose placeholders follow that column order, so every method binds values by column index. save,
 * update, remove, load and find run those statements. load and find turn rows into records through
 * build, which keeps a weak-reference cache keyed by primary key, so a row already held in memory
 * comes back as the same object. Foreign-key columns are tied to other homes with addRelation, and
 * toID and toRecord convert between related records and their key values.
 */
package edu.dravolix.database.sql;

import edu.dravolix.database.DatabaseException;
import edu.dravolix.database.DefaultTableSource;
import edu.dravolix.database.Record;
import edu.dravolix.database.RecordHome;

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

class DatabaseRecordHome2 implements RecordHome {

    Connection connection;
    String name;
    String primary;
    /**
     * Maps each primary key value to a weak reference to the record built or saved for it, so the
     * cache does not keep unused records alive.
     */
    Map<Object, Reference> references = new HashMap<Object, Reference>();
    /**
     * Column names in metadata order; the placeholder positions of every statement follow this
     * order.
     */
    List<String> columnNames;
    /**
     * Maps a foreign-key column name to the home of the table it references, filled by
     * addRelation.
     */
    Map<String, RecordHome> relations;
    PreparedStatement getMaxIDStatement;
    PreparedStatement insertRowStatement;
    PreparedStatement selectByIdStatement;
    PreparedStatement selectWhereStatement;
    PreparedStatement updateStatement;
    PreparedStatement removeStatement;
    /**
     * The WHERE clause and SELECT column list are built once from columnNames and embedded in the
     * optional select.
     */
    String where;
    String from;

    public DatabaseRecordHome2(Connection connection, String name, String primary) throws SQLException {
        this.primary = primary;
        this.connection = connection;
        this.name = name;
        // prepare() has to run first, because whereSQL, fromSQL and every statement read
        // columnNames; where and from must be set before prepareStatements embeds them.
        prepare();
        where = whereSQL();
        from = fromSQL();
        prepareStatements();
        // registers this home with the default table source
        DefaultTableSource.getDefaultInstance().addRecordHome(this);
    }
//    constructs a database record home when the primary key of the table is not known
//    but we know the name of the table
    public DatabaseRecordHome2(Connection connection, String name)throws SQLException{
        this(connection, name, getPrimaryKeyForTable(connection, name));
    }

    public static  String getPrimaryKeyForTable(Connection c, String table)throws SQLException{
        ResultSet rs = c.getMetaData().getPrimaryKeys(null, null, table);
        String ret=null;
        // Walks every key column and keeps the last, so a composite key yields only its last
        // reported column and a table without a primary key yields null.
        while(rs.next()){
            ret=rs.getString("COLUMN_NAME");
        }
        rs.close();
        return ret;
    }

    public String getPrimaryKeyName(){
        return primary;
    }
    
    private String fromSQL(){
        //comma-separated list of all column names
        StringBuilder sb=new StringBuilder();
        // Needs at least one column, since with none get(-1) throws; columns id,name give
        // "id,name".
        for(int i=0; i< columnNames.size()-1; i++){
            sb.append(columnNames.get(i)).append(",");
        }
        sb.append(columnNames.get(columnNames.size()-1));
        return sb.toString();
    }
    private String whereSQL(){
        //one "LIKE ?" condition per column, joined with AND
        StringBuilder sb=new StringBuilder();
        // Columns id,name give "(id LIKE ?) AND (name LIKE ?)", one placeholder per column in the
        // order find() binds them.
        for(int i=0; i< columnNames.size()-1; i++){
            sb.append("("+columnNames.get(i)).append(" LIKE ?)").append(" AND ");
        }
        sb.append("("+columnNames.get(columnNames.size()-1)).append(" LIKE ?)");
        return sb.toString();
    }
    public void setConnection(Connection connection) throws SQLException {
        //to rehash the statements
        getMaxIDStatement.close();
        insertRowStatement.close();
        selectByIdStatement.close();
        selectWhereStatement.close();
        updateStatement.close();
        removeStatement.close();
        this.connection = connection;
        prepareStatements();
    }

    public Connection getConnection() {
        return connection;
    }

    /**
     * Matches the primary key, so remove() binds the record's key as the only parameter.
     */
    private void prepareDeleteStatement() throws SQLException{
        StringBuilder sb=new StringBuilder();
        sb.append("DELETE FROM "+name+" WHERE "+name+"."+getPrimaryKeyName()+"=?;");
        removeStatement=connection.prepareStatement(sb.toString());
    }

    private void prepareInsertStatements() throws SQLException {
        StringBuilder sb=new StringBuilder();
        StringBuilder sb2=new StringBuilder();
        sb.append("(");
        sb2.append("(");
        // Columns id,name give INSERT INTO t (id,name) VALUES (?,?); and save() binds values in
        // that same column order.
        for(int i=0; i< columnNames.size()-1; i++){
            sb.append(columnNames.get(i)).append(",");
            sb2.append("?").append(",");
        }
        sb.append(columnNames.get(columnNames.size()-1)).append(")");
        sb2.append("?").append(")");

        String insertRowString="INSERT INTO "+name+" "+sb.toString()+ " VALUES "+sb2.toString()+";";
        log("INSERT: "+insertRowString);
        insertRowStatement=connection.prepareStatement(insertRowString);
    }
    private void prepareSelectStatements() throws SQLException {
        // Selects name.* so build() can read every column by its label.
        String selectByString="SELECT "+name+".* FROM "+name+" WHERE ("+ name+"."+ getPrimaryKeyName() +"=?);";
        selectByIdStatement=connection.prepareStatement(selectByString);
        // Reads the highest primary key, which generateKey() depends on.
        getMaxIDStatement=connection.prepareStatement("SELECT Max("+name+"."+getPrimaryKeyName()+") AS MaxOfid "
                +"FROM "+name+";");
        // With columns id,name this becomes SELECT id,name FROM t WHERE (id LIKE ?) AND (name LIKE
        // ?);
        String selectWhereString="SELECT "+ from +" FROM "+name+" WHERE "+ this.where +";";
        log("OPTIONAL SELECT: "+selectWhereString);
        selectWhereStatement=connection.prepareStatement(selectWhereString);
    }
    private void prepareUpdateStatement() throws SQLException {
        StringBuilder sb=new StringBuilder();
        //UPDATE Customers SET ContactName=?, City=? WHERE CustomerID=?;
        sb.append("SET ");
        // Columns id,name give UPDATE t SET id=?,name=? WHERE t.id=?; so the key appears once in
        // SET and again as the final placeholder.
        for(int i=0; i< columnNames.size()-1; i++){
            sb.append(columnNames.get(i)).append("=?").append(",");
        }
        sb.append(columnNames.get(columnNames.size()-1)).append("=?");
        String updateString="UPDATE "+name+" "+sb.toString() + " WHERE " + name+ "." + getPrimaryKeyName() + "=?;";
        log("UPDATE: "+updateString );

        updateStatement=connection.prepareStatement(updateString);
    }
    /**
     * meta information related to the table
     * @throws SQLException
     */

    private  void prepare() throws SQLException{
        this.columnNames =new Vector<String>();
        this.relations=new HashMap<String, RecordHome>();

        // Columns are looked up by table name with no catalog or schema filter, in the order the
        // driver returns them.
        ResultSet rs=connection.getMetaData().getColumns(null, null, name, null);
        while(rs.next()){
            columnNames.add(rs.getString("COLUMN_NAME"));
        }
        rs.close();
    }
    private void prepareStatements() throws SQLException{
        prepareSelectStatements();
        prepareUpdateStatement();
        prepareDeleteStatement();
        prepareInsertStatements();
    }

    public void addRelation(String associatedColumn, RecordHome relative) {
        relations.put(associatedColumn, relative);
    }
    public Map<String, RecordHome> getForeignKeys(){
        // Returns a copy, so callers cannot change the relations that toRecord uses.
        return new HashMap<String, RecordHome>(this.relations);
    }

    public String getName() {
        return name;
    }

    public void createTable() throws DatabaseException {
    }

    public List<String> getColumnNames() {
        // Returns a copy, so callers cannot change the order that the statements depend on.
        return new Vector<String>(columnNames);
    }

    /**
     * Returns the highest primary key plus one, so 41 gives 42. On an empty table MAX is NULL,
     * toString() throws NullPointerException, and 1 is returned. Any other failure, such as a
     * non-integer value, becomes a DatabaseException.
     */
    public Object generateKey() throws DatabaseException {
        try {
            ResultSet rs=getMaxIDStatement.executeQuery();
            // MAX without GROUP BY always yields one row, so the result of the first next() is not
            // checked.
            rs.next();
            try{
                int max=Integer.parseInt(rs.getObject(1).toString());
                return max+1;
            } catch (NullPointerException ex) {
                log("created first record in :" + name);
                return 1;
            }
        } catch (Exception ex) {
            throw new DatabaseException(ex);
        }
    }
    protected void testForNull(Record record) throws DatabaseException {
        Map<String, Object> entries= record.getEntries();
        // Every column must be non-null, the primary key included, which is why save() fills a
        // missing key before calling this.
        for(String col:columnNames){
            if(entries.get(col)==null)
                throw new DatabaseException(col+" is null");
        }
    }

    /**
     * synchronized keeps the key generation and insert of one save from interleaving with another
     * save on this home.
     */
    public synchronized void save(Record record) throws DatabaseException {
        // A DatabaseRecord reads and writes the key through get/set, and other records through
        // getEntry/setEntry.
        if(record instanceof DatabaseRecord){
            DatabaseRecord dRec=(DatabaseRecord)record;
            if(dRec.get(this.getPrimaryKeyName())==null)
                dRec.set(this.getPrimaryKeyName(), generateKey());
        }else{
            if(record.getEntry(this.getPrimaryKeyName())==null)
                record.setEntry(this.getPrimaryKeyName(), generateKey());
        }
        testForNull(record);
        try {
            for(int i=0; i < this.columnNames.size(); i++){
                Object obj=record.getEntry(columnNames.get(i));
                // A related record in a foreign-key column is bound as its primary key.
                obj=toID(obj);
                insertRowStatement.setObject(i+1, obj);
            }
            insertRowStatement.executeUpdate();
            // Caching the saved record makes later loads of its key return this same object.
            references.put(record.getEntry(getPrimaryKeyName()), new WeakReference(record));
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        } 
    }
    public Object toRecord(String columnName, Object o) throws DatabaseException{
        if(o instanceof Record)
            return o;
        // A column with a relation and the value 3 yields that home's load(3); a column without a
        // relation returns the value unchanged.
        RecordHome rh=relations.get(columnName);
        if(rh==null){
            return o;
        }
        return rh.load(o);
    }
//returns the primary key of the given record, or the value itself if it is not a record
    public Object toID(Object o) throws DatabaseException{
        if(o instanceof Record){
            Record r=(Record)o;
            return r.getEntry( r.getHome().getPrimaryKeyName() );
        }
        return o;
    }
    /**
     * Binds the id as the only parameter and moves to the first row before build() reads it.
     * Returns null when no row has the id.
     */
    public Record load(Object id) throws DatabaseException {
        ResultSet rs=null;
        try {
            selectByIdStatement.setObject(1, id);
            rs=selectByIdStatement.executeQuery();
            if(!rs.next())
                return null;
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
        return build(rs);
    }
    public void remove(Record re) throws DatabaseException {
        try {
            // The key passes through toID, so a primary key that is itself a record binds as that
            // record's key.
            removeStatement.setObject(1, toID(re.getEntry(getPrimaryKeyName())));
            removeStatement.executeUpdate();
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }

    }
/**
 * this builds a database record using the given result set at a single row but
 * does not advance the ResultSet automatically so please call it like
 * while(rs.next()){
 *  Record r=build(rs);
 * }
 * @param rs The result set for this function to support this
 * @throws DatabaseException
 */
    protected synchronized Record build(ResultSet rs) throws DatabaseException {
        //open problem : keys of expired references stay in the map until they are looked up again
        try {
            // The key is read first because it is the cache lookup; on a hit the row's other
            // columns are not read, and the in-memory record is returned as it is.
            Object obj=rs.getObject(getPrimaryKeyName());
            Reference reference = references.get(obj);
            if (reference != null) {
                Record recordObject = (Record) reference.get();
                if (recordObject != null) {
                    return recordObject;
                } else {
                    // The referent was collected, so the stale entry is dropped and a fresh record
                    // is built from this row.
                    references.remove(obj);
                }
            }
            Map<String, Object> data=new HashMap<String, Object>();
            // The key is stored here and skipped in the loop, so it is read from the row only
            // once.
            data.put(getPrimaryKeyName(), obj);
            for (String colName : columnNames) {
                if (colName.equals(getPrimaryKeyName())) {
                    continue;
                }
                data.put(colName, rs.getObject(colName));
            }
            Record record= create(data);
            references.put(obj, new WeakReference(record));
            return record;
        } catch (SQLException ex) {
            ex.printStackTrace();
            throw new DatabaseException(ex);
        }
    }
    protected void addRecordToMemory(Record record){
        references.put(record.getKey(), new WeakReference(record));
    }
    protected boolean isInMemory(Object key){
        // True whenever an entry exists, even if its record has already been collected.
        return references.get(key) != null;
    }
    public void update(Record re) throws DatabaseException {
        try {
            for(int i=0; i<columnNames.size();i++){
                // Columns id,name bind 1=id and 2=name for SET, then 3=key for WHERE; the WHERE
                // key is read under the key name of the record's own home and does not pass
                // through toID.
                updateStatement.setObject(i+1, toID(re.getEntry(columnNames.get(i))));
            }
            updateStatement.setObject(columnNames.size()+1, re.getEntry(re.getHome().getPrimaryKeyName()));
            updateStatement.executeUpdate();
        } catch (SQLException ex) {
            throw new DatabaseException(ex);
        }

    }

    public Map<String, Object> getSearchOptions() {
        Map<String, Object> ret=new HashMap<String, Object>();
        for(int i=0; i<columnNames.size(); i++){
            // "%" matches any non-null value, so passing this map unchanged to find() matches each
            // row whose columns are all non-null.
            ret.put(columnNames.get(i), "%");
        }
        return ret;
    }

    public List<? extends Record> find(Map<String, Object> searchOptions) throws DatabaseException {
        List<Record> ret = new ArrayList<Record>();
        try {
            for (int i = 0; i < columnNames.size(); i++) {
                // Strings bind as LIKE patterns as given, and anything else goes through toID, so
                // a record matches by its key; starting from getSearchOptions() gives every column
                // a value.
                if(!(searchOptions.get(columnNames.get(i)) instanceof String)){
                    //a record given as a search option is replaced by its primary key
                    selectWhereStatement.setObject(i + 1, toID( searchOptions.get(columnNames.get(i)) ));
                } else{
                selectWhereStatement.setObject(i + 1, searchOptions.get(columnNames.get(i)));
                }
            }
            ResultSet set = selectWhereStatement.executeQuery();
            while(set.next()){
                // Rows pass through build(), so records already cached are returned instead of new
                // copies.
                ret.add(build(set));
            }
            return ret;
        }catch (SQLException ex) {
            throw new DatabaseException(ex);
        }
    }

    public Record create(Map<String, Object> mapped) throws DatabaseException {
        // Every record that build() makes comes from here and is tied to this home.
        return new DatabaseRecord(this, mapped);
    }

    @Override
    public String toString() {
        return "(Table: "+getName()+")";
    }
    /**
     * The body is empty, so the SQL text that the prepare methods pass in goes nowhere.
     */
    public void log(Object t){
    }

}
