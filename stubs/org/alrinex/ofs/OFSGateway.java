/*
 * Stand-in for the OFS gateway, its key server and the ABC market server:
 * none of them can be had. A plain program on a loopback port, enough XMPP
 * for Smack 3.2.1, with every market's state held in memory.
 */
package org.alrinex.ofs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.alrinex.spark.EncodingUtils;
import org.dom4j.Element;

/**
 * The OFS gateway stand-in: accepts Smack connections on 127.0.0.1, logs
 * them in against its configured users, routes <code>vsc_ofs</code> requests
 * to its markets, answers <code>vsc_pks</code> key queries, tosses the
 * markets on the whole-minute clock and broadcasts notices to the connected
 * wallets.
 */
public class OFSGateway {

    private final Properties m_Settings;
    private final String m_Domain;
    private final Map<String, String> m_Users = new HashMap<String, String>();
    private final Map<String, ABCMarket> m_Markets = new LinkedHashMap<String, ABCMarket>();
    private final Map<String, X509Certificate> m_WalletCerts = new HashMap<String, X509Certificate>();
    private final List<OFSSession> m_Sessions = new CopyOnWriteArrayList<OFSSession>();
    private ServerSocket m_Server;
    private Thread m_Tosser;
    private volatile boolean m_Running;

    /**
     * Creates the gateway from its settings (see stubs/gateway.properties).
     *
     * @param settings port, domain, users, markets, wallet.certs,
     *            wallet.balance, toss.rate, toss.auto
     */
    public OFSGateway(Properties settings) {
        m_Settings = settings;
        m_Domain = settings.getProperty("domain", "ofs.example");
        for (String user : settings.getProperty("users", "").split(",")) {
            int colon = user.indexOf(':');
            if (colon > 0)
                m_Users.put(user.substring(0, colon).trim().toLowerCase(), user.substring(colon + 1).trim());
        }
    }

    /**
     * Loads the wallets' certificates, makes each market with its key pair,
     * binds 127.0.0.1 on the setting <code>port</code> (0 = a free port) and
     * starts accepting connections and, with <code>toss.auto</code>, tossing.
     *
     * @throws IOException if a certificate can't be read or the port bound
     */
    public void start() throws IOException {
        for (String file : m_Settings.getProperty("wallet.certs", "").split(",")) {
            if (file.trim().isEmpty())
                continue;
            String b64 = new String(Files.readAllBytes(Paths.get(file.trim())), StandardCharsets.US_ASCII);
            X509Certificate cert = EncodingUtils.getCertFromBase64Str(b64.trim());
            String vsNum = cert == null ? null : EncodingUtils.getVSNumFromCert(cert);
            if (vsNum == null)
                throw new IOException("no wallet certificate with a VS number in " + file);
            m_WalletCerts.put(vsNum, cert);
        }
        double balance = Double.parseDouble(m_Settings.getProperty("wallet.balance", "0"));
        int rate = Integer.parseInt(m_Settings.getProperty("toss.rate", "60").trim());
        for (String id : m_Settings.getProperty("markets", "").split(",")) {
            if (!id.trim().isEmpty())
                m_Markets.put(id.trim(), new ABCMarket(id.trim(), m_WalletCerts, balance, rate));
        }
        int port = Integer.parseInt(m_Settings.getProperty("port", "5222").trim());
        m_Server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        m_Running = true;
        Thread acceptor = new Thread(new Runnable() {
            public void run() {
                acceptConnections();
            }
        }, "ofs-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        if (Boolean.parseBoolean(m_Settings.getProperty("toss.auto", "true").trim()) && !m_Markets.isEmpty()) {
            m_Tosser = new Thread(new Runnable() {
                public void run() {
                    tossOnClock();
                }
            }, "ofs-toss");
            m_Tosser.setDaemon(true);
            m_Tosser.start();
        }
    }

    /**
     * @return the port the gateway listens on
     */
    public int getPort() {
        return m_Server.getLocalPort();
    }

    /**
     * Stops accepting and tossing, and closes every connection.
     */
    public void stop() {
        m_Running = false;
        if (m_Tosser != null)
            m_Tosser.interrupt();
        try {
            if (m_Server != null)
                m_Server.close();
        } catch (IOException ioe) {
            System.err.println("OFS gateway: closing the server socket: " + ioe);
        }
        for (OFSSession session : m_Sessions)
            session.close();
    }

