package org.alrinex.spark;

import java.awt.Color;
import java.awt.GridLayout;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.spark.SparkManager;
import org.jivesoftware.spark.plugin.Plugin;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.LoginPane;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.wallet.WalletTabManager;

/**
 * Main class of the AlriNex wallet plugin for Spark. It logs the wallet in
 * to the OFS gateway, and offers the AlriNex markets (SVMs) on the
 * "Connect to AlriNex Market" tab; the market's own plugin (e.g. the ABC
 * plugin) takes the tab over once the user has logged in there.
 */
public class WalletClient implements Plugin {

    /** Title of the market tab in Spark's workspace */
    public static final String M_MarketTabTitle = "Connect to AlriNex Market";

    /** Settings every wallet needs */
    private static final String[] M_Settings = { "ofs.host", "ofs.port", "ofs.domain", "ofs.user", "ofs.password",
        "ofs.timeout", "wallet.cert", "wallet.key", "svm.list" };

    // Background of the read-only value fields of the market screens
    public Color m_LabelBackColor = new Color(0xeeeeee);

    private VsSecrets m_LoginSecrets;
    private VscState m_VscState;
    private XMPPConnection m_OFSConnection;
    private long m_Timeout;
    private String m_SeriesId;
    private PacketFilter m_SVMMsgFilter;
    private SVMListener m_SVMListener;
    private SVMPlugin m_SVMPlugin;
    private MTabManager m_SVMTabManager;
    private PKSListener m_PKSListener;
    private WalletTabManager m_WalletTabManager;
    //
    // The market tab's panel, showing the current SVM tab manager
    private JPanel m_MarketPane;
    //
    // Popup windows to dispose of at shutdown
    private Vector<JFrame> m_Popups;

    /**
     * Create the plugin; the host calls initialize() next.
     */
    public WalletClient() {
        // These are made here, not in initialize, so the getters and shutdown find them even when
        // initialize stops early.
        m_VscState = new VscState();
        m_PKSListener = new PKSListener(this);
        m_WalletTabManager = new WalletTabManager();
        // Matches only Message packets carrying vsc_ofs in the message namespace; IQ replies in
        // the iq namespace pass by it.
        m_SVMMsgFilter = new AndFilter(new PacketTypeFilter(Message.class),
            new PacketExtensionFilter("vsc_ofs", "jabber:message:silent-market#vsc-ofs"));
        m_Popups = new Vector<JFrame>();
        // The market tab's one child is replaced whole, by a tab manager or by a failure text.
        m_MarketPane = new JPanel(new GridLayout());
        m_MarketPane.setBorder(null);
    }

    // Interface methods

