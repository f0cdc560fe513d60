/*
 * Builds the home panel, a scroll pane around a grid-bag panel that stacks a hidden work bar and a
 * work-pane holder between two vertical glues. The holder contains at most one WorkPane at a time:
 * setWorkPane swaps it in and getWorkPane reads it back. updateTitleText puts the wallet ID from
 * the login secrets into a titled border.
 */
package org.alrinex.spark.ui.svm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.wallet.HomePane;

public
class MHomePane
extends JPanel
{
protected WalletClient   m_Plugin;
protected MTabManager   m_TabManager;
protected String       m_TitlebarText;
protected JPanel         m_WorkPane;
protected JPanel          m_WorkBar;
protected JPanel         m_HomePane;
protected JScrollPane   m_ScrollPane;
protected HomePane      m_WalletHome;

public MHomePane(WalletClient base, MTabManager mgr)
{
   m_Plugin= base;
   m_TabManager= mgr;
   // The wallet home pane is taken from the wallet tab manager during construction, so that
   // manager must already exist.
   m_WalletHome= m_Plugin.getWalletTabManager().getHomePane();
   setLayout(new GridLayout());

   // Work bar
   m_WorkBar= new JPanel();
   m_WorkBar.setLayout(new BoxLayout(m_WorkBar, BoxLayout.X_AXIS));
   m_WorkBar.setBorder(null);
   m_WorkBar.setVisible(false);
   m_WorkBar.setPreferredSize(new Dimension(460, 25));

   // Work Pane
   m_WorkPane= new JPanel();
   m_WorkPane.setLayout(new GridLayout());

   // Embedd in JScrollPane
   buildHomePane();
   // buildHomePane must run first, since it creates the panel wrapped here.
   m_ScrollPane= new JScrollPane(m_HomePane);
   m_ScrollPane.setBorder(null);
   add(m_ScrollPane);
}

protected void
buildHomePane()
{
GridBagLayout gbl= new GridBagLayout();
   m_HomePane= new JPanel(gbl);
GridBagConstraints gbc= new GridBagConstraints();
   gbc.weighty= 1.0;
   // REMAINDER puts each component on its own row; all four rows share spare height equally, and
   // with fill NONE and CENTER each component keeps its natural size in the middle of its row.
   gbc.gridwidth= GridBagConstraints.REMAINDER;
   gbc.gridheight= 4;
   gbc.anchor= GridBagConstraints.CENTER;
   gbc.fill= GridBagConstraints.NONE;
   // Top
   m_HomePane.add(Box.createVerticalGlue(), gbc);
   // Middle
   m_HomePane.add(m_WorkBar, gbc);
   m_HomePane.add(m_WorkPane, gbc);
   // Bottom
   m_HomePane.add(Box.createVerticalGlue(), gbc);
   m_HomePane.setBorder(null);
}

/**
 * Show the wallet ID in the titled border.
 */
   public void
updateTitleText()
{
   m_TitlebarText= "Wallet ID: " + m_Plugin.getLoginSecrets().getVSnumber() + " ";
   setBorder(BorderFactory.createTitledBorder(m_TitlebarText));
   revalidate(); 
}

public WorkPane
getWorkPane()
{
   if (m_WorkPane == null)
   {
      return(null);
   }
Component comp= null;
   try
   {
      // An empty holder makes index 0 throw, which is logged, and null is returned.
      comp= m_WorkPane.getComponent(0);
   }
   catch (ArrayIndexOutOfBoundsException aioobe)
   {
      Log.error("Missing WorkPane subclass in enclosing JPanel!", aioobe);
   }
   return( (WorkPane)comp );
}

public JPanel
getMenuBar()
{
   return(m_WorkBar);
}

public HomePane
getWalletHome()
{
   return(m_WalletHome);
}

public void
setWorkPane(WorkPane workPane)
{
   if (workPane != null)
   {
      // prepDisplay runs before the swap; a null argument skips the swap but still revalidates and
      // resets the viewport.
      workPane.prepDisplay();
      m_WorkPane.removeAll();
      m_WorkPane.add(workPane);
   }
   m_HomePane.revalidate();
   m_ScrollPane.setViewportView(m_HomePane);
}

public void
setWalletHome(HomePane walletHome)
{
   if (walletHome != null)
   {
      m_WalletHome= walletHome;
   }
}
   
}
