/*
 * Exercises the record layer by hand against local databases. Most test methods follow the same
 * order: build a ConnectionPool, wrap it in an SQLDataSource, look up a RecordHome by table name,
 * then load, update or build records, and finally close the pool. test2 reads the same account and
 * customer data through plain JDBC, with no pool or records. main runs only test5.
 */
package edu.dravolix.database.test;

import edu.dravolix.database.Record;
import edu.dravolix.database.RecordHome;
import edu.dravolix.database.TablesDataSource;
import edu.dravolix.database.sql.ConnectionPool;
import edu.dravolix.database.sql.DatabaseRecordHome;
import edu.dravolix.database.sql.PreparedConnection;
import edu.dravolix.database.sql.SQLDataSource;

import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

public class Test {
	
	public static void main(String[] args) throws Exception {
		
		// Only test5 runs; the other test methods are reached only by changing this call.
		test5();
	}
	
	public static void test5() throws Exception {
		// Loading the driver class by name registers it with DriverManager, so the jdbc:mysql URLs
		// below can be opened.
		Class.forName("com.mysql.jdbc.Driver");
		
		ConnectionPool pool = new ConnectionPool("jdbc:mysql://localhost/relativestree", "root", "<password>", 10);
		
		SQLDataSource source = new SQLDataSource(pool);
		
		// lookup returns a RecordHome, and the cast gives access to buildAll, which the home
		// interface does not offer in this code.
		DatabaseRecordHome home = (DatabaseRecordHome)source.lookup("parents");
		
		Record record = home.load(444);
		
		System.out.println(record);
		
		System.out.println("Sadfasdfasdfasdfasdf");
		
		// Closing the pool is the last step; neither the home nor the record is used after it.
		pool.close();
	}
	
	public static void test4() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		
		ConnectionPool pool = new ConnectionPool("jdbc:mysql://localhost/relativestree", "root", "<password>", 10);
		
		SQLDataSource source = new SQLDataSource(pool);
		
		DatabaseRecordHome home = (DatabaseRecordHome)source.lookup("parents");
		
		PreparedConnection con = pool.getConnection();
		
		// buildAll turns every row of a hand-written query's ResultSet into Record objects of the
		// parents home, so those records can be passed to home.update.
		List<? extends Record> x = home.buildAll(con.getConnection().prepareStatement("SELECT * FROM parents;").executeQuery());
		for (Record r : x) {
			// Each record's birth entry is set to the time at that loop pass and written back, so
			// every parents row is changed.
			r.setEntry("birth", new Timestamp(System.currentTimeMillis()));
			home.update(r);
		}
		print(x);
		// The borrowed PreparedConnection is closed before the pool itself.
		con.close();
		pool.close();
	}
	
	/**
	 * Prints each element after its zero-based index and a tab, then a blank line; a two-item list
	 * prints "0\t..." and "1\t...".
	 */
	public static void print(List<?> list) throws Exception {
		for (int i = 0; i < list.size(); i++) {
			System.out.println(i + "\t" + list.get(i));
			System.out.println();
		}
	}
	
	public static void test3() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		
		ConnectionPool pool = new ConnectionPool("jdbc:mysql://localhost/test", "root", "<password>", 10);
		
		SQLDataSource source = new SQLDataSource(pool);
		
		Object x = source.lookup("first1");
		
		// The join pairs each first1 row with the second1 rows whose person equals its id; only
		// the first result row is moved to.
		String s = "SELECT first1.id, first1.info, second1.id, second1.person, second1.info FROM first1 INNER JOIN second1 ON first1.id = second1.person;";
		ResultSet r = pool.getConnection().getConnection().createStatement().executeQuery(s);
		r.next();
		pool.close();
		
	}
	
	public static void test() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		
		ConnectionPool pool = new ConnectionPool("jdbc:mysql://localhost/banksystem", "root", "<password>", 10);
		
		TablesDataSource source = new SQLDataSource(pool);
		
		RecordHome home = source.lookup("account");
		
		Record a = home.load(2);
		
		System.out.println("Balance: " + a.getEntry("balance"));
		
		// The value of the customer_id column is cast to Record and read as the customer, whose
		// name entry is printed.
		Record b = (Record)a.getRecord("customer_id");
		
		System.out.println("Name of Customer: " + b.getEntry("name"));
		
		home = source.lookup("customer");
		
		b = home.load(1);
		b.setEntry("username", "ObjectDatabase User Name ");
		home.update(b);
		
		PreparedConnection con = pool.getConnection();
		
		String sql = "SELECT Customer.* From Customer INNER JOIN Account on Customer.id=Account.customer_id WHERE Account.balance > 6000;";
		ResultSet result = con.getConnection().createStatement().executeQuery(sql);
		
		DatabaseRecordHome h2 = (DatabaseRecordHome)source.lookup("customer");
		
		List<? extends Record> list = h2.buildAll(result);
		for (int i = 0; i < list.size(); i++) {
			System.out.println(list.get(i));
			System.out.println();
		}
		
		// Dropping these references and then calling System.gc and sleeping one second lets the
		// collector reclaim them before the next lookup; System.gc is only a request.
		result = null;
		list = null;
		con = null;
		home = null;
		
		System.gc();
		Thread.sleep(1000);
		System.out.println("Asdf");
		
		// find is given the home's own getSearchOptions; lookup is called twice for the same table
		// name.
		List<? extends Record> records = source.lookup("customer").find(source.lookup("customer").getSearchOptions());
		for (int i = 0; i < records.size(); i++) {
			System.out.println(records.get(i));
			System.out.println();
		}
		
		pool.close();
	}
	
	public static void test2() throws Exception {
		Class.forName("com.mysql.jdbc.Driver");
		
		java.sql.Connection con = DriverManager.getConnection("jdbc:mysql://localhost/banksystem", "root", "<password>");
		
		Statement stmt = con.createStatement();
		
		ResultSet result = stmt.executeQuery("SELECT * FROM account WHERE id=2;");
		result.next();
		System.out.println("Balance: " + result.getObject("balance"));
		
		// Running a second query on the same Statement closes the first ResultSet under JDBC
		// rules.
		result = stmt.executeQuery("SELECT customer.* FROM customer INNER JOIN account ON customer.id=account.customer_id  WHERE account.id=2;");
		result.next();
		
		System.out.println("Name of Customer: " + result.getObject("name"));
		con.close();
	}
}
