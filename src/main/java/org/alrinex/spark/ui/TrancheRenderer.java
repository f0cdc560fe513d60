package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCTranche;
import org.alrinex.spark.WalletClient;

/**
 * Renderer for tranche table column rows,
 * basically highlights alternative table rows.
 *
 */
public final class TrancheRenderer extends JLabel implements TableCellRenderer {

    private Border m_Border = null;
    private TrancheTableModel m_TrancheModel;
    private WalletClient m_Plugin;


    /**
     * Defines an implementation of the JTable TableCellRenderer interface
     * which highlights table rows with alternating background colors.
     *
     */
    public TrancheRenderer(TrancheTableModel trancheModel, WalletClient plugin) {
        m_TrancheModel = trancheModel;
        m_Plugin = plugin;
        setOpaque(true);
        m_Border = new EmptyBorder(3,3,3,3);
        return;
    }

    /**
     * This method is called each time a cell in a column
     * using this renderer needs to be rendered.
     *
     */
    public Component getTableCellRendererComponent(JTable  trancheTable,
                                                   Object  colValue,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int     row,
                                                   int     column) {

        // Note that the "row" supplied as a parameter is the View index of
        // the cell being rendered, but the interrogation of the TrancheModel
        // for a given tranche requires a model index.

        int realRow = trancheTable.convertRowIndexToModel(row);
        // The column is converted to the model index so the switch cases match TrancheTableModel
        // column numbers after columns move.
        column = trancheTable.convertColumnIndexToModel(column);
        ABCTranche tranche = m_TrancheModel.getTrancheAtRow(realRow);
        if(tranche == null) {
            return null;
        }

        if(colValue == null) {
            // prudence, a tranche sometimes disappears in intermediate screen
            // rendition while runtime page/table data manipulation is underway
            return null;
        }

        // Font, colours and alignment are reset per cell because this one label renders every
        // cell.
        setFont(m_Plugin.getWalletTabManager().getHomePane().M_TableFont);
        setForeground(UIManager.getColor("Table.foreground"));
        setHorizontalAlignment(SwingConstants.TRAILING);   // right for LTR

        // For non-defined plain table displays, set a background color
        // from the UIManager resources on even-numbered visible rows

        Color offWhite = UIManager.getColor("Table.alternateRowColor");
        // Stripes follow the view row, so they stay alternating after sorting.
        if(row % 2 != 0) {
            setBackground(Color.WHITE);
        }
        else {
            setBackground(offWhite);
        }


        // for the select button column

        if(colValue instanceof JRadioButton) {

            // The button comes from the model and is returned as the cell component itself, so its
            // tooltip, opacity and background are set here to match the row stripe.
            JRadioButton rb = (JRadioButton) colValue;

            if(m_TrancheModel.getSelectMode() == TrancheTableModel.M_SelectSingle ) {
                rb.setToolTipText("Click here to select this tranche");
                rb.setText(""); // no text for button
                rb.setOpaque(true);
                rb.setHorizontalAlignment(SwingConstants.CENTER);

                if(row % 2 != 0) {
                    rb.setBackground(Color.WHITE);
                }
                else {
                    rb.setBackground(offWhite);
                }

                return rb;
            }
            else {
                // Outside single-select mode the button column renders nothing.
                return null;
            }
        }


        // amounts are specified as Double, show 4 fractional digits
        // for special BTC values

        else if(colValue instanceof Double) {

            Double val = (Double) colValue;
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();

            df.setGroupingUsed(false);
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            setText( df.format( val.doubleValue() ) );

            switch(column) {
              case 2:
                setToolTipText("Total starting funding (in BTC)");
               break;
              case 3:
                setToolTipText("Current balance in BTC");
                break;
              case 4:
                setToolTipText("Current balance in IB");
                break;
              case 7:

                // A nonzero order ID means an open market order exists.
                if(tranche.getOrderId() != 0) {
                    String tool = "Betting suspended until open market order is resolved";
                    setToolTipText(tool);
                }
                else {   // compute current bet
                    // Bet = increment × 2^losses, capped by the chip balance. Example: 0.0010
                    // after 3 losses is 0.0080, and a 0.0050 balance caps it at 0.0050.
                    double btcBet = tranche.getBetIncrement();
                    double doublings = Math.pow(2.0, tranche.getLossCount() );
                    btcBet *= doublings;
                    btcBet = Math.min (btcBet, tranche.getBTCChipBalance() );
                    // Example: 0.0080 BTC gives 0.0049 IB at four digits.
                    double ibBet = btcBet / 1.6180339887;
                    String tool = "Next wager: " + df.format(btcBet) + " BTC, " +
                                  df.format(ibBet) + " IB";
                    setToolTipText(tool);
                }

                break;
              default:
                Log.error("Unexpected Double column, " + column);
                break;
            }
        }

        // cash-out ratio is specified as a Float percentage

        else if(colValue instanceof Float) {

            Float val = (Float) colValue;
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setGroupingUsed(false);
            df.setMaximumFractionDigits(2);
            df.setMinimumFractionDigits(2);

            // The value is already a percentage, e.g. 105.5 shows "105.50%".
            setFont(m_Plugin.getWalletTabManager().getHomePane().M_LabelFont);
            setText( df.format( val.doubleValue() ) + "%" );
            setToolTipText("Ratio of current cash-out value to starting funding");

            // Exactly 100 keeps the stripe colour; above is green and below is red.
            if( val.doubleValue() > 100 ) {
                setBackground(Color.GREEN.brighter());
            }
            else if( val.doubleValue() < 100 ) {
                setBackground(Color.RED);
            }
        }

        // tranche id and order id values are specified as Integer

        else if(colValue instanceof Integer) {

            Integer oId = (Integer) colValue;
            setText( oId.toString() );

            switch(column) {

              case 1:
                setToolTipText("Tranche ID within your account");
                break;
              case 9:

                // An order ID of 0 means no open order.
                if(oId.intValue() == 0) {
                    setToolTipText("No open order for this tranche");
                }
                else {
                    String tool = "ID of open order to buy or sell IB (see Market)";
                    setToolTipText(tool);
                }

                break;
              default:
                setToolTipText("Unexpected Integer column, " + column);
                break;
            }
        }

        // betting iteration and consecutive losses are Byte values

        else if(colValue instanceof Byte) {

            Byte bCnt = (Byte) colValue;
            setText( bCnt.toString() );

            switch(column) {

              case 6: // betting iteration
                if(bCnt.intValue() == 0) {
                    setToolTipText("Tranche is not betting");
                }
                else {
                    setToolTipText("Martingale betting iteration");
                }
                break;

              case 8: // consecutive losses
                if(bCnt.intValue() == 0) {
                    // Zero losses at iteration 1 is reported as a reset rather than a win.
                    if(tranche.getIteration() == 1) {
                        setToolTipText("Loss count was reset");
                    }
                    else {
                        setToolTipText("Last toss was a win");  // not necessarily
                    }
                }
                else {
                    setToolTipText("Consecutive losses");
                }
                break;
              default:
                setToolTipText("Unexpected Byte column, " + column);
                break;
            }
        }

        // Boolean for bonus eligibility

        else if (colValue instanceof Boolean) {

            Boolean flag = (Boolean) colValue;

            if(flag.booleanValue() == true) {
                setText("Yes");
                setToolTipText("Tranche is receiving bonus IB subsidy");
                // Pink replaces the stripe colour for bonus tranches.
                setBackground(Color.PINK);
            }
            else {
                setText("No");
                setToolTipText("Tranche is not receiving bonus IB");
            }
        }
        else {
            // colValue cannot be null here because nulls returned earlier.
            Log.error("Unexpected column data type in tranche renderer, " + colValue.getClass());
            setText("column type error");
        }

        setBorder(m_Border);
        return this;

    }  // end method getTableCellRendererComponent()


}  // end class TrancheRenderer
