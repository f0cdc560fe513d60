/*
 * Stand-in for the Spark client's start: the Spark XMPP client is not
 * served by any registry. It does only the host's part: loads the
 * AlriNex plug-ins in order, shows the workspace window, and shuts the
 * plug-ins down when the window closes.
 */
package org.jivesoftware.spark;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Spark {

    public static void main(String[] args) throws Exception {
        // No login comes before this, unlike Spark, which logs in before loading plug-ins.
        PluginManager.getInstance().loadPlugins("org.alrinex.spark.WalletClient",
                                                "org.alrinex.spark.ABCPlugin");
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                JFrame frame = SparkManager.getWorkspace().getFrame();
                frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                frame.addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        PluginManager.getInstance().shutdown();
                        System.exit(0);
                    }
                });
                frame.pack();
                frame.setLocationRelativeTo(null);
                frame.setVisible(true);
            }
        });
    }
}