    /**
     * Read the wallet settings and keys, log in to the OFS gateway, and offer
     * the market login on the market tab. A failure is logged and shown on
     * the market tab.
     */
    public void initialize() {
        Runnable addTab = new Runnable() {
            public void run() {
                SparkManager.getWorkspace().getWorkspacePane().addTab(M_MarketTabTitle, null, m_MarketPane);
            }
        };
        // The tab is added first so that any failure below has a place to be shown.
        runOnEDT(addTab);
        //
        // Wallet settings
        String settingsPath = System.getProperty("alrinex.wallet", "wallet.properties");
        Properties settings = new Properties();
        try (FileInputStream setIn = new FileInputStream(settingsPath)) {
            settings.load(setIn);
        } catch (IOException | IllegalArgumentException ioe) {
            Log.error("Cannot read wallet settings " + settingsPath, ioe);
            showFailure("cannot read wallet settings", ioe.toString(), "check the file " + settingsPath);
            return;
        }
        // A setting that is blank or only spaces counts as missing; wallet.series is optional and
        // not checked.
        for (String key : M_Settings) {
            if (settings.getProperty(key, "").trim().isEmpty()) {
                Log.error("Wallet setting " + key + " missing in " + settingsPath);
                showFailure("cannot read wallet settings", "setting " + key + " missing", "check the file " + settingsPath);
                return;
            }
        }
        String host = settings.getProperty("ofs.host").trim();
        String domain = settings.getProperty("ofs.domain").trim();
        String user = settings.getProperty("ofs.user").trim();
        // Not trimmed, so spaces around the password are part of it.
        String password = settings.getProperty("ofs.password");
        int port = 0;
        try {
            port = Integer.parseInt(settings.getProperty("ofs.port").trim());
            m_Timeout = Long.parseLong(settings.getProperty("ofs.timeout").trim());
        } catch (NumberFormatException nfe) {
            Log.error("Bad ofs.port or ofs.timeout in " + settingsPath, nfe);
            showFailure("cannot read wallet settings", "bad ofs.port or ofs.timeout", "check the file " + settingsPath);
            return;
        }
        m_SeriesId = settings.getProperty("wallet.series", "").trim();
        List<String> svmList = new Vector<String>();
        // Blank entries are dropped, e.g. "a, ,b" gives [a, b]; a value of only commas passes the
        // check above yet gives an empty list.
        for (String svmId : settings.getProperty("svm.list").split(",")) {
            if (!svmId.trim().isEmpty()) {
                svmList.add(svmId.trim());
            }
        }
        //
        // The wallet's certificate and private key
        X509Certificate cert = null;
        PrivateKey privKey = null;
        try {
            cert = EncodingUtils.getCertFromBase64Str(settings.getProperty("wallet.cert").trim());
            privKey = EncodingUtils.getPrivkeyFromBase64Str(settings.getProperty("wallet.key").trim());
        } catch (RuntimeException re) {
            // Text that is not base64 decodes to nothing, and fails here
            Log.error("Cannot decode wallet certificate or key", re);
        }
        // Covers both a decode that threw and one that returned null.
        if ((cert == null) || (privKey == null)) {
            Log.error("Cannot read wallet certificate or key from " + settingsPath);
            showFailure("cannot read wallet keys", "wallet.cert or wallet.key unreadable", "check the file " + settingsPath);
            return;
        }
        VsSecrets secrets = new VsSecrets(cert, privKey);
        if (secrets.getVSnumber() == null) {
            Log.error("Wallet certificate names no VS number");
            showFailure("cannot read wallet keys", "wallet certificate names no VS number", "check the file " + settingsPath);
            return;
        }
        // Recorded only after every check, so getLoginSecrets stays null after any earlier
        // failure.
        m_LoginSecrets = secrets;
        //
        // Parse OFS replies and broadcasts
        SVGSVMMessageProvider ofsProvider = new SVGSVMMessageProvider();
        // Providers are registered before the connection opens so the first OFS packets are
        // already parsed; one provider serves both the IQ and the message form.
        ProviderManager provMgr = ProviderManager.getInstance();
        provMgr.addIQProvider("vsc_ofs", "jabber:iq:silent-market#vsc-ofs", ofsProvider);
        provMgr.addExtensionProvider("vsc_ofs", "jabber:message:silent-market#vsc-ofs", ofsProvider);
        //
        // Log the wallet in to the OFS gateway
        XMPPConnection conn = new XMPPConnection(new ConnectionConfiguration(host, port, domain));
        try {
            conn.connect();
        } catch (XMPPException xe) {
            Log.error("Cannot connect to OFS gateway " + host + ":" + port, xe);
            showFailure("cannot connect to OFS gateway " + host + ":" + port, xe.getMessage(),
                "check that the gateway runs, and ofs.host and ofs.port");
            return;
        }
        try {
            conn.login(user, password);
        } catch (XMPPException xe) {
            Log.error("OFS gateway refused login of " + user, xe);
            // Connected but not logged in, so the socket is closed before giving up.
            conn.disconnect();
            showFailure("OFS gateway refused the wallet login of " + user, xe.getMessage(),
                "check ofs.user and ofs.password");
            return;
        }
        // Stored only after login, so getOFSConnection is null unless the wallet is logged in.
        m_OFSConnection = conn;
        m_VscState.setLoggedIn(true);
        Log.debug("Wallet logged in to OFS gateway as " + conn.getUser());
        //
        // Set up the market login, as a logout from a market leaves it; the
        // login pane comes up once it has the market list.
        setSVMPlugin(new SVMPlugin(this));
        setSVMListener(new SVMListener(this));
        final MTabManager mtm = new MTabManager(this);
        Runnable showMarket = new Runnable() {
            public void run() {
                // Changes Swing components, hence on the event thread.
                setSVMTabManager(mtm);
            }
        };
        runOnEDT(showMarket);
        LoginPane lp = mtm.getLoginPane();
        // The list is handed over after the tab manager is shown.
        lp.recordSVMList(svmList);
        Log.debug("Market login offered for " + svmList);
    }

    /**
     * Log out of the OFS gateway and dispose of the popups left open.
     */
    public void shutdown() {
        // Null when initialize failed before login.
        if (m_OFSConnection != null) {
            m_OFSConnection.disconnect();
        }
        m_VscState.setLoggedIn(false);
        // Holding the Vector's own lock keeps registerPopup from adding while the loop iterates.
        synchronized (m_Popups) {
            for (JFrame popup : m_Popups) {
                popup.dispose();
            }
            m_Popups.clear();
        }
    }

    /**
     * Called to determine if the plugin can be shut down cleanly.
     *
     * @return true, the plugin can always be shut down.
     */
    public boolean canShutDown() {
        return true;
    }

    /**
     * Called when the plugin has been shutdown. This is used to perform any
     * last minute cleanup work.
     */
    public void uninstall() {
    }

    // Getters and setters

    /**
     * Return the wallet's secrets, or null if its keys could not be read.
     */
    public VsSecrets getLoginSecrets() {
        return m_LoginSecrets;
    }

    /**
     * Return the state of the wallet's OFS session.
     */
    public VscState getVscState() {
        return m_VscState;
    }

