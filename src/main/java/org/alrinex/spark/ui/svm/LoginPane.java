package org.alrinex.spark.ui.svm;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.PluginManager;
import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.EncodingUtils;
import org.alrinex.spark.SVMBlock;
import org.alrinex.spark.SVMClientBlock;
import org.alrinex.spark.SVMListener;
import org.alrinex.spark.SVMPlugin;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.WalletClient;

/**
 * Implements the "Connect to AlriNex Market" pane. The user selects a
 * AlriNex Market (SVM) from the list offered by the OFS gateway, enters a
 * PIN, and either logs into an existing account or creates a new one. Both
 * operations are two-phase exchanges with the SVM; on success control is
 * handed to the child SVM plugin's tab manager.
 */

public final class LoginPane extends JPanel implements ActionListener {
    private final Cursor M_WaitCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
    private WalletClient m_Plugin;
    private MTabManager m_TabManager;
    private String m_SessionId;
    private String m_Challenge;
    //
    // The list of SVMs presented by the chosen OFS
    private JComboBox<String> m_SVMselector;
    //
    // The PIN secret the user enters to unlock his account
    private String m_PIN;
    private JLabel m_PINprompt;
    private JPasswordField m_PINUI;
    private boolean m_HavePIN;
    //
    // Interesting buttons with attached actions
    private AbstractAction m_LoginAction;
    private JButton m_LoginButton;
    private AbstractAction m_CreateAction;
    private JButton m_CreateButton;
    //
    // The scroll pane containing the connect panel
    private JScrollPane m_ScrollPane;
    //
    // Marketplaces and marketplace data
    private Vector<String> m_SVMIdList;
    //
    // Set while an invalid PIN edit is being undone, so that the resulting
    // document events are ignored
    private boolean m_DoingUndo;
    //
    // A JPasswordField uses a Document internally; this DocumentListener
    // validates the PIN and updates the UI's button states appropriately.
    private PINDocumentListener m_PINListener;

    /**
     * A DocumentListener to handle PIN change events.
     */
    final class PINDocumentListener implements DocumentListener {
        /**
         * Handle user change to PIN document content. If the PIN is deemed to
         * be valid, set the HavePIN flag; else undo the document change.
         *
         * @param de
         *            DocumentEvent triggering this notification
         */
        @Override
        public void insertUpdate(DocumentEvent de) {
            // Events caused by the pending undo in TextComponentMod are ignored.
            if (m_DoingUndo) {
                return;
            }
            Document doc = de.getDocument();
            String curTxt = "";
            if (parseValue()) {
                m_HavePIN = true;
            } else {
                m_HavePIN = false;
                int changeAt = de.getOffset();
                try {
                    curTxt = doc.getText(0, doc.getLength());
                    // Undo the edit by cutting out exactly the inserted range. For example, with
                    // "12" in the field and "abc" pasted at offset 1, the document holds "1abc2"
                    // and the offset 1 plus length 3 gives "12" back. The document cannot be
                    // changed from inside its own listener, so the new text is handed to
                    // queueTextMod.
                    String modTxt = curTxt.substring(0, changeAt) + curTxt.substring(changeAt + de.getLength());
                    queueTextMod(m_PINUI, modTxt);
                } catch (BadLocationException ble) {
                    Log.error("Cannot undo bad PIN edit", ble);
                }
            }
            updateConnectButtonStatus();
        }

        /**
         * Handle the user removing text from the PIN document; simply check the
         * current text contents, set have PIN flag and update button state.
         *
         * @param de
         *            DocumentEvent triggering this notification
         */
        @Override
        public void removeUpdate(DocumentEvent de) {
            // Events caused by the pending undo in TextComponentMod are ignored.
            if (m_DoingUndo) {
                return;
            }
            m_HavePIN = parseValue();
            updateConnectButtonStatus();
        }

        /**
         * Handle a change to the text formatting style of the PIN document.
         * Simply log the event because this is not expected.
         *
         * @param de
         *            DocumentEvent triggering this notification
         */
        @Override
        public void changedUpdate(DocumentEvent de) {
            Log.debug("Got unexpected changedUpdate event from JPasswordField");
        }

        /**
         * Parse the value of the user's input to the PIN number field. Do not
         * do any semantic checking against our records here, just check that
         * the numeric value and range are allowed.
         *
         * @return true if the PIN value is good
         */
        private boolean parseValue() {
            char[] pin = m_PINUI.getPassword();
            // Surrounding blanks are trimmed before checking, and m_PIN is trimmed the same way. "
            // 12 " is accepted as "12".
            String enteredPIN = new String(pin).trim();
            if (enteredPIN.isEmpty()) {
                return false;
            }
            if ((enteredPIN.indexOf('l') != -1) || (enteredPIN.indexOf('L') != -1)) {
                // PINs will be numeric ASCII
                return false;
            }
            // Integer.parseInt accepts a leading '+' or '-', so signed input must be rejected
            // here. Otherwise "+12" would count as a valid PIN.
            if (enteredPIN.startsWith("-") || enteredPIN.startsWith("+")) {
                // PINs will not be signed
                return false;
            }
            int pinValue = 0;
            try {
                pinValue = Integer.parseInt(enteredPIN);
            } catch (NumberFormatException nfe) {
                return false;
            }
            // Allowed values run from 0 to 99999. The check is on the number, not the text, so
            // "000000" passes because it parses to 0. JPasswordField(5) only sets the field width
            // and does not limit how much can be typed.
            if (pinValue > 99999) {
                // PINs will have a maximum range
                return false;
            }
            return true;
        }
    }

