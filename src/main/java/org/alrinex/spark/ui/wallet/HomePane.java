package org.alrinex.spark.ui.wallet;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;

/**
 * The wallet's home pane. The market screens take their fonts and title
 * colour from it.
 */
public class HomePane extends JPanel {

    /**
     * Public final fields that other screens read directly, so each pane keeps the same fonts and
     * colour for its whole life.
     */
    public final Font M_HeaderFont = new Font("SansSerif", Font.BOLD, 14);
    public final Color M_TitleBackgroundColor = new Color(0xc8d4e0);
    public final Font M_TableFont = new Font("SansSerif", Font.PLAIN, 13);
    public final Font M_LabelFont = new Font("SansSerif", Font.BOLD, 13);
}
