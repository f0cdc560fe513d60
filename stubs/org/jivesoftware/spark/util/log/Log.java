/*
 * Stand-in for Spark's log: the Spark XMPP client is not served by any
 * registry. Writes every entry to standard error.
 */
package org.jivesoftware.spark.util.log;

public class Log {

    private Log() {
    }

    public static void error(String msg) {
        System.err.println("ERROR: " + msg);
    }

    public static void error(String msg, Throwable t) {
        System.err.println("ERROR: " + msg);
        if (t != null)
            t.printStackTrace();
    }

    public static void debug(String msg) {
        System.err.println("DEBUG: " + msg);
    }
}
