package org.alrinex.spark.ui.svm.abc;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svm.WorkPane;

/**
 * ABC work pane base class, providing a button to return to the
 * holdings screen.
 */
public class AWorkPane extends WorkPane
{
    /**
     * The Back button is created here but not placed; subclasses decide where m_MainButton goes.
     */
    public AWorkPane(WalletClient plugin, AHomePane home, ATabManager mgr)
    {
        super(plugin, home, mgr);

        // Create the Back button - pressing goes back to main screen
        AbstractAction goMain = new AbstractAction("Back to Holdings") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The transition is queued and then made, so it goes through the tab manager's
                // queue rather than calling doState directly.
                m_TabManager.queueTransition(new Integer(MTabManager.M_GO_MAIN_MENU));
                m_TabManager.makeTransition();
            }
        };
        m_MainButton = new JButton(goMain);
        m_MainButton.setToolTipText("Return to holdings menu");
        m_MainButton.setFont(MTabManager.M_ButtonFont);
    }

    @Override
    public void prepDisplay()
    {
        // Subclasses must override this; the base version only logs.
        Log.error("Base class prepDisplay() should not be called");
    }
}
