package org.alrinex.spark.ui.svm;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;

/**
 * This class is the parent class for the various
 * components of a MarketPane. A MarketPane comprises
 * a menu bar on the top and a work pane in the lower
 * area of the MHomePane. When the use navigates
 * to different screens using the menu bar, the work
 * pane changes to reflect the requested display.
 *
 */
public abstract class WorkPane extends JPanel implements ActionListener {

	protected final java.awt.Cursor M_WaitCursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.WAIT_CURSOR);
	/**
	 * Shared width for the label, scroll area and button pane, so the columns line up.
	 */
	protected final int M_WpWidth = 490;

	protected WalletClient m_Plugin;

	protected MTabManager m_TabManager;
	protected MHomePane m_ParentHome;
	protected JPanel m_WorkBar;

	private JPanel m_WorkPane;
	protected GridBagConstraints m_GBC;
	private GridBagLayout m_GBLayout;
	protected JScrollPane m_WorkArea;
	private javax.swing.JLabel m_ScreenTitle;
	private javax.swing.JPanel m_ScreenLabel;

	protected String m_UserInstructs;

	protected JPanel m_ButtonPane;
	protected JButton m_MainButton;

	protected EmptyBorder m_InsetBorder;

	/**
	 * False unless a subclass sets it; read through doingEscrow().
	 */
	protected boolean m_DoingEscrow;

	public WorkPane(WalletClient plugin, MHomePane home, MTabManager mgr) {
		m_Plugin = plugin;
		m_ParentHome = home;
		m_TabManager = mgr;
		m_WorkBar = m_ParentHome.getMenuBar();

		setLayout(new java.awt.GridLayout());
		setOpaque(true);

		AbstractAction goMain = new AbstractAction("Back to Overview") {
			public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
				// The transition is queued first and then run. A queued code does nothing until
				// makeTransition is called.
				m_TabManager.queueTransition(new Integer(MTabManager.M_GO_MAIN_MENU));
				m_TabManager.makeTransition();
			}
		};

		m_MainButton = new JButton(goMain);
		m_MainButton.setToolTipText("Return to the main menu");
		m_MainButton.setFont(m_TabManager.M_ButtonFont);

		m_WorkPane = new JPanel();
		m_InsetBorder = new EmptyBorder(4, 8, 4, 8);
		// Preferred height 350 leaves room above the children's 23 + 3 + 260 + 5 + 25 = 316
		// pixels. Because fill is NONE, the leftover space is split around the stack and no child
		// grows.
		m_WorkPane.setPreferredSize(new Dimension(M_WpWidth, 350));
		m_GBLayout = new GridBagLayout();
		m_WorkPane.setLayout(m_GBLayout);

		m_GBC = new GridBagConstraints();
		m_GBC.gridwidth = GridBagConstraints.REMAINDER;
		m_GBC.anchor = GridBagConstraints.CENTER;
		m_GBC.fill = GridBagConstraints.NONE;

		m_ScreenTitle = new JLabel("Default WorkPane");
		m_ScreenTitle.setFont(m_ParentHome.getWalletHome().M_HeaderFont);

		m_ScreenLabel = new JPanel();
		m_ScreenLabel.setLayout(new BoxLayout(m_ScreenLabel, BoxLayout.X_AXIS));
		m_ScreenLabel.setPreferredSize(new Dimension(M_WpWidth, 23));
		m_ScreenLabel.setBackground(m_ParentHome.getWalletHome().M_TitleBackgroundColor);
		EmptyBorder margin = new EmptyBorder(0, 4, 0, 4);
		m_ScreenLabel.setBorder(margin);
		m_ScreenLabel.setVisible(true);

		m_WorkArea = new JScrollPane();
		m_WorkArea.setPreferredSize(new Dimension(M_WpWidth, 260));
		m_WorkArea.setOpaque(true);

		m_ButtonPane = new JPanel();
		m_ButtonPane.setLayout(new BoxLayout(m_ButtonPane, BoxLayout.X_AXIS));
		m_ButtonPane.setPreferredSize(new Dimension(M_WpWidth, 25));

		// With gridwidth REMAINDER, each add ends its row, so the five children stack top to
		// bottom in add order. GridBagLayout copies the constraints on add, so subclasses may
		// change m_GBC afterwards without moving these.
		m_GBC.gridheight = 5;
		m_WorkPane.add(m_ScreenLabel, m_GBC);
		m_WorkPane.add(Box.createVerticalStrut(3), m_GBC);
		m_WorkPane.add(m_WorkArea, m_GBC);
		m_WorkPane.add(Box.createVerticalStrut(5), m_GBC);
		m_WorkPane.add(m_ButtonPane, m_GBC);

		add(m_WorkPane);
	}

	/**
	 * This method constructs the content for the work pane screen label: the
	 * screen title followed by the info icon, whose tooltip shows the user
	 * instructions.
	 *
	 * @param screenLabel String containing the label to display
	 */
	protected void buildScreenLabel(String screenLabel) {

		// A null label leaves the previous title and tooltip in place.
		if(screenLabel == null) {
			Log.error("Null screen label");
			return;
		}

		m_ScreenTitle.setText(screenLabel);
		StringBuilder instTip = new StringBuilder(512);
		// The fixed 300 pixel table width makes the HTML tooltip wrap long instructions instead of
		// showing one wide line.
		instTip.append("<html><table border=\"0\" width=\"300\"><tr><td>");
		// m_UserInstructs must be set before this call. If it is still null, StringBuilder appends
		// the text "null" to the tooltip.
		instTip.append(m_UserInstructs);
		instTip.append("</td></tr></table></html>");
		m_TabManager.M_InfoIcon.setToolTipText(instTip.toString());

		JPanel titlePanel = new JPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEADING));
		titlePanel.setOpaque(false);
		EmptyBorder eb = new EmptyBorder(0, 0, 4, 0);
		titlePanel.setBorder(eb);

		// Clearing first keeps repeated calls from stacking title panels. The shared info icon is
		// re-parented into the new panel each time.
		m_ScreenLabel.removeAll();
		titlePanel.add(m_ScreenTitle);
		titlePanel.add(Box.createHorizontalStrut(5));
		titlePanel.add(m_TabManager.M_InfoIcon);

		m_ScreenLabel.add(titlePanel);
	}

	/**
	 * This method enables or disables all buttons in the button pane for the given screen.
	 *
	 * @param enabled boolean
	 */
	protected void setButtonState(boolean enabled) {
		// Every child of the button pane is toggled, not only JButtons, including any struts or
		// labels a subclass adds.
		Component[] buttons = m_ButtonPane.getComponents();
		for(int i = 0; i < buttons.length; i++) {
			buttons[i].setEnabled(enabled);
		}
	}

	/**
	 * Default handler does nothing. Subclasses that register themselves as listeners override it.
	 */
	public void actionPerformed(ActionEvent ae) { /* no action */
	}

	/**
	 * @return true when this screen is handling an escrow
	 */
	public boolean doingEscrow() {
		return m_DoingEscrow;
	}

	/**
	 * Confirms the funding of an escrow account. Screens that support
	 * escrow override this; the default shows an error.
	 */
	public void confirmEscrowFunding() {
		showError("confirmEscrowFunding() not implemented");
	}

	/**
	 * This method provides a time-saving way to handle error display
	 * to the user.
	 *
	 * @param errMsg String containing the preferred short error message
	 */
	protected void showError(String errMsg) {
		// A null cursor makes the home pane inherit its parent's cursor, which clears a wait
		// cursor left by a pending operation before the error appears.
		m_ParentHome.setCursor(null);
		m_Plugin.getMarketplaceTabManager().showError(errMsg);
	}

	/**
	 * This method provides a time-saving way to handle error display
	 * to the user. This variant includes a generic cause.
	 *
	 * @param errMsg String containing the preferred short error message
	 * @param cause String containing the cause
	 */
	protected void showError(String errMsg, String cause) {
		m_ParentHome.setCursor(null);
		m_Plugin.getMarketplaceTabManager().showError(errMsg, cause);
	}

	/**
	 * This method provides a time-saving way to handle error display
	 * to the user. This variant includes an additional supplied action.
	 *
	 * @param errMsg String containing the preferred short error message
	 * @param cause String containing the cause
	 * @param action String containing the supplied action text
	 */
	protected void showError(String errMsg, String cause, String action) {
		m_ParentHome.setCursor(null);
		m_Plugin.getMarketplaceTabManager().showError(errMsg, cause, action);
	}

	/**
	 * Called by the home pane just before this pane is installed, so the content is current when
	 * shown.
	 */
	abstract public void prepDisplay();
}