    /**
     * Runs one toss of every market now and tells its completion to the
     * wallets with a live session at that market.
     *
     * @return the toss Id (yyMMddHHmm, UTC)
     */
    public String toss() {
        return toss(System.currentTimeMillis());
    }

    /**
     * Sends an NFY_sys_broadcast to every connected (logged-in) wallet; a
     * text ending with "shutting down NOW" also ends the markets' sessions.
     *
     * @param level info, warning or critical
     * @param text the notice
     */
    public void broadcast(String level, String text) {
        if (text.endsWith("shutting down NOW")) {
            for (ABCMarket market : m_Markets.values())
                market.endSessions();
        }
        for (OFSSession session : m_Sessions)
            session.sendBroadcast(level, text);
    }

    /**
     * Starts the gateway from the settings in args[0] (default
     * stubs/gateway.properties), then broadcasts the lines typed on standard
     * input, each <code>info|warning|critical text</code>.
     *
     * @param args the settings file, optional
     * @throws IOException if the settings can't be read or the port bound
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        Properties settings = new Properties();
        try (Reader in = new FileReader(args.length > 0 ? args[0] : "stubs/gateway.properties")) {
            settings.load(in);
        }
        OFSGateway gateway = new OFSGateway(settings);
        gateway.start();
        System.out.println("OFS gateway stand-in listening on 127.0.0.1 port " + gateway.getPort());
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length == 2 && words[0].matches("info|warning|critical"))
                gateway.broadcast(words[0], words[1]);
            else if (!line.trim().isEmpty())
                System.out.println("usage: info|warning|critical <text>");
        }
        // no more input: keep serving until killed
        Thread.currentThread().join();
    }

    // ---- for the sessions

    String getDomain() {
        return m_Domain;
    }

    boolean checkUser(String user, String password) {
        return user != null && password != null && password.equals(m_Users.get(user.toLowerCase()));
    }

    void addSession(OFSSession session) {
        m_Sessions.add(session);
    }

    void removeSession(OFSSession session) {
        m_Sessions.remove(session);
    }

    ABCMarket getMarket(String id) {
        return id == null ? null : m_Markets.get(id);
    }

    /**
     * Answers a key query: the inner XML of the reply's vsc_pks element.
     */
    String keyReply(Element query) {
        String id = query.elementTextTrim("VPid");
        PublicKey key = null;
        if (getMarket(id) != null)
            key = getMarket(id).getPublicKey();
        else if (id != null && m_WalletCerts.containsKey(id))
            key = m_WalletCerts.get(id).getPublicKey();
        String reply = "<opcode>REP_pubkey</opcode><VPid>" + OFSSession.escape(id == null ? "" : id) + "</VPid>";
        if (key == null)
            return reply + "<errmsg>no public key for " + OFSSession.escape(String.valueOf(id)) + "</errmsg>";
        return reply + "<pubkey>" + Base64.getEncoder().encodeToString(key.getEncoded()) + "</pubkey>";
    }

    // ---- threads

    private void acceptConnections() {
        while (m_Running) {
            try {
                Socket socket = m_Server.accept();
                Thread reader = new Thread(new OFSSession(this, socket), "ofs-session");
                reader.setDaemon(true);
                reader.start();
            } catch (IOException ioe) {
                if (m_Running)
                    System.err.println("OFS gateway: accept failed: " + ioe);
            }
        }
    }

    private void tossOnClock() {
        ABCMarket clock = m_Markets.values().iterator().next();
        while (m_Running) {
            long next = clock.nextTossTime(System.currentTimeMillis());
            try {
                Thread.sleep(Math.max(0L, next - System.currentTimeMillis()));
            } catch (InterruptedException ie) {
                return;
            }
            toss(next);
        }
    }

    private String toss(long atMillis) {
        String tossId = null;
        for (ABCMarket market : m_Markets.values()) {
            tossId = market.toss(atMillis);
            // only the wallets with a live session at the market expect it
            for (OFSSession session : m_Sessions) {
                if (market.hasSession(session))
                    session.sendBroadcast("info", market.getName() + " has completed toss " + tossId);
            }
        }
        return tossId;
    }
}
