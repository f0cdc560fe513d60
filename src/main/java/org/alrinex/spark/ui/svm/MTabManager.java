/*
 * Switches the SVM tab's content among UI states. doState either swaps in the login or home pane
 * as the only child, opens the tutorials page, or schedules a return to login, and then records
 * the new state and lays the tab out again. Both panes are built once in the constructor and
 * reused across state changes until deallocatePanes drops them, after which the getters return
 * null.
 */
package org.alrinex.spark.ui.svm;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TabManager;

/********************************************************************************
 * Manages content and states for the SVM UI.
 *******************************************************************************/

public class MTabManager extends TabManager {
	// UI state constants
	public static final int M_LOGIN = 1;
	public static final int M_HOME_INIT = 2;
	/**
	 * doState makes no panel change for this state; TrancheSelector checks for it as the current
	 * state before passing a single selection on to HoldingsPane.
	 */
	public static final int M_GO_MAIN_MENU = 3;
	public static final int M_TUTORIALS = 4;
	public static final int M_LOGOUT_MARKET = 5;

	// Font shared by button groups
	public static final Font M_ButtonFont = new Font("SansSerif", Font.BOLD,
			12);

	protected MHomePane m_HomePane;
	protected LoginPane m_LoginPane;
	protected WorkPane m_EscrowHandler;

	public MTabManager(WalletClient base) {
		super(base);
		m_HomePane = new MHomePane(m_Plugin, this);
		m_LoginPane = new LoginPane(m_Plugin, this);
	}

	@Override
	public void doState(int newState) {
		switch (newState) {
		case M_LOGIN:
			removeAll();
			add(m_LoginPane);
			m_LoginPane.prepDisplay();
			break;
		case M_HOME_INIT:
			removeAll();
			// The title is refreshed on each entry, since the wallet ID comes from the current
			// login secrets.
			m_HomePane.updateTitleText();
			add(m_HomePane);
			break;
		case M_GO_MAIN_MENU:
			break;
		case M_TUTORIALS: {
			URI tutURI = null;
			boolean needManual = false;
			try {
				tutURI = new URI("https://www.tutorials.example");
			} catch (URISyntaxException use) {
				Log.error("Bad URI for tutorials");
				needManual = true;
			}
			Desktop browser = null;
			try {
				browser = Desktop.getDesktop();
			} catch (UnsupportedOperationException uoe) {
				needManual = true;
			} finally {
				// needManual is already true whenever getDesktop threw, so the short-circuit keeps
				// isSupported from running on a null browser.
				if (!needManual
						&& !browser.isSupported(Desktop.Action.BROWSE)) {
					needManual = true;
				}
			}
			// The popup is shown when the URI fails to parse, the desktop API is unavailable, or
			// browsing is unsupported; the popup is registered with the plugin.
			if (needManual) {
				// Fallback popup showing the URL to paste manually.
				JFrame tutPop = new JFrame("SVM Tutorials");
				tutPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				JEditorPane tutViewer = new JEditorPane("text/html", null);
				tutViewer.setBackground(Color.LIGHT_GRAY);
				StringBuilder content = new StringBuilder(512);
				content.append("<html><body bgcolor=\"silver\">");
				content.append("<center><br/><br/><p>");
				content.append("For tutorials help, paste the following URL ");
				content.append("into your browser:</p><br/><br/>");
				content.append("https://www.tutorials.example<br/>");
				content.append("</center></body></html>");
				tutViewer.setText(content.toString());
				tutPop.add(tutViewer);
				tutPop.setSize(new Dimension(400, 200));
				tutPop.setLocationRelativeTo(this);
				tutPop.setVisible(true);
				m_Plugin.registerPopup(tutPop);
				break;
			}
			try {
				browser.browse(tutURI);
			} catch (IOException ioe) {
				// A browse failure after those checks shows an error dialog with the same address
				// instead.
				Log.error("Could not invoke browser on tutorials page", ioe);
				showError("Could not display tutorials",
						"Error opening default browser",
						"Point your browser to: https://www.tutorials.example");
			}
			break;
		}
		case M_LOGOUT_MARKET: {
			// Return to the login pane on the event thread.
			Runnable goLogin = new Runnable() {
				public void run() {
					doState(M_LOGIN);
				}
			};
			// Deferred so the switch to login runs later on the event thread; until then m_State
			// holds the logout state, and the nested doState then sets it to the login state.
			SwingUtilities.invokeLater(goLogin);
			break;
		}
		default:
			Log.error("Unsupported SVM UI state " + newState);
		}
		// Tutorials only open a browser or a window, so the current screen and state are kept; any
		// other value, including an unsupported one, is stored.
		if (newState != M_TUTORIALS) {
			m_State = newState;
			revalidate();
			repaint();
		}
	}

	public LoginPane getLoginPane() {
		return m_LoginPane;
	}

	public MHomePane getHomePane() {
		return m_HomePane;
	}

	public WorkPane getWorkPane() {
		if (m_HomePane == null) {
			return (null);
		}
		return (m_HomePane.getWorkPane());
	}

	public WorkPane getEscrowHandler() {
		return m_EscrowHandler;
	}

	/*******************************************************************
	 * Release the login and home panes.
	 * 
	 * @see org.alrinex.spark.ui.TabManager#deallocatePanes()
	 *******************************************************************/

	@Override
	public void deallocatePanes() {

		// Each pane's children are removed and its field set to null, so getWorkPane then returns
		// null.
		if (m_LoginPane != null) {
			m_LoginPane.removeAll();
			m_LoginPane = null;
		}
		if (m_HomePane != null) {
			m_HomePane.removeAll();
			m_HomePane = null;
		}
	}
}