    /**
     * A Runnable component to do the actual text modification without re-entry
     * into the active event listener
     *
     */
    class TextComponentMod implements Runnable {
        JTextComponent m_ModComponent;
        String m_NewContents;

        /**
         * Construct the text component modification object
         *
         * @param txtComp
         *            the component to modify
         * @param newText
         *            the new text contents to assign to that component
         *
         */
        public TextComponentMod(JTextComponent txtComp, String newText) {
            m_ModComponent = txtComp;
            // The new text is copied when the task is created, so it is the snapshot taken in
            // insertUpdate that gets applied.
            m_NewContents = new String(newText);
        }

        /**
         * Wait a short time for any pending activities to complete, then, on
         * the event thread, set the new contents of the text component, clear
         * the doingUndo flag and update the state of the associated buttons.
         */
        @Override
        public void run() {
            // The first call runs on the worker thread from queueTextMod. It waits briefly, then
            // posts itself to the event thread, and the second call does the change. Any
            // keystrokes in between are ignored by the listener, and setText then overwrites them.
            if (!SwingUtilities.isEventDispatchThread()) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ie) {
                }
                SwingUtilities.invokeLater(this);
                return;
            }
            // setText fires remove and insert events. m_DoingUndo is still true here, so the
            // listener ignores them. Clearing the flag only after setText keeps those events from
            // being checked again and undone a second time.
            m_ModComponent.setText(m_NewContents);
            m_DoingUndo = false;
            m_ModComponent.setCaretPosition(m_NewContents.length());
            // The listener skipped the events from setText, so the PIN state has to be worked out
            // again here from the restored text.
            m_HavePIN = m_PINListener.parseValue();
            updateConnectButtonStatus();
        }
    }

    /**
     * Create a new SVM connection UI handler.
     *
     * @param client
     *            WalletClient plugin manager
     * @param mgr
     *            MTabManager for the main plugin
     */
    public LoginPane(WalletClient client, MTabManager mgr) {
        m_Plugin = client;
        m_TabManager = mgr;
        m_SVMIdList = new Vector<String>();
        m_SVMselector = new JComboBox<String>();
        m_Challenge = "";
        m_SessionId = "";
        m_PIN = "";
        setLayout(new GridLayout());
        setBorder(null);
        //
        // Supply the buttons' actions and interactors
        m_LoginAction = new AbstractAction("Login") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_SVMselector.getItemCount() == 0) {
                    m_TabManager.showError("cannot login to SVM", "no available SVM found", "try a different OFS gateway");
                    return;
                }
                VsSecrets secrets = m_Plugin.getLoginSecrets();
                String vsNum = secrets.getVSnumber();
                int atIdx = vsNum.indexOf('@');
                String domain = vsNum.substring(atIdx);
                String selSVM = (String) m_SVMselector.getSelectedItem();
                if (!selSVM.contains(domain)) {
                    atIdx = selSVM.indexOf('@');
                    String svmDom = selSVM.substring(atIdx);
                    m_TabManager.showError("cannot connect to SVM", "this SVM serves another network", "log into a wallet " + svmDom);
                    return;
                }
                if (!m_HavePIN) {
                    m_TabManager.showError("cannot login to SVM " + selSVM, "no PIN entered", "please enter your PIN first");
                    return;
                }
                //
                // We can actually try to login with these credentials
                m_SVMselector.setEnabled(false);
                setCursor(M_WaitCursor);
                sendLogin1(selSVM);
                // sendLogin1 only formats and sends phase 1, so the selector is re-enabled as soon
                // as it returns. The reply arrives later through recordLogin1.
                m_SVMselector.setEnabled(true);
                setCursor(null);
            }
        };
        m_LoginButton = new JButton(m_LoginAction);
        m_LoginButton.setFont(MTabManager.M_ButtonFont);
        m_LoginButton.setDefaultCapable(true);
        m_CreateAction = new AbstractAction("Create") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                if (m_SVMselector.getItemCount() == 0) {
                    m_TabManager.showError("cannot create account at SVM", "no available SVM found", "try a different OFS gateway");
                    return;
                }
                VsSecrets secrets = m_Plugin.getLoginSecrets();
                String vsNum = secrets.getVSnumber();
                int atIdx = vsNum.indexOf('@');
                String domain = vsNum.substring(atIdx);
                String selSVM = (String) m_SVMselector.getSelectedItem();
                if (!selSVM.contains(domain)) {
                    atIdx = selSVM.indexOf('@');
                    String svmDom = selSVM.substring(atIdx);
                    m_TabManager.showError("cannot connect to SVM", "this SVM serves another network", "log into a wallet " + svmDom);
                    return;
                }
                if (!m_HavePIN) {
                    m_TabManager.showError("cannot create account at SVM " + selSVM, "no PIN entered", "please enter your PIN first");
                    return;
                }
                //
                // We can actually try to create an account with these
                // credentials
                m_SVMselector.setEnabled(false);
                setCursor(M_WaitCursor);
                sendCreate1(selSVM);
                m_SVMselector.setEnabled(true);
                setCursor(null);
            }
        };
        m_CreateButton = new JButton(m_CreateAction);
        m_CreateButton.setFont(MTabManager.M_ButtonFont);
        //
        // Some UI label content
        m_PINprompt = new JLabel("Enter or select your PIN:");
        m_PINprompt.setFont(new Font("SansSerif", Font.BOLD, 13));
        //
        // Supply a DocumentListener to handle events which alter the
        // presence or absence of the user's selected PIN number
        m_PINListener = new PINDocumentListener();
        //
        // Users will not see the PIN number as it is entered, so use a
        // small password-edit field that left-aligns the text.
        m_PINUI = new JPasswordField(5);
        m_PINUI.setDropTarget(null);
        m_PINUI.setHorizontalAlignment(JTextField.LEFT);
        m_PINUI.setToolTipText("Your PIN is 1 to 5 digits");
        m_PINUI.setMaximumSize(new Dimension(50, 30));
        m_PINUI.getDocument().addDocumentListener(m_PINListener);
        // Pressing Enter in the PIN field calls actionPerformed()
        m_PINUI.addActionListener(this);
        m_PINprompt.setLabelFor(m_PINUI);
    }

    /**
     * Build the connect panel contents for display.
     */
    public void prepDisplay() {
        //
        // Don't leave any stale UI bits from before.
        removeAll();
        // This refreshes the button states and m_PIN before the panel is rebuilt.
        updateConnectButtonStatus();
        //
        // Set up the connect panel
        JPanel connPane = new JPanel();
        connPane.setBorder(null);
        GridBagLayout gbl = new GridBagLayout();
        connPane.setLayout(gbl);
        GridBagConstraints gbc = new GridBagConstraints();
        // REMAINDER is kept for every add, so each component gets its own row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = 11;
        gbc.anchor = GridBagConstraints.CENTER;
        connPane.add(Box.createVerticalGlue(), gbc);
        StringBuilder adTxt = new StringBuilder(256);
        adTxt.append("\nSelect a market from the drop-down list.\n\n");
        adTxt.append("To log into it, supply your PIN and click Login.\n\n");
        adTxt.append("If you do not yet have an account at the market,\nenter ");
        adTxt.append("a PIN and click Create.\n");
        JTextArea adBlurb = new JTextArea(adTxt.toString(), 6, 40);
        adBlurb.setDropTarget(null);
        adBlurb.setEditable(false);
        connPane.add(adBlurb, gbc);
        connPane.add(Box.createVerticalStrut(20), gbc);
        connPane.add(m_SVMselector, gbc);
        connPane.add(Box.createVerticalStrut(20), gbc);
        connPane.add(m_PINprompt, gbc);
        connPane.add(Box.createVerticalStrut(10), gbc);
        connPane.add(m_PINUI, gbc);
        connPane.add(Box.createVerticalStrut(20), gbc);
        JPanel buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setBorder(null);
        buttonPane.add(Box.createHorizontalStrut(15));
        buttonPane.add(m_LoginButton);
        buttonPane.add(Box.createHorizontalStrut(90));
        buttonPane.add(m_CreateButton);
        connPane.add(buttonPane, gbc);
        connPane.add(Box.createVerticalGlue(), gbc);
        connPane.setPreferredSize(new Dimension(480, 270));
        //
        // Fancy title border FTW
        setBorder(BorderFactory.createTitledBorder("Connect to AlriNex Market"));
        //
        // Wrap the connect panel in a scroll pane
        m_ScrollPane = new JScrollPane(connPane);
        m_ScrollPane.setBorder(null);
        add(m_ScrollPane);
        //
        JRootPane jrp = getRootPane();
        // There is no root pane until this panel is inside a window. The default button is set
        // only when there is one.
        if (jrp != null) {
            jrp.setDefaultButton(m_LoginButton);
        }
        m_SVMselector.requestFocusInWindow();
        revalidate();
    }

    /**
     * Record the SVM addresses which are available on this linked OFS server.
     *
     * @param svmList
     *            a list of accessible SVMs
     */
    public void recordSVMList(List<String> svmList) {
        // The identity check matters because callers may pass this pane's own list back in.
        // recordCreate2 and recordLogin2 pass m_SVMIdList to a pane that may be this one. Clearing
        // the list and then adding it to itself would leave it empty.
        if ((svmList != null) && (svmList != m_SVMIdList)) {
            m_SVMIdList.clear();
            m_SVMIdList.addAll(svmList);
            // This builds a new combo box, not a refill of the existing one. prepDisplay must run
            // after this call for the new selector to appear in the panel.
            m_SVMselector = new JComboBox<String>(m_SVMIdList);
            m_SVMselector.setFocusable(false);
            m_SVMselector.setToolTipText("<html>Select the AlriNex Market<br/>" + "to which you wish to connect</html>");
        }
        //
        // Move to the login tab
        m_TabManager.queueTransition(Integer.valueOf(MTabManager.M_LOGIN));
        Runnable goLogin = new Runnable() {
            public void run() {
                m_TabManager.makeTransition();
            }
        };
        // The tab transition runs on a new thread, not on the caller's thread.
        new Thread(goLogin).start();
    }

    /**
     * Return the list of SVM Ids visible on this OFS
     *
     * @return OFS's hosted SVM list
     */
    public List<String> getSVMList() {
        return m_SVMIdList;
    }

    /**
     * Set the enabled or disabled state of the Login and Create buttons. These
     * are active only when the wallet is logged in and a valid PIN is entered.
     */
    private void updateConnectButtonStatus() {
        // Both buttons stay disabled until the wallet is logged in, whatever the PIN field holds.
        // Logging out of the wallet also clears m_PIN.
        if (m_Plugin.getVscState().isLoggedIn()) {
            if (m_HavePIN) {
                // m_PIN is the only copy of the PIN that the send methods use, and it is filled
                // only here. It holds the trimmed text, not the parsed number, so "007" and "7"
                // give different account hashes.
                m_PIN = new String(m_PINUI.getPassword()).trim();
                m_LoginButton.setEnabled(true);
                m_LoginButton.setToolTipText("Click here to login to the selected market");
                m_CreateButton.setEnabled(true);
                m_CreateButton.setToolTipText("Click here to create an account at the selected market");
            } else {
                m_LoginButton.setEnabled(false);
                m_LoginButton.setToolTipText("Please enter your PIN");
                m_CreateButton.setEnabled(false);
                m_CreateButton.setToolTipText("Please enter your PIN");
            }
        } else {
            m_PIN = "";
            m_LoginButton.setEnabled(false);
            m_LoginButton.setToolTipText("You must log into your wallet first");
            m_CreateButton.setEnabled(false);
            m_CreateButton.setToolTipText("You must log into your wallet first");
        }
    }

    /**
     * Modify the indicated text component to use the updated string, on a
     * separate thread. Does nothing if an undo is already in progress.
     *
     * @param txtComp
     *            a valid text component
     * @param newText
     *            the text string the component is to use
     */
    private void queueTextMod(JTextComponent txtComp, String newText) {
        if ((txtComp == null) || (newText == null)) {
            return;
        }
        if (m_DoingUndo) {
            return;
        }
        TextComponentMod modifier = new TextComponentMod(txtComp, newText);
        // Set the flag before the thread starts, so that insert and remove events arriving before
        // the change is applied are ignored. Only one queued change can be pending at a time.
        // TextComponentMod.run clears the flag.
        m_DoingUndo = true;
        new Thread(modifier).start();
    }

    /**
     * Receive action events from watchable form components
     */
    @Override
    public void actionPerformed(ActionEvent ae) {
        Object src = ae.getSource();
        if (src instanceof JComboBox<?>) {
            updateConnectButtonStatus();
        } else if (src instanceof JTextField) {
            JTextField input = (JTextField) src;
            // Enter in the PIN field moves focus on to the next component instead of submitting.
            input.transferFocus();
        }
    }

    // =============================================================
    // ============ METHODS RELATED TO A NEW ACCOUNT ================
    // =============================================================

    /**
     * Process the SVM's reply to a create account phase 1 request, and proceed
     * to phase 2; any error notification results in a UI popover.
     *
     * @param cre1
     *            the create account ph1 block to process
     *
     */
    public void recordCreate1(SVMBlock cre1) {
        if ((cre1 == null) || !cre1.getOpcode().equalsIgnoreCase("REP_create_acct1")) {
            Log.error("recordCreate1(): not a create account ph1 reply message");
            return;
        }
        String creErr = "cannot create account at SVM";
        if (cre1.isError()) {
            int eCode = cre1.getErrCode();
            String remedy = "try again later";
            // Error 409 from phase 1 of account creation means an account already exists.
            if (eCode == 409) {
                // Account already exists
                remedy = "use Login with your PIN";
            }
            m_TabManager.showError(creErr, cre1.getErrMsg(), remedy);
            return;
        }
        //
        // Save the encrypted challenge for phase 2
        m_Challenge = cre1.getChallenge();
        if (m_Challenge.isEmpty()) {
            Log.error("Missing challenge from SVM on create step 1");
            m_TabManager.showError(creErr, "SVM did not provide encrypted challenge");
            return;
        }
        //
        // Locate the child plugin SVMPlugin named by the SVM and record it
        // before moving to the next phase
        PluginManager plugMgr = PluginManager.getInstance();
        plugMgr.getPluginClassLoader();
        // String.replace changes every occurrence. For example, "a.client.b.client" becomes
        // "a.spark.b.spark".
        String plugClass = cre1.getPluginClass().replace("client", "spark");
        Class pClass = null;
        try {
            pClass = getClass().getClassLoader().loadClass(plugClass);
        } catch (ClassNotFoundException cnfe) {
            Log.error("Could not load child plugin class, " + plugClass, cnfe);
            m_TabManager.showError(creErr, "plugin class " + plugClass + " not found", "obtain a this plugin from the repository");
            return;
        }
        Plugin childPlugin = plugMgr.getPlugin(pClass);
        if (childPlugin == null) {
            Log.error("Could not find child plugin, " + plugClass);
            m_TabManager.showError(creErr, "plugin class " + plugClass + " not found", "obtain this plugin from the repository");
            return;
        }
        SVMPlugin svmPlug = null;
        // If the plugin is not an SVMPlugin, the error is only logged. Phase 2 is still sent, and
        // whatever SVM plugin was recorded before stays in place.
        if (childPlugin instanceof SVMPlugin) {
            svmPlug = (SVMPlugin) childPlugin;
        }
        if (svmPlug != null) {
            m_Plugin.setSVMPlugin(svmPlug);
        } else {
            Log.error("child plugin " + plugClass + " is not a SVMPlugin");
        }
        // Phase 2 goes to whichever SVM is selected when this reply is handled.
        sendCreate2((String) m_SVMselector.getSelectedItem());
    }

    /**
     * Process the SVM's reply to a create account phase 2 request. On success
     * record the session Id and hand control to the SVM plugin's tab manager;
     * any error notification results in a UI popover.
     *
     * @param cre2
     *            the create account ph2 block to process
     *
     */
    public void recordCreate2(SVMBlock cre2) {
        if ((cre2 == null) || !cre2.getOpcode().equalsIgnoreCase("REP_acct_created")) {
            Log.error("recordCreate2(): not a create account ph2 reply message");
            return;
        }
        String creErr = "cannot create account at SVM";
        if (cre2.isError()) {
            String remedy = "try again later";
            int eCode = cre2.getErrCode();
            // Error 406 from phase 2 is shown as a PIN problem.
            if (eCode == 406) {
                remedy = "check your PIN number";
            }
            m_TabManager.showError(creErr, cre2.getErrMsg(), remedy);
            return;
        }
        // A null session Id leaves the previous m_SessionId unchanged, so the empty check below
        // applies only to the value actually held.
        setSessionId(cre2.getSessionId());
        if (m_SessionId.isEmpty()) {
            Log.error("Missing sessionId on acct create phase 2 reply");
            m_TabManager.showError(creErr, "SVM did not provide a session Id");
            return;
        }
        //
        // Switch to the SVM plugin's tab manager and listener, and move to
        // its home tab.
        SVMPlugin plug = m_Plugin.getSVMPlugin();
        MTabManager mtm = plug.getTabManager();
        m_Plugin.setSVMTabManager(mtm);
        m_Plugin.setSVMListener(plug.getSVMListener());
        LoginPane lp = mtm.getLoginPane();
        lp.recordSVMList(m_SVMIdList);
        lp.setSessionId(m_SessionId);
        mtm.queueTransition(Integer.valueOf(MTabManager.M_HOME_INIT));
        Runnable goHome = new Runnable() {
            public void run() {
                mtm.makeTransition();
            }
        };
        SwingUtilities.invokeLater(goHome);
        //
        // Clear the credentials held by this pane
        m_Challenge = "";
        m_PIN = "";
        // The new tab manager's login pane may be this pane. In that case it has just been given
        // the session Id, which must be kept for a later logout.
        if (lp != this) {
            m_SessionId = "";
        }
        // This fires removeUpdate, which sets m_HavePIN to false and disables the buttons. The
        // assignment below sets the flag whatever the listener did.
        m_PINUI.setText("");
        m_HavePIN = false;
    }

    // =============================================================
    // ================= METHODS RELATED TO A LOGIN ================
    // =============================================================
    /**
     * Process the SVM's reply to a login phase 1 request, and proceed to phase
     * 2; any error notification results in a UI popover.
     *
     * @param log1
     *            the login ph1 block to process
     *
     */
    public void recordLogin1(SVMBlock log1) {
        if ((log1 == null) || !log1.getOpcode().equalsIgnoreCase("REP_login_phase1")) {
            Log.error("recordLogin1(): not a login phase1 reply message");
            return;
        }
        String logErr = "cannot log in to account at SVM";
        if (log1.isError()) {
            String remedy = "try again later";
            int eCode = log1.getErrCode();
            // Error 404 from login phase 1 is shown as a possibly wrong PIN or no account, so
            // Create is suggested.
            if (eCode == 404) {
                remedy = "check your PIN and try again, or use Create";
            }
            m_TabManager.showError(logErr, log1.getErrMsg(), remedy);
            return;
        }
        //
        // Save the encrypted challenge for phase 2
        m_Challenge = log1.getChallenge();
        if (m_Challenge.isEmpty()) {
            Log.error("Missing challenge from SVM on login step 1");
            m_TabManager.showError(logErr, "SVM did not provide encrypted challenge");
            return;
        }
        //
        // Locate the child plugin SVMPlugin named by the SVM and record it
        // before moving to the next phase
        PluginManager plugMgr = PluginManager.getInstance();
        plugMgr.getPluginClassLoader();
        String plugClass = log1.getPluginClass().replace("client", "spark");
        Class pClass = null;
        try {
            pClass = getClass().getClassLoader().loadClass(plugClass);
        } catch (ClassNotFoundException cnfe) {
            Log.error("Could not load child plugin class, " + plugClass, cnfe);
            m_TabManager.showError(logErr, "plugin class " + plugClass + " not found", "obtain this plugin from the repository");
            return;
        }
        Plugin childPlugin = plugMgr.getPlugin(pClass);
        if (childPlugin == null) {
            Log.error("Could not find child plugin, " + plugClass);
            m_TabManager.showError(logErr, "plugin class " + plugClass + " not found", "obtain this plugin from the repository");
            return;
        }
        SVMPlugin svmPlug = null;
        if (childPlugin instanceof SVMPlugin) {
            svmPlug = (SVMPlugin) childPlugin;
        }
        if (svmPlug != null) {
            m_Plugin.setSVMPlugin(svmPlug);
        } else {
            Log.error("child plugin " + plugClass + " is not a SVMPlugin");
        }
        // Phase 2 goes to whichever SVM is selected when this reply is handled.
        sendLogin2((String) m_SVMselector.getSelectedItem());
    }

    /**
     * Process the SVM's reply to a login phase 2 request. On success record the
     * session Id and hand control to the SVM plugin's tab manager; any error
     * notification results in a UI popover.
     *
     * @param log2
     *            the login ph2 block to process
     *
     */
    public void recordLogin2(SVMBlock log2) {
        if ((log2 == null) || !log2.getOpcode().equalsIgnoreCase("REP_logged_in")) {
            Log.error("recordLogin2(): not a login phase2 reply message");
            return;
        }
        String logErr = "cannot log in to SVM";
        if (log2.isError()) {
            int eCode = log2.getErrCode();
            String remedy = "try again later";
            if (eCode == 406) {
                remedy = "check your PIN and try again";
            }
            m_TabManager.showError(logErr, log2.getErrMsg(), remedy);
            return;
        }
        setSessionId(log2.getSessionId());
        if (m_SessionId.isEmpty()) {
            Log.error("Missing sessionId on login phase 2 reply");
            m_TabManager.showError(logErr, "SVM did not provide a session Id");
            return;
        }
        //
        // Switch to the SVM plugin's tab manager and listener, and move to
        // its home tab.
        SVMPlugin plug = m_Plugin.getSVMPlugin();
        MTabManager mtm = plug.getTabManager();
        m_Plugin.setSVMTabManager(mtm);
        m_Plugin.setSVMListener(plug.getSVMListener());
        LoginPane lp = mtm.getLoginPane();
        lp.recordSVMList(m_SVMIdList);
        lp.setSessionId(m_SessionId);
        mtm.queueTransition(Integer.valueOf(MTabManager.M_HOME_INIT));
        Runnable goHome = new Runnable() {
            public void run() {
                mtm.makeTransition();
            }
        };
        SwingUtilities.invokeLater(goHome);
        //
        // Clear the credentials held by this pane
        m_Challenge = "";
        m_PIN = "";
        // The new tab manager's login pane may be this pane. In that case it has just been given
        // the session Id, which must be kept for a later logout.
        if (lp != this) {
            m_SessionId = "";
        }
        m_PINUI.setText("");
        m_HavePIN = false;
    }

    /**
     * Complete the logout action. Replace the current SVM plugin, listener and
     * tab manager with new ones.
     *
     * @param logout
     *            the logout block to process
     *
     */
    public void recordLogout(SVMBlock logout) {
        if ((logout == null) || !logout.getOpcode().equalsIgnoreCase("REP_logged_out")) {
            Log.error("recordLogout(): not a logout reply message");
            return;
        }
        // Even if logout fails, the user is returned to the login tab and the current plugin
        // objects are kept.
        if (logout.isError()) {
            m_TabManager.showError("error logging out from SVM", logout.getErrMsg());
            //
            // Return to the login tab anyway
            m_TabManager.queueTransition(Integer.valueOf(MTabManager.M_LOGIN));
            m_TabManager.makeTransition();
            return;
        }
        //
        // Replace the current plugin and listener with new ones, and
        // transfer control to the SVM login page.
        //
        m_Plugin.setSVMPlugin(new SVMPlugin(m_Plugin));
        m_Plugin.setSVMListener(new SVMListener(m_Plugin));
        MTabManager mtm = new MTabManager(m_Plugin);
        LoginPane lp = mtm.getLoginPane();
        lp.recordSVMList(m_SVMIdList);
        mtm.queueTransition(Integer.valueOf(MTabManager.M_LOGIN));
        // Installing the new tab manager and clearing the SVM details happen later on the event
        // thread. The fields cleared below are therefore reset before this runnable runs.
        Runnable doLogout = new Runnable() {
            public void run() {
                m_Plugin.setSVMTabManager(mtm);
                mtm.makeTransition();
                //
                // Release the current SVM connection details
                VsSecrets secrets = m_Plugin.getLoginSecrets();
                secrets.setSVMId("");
                // With no cached key, the next request to any SVM fetches the pubkey again. Every
                // send method checks for a null key.
                secrets.setSVMKey(null);
            }
        };
        SwingUtilities.invokeLater(doLogout);
        m_PIN = "";
        m_SessionId = "";
        m_PINUI.setText("");
        m_HavePIN = false;
    }

    // =============================================================
    // ================= REQUEST MESSAGE UTILITIES =================
    // =============================================================
    /**
     * Format a create account ph 1 request to the selected SVM, and send it
     * through the SVM listener. The SVM's pubkey is obtained first if not
     * already known.
     *
     * @param svmId
     *            the server with which to communicate
     */
    private void sendCreate1(String svmId) {
        if ((svmId == null) || svmId.isEmpty()) {
            Log.error("missing SVM Id");
            return;
        }
        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected()) {
            Log.error("Cannot create account @SVM without OFS gateway connection");
            m_TabManager.showError("cannot create account at SVM", "no OFS gateway connection", "connect to OFS first");
            return;
        }
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        // The SVM pubkey is fetched only when the SVM Id differs from the cached one or no key is
        // cached. The Id and key are always stored together.
        if (!svmId.equals(secrets.getSVMId()) || (secrets.getSVMKey() == null)) {
            PublicKey svmKey = m_Plugin.getPKSListener().obtainVPpubkey(svmId);
            if (svmKey == null) {
                Log.error("Could not obtain pubkey for SVM Id " + svmId);
                m_TabManager.showError("cannot connect to SVM " + svmId, "SVM pubkey not found on key server");
                return;
            }
            secrets.setSVMId(svmId);
            secrets.setSVMKey(svmKey);
        }
        //
        // Phase 1 sends the wallet Id and PIN
        SVMClientBlock createBlock = new SVMClientBlock();
        createBlock.setOpcode("REQ_create_acct1");
        createBlock.setWalletId(secrets.getVSnumber());
        // Phase 1 of account creation sends the PIN itself. The login phases send only the account
        // hash.
        createBlock.setPIN(m_PIN);
        SVMListener svmListener = m_Plugin.getSVMListener();
        if (!svmListener.sendRequest(createBlock)) {
            Log.error("Account create1 request failed to SVM Id " + svmId);
            m_TabManager.showError("cannot create account at SVM " + svmId, "create account failed at phase 1");
        }
    }

    /**
     * Format a create account ph 2 request to the selected SVM, and send it
     * through the SVM listener. The request carries the account hash, the
     * user's JID and the phase 1 challenge decrypted with the user's private
     * key.
     *
     * @param svmId
     *            the server with which to communicate
     */
    private void sendCreate2(String svmId) {
        if ((svmId == null) || svmId.isEmpty()) {
            Log.error("missing SVM Id");
            return;
        }
        String creErr = "cannot create account at SVM";
        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected()) {
            Log.error("Cannot create account @SVM without OFS gateway connection");
            m_TabManager.showError(creErr, "no OFS gateway connection", "connect to OFS first");
            return;
        }
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        if (!svmId.equals(secrets.getSVMId()) || (secrets.getSVMKey() == null)) {
            PublicKey svmKey = m_Plugin.getPKSListener().obtainVPpubkey(svmId);
            if (svmKey == null) {
                Log.error("Could not obtain pubkey for SVM Id " + svmId);
                m_TabManager.showError("cannot connect to SVM " + svmId, "SVM pubkey not found on key server");
                return;
            }
            secrets.setSVMId(svmId);
            secrets.setSVMKey(svmKey);
        }
        SVMClientBlock createBlock = new SVMClientBlock();
        createBlock.setOpcode("REQ_create_acct2");
        //
        // The account hash is the SHA-512 of the wallet number and PIN
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            m_TabManager.showError(creErr, "can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        // The account hash is SHA-512 over the VS number bytes followed by the PIN bytes, with no
        // separator, in the platform default charset. sendCreate2, sendLogin1 and sendLogin2 must
        // keep this same order, or the hashes will not match. The 64-byte digest becomes 88 Base64
        // characters.
        md.update(secrets.getVSnumber().getBytes());
        md.update(m_PIN.getBytes());
        byte[] acctHash = md.digest();
        createBlock.setAcctHash(StringUtils.encodeBase64(acctHash, false));
        createBlock.setJID(conn.getUser());
        // m_Challenge is the value saved from the phase 1 reply. It is decrypted with the wallet's
        // private key, and the result is sent back as proof of that key.
        String decChallenge = EncodingUtils.getStrFromBase64PubkeyEnc(m_Challenge, secrets.getPrivKey());
        if (decChallenge == null) {
            Log.error("Unable to decrypt acct create challenge with privkey");
            m_TabManager.showError(creErr, "failed decrypting challenge from server");
            return;
        }
        createBlock.setChallengeReply(decChallenge);
        SVMListener svmListener = m_Plugin.getSVMListener();
        if (!svmListener.sendRequest(createBlock)) {
            Log.error("Account create1 request failed to SVM Id " + svmId);
            m_TabManager.showError("cannot create account at SVM " + svmId, "create account failed at phase 2");
        }
    }

    /**
     * Format a login ph 1 request to the selected SVM, and send it through the
     * SVM listener. The request carries the account hash of the wallet number
     * and PIN.
     *
     * @param svmId
     *            the server with which to communicate
     */
    private void sendLogin1(String svmId) {
        if ((svmId == null) || svmId.isEmpty()) {
            Log.error("missing SVM Id");
            return;
        }

        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected()) {
            Log.error("Cannot log into acct @SVM without OFS gateway connection");
            m_TabManager.showError("cannot log in to account at SVM", "no OFS gateway connection", "connect to OFS first");
            return;
        }
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        if (!svmId.equals(secrets.getSVMId()) || (secrets.getSVMKey() == null)) {
            PublicKey svmKey = m_Plugin.getPKSListener().obtainVPpubkey(svmId);
            if (svmKey == null) {
                Log.error("Could not obtain pubkey for SVM Id " + svmId);
                m_TabManager.showError("cannot connect to SVM " + svmId, "SVM pubkey not found on key server");
                return;
            }
            secrets.setSVMId(svmId);
            secrets.setSVMKey(svmKey);
        }
        SVMClientBlock loginBlock = new SVMClientBlock();
        loginBlock.setOpcode("REQ_login_phase1");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            m_TabManager.showError("cannot log in to SVM", "can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        md.update(secrets.getVSnumber().getBytes());
        md.update(m_PIN.getBytes());
        byte[] acctHash = md.digest();
        loginBlock.setAcctHash(StringUtils.encodeBase64(acctHash, false));
        SVMListener svmListener = m_Plugin.getSVMListener();
        if (!svmListener.sendRequest(loginBlock)) {
            Log.error("Account login1 request failed to SVM Id " + svmId);
            m_TabManager.showError("cannot log in to account at SVM " + svmId, "login failed at phase 1");
        }
    }

    /**
     * Format a login ph 2 request to the selected SVM, and send it through the
     * SVM listener. The request carries the account hash, the user's JID and
     * the phase 1 challenge decrypted with the user's private key.
     *
     * @param svmId
     *            the server with which to communicate
     */
    private void sendLogin2(String svmId) {
        if ((svmId == null) || svmId.isEmpty()) {
            Log.error("missing SVM Id");
            return;
        }

        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected()) {
            Log.error("Cannot log into acct @SVM without OFS gateway connection");
            m_TabManager.showError("cannot log in to account at SVM", "no OFS gateway connection", "connect to OFS first");
            return;
        }
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        if (!svmId.equals(secrets.getSVMId()) || (secrets.getSVMKey() == null)) {
            PublicKey svmKey = m_Plugin.getPKSListener().obtainVPpubkey(svmId);
            if (svmKey == null) {
                Log.error("Could not obtain pubkey for SVM Id " + svmId);
                m_TabManager.showError("cannot connect to SVM " + svmId, "SVM pubkey not found on key server");
                return;
            }
            secrets.setSVMId(svmId);
            secrets.setSVMKey(svmKey);
        }
        SVMClientBlock loginBlock = new SVMClientBlock();
        loginBlock.setOpcode("REQ_login_phase2");
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException nsae) {
            Log.error("Cannot find SHA-512 hash algorithm", nsae);
            m_TabManager.showError("cannot login at SVM", "can't construct SHA512 hash", nsae.getMessage());
            return;
        }
        md.update(secrets.getVSnumber().getBytes());
        md.update(m_PIN.getBytes());
        byte[] acctHash = md.digest();
        loginBlock.setAcctHash(StringUtils.encodeBase64(acctHash, false));
        loginBlock.setJID(conn.getUser());
        // m_Challenge is the value saved from the phase 1 reply. It is decrypted with the wallet's
        // private key, and the result is sent back as proof of that key.
        String decChallenge = EncodingUtils.getStrFromBase64PubkeyEnc(m_Challenge, secrets.getPrivKey());
        if (decChallenge == null) {
            Log.error("Unable to decrypt acct create challenge with privkey");
            m_TabManager.showError("cannot log into account at SVM", "failed decrypting challenge from server");
            return;
        }
        loginBlock.setChallengeReply(decChallenge);
        SVMListener svmListener = m_Plugin.getSVMListener();
        if (!svmListener.sendRequest(loginBlock)) {
            Log.error("Account login2 request failed to SVM Id " + svmId);
            m_TabManager.showError("cannot log into account at SVM " + svmId, "login failed at phase 2");
        }
    }

    /**
     * Format a logout request to the SVM, and send it through the SVM
     * listener. If no SVM Id is given, simply return to the login tab.
     *
     * @param svmId
     *            the server with which to communicate
     */
    public void sendLogout(String svmId) {
        // With no SVM Id there is no session to end, so only the tab change is made and no request
        // is sent.
        if ((svmId == null) || svmId.isEmpty()) {
            m_TabManager.queueTransition(Integer.valueOf(MTabManager.M_LOGIN));
            m_TabManager.makeTransition();
            return;
        }

        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected()) {
            Log.error("Cannot log out of SVM without OFS gateway connection");
            m_TabManager.showError("cannot log out of SVM", "no OFS gateway connection", "connect to OFS first");
            return;
        }
        VsSecrets secrets = m_Plugin.getLoginSecrets();
        if (!svmId.equals(secrets.getSVMId()) || (secrets.getSVMKey() == null)) {
            PublicKey svmKey = m_Plugin.getPKSListener().obtainVPpubkey(svmId);
            if (svmKey == null) {
                Log.error("Could not obtain pubkey for SVM Id " + svmId);
                m_TabManager.showError("cannot log out from SVM " + svmId, "SVM pubkey not found on key server");
                return;
            }
            secrets.setSVMId(svmId);
            secrets.setSVMKey(svmKey);
        }
        //
        // Request that our assigned SVM server logout this user.
        SVMClientBlock logoutBlock = new SVMClientBlock();
        logoutBlock.setOpcode("REQ_logout");
        // This sends the session Id saved by a successful phase 2 reply, or an empty string if
        // there is none.
        logoutBlock.setSessionId(m_SessionId);
        SVMListener svmListener = m_Plugin.getSVMListener();
        if (!svmListener.sendRequest(logoutBlock)) {
            Log.error("Account logout request failed to SVM Id " + svmId);
            m_TabManager.showError("cannot log out of account at SVM " + svmId, "failure sending logout message");
        }
    }

    //
    // Getters and setters go here
    public String getSessionId() {
        return m_SessionId;
    }

    public void setSessionId(String sessId) {
        if (sessId != null) {
            // Null is ignored, so the previous session Id is kept. An empty string does clear it.
            m_SessionId = new String(sessId);
        }
    }
}
