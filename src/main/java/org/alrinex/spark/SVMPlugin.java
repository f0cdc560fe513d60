/*
 * Holds the pieces one plugin supplies: a listener, a home panel, a tab manager and two classes
 * named at runtime. setClientBlock and setReplyBlock load those classes by name, and
 * getClientBlock and getReplyBlock make a new instance on each call. Both getters return null when
 * no class is set or creation fails.
 */
package org.alrinex.spark;

import javax.swing.JPanel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.MTabManager;

/*
 * Base class for SVM plugins.
 */

public class SVMPlugin {

  protected WalletClient m_Plugin;
  protected SVMListener m_SVMListener;
  /**
   * Raw Class objects loaded by name; each getter below instantiates one and casts it to its
   * expected base type.
   */
  protected Class m_ClientBlockClass;
  protected Class m_SVMBlockClass;
  protected JPanel m_SVMHomePane;
  protected MTabManager m_SVMTabManager;

  public SVMPlugin(WalletClient plugin) {
    m_Plugin = plugin;
  }

  public SVMListener getSVMListener() {
    return m_SVMListener;
  }

  public SVMClientBlock getClientBlock() {
    if (m_ClientBlockClass == null)
      return null;

    try {
      // The class needs an accessible no-argument constructor; a class of the wrong type fails
      // inside the try, so it is logged and null is returned.
      return (SVMClientBlock) m_ClientBlockClass.newInstance();
    } catch (Exception eee) {
      Log.error("Unable to create " + m_ClientBlockClass.getName() + " instance", eee);
      return null;
    }
  }

  public SVMBlock getReplyBlock() {
    if (m_SVMBlockClass == null)
      return null;

    try {
      return (SVMBlock) m_SVMBlockClass.newInstance();
    } catch (Exception eee) {
      Log.error("Unable to create " + m_SVMBlockClass.getName() + " instance", eee);
      return null;
    }
  }

  public JPanel getHomePane() {
    return m_SVMHomePane;
  }

  public MTabManager getTabManager() {
    return m_SVMTabManager;
  }

  public void setPlugin(WalletClient plugin) {
    m_Plugin = plugin;
  }

  /**
   * These setters ignore null and keep the earlier value; setPlugin has no such check.
   */
  public void setSVMListener(SVMListener listener) {
    if (listener != null)
      m_SVMListener = listener;
  }

  public void setClientBlock(String clientBlock) {

    if (clientBlock == null || clientBlock.isEmpty())
      return;

    try {
      // The class is resolved through this object's own class loader; if loading fails it is
      // logged and the previously loaded class is kept.
      m_ClientBlockClass = this.getClass().getClassLoader().loadClass(clientBlock);
    } catch (ClassNotFoundException cnfe) {
      Log.error("Could not load SVM client block class, " + clientBlock, cnfe);
    }
  }

  public void setReplyBlock(String replyBlock) {

    if (replyBlock == null || replyBlock.isEmpty())
      return;

    try {
      m_SVMBlockClass = this.getClass().getClassLoader().loadClass(replyBlock);
    } catch (ClassNotFoundException cnfe) {
      Log.error("Could not load SVM block class, " + replyBlock, cnfe);
    }
  }

  public void setHomePane(JPanel hPane) {
    if (hPane != null)
      m_SVMHomePane = hPane;
  }

  public void setTabManager(MTabManager mTabMgr) {
    if (mTabMgr != null)
      m_SVMTabManager = mTabMgr;
  }

}
