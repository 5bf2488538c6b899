/*
 * Checked exception the record layer throws for refused operations and to wrap lower-level causes
 * such as SQLException.
 */
package edu.dravolix.database;

public class DatabaseException extends Exception
{      

    public DatabaseException()
    {
    }
    
    public DatabaseException(String string, Throwable t)
    {
        super(string,t);
    }
  
    
    public DatabaseException(String string)
    {
        this(string,null);
    }
    
    
    public DatabaseException(Throwable t)
    {
        this(null,t);
    }
    
}
