/*
 * Builds the ABC home screen: a toolbar of six navigation actions placed in the shared menu bar, a
 * slot for the current work pane, and an optional toss-countdown progress bar, all stacked in a
 * teal panel. Each toolbar action queues a transition code on the tab manager and then makes it,
 * so every screen change goes through the manager. initCountdown creates the progress bar on first
 * use, rebuilds the layout to include it, and restarts a one-second timer whose CountdownUpdater
 * counts the bar down to zero. Account figures and the bettor id are held here behind setters that
 * ignore negative values.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JToolBar;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TrancheTableModel;
import org.alrinex.spark.ui.svm.MHomePane;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svm.WorkPane;

/**
 * This class extends JPanel to provide content for the MTabManager
 *
 */
public final class AHomePane extends MHomePane {

	private JToolBar m_MenuToolbar;
    private AbstractAction m_HomeAction;
    private AbstractAction m_TransfersAction;
    private AbstractAction m_ConfigAction;
    private AbstractAction m_PlayAction;
    private AbstractAction m_MarketAction;
    private AbstractAction m_StatsAction;

    /**
     * Created empty in the constructor and shared through getTrancheModel.
     */
    private TrancheTableModel m_TranchesModel;

    private int m_BettorId;
    private double m_AccountBTC;
    private double m_AvailSBC;
    private double m_AccountIB;

    public Font M_LabelFont;
    /**
     * Stays null until initCountdown first runs; buildHomePane checks it to decide whether the bar
     * gets a row.
     */
    private JProgressBar m_TossCountdown;
    private Timer m_CountdownTimer;
    private CountdownUpdater m_CountdownUpdate;

    /**
     * Runs on the timer's thread once per second, lowering the bar by one and recolouring it by
     * the seconds left.
     */
    protected class CountdownUpdater extends TimerTask {
        public void run() {
            if(m_TossCountdown == null) {
                Log.error("No progress bar to manipulate");
                return;
            }
            int cur = m_TossCountdown.getValue();
            // Math.max holds the value at zero, so a late tick after zero cannot go negative.
            int upd = Math.max(0, cur-1);
            m_TossCountdown.setValue(upd);
            m_TossCountdown.setString("Seconds until next toss: " + upd);
            // At zero the task cancels itself and shows the number of the toss that the stats pane
            // reports as next.
            if(upd == 0) {
                cancel();   // this task only: the timer may already be a new one
                ATabManager atm = (ATabManager)m_TabManager;
                long nToss = atm.getStatsPane().getNextToss();
                m_TossCountdown.setString("Toss " + nToss + " in progress.");
                m_TossCountdown.setToolTipText("<html>After countdown resets, use Refresh button<br/>on Holdings or Market screens to refresh data.</html>");
                m_TossCountdown.setForeground(Color.DARK_GRAY.brighter());
            }
            else if(upd <= 10) {
                m_TossCountdown.setForeground(Color.RED);
            }
            else if(upd <= 30) {
                m_TossCountdown.setForeground(Color.ORANGE.darker());
            }
            else {
                m_TossCountdown.setForeground(Color.GREEN.darker());
            }
        }
    }

    /**
     * The constructor calls the super constructor and builds the content for this pane.
     *
     * @param client WalletClient
     * @param mgr MTabManager
     */
	public AHomePane(WalletClient client, MTabManager mgr) {
		super(client, mgr);

        M_LabelFont = new Font("SansSerif", Font.BOLD, 13);
        m_TranchesModel = new TrancheTableModel(new ArrayList(), m_Plugin);

        // These must run before the toolbar is filled below, since each add reads the action field
        // they set.
        setHomeAction();
        setTransfersAction();
        setConfigAction();
        setPlayAction();
        setMarketAction();
        setStatsAction();

        java.awt.Font buttonFont = new java.awt.Font("SansSerif", java.awt.Font.BOLD, 13);
        m_MenuToolbar = new JToolBar(JToolBar.HORIZONTAL);
        java.awt.Dimension sepSz = new java.awt.Dimension(20,30);
        m_MenuToolbar.setFloatable(false);
        m_MenuToolbar.setRollover(true);
        m_MenuToolbar.setOpaque(true);
        m_MenuToolbar.setBorderPainted(false);
        m_MenuToolbar.setBackground(new Color(0xd2d2d2));

        // JToolBar.add(Action) returns the JButton it creates, so the cast is needed to style it;
        // the button text comes from the action name.
        JButton goHome = (JButton) m_MenuToolbar.add(m_HomeAction);
        goHome.setToolTipText("Return to ABC Holdings");
        goHome.setFont(buttonFont);
        goHome.setRolloverEnabled(true);
        m_MenuToolbar.addSeparator(sepSz);
        JButton transfers = (JButton) m_MenuToolbar.add(m_TransfersAction);
        transfers.setToolTipText("Transfer value to or from your wallet");
        transfers.setFont(buttonFont);
        transfers.setRolloverEnabled(true);
        m_MenuToolbar.addSeparator(sepSz);
        JButton goConfig = (JButton)m_MenuToolbar.add(m_ConfigAction);
        goConfig.setToolTipText("Configure your account settings");
        goConfig.setFont(buttonFont);
        goConfig.setRolloverEnabled(true);
        m_MenuToolbar.addSeparator(sepSz);
        JButton goPlay = (JButton)m_MenuToolbar.add(m_PlayAction);
        goPlay.setToolTipText("Start or stop game play");
        goPlay.setFont(buttonFont);
        goPlay.setRolloverEnabled(true);
        m_MenuToolbar.addSeparator(sepSz);
        JButton goMarket = (JButton)m_MenuToolbar.add(m_MarketAction);
        goMarket.setToolTipText("View status of your market orders");
        goMarket.setFont(buttonFont);
        goMarket.setRolloverEnabled(true);
        m_MenuToolbar.addSeparator(sepSz);
        JButton goStats = (JButton)m_MenuToolbar.add(m_StatsAction);
        goStats.setToolTipText("View global game statistics");
        goStats.setFont(buttonFont);
        goStats.setRolloverEnabled(true);
        m_MenuToolbar.add(Box.createHorizontalStrut(50));

        // Clears whatever the shared menu bar held and centres the toolbar between two glue
        // fillers.
        m_WorkBar.removeAll();
        m_WorkBar.add(Box.createHorizontalGlue());
        m_WorkBar.add(m_MenuToolbar);
        m_WorkBar.add(Box.createHorizontalGlue());
        m_WorkBar.setVisible(true);

	}

