/*
 * Logging entry point whose empty body discards the class name and message.
 */
package edu.dravolix.database.sql;

public class Log {
public static void log(String className, Object obj){
}
}
