/*
 * Integration tests that run the record layer against a live MySQL-compatible database and check
 * its answers against plain JDBC queries on the same tables. open() builds one shared pool, data
 * source and pair of record homes before any test, and close() releases them after all tests. The
 * separate jdbc connection, through column(), gives the expected values, so each check compares
 * the layer's result with what the database itself returns. Tests that change rows or the schema
 * put them back before they finish.
 */
package edu.dravolix.database.sql;

import static org.junit.Assert.*;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;
import edu.dravolix.database.DatabaseException;
import edu.dravolix.database.DefaultTableSource;
import edu.dravolix.database.Record;
import edu.dravolix.database.RecordHome;
import edu.dravolix.database.TablesDataSource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the banksystem database that db/start loads into the local MariaDB.
 */
public class RecordLayerTest
{
    static final String URL = "jdbc:mysql://localhost/banksystem";
    static final String PASS = "<password>";
    
    /**
     * Shared by source and every home looked up from it, so all record-layer calls in these tests
     * draw from these three connections.
     */
    static ConnectionPool pool;
    static SQLDataSource source;
    static RecordHome customers;
    static RecordHome accounts;
    /**
     * Kept outside the pool, so expected values and schema changes never depend on the pool being
     * tested.
     */
    static Connection jdbc;
    
    @BeforeClass
    public static void open() throws Exception
    {
        // Loads the driver class so that DriverManager can find a driver for the jdbc:mysql URL.
        Class.forName("com.mysql.jdbc.Driver");
        pool = new ConnectionPool(URL, "root", PASS, 3);
        source = new SQLDataSource(pool);
        // Looked up once; later tests use assertSame against these homes, which holds only if the
        // source hands back the same home on every lookup.
        customers = source.lookup("customer");
        accounts = source.lookup("account");
        jdbc = DriverManager.getConnection(URL, "root", PASS);
    }
    
    @AfterClass
    public static void close() throws SQLException
    {
        pool.close();
        jdbc.close();
    }
    
    /** The first column of every row the query returns. */
    static List<Object> column(String sql, Object... values) throws SQLException
    {
        // Values bind to the placeholders in order, so values[0] fills the first ?; with no values
        // the query runs as written.
        PreparedStatement st = jdbc.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            st.setObject(i+1, values[i]);
        ResultSet rs = st.executeQuery();
        List<Object> list = new ArrayList<Object>();
        while (rs.next())
            list.add(rs.getObject(1));
        return list;
    }
    
    /**
     * Keeps the records' order, so the result can be compared directly with an ordered column()
     * list.
     */
    static List<Object> keys(List<? extends Record> records)
    {
        List<Object> list = new ArrayList<Object>();
        for (Record r : records)
            list.add(r.getKey());
        return list;
    }
    
    @Test
    public void poolHandsOutFreeConnectionsOnly() throws Exception
    {
        // With two connections, a third request throws at once instead of waiting. Both
        // returnConnection and close on a handed-out connection make it free again, so the same
        // object comes back.
        ConnectionPool p = new ConnectionPool(URL, "root", PASS, 2);
        assertEquals(2, p.getSize());
        PreparedConnection a = p.getConnection();
        PreparedConnection b = p.getConnection();
        assertNotSame(a, b);
        assertThrows(SQLException.class, () -> p.getConnection());
        p.returnConnection(a);
        assertSame(a, p.getConnection());
        b.close();
        assertSame(b, p.getConnection());
        p.close();
        
        // A second thread asking while the first is between finding the one connection free and
        // taking it does not get it too.
        CountDownLatch checked = new CountDownLatch(1);
        // A pool of size 0 gets exactly one connection added by hand. Its isUsed signals the latch
        // and then sleeps 200 ms, widening the gap between checking the connection and taking it.
        ConnectionPool slow = new ConnectionPool(URL, "root", PASS, 0);
        slow.connections.add(new PreparedConnection(jdbc)
        {
            public boolean isUsed() throws SQLException
            {
                boolean used = super.isUsed();
                checked.countDown();
                try { Thread.sleep(200); } catch (InterruptedException ex) { }
                return used;
            }
        });
        List<Object> taken = Collections.synchronizedList(new ArrayList<Object>());
        Thread other = new Thread(() -> { try { slow.getConnection(); taken.add(1); } catch (SQLException ex) { } });
        other.start();
        // The main thread asks only once the other thread is inside isUsed, so both requests
        // overlap in that window.
        checked.await();
        try { slow.getConnection(); taken.add(1); } catch (SQLException ex) { }
        other.join();
        // A failed request is swallowed, so the count shows how many threads got the connection;
        // exactly one may.
        assertEquals(1, taken.size());
    }
    
