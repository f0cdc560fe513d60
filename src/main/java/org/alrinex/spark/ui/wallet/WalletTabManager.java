package org.alrinex.spark.ui.wallet;

/**
 * Manages the wallet's own panes; the market screens use its home pane.
 */
public class WalletTabManager {

    private HomePane m_HomePane;

    /**
     * Create the wallet tab manager and its home pane.
     */
    public WalletTabManager() {
        // The pane is made once here, so every caller of getHomePane gets the same instance.
        m_HomePane = new HomePane();
    }

    /**
     * Return the wallet's home pane.
     *
     * @return the home pane
     */
    public HomePane getHomePane() {
        return m_HomePane;
    }
}
