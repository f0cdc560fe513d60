package org.alrinex.spark.ui;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.IBOrder;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.StatsPane;

/**
 * TableModel for in-flight IB orders.
 *
 */
public final class IBOrderTableModel extends AbstractTableModel {

    /**
     * Array order defines the column numbers used by getValueAt and by both renderers' switches;
     * reordering names requires changing all of them.
     */
    private final String[] M_ColumnNames =
        { "ID", "Order #", "Amount", "Entered", "Age", "Type", "Policy" };
    private ArrayList<IBOrder>  m_OrderList;  // subject orders for model
    private WalletClient m_Plugin;

    /**
     * Class constructor.
     *
     */
    public IBOrderTableModel(ArrayList<IBOrder> orders, WalletClient plugin) {
        // The supplied list is kept, not copied, so adds, merges, removals and the finalizer also
        // change the caller's list.
        m_OrderList = orders;
        m_Plugin = plugin;
        return;
    }

    /**
     * Overrides superclass abstract method to specify
     * number of rows in this table.
     *
     */
    public int getRowCount() {
        return m_OrderList.size();
    }

    /**
     * Overrides superclass abstract method to specify
     * number of columns in this table.
     *
     */
    public int getColumnCount() {
        return M_ColumnNames.length;
    }

    /**
     * Overrides superclass method to specify
     * name of a column in the table.
     *
     */
    public String getColumnName(int col) {
        if( (col < 0) || (col >= M_ColumnNames.length) ) {
            return null;
        }
        return M_ColumnNames[col];
    }

    /**
     * Overrides superclass abstract method to return
     * value to display at specified table coordinates.
     *
     */
    public Object getValueAt(int row, int col) {

        // A column above 6 passes this check, logs in the default case and yields null.
        if( (row >= m_OrderList.size()) || (row < 0)  || (col < 0) ) {
            return null;
        }

        IBOrder order = m_OrderList.get(row);
        if(order == null) {
            return null;
        }

        Object ret = null;
        switch(col) {
          case 0:   // tranche ID
            // The boxed type of each column selects the renderer branch: Integer, Double, Long,
            // Byte, then String.
            Integer tId = new Integer(order.getTrancheId());
            ret = tId;
            break;

          case 1:   // order ID
            Integer oId = new Integer(order.getOrderId());
            ret = oId;
            break;

          case 2:   // amount
            Double amt = new Double(order.getQuantity());
            ret = amt;
            break;

          case 3:   // entry toss
            // Long because yyMMddHHmm values from year 22 onward, e.g. 2200000000, exceed
            // Integer.MAX_VALUE of 2147483647.
            Long toss = new Long(order.getEntryToss());
            ret = toss;
            break;

          case 4:   // age in tosses
            Byte age = new Byte(order.getAge());
            ret = age;
            break;

          case 5:   // order type
            String otype = new String(order.getOrderType());
            ret = otype;
            break;

          case 6:   // policy name
            // A missing policy yields an empty name rather than null, so the renderer still draws
            // the cell.
            String policy = order.getPolicy() == null ? "" : new String(order.getPolicy().getName());
            ret = policy;
            break;

          default:
            Log.error("Impossible order column number," + col);
            break;
        }
        return ret;
    }

    /**
     * Overrides superclass method to return the expected
     * object type of the data in the indicated column.
     */
    public Class getColumnClass(int col) {
            // Column classes come from row 0; an empty model reports String for every column.
            Object val = getValueAt(0, col);
            if(val != null) {
                return val.getClass();
            }
            return String.class;
    }

    /**
     * Return a copy of the model OrderList.
     */
    public ArrayList<IBOrder> getOrderList() {
        return new ArrayList<IBOrder>(m_OrderList);
    }

    /**
     * Return IBOrder, if any, at indicated row no.
     */
    public IBOrder getOrderAtRow(int row) {
        if( (row >= m_OrderList.size()) || (row < 0) ) {
            return null;
        }
        return m_OrderList.get(row);
    }

