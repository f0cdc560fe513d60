/*
 * Shows and changes whether the account is betting. The constructor builds the Start and Stop
 * buttons and the bankroll entry field once. prepDisplay rebuilds the status rows each time the
 * pane is shown, reading the available balance and bettor ID from the home pane and the betting
 * flag from the config pane. Pressing Start or Stop disables both buttons, shows a wait cursor and
 * sends a request block through the plugin's listener on a new thread; if the send fails, the
 * buttons are restored on the Swing event thread. recordStart and recordStop take the reply, set
 * the buttons to the new state, update the home pane's available balance and refresh account and
 * market data.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MTabManager;

public final class PlayPane extends AWorkPane {

	private AbstractAction m_StartAction;
	private JButton m_StartButton;
	private AbstractAction m_StopAction;
	private JButton m_StopButton;

	private JPanel m_PlayPanel;
	/**
	 * Available balance cached from the home pane; both prepDisplay and the Start action reread
	 * it, so the limit checked on Start is the one current at the click, not the figure last
	 * shown.
	 */
	private double m_BankrollAvail;
	/**
	 * Created once here and re-added by every prepDisplay, so a typed amount survives redisplay;
	 * an amount of zero means deploy everything.
	 */
	private JTextField m_Bankroll;

	/**
	 * Builds only the parts that persist across displays; the status fields are created afresh in
	 * prepDisplay.
	 */
	public PlayPane(WalletClient plugin, AHomePane home, ATabManager mgr) {

		super(plugin, home, mgr);

		String playTxt = "This panel is used to start or stop betting.  " +
				"In order to start betting, you must have a bankroll available to deploy to tranches.  " +
				"This bankroll will be divided into tranches according to the tranche size that you set " +
				"in your Config.  Each tranche will purchase the appropriate quantity of InsurBucks (IB), " +
				"according to your selected purchase discount policy.  " +
				"Tranches will begin betting on the toss following the completion of their IB purchase order." +
				"<br/><br/>" +
				"When you order betting stopped, all of your tranches will liquidate their IB according " +
				"to your sale discount policy, and all BTC will end up back in your bankroll." +
				"<br/><br/>" +
				"To move BTC in or out of your bankroll, use the Transfers screen.  " +
				"Once your account is betting, you can examine and modify existing tranches from the Holdings screen." +
				"<br/><br/>" +
				"Note you cannot start or stop betting while you have any tranches with open orders in the Market.";
		m_UserInstructs = playTxt;

		// -- Construct the Start button
		setStartAction();
		// JButton(Action) takes its text from the action's name, so setStartAction must run before
		// this line.
		m_StartButton = new JButton(m_StartAction);
		m_StartButton.setFont(MTabManager.M_ButtonFont);
		m_StartButton.setToolTipText("Deploy the indicated bankroll to tranches and begin playing");
		// Both buttons begin disabled; prepDisplay decides which one to enable from the betting
		// state.
		m_StartButton.setEnabled(false);
		m_StartButton.setBackground(Color.GREEN);

		// -- Construct the Stop button
		setStopAction();
		m_StopButton = new JButton(m_StopAction);
		m_StopButton.setFont(MTabManager.M_ButtonFont);
		m_StopButton.setToolTipText("Cease playing and cash out all tranches back into your bankroll");
		m_StopButton.setEnabled(false);
		m_StopButton.setBackground(Color.RED);

		// -- Construct the button pane
		m_ButtonPane.removeAll();
		// The base pane's button row is cleared first, so the struts and these two buttons are its
		// only contents.
		m_ButtonPane.add(Box.createHorizontalStrut(80));
		m_ButtonPane.add(m_StartButton);
		m_ButtonPane.add(Box.createHorizontalStrut(95));
		m_ButtonPane.add(m_StopButton);

		// -- Construct the work area panel
		m_PlayPanel = new JPanel();
		m_PlayPanel.setOpaque(true);
		m_PlayPanel.setBorder(null);
		m_PlayPanel.setLayout(new GridBagLayout());
		m_PlayPanel.setPreferredSize(new Dimension(470, 150));
		m_PlayPanel.setBackground(Color.WHITE);

		m_Bankroll = new JTextField(8);
		// Removing the drop target keeps text from being dragged into the amount field.
		m_Bankroll.setDropTarget(null);
		m_Bankroll.setHorizontalAlignment(JTextField.LEFT);
		Dimension entrySz = new Dimension(30,20);
		m_Bankroll.setPreferredSize(entrySz);
		m_Bankroll.setText("0.0");
		m_Bankroll.setToolTipText("<html>Enter the specific amount you wish to deploy to tranches for betting,<br/>"+
				"or leave set to zero to use all BTC available.</html>");

	}

	// ========================================================================
	// AWorkPane interface implementation
	// ========================================================================
	@Override
	public void prepDisplay() {

		buildScreenLabel("Start or stop betting by your account.");
		AHomePane ahp = (AHomePane)m_ParentHome;
		ATabManager atm = (ATabManager)m_TabManager;
		m_BankrollAvail = ahp.getAvailSBC();
		// The pattern applied last sets the format: no grouping, at least one integer digit and
		// exactly four decimals, so 1234.5 shows as 1234.5000 and 0.05 as 0.0500.
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(3);
		df.applyPattern("####0.0000");

		// Emptied on every call so that repeated displays replace the rows rather than stacking
		// duplicates.
		m_PlayPanel.removeAll();
		m_GBC.anchor = GridBagConstraints.NORTH;
		// REMAINDER makes each component added below end its own row, so the status row, struts,
		// separator and bankroll row stack vertically.
		m_GBC.gridwidth = GridBagConstraints.REMAINDER;
		m_GBC.fill = GridBagConstraints.HORIZONTAL;
		m_GBC.gridheight = 5;

		// -- Construct the read-only fields showing current betting status
		boolean betting = atm.getConfigPane().isBetting();
		// One row of four cells holds two label/field pairs: betting status, then bettor ID.
		JPanel betPane = new JPanel(new GridLayout(1, 4, 5, 5));
		betPane.setOpaque(true);
		betPane.setBorder(null);
		Dimension lineSz = new Dimension(465,25);
		betPane.setPreferredSize(lineSz);
		// --- Betting status label and field
		JLabel betLab = new JLabel("Betting: ");
		betLab.setFont(ahp.M_LabelFont);
		betLab.setHorizontalAlignment(JLabel.TRAILING);
		betLab.setBorder(m_InsetBorder);
		JTextField betFld = new JTextField(3);
		betFld.setDropTarget(null);
		betFld.setEditable(false);
		betFld.setOpaque(false);
		betFld.setHorizontalAlignment(JTextField.LEFT);
		betFld.setBorder(m_InsetBorder);
		betFld.setBackground(m_Plugin.m_LabelBackColor);
		betFld.setFocusable(false);
		if (betting) {
			betFld.setText("Yes");
			betFld.setToolTipText("Your account is currently betting");
		}
		else {
			betFld.setText("No");
			betFld.setToolTipText("Your account is not betting");
		}
		betLab.setLabelFor(betFld);
		betPane.add(betLab);
		betPane.add(betFld);
		// --- Identifier label and field
		JLabel idLab = new JLabel("Bettor ID: ");
		idLab.setFont(ahp.M_LabelFont);
		idLab.setHorizontalAlignment(JLabel.TRAILING);
		idLab.setBorder(m_InsetBorder);
		JTextField bId = new JTextField(6);
		bId.setDropTarget(null);
		bId.setEditable(false);
		bId.setOpaque(false);
		bId.setHorizontalAlignment(JTextField.LEFT);
		bId.setBorder(m_InsetBorder);
		bId.setBackground(m_Plugin.m_LabelBackColor);
		bId.setFocusable(false);
		// A bettor ID of 0 is read as not betting, both in this tooltip and in the Start check
		// further down.
		Integer betId = new Integer(ahp.getBettorId());
		bId.setText(betId.toString());
		if (betId.intValue() == 0)
			bId.setToolTipText("Your account is not currently betting");
		else
			bId.setToolTipText("Bettor ID currently assigned to your account");
		// --- Add to the betPane
		idLab.setLabelFor(bId);
		betPane.add(idLab);
		betPane.add(bId);
		m_PlayPanel.add(betPane, m_GBC);

		// -- Add a separator with spacing around it
		JSeparator demark = new JSeparator();
		m_PlayPanel.add(Box.createVerticalStrut(50), m_GBC);
		m_PlayPanel.add(demark, m_GBC);
		m_PlayPanel.add(Box.createVerticalStrut(50), m_GBC);

		// -- Construct the bankroll input panel
		JPanel rollPane = new JPanel(new GridLayout(1, 3, 5, 5));
		rollPane.setOpaque(true);
		rollPane.setBorder(null);
		rollPane.setPreferredSize(lineSz);
		rollPane.setBackground(Color.GREEN.darker());
		// --- Bankroll to use label
		JLabel rollLab = new JLabel("Bankroll to use: ");
		rollLab.setFont(ahp.M_LabelFont);
		rollLab.setHorizontalAlignment(JLabel.TRAILING);
		rollLab.setBorder(m_InsetBorder);
		rollLab.setLabelFor(m_Bankroll);
		Dimension entrySz = new Dimension(30,20);
		// --- Bankroll available field
		JTextField rollAvail = new JTextField(8);
		rollAvail.setDropTarget(null);
		rollAvail.setEditable(false);
		rollAvail.setOpaque(false);
		rollAvail.setHorizontalAlignment(JTextField.LEFT);
		rollAvail.setBorder(m_InsetBorder);
		rollAvail.setBackground(m_Plugin.m_LabelBackColor);
		rollAvail.setFocusable(false);
		rollAvail.setPreferredSize(entrySz);
		// With 0.5 available this reads "( 0.5000 BTC )".
		rollAvail.setText("( " + df.format(m_BankrollAvail) + " BTC )");
		rollAvail.setToolTipText("The amount of BTC available for betting");
		// --- Add to the rollPane
		rollPane.add(rollLab);
		rollPane.add(m_Bankroll);
		rollPane.add(rollAvail);
		m_PlayPanel.add(rollPane, m_GBC);

		// -- Enable the start or stop button depending on current betting status
		if (betting) {
			m_StartButton.setEnabled(false);
			m_StopButton.setEnabled(true);
		}
		else {
			m_StopButton.setEnabled(false);
			// Start is turned on only with a positive balance and no bettor ID; for example 0.5
			// BTC with ID 0 enables it, while ID 7 or a balance of 0 leaves Start in whatever
			// state it already had.
			if (m_BankrollAvail > 0.0 && betId.intValue() == 0)
				m_StartButton.setEnabled(true);
		}

		// -- Display the play panel within the scroll panel
		m_WorkArea.setViewportView(m_PlayPanel);

		// -- Refresh the display
		this.revalidate();

	}

	// ========================================================================
	// Miscellaneous methods
	// ========================================================================

	// --------------------------------------
	// Define the "start betting" action
	// --------------------------------------
	private void setStartAction() {

		m_StartAction = new AbstractAction("Start Betting") {
			public void actionPerformed(ActionEvent ae) {
				// -- Scrape the bankroll field and update the available amount
				String amtTxt = m_Bankroll.getText();
				double bankAmt = 0.0;
				AHomePane ahp = (AHomePane)m_ParentHome;
				// Reread at click time so the limit check below uses the current balance.
				m_BankrollAvail = ahp.getAvailSBC();

				// -- Validate the bankroll amount
				try {
					bankAmt = Double.parseDouble(amtTxt);
				}
				catch (NumberFormatException nfe) {
					Log.error("Illegal starting bankroll amount, " + amtTxt, nfe);
					m_TabManager.showError("cannot start betting", "invalid bankroll amount", "enter a positive number");
					return;
				}
				// Zero passes this check and is sent as a request to use everything; only negative
				// amounts are refused here.
				if (bankAmt < 0) {
					m_TabManager.showError("cannot start betting", "invalid bankroll amount", "enter a positive number");
					return;
				}
				// With 2.0 available, 2.5 is refused here while 2.0 and 0.75 go through.
				if (bankAmt > m_BankrollAvail) {
					m_TabManager.showError("cannot start betting", "amount is more than you have available", "enter an amount not more than " + m_BankrollAvail);
					return;
				}

				// -- Construct a session-defining header
				String sessId = m_TabManager.getLoginPane().getSessionId();
				// Final so that the sending thread's failure handler can name the target in its
				// log and error message.
				final String abcId = m_Plugin.getLoginSecrets().getSVMId();
				// The block carries the opcode and session, plus a bankroll only for a partial
				// amount. With 2.0 available, 0 or exactly 2.0 leaves it unset, while 0.75 sets
				// 0.75; the test is exact double equality.
				final ABCClientBlock startBlock = new ABCClientBlock();
				startBlock.setOpcode("REQ_init_betting");
				startBlock.setSessionId(sessId);
				// -- Zero or the full available amount means use the whole bankroll
				if (bankAmt != 0 && bankAmt != m_BankrollAvail)
					startBlock.setBankroll(bankAmt);

				// -- Send the start betting request
				m_StopButton.setEnabled(false);
				// After a successful send both buttons stay off and the cursor keeps waiting until
				// recordStart resets them, which blocks a second click while the reply is pending.
				m_StartButton.setEnabled(false);
				setCursor(M_WaitCursor);
				Runnable sendStart = new Runnable() {
					public void run() {
						ABCListener abcListener = ((ABCListener)m_Plugin.getSVMListener());
						// A false result from sendRequest is the only failure handled here; a true
						// result leaves the pane waiting for the reply.
						if (! abcListener.sendRequest(startBlock)) {
							Log.error("Start request failed to ABC Id " + abcId);
							// Swing components should be changed only on the event thread, so the
							// restore is posted back there.
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_TabManager.showError("cannot start betting at ABC " + abcId, "failure sending start message");
									// -- Enable the Start button and restore cursor
									m_StartButton.setEnabled(true);
									m_StopButton.setEnabled(false);
									setCursor(null);
								}
							});
						}
					}
				};
				// Sending on a separate thread keeps the event thread, and so the interface,
				// responsive while the request goes out.
				new Thread(sendStart).start();
			}
		};

	}

	// --------------------------------------
	// Define the "stop betting" action
	// --------------------------------------
	private void setStopAction() {

		m_StopAction = new AbstractAction("Stop Betting") {
			public void actionPerformed(ActionEvent ae) {
				// -- Construct a session-defining header
				String sessId = m_TabManager.getLoginPane().getSessionId();
				final String abcId = m_Plugin.getLoginSecrets().getSVMId();
				final ABCClientBlock stopBlock = new ABCClientBlock();
				// Unlike the start request, no amount is attached: the block holds only the opcode
				// and session.
				stopBlock.setOpcode("REQ_end_betting");
				stopBlock.setSessionId(sessId);

				// -- Send the stop betting request
				m_StopButton.setEnabled(false);
				// Same lockout as Start: nothing is re-enabled until recordStop runs or the send
				// fails.
				m_StartButton.setEnabled(false);
				setCursor(M_WaitCursor);
				Runnable sendStop = new Runnable() {
					public void run() {
						ABCListener abcListener = ((ABCListener)m_Plugin.getSVMListener());
						if (! abcListener.sendRequest(stopBlock)) {
							Log.error("Stop request failed to ABC Id " + abcId);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									m_TabManager.showError("cannot stop betting at ABC " + abcId, "failure sending stop message");
									// -- Enable the Stop button and restore cursor
									m_StartButton.setEnabled(false);
									// Restores the state of an account that is still betting: Stop
									// enabled, Start off.
									m_StopButton.setEnabled(true);
									setCursor(null);
								}
							});
						}
					}
				};
				// Runs the send off the event thread, as in the Start action.
				new Thread(sendStop).start();
			}
		};

	}

	// --------------------------------------
	// Record ABC success for start request
	// --------------------------------------
	public void recordStart(ABCBlock betDat) {

		// -- Toggle the buttons and restore cursor
		m_StopButton.setEnabled(true);
		// Buttons and cursor are reset before the reply is checked, so even a null or wrong reply
		// ends the wait state and leaves Stop enabled.
		m_StartButton.setEnabled(false);
		setCursor(null);

		// -- Process the message
		if (betDat == null || ! betDat.getOpcode().equalsIgnoreCase("REP_betting_init")) {
			// A null reply, or one whose opcode does not match ignoring case, returns here without
			// changing the bettor ID or balance.
			Log.error("recordStart(): not a betting init message");
			return;
		}

		// -- Update the bettor ID and available bankroll
		AHomePane ahp = (AHomePane)m_ParentHome;
		ahp.setBettorId(betDat.getBettorId());
		// The available balance becomes the account total minus the amount deployed: 3.0 BTC in
		// the account with 1.25 deployed leaves 1.75.
		ahp.setAvailSBC(ahp.getAccountBTC() - betDat.getBankroll());

		// -- Refresh the account display
		ATabManager atm = (ATabManager)m_TabManager;
		// Account and market data are requeried so that other screens reflect the new betting
		// state.
		atm.queryAcctData(true);

		// -- Get orders for the market
		MarketPane mp = atm.getMarketPane();
		mp.queryOrders(false);

	}

	// --------------------------------------
	// Record ABC success for stop request
	// --------------------------------------
	public void recordStop(ABCBlock stopDat) {

		// -- Toggle the buttons and restore cursor
		m_StopButton.setEnabled(false);
		// Reset before validation, as in recordStart, here leaving Start enabled and Stop off.
		m_StartButton.setEnabled(true);
		setCursor(null);

		// -- Process the message
		if (stopDat == null || ! stopDat.getOpcode().equalsIgnoreCase("REP_betting_ended")) {
			Log.error("recordStop(): not a betting stop message");
			return;
		}

		// -- Update available bankroll
		AHomePane ahp = (AHomePane)m_ParentHome;
		// Here the reply's BTC balance replaces the available amount directly, rather than being
		// derived from the account total as in recordStart.
		ahp.setAvailSBC(stopDat.getBTCBalance());

		// -- Refresh the account display
		ATabManager atm = (ATabManager)m_TabManager;
		atm.queryAcctData(true);

		// -- Get orders for the market
		MarketPane mp = atm.getMarketPane();
		// Market orders are requeried with the same argument as after a start.
		mp.queryOrders(false);

	}

}
