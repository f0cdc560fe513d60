/*
 * Stand-in for Spark's plug-in manager: the Spark XMPP client is not
 * served by any registry. It loads the plug-in classes it is given, in
 * order, creates and initializes each, and finds them again by class.
 */
package org.jivesoftware.spark;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;

public class PluginManager {

    private static PluginManager m_Instance;

    private final List<Plugin> m_Plugins = new ArrayList<Plugin>();

    private PluginManager() {
    }

    public static synchronized PluginManager getInstance() {
        if (m_Instance == null)
            m_Instance = new PluginManager();
        return m_Instance;
    }

    public ClassLoader getPluginClassLoader() {
        // Returns the class loader of this stub itself, unlike Spark, whose plug-ins load through
        // their own plug-in class loader.
        return PluginManager.class.getClassLoader();
    }

    /**
     * Loads, creates and initializes each named plug-in class in order.
     */
    public void loadPlugins(String... classNames) {
        for (String name : classNames) {
            try {
                Class<?> plugClass = getPluginClassLoader().loadClass(name);
                Plugin plugin = (Plugin) plugClass.getDeclaredConstructor().newInstance();
                synchronized (m_Plugins) {
                    m_Plugins.add(plugin);
                }
                plugin.initialize();
            } catch (Exception e) {
                Log.error("Could not load plug-in " + name, e);
            }
        }
    }

    /**
     * Returns the loaded plug-in of the given class, or null.
     */
    public Plugin getPlugin(Class<?> plugClass) {
        synchronized (m_Plugins) {
            for (Plugin plugin : m_Plugins) {
                if (plugClass.isInstance(plugin))
                    return plugin;
            }
        }
        return null;
    }

    /**
     * Shuts the plug-ins down in the reverse of their load order, and forgets them.
     */
    public void shutdown() {
        List<Plugin> plugins;
        synchronized (m_Plugins) {
            plugins = new ArrayList<Plugin>(m_Plugins);
            m_Plugins.clear();
        }
        for (int i = plugins.size() - 1; i >= 0; i--) {
            if (plugins.get(i).canShutDown()) {
                try {
                    plugins.get(i).shutdown();
                } catch (RuntimeException e) {
                    Log.error("Plug-in shutdown failed", e);
                }
            }
        }
    }
}
