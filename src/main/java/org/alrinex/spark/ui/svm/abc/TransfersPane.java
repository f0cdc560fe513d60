/*
 * Shows the account's available BTC, a direction choice and an amount, and runs a two-step
 * transfer with the ABC market through the current SVM listener. Pressing Transfer validates the
 * amount, remembers the direction and sends REQ_wallet_xfer with the button disabled. recordXfer
 * takes the REP_wallet_xfer reply, stores the transfer Id and at once calls confirmEscrowFunding,
 * which sends REQ_confirm_xfer with that Id. recordXconf handles REP_xfer_confirmed: it re-enables
 * the button, stores the new balance in the home pane and redraws through prepDisplay.
 * m_Direction, m_TransId and m_DoingEscrow carry state between these steps and hold one transfer
 * at a time.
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
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * The Transfers screen: moves BTC from the wallet into the ABC account
 * (direction "in"), or from the account back to the wallet ("out").
 * A transfer is requested (REQ_wallet_xfer), then confirmed by its
 * transfer Id (REQ_confirm_xfer); the confirmation carries the account's
 * new balance.
 */
public final class TransfersPane extends AWorkPane {

	/**
	 * Built once by setTransferAction and bound to the button; its handler runs the first step of
	 * a transfer.
	 */
	private AbstractAction m_TransferAction;
	private JButton m_TransferButton;

	private JPanel m_TransfersPanel;
	/**
	 * Available account amount as last read from the home pane, refreshed in prepDisplay and again
	 * at each Transfer press, and used to cap outgoing transfers.
	 */
	private double m_XferAvail;
	private JTextField m_Amount;
	private JRadioButton m_InButton;
	private JRadioButton m_OutButton;

	// direction and Id of the transfer under way
	private String m_Direction;
	/**
	 * Set from each REP_wallet_xfer reply and read by confirmEscrowFunding and by the final
	 * message in recordXconf.
	 */
	private int m_TransId;

	/**
	 * Creates the widgets that outlive each redraw: the button, the radio pair and the amount
	 * field are built here once and only placed by prepDisplay.
	 */
	public TransfersPane(WalletClient plugin, AHomePane home, ATabManager mgr) {

		super(plugin, home, mgr);

		String xferTxt = "This panel is used to move BTC between your wallet and your ABC account.  " +
				"Choose \"Into account\" to transfer BTC from your wallet into your account's bankroll, " +
				"or \"Back to wallet\" to return BTC available in your account to your wallet." +
				"<br/><br/>" +
				"Enter the amount to transfer and press Transfer.  " +
				"You can only transfer out what is available, that is, BTC not deployed to tranches.";
		m_UserInstructs = xferTxt;

		// Starts empty rather than null so the equals check in recordXfer cannot throw before any
		// press.
		m_Direction = "";

		// -- Construct the Transfer button
		setTransferAction();
		m_TransferButton = new JButton(m_TransferAction);
		m_TransferButton.setFont(MTabManager.M_ButtonFont);
		m_TransferButton.setToolTipText("Transfer the amount in the chosen direction");

		// -- Construct the button pane
		m_ButtonPane.removeAll();
		// The inherited button pane is cleared first so only this button shows, pushed right by a
		// fixed 190-pixel strut.
		m_ButtonPane.add(Box.createHorizontalStrut(190));
		m_ButtonPane.add(m_TransferButton);

		// -- Construct the work area panel
		m_TransfersPanel = new JPanel();
		m_TransfersPanel.setOpaque(true);
		m_TransfersPanel.setBorder(null);
		m_TransfersPanel.setLayout(new GridBagLayout());
		m_TransfersPanel.setPreferredSize(new Dimension(470, 150));
		m_TransfersPanel.setBackground(Color.WHITE);

		// -- Direction choice
		m_InButton = new JRadioButton("Into account", true);
		m_InButton.setToolTipText("Transfer BTC from your wallet into your account");
		m_OutButton = new JRadioButton("Back to wallet");
		m_OutButton.setToolTipText("Transfer BTC from your account back to your wallet");
		ButtonGroup dirGroup = new ButtonGroup();
		dirGroup.add(m_InButton);
		dirGroup.add(m_OutButton);

		// -- Amount field
		m_Amount = new JTextField(8);
		// Removing the drop target stops text being dragged into the field.
		m_Amount.setDropTarget(null);
		m_Amount.setHorizontalAlignment(JTextField.LEFT);
		Dimension entrySz = new Dimension(30,20);
		m_Amount.setPreferredSize(entrySz);
		m_Amount.setToolTipText("Enter the amount of BTC to transfer");

	}

