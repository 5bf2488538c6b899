/*
 * Wires record homes together from database metadata. linkDatabaseTables indexes the homes by
 * lowercased table name, then for each home reads the foreign keys its table imports and registers
 * each foreign-key column against the home of the referenced table; deduce picks the
 * DatabaseRecordHome instances out of a mixed list for it.
 */
package edu.dravolix.database.sql;

import edu.dravolix.database.RecordHome;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DatabaseUtilities {

    /**
     * links the given record homes to each other using the foreign keys of their tables
     * @param connection
     * @param sources
     * @throws SQLException
     */
    public static void linkDatabaseTables(Connection connection, List<DatabaseRecordHome> sources) throws SQLException{
        Map<String, RecordHome> homesByName=new HashMap<String, RecordHome>();

        for (int i = 0; i < sources.size(); i++) {
            DatabaseRecordHome home=sources.get(i);

            // Lowercasing makes the later lookup independent of the case that metadata reports
            // PKTABLE_NAME in.
            homesByName.put(home.getName().toLowerCase(), home);
        }

        for(int i=0; i<sources.size(); i++){
            DatabaseRecordHome home=sources.get( i );
            ResultSet rs=connection.getMetaData().getImportedKeys(null, null,home.getName() );
            while(rs.next()){
                // A referenced table with no home in the list maps the column to null.
                home.addRelation(rs.getString( "FKCOLUMN_NAME" ),homesByName.get(rs.getString( "PKTABLE_NAME" ).toLowerCase()));
            }
            rs.close();
        }
    }
    public static List<DatabaseRecordHome> deduce(List<?> list){
        ArrayList<DatabaseRecordHome> ret=new ArrayList<DatabaseRecordHome>();
        for(int i=0; i<list.size(); i++){
            Object obj=list.get(i);
            // Only DatabaseRecordHome instances are kept; other RecordHome types,
            // DatabaseRecordHome2 included, are dropped.
            if(obj instanceof DatabaseRecordHome){
                ret.add((DatabaseRecordHome)obj);
            }
        }
        return ret;
    }

}
