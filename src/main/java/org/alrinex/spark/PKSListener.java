package org.alrinex.spark;

import java.security.PublicKey;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * Obtains public keys of value providers (SVMs) from the OFS gateway's key
 * server.
 */
public class PKSListener {

    /** <vsc_pks> element and namespace */
    private static final String M_ElementName = "vsc_pks";
    /**
     * Must match the namespace the key server uses; the same element and namespace also pick the
     * reply's extension out below.
     */
    private static final String M_Namespace = "jabber:message:silent-market#vsc-pks";

    private WalletClient m_Plugin;

    /**
     * The key query carried by an outgoing message.
     */
    static final class PKSRequest implements PacketExtension {
        private String m_VPid;

        PKSRequest(String vpId) {
            m_VPid = vpId;
        }

        public String getElementName() {
            return M_ElementName;
        }

        public String getNamespace() {
            return M_Namespace;
        }

        public String toXML() {
            // The Id is XML-escaped so characters such as & or < in it cannot break the element.
            return "<" + M_ElementName + " xmlns=\"" + M_Namespace + "\">"
                + "<opcode>REQ_pubkey</opcode>"
                + "<VPid>" + StringUtils.escapeForXML(m_VPid) + "</VPid>"
                + "</" + M_ElementName + ">";
        }
    }

    /**
     * Create a key server client for the plugin's OFS connection.
     *
     * @param plugin
     *            the WalletClient plugin
     */
    public PKSListener(WalletClient plugin) {
        m_Plugin = plugin;
    }

    /**
     * Ask the key server for a value provider's public key, and wait for the
     * reply up to the plugin's timeout.
     *
     * @param id
     *            the value provider's Id, e.g. ABC@ofs.example
     * @return the public key, or null if the Id is unknown or no reply came
     */
    public PublicKey obtainVPpubkey(String id) {
        XMPPConnection conn = m_Plugin.getOFSConnection();
        if ((conn == null) || !conn.isConnected()) {
            Log.error("Cannot query key server without OFS gateway connection");
            return null;
        }
        VscState stData = m_Plugin.getVscState();
        // The counter makes each query's packet Id distinct, e.g. "pks_7", so the collector
        // matches only this query's reply.
        String pId = "pks_" + stData.getNextOFSid();
        Message pksReq = new Message(conn.getServiceName());
        pksReq.setFrom(conn.getUser());
        pksReq.setPacketID(pId);
        pksReq.addExtension(new PKSRequest(id));
        // The collector is made before the send so a reply that arrives at once is not missed.
        PacketCollector repColl = conn.createPacketCollector(new PacketIDFilter(pId));
        conn.sendPacket(pksReq);
        stData.setLastActivity(pksReq);
        //
        // Wait for the reply carrying the same packet Id
        Packet reply = repColl.nextResult(m_Plugin.getTimeout());
        // Cancelling unregisters the collector from the connection, whether or not a reply came.
        repColl.cancel();
        if (reply == null) {
            Log.error("No reply from key server for " + id);
            return null;
        }
        //
        // No provider is registered for the reply, so Smack gives the
        // element's children as a DefaultPacketExtension
        PacketExtension pExt = reply.getExtension(M_ElementName, M_Namespace);
        // This also rejects a reply that has no such extension, as instanceof is false for null.
        if (!(pExt instanceof DefaultPacketExtension)) {
            Log.error("Key server reply without " + M_ElementName + " extension");
            return null;
        }
        DefaultPacketExtension pksRep = (DefaultPacketExtension) pExt;
        // An empty or missing pubkey means the server has no key for the Id; errmsg then gives its
        // reason and may be null.
        String pubkey = pksRep.getValue("pubkey");
        if ((pubkey == null) || pubkey.isEmpty()) {
            Log.error("Key server has no pubkey for " + id + ": " + pksRep.getValue("errmsg"));
            return null;
        }
        // Trimming drops whitespace or line breaks around the base64 text before it is decoded.
        return EncodingUtils.getPubkeyFromBase64Str(pubkey.trim());
    }
}
