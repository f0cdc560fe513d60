package org.alrinex.spark.ui.svm.abc;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.DiscountPolicy;
import org.alrinex.spark.IBOrder;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.IBOrderRenderer;
import org.alrinex.spark.ui.IBOrderTableModel;
import org.alrinex.spark.ui.OrdColRenderer;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * Marketplace pane, listing the open IB buy and sell orders placed by
 * the tranches within the user's ABC account.
 */
public final class MarketPane extends AWorkPane
{
    /// Column header tooltips for the orders table
    protected final String [] M_OrderTooltips = {
        "The unique number of your tranche that placed this order",
        "The unique order number",
        "The amount of InsurBucks being bought or sold",
        "The toss on which the order was entered (YYMMDDHHmm format)",
        "The number of tosses this order has been in the system",
        "The type of order (buy or sell)",
        "The discount policy which applied when the order was entered"
    };

    /// The table in which orders are listed
    private JTable m_OrdersTable;

    /// The model that extracts data for the table
    private IBOrderTableModel m_OrderTableModel;

    /// Font for order entries
    public final Font M_TableFont = new Font("SansSerif", Font.PLAIN, 13);

    /// Buttons along the top row, actions for buttons
    private AbstractAction m_RefreshAction;
    private JButton m_RefreshButton;

    /**
     * The pane starts with an empty order list; rows appear only when recordOrders merges a reply.
     */
    public MarketPane(WalletClient plugin, AHomePane home, ATabManager mgr)
    {
        super(plugin, home, mgr);

        String marketTxt = "This panel shows all orders placed by tranches " +
            "in your ABC account.<br/><br/>" +
            "These orders will automatically resolve according to the " +
            "applicable discount policy in effect.  It is not possible " +
            "to withdraw or modify them.<br/><br/>" +
            "Note that you cannot begin betting while sell orders from " +
            "a previous betting session still exist.";
        m_UserInstructs = marketTxt;

        // Refresh queries the ABC for both the stats and the orders.
        m_RefreshAction = new AbstractAction("Refresh") {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // The button stays disabled until the worker finishes, so overlapping refreshes
                // cannot start.
                m_RefreshButton.setEnabled(false);
                setCursor(M_WaitCursor);

                // Pass the query to a new thread.  When it is
                // complete, reenable the refresh button and set the
                // cursor back to normal.
                Runnable getOrds = new Runnable() {
                    @Override
                    public void run() {
                        ATabManager atm = (ATabManager)m_TabManager;
                        // Orders are queried only if the stats query succeeds.
                        if (atm.queryStats(true)) {
                            if (!queryOrders(true)) {
                                Log.error("Unable to query orders " +
                                    "at ABC server");
                            }
                        } else {
                            Log.error("Unable to query stats at ABC server");
                        }
                        // The cursor and button are restored whatever the outcome.
                        setCursor(null);
                        m_RefreshButton.setEnabled(true);
                    }
                };
                // A separate thread keeps the synchronous requests from blocking the Swing event
                // thread.
                new Thread(getOrds).start();
            }
        };

        m_RefreshButton = new JButton(m_RefreshAction);
        m_RefreshButton.setFont(MTabManager.M_ButtonFont);
        m_RefreshButton.setToolTipText("Query the game server for latest list");
        m_RefreshButton.setEnabled(true);

        // Capacity 100 is only a starting size; the list grows as needed.
        ArrayList<IBOrder> noOrders = new ArrayList<IBOrder>(100);

        m_OrderTableModel = new IBOrderTableModel(noOrders, m_Plugin);
        // The model must be assigned first; mkNewOrdersTable returns null without it.
        m_OrdersTable = mkNewOrdersTable();

