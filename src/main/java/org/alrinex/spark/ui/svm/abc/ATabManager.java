package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.VscState;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MHomePane;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svm.WorkPane;

/**
 * Implements the main user interface assembly for ABCs.  We'll hook
 * the login pane up to ABC specific panes for handling the user
 * interface for the main ABC services.
 */
public class ATabManager extends MTabManager
{
    /**
     * Values run 6 through 10, following the base class states; none may equal another state label
     * used in doState, or the switch will not compile.
     */
    public static final int M_GO_TRANSFERS = 6;
    public static final int M_GO_CONFIG = M_GO_TRANSFERS + 1;
    public static final int M_GO_PLAY = M_GO_CONFIG + 1;
    public static final int M_GO_MARKET = M_GO_PLAY + 1;
    public static final int M_GO_STATS = M_GO_MARKET + 1;

    /// Components specific to ABC operations
    private AHomePane m_HomePane = new AHomePane(m_Plugin, this);
    /**
     * These panes are null until M_HOME_INIT builds them and again after deallocatePanes, so any
     * state that uses them must come after home init.
     */
    private HoldingsPane m_HoldingsPane;
    private TransfersPane m_TransfersPane;
    private ConfigPane m_ConfigPane;
    private PlayPane m_PlayPane;
    private MarketPane m_MarketPane;
    private StatsPane m_StatsPane;

    public ATabManager(WalletClient plugin)
    {
        super(plugin);
    }

