package org.alrinex.spark;

import org.jivesoftware.spark.PluginManager;
import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.abc.AHomePane;
import org.alrinex.spark.ui.svm.abc.ATabManager;

/**
 * Main class of the Spark plugin for the ABC.
 *
 */
public class ABCPlugin extends SVMPlugin implements Plugin
{
    // Constructor

    public ABCPlugin()
    {
	// No parent plugin yet; initialize supplies the WalletClient through setPlugin.
	super(null);
    }

    // Interface methods

    /**
     * Initialize the ABC plugin on top of the WalletClient plugin.
     */
    public void initialize()
    {
	PluginManager plugMgr = PluginManager.getInstance();
	// The class is looked up through the plugin class loader so the PluginManager lookup below
	// uses the class it loaded.
	ClassLoader plugLoader= plugMgr.getPluginClassLoader();
	Class plugClass = null;

	try {
	    plugClass = plugLoader.loadClass("org.alrinex.spark.WalletClient");
	} catch (ClassNotFoundException cnfe) {
	    Log.error("Could not find WalletClient plugin class, abort ABC init",
		cnfe);
	    return;
	}

	Plugin parentPlugin = plugMgr.getPlugin(plugClass);

	// If WalletClient is not loaded, initialization stops and none of the ABC parts are set.
	if (parentPlugin == null) {
	    Log.error("Could not find WalletClient plugin class, abort ABC init");
	    return;
	}

	if (parentPlugin instanceof WalletClient) {
	    WalletClient wc = (WalletClient)parentPlugin;
	    // m_Plugin is protected in our parent class

	    // Configure for the ABC
	    setPlugin(wc);
	    setClientBlock("org.alrinex.spark.ABCClientBlock");
	    setReplyBlock("org.alrinex.spark.ABCBlock");
	    // setPlugin must run first: the listener, tab manager and home pane are all built from
	    // m_Plugin.
	    setSVMListener(new ABCListener(m_Plugin));

	    // Allocate the tab manager for the ABC
	    ATabManager abcTab = new ATabManager(m_Plugin);
	    // The tab manager is registered before the home pane, which is built around it.
	    setTabManager(abcTab);

	    setHomePane(new AHomePane(m_Plugin, abcTab) );

	    Log.debug("ABC plugin initialized");
	} else 
	    Log.error("Plugin was not of type WalletClient, abort ABC init");
    }

    /**
     * Shut down the plugin, releasing the tab manager's panes.
     */
    public void shutdown()
    {
	// Dereferences the panes for GC reclaiming.
	m_SVMTabManager.deallocatePanes();
    }

    /**
     * Called to determine if the plugin can be shut down cleanly.
     *
     * @return true, the plugin can always be shut down.
     */
    public boolean canShutDown()

    {                            
	return true;
    }

    /**
     * Called when the plugin has been shutdown. This is used to perform any last minute
     * cleanup work.
     */
    public void uninstall()
    {
    }
}
