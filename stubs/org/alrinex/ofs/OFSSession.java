/*
 * Stand-in for the OFS gateway's XMPP side: one wallet connection, speaking
 * only as much XMPP as Smack 3.2.1 needs (jabber:iq:auth login, an empty
 * roster, the vsc_ofs and vsc_pks exchanges, broadcasts).
 */
package org.alrinex.ofs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * One XMPP connection to the gateway stand-in, read on its own thread. Each
 * top-level stanza is read into a dom4j element and answered.
 */
final class OFSSession implements Runnable {

    private static final String M_Stanzas = "urn:ietf:params:xml:ns:xmpp-stanzas";
    private static int m_LastId;

    private final OFSGateway m_Gateway;
    private final Socket m_Socket;
    private Writer m_Out;
    private String m_JID;
    private volatile boolean m_Closed;

    OFSSession(OFSGateway gateway, Socket socket) {
        m_Gateway = gateway;
        m_Socket = socket;
    }

    /**
     * Reads the stream until the wallet closes it.
     */
    public void run() {
        try {
            m_Out = new OutputStreamWriter(m_Socket.getOutputStream(), StandardCharsets.UTF_8);
            XmlPullParser parser = new MXParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new InputStreamReader(m_Socket.getInputStream(), StandardCharsets.UTF_8));
            for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
                if (ev == XmlPullParser.START_TAG && parser.getDepth() == 1) {
                    send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns='jabber:client'"
                        + " xmlns:stream='http://etherx.jabber.org/streams' id='ofs" + nextId()
                        + "' from='" + escape(m_Gateway.getDomain()) + "' version='1.0'>"
                        + "<stream:features></stream:features>");
                } else if (ev == XmlPullParser.START_TAG) {
                    handle(readElement(parser));
                } else if (ev == XmlPullParser.END_TAG) {
                    send("</stream:stream>");
                    break;
                }
            }
        } catch (Exception e) {
            if (!m_Closed)
                System.err.println("OFS gateway: connection " + m_JID + " ended: " + e);
        } finally {
            close();
        }
    }

    /**
     * Closes the connection.
     */
    void close() {
        m_Closed = true;
        m_Gateway.removeSession(this);
        try {
            m_Socket.close();
        } catch (IOException ioe) {
            System.err.println("OFS gateway: closing connection " + m_JID + ": " + ioe);
        }
    }

    /**
     * Sends an NFY_sys_broadcast message to this wallet.
     */
    void sendBroadcast(String level, String text) {
        send("<message id='nfy_" + nextId() + "' to='" + escape(m_JID) + "' from='" + escape(m_Gateway.getDomain())
            + "'><vsc_ofs xmlns='jabber:message:silent-market#vsc-ofs'><opcode>NFY_sys_broadcast</opcode><level>"
            + escape(level) + "</level><text>" + escape(text) + "</text></vsc_ofs></message>");
    }

    /**
     * Escapes text for XML content and attribute values.
     */
    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
            .replace("'", "&apos;");
    }

    private static synchronized int nextId() {
        return ++m_LastId;
    }

    private synchronized void send(String xml) {
        if (m_Closed)
            return;
        try {
            m_Out.write(xml);
            m_Out.flush();
        } catch (IOException ioe) {
            System.err.println("OFS gateway: sending to " + m_JID + ": " + ioe);
            close();
        }
    }

    // reads the element the parser is on, with its children, into dom4j
    private static Element readElement(XmlPullParser parser) throws Exception {
        Element elt = DocumentHelper.createElement(QName.get(parser.getName(), parser.getNamespace()));
        for (int i = 0; i < parser.getAttributeCount(); i++)
            elt.addAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
        for (int ev = parser.next(); ev != XmlPullParser.END_TAG; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG)
                elt.add(readElement(parser));
            else if (ev == XmlPullParser.TEXT)
                elt.addText(parser.getText());
        }
        return elt;
    }

    private void handle(Element stanza) {
        if (stanza.getName().equals("iq")) {
            handleIQ(stanza);
        } else if (stanza.getName().equals("message") && m_JID != null) {
            Element query = stanza.element("vsc_pks");
            if (query != null) {
                send("<message id='" + escape(stanza.attributeValue("id", "")) + "' to='" + escape(m_JID) + "' from='"
                    + escape(m_Gateway.getDomain()) + "'><vsc_pks xmlns='jabber:message:silent-market#vsc-pks'>"
                    + m_Gateway.keyReply(query) + "</vsc_pks></message>");
            }
        }
        // presence is accepted and needs no answer
    }

    private void handleIQ(Element iq) {
        String id = iq.attributeValue("id", "");
        String type = iq.attributeValue("type", "");
        List<Element> children = iq.elements();
        Element query = children.isEmpty() ? null : children.get(0);
        String ns = query == null ? "" : query.getNamespaceURI();
        if (!type.equals("get") && !type.equals("set")) {
            return; // results and errors need no answer
        } else if (ns.equals("jabber:iq:auth")) {
            authenticate(id, type, query);
        } else if (m_JID == null) {
            sendIQ(id, "error", "<error code='401' type='auth'><not-authorized xmlns='" + M_Stanzas + "'/></error>");
        } else if (ns.equals("jabber:iq:roster") && type.equals("get")) {
            sendIQ(id, "result", "<query xmlns='jabber:iq:roster'/>");
        } else if (ns.equals("jabber:iq:silent-market#vsc-ofs") && query.getName().equals("vsc_ofs")) {
            marketRequest(id, query);
        } else {
            sendIQ(id, "error", "<error code='501' type='cancel'><feature-not-implemented xmlns='" + M_Stanzas
                + "'/></error>");
        }
    }

    // jabber:iq:auth: a get lists the fields, a set logs in with a plain password
    private void authenticate(String id, String type, Element query) {
        String user = query.elementTextTrim("username");
        if (type.equals("get")) {
            sendIQ(id, "result", "<query xmlns='jabber:iq:auth'><username>" + escape(user == null ? "" : user)
                + "</username><password/><resource/></query>");
        } else if (m_JID == null && m_Gateway.checkUser(user, query.elementText("password"))) {
            String resource = query.elementTextTrim("resource");
            m_JID = user + "@" + m_Gateway.getDomain() + "/" + (resource == null ? "ofs" : resource);
            sendIQ(id, "result", "");
            m_Gateway.addSession(this);
        } else {
            sendIQ(id, "error", "<error code='401' type='auth'><not-authorized xmlns='" + M_Stanzas + "'/></error>");
        }
    }

    // REQ_svm_message: the market's reply blob, or an IQ error for a bad route
    private void marketRequest(String id, Element query) {
        String head = "<vsc_ofs xmlns='jabber:iq:silent-market#vsc-ofs'><opcode>REP_svm_message</opcode>";
        ABCMarket market = m_Gateway.getMarket(query.elementTextTrim("sv_market"));
        if (!"REQ_svm_message".equals(query.elementTextTrim("opcode")) || market == null) {
            sendIQ(id, "error", head + "<errcode>404</errcode><errmsg>no such market or request: "
                + escape(String.valueOf(query.elementTextTrim("sv_market"))) + "</errmsg></vsc_ofs>");
            return;
        }
        String blob = market.handle(query.elementTextTrim("msg_blob"), this);
        // an encrypted reply is base64; a refusal is a plain error block
        sendIQ(id, blob.startsWith("<") ? "error" : "result", head + "<rep_blob>" + escape(blob)
            + "</rep_blob></vsc_ofs>");
    }

    private void sendIQ(String id, String type, String body) {
        send("<iq type='" + type + "' id='" + escape(id) + "' from='" + escape(m_Gateway.getDomain()) + "'"
            + (m_JID == null ? "" : " to='" + escape(m_JID) + "'") + ">" + body + "</iq>");
    }
}