    /**
     * Process a UI state transition by clearing the current screen and
     * bringing up the panel appropriate for the state.
     */
    @Override
    public void doState(int state)
    {
        // Each case either swaps the top-level pane (login, home init) or swaps the work pane
        // inside the home pane; the state is recorded after the switch.
        switch (state) {
          case M_LOGIN:
            removeAll();
            add(m_LoginPane);
            m_LoginPane.prepDisplay();
            break;
    
          case M_HOME_INIT:
            // Home init rebuilds every work pane, replacing any instances from an earlier login,
            // so references to old panes go stale.
            removeAll();
            m_HomePane.updateTitleText();
            add(m_HomePane);
    
            // Build the panes.
            m_HoldingsPane = new HoldingsPane(m_Plugin, m_HomePane, this);
            m_TransfersPane = new TransfersPane(m_Plugin, m_HomePane, this);
            // The transfers pane also serves as the escrow handler, so it must exist before escrow
            // events arrive.
            m_EscrowHandler = m_TransfersPane;
            m_ConfigPane = new ConfigPane(m_Plugin, m_HomePane, this);
            m_PlayPane = new PlayPane(m_Plugin, m_HomePane, this);
            m_MarketPane = new MarketPane(m_Plugin, m_HomePane, this);
            m_StatsPane = new StatsPane(m_Plugin, m_HomePane, this);
    
            // Query the account data.  We'll finish the display
            // initialization (state -> main) in an event runnable
            // if we're successful.
            queryAcctData(true);
            break;
    
          // The main menu is the holdings pane shown inside the home pane.
          case M_GO_MAIN_MENU:
            m_HomePane.setWorkPane(m_HoldingsPane);
            break;
    
          case M_TUTORIALS:
            URI tutURI = null;
            boolean needManual = false;

            try {
                // If the URI cannot be built, needManual is set and the popup is used instead of a
                // browser.
                tutURI = new URI("https://www.vault-tutorials.example");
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
                // This runs even when getDesktop threw; checking needManual first keeps a null
                // browser, or a bad URI, from reaching isSupported.
                if (!needManual && !browser.isSupported(Desktop.Action.BROWSE)) {
                    needManual = true;
                }
            }

            // Without a usable browser, the URL is shown as text in a small popup the user can
            // copy from.
            if (needManual) {
                JFrame tutPop = new JFrame("ABC Tutorials");
                tutPop.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

                JEditorPane tutViewer = new JEditorPane("text/html", null);
                tutViewer.setBackground(Color.LIGHT_GRAY);

                StringBuilder content = new StringBuilder(512);

                content.append("<html><body bgcolor=\"silver\">");
                content.append("<center><br/><br/><p>");

                content.append("For tutorials help, paste the following URL ");
                content.append("into your browser:</p><br/><br/>");
                content.append("https://www.vault-tutorials.example<br/>");

                content.append("</center></body></html>");
                tutViewer.setText(content.toString());
    
                tutPop.add(tutViewer);
                tutPop.setSize(new Dimension(400, 200));
                tutPop.setLocationRelativeTo(this); 
                tutPop.setVisible(true);
        
                // The popup is handed to the plugin so it is tracked with its other popups.
                m_Plugin.registerPopup(tutPop);
            } else {
                try {
                    browser.browse(tutURI);
                } catch (IOException ioe) {
                    // Could not send the URI to the browser.  Tell the
                    // user where to point their browser.
                    Log.error("Could not invoke browser on tutorials page", ioe);
                    showError("Could not display tutorials",
                        "Error opening default browser",
                        "Point your browser to: https://www.vault-tutorials.example");
                }
            }
            break;
    
          case M_LOGOUT_MARKET:
            // Client-initiated logout can happen while the new holdings
            // countdown timer is running.  If it is, then shut it off.
            m_HomePane.stopCountdown();
    
            // We are currently logged in, so there should be an active
            // session.  If we cannot find an active session id, then
            // return to the login panel.
            String sessId = m_LoginPane.getSessionId();
            // getSessionId must return a non-null string here, since an empty id is the only
            // not-logged-in signal checked.
            if (sessId.isEmpty()) {
                Runnable goLogin = new Runnable() {
                    @Override
                    public void run() {
                        doState(M_LOGIN);
                    }
                };
                // The login transition is posted rather than called, so this call first finishes
                // and records M_LOGOUT_MARKET, and M_LOGIN then replaces it.
                SwingUtilities.invokeLater(goLogin);
                break;
            }
    
            // We have the session id, so tell the ABC that we are
            // finished.
            VsSecrets secrets = m_Plugin.getLoginSecrets();
            // Logout is keyed by the SVM id from the login secrets, not by the session id.
            m_LoginPane.sendLogout(secrets.getSVMId());
            break;
    
          case M_GO_TRANSFERS:
            m_HomePane.setWorkPane(m_TransfersPane);
            break;
    
          case M_GO_CONFIG:
            // Config is queried synchronously so the pane has fresh data when it appears.
            m_ConfigPane.queryAcctConfig(true);
            m_HomePane.setWorkPane(m_ConfigPane);
            break;
    
          case M_GO_PLAY:
            m_HomePane.setWorkPane(m_PlayPane);
            break;
    
          case M_GO_MARKET:
            // The account config must be populated before allowing user
            // into the market place.
            if (m_ConfigPane.getSalePolicies().isEmpty()) {
                // recordOrders matches sell orders against these sale policies; with an empty list
                // every sell order would be logged as unrecognized and shown without a policy.
                m_ConfigPane.queryAcctConfig(true);
            }
            // Orders are queried after config so their policy ids can be resolved.
            m_MarketPane.queryOrders(true);
            m_HomePane.setWorkPane(m_MarketPane);
            break;
    
          case M_GO_STATS:
            m_HomePane.setWorkPane(m_StatsPane);
            break;
    
          default:
            // An unknown state is still recorded as m_State below.
            Log.error("Unsupported ABC UI state " + state);
            break;
        }

        // Track the new state and ensure it is painted.  Tutorials is an
        // exception, since we return to the state we started at when
        // the user returns.
        if (state != M_TUTORIALS) {
            // Tutorials leave m_State unchanged, so the screen the user came from stays current.
            m_State = state;
            revalidate();
            repaint();
        }
    }

    /**
     * Return the ABC specific home pane.
     */
    @Override
    public MHomePane getHomePane() { return m_HomePane; }
    @Override
    public WorkPane getWorkPane()
    {
        // The home pane is null after deallocatePanes.
        if (m_HomePane == null) return null;
        return (m_HomePane.getWorkPane());
    }

    /**
     * Query the ABC for all of the tranche and account data.  This will
     * set the cursor to waiting during the process, and send
     * transition events to reach the correct terminal state.
     *
     * @param synchronous indicates whether to use synchronous or
     * asynchronous sending of request.
     */
    public void queryAcctData(boolean synchronous)
    {
        // First ensure that we have a gateway connection.
        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected()) {
            Log.error("Cannot log out of SVM without OFS gateway connection");
            showError("cannot log out of SVM",
                "no OFS gateway connection",
                "connect to OFS first");
            return;
        }