    /**
     * This method builds the content for the home screen: the menu bar, the
     * work pane and, when present, the toss countdown bar.
     */
    public void buildHomePane() {
        // Each call builds a new panel, so setWorkPane must later put it into the scroll pane's
        // viewport.
        GridBagLayout gbl = new GridBagLayout();
        m_HomePane = new JPanel(gbl);

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weighty = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

        // gridheight matches the number of stacked components: five with the countdown bar, four
        // without.
        if(m_TossCountdown != null) {
            gbc.gridheight = 5;
        }
        else {
            gbc.gridheight = 4;
        }
        gbc.anchor = GridBagConstraints.CENTER;
        gbc.fill = GridBagConstraints.NONE;
        m_HomePane.add(Box.createVerticalGlue(), gbc);
        m_HomePane.add(m_WorkBar, gbc);
        m_HomePane.add(m_WorkPane, gbc);
        if(m_TossCountdown != null) {
            m_HomePane.add(m_TossCountdown, gbc);
        }
        m_HomePane.add(Box.createVerticalGlue(), gbc);
        m_HomePane.setBorder(null);
        m_HomePane.setBackground(new Color(0x008080));
    }

    /**
     * This method sets up and starts the countdown timer for the
     * next random number toss.
     *
     * @param maxVal int countdown contains the total seconds
     * @param curVal int containing the current setting
     */
    public void initCountdown(int maxVal, int curVal) {
        // clamp the current value to the max; log only when it exceeds double the max
        if(maxVal <= 0 || curVal > maxVal) {
            // With maxVal 60, a curVal of 90 is clamped to 60 silently, while 130 is logged and
            // clamped; a maxVal of 0 or less forces curVal to maxVal.
            if(curVal > (maxVal * 2)) {
                Log.error("Illegal countdown params, " + maxVal + ", " + curVal);
            }
            curVal = maxVal;
        }

        boolean doingInit = false;
        // The bar is created only once, so its maximum stays the maxVal of the first call; later
        // calls just reset its value.
        if(m_TossCountdown == null) {
            m_TossCountdown = new JProgressBar(0, maxVal);
            doingInit = true;
            m_TossCountdown.setBorderPainted(true);
            m_TossCountdown.setStringPainted(true);
            m_TossCountdown.setForeground(Color.DARK_GRAY);
            m_TossCountdown.setPreferredSize(new Dimension(490, 20));
        }

        m_TossCountdown.setValue(curVal);
        m_TossCountdown.setString("Seconds until next toss: " + curVal);
        // Clears the tooltip set by CountdownUpdater when the previous countdown reached zero.
        m_TossCountdown.setToolTipText("");

        // Cancelling the old timer first keeps only one updater ticking the bar.
        if(m_CountdownTimer != null) {
            m_CountdownTimer.cancel();
        }
        // A cancelled java.util.Timer cannot take new tasks, so a fresh timer and thread are made
        // on every call.
        m_CountdownTimer = new Timer("countdown");
        m_CountdownUpdate = new CountdownUpdater();
        // The first tick comes one second after scheduling, then every second at a fixed rate.
        m_CountdownTimer.scheduleAtFixedRate(m_CountdownUpdate, 1000L, 1000L);

        // Only the call that created the bar rebuilds the layout, since only then does the bar
        // need its own row.
        if(doingInit) {
            buildHomePane();
        }
        revalidate();
    }