    /**
     * Return the AMOUNT total of all buy orders in model.
     */
    public double getBuyTotal() {

        double bTot = 0.0;
        IBOrder ord;
        Iterator<IBOrder> iter = m_OrderList.iterator();

        while( iter.hasNext() ) {
            ord = iter.next();
            // Entries must be non-null here; addOrder rejects nulls but mergeOrders does not.
            if( ord.getOrderType().equals("buy") ) {
                bTot += ord.getQuantity();
            }
        }
        return bTot;
    }

    /**
     * Add an order to the OrderList.
     * Null or duplicate orders are ignored.
     */
    public void addOrder(IBOrder order) {

        // Duplicates are detected with IBOrder.equals.
        if( (order == null) || m_OrderList.contains(order) ) {
            return;
        }
        m_OrderList.add (order);
        fireTableDataChanged();    // will update table views appropriately
        return;
    }

    /**
     * Replace OrderList with provided one, update view.
     * If NULL or empty list provided, the table will be cleared.
     * Does NOT perform null entry check on supplied orderList.
     */
    public void mergeOrders(List<IBOrder> orderList) {

        // The list is cleared before the null check so a null or empty argument empties the table.
        m_OrderList.clear();
        if( (orderList == null) || orderList.isEmpty() ) {
            fireTableDataChanged();
            return;
        }
        m_OrderList.addAll(orderList);
        fireTableDataChanged();        // update table views
        return;
    }

    /**
     * Remove the given orders from model OrderList, if present,
     * and update table views.
     */
    public void removeOrders(ArrayList<IBOrder> orderList) {

        if( (orderList == null) || orderList.isEmpty() ) {
            return;
        }
        for(IBOrder order: orderList) {
            // List.remove drops only the first equal entry, and absent orders are ignored.
            m_OrderList.remove(order);
        }

        fireTableDataChanged();
        return;
    }

    /**
     * Given an IBOrder with an entry-toss specified,
     * compute the order age according to the next scheduled
     * toss and toss rate obtained from the StatsPane.
     * If no next toss is available, an age of 0 is returned.
     */
    public int computeOrderAge(IBOrder order) {

        int age = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");

        ATabManager atm = (ATabManager) m_Plugin.getMarketplaceTabManager();
        StatsPane sp = atm.getStatsPane();
        long nextToss = sp.getNextToss();

        // A zero or negative next toss means none is scheduled, so the age stays 0.
        if(nextToss <= 0) {
            Log.error("No next scheduled toss available from StatsPane");
            return age;
        }

        Long nToss = new Long(nextToss);
        Long eToss = new Long(order.getEntryToss());
        Date entryToss = null;
        Date nextTossTime = null;

        try {
            entryToss = sdf.parse( eToss.toString() );
            nextTossTime = sdf.parse( nToss.toString() );
            // Example: entry 1200 and next toss 1330 on the same day give 90 minutes; a toss rate
            // of 4 per hour gives 15 minutes per toss, so age is 6. Integer division truncates
            // partial tosses.
            long tDiff = nextTossTime.getTime() - entryToss.getTime();
            Long minDiff = tDiff / 60000;
            // getTossRate() must be between 1 and 60, otherwise minsPerToss is 0 and the next
            // division throws ArithmeticException.
            int minsPerToss = 60 / sp.getTossRate();
            age = minDiff.intValue() / minsPerToss;
        }

        catch(ParseException pe) {
            // A parse failure returns age 0.
            Log.error("Invalid toss data format, " + eToss + " or " + nToss, pe);
        }

        return age;
    }


    /**
     * Finalizer tries to ensure all elements in the table
     * model are released before removing the model itself.
     */
    @Override
      protected void finalize() throws Throwable {
        try {
            if(m_OrderList != null) {
                // Because the list is shared with its supplier, clearing it here also empties the
                // supplier's list.
                if( !m_OrderList.isEmpty() ) m_OrderList.clear();
            }
        }
        finally {
            super.finalize();
        }
    }
}
