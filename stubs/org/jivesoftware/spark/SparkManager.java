/*
 * Stand-in for Spark's manager of the client's parts: the Spark XMPP
 * client is not served by any registry.
 */
package org.jivesoftware.spark;

public class SparkManager {

    private static Workspace m_Workspace;

    private SparkManager() {
    }

    public static synchronized Workspace getWorkspace() {
        if (m_Workspace == null)
            m_Workspace = new Workspace();
        return m_Workspace;
    }
}