    /**
     * Return the logged-in connection to the OFS gateway, or null if the
     * login failed.
     */
    public XMPPConnection getOFSConnection() {
        return m_OFSConnection;
    }

    /**
     * Return the reply timeout in ms (setting ofs.timeout).
     */
    public long getTimeout() {
        return m_Timeout;
    }

    /**
     * Return the asset series Id used in wallet transfers (setting
     * wallet.series).
     */
    public String getSeriesId() {
        return m_SeriesId;
    }

    /**
     * Return the filter for messages the SVM listener receives: those
     * carrying the vsc_ofs extension.
     */
    public PacketFilter getSVMMsgFilter() {
        return m_SVMMsgFilter;
    }

    /**
     * Return the current SVM listener.
     */
    public SVMListener getSVMListener() {
        return m_SVMListener;
    }

    /**
     * Make the given listener the current SVM listener, moving the
     * connection's packet listener from the old one to it.
     *
     * @param listener
     *            the new SVM listener
     */
    public void setSVMListener(SVMListener listener) {
        // Without a connection the listener is only recorded, not registered.
        if (m_OFSConnection != null) {
            if (m_SVMListener != null) {
                // The old listener is removed so it does not go on receiving the same messages.
                m_OFSConnection.removePacketListener(m_SVMListener);
            }
            m_OFSConnection.addPacketListener(listener, m_SVMMsgFilter);
        }
        m_SVMListener = listener;
    }

    /**
     * Return the current SVM plugin.
     */
    public SVMPlugin getSVMPlugin() {
        return m_SVMPlugin;
    }

    /**
     * Make the given plugin the current SVM plugin.
     *
     * @param plugin
     *            the new SVM plugin
     */
    public void setSVMPlugin(SVMPlugin plugin) {
        m_SVMPlugin = plugin;
    }

    /**
     * Return the tab manager the market tab shows.
     */
    public MTabManager getMarketplaceTabManager() {
        return m_SVMTabManager;
    }

    /**
     * Show the given tab manager on the market tab, in place of the current
     * one.
     *
     * @param mgr
     *            the new tab manager
     */
    public void setSVMTabManager(MTabManager mgr) {
        m_SVMTabManager = mgr;
        // After swapping children the panel needs revalidate and repaint to lay out and show the
        // new one.
        m_MarketPane.removeAll();
        m_MarketPane.add(mgr);
        m_MarketPane.revalidate();
        m_MarketPane.repaint();
    }

    /**
     * Return the key server client.
     */
    public PKSListener getPKSListener() {
        return m_PKSListener;
    }

    /**
     * Return the wallet's tab manager.
     */
    public WalletTabManager getWalletTabManager() {
        return m_WalletTabManager;
    }

    /**
     * Record a popup window to be disposed of at shutdown.
     *
     * @param popup
     *            the popup window
     */
    public void registerPopup(JFrame popup) {
        m_Popups.add(popup);
    }

    // Utilities

    /**
     * Show a failure on the market tab, and tell the user in an error popup
     * as TabManager.showError does.
     */
    private void showFailure(String errMsg, String cause, String action) {
        // E.g. "Error: cannot read wallet keys\nCause: ...\nSuggested action: check the file
        // wallet.properties\n".
        final String msg = "Error: " + errMsg + "\nCause: " + cause + "\nSuggested action: " + action + "\n";
        Runnable showMsg = new Runnable() {
            public void run() {
                JTextArea failTxt = new JTextArea(msg, 6, 40);
                failTxt.setEditable(false);
                failTxt.setLineWrap(true);
                failTxt.setWrapStyleWord(true);
                failTxt.setBorder(BorderFactory.createTitledBorder(M_MarketTabTitle));
                m_MarketPane.removeAll();
                m_MarketPane.add(failTxt);
                m_MarketPane.revalidate();
                m_MarketPane.repaint();
            }
        };
        runOnEDT(showMsg);
        Runnable popup = new Runnable() {
            public void run() {
                JOptionPane.showMessageDialog(m_MarketPane, msg, "Error encountered", JOptionPane.ERROR_MESSAGE);
            }
        };
        // invokeLater, not invokeAndWait, so the modal dialog does not block the caller; it runs
        // after the tab text above is set.
        SwingUtilities.invokeLater(popup);
    }

    /**
     * Run a Swing job on the event thread and wait for it.
     */
    private void runOnEDT(Runnable job) {
        // invokeAndWait throws when called on the event thread, so the job is run directly there.
        if (SwingUtilities.isEventDispatchThread()) {
            job.run();
            return;
        }
        try {
            SwingUtilities.invokeAndWait(job);
        } catch (InterruptedException ie) {
            // Failures are logged and not rethrown, so the caller carries on.
            Log.error("Interrupted waiting for the Swing event thread", ie);
        } catch (InvocationTargetException ite) {
            Log.error("Swing job failed", ite.getCause());
        }
    }
}
