package org.alrinex.spark.ui;

import java.awt.Color;
import java.awt.Component;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.DiscountPolicy;
import org.alrinex.spark.IBOrder;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.StatsPane;

/**
 * Renderer for IB order table column rows,
 * basically highlights alternative table rows.
 *
 */
public final class IBOrderRenderer extends JLabel implements TableCellRenderer {

    private Border m_Border = null;
    private SimpleDateFormat m_DateFormatter = null;
    /**
     * Toss values are ten digits as yyMMddHHmm, two each for year, month, day, hour and minute;
     * m_DateFormatter re-renders them in a readable form.
     */
    private SimpleDateFormat m_TossFormatter = null;
    private IBOrderTableModel m_OrderModel;
    private WalletClient m_Plugin;


    /**
     * Defines an implementation of the JTable TableCellRenderer interface
     * which highlights table rows with alternating background colors.
     *
     */
    public IBOrderRenderer(IBOrderTableModel orderModel, WalletClient plugin) {
        m_OrderModel = orderModel;
        m_Plugin = plugin;
        setOpaque(true);
        m_Border = new EmptyBorder(5, 3, 5, 3);
        // date/time string format for rendering toss data
        m_TossFormatter = new SimpleDateFormat("yyMMddHHmm");
        m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm");
        return;
    }


    /**
     * This method is called each time a cell in a column
     * using this renderer needs to be rendered.
     *
     */
    public Component getTableCellRendererComponent(JTable  orderTable,
                                                   Object  colValue,
                                                   boolean isSelected,
                                                   boolean hasFocus,
                                                   int     row,
                                                   int     column) {

        // Note that the "row" supplied as a parameter is the View index of
        // the cell being rendered, but the interrogation of the OrderModel
        // for a given order requires a model index.

        int realRow = orderTable.convertRowIndexToModel(row);
        // The column is converted to the model index so the switch cases below match
        // IBOrderTableModel column numbers even after the user moves columns.
        column = orderTable.convertColumnIndexToModel(column);
        IBOrder order = m_OrderModel.getOrderAtRow(realRow);
        if(order == null) {
            return null;
        }

        // The remaining branches cast colValue by type, so a null value must return before them.
        if(colValue == null) {
            // prudence, an order sometimes disappears in intermediate screen
            // rendition while a sorting hovers
            return null;
        }

        // Font and alignment are reset for every cell because this one label is reused for all
        // cells; the Double branch then switches to the label font.
        setFont(m_Plugin.getWalletTabManager().getHomePane().M_TableFont);
        setForeground(UIManager.getColor("Table.foreground"));
        setHorizontalAlignment(SwingConstants.TRAILING);   // right for LTR

        // For non-defined plain table displays, set a background color
        // from the UIManager resources on even-numbered visible rows

        Color offWhite = UIManager.getColor("Table.alternateRowColor");
        // Parity uses the view row, not realRow, so striping follows the visible order after
        // sorting. Odd view rows are white and even rows use the alternate colour.
        if(row % 2 != 0) {
            setBackground(Color.WHITE);
        }
        else {
            setBackground(offWhite);
        }

        // amounts are specified as Double, show 4 fractional digits
        if(colValue instanceof Double) {

            Double val = (Double) colValue;
            // NumberFormat.getInstance() follows the default locale, so the decimal separator is
            // locale dependent. With grouping off and four fixed digits, 12345.5 shows as
            // 12345.5000.
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
            df.setGroupingUsed(false);
            df.setMaximumFractionDigits(4);
            df.setMinimumFractionDigits(4);
            setText( df.format( val.doubleValue() ) );
            setFont(m_Plugin.getWalletTabManager().getHomePane().M_LabelFont);

            // tooltip shows the current price per the order's discount policy
            ATabManager atm = (ATabManager) m_Plugin.getMarketplaceTabManager();
            StatsPane sp = atm.getStatsPane();
            double curDisc = 0.0;
            DiscountPolicy discPol = order.getPolicy();
            if(discPol == null) {
                setToolTipText("Amount of IB subject to order");
            }
            else {
                String polSpec = discPol.getSpecification();
                byte ordAge = order.getAge();
                // Precision drops to two digits only after setText above, so the amount keeps four
                // digits. The policy result is a fraction shown as a percentage, e.g. 0.975 gives
                // "97.50%".
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);
                // Any order type other than "buy" takes the sell branch.
                if( order.getOrderType().equals("buy") ) {
                    curDisc = DiscountPolicy.parseBuyPolicy(polSpec, ordAge, sp.getIBRatio());
                    setToolTipText("Current offer price: " + df.format(curDisc * 100.0) + "%");
                }
                else {
                    curDisc = DiscountPolicy.parseSellPolicy(polSpec, ordAge, sp.getIBRatio());
                    setToolTipText("Current asking price: " + df.format(curDisc * 100.0) + "%");
                }
            }
        }

