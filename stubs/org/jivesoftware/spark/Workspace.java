/*
 * Stand-in for Spark's workspace: the Spark XMPP client is not served by
 * any registry. The workspace is a window holding a tabbed pane.
 */
package org.jivesoftware.spark;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

public class Workspace {

    private final JFrame m_Frame;
    private final JTabbedPane m_WorkspacePane;

    Workspace() {
        m_Frame = new JFrame("Spark");
        m_WorkspacePane = new JTabbedPane();
        m_Frame.add(m_WorkspacePane);
    }

    public JTabbedPane getWorkspacePane() {
        return m_WorkspacePane;
    }

    public JFrame getFrame() {
        return m_Frame;
    }
}