    /**
     * This method stops the countdown timer or does nothing if the timer is not running.
     */
    public void stopCountdown() {
        // The progress bar remains on screen showing its last value and text; only the ticking
        // stops.
        if(m_CountdownTimer != null) {
            m_CountdownTimer.cancel();
        }
        m_CountdownTimer = null;
        m_CountdownUpdate = null;
    }

    /**
     * This method installs the given work pane after calling its prepDisplay method.
     * The final step sets the home pane within the scroll pane which holds it.
     *
     * @param workPane WorkPane to display, or null to keep the current one
     */
    public void setWorkPane(WorkPane workPane) {
        // prepDisplay runs before the swap so the screen can fill its content first; with null the
        // current content stays but the layout is still refreshed.
        if(workPane != null) {
            workPane.prepDisplay();
            m_WorkPane.removeAll();
            m_WorkPane.add(workPane);
        }

        m_HomePane.revalidate();
        // Puts the current home panel into the viewport, which also shows a panel rebuilt by
        // buildHomePane.
        m_ScrollPane.setViewportView(m_HomePane);
    }

    /**
     * Each navigation action follows the same order: queue one transition code, then ask the
     * manager to perform it.
     */
    private void setHomeAction() {
        m_HomeAction = new AbstractAction("Holdings") {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_TabManager.queueTransition(new Integer(MTabManager.M_GO_MAIN_MENU));
                m_TabManager.makeTransition();
            }
        };
    }

    private void setTransfersAction() {
         m_TransfersAction = new AbstractAction("Transfers") {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_TabManager.queueTransition(new Integer(ATabManager.M_GO_TRANSFERS));
                m_TabManager.makeTransition();
            }
        };
    }

    private void setConfigAction() {
         m_ConfigAction = new AbstractAction("Config") {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_TabManager.queueTransition(new Integer(ATabManager.M_GO_CONFIG));
                m_TabManager.makeTransition();
            }
        };
    }

    private void setPlayAction() {
         m_PlayAction = new AbstractAction("Play") {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_TabManager.queueTransition(new Integer(ATabManager.M_GO_PLAY));
                m_TabManager.makeTransition();
            }
        };
    }

    private void setMarketAction() {
         m_MarketAction = new AbstractAction("Market") {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_TabManager.queueTransition(new Integer(ATabManager.M_GO_MARKET));
                m_TabManager.makeTransition();
            }
        };
    }

    private void setStatsAction() {
         m_StatsAction = new AbstractAction("Stats") {
            public void actionPerformed(java.awt.event.ActionEvent ae) {
                m_TabManager.queueTransition(new Integer(ATabManager.M_GO_STATS));
                m_TabManager.makeTransition();
            }
        };
    }

    /**
     * These setters keep the previous value when given a negative number; for example
     * setAccountBTC(-1.5) leaves the balance unchanged.
     */
    public void setAccountBTC(double btc) {
        if(btc >= 0d) {
            m_AccountBTC = btc;
        }
    }

    public void setAvailSBC(double sbc) {
        if(sbc >= 0d) {
            m_AvailSBC = sbc;
        }
    }

    public void setAccountIB(double ib) {
        if(ib >= 0d) {
            m_AccountIB = ib;
        }
    }

    public void setBettorId(int bettorId) {
        if(bettorId >= 0) {
            m_BettorId = bettorId;
        }
    }

    public TrancheTableModel getTrancheModel() {
        return m_TranchesModel;
    }

    public double getAccountBTC() {
        return m_AccountBTC;
    }

    public double getAccountIB() {
        return m_AccountIB;
    }

    public double getAvailSBC() {
        return m_AvailSBC;
    }

    public int getBettorId() {
        return m_BettorId;
    }

    public JProgressBar getCountdown() {
        return m_TossCountdown;
    }

    /**
     * Converts a UTC date to a local date by adding the current zone offset
     * and DST offset of the default time zone.
     *
     * @param utc Date in UTC; when null, the current date is returned
     * @return Date shifted to the user's local zone
     */
    public Date localUTCdate(Date utc) {
        // A null input yields the current time, not an error.
        if(utc == null) {
            return new Date();
        }
        Calendar cal = Calendar.getInstance();
        // The offsets come from the current moment, not from the given date, so a date on the
        // other side of a DST change gets today's offset; in a zone one hour ahead with DST
        // active, 3,600,000 + 3,600,000 ms are added, turning 10:00 into 12:00.
        int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET);
        int dstOffsetMillis = cal.get(Calendar.DST_OFFSET);
        return new Date(utc.getTime() + gmtOffsetMillis + dstOffsetMillis);
    }

    // Cancel the countdown timer if it is still running
    @Override
    protected void finalize() throws Throwable {
        // The finally block makes sure super.finalize runs even if cancelling the timer throws.
        try {
            if(m_CountdownTimer != null) {
                m_CountdownTimer.cancel();
                m_CountdownTimer = null;
            }
        }
        finally {
            super.finalize();
        }
    }
}
