/*
 * Builds a table source from a connection pool. loadTables creates and registers a
 * DatabaseRecordHome for each table the metadata lists, and linkTables passes every registered
 * home to DatabaseUtilities to record foreign-key relations. Each step borrows a connection and
 * hands it back in a finally block, so a failing metadata call still releases it.
 */
package edu.dravolix.database.sql;

import edu.dravolix.database.DefaultTableSource;
import edu.dravolix.database.Record;
import edu.dravolix.database.RecordHome;
import edu.dravolix.database.TablesDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Table source that optionally loads a record home for every table reachable
 * through the given connection pool and optionally links them by their foreign keys.
 */
public class SQLDataSource extends DefaultTableSource{

    ConnectionPool pool;
    boolean autoLoad;
    boolean autoLink;

    public SQLDataSource(ConnectionPool pool, boolean autoLoad, boolean autoLink)throws SQLException{
        this.pool=pool;
        this.autoLoad=autoLoad;
        this.autoLink=autoLink;
        // autoLink is assigned before loading, so the addRecordHome calls made during loading
        // already see it.
        if(this.autoLoad)
            loadTables();
    }
    public SQLDataSource(ConnectionPool pool)throws SQLException{
        this(pool, true, true);
    }
    public void loadTables()throws SQLException{
        PreparedConnection pconn=pool.getConnection();
        try{
            Connection conn=pconn.getConnection();
            ResultSet rs=conn.getMetaData().getTables(null, null, null, null);
            while(rs.next()){
                DatabaseRecordHome dbHome=new DatabaseRecordHome(this,pool, rs.getString("TABLE_NAME"));
                // With autoLink on, each registration relinks every home added so far, and the
                // linkTables call after the loop covers the full set once more.
                this.addRecordHome(dbHome);
            }
            rs.close();
            if(this.autoLink)
                linkTables();
        }finally{
            pool.returnConnection( pconn );
        }
    }
    public void linkTables()throws SQLException{
        PreparedConnection pconn=pool.getConnection();
        try{
            DatabaseUtilities.linkDatabaseTables(pconn.getConnection() ,DatabaseUtilities.deduce( getAllSources()));
        }finally{
            pconn.close();
        }
    }

    /**
     * Exceptions from linking are printed and swallowed, so registering a home never fails because
     * of linking.
     */
    public void addRecordHome(RecordHome rHome){
        super.addRecordHome(rHome);
        try {
            if(autoLink)
                linkTables();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Loads the JDBC driver class, opens a pool of ten connections, lists the tables, changes
     * customer 1's name in memory, reads account 3's customer_id as a record and writes the change
     * with update.
     */
    public static void main(String[] args)throws Exception{
        Class.forName("com.mysql.jdbc.Driver");

        ConnectionPool pool=new ConnectionPool("jdbc:mysql://localhost/banksystem", "root", "<password>", 10);
        TablesDataSource tds=new SQLDataSource(pool);

        System.out.println(tds.getAllSources());
        RecordHome dbHome=tds.lookup("customer");

        Record r=dbHome.load(1);
        System.out.println(r);
        r.setEntry("name", "Sample Name");
        System.out.println(r);
        Record r2=(Record) tds.lookup("account").load(3).getRecord("customer_id");
        
        dbHome.update(r);
        System.out.println(r2);
        pool.close();
    }
}