        // Ensure that we are logged in with an active session.
        VscState state = m_Plugin.getVscState();

        String sessId = m_LoginPane.getSessionId();
        String abcId = m_Plugin.getLoginSecrets().getSVMId();
        // The session id and SVM id are both expected to be non-null; empty strings mean no
        // session.
        if (!state.isLoggedIn() || sessId.isEmpty() || abcId.isEmpty()) {
            Log.error("Cannot obtain ABC account data while not logged in!");
            showError("cannot obtain ABC account data while not logged in");
            return;
        }

        // So far so good, make the queries for balances, tranches,
        // statistics, then account config.
        boolean gotOk = true;
        // The wait cursor covers all four queries; with synchronous sends the calls block until
        // each reply step completes.
        m_HomePane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // The chain stops at the first failed query, so later ones are not sent; each query method
        // has already shown its own error.
        if (queryBalances(synchronous)) {
            if (queryTranches(synchronous)) {
                if (queryStats(synchronous)) {
                    if (!m_ConfigPane.queryAcctConfig(synchronous)) {
                        gotOk = false;
                    }
                } else {
                    gotOk = false;
                }
            } else {
                gotOk = false;
            }
        } else {
            gotOk = false;
        }

        // The cursor is restored whether or not the queries succeeded.
        m_HomePane.setCursor(null);

