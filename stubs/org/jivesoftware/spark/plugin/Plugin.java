/*
 * Stand-in for Spark's plug-in interface: the Spark XMPP client is not
 * served by any registry, so this holds only what the plug-ins use.
 */
package org.jivesoftware.spark.plugin;

/**
 * A plug-in the host creates and initializes at start, and shuts down at exit.
 */
public interface Plugin {

    void initialize();

    void shutdown();

    boolean canShutDown();

    void uninstall();
}
