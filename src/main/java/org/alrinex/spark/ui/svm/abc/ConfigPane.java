/*
 * Shows an account's state, value figures and exit settings in a scrolling two-column form, and
 * lets the user send a new profit target, stop loss, tranche size and sale and purchase discount
 * policies to the ABC server. Data comes in through recordDetails, which copies an account details
 * reply into member fields, rebuilds the sale and purchase policy lists and then calls
 * prepDisplay. recordChanges handles a config reply the same way, comparing each value with the
 * stored one and reporting what differed before it also redraws. prepDisplay reads only the stored
 * fields, the home pane's tranche model and the stats pane's ratio, so the fields must be recorded
 * before it runs. The Update action checks the entries on the event thread and hands them to
 * sendConfigMods on a new thread, while queryAcctConfig sends the request that asks for fresh
 * details.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.DiscountPolicy;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TrancheTableModel;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * Work pane whose member fields cache the last account details received, so prepDisplay can
 * rebuild the whole form at any time without another server request.
 */
public final class ConfigPane extends AWorkPane
{
	// Form fields / actions //
    private AbstractAction m_UpdateAction;
    /**
     * The only control in the button pane. It is disabled in the constructor and enabled at the
     * end of prepDisplay, so Update cannot run before the entry fields have been filled from
     * recorded values.
     */
    private JButton        m_UpdateButton;
    /**
     * Reused across redraws. prepDisplay empties it with removeAll and adds every row again, so
     * repeated redraws do not pile up duplicate rows.
     */
    private JPanel         m_ConfigPanel;
    
    // Account detail fields //
    private boolean        m_Active;
    /**
     * Divisor for every percentage shown. Position and the high and low range are each computed as
     * value / bankroll - 1.
     */
    private double         m_Bankroll;
    private double         m_BTCChipStart;
    /**
     * Stored as a float and compared exactly with the tranche size in a config reply to decide
     * whether it changed.
     */
    private float          m_TrancheSize;
    /**
     * Toss numbers are longs whose decimal digits parse with m_TossFormatter's yyMMddHHmm pattern.
     * A value of 0 or less is shown as --none--.
     */
    private long           m_FirstToss;
    private long           m_LastToss;
    /**
     * Highest valuation and the toss it occurred on. When the last toss equals the high toss,
     * prepDisplay reports the profit target as hit.
     */
    private double         m_HighValue;
    private long           m_HighToss;
    /**
     * Lowest valuation and its toss. When the last toss equals the low toss, prepDisplay reports
     * the stop loss as hit, and this check runs before the profit target check.
     */
    private double         m_LowValue;
    private long           m_LowToss;
    /**
     * Percent values, so 10 means +10% on the bankroll and -5 means -5%. The value 0 means not
     * set, and the status test skips a zero limit.
     */
    private float          m_ProfitTarget;
    private float          m_StopLoss;
    /**
     * Policy ids, not dropdown indices. recordDetails leaves them at 0 when the reply's policy
     * string has no delimiter, cannot be parsed or names an unknown id.
     */
    private int            m_SalePolicy;
    private int            m_PurchPolicy;
    
    // Misc fields //
    private SimpleDateFormat      m_TossFormatter;
    /**
     * Long form used to show a toss's time beside its number in the toss fields.
     */
    private SimpleDateFormat      m_DateFormatter;
    /**
     * Order matters. The sale dropdown is filled in this list's order, so a dropdown index is also
     * an index into this list in sendConfigMods.
     */
    private ArrayList<DiscountPolicy> m_SDiscPolicies;
    /**
     * Purchase counterpart of m_SDiscPolicies, with the same reliance on list order for the
     * purchase dropdown.
     */
    private ArrayList<DiscountPolicy> m_PDiscPolicies;
    /**
     * Editable entry fields are created once in the constructor and refilled by each prepDisplay.
     * The Update action reads their text back and parses it.
     */
    private JTextField            m_NewProfitTarget;
    private JTextField            m_NewStopLoss;
    private JTextField            m_NewTrancheSize;
    /**
     * Sale and purchase dropdowns are also created once, and their items are rebuilt from the
     * policy lists on every redraw.
     */
    private JComboBox<String>         m_SaleDiscDropdown;
    private JComboBox<String>         m_PurchDiscDropdown;
    
    
    /**
     * Constructor for the Config Pane
     * 
     * @param plugin  ref to Root Plugin
     * @param home    ref to Home Pane
     * @param mgr     ref to Tab manager
     */
    public ConfigPane(WalletClient plugin, AHomePane home, ATabManager mgr)
    {
        super(plugin, home, mgr);
        
        // Initialize borders and instructions //
        m_InsetBorder  = new EmptyBorder(3, 5, 3, 5);
        // The instruction text uses HTML line breaks between its paragraphs.
        String configTxt = "This panel shows various statistics about your ABC account and its " + 
                "configuration and results.<br/><br/>You may make changes to the items in " +
                "the bottom section.";
        m_UserInstructs = configTxt;
        
        // Initialize Fields //
        m_TossFormatter = new SimpleDateFormat("yyMMddHHmm");
        // The toss pattern reads a ten-digit number as two digits each for year, month, day, hour
        // and minute. This second pattern turns the parsed time back into readable text.
        m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm");
        // Both lists start empty, so findPolicy returns null and the dropdowns have no items until
        // recordDetails supplies policies.
        m_SDiscPolicies = new ArrayList<DiscountPolicy>();
        m_PDiscPolicies = new ArrayList<DiscountPolicy>();
        
        // Initialize Actions and Buttons //
        setUpdateAction();
        // setUpdateAction must run before this line, because the button takes its label and its
        // handler from m_UpdateAction.
        this.m_UpdateButton = new JButton(m_UpdateAction);
        this.m_UpdateButton.setFont(MTabManager.M_ButtonFont);
        this.m_UpdateButton.setToolTipText("Submit any changes you have made above");
        // Kept disabled until prepDisplay has filled the entry fields, so the action never parses
        // blank initial text.
        this.m_UpdateButton.setEnabled(false);
        // Clears whatever the button pane already holds, so only the strut and the Update button
        // remain in it.
        m_ButtonPane.removeAll();
        // A fixed 320-pixel gap pushes the button toward the right edge of the pane.
        m_ButtonPane.add(Box.createHorizontalStrut(320)); // "Right return"
        m_ButtonPane.add(this.m_UpdateButton);
        
        // Initialize main panel and its controls
        m_ConfigPanel = new JPanel();
        m_ConfigPanel.setOpaque(true);
        m_ConfigPanel.setBorder(null);
        m_ConfigPanel.setLayout(new GridBagLayout());
        // Let GridBag layout raise overall panel dimensionality beyond this
        m_ConfigPanel.setPreferredSize(new Dimension(460, 610));
        m_ConfigPanel.setBackground(Color.CYAN.darker());
        
        // Special fields //
        Dimension entrySz = new Dimension(60, 20);
        // The three entry fields share a 60 by 20 preferred size and six columns of width, enough
        // for values like +10.00.
        m_NewProfitTarget = new JTextField(6);
        // Removing the drop target means text can only be typed into the field, not dragged and
        // dropped into it.
        m_NewProfitTarget.setDropTarget(null);
        m_NewProfitTarget.setHorizontalAlignment(SwingConstants.LEFT);
        m_NewProfitTarget.setToolTipText("Specify new profit target (0 with Stop also 0 means none)");
        m_NewProfitTarget.setPreferredSize(entrySz);
        m_NewStopLoss = new JTextField(6);
        m_NewStopLoss.setDropTarget(null);
        m_NewStopLoss.setHorizontalAlignment(SwingConstants.LEFT);
        m_NewStopLoss.setToolTipText("Specify new stop loss level (0 with Target also 0 means none)");
        m_NewStopLoss.setPreferredSize(entrySz);
        m_NewTrancheSize = new JTextField(6);
        m_NewTrancheSize.setDropTarget(null);
        m_NewTrancheSize.setHorizontalAlignment(SwingConstants.LEFT);
        m_NewTrancheSize.setToolTipText("Specify new tranche size and click Update");
        m_NewTrancheSize.setPreferredSize(entrySz);

        // The dropdowns are wide because each item shows a policy's name followed by its full
        // specification.
        Dimension polSz = new Dimension(450, 25);
        m_SaleDiscDropdown = new JComboBox<String>();
        m_SaleDiscDropdown.setDropTarget(null);
        m_SaleDiscDropdown.setPreferredSize(polSz);
        m_SaleDiscDropdown.setToolTipText("Select a new sale policy from the list and click Update");
        m_PurchDiscDropdown = new JComboBox<String>();
        m_PurchDiscDropdown.setDropTarget(null);
        m_PurchDiscDropdown.setPreferredSize(polSz);
        m_PurchDiscDropdown.setToolTipText("Select a new purchase policy from the list and click Update");
    }
    