        // If we made it all the way through, then send ourselves a
        // transition to the main pane, where the user can look at their
        // asset holdings.
        if (gotOk) {
            // The transition is posted so the current doState(M_HOME_INIT) finishes and records
            // its state before M_GO_MAIN_MENU runs; on failure the user stays on the bare home
            // pane.
            Runnable goMain = new Runnable() {
                @Override
                public void run() {
                    doState(M_GO_MAIN_MENU);
                }
            };
            SwingUtilities.invokeLater(goMain);
        }
    }

    /**
     * Handles the sending of balances query to the SVM/ABC
     *
     * @param synchronous indicates whether to use synchronous or
     * asynchronous sending of request.
     */
    public boolean queryBalances(boolean synchronous)
    {
        // We know we have the credentials to talk with the game server,
        // send the request message for balances.
        String sessId = m_LoginPane.getSessionId();
        // The SVM id is used only in the error messages; the request itself carries the session
        // id.
        String abcId = m_Plugin.getLoginSecrets().getSVMId();
        ABCClientBlock balBlock = new ABCClientBlock();
        balBlock.setOpcode("REQ_balances");
        balBlock.setSessionId(sessId);
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
        // Synchronous and asynchronous sends fail the same way, with a log entry, a popup and a
        // false return.
        if (synchronous) {
            if (!abcListener.sendRequest(balBlock)) {
                // This is really a log.error, since the caller should
                // have disabled the functionality.  However, it makes
                // for a more elegant end-user experience if we give
                // them a popup as well.
                Log.error("Account balances request failed to ABC Id " + abcId);
                showError("cannot get account balances at ABC " + abcId,
                    "failure sending balances request message");
                return false;
            }
        } else {
            if (!abcListener.sendAsyncRequest(balBlock)) {
                // This is really a log.error, since the caller should
                // have disabled the functionality.  However, it makes
                // for a more elegant end-user experience if we give
                // them a popup as well.
                Log.error("Account balances request failed to ABC Id " + abcId);
                showError("cannot get account balances at ABC " + abcId,
                    "failure sending balances request message");
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the sending of tranches query to the SVM/ABC
     *
     * @param synchronous indicates whether to use synchronous or
     * asynchronous sending of request.
     */
    public boolean queryTranches(boolean synchronous)
    {
        // We know we have the credentials to talk with the game server,
        // send the request message for tranches.
        String sessId = m_LoginPane.getSessionId();
        String abcId = m_Plugin.getLoginSecrets().getSVMId();
        ABCClientBlock traBlock = new ABCClientBlock();
        // Same pattern as queryBalances, with the tranches opcode.
        traBlock.setOpcode("REQ_tranches");
        traBlock.setSessionId(sessId);
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
        if (synchronous) {
            if (!abcListener.sendRequest(traBlock)) {
                // This is really a log.error, since the caller should
                // have disabled the functionality.  However, it makes
                // for a more elegant end-user experience if we give
                // them a popup as well.
                Log.error("Account tranches request failed to ABC Id " + abcId);
                showError("cannot get account tranches at ABC " + abcId,
                    "failure sending tranches request message");
                return false;
            }
        } else {
            if (!abcListener.sendAsyncRequest(traBlock)) {
                // This is really a log.error, since the caller should
                // have disabled the functionality.  However, it makes
                // for a more elegant end-user experience if we give
                // them a popup as well.
                Log.error("Account tranches request failed to ABC Id " + abcId);
                showError("cannot get account tranches at ABC " + abcId,
                    "failure sending tranches request message");
                return false;
            }
        }
        return true;
    }

    /**
     * Handles the sending of a stats query to the SVM/ABC
     *
     * @param synchronous indicates whether to use synchronous or
     * asynchronous sending of request.
     */
    public boolean queryStats(boolean synchronous)
    {
        // We know we have the credentials to talk with the game server,
        // send the request message for stats.
        String sessId = m_LoginPane.getSessionId();
        String abcId = m_Plugin.getLoginSecrets().getSVMId();
        ABCClientBlock statsBlock = new ABCClientBlock();
        // Same pattern as queryBalances, with the stats opcode; MarketPane's refresh also calls
        // this.
        statsBlock.setOpcode("REQ_stats");
        statsBlock.setSessionId(sessId);
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
        if (synchronous) {
            if (!abcListener.sendRequest(statsBlock)) {
                // This is really a log.error, since the caller should
                // have disabled the functionality.  However, it makes
                // for a more elegant end-user experience if we give
                // them a popup as well.
                Log.error("Stats request failed to ABC Id " + abcId);
                showError("cannot get global stats at ABC " + abcId,
                    "failure sending stats request message");
                return false;
            }
        } else {
            if (!abcListener.sendAsyncRequest(statsBlock)) {
                // This is really a log.error, since the caller should
                // have disabled the functionality.  However, it makes
                // for a more elegant end-user experience if we give
                // them a popup as well.
                Log.error("Stats request failed to ABC Id " + abcId);
                showError("cannot get global stats at ABC " + abcId,
                    "failure sending stats request message");
                return false;
            }
        }
        return true;
    }

    /**
     * These getters return null before M_HOME_INIT and after deallocatePanes.
     */
    public HoldingsPane getHoldingsPane() { return (m_HoldingsPane); }
    public TransfersPane getTransfersPane() { return (m_TransfersPane); }
    public ConfigPane getConfigPane() { return (m_ConfigPane); }
    public PlayPane getPlayPane() { return (m_PlayPane); }
    public MarketPane getMarketPane() { return (m_MarketPane); }
    public StatsPane getStatsPane() { return (m_StatsPane); }

    /**
     * Deallocates and removes all references to GUI components
     */
    @Override
    public void deallocatePanes()
    {
        // Each field is checked before use, so this can run more than once; afterwards doState
        // must not be called for states that use the panes.
        if (m_LoginPane != null) {
            m_LoginPane.removeAll();
            m_LoginPane = null; 
        }
        if (m_HomePane != null) {
            m_HomePane.removeAll();
            m_HomePane = null; 
        }
        if (m_HoldingsPane != null) {
            m_HoldingsPane.removeAll();
            m_HoldingsPane = null; 
        }
        if (m_TransfersPane != null) {
            m_TransfersPane.removeAll();
            m_TransfersPane = null; 
        }
        if (m_ConfigPane != null) {
            m_ConfigPane.removeAll();
            m_ConfigPane = null; 
        }
        if (m_PlayPane != null) {
            m_PlayPane.removeAll();
            m_PlayPane = null; 
        }
        if (m_MarketPane != null) {
            m_MarketPane.removeAll();
            m_MarketPane = null; 
        }
        if (m_StatsPane != null) {
            m_StatsPane.removeAll();
            m_StatsPane = null; 
        }
    }
}
