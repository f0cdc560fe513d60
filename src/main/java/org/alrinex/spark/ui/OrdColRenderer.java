/*
 * Draws each header of a table with columns 0 to 6 as a read-only, right-aligned text field on a
 * grey background, in 13-point SansSerif, bold only for column 2. One panel is reused for every
 * header: each call empties it and adds a new field, and the grid layout stretches that field over
 * the whole panel.
 */
package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Renderer class for table column headers.
 *
 */
public final class OrdColRenderer extends JPanel implements TableCellRenderer {


    /**
     * Class constructor.
     */
    public OrdColRenderer() {
        setLayout(new GridLayout());
    }


    /**
     * Implements TableCellRenderer interface which returns
     * renderer for table column header.
     *
     */
    public Component getTableCellRendererComponent(JTable vtab,
       Object colValue, boolean isSelected, boolean hasFocus,
       int row, int column) {

        // Columns outside 0 to 6 get no header component at all.
        if((column < 0) || (column > 6)) {
            return null;
        }
        String header = (String) colValue;
        // The panel is reused, so old fields must be removed first; otherwise each repaint would
        // add another field.
        removeAll();
        JTextField head = new JTextField(header);
        head.setDropTarget(null);
        head.setHorizontalAlignment(SwingConstants.TRAILING);   // right for LTR
        head.setEditable(false);
        head.setBackground(new Color(214, 217, 223));

        // set bold font for the amount column
        int sz = 13;
        Font disp = null;
        if(column== 2) {
            disp = new Font("SansSerif", Font.BOLD, sz);
        }
        else {
            disp = new Font("SansSerif", Font.PLAIN, sz);
        }
        head.setFont(disp);
        add(head);

        return this;
    }
}
