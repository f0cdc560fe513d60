package org.alrinex.spark;

import org.jivesoftware.smack.packet.Packet;

/**
 * The state of the wallet's session with the OFS gateway: whether it is
 * logged in, the packet Id counter, and the last packet sent.
 */
public class VscState {

    /**
     * Volatile so that isLoggedIn, which takes no lock, sees a change made on another thread.
     */
    private volatile boolean m_LoggedIn;
    private long m_OFSid;
    private Packet m_LastPacket;
    private long m_LastActivity;

    /**
     * Tell whether the wallet is logged in to the OFS gateway.
     *
     * @return true once the OFS login succeeded
     */
    public boolean isLoggedIn() {
        return m_LoggedIn;
    }

    /**
     * Record whether the wallet is logged in to the OFS gateway.
     *
     * @param loggedIn
     *            true once the OFS login succeeded
     */
    public void setLoggedIn(boolean loggedIn) {
        m_LoggedIn = loggedIn;
    }

    /**
     * Return a new packet Id number, a different one each call.
     *
     * @return the next packet Id number
     */
    public synchronized long getNextOFSid() {
        // Synchronized so two threads never get the same number; the first call returns 1.
        return ++m_OFSid;
    }

    /**
     * Record a packet sent to the OFS gateway, and the time it was sent.
     *
     * @param packet
     *            the packet sent
     */
    public synchronized void setLastActivity(Packet packet) {
        m_LastPacket = packet;
        // Milliseconds since the epoch, taken when the packet is recorded.
        m_LastActivity = System.currentTimeMillis();
    }
}