    /**
     * Preps the account configuration display from the most recently
     * recorded account details.
     */
    @Override
    public void prepDisplay()
    {
        // Add dynamic screen label
        buildScreenLabel("Configuration for your account");
        
        // Obtain a ref to home pane
        AHomePane ahp = (AHomePane)m_ParentHome;
        
        // Obtain a standard number formatter
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        // One formatter serves every number below. Its fraction digits and pattern are changed
        // before each group of fields, so the order of those changes decides how each later field
        // looks.
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
        
        // Remove components from Config panel //
        m_ConfigPanel.removeAll();
        
        // Build the form //
        m_GBC.anchor      = GridBagConstraints.NORTH;
        m_GBC.gridwidth   = GridBagConstraints.REMAINDER;
        m_GBC.fill        = GridBagConstraints.HORIZONTAL;
        m_GBC.gridheight  = 29;
        // Leading vertical glue fills a full row at the top of the grid, because gridwidth is
        // REMAINDER.
        m_ConfigPanel.add(Box.createVerticalGlue(), m_GBC);
        
        // Field 1, Whether active
        JLabel actLab = new JLabel("Actively betting: ");
        actLab.setFont(ahp.M_LabelFont);
        actLab.setHorizontalAlignment(SwingConstants.TRAILING);
        actLab.setBorder(m_InsetBorder);
        JTextField actFld = new JTextField(3);
        actFld.setDropTarget(null);
        actFld.setEditable(false);
        actFld.setOpaque(false);
        actFld.setHorizontalAlignment(JTextField.LEFT);
        actFld.setBorder(m_InsetBorder);
        actFld.setBackground(m_Plugin.m_LabelBackColor);
        actFld.setFocusable(false);
        // The yes or no text comes straight from the active flag stored by recordDetails.
        if (m_Active) {
            actFld.setText("Yes");
            actFld.setToolTipText("Your account is currently betting");
        } else {
            actFld.setText("No");
            actFld.setToolTipText("Your account is not betting");
        }
        actLab.setLabelFor(actFld);
        // Each row adds a label under firstItemConstraints and then its value under
        // lastItemConstraints. That order puts the value after the label and closes the grid row
        // with it.
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(actLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(actFld, m_GBC);
        
        // Field 2, Bettor Id
        JLabel betLab = new JLabel("Bettor ID: ");
        betLab.setFont(ahp.M_LabelFont);
        betLab.setHorizontalAlignment(SwingConstants.TRAILING);
        betLab.setBorder(m_InsetBorder);
        JTextField bId = new JTextField(8);
        bId.setDropTarget(null);
        bId.setEditable(false);
        bId.setOpaque(false);
        bId.setHorizontalAlignment(JTextField.LEFT);
        bId.setBorder(m_InsetBorder);
        bId.setBackground(m_Plugin.m_LabelBackColor);
        bId.setFocusable(false);
        // The bettor id comes from the home pane, which recordDetails sets. A zero id is still
        // shown, with a tooltip saying the account is not betting.
        Integer betId = new Integer(ahp.getBettorId());
        bId.setText(betId.toString());
        if (betId.intValue() == 0)
            bId.setToolTipText("Your account is not currently betting");
        else
            bId.setToolTipText("Bettor ID currently assigned to your account");
        betLab.setLabelFor(bId);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(betLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(bId, m_GBC);
        
        // Position fields //
        // Profit/Loss info //
        double position   = 0.0;
        // These stay 0 when there are no tranches, so the value fields then show zeros.
        double btcStart   = 0.0;
        double btcNow     = 0.0;
        double ibNow      = 0.0;
        double valNow     = 0.0;
        
        // Obtain the current value of the portfolio //
        TrancheTableModel tModel = ahp.getTrancheModel();
        // The tranche model's row count is the number of tranches held. It gates the valuation
        // below and is shown in the Bankroll field.
        int trancheCnt = tModel.getRowCount();
        if (trancheCnt > 0) {
            btcStart = tModel.getBTCStartTotal();
            btcNow = tModel.getBTCTotal();
            ibNow = tModel.getIBTotal();
            // Obtain the most recent IB value
            ATabManager atm = (ATabManager)m_TabManager;
            StatsPane sp = atm.getStatsPane();
            // IB holdings are converted by the stats pane's current ratio and added to BTC. For
            // example, btcNow 1.2, ibNow 50 and ratio 0.004 give valNow 1.4, and with a bankroll
            // of 1.0 the position is 0.4.
            double ibVal = ibNow * sp.getIBRatio();
            valNow = btcNow + ibVal;
            // Position is a fraction of the bankroll, not a percent. It is multiplied by 100 for
            // the status test and shown as a percent by the pattern applied further down.
            position = (valNow / m_Bankroll) - 1.0;
        }
        
        // Field 3, Status summary //
        JLabel statLab = new JLabel("Status: ");
        statLab.setFont(ahp.M_LabelFont);
        statLab.setHorizontalAlignment(SwingConstants.TRAILING);
        statLab.setBorder(m_InsetBorder);
        statLab.setToolTipText("Summary of results since you last started play");
        JTextField statFld = new JTextField(16);
        statFld.setDropTarget(null);
        statFld.setEditable(false);
        statFld.setOpaque(false);
        statFld.setHorizontalAlignment(JTextField.LEFT);
        statFld.setBorder(m_InsetBorder);
        statFld.setBackground(m_Plugin.m_LabelBackColor);
        statFld.setFocusable(false);
        statLab.setLabelFor(statFld);
        StringBuffer statRes = new StringBuffer(128);
        // The status text uses exactly two decimals. The formatter goes back to four decimals
        // before the Bankroll field.
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        // An active account shows its low-to-high range. For example, low 0.95 and high 1.1 on a
        // bankroll of 1.0 show "Value range: -5.00% to 10.00%".
        if (m_Active)
        {
            // This is a current betting account, Low/High range //
            statRes.append("Value range: ");
            double highPos = ((m_HighValue / m_Bankroll) - 1.0) * 100.0;
            double lowPos = ((m_LowValue / m_Bankroll) - 1.0) * 100.0;
            statRes.append(df.format(lowPos) + "% to ");
            statRes.append(df.format(highPos) + "%");
            statFld.setToolTipText("See high/low values and tosses (below) for more details");
        }
        else
        {
            // Exited portion of cycle //
            double posPct = position * 100.0;
            // Tested first because a zero last toss would otherwise equal zero low or high tosses
            // and be reported as a stop or target hit.
            if (m_LastToss == 0)
            {
                // Never placed a bet //
                statRes.append("No results yet");
                statFld.setToolTipText("Use Start Betting on Play screen to play");
            }
            else if ((m_LastToss == m_LowToss) || ((m_StopLoss != 0.0) && (posPct <= m_StopLoss)))
            {
                // Hit the stop loss //
                statRes.append("Hit stop loss of ");
                // The stop is checked before the target, so when the last toss equals both the low
                // and the high toss, the stop-loss message is shown. A zero stop only matches
                // through the toss equality.
                statRes.append(df.format(m_StopLoss) + "%");
                statFld.setForeground(Color.RED);
                statFld.setToolTipText("Sorry, better luck next time!");
            }
            else if ((m_LastToss == m_HighToss) || ((m_ProfitTarget != 0.0) && (posPct >= m_ProfitTarget)))
            {
                // Hit the profit target //
                statRes.append("Hit profit target of ");
                // Reached when the last toss was the high toss, or when a nonzero target is at or
                // below the current percent. For example, target 10 with posPct 12.5 lands here.
                statRes.append(df.format(m_ProfitTarget) + "%");
                statFld.setForeground(Color.GREEN.darker());
                statFld.setToolTipText("Congratulations!");
            }
            else
            {
                // User has cashed out //
                statRes.append("Cashed out on toss " + m_LastToss);
                statFld.setToolTipText("Use Start Betting on Play screen to resume play");
            }
        }
        statFld.setText(statRes.toString());
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(statLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(statFld, m_GBC);
        
        // Field 4, Bankroll //
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        JLabel bankLab = new JLabel("Bankroll: ");
        bankLab.setFont(ahp.M_LabelFont);
        bankLab.setHorizontalAlignment(SwingConstants.TRAILING);
        bankLab.setBorder(m_InsetBorder);
        bankLab.setToolTipText("Total amount you committed at start of betting");
        JTextField bankFld = new JTextField(12);
        bankFld.setDropTarget(null);
        bankFld.setEditable(false);
        bankFld.setOpaque(false);
        bankFld.setHorizontalAlignment(JTextField.LEFT);
        bankFld.setBorder(m_InsetBorder);
        bankFld.setBackground(m_Plugin.m_LabelBackColor);
        bankFld.setFocusable(false);
        // A pattern without a comma turns grouping off and fixes four decimals, so 1234.5 shows as
        // 1234.5000.
        df.applyPattern("####0.0000");
        // Shows the bankroll with the tranche count. The present value goes into the tooltip only
        // when there are tranches to value.
        bankFld.setText(df.format(m_Bankroll) + " (across " + trancheCnt + " tranches)");
        if (trancheCnt > 0)
            bankFld.setToolTipText("Total present value: " + df.format(valNow) + " BTC");
        bankLab.setLabelFor(bankFld);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(bankLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(bankFld, m_GBC);
        
        // Field 5, Profit/Loss //
        JLabel posLab = new JLabel("Profit or Loss: ");
        posLab.setFont(ahp.M_LabelFont);
        posLab.setHorizontalAlignment(SwingConstants.TRAILING);
        posLab.setBorder(m_InsetBorder);
        posLab.setToolTipText("Net return on bankroll to date");
        JTextField pos = new JTextField(12);
        pos.setDropTarget(null);
        pos.setEditable(false);
        pos.setOpaque(false);
        pos.setHorizontalAlignment(JTextField.LEFT);
        pos.setBorder(m_InsetBorder);
        pos.setBackground(m_Plugin.m_LabelBackColor);
        pos.setFocusable(false);
        double posDiff = valNow - m_Bankroll;
        // The difference is formatted before the pattern changes, so it still uses the plain
        // four-decimal pattern.
        String cellTxt = df.format(posDiff) + " (";
        // Percent pattern with an explicit sign. It multiplies by 100, so 0.4 shows as +40.00% and
        // -0.0123 shows as -1.23%.
        df.applyPattern("+###0.00##%;-###0.00##%");
        cellTxt += df.format(position) + ")";
        pos.setText(cellTxt);
        // Zero counts as a gain and is shown in green.
        if (position < 0.0) {
            pos.setForeground(Color.RED);
            pos.setToolTipText("Approximate net loss");
        } else {
            pos.setForeground(Color.GREEN.darker());
            pos.setToolTipText("Approximate net gain");
        }
        posLab.setLabelFor(pos);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(posLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(pos, m_GBC);
        
        // Field 6, BTC portion of value //
        JLabel btcLab = new JLabel("BTC total: ");
        btcLab.setFont(ahp.M_LabelFont);
        btcLab.setHorizontalAlignment(SwingConstants.TRAILING);
        btcLab.setBorder(m_InsetBorder);
        JTextField btc = new JTextField(12);
        btc.setDropTarget(null);
        btc.setEditable(false);
        btc.setOpaque(false);
        btc.setHorizontalAlignment(JTextField.LEFT);
        btc.setBorder(m_InsetBorder);
        btc.setBackground(m_Plugin.m_LabelBackColor);
        btc.setFocusable(false);
        // Four decimals without grouping. The IB, low value and high value fields below reuse this
        // pattern.
        df.applyPattern("###0.0000");
        btc.setText(df.format(btcNow));
        btc.setToolTipText("Total BTC held in tranches");
        btcLab.setLabelFor(btc);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(btcLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(btc, m_GBC);
        
        // Field 7, IB portion of value //
        JLabel ibLab = new JLabel("IB total: ");
        ibLab.setFont(ahp.M_LabelFont);
        ibLab.setHorizontalAlignment(SwingConstants.TRAILING);
        ibLab.setBorder(m_InsetBorder);
        JTextField ib = new JTextField(12);
        ib.setDropTarget(null);
        ib.setEditable(false);
        ib.setOpaque(false);
        ib.setHorizontalAlignment(JTextField.LEFT);
        ib.setBorder(m_InsetBorder);
        ib.setBackground(m_Plugin.m_LabelBackColor);
        ib.setFocusable(false);
        ib.setText(df.format(ibNow));
        ib.setToolTipText("Total IB held in tranches");
        ibLab.setLabelFor(ib);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(ibLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(ib, m_GBC);
        
        // Field 8, First toss on which we actually bet
        JLabel ftLab = new JLabel("First toss: ");
        ftLab.setFont(ahp.M_LabelFont);
        ftLab.setHorizontalAlignment(SwingConstants.TRAILING);
        ftLab.setBorder(m_InsetBorder);
        JTextField ft = new JTextField(30);
        ft.setDropTarget(null);
        ft.setEditable(false);
        ft.setOpaque(false);
        ft.setHorizontalAlignment(JTextField.LEFT);
        ft.setBorder(m_InsetBorder);
        ft.setBackground(m_Plugin.m_LabelBackColor);
        ft.setFocusable(false);
        Long tossNum = null;
        Date tossTime = null;
        // The toss number's digits are parsed as a yyMMddHHmm time, converted by the home pane's
        // localUTCdate and shown after the number.
        if (m_FirstToss > 0) {
            tossNum = new Long(m_FirstToss);
            tossTime = null;
            try {
                tossTime = m_TossFormatter.parse(tossNum.toString());
                Date tossAt = ahp.localUTCdate(tossTime);
                ft.setText(tossNum + " (" + m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe) {
                // On a parse failure only the error is logged, and the field is left without text.
                Log.error("Invalid toss data format, " + tossNum, pe);
            }
        } else {
            ft.setText("--none--");
        }
        ft.setToolTipText("First toss on which your account bet");
        ftLab.setLabelFor(ft);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(ftLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(ft, m_GBC);
        
        // Field 9, Last toss with wagers placed/removed
        JLabel ltLab = new JLabel("Last toss: ");
        ltLab.setFont(ahp.M_LabelFont);
        ltLab.setHorizontalAlignment(SwingConstants.TRAILING);
        ltLab.setBorder(m_InsetBorder);
        JTextField lt = new JTextField(30);
        lt.setDropTarget(null);
        lt.setEditable(false);
        lt.setOpaque(false);
        lt.setHorizontalAlignment(JTextField.LEFT);
        lt.setBorder(m_InsetBorder);
        lt.setBackground(m_Plugin.m_LabelBackColor);
        lt.setFocusable(false);
        // Same decoding as the first toss. tossNum and tossTime are reused from that block.
        if (m_LastToss > 0) {
            tossNum = new Long(m_LastToss);
            tossTime = null;
            try {
                tossTime = m_TossFormatter.parse(tossNum.toString());
                Date tossAt = ahp.localUTCdate(tossTime);
                lt.setText(tossNum + " (" + m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe) {
                Log.error("Invalid toss data format, " + tossNum, pe);
            }
        } else {
            lt.setText("--none--");
        }
        // The tooltip wording depends on whether betting is still in progress.
        if (m_Active)
            lt.setToolTipText("Most recent toss on which your account bet");
        else
            lt.setToolTipText("Last toss on which your account was betting");
        ltLab.setLabelFor(lt);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(ltLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(lt, m_GBC);
        
        // Field 10, Low value seen on an account with wagers placed
        JLabel lowLab = new JLabel("Low value: ");
        lowLab.setFont(ahp.M_LabelFont);
        lowLab.setHorizontalAlignment(SwingConstants.TRAILING);
        lowLab.setBorder(m_InsetBorder);
        JTextField low = new JTextField(12);
        low.setDropTarget(null);
        low.setEditable(false);
        low.setOpaque(false);
        low.setHorizontalAlignment(JTextField.LEFT);
        low.setBorder(m_InsetBorder);
        low.setBackground(m_Plugin.m_LabelBackColor);
        low.setFocusable(false);
        // The low value is shown in the plain four-decimal pattern set for the BTC field.
        low.setText(df.format(m_LowValue));
        low.setToolTipText("Lowest valuation seen during betting (in BTC)");
        lowLab.setLabelFor(low);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(lowLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(low, m_GBC);
        
        // Field 11, Toss at which the low value occurred
        JLabel lowTossLab = new JLabel("Low toss: ");
        lowTossLab.setFont(ahp.M_LabelFont);
        lowTossLab.setHorizontalAlignment(SwingConstants.TRAILING);
        lowTossLab.setBorder(m_InsetBorder);
        JTextField lowValToss = new JTextField(30);
        lowValToss.setDropTarget(null);
        lowValToss.setEditable(false);
        lowValToss.setOpaque(false);
        lowValToss.setHorizontalAlignment(JTextField.LEFT);
        lowValToss.setBorder(m_InsetBorder);
        lowValToss.setBackground(m_Plugin.m_LabelBackColor);
        lowValToss.setFocusable(false);
        // Same toss decoding as above, applied to the low toss.
        if (m_LowToss > 0) {
            tossNum = new Long(m_LowToss);
            tossTime = null;
            try {
                tossTime = m_TossFormatter.parse(tossNum.toString());
                Date tossAt = ahp.localUTCdate(tossTime);
                lowValToss.setText(tossNum + " (" + m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe) {
                Log.error("Invalid toss data format, " + tossNum, pe);
            }
        } else {
            lowValToss.setText("--none--");
        }
        lowValToss.setToolTipText("Time of toss at which low value occurred");
        lowTossLab.setLabelFor(lowValToss);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(lowTossLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(lowValToss, m_GBC);
        
        // Field 12, High value seen on an account with wagers placed
        JLabel highLab = new JLabel("High value: ");
        highLab.setFont(ahp.M_LabelFont);
        highLab.setHorizontalAlignment(SwingConstants.TRAILING);
        highLab.setBorder(m_InsetBorder);
        JTextField high = new JTextField(12);
        high.setDropTarget(null);
        high.setEditable(false);
        high.setOpaque(false);
        high.setHorizontalAlignment(JTextField.LEFT);
        high.setBorder(m_InsetBorder);
        high.setBackground(m_Plugin.m_LabelBackColor);
        high.setFocusable(false);
        high.setText(df.format(m_HighValue));
        high.setToolTipText("Highest valuation seen during betting (in BTC)");
        highLab.setLabelFor(high);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(highLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(high, m_GBC);
        
        // Field 13, Toss at which the high value occurred
        JLabel highTossLab = new JLabel("High toss: ");
        highTossLab.setFont(ahp.M_LabelFont);
        highTossLab.setHorizontalAlignment(SwingConstants.TRAILING);
        highTossLab.setBorder(m_InsetBorder);
        JTextField highValToss = new JTextField(30);
        highValToss.setDropTarget(null);
        highValToss.setEditable(false);
        highValToss.setOpaque(false);
        highValToss.setHorizontalAlignment(JTextField.LEFT);
        highValToss.setBorder(m_InsetBorder);
        highValToss.setBackground(m_Plugin.m_LabelBackColor);
        highValToss.setFocusable(false);
        // Same toss decoding as above, applied to the high toss.
        if (m_HighToss > 0) {
            tossNum = new Long(m_HighToss);
            tossTime = null;
            try {
                tossTime = m_TossFormatter.parse(tossNum.toString());
                Date tossAt = ahp.localUTCdate(tossTime);
                highValToss.setText(tossNum + " (" + m_DateFormatter.format(tossAt) + ")");
            }
            catch (ParseException pe) {
                Log.error("Invalid toss data format, " + tossNum, pe);
            }
        } else {
            highValToss.setText("--none--");
        }
        highValToss.setToolTipText("Time of toss at which high value occurred");
        highTossLab.setLabelFor(highValToss);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(highTossLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(highValToss, m_GBC);
        
        // Demarcation line before mod fields
        JSeparator demark = new JSeparator();
        demark.setToolTipText("You may change values below this line");
        // The separator and strut inherit the last row's REMAINDER width and horizontal fill, so
        // each takes a full row of its own.
        m_ConfigPanel.add(demark, m_GBC);
        m_ConfigPanel.add(Box.createVerticalStrut(5), m_GBC);

        // Values below the line are written as Update reads them back
        df.setDecimalFormatSymbols(DecimalFormatSymbols.getInstance(Locale.US));

        // Field 14, Profit Target
        JLabel profLab = new JLabel("Profit target: ");
        profLab.setFont(ahp.M_LabelFont);
        profLab.setHorizontalAlignment(SwingConstants.TRAILING);
        profLab.setBorder(m_InsetBorder);
        JTextField profTarg = new JTextField(6);
        profTarg.setDropTarget(null);
        profTarg.setEditable(false);
        profTarg.setOpaque(false);
        profTarg.setHorizontalAlignment(JTextField.LEFT);
        profTarg.setBorder(m_InsetBorder);
        profTarg.setBackground(m_Plugin.m_LabelBackColor);
        profTarg.setFocusable(false);
        // Signed pattern with two to four decimals, using the US symbols set above. For example,
        // 10 shows as +10.00 and -7.125 shows as -7.125.
        df.applyPattern("+##0.00##;-##0.00##");
        profTarg.setText(df.format(m_ProfitTarget) + "%");
        profTarg.setToolTipText("Upper bound at which your account will stop betting and "
                + "cash out (0.0 means none set)");
        profLab.setLabelFor(profTarg);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(profLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(profTarg, m_GBC);
        
        // Field 15, New Profit Target
        JLabel nProfLab = new JLabel("New target: ");
        nProfLab.setFont(ahp.M_LabelFont);
        nProfLab.setHorizontalAlignment(SwingConstants.TRAILING);
        nProfLab.setBorder(m_InsetBorder);
        nProfLab.setLabelFor(m_NewProfitTarget);
        // Filled without the % sign, so Update can parse the text unchanged. Float.parseFloat
        // accepts the leading plus sign.
        m_NewProfitTarget.setText(df.format(m_ProfitTarget));
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nProfLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(m_NewProfitTarget, m_GBC);
        
        // Field 16, Stop-Loss
        JLabel stopLab = new JLabel("Stop loss: ");
        stopLab.setFont(ahp.M_LabelFont);
        stopLab.setHorizontalAlignment(SwingConstants.TRAILING);
        stopLab.setBorder(m_InsetBorder);
        JTextField stop = new JTextField(6);
        stop.setDropTarget(null);
        stop.setEditable(false);
        stop.setOpaque(false);
        stop.setHorizontalAlignment(JTextField.LEFT);
        stop.setBorder(m_InsetBorder);
        stop.setBackground(m_Plugin.m_LabelBackColor);
        stopLab.setLabelFor(stop);
        // The stop is shown with the same signed pattern and a % suffix.
        stop.setText(df.format(m_StopLoss) + "%");
        stop.setToolTipText("Lower bound at which your account will stop betting and "
                + "cash out (0.0 means none set)");
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(stopLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(stop, m_GBC);
        
        // Field 17, New Stop-Loss
        JLabel nStopLab = new JLabel("New stop: ");
        nStopLab.setFont(ahp.M_LabelFont);
        nStopLab.setHorizontalAlignment(SwingConstants.TRAILING);
        nStopLab.setBorder(m_InsetBorder);
        // Prefilled in the same parseable form as the new target.
        m_NewStopLoss.setText(df.format(m_StopLoss));
        nStopLab.setLabelFor(m_NewStopLoss);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nStopLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(m_NewStopLoss, m_GBC);
        
        // Field 18, IB Sale Policy
        JLabel saleLab = new JLabel("IB Sale Policy: ");
        saleLab.setFont(ahp.M_LabelFont);
        saleLab.setHorizontalAlignment(SwingConstants.TRAILING);
        saleLab.setBorder(m_InsetBorder);
        JTextField sPolicy = new JTextField(8);
        sPolicy.setDropTarget(null);
        sPolicy.setEditable(false);
        sPolicy.setOpaque(false);
        sPolicy.setHorizontalAlignment(JTextField.LEFT);
        sPolicy.setBorder(m_InsetBorder);
        sPolicy.setBackground(m_Plugin.m_LabelBackColor);
        sPolicy.setFocusable(false);
        // Looked up by stored id. It is null when the lists are empty or the id is not among them,
        // which shows --none--.
        DiscountPolicy salePol = findPolicy(m_SalePolicy, "sale");
        if (salePol != null) {
            sPolicy.setText(salePol.getName());
            // An empty specification is described as immediate settlement on the next toss.
            if (salePol.getSpecification().isEmpty()) 
                sPolicy.setToolTipText("(immediate settlement on next toss)");
            else
                sPolicy.setToolTipText(salePol.getSpecification());
        } else {
            sPolicy.setText("--none--");
            sPolicy.setToolTipText("not found");
        }
        saleLab.setLabelFor(sPolicy);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(saleLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(sPolicy, m_GBC);
        
        // Field 19, New IB Sale Policy
        JLabel nSpolLab = new JLabel("New Sale Policy: ");
        nSpolLab.setFont(ahp.M_LabelFont);
        nSpolLab.setHorizontalAlignment(SwingConstants.TRAILING);
        nSpolLab.setBorder(m_InsetBorder);
        // Rebuilt in list order, so item i matches m_SDiscPolicies.get(i). sendConfigMods relies
        // on this when it turns a selected index into a policy.
        m_SaleDiscDropdown.removeAllItems();
        for (DiscountPolicy spol : m_SDiscPolicies)
        {
            String thisPol = spol.getName() + ": " + spol.getSpecification();
            m_SaleDiscDropdown.addItem(thisPol);
        }
        // Selected by the same "name: spec" text used when filling. If none matches, the first
        // item stays selected, since the combo selects it on the first addItem.
        if (salePol != null)
            m_SaleDiscDropdown.setSelectedItem(salePol.getName() + ": " + salePol.getSpecification());
        nSpolLab.setLabelFor(m_SaleDiscDropdown);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nSpolLab, m_GBC);
        lastItemConstraints(m_GBC);
        // The strut is added with REMAINDER and takes its own row, so the wide dropdown goes on a
        // full row beneath its label.
        m_ConfigPanel.add(Box.createHorizontalStrut(50), m_GBC);
        m_ConfigPanel.add(m_SaleDiscDropdown, m_GBC);
        
        // Field 20, IB Purchase Policy //
        JLabel purchLab = new JLabel("IB Purchase Policy: ");
        purchLab.setFont(ahp.M_LabelFont);
        purchLab.setHorizontalAlignment(SwingConstants.TRAILING);
        purchLab.setBorder(m_InsetBorder);
        JTextField pPolicy = new JTextField(8);
        pPolicy.setDropTarget(null);
        pPolicy.setEditable(false);
        pPolicy.setOpaque(false);
        pPolicy.setHorizontalAlignment(JTextField.LEFT);
        pPolicy.setBorder(m_InsetBorder);
        pPolicy.setBackground(m_Plugin.m_LabelBackColor);
        pPolicy.setFocusable(false);
        // Same lookup as the sale policy, against the purchase list.
        DiscountPolicy purchPol = findPolicy(m_PurchPolicy, "purchase");
        if (purchPol != null) {
            pPolicy.setText(purchPol.getName());
            if (purchPol.getSpecification().isEmpty()) 
                pPolicy.setToolTipText("(immediate settlement on next toss)");
            else
                pPolicy.setToolTipText(purchPol.getSpecification());
        } else {
            pPolicy.setText("--none--");
            pPolicy.setToolTipText("not found");
        }
        purchLab.setLabelFor(pPolicy);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(purchLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(pPolicy, m_GBC);
        
        // Field 21, New IB Purchase Policy //
        JLabel nPpolLab = new JLabel("New Purchase Policy: ");
        nPpolLab.setFont(ahp.M_LabelFont);
        nPpolLab.setHorizontalAlignment(SwingConstants.TRAILING);
        nPpolLab.setBorder(m_InsetBorder);
        // Filled in purchase-list order so the dropdown index maps to m_PDiscPolicies.
        m_PurchDiscDropdown.removeAllItems();
        for (DiscountPolicy ppol : m_PDiscPolicies)
        {
            String thisPol = ppol.getName() + ": " + ppol.getSpecification();
            m_PurchDiscDropdown.addItem(thisPol);
        }
        if (purchPol != null)
            m_PurchDiscDropdown.setSelectedItem(purchPol.getName() + ": " + purchPol.getSpecification());
        nPpolLab.setLabelFor(m_PurchDiscDropdown);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nPpolLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(Box.createHorizontalStrut(50), m_GBC);
        m_ConfigPanel.add(m_PurchDiscDropdown, m_GBC);
        
        // Field 22, Tranche size
        JLabel tSizeLab = new JLabel("Tranche size: ");
        tSizeLab.setFont(ahp.M_LabelFont);
        tSizeLab.setHorizontalAlignment(SwingConstants.TRAILING);
        tSizeLab.setBorder(m_InsetBorder);
        JTextField tSize = new JTextField(8);
        tSize.setDropTarget(null);
        tSize.setEditable(false);
        tSize.setOpaque(false);
        tSize.setHorizontalAlignment(JTextField.LEFT);
        tSize.setBorder(m_InsetBorder);
        tSize.setBackground(m_Plugin.m_LabelBackColor);
        tSize.setFocusable(false);
        // Tranche size uses the plain four-decimal pattern, so 0.25 shows as 0.2500 in both this
        // field and the entry field below.
        df.applyPattern("###0.0000");
        tSize.setText(df.format(m_TrancheSize));
        tSize.setToolTipText("Amount of BTC deployed to each new tranche");
        tSizeLab.setLabelFor(tSize);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(tSizeLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(tSize, m_GBC);
        
        // Field 23, New Tranche size
        JLabel nSzLab = new JLabel("New tranche size: ");
        nSzLab.setFont(ahp.M_LabelFont);
        nSzLab.setHorizontalAlignment(SwingConstants.TRAILING);
        nSzLab.setBorder(m_InsetBorder);
        // Prefilled with the current size, which parses back unchanged if the user leaves it
        // alone.
        m_NewTrancheSize.setText(df.format(m_TrancheSize));
        nSzLab.setLabelFor(m_NewTrancheSize);
        firstItemConstraints(m_GBC);
        m_ConfigPanel.add(nSzLab, m_GBC);
        lastItemConstraints(m_GBC);
        m_ConfigPanel.add(m_NewTrancheSize, m_GBC);
        
        
        // Final vertical glue for systemic panel
        m_ConfigPanel.add(Box.createVerticalGlue(), m_GBC);
        
        // Set viewport with our completed panel
        m_WorkArea.setViewportView(m_ConfigPanel);
        
        // Allow the use of the Update button //
        m_UpdateButton.setEnabled(true);
        
        // Re-validate overall pane for display
        revalidate();
    }
    
    
    /**
     * Builds the action which validates the entered tranche size, profit/loss
     * targets and discount policies, and sends them to the ABC server.
     */
    private void setUpdateAction()
    {
        // Checks run in this order: target, stop, their relation, tranche size, then both policy
        // selections. The first failure shows an error and returns, so nothing is sent unless
        // every check passes.
        m_UpdateAction = new AbstractAction("Update Settings")
        {
            @Override
            public void actionPerformed(ActionEvent ae) 
            {
                // Examine the Profit Target entry
                String newTarg = m_NewProfitTarget.getText();
                Float nTarg = null;
                // Empty or non-numeric text throws NumberFormatException. Surrounding whitespace
                // and a leading plus sign are accepted.
                try { nTarg = Float.parseFloat(newTarg); }
                catch (NumberFormatException nfe) 
                {
                    Log.error("Illegal profit target value, " + newTarg, nfe);
                    m_TabManager.showError("cannot set new profit target", 
                            newTarg + " is an illegal value", 
                            "enter a valid percentage");
                    return;
                }
                final float newProfitTarget = nTarg.floatValue();
                
                // Examine the Stop-Loss entry
                String newStop = m_NewStopLoss.getText();
                Float nStop = null;
                // Parsed the same way as the target, and reported through its own error message.
                try { nStop = Float.parseFloat(newStop); }
                catch (NumberFormatException nfe) 
                {
                    Log.error("Illegal stop loss value, " + newStop, nfe);
                    m_TabManager.showError("cannot set new stop loss", 
                            newStop + " is an illegal value", 
                            "enter a valid percentage");
                    return;
                }
                final float newStopLoss = nStop.floatValue();
                
                // Don't let the stop loss be above the profit target //
                if ((newProfitTarget != 0.0) || (newStopLoss != 0.0))
                {
                    // When both are zero there are no exit limits and this check is skipped.
                    // Otherwise the target must be strictly above the stop: target 10 with stop -5
                    // passes, target 0 with stop 0.5 fails, and equal values fail.
                    if (newProfitTarget <= newStopLoss)
                    {
                        m_TabManager.showError("cannot set new exit targets",
                                "profit target cannot be less than stop",
                                "enter stop below target, or target above stop");
                        return;
                    }
                }
                
                // Examine the Tranche size entry
                String newTSz = m_NewTrancheSize.getText();
                Float nTsz = null;
                // Parse errors and values of zero or less are reported separately but with the
                // same message to the user.
                try { nTsz = Float.parseFloat(newTSz); }
                catch (NumberFormatException nfe) 
                {
                    Log.error("Illegal tranche size value, " + newTSz, nfe);
                    m_TabManager.showError("cannot set new tranche size", 
                            newTSz + " is an illegal value", 
                            "enter a positive number");
                    return;
                }
                final float newTrancheSize = nTsz.floatValue();
                // Zero and negative sizes are rejected even though they parse.
                if (newTrancheSize <= 0.0)
                {
                    Log.error("Illegal tranche size value, " + newTSz);
                    m_TabManager.showError("cannot set new tranche size", 
                            newTSz + " is an illegal value", 
                            "enter a positive number");
                    return;
                }
                
                // Obtain discount policy values
                final int newSalePolicy = m_SaleDiscDropdown.getSelectedIndex();
                final int newPurchPolicy = m_PurchDiscDropdown.getSelectedIndex();
                if ((newSalePolicy < 0) || (newPurchPolicy < 0))
                {
                    m_TabManager.showError("cannot set new discount policies",
                            "no policy selected", "select a sale and a purchase policy");
                    return;
                }
                
                // Pass data to ABC
                Runnable sendMods = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Captures the final locals, so later edits to the fields do not change
                        // what this send uses.
                        if (!sendConfigMods(newProfitTarget, newStopLoss,
                                newTrancheSize, newSalePolicy, newPurchPolicy))
                        {
                            Log.error("Unable to send account config update to ABC server");
                        }
                    }
                };
                // Sending runs on a new thread so the event thread does not wait on sendRequest. A
                // failure here is only logged, in addition to whatever sendConfigMods reports.
                new Thread(sendMods).start();
            }
        };
    }

    
    /**
     * Finds a policy by id in the sale or purchase list, chosen by type being exactly "sale" or
     * "purchase". A negative id, any other type or an id not in the list gives null, and the first
     * match wins. The id is cast to short before comparing, so 65537 matches id 1.
     */
    public DiscountPolicy findPolicy(int pId, String type)
    {
        DiscountPolicy dPol = null;
        if ((pId < 0) || (type == null) || type.isEmpty())
            return dPol;
        
        if (type.equals("sale")) {
            for (DiscountPolicy pol : m_SDiscPolicies)
            {
                if (pol.getPolicyId() == (short)pId)
                {
                    dPol = pol;
                    break;
                }
            }
        } 
        else if (type.equals("purchase")) {
            for (DiscountPolicy pol : m_PDiscPolicies)
            {
                if (pol.getPolicyId() == (short)pId)
                {
                    dPol = pol;
                    break;
                }
            }
        }
        
        return dPol;
    }
 
    
    /**
     * Prepares the shared constraints for a row's label. RELATIVE makes it the next-to-last cell
     * so the following REMAINDER item ends the row, and NONE keeps the label at its preferred
     * size. GridBagLayout copies the constraints on each add, so they must be set before every
     * add.
     */
    private void firstItemConstraints(GridBagConstraints gbc)
    {
        if (gbc == null) return;
        
        gbc.gridwidth = GridBagConstraints.RELATIVE;
        gbc.fill = GridBagConstraints.NONE;
    }
    
    
    /**
     * Prepares the shared constraints for a row's value. REMAINDER closes the row, and horizontal
     * fill stretches the value to the panel's width.
     */
    private void lastItemConstraints(GridBagConstraints gbc)
    {
        if (gbc == null) return;
        
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.HORIZONTAL;
    }
    
    
    /**
     * Stores an account details reply and redraws the form. A null block or any opcode other than
     * REP_account_details, with case ignored, is logged and ignored. The bettor id goes to the
     * home pane, the scalar fields are copied, the policy lists are rebuilt and the policy ids are
     * parsed, all before prepDisplay reads them.
     */
    public void recordDetails(ABCBlock accData)
    {
        // Sanity check //
        if ((accData == null) || !accData.getOpcode().equalsIgnoreCase("REP_account_details")) 
        {
        	Log.error("recordDetails(): not an account details message");
        	return;
        }
        
        AHomePane ahp = (AHomePane)m_ParentHome;
        ahp.setBettorId(accData.getBettorId());
        
        // Harvest the data
        m_Active        = accData.isActive();
        m_Bankroll      = accData.getBankroll();
        m_BTCChipStart  = accData.getBTCChipStart();
        m_TrancheSize   = accData.getTrancheSize();
        m_FirstToss     = accData.getFirstToss();
        m_LastToss      = accData.getLastToss();
        m_HighValue     = accData.getHighValue();
        m_HighToss      = accData.getHighToss();
        m_LowValue      = accData.getLowValue();
        m_LowToss       = accData.getLowToss();
        m_ProfitTarget  = accData.getProfitTarget();
        m_StopLoss      = accData.getStopLoss();
        
        // Recover discount policies //
        ArrayList<ABCBlock.DiscountPolicy> allDiscPols = accData.getDiscountPolicies();
        // The lists are cleared only when the reply carries policies, so a reply without any keeps
        // the earlier lists. Otherwise they are replaced wholesale.
        if (!allDiscPols.isEmpty())
        {
            m_SDiscPolicies.clear();
            m_PDiscPolicies.clear();
        }
        for (ABCBlock.DiscountPolicy discPol : allDiscPols)
        {
        	DiscountPolicy dPol = new DiscountPolicy();
        	dPol.setPolicyId(discPol.m_PolicyId);
        	dPol.setType(discPol.m_Type);
        	dPol.setName(discPol.m_Name);
        	dPol.setSpecification(discPol.m_Spec);
            // Any type other than exactly "sale" goes to the purchase list.
            if (dPol.getType().equals("sale"))
                m_SDiscPolicies.add(dPol);
            else
                m_PDiscPolicies.add(dPol);
        }
        
        // Harvest the discount policies //
        String purchPol = accData.getPurchPolicy();
        String salePol  = accData.getSalePolicy();
        // Both ids start at 0, so a missing delimiter, an unparsable id or an unknown id leaves 0
        // in place.
        m_PurchPolicy   = 0;
        m_SalePolicy    = 0;
        String delim    = "##";
        // Purchase policy id
        int dIdx = purchPol.indexOf(delim);
        if (dIdx != -1) {
            String pPol = purchPol.substring(0, dIdx);
            try {
                Short polId = Short.parseShort(pPol.trim());
                m_PurchPolicy = polId.shortValue();
                // Must come after the lists are rebuilt above, or a valid id would not be found.
                // An unknown id is logged and reset to 0.
                DiscountPolicy policy = findPolicy(m_PurchPolicy, "purchase");
                if (policy == null) {
                    Log.error("Unknown purchase policy set, " + polId);
                    m_PurchPolicy = 0;
                }
            } catch (NumberFormatException nfe) {
                Log.error("Could not parse out purch policy Id from " + purchPol, nfe);
            }
        }
        // Sale policy id
        dIdx = salePol.indexOf(delim);
        if (dIdx != -1) {
            String sPol = salePol.substring(0, dIdx);
            try {
                Short polId = Short.parseShort(sPol.trim());
                m_SalePolicy = polId.shortValue();
                // Same validation as the purchase id, against the sale list.
                DiscountPolicy policy = findPolicy(m_SalePolicy, "sale");
                if (policy == null) {
                    Log.error("Unknown sale policy set, " + polId);
                    m_SalePolicy = 0;
                }
            } catch (NumberFormatException nfe) {
                Log.error("Could not parse out sale policy Id from " + salePol, nfe);
            }
        }
            
        // Organize it on screen
        prepDisplay();
    }
    
    
    /**
     * Applies a config reply. Each value is compared with the stored one and, when it differs,
     * replaced and flagged. A summary of the flagged changes is then shown and the form redrawn. A
     * null block or a wrong opcode is logged and ignored.
     */
    public void recordChanges(ABCBlock accData)
    {
        // Sanity check //
        if ((accData == null) || !accData.getOpcode().equalsIgnoreCase("REP_details_config")) 
        {
        	Log.error("recordChanges(): not an details config message");
        	return;
        }
        
        // Validate and store any changes
        boolean tSizeUpd = false;
        float newTSz = accData.getTrancheSize();
        // Exact float comparison, so any difference at all counts as a change.
        if (newTSz != m_TrancheSize)
        {
            m_TrancheSize = newTSz;
            tSizeUpd = true;
        }
        
        boolean profTargUpd = false;
        float newProfTarg = accData.getProfitTarget();
        if (newProfTarg != m_ProfitTarget)
        {
            m_ProfitTarget = newProfTarg;
            profTargUpd = true;
        }
        
        boolean stopUpd = false;
        float newStop = accData.getStopLoss();
        if (newStop != m_StopLoss)
        {
            m_StopLoss = newStop;
            stopUpd = true;
        }
        
        boolean sPolUpd = false;
        String newSPol = accData.getSalePolicy();
        DiscountPolicy existSPol = null;
        for (DiscountPolicy dp : m_SDiscPolicies)
        {
            // Matched on the full id##spec string, the same form sendConfigMods builds. For
            // example, policy 4 with spec S must arrive as 4##S. An unmatched string is logged and
            // the stored id is kept.
            String fullPolicy = dp.getPolicyId() + "##" + dp.getSpecification();
            if (fullPolicy.equals(newSPol)) {
                existSPol = dp;
                break;
            }
        }
        if (existSPol == null)
            Log.error("New sale discount policy not found, " + newSPol);
        else if (m_SalePolicy != existSPol.getPolicyId())
        {
            m_SalePolicy = existSPol.getPolicyId();
            sPolUpd = true;
        }
        
        boolean pPolUpd = false;
        String newPPol = accData.getPurchPolicy();
        DiscountPolicy existPPol = null;
        for (DiscountPolicy dp : m_PDiscPolicies)
        {
            // Same matching rule as the sale policy, applied to the purchase list.
            String fullPolicy = dp.getPolicyId() + "##" + dp.getSpecification();
            if (fullPolicy.equals(newPPol)) {
                existPPol = dp;
                break;
            }
        }
        if (existPPol == null)
            Log.error("New purchase discount policy not found, " + newPPol);
        else if (m_PurchPolicy != existPPol.getPolicyId())
        {
            m_PurchPolicy = existPPol.getPolicyId();
            pPolUpd = true;
        }
        
        // Report to user the changed configuration //
        StringBuilder conf = new StringBuilder(256);
        conf.append("The following configuration values have been updated:\n");
        // Four decimals in the default locale with grouping every three digits, so 1234.5 can show
        // as 1,234.5000.
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(3);
        
        if (tSizeUpd) conf.append("Tranche size: " + df.format(m_TrancheSize) + "\n");
        if (profTargUpd) conf.append("Profit target: " + df.format(m_ProfitTarget) + "%\n"); 
        if (stopUpd) conf.append("Stop loss: " + df.format(m_StopLoss) + "%\n"); 
        if (sPolUpd) {
            // sPolUpd is set only when a match was found, so existSPol is never null in this
            // branch.
            conf.append("Sale discount policy: " + m_SalePolicy + "##");
            String spec = existSPol.getSpecification(); 
            if (!spec.isEmpty())
                conf.append(spec + "\n"); 
            else
                conf.append("default (immediate)\n");
        }
        if (pPolUpd) {
            // As above, pPolUpd implies existPPol was found.
            conf.append("Purchase discount policy: " + m_PurchPolicy + "##");
            String spec = existPPol.getSpecification(); 
            if (!spec.isEmpty())
                conf.append(spec + "\n"); 
            else
                conf.append("default (immediate)\n");
        }
        
        // A message is always shown, even when nothing changed, and the form is redrawn afterwards
        // in either case.
        if (tSizeUpd || profTargUpd || stopUpd || sPolUpd || pPolUpd)
            m_TabManager.showInfo(conf.toString());
        else 
            m_TabManager.showInfo("No config changes recorded");
            
        // Reorganize change on screen
        prepDisplay();
    }
    
    
    /**
     * Sends a REQ_account_details request carrying the login session id. synchronous chooses
     * between sendRequest and sendAsyncRequest. On failure the error is logged and shown and false
     * is returned; otherwise it returns true once the request is sent.
     */
    public boolean queryAcctConfig(boolean synchronous)
    {
        // Obtain the session and ABC Id //
        String sessId = m_TabManager.getLoginPane().getSessionId();
        // The ABC id appears only in the error messages and is not placed in the request.
        String abcId  = m_Plugin.getLoginSecrets().getSVMId();
        
        // Build a request for the ABC server
        ABCClientBlock confBlock = new ABCClientBlock();
        confBlock.setOpcode("REQ_account_details");
        confBlock.setSessionId(sessId);
        
        // Send request synchronously as appropriate
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
        if (synchronous)
        {
            if (!abcListener.sendRequest(confBlock))
            {
                Log.error("Account config request failed to ABC Id " + abcId);
                m_TabManager.showError("cannot get account config at ABC " + abcId,
                        "failure sending config request message");
                return false;
            }
        } 
        else 
        {
            if (!abcListener.sendAsyncRequest(confBlock))
            {
                Log.error("Account config request failed to ABC Id " + abcId);
                m_TabManager.showError("cannot get account config at ABC " + abcId,
                        "failure sending config request message");
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Builds a REQ_config_details request from values already checked by the Update action. Each
     * dropdown index is turned into a policy by its position in the list and encoded as id##spec,
     * the form recordChanges later matches. The request is sent with sendRequest, and a send
     * failure is logged and shown, returning false.
     */
    private boolean sendConfigMods(float newProfTarget, float newStopLoss, 
            float newTrancheSize, int newSalePolicy, int newPurchPolicy)
    {
        // Obtain the session and ABC Id //
        String sessId = m_TabManager.getLoginPane().getSessionId();
        String abcId = m_Plugin.getLoginSecrets().getSVMId();
        
        // Build a config mods block for the ABC //
        ABCClientBlock confBlock = new ABCClientBlock();
        confBlock.setOpcode("REQ_config_details");
        confBlock.setSessionId(sessId);
        confBlock.setTrancheSize(newTrancheSize);
        confBlock.setProfitTarget(newProfTarget);
        confBlock.setStopLoss(newStopLoss);
        // get throws if the index is outside the list, so the index must still match the list the
        // dropdown was filled from.
        DiscountPolicy sPolicy = m_SDiscPolicies.get(newSalePolicy);
        confBlock.setSalePolicy(sPolicy.getPolicyId() + "##" + sPolicy.getSpecification());
        DiscountPolicy pPolicy = m_PDiscPolicies.get(newPurchPolicy);
        confBlock.setPurchPolicy(pPolicy.getPolicyId() + "##" + pPolicy.getSpecification());
        
        // Send request synchronously
        ABCListener abcListener = (ABCListener)m_Plugin.getSVMListener();
        // Sent with the same blocking call as a synchronous details query, which is why the Update
        // action calls this method from its own thread.
        if (!abcListener.sendRequest(confBlock))
        {
            Log.error("Config mod request failed to ABC Id " + abcId);
            m_TabManager.showError("cannot update account config at ABC " + abcId,
                    "failure sending config update message");
            return false;
        }
        
        return true;
    }

    
    /**
     * Reflects the active flag from the most recent account details reply.
     */
    public boolean isBetting() {
        return m_Active;
    }
    
    /**
     * Returns the member list itself, so callers see it cleared and refilled by later
     * recordDetails calls.
     */
    public ArrayList<DiscountPolicy> getSalePolicies() {
        return m_SDiscPolicies;
    }
    
    /**
     * Returns the purchase list in the same way, with the same exposure to later refills.
     */
    public ArrayList<DiscountPolicy> getPurchPolicies() {
        return m_PDiscPolicies;
    }
}