    @Test
    public void poolOpensConnectionsFromDataSource() throws SQLException
    {
        MysqlDataSource ds = new MysqlDataSource();
        ds.setURL(URL);
        ConnectionPool p = new ConnectionPool(ds, "root", PASS, 2);
        assertEquals(2, p.getSize());
        // isValid takes a timeout in seconds, here one, and shows the connection opened from the
        // DataSource really reached the database.
        assertTrue(p.getConnection().getConnection().isValid(1));
        p.close();
    }
    
    @Test
    public void sourceHasLinkedHomePerTable() throws SQLException
    {
        HashSet<String> names = new HashSet<String>();
        for (RecordHome home : source.getAllSources())
            names.add(home.getName());
        // Needs one home per table, and no others, named as SHOW TABLES lists them.
        assertEquals(new HashSet<Object>(column("SHOW TABLES")), names);
        // Upper-case "CUSTOMER" finds the same home, so lookup ignores case.
        assertSame(customers, source.lookup("CUSTOMER"));
        assertSame(customers, accounts.getForeignKeys().get("customer_id"));
    }
    
    @Test
    public void loadReadsRowOnceAndGivesNullForMissingKey() throws Exception
    {
        // A second load of key 1 must return the cached object, and a key with no row such as -1
        // gives null rather than an exception.
        Record c = customers.load(1);
        assertEquals(column("SELECT name FROM customer WHERE id=?", 1).get(0), c.getEntry("name"));
        assertSame(c, customers.load(1));
        assertNull(customers.load(-1));
    }
    
    @Test
    public void getRecordFollowsRelationOnly() throws Exception
    {
        Record a = accounts.load(3);
        // On a foreign-key column getRecord returns the referenced record; on a plain column such
        // as balance it returns the value itself.
        assertSame(customers.load(a.getEntry("customer_id")), a.getRecord("customer_id"));
        assertEquals(a.getEntry("balance"), a.getRecord("balance"));
    }
    
    @Test
    public void updateWritesEntryButNotPrimaryKey() throws Exception
    {
        // Writes a changed name to customer 2, checks it in the table, then writes the old name
        // back.
        Record c = customers.load(2);
        Object old = c.getEntry("name");
        c.setEntry("name", old + " Jr");
        customers.update(c);
        assertEquals(old + " Jr", column("SELECT name FROM customer WHERE id=?", 2).get(0));
        c.setEntry("name", old);
        customers.update(c);
        assertThrows(DatabaseException.class, () -> c.setEntry("id", 99));
    }
    
    @Test
    public void saveUsesNextKeyAndRemoveDeletesRow() throws Exception
    {
        Object max = column("SELECT MAX(id) FROM account").get(0);
        Map<String,Object> m = new HashMap<String,Object>();
        m.put("balance", new BigDecimal("10.00"));
        m.put("customer_id", customers.load(1));
        Record a = accounts.create(m);
        accounts.save(a);
        // The new key is one above the largest id, e.g. 8 when the highest is 7; the cast needs
        // the id column to come back as Integer.
        assertEquals((Integer)max + 1, a.getKey());
        // customer_id was given as a record and must be stored as that record's key, 1.
        assertEquals(List.of(1), column("SELECT customer_id FROM account WHERE id=?", a.getKey()));
        accounts.remove(a);
        assertEquals(List.of(), column("SELECT id FROM account WHERE id=?", a.getKey()));
        
        m.remove("balance");
        DatabaseException e = assertThrows(DatabaseException.class, () -> accounts.save(accounts.create(m)));
        assertEquals("balance is null", e.getMessage());
    }
    
