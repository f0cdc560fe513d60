package org.alrinex.spark.ui;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.net.URL;
import java.util.concurrent.LinkedBlockingQueue;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;

/**
 * Abstract class for tabbed panel managers, which run a
 * state machine driven by a queue of state transition requests.
 *
 */
public abstract class TabManager extends JPanel {

    protected WalletClient m_Plugin = null;
    protected int m_State  = 0;  // state for implementing state machine
    public final JLabel M_InfoIcon;
    private LinkedBlockingQueue<Integer> m_StateQueue;
    protected boolean m_LoginInit; // false if still in first GUI update following login


    /**
     * Constructs a TabManager with the indicated plugin.
     */
    public TabManager(WalletClient plugin) {

        m_Plugin = plugin;
        // Capacity 5: queueTransition blocks once five requests are pending, until makeTransition
        // takes one.
        m_StateQueue = new LinkedBlockingQueue<Integer>(5);

        setLayout(new GridLayout());
        setBorder(null);  // apparently superfluous
        setPreferredSize(new Dimension(520, 475));

        Class pluginClass =  m_Plugin.getClass();
        // The path is resolved relative to the plugin class's package.
        URL imgURL = pluginClass.getResource("images/info16x16Flat.png");
        ImageIcon infoIcon = null;
        if(imgURL == null) {
            Log.error("Could not find " + "images/info16x16Flat.png");
        }
        else {
            infoIcon = new ImageIcon(imgURL, "info icon");
        }
        // With no image found, the label is built with a null icon and shows nothing.
        M_InfoIcon = new JLabel(infoIcon);

        return;
    }


    /**
     * Receives each dequeued state; 0 is never queued.
     */
    protected abstract void doState(int newState);


    public boolean getLoginInitState() {
        return m_LoginInit;
    }

    public int getCurrentState() {
        return m_State;
    }

    public void showError(String errMsg, String cause, String action) {

        StringBuilder msg = new StringBuilder(256);
        msg.append ( "Error: " + errMsg + "\n" );
        // cause and action must be non-null; an empty string omits that line.
        if( !cause.isEmpty() ) {
            msg.append( "Cause: " + cause + "\n" );
        }
        if( !action.isEmpty() ) {
            msg.append( "Suggested action: " + action + "\n" );
        }
        JOptionPane.showMessageDialog( this,
                                       msg.toString(),
                                       "Error encountered",
                                       JOptionPane.ERROR_MESSAGE );
    }

    public void showError(String errMsg, String cause) {
        showError(errMsg, cause, "");
    }

    public void showError(String errMsg) {
        showError(errMsg, "", "");
    }

    public void showInfo(String msg) {

        if( (msg == null) || msg.isEmpty() ) return;

        int lnMax = 50; // very rough line length limit
        int ttt;
        StringBuilder msb = new StringBuilder(msg.length() * 2);

        // Messages of 50 characters or fewer are shown unwrapped.
        if(msg.length() > lnMax) {
            int tokLen;
            int lnCnt = 0;
            // Splitting on single whitespace drops existing newlines and gives empty tokens for
            // repeated spaces. Example: two 30-character words give 31 then 61 > 50, so the second
            // starts a new line. A word longer than 50 still sits on its own line.
            String[] tokens = msg.split("\\s");
            for(ttt=0; ttt < tokens.length; ttt++) {
                tokLen = tokens[ttt].length();
                if( (lnCnt + tokLen) <= lnMax ) {
                    msb.append( tokens[ttt] + " ");
                    lnCnt += tokLen + 1;  // adjust one space added to token
                }
                else {
                    msb.append( "\n" + tokens[ttt] + " ");
                    lnCnt = tokLen + 1;   // new token and space begins line
                }
            }
        }
        else {
        msb.append(msg);
        }

        JOptionPane.showMessageDialog( this,
                                       msb,
                                       "Information",
                                       JOptionPane.INFORMATION_MESSAGE );
        return;
    }

    public void showWarning(String msg) {

        if( (msg == null) || msg.isEmpty() ) return;

        int lnMax = 50; // very rough line length limit
        int ttt;
        StringBuilder msb = new StringBuilder(msg.length() * 2);

        if(msg.length() > lnMax) {
            int tokLen;
            int lnCnt = 0;
            // Same wrapping rule as showInfo.
            String[] tokens = msg.split("\\s");
            for(ttt=0; ttt < tokens.length; ttt++) {
                tokLen = tokens[ttt].length();
                if( (lnCnt + tokLen) <= lnMax ) {
                    msb.append( tokens[ttt] + " ");
                    lnCnt += tokLen + 1;  // adjust one space added to token
                }
                else {
                    msb.append( "\n" + tokens[ttt] + " ");
                    lnCnt = tokLen + 1;   // new token and space begins line
                }
            }
        }
        else {
        msb.append(msg);
        }

        JOptionPane.showMessageDialog( this,
                                       msb,
                                       "Warning",
                                       JOptionPane.WARNING_MESSAGE );
        return;
    }



    /**
     * Put a state value into the tab manager queue for later processing.
     * No precautions are taken to determine legality of requests,
     * that is assumed to be the responsibility of the caller.
     *
     * While it is theoretically possible to have multiple components
     * request state transitions between successive iterations of
     * state handling loops, it is extremely unlikely that this
     * situation will ever occur with the current design.
     *
     */
    public void queueTransition(Integer state) {

        // Zero is rejected, so doState never receives 0.
        if( (state == null) || (state == 0) ) {
            Log.error("Invalid state queue request");
            return;
        }

        try {
            m_StateQueue.put(state);
        }
        catch(InterruptedException ie) {
            Log.error("Got interrupt queueing state transition to " + state, ie);
        }

        return;
    }


    /**
     * Extract the first valid state from the state transition queue,
     * and process it, resolving a given state request. State transition
     * queue items reflect requests made by components to move the
     * state machine from its current state to another particular state.
     *
     */
    public synchronized void makeTransition() {

        // poll does not block; each call handles at most one queued state. The method is
        // synchronized, so doState calls never overlap.
        Integer qHead = m_StateQueue.poll();
        if(qHead == null) {
            // might just mean queue empty, but should never happen
            Log.error("Empty TabManager state transition queue");
        }
        else {
            doState( qHead.intValue() );
        }

        return;
    }


    /**
     * Resets the m_LoginInit member variable, indicating
     * the data display after login returned from sign-in
     * has now been refreshed.
     */
    protected void resetFirstLogin() {

        m_LoginInit = false;
        return;
    }

    /**
     * Implemented by subclass to reset gui components
     * in preparation for eventual deallocation of object.
     */
    public abstract void deallocatePanes();


}