	// ========================================================================
	// AWorkPane interface implementation
	// ========================================================================
	@Override
	public void prepDisplay() {

		buildScreenLabel("Transfer BTC to or from your wallet.");
		AHomePane ahp = (AHomePane)m_ParentHome;
		m_XferAvail = ahp.getAvailSBC();
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(3);
		// applyPattern replaces the digit settings made just above; the pattern alone gives four
		// decimals and no grouping, e.g. 2.5 shows as 2.5000 and 12345.678 as 12345.6780, with the
		// default locale's decimal symbol.
		df.applyPattern("####0.0000");

		// The panel is rebuilt on each call, so clearing it first keeps repeated calls from
		// stacking copies of the rows.
		m_TransfersPanel.removeAll();
		m_GBC.anchor = GridBagConstraints.NORTH;
		// REMAINDER makes every add below start a new row, so the lines stack vertically in add
		// order.
		m_GBC.gridwidth = GridBagConstraints.REMAINDER;
		m_GBC.fill = GridBagConstraints.HORIZONTAL;
		m_GBC.gridheight = 5;
		Dimension lineSz = new Dimension(465,25);

		// -- Construct the read-only field showing the BTC available
		JPanel availPane = new JPanel(new GridLayout(1, 2, 5, 5));
		availPane.setOpaque(true);
		availPane.setBorder(null);
		availPane.setPreferredSize(lineSz);
		JLabel availLab = new JLabel("Available in account: ");
		availLab.setFont(ahp.M_LabelFont);
		availLab.setHorizontalAlignment(JLabel.TRAILING);
		availLab.setBorder(m_InsetBorder);
		JTextField availFld = new JTextField(8);
		availFld.setDropTarget(null);
		availFld.setEditable(false);
		availFld.setOpaque(false);
		availFld.setHorizontalAlignment(JTextField.LEFT);
		availFld.setBorder(m_InsetBorder);
		availFld.setBackground(m_Plugin.m_LabelBackColor);
		availFld.setFocusable(false);
		availFld.setText(df.format(m_XferAvail) + " BTC");
		availFld.setToolTipText("The amount of BTC in your account not deployed to tranches");
		availLab.setLabelFor(availFld);
		availPane.add(availLab);
		availPane.add(availFld);
		m_TransfersPanel.add(availPane, m_GBC);

		// -- Add a separator with spacing around it
		JSeparator demark = new JSeparator();
		m_TransfersPanel.add(Box.createVerticalStrut(30), m_GBC);
		m_TransfersPanel.add(demark, m_GBC);
		m_TransfersPanel.add(Box.createVerticalStrut(30), m_GBC);

		// -- Construct the direction choice
		JPanel dirPane = new JPanel(new GridLayout(1, 3, 5, 5));
		dirPane.setOpaque(true);
		dirPane.setBorder(null);
		dirPane.setPreferredSize(lineSz);
		JLabel dirLab = new JLabel("Direction: ");
		dirLab.setFont(ahp.M_LabelFont);
		dirLab.setHorizontalAlignment(JLabel.TRAILING);
		dirLab.setBorder(m_InsetBorder);
		dirPane.add(dirLab);
		dirPane.add(m_InButton);
		dirPane.add(m_OutButton);
		m_TransfersPanel.add(dirPane, m_GBC);
		m_TransfersPanel.add(Box.createVerticalStrut(10), m_GBC);

		// -- Construct the amount input panel
		JPanel amtPane = new JPanel(new GridLayout(1, 3, 5, 5));
		amtPane.setOpaque(true);
		amtPane.setBorder(null);
		amtPane.setPreferredSize(lineSz);
		JLabel amtLab = new JLabel("BTC to transfer: ");
		amtLab.setFont(ahp.M_LabelFont);
		amtLab.setHorizontalAlignment(JLabel.TRAILING);
		amtLab.setBorder(m_InsetBorder);
		amtLab.setLabelFor(m_Amount);
		// Each redraw resets the amount, including the redraw that follows a completed transfer.
		m_Amount.setText("0.0");
		amtPane.add(amtLab);
		amtPane.add(m_Amount);
		amtPane.add(Box.createHorizontalGlue());
		m_TransfersPanel.add(amtPane, m_GBC);

		// -- Display the transfers panel within the scroll panel
		m_WorkArea.setViewportView(m_TransfersPanel);

		// -- Refresh the display
		this.revalidate();

	}

	// ========================================================================
	// Miscellaneous methods
	// ========================================================================