        // entry time as Integer yymmddhhmm value

        else if(colValue instanceof Integer || colValue instanceof Long) {

            Number oId = (Number) colValue;
            Date tossTime = null;

            // Columns 0 and 1 arrive as Integer and column 3 as Long from IBOrderTableModel; both
            // use this branch.
            switch(column) {

              case 0:    // tranche ID, as Integer
                setText( oId.toString() );
                setToolTipText("Tranche which owns this order");
                break;

              case 1:    // order ID, as Integer
                setText( oId.toString() );
                setToolTipText("Unique order sequence number");
                break;

              case 3:  // entry Integer yymmddhhmm for order

                setText( oId.toString() );
                try {
                    // The same digits are parsed and formatted in the JVM default zone, so the
                    // clock values are unchanged and " UTC" is only a label. On a parse failure
                    // the text is still shown and only the error is logged.
                    tossTime = m_TossFormatter.parse( oId.toString() );
                    setToolTipText( m_DateFormatter.format(tossTime) + " UTC" );
                }
                catch(ParseException pe) {
                    Log.error("Invalid toss data format, " + oId, pe);
                }

                break;

              default:
                setToolTipText("unexpected Integer column, " + column);
                break;
            }
        }

        // order age is a Byte value in model

        else if(colValue instanceof Byte) {

            Byte orderAge = (Byte) colValue;

            switch(column) {

              case 4: // age of order, as Byte value
                setText( orderAge.toString() );
                if( order.getPolicy() == null ) {
                    setToolTipText( orderAge.toString() + " / unknown policy" );
                    break;
                }
                // The tooltip pairs current age with the policy maximum, e.g. "3 / 10" when the
                // specification allows ten tosses.
                Integer maxAge =
                    new Integer(
                       DiscountPolicy.policyMaxTosses( order.getPolicy().getSpecification() ) );
                setToolTipText( orderAge.toString() + " / " + maxAge.toString());
                break;

              default:
                setToolTipText("unexpected Byte column, " + column);
                break;
            }
        }

        // other render column types converted to String when
        // interrogating the table model for column values

        else if(colValue instanceof String) {

            String sVal = (String) colValue;

            switch (column) {

              case 5: // order type as buy or sell

                setText( sVal.toUpperCase() );
                // The tooltip is chosen from the order's own type, not from the cell text.
                if( order.getOrderType().equals("buy") ) {
                    setToolTipText("Your tranche is buying IB with BTC");
                }
                else {
                    setToolTipText("Your tranche is selling IB for BTC");
                }
                break;

              case 6: // discount policy name
                setText( sVal );
                DiscountPolicy discPol = order.getPolicy();
                if(discPol == null) {
                    setToolTipText("Unknown discount policy");
                    break;
                }

                // An empty specification means the order settles on the next toss.
                if( !discPol.getSpecification().isEmpty() ) {
                    setToolTipText(discPol.getSpecification());
                }
                else {
                    setToolTipText("(immediate settlement on next toss)");
                }
                break;

              default:
                setToolTipText("unexpected String column, " + column);
                break;
            }
        }

        // unexpected render column types

        else {
            // colValue cannot be null here because nulls returned earlier.
            Log.error("Unexpected column data type in IB order renderer, " + colValue.getClass());
            setText("column type error");
        }

        setBorder(m_Border);
        return this;
    }
}