    @Test
    public void homeOfKeyNotNamedIdSavesAndRemovesByThatKey() throws Exception
    {
        // The table's key column is nr, not id; the finally block drops it even when an assertion
        // fails.
        jdbc.createStatement().executeUpdate("CREATE TABLE note (nr INT PRIMARY KEY, label VARCHAR(50))");
        try
        {
            DatabaseRecordHome notes = new DatabaseRecordHome(pool, "note");
            // Building the home on its own also registers it with the default source.
            assertSame(notes, DefaultTableSource.getDefaultInstance().lookup("note"));
            // An empty table gives 1 as its first key.
            assertEquals(1, notes.generateKey());
            
            // Two threads saving at once still draw different keys.
            List<Record> saved = new ArrayList<Record>();
            for (int i = 0; i < 10; i++)
                saved.add(notes.create(Map.of("label", "note " + i)));
            List<Thread> threads = new ArrayList<Thread>();
            for (Record r : saved)
                threads.add(new Thread(() -> { try { notes.save(r); } catch (DatabaseException ex) { } }));
            for (Thread t : threads)
                t.start();
            for (Thread t : threads)
                t.join();
            assertEquals(10, column("SELECT nr FROM note").size());
            
            // A row with a null column is removed, and only that row.
            jdbc.createStatement().executeUpdate("INSERT INTO note (nr, label) VALUES (20, NULL)");
            notes.remove(notes.load(20));
            assertEquals(10, column("SELECT nr FROM note").size());
        } finally
        {
            jdbc.createStatement().executeUpdate("DROP TABLE note");
        }
    }
    
    @Test
    public void findMatchesNarrowedOptions() throws Exception
    {
        // The options map is changed in place to narrow the search to customer 1; the expected
        // list is ordered by id to match.
        Map<String,Object> options = accounts.getSearchOptions();
        options.put("customer_id", customers.load(1));
        assertEquals(column("SELECT id FROM account WHERE customer_id=? ORDER BY id", 1), keys(accounts.find(options)));
    }
    
    @Test
    public void buildAllMakesRecordsOfJoinRows() throws Exception
    {
        String sql = "SELECT customer.* FROM customer INNER JOIN account ON customer.id=account.customer_id WHERE account.balance > ?";
        PreparedStatement st = jdbc.prepareStatement(sql);
        st.setInt(1, 6000);
        // buildAll turns rows from any query that selects customer columns, here a join, into
        // customer records in row order.
        List<? extends Record> records = ((DatabaseRecordHome)customers).buildAll(st.executeQuery());
        assertEquals(column(sql, 6000), keys(records));
        for (Record r : records)
            assertSame(customers, r.getHome());
    }
    
    @Test
    public void recordSerializesWithItsHome() throws Exception
    {
        TablesDataSource old = DefaultTableSource.getDefaultInstance();
        // Deserializing finds a record's home through the default source, so it is switched to
        // this source and switched back after reading.
        DefaultTableSource.setDefaultInstance(source);
        Record a = accounts.load(2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(a);
        Record b = (Record)new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        DefaultTableSource.setDefaultInstance(old);
        assertEquals(a.getEntries(), b.getEntries());
        // The copy's home is the existing accounts home, not a new one.
        assertSame(accounts, b.getHome());
    }
    
    @Test
    public void lockIsExclusiveAndKeysCompareAsText() throws Exception
    {
        // Records are made directly for keys 10 and 9 without loading rows.
        DatabaseRecord r10 = new DatabaseRecord(customers, 10);
        DatabaseRecord r9 = new DatabaseRecord(customers, 9);
        r10.lock();
        // A held lock cannot be taken again, even by the same record, until unlock.
        assertThrows(DatabaseException.class, () -> r10.lock());
        r10.unlock();
        r10.lock();
        // Keys compare as text: "10" sorts before "9" because '1' comes before '9'.
        assertTrue(r10.compareTo(r9) < 0);
        assertTrue(r9.compareTo(r10) > 0);
    }
}