        // Add all of the pieces to the button pane.
        m_ButtonPane.removeAll();
        // The 380-pixel strut pushes the Refresh button to the right; the Back button is not
        // added.
        m_ButtonPane.add(Box.createHorizontalStrut(380));
        m_ButtonPane.add(m_RefreshButton);
    }

    /**
     * Overrides the base prepDisplay method to build the screen label
     * and show the orders table in the work area.
     */
    @Override
    public void prepDisplay()
    {
        buildScreenLabel("Orders by your tranches to buy or sell IB");
        // The same table instance is reused each time the pane is shown.
        m_WorkArea.setViewportView(m_OrdersTable);
        revalidate();
    }

    /**
     * Build a new table of IB orders from the order table model.
     * This method does not have state dependencies, so it can be called
     * more than once.
     *
     * @return the prepared table for displaying IB orders
     */
    private JTable mkNewOrdersTable()
    {
        // This is a failure that is caused by program design, unless
        // there was some sort of IO/instantiation error.
        if (m_OrderTableModel == null) {
            Log.error("Null order table model, cannot build table");
            return (null);
        }

        JTable newTab = new JTable(m_OrderTableModel) {
            // Responsible for allowing tooltips
            @Override
            protected JTableHeader createDefaultTableHeader() {
                return new JTableHeader(columnModel) {
                    @Override public String getToolTipText(MouseEvent e) {
                        Point point = e.getPoint();
                        int index = columnModel.getColumnIndexAtX(point.x);
                        int realIndex = columnModel
                            .getColumn(index).getModelIndex();
                        // Tooltips are looked up by model index, so they stay right when the user
                        // drags columns; the array needs one entry per model column.
                        return M_OrderTooltips[realIndex];
                    }
                };
            }

            @Override public boolean isCellEditable(int row, int col)
            {
                // Orders are read-only in this view.
                return false;
            }
        };
        newTab.setCellSelectionEnabled(false);
        newTab.setPreferredScrollableViewportSize(new Dimension(460, 340));
        newTab.setFillsViewportHeight(true);

        // Use the order renderer for all of the column types.
        IBOrderRenderer or = new IBOrderRenderer(m_OrderTableModel, m_Plugin);
        // One renderer handles every column class the model may report, so every cell is drawn the
        // same way.
        newTab.setDefaultRenderer(Double.class, or);
        newTab.setDefaultRenderer(Integer.class, or);
        newTab.setDefaultRenderer(Long.class, or);
        newTab.setDefaultRenderer(Byte.class, or);
        newTab.setDefaultRenderer(String.class, or);

        // Column indexes 0 through 6 are configured, so the model must have at least seven
        // columns.
        configTableColumns(newTab);
        // With sorting on, view row indexes differ from model row indexes; convert before looking
        // up an order.
        newTab.setAutoCreateRowSorter(true);
        // If the model changes structure, the columns are rebuilt and the widths and header
        // renderers set by configTableColumns are lost.
        newTab.setAutoCreateColumnsFromModel(true);

        // Give the rows a little buffer from each other
        newTab.setRowHeight(20);
        newTab.setIntercellSpacing(new Dimension(2, 2));

        // Sets the gridcolor to the header color
        newTab.setShowGrid(true);
        newTab.setGridColor(UIManager.getColor("TableHeader.background"));

        // Must listen for changes to the table values
        m_OrderTableModel.addTableModelListener(newTab);

        return (newTab);
    }

    /**
     * Configure the columns in the table for minimum width.  In the
     * case of some of the numeric columns with narrow maximum width,
     * designate maximum width as well.
     */
    private void configTableColumns(JTable tab)
    {
        // Install the header renderer on each column.
        OrdColRenderer ocr = new OrdColRenderer();
        TableColumnModel tcm = tab.getColumnModel();
        // Each column gets the shared header renderer; narrow numeric columns also get a maximum
        // width.
        TableColumn tc = tcm.getColumn(0);
        tc.setHeaderRenderer(ocr);
        tc.setMinWidth(25);
        tc.setMaxWidth(40);

        tc = tcm.getColumn(1);
        tc.setMinWidth(65);
        tc.setHeaderRenderer(ocr);

        tc = tcm.getColumn(2);
        tc.setMinWidth(90);
        tc.setHeaderRenderer(ocr);

        tc = tcm.getColumn(3);
        tc.setMinWidth(90);
        tc.setHeaderRenderer(ocr);

        tc = tcm.getColumn(4);
        tc.setMinWidth(35);
        tc.setMaxWidth(40);
        tc.setHeaderRenderer(ocr);

        tc = tcm.getColumn(5);
        tc.setMinWidth(45);
        tc.setMaxWidth(50);
        tc.setHeaderRenderer(ocr);

        tc = tcm.getColumn(6);
        tc.setMinWidth(100);
        tc.setHeaderRenderer(ocr);
    }

    /**
     * This method is called when ABC order list replies are received.
     * It validates the opcode, then merges the new list with the
     * existing list using the merge method in the order table model.
     *
     * @param book is a reply block expected to contain an order book.
     */
    public void recordOrders(ABCBlock book)
    {
        // getOpcode must be non-null; the opcode match ignores case.
        if ((book == null) ||
            !book.getOpcode().equalsIgnoreCase("REP_order_book")) {
            Log.error("recordOrders(): not a order book reply message");
            return;
        }

        ArrayList<ABCBlock.OpenOrder> orderBook = book.getOpenOrders();
        // Math.max keeps the initial capacity at least 1, so an empty book gives a list of
        // capacity 1.
        ArrayList<IBOrder> openOrders =
            new ArrayList<IBOrder>(Math.max(1, orderBook.size()));

        // For resolving policy ids into actual objects, the config
        // pane has the objects and we want to use the same objects.
        ATabManager atm = (ATabManager)m_Plugin.getMarketplaceTabManager();
        // The config pane supplies the policy objects, so orders share the same instances; it is
        // null before M_HOME_INIT.
        ConfigPane cp = atm.getConfigPane();

        for (ABCBlock.OpenOrder ord : orderBook) {
            IBOrder opOrd = new IBOrder();
            opOrd.setOrderId(ord.m_OrderId);
            opOrd.setTrancheId(ord.m_TrancheId);
            opOrd.setQuantity(ord.m_IB);
            opOrd.setEntryToss(ord.m_FirstToss);
            opOrd.setAge(ord.m_Age);

            // A non-empty sale policy makes the order a sell, and it is checked before the
            // purchase policy; both fields must be non-null.
            if (!ord.m_SalePolicy.isEmpty()) {
                opOrd.setOrderType("sell");

                DiscountPolicy sdp = null;
                for (DiscountPolicy dp : cp.getSalePolicies()) {
                    // The reply identifies a policy as id, "##", then specification; for id "P1"
                    // and specification "x" the key is "P1##x".
                    String policy = dp.getPolicyId() + "##" +
                        dp.getSpecification();
                    if (policy.equals(ord.m_SalePolicy)) {
                        sdp = dp;
                        break;
                    }
                }
                // An unmatched policy is logged, and the order is still listed with no policy.
                if (sdp == null) {
                    Log.error("Unrecognized sale policy for oId " +
                        opOrd.getOrderId() + ", " + ord.m_SalePolicy);
                } else {
                    opOrd.setPolicy(sdp);
                }

            } else if (!ord.m_PurchPolicy.isEmpty()) {
                DiscountPolicy pdp = null;
                // Purchase policies are matched by the same id##specification key.
                for (DiscountPolicy dp : cp.getPurchPolicies()) {
                    String policy = dp.getPolicyId() + "##" +
                        dp.getSpecification();
                    if (policy.equals(ord.m_PurchPolicy)) {
                        pdp = dp;
                        break;
                    }
                }
                if (pdp == null) {
                    Log.error("Unrecognized purchase policy for oId " +
                        opOrd.getOrderId() + ", " + ord.m_PurchPolicy);
                } else {
                    opOrd.setPolicy(pdp);
                }
            } else {
                // An order with neither policy is logged and still added to the list.
                Log.error("Missing sale/purchase policy for oId " +
                    opOrd.getOrderId());
            }
            // Every order in the reply is added, whether or not its policy was resolved.
            openOrders.add(opOrd);
        }

        // Merge the new list with existing list.
        m_OrderTableModel.mergeOrders(openOrders);
    }

    /**
     * Handles the sending of orders query to the SVM/ABC
     *
     * @param sync whether to query the ABC synchronously (true) or
     * asynchronously
     */
    public boolean queryOrders(boolean sync)
    {
        // We know we have the credentials to talk with the ABC, so
        // send the request message for orders.
        String sessId = m_TabManager.getLoginPane().getSessionId();
        // The SVM id is used only in the messages; the request carries the session id from the
        // login pane.
        String abcId = m_Plugin.getLoginSecrets().getSVMId();
        ABCClientBlock ordersBlock = new ABCClientBlock();
        ordersBlock.setOpcode("REQ_order_book");
        ordersBlock.setSessionId(sessId);
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
        if (sync) {
            if (!abcListener.sendRequest(ordersBlock)) {
                // This is really a log.error, since the caller should
                // have disabled the functionality.  However, it makes
                // for a more elegant end-user experience if we give
                // them a popup as well.
                Log.error("Orders request failed to ABC Id " + abcId);
                // Errors go through the tab manager, since this pane has no showError of its own.
                m_TabManager.showError("cannot get orders at ABC " + abcId,
                    "failure sending orders request message");
                return false;
            }
        } else {
            if (!abcListener.sendAsyncRequest(ordersBlock)) {
                // This is really a log.error, since the caller should
                // have disabled the functionality.  However, it makes
                // for a more elegant end-user experience if we give
                // them a popup as well.
                Log.error("Async orders request failed to ABC Id " + abcId);
                m_TabManager.showError("cannot get orders at ABC " + abcId,
                    "failure sending orders request message");
                return false;
            }
        }
        return true;
    }

    /**
     * Accessor for the table holding the IB orders
     * @return the active JTable instance
     */
    public JTable getOrdersTable() {
        return (m_OrdersTable);
    }

    /**
     * Accessor for the data model for IB orders
     * @return the order table data model instance
     */
    public IBOrderTableModel getOrderModel() {
        return (m_OrderTableModel);
    }
}