	// --------------------------------------
	// Define the "transfer" action
	// --------------------------------------
	private void setTransferAction() {

		m_TransferAction = new AbstractAction("Transfer") {
			public void actionPerformed(ActionEvent ae) {
				// -- Scrape the amount field and update the available amount
				String amtTxt = m_Amount.getText();
				double xferAmt = 0.0;
				AHomePane ahp = (AHomePane)m_ParentHome;
				// Read again here because the available amount may have changed since the screen
				// was drawn.
				m_XferAvail = ahp.getAvailSBC();
				String dir = m_InButton.isSelected() ? "in" : "out";
				final String abcId = m_Plugin.getLoginSecrets().getSVMId();
				String err = "cannot transfer at ABC " + abcId;

				// -- Validate the transfer amount
				try {
					// Unparseable text leaves xferAmt at 0.0, so an entry like "abc" or an empty
					// field is caught by the positive check below.
					xferAmt = Double.parseDouble(amtTxt);
				}
				catch (NumberFormatException nfe) {
					Log.error("Illegal transfer amount, " + amtTxt, nfe);
				}
				if (xferAmt <= 0.0) {
					m_TabManager.showError(err, "invalid transfer amount", "enter a positive number");
					return;
				}
				// Only outgoing transfers are capped by the account: with 3.0 available, out 5 is
				// refused while in 5 is sent.
				if (dir.equals("out") && xferAmt > m_XferAvail) {
					m_TabManager.showError(err, "amount is more than you have available", "enter an amount not more than " + m_XferAvail);
					return;
				}

				// -- Construct the transfer request
				String sessId = m_TabManager.getLoginPane().getSessionId();
				ABCClientBlock xferBlock = new ABCClientBlock();
				xferBlock.setOpcode("REQ_wallet_xfer");
				xferBlock.setSessionId(sessId);
				xferBlock.setDirection(dir);
				xferBlock.setSeriesId(m_Plugin.getSeriesId());
				xferBlock.setQuantity(xferAmt);
				// Remembered so recordXfer, which receives only the reply, knows whether this
				// transfer funds the escrow.
				m_Direction = dir;

				// -- Send the transfer request
				m_TransferButton.setEnabled(false);
				setCursor(M_WaitCursor);
				// Requires the current SVM listener to be an ABCListener; a false result is
				// treated as a send failure, and no reply is returned here.
				ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
				if (! abcListener.sendAsyncRequest(xferBlock)) {
					Log.error("Transfer request failed to ABC Id " + abcId);
					m_TabManager.showError(err, "failure sending transfer message");
					// -- Enable the button and restore cursor
					m_TransferButton.setEnabled(true);
					setCursor(null);
				}
			}
		};

	}

	// --------------------------------------
	// Record ABC reply to a transfer request
	// --------------------------------------
	public void recordXfer(ABCBlock xferDat) {

		// -- Process the message
		if (xferDat == null || ! xferDat.getOpcode().equalsIgnoreCase("REP_wallet_xfer")) {
			// A null or mismatched reply is only logged; the button and cursor are left as they
			// are.
			Log.error("recordXfer(): not a wallet transfer message");
			return;
		}
		// An error ends the transfer at this step, so the controls are restored because no
		// confirmation will follow.
		if (xferDat.isError()) {
			m_TransferButton.setEnabled(true);
			setCursor(null);
			m_TabManager.showError("unable to transfer", xferDat.getErrMsg());
			return;
		}

		// -- Keep the transfer Id; a transfer in funds the account's escrow
		m_TransId = xferDat.getTransId();
		// Only an "in" transfer sets m_DoingEscrow; it is cleared in recordXconf or when the
		// confirmation cannot be sent.
		if (m_Direction.equals("in"))
			m_DoingEscrow = true;

		// The confirmation goes out straight away with the Id just stored, without further user
		// input.
		confirmEscrowFunding();

	}

	// --------------------------------------
	// Confirm the transfer under way
	// --------------------------------------
	@Override
	public void confirmEscrowFunding() {

		// Reads m_TransId, so it has to run after recordXfer has stored the Id of the transfer to
		// confirm.
		String sessId = m_TabManager.getLoginPane().getSessionId();
		String abcId = m_Plugin.getLoginSecrets().getSVMId();
		ABCClientBlock confBlock = new ABCClientBlock();
		confBlock.setOpcode("REQ_confirm_xfer");
		confBlock.setSessionId(sessId);
		confBlock.setTransId(m_TransId);

		// -- Send the signed confirmation
		ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
		if (! abcListener.sendAsyncRequest(confBlock)) {
			Log.error("Transfer confirmation failed to ABC Id " + abcId);
			// On send failure the transfer is abandoned: the escrow flag is cleared and the
			// controls restored.
			m_DoingEscrow = false;
			m_TransferButton.setEnabled(true);
			setCursor(null);
			m_TabManager.showError("cannot confirm transfer at ABC " + abcId, "failure sending transfer confirmation message");
		}

	}

	// --------------------------------------
	// Record ABC reply to a transfer confirmation
	// --------------------------------------
	public void recordXconf(ABCBlock confDat) {

		// -- Enable the button and restore cursor
		m_DoingEscrow = false;
		// Controls are restored before any check, so every reply to a confirmation, even an error
		// or a wrong opcode, frees the button.
		m_TransferButton.setEnabled(true);
		setCursor(null);

		// -- Process the message
		if (confDat == null || ! confDat.getOpcode().equalsIgnoreCase("REP_xfer_confirmed")) {
			Log.error("recordXconf(): not a transfer confirmation message");
			return;
		}
		if (confDat.isError()) {
			m_TabManager.showError("unable to confirm transfer", confDat.getErrMsg());
			return;
		}

		// -- Record the new balance and tell the user
		AHomePane ahp = (AHomePane)m_ParentHome;
		// The home pane's available amount takes the balance from the reply, which the prepDisplay
		// call below then shows.
		ahp.setAvailSBC(confDat.getNewBal());
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		// Same four-decimal pattern as prepDisplay, e.g. a new balance of 7.25 shows as 7.2500.
		df.applyPattern("####0.0000");
		m_TabManager.showInfo("Transfer " + m_TransId + " is done.  " +
				"Your account now has " + df.format(confDat.getNewBal()) + " BTC available.");

		// -- Refresh the display
		prepDisplay();

	}

}
