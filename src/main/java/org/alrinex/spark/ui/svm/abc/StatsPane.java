package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MTabManager;

/** 
 * UI pane within ABC tab showing global game statistics.  
 * Has screen label, instructional text and a Refresh button.
 */
public final class StatsPane extends AWorkPane 
{
	/** Refresh action */
	private AbstractAction m_RefreshAction;

	/** The Swing refresh button */
	private JButton m_RefreshButton;

	/** The panel of statistics we are presenting */
	private JPanel m_StatsPanel;

    /** Number of players in game */
    private int m_NumBettors;

    /** Next toss time as yyMMddHHmm in UTC */
    private long m_NextToss;

    /** Number of tosses per hour */
    private byte m_TossRate;

    /** The BTC backing of IB counted as a ratio */
    private double m_IBRatio;

    /** For formatting next toss time */
    private SimpleDateFormat m_TossFormatter;

    /** For formatting next toss date */
    private SimpleDateFormat m_DateFormatter;

    /** Interval between tosses in seconds */
    private int m_TossDelta;

    private double m_PosDelta;


	/** Ctor.  Sets up title and instructional texts, buttons, tool tips, etc. */
	public StatsPane(final WalletClient plugin, final AHomePane home, final ATabManager mgr) 
	{
		super(plugin, home, mgr);

		String statsTxt = "This panel shows various statistics about the ABC game.  " +
		    "To get the latest values, click Refresh.";

		m_UserInstructs = statsTxt;

        m_TossFormatter = new SimpleDateFormat("yyMMddHHmm");
        m_DateFormatter = new SimpleDateFormat("yyyy-MMM-dd HH:mm");

		setRefreshAction();	// make action for button

		m_RefreshButton = new JButton( m_RefreshAction );
		m_RefreshButton.setFont( MTabManager.M_ButtonFont );
		m_RefreshButton.setToolTipText( "Query the game server for latest values" );
		m_RefreshButton.setEnabled( true );	// always available

		// replace any existing buttons with a gap pushing the Refresh button to the right
		m_ButtonPane.removeAll();
		// The fixed 380-pixel strut pushes Refresh to the right edge of the button pane.
		m_ButtonPane.add( Box.createHorizontalStrut(380) );
		m_ButtonPane.add( m_RefreshButton );

		Color back = new Color( 0x00007000 );

		m_ButtonPane.setBackground( back );

		m_StatsPanel = new JPanel();
		m_StatsPanel.setOpaque(true);
		m_StatsPanel.setBorder(null);
		m_StatsPanel.setLayout( new GridBagLayout() );
		m_StatsPanel.setPreferredSize( new Dimension(470,200) );
		m_StatsPanel.setBackground( back );

	}


	/**
	 * Rebuilds the statistics display from the recorded values.
	 */ 
	@Override
	public void prepDisplay() 
	{
		buildScreenLabel("Global ABC game statistics");

		AHomePane ahp = (AHomePane)m_ParentHome;

		Color back = new Color( 0x00007000 );
		Color front = new Color( 0x00EEEE33 );

		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance();
		df.setMaximumFractionDigits( 4 );
		df.setMinimumFractionDigits( 4 );
		df.setGroupingSize( 3 );

		// prepDisplay runs again after every reply, so the old rows are removed first to avoid
		// duplicates.
		m_StatsPanel.removeAll();

		m_GBC.anchor     = GridBagConstraints.NORTH;
		// This first glue takes the whole row. The gridheight set here stays on the shared m_GBC
		// for every later add.
		m_GBC.gridheight = 9;
		m_GBC.gridwidth  = GridBagConstraints.REMAINDER;
		m_GBC.fill = GridBagConstraints.HORIZONTAL;
		m_StatsPanel.add( Box.createVerticalGlue(), m_GBC );

		JLabel betLab = new JLabel( "Number of bettors: ");
		betLab.setFont( ahp.M_LabelFont );
		betLab.setHorizontalAlignment( SwingConstants.TRAILING );
		betLab.setBorder(m_InsetBorder);
		betLab.setForeground( front );

        JTextField bCnt = new JTextField(8);
		bCnt.setDropTarget( null );
		bCnt.setEditable( false );
		bCnt.setOpaque(false);
		bCnt.setHorizontalAlignment( SwingConstants.LEFT );
		bCnt.setBorder(m_InsetBorder);
		bCnt.setBackground( back );
		bCnt.setForeground( front );
		bCnt.setFocusable(false);
		Integer betCnt = new Integer( m_NumBettors);
		bCnt.setText( betCnt.toString() );
		bCnt.setToolTipText( "The number of accounts currently betting" );
		bCnt.setFont( ahp.M_LabelFont );

		betLab.setLabelFor( bCnt );  // cross reference

		// *************************************************************

		firstItemConstraints( m_GBC );

		m_StatsPanel.add( betLab, m_GBC );

		lastItemConstraints( m_GBC );

		m_StatsPanel.add( bCnt, m_GBC );

		// The strut is added with REMAINDER still set, so it takes a row of its own as vertical
		// spacing.
		m_StatsPanel.add( Box.createVerticalStrut(20), m_GBC );

		// *************************************************************

		JLabel ntLab = new JLabel( "Next toss: ");
		ntLab.setFont( ahp.M_LabelFont );
		ntLab.setHorizontalAlignment( SwingConstants.TRAILING );
		ntLab.setBorder(m_InsetBorder);
		ntLab.setForeground( front );

        JTextField nt = new JTextField(10);
		nt.setDropTarget( null );
		nt.setEditable( false );
		nt.setOpaque(false);
		nt.setHorizontalAlignment( SwingConstants.LEFT );
		nt.setBorder(m_InsetBorder);
		nt.setBackground( back );
		nt.setForeground( front );
		nt.setFocusable(false);
		nt.setFont( ahp.M_LabelFont );

		Long nToss = null;
		Date tossTime = null;
        if ( m_NextToss > 0 )
		{
        	nToss = new Long( m_NextToss );
        	try 
        	{
				  // m_NextToss holds digits produced by m_TossFormatter, so parsing them back
				  // gives the same wall-clock fields. On a ParseException the field stays empty
				  // and has no tool tip.
				  tossTime = m_TossFormatter.parse(nToss.toString());
				  nt.setText( nToss.toString() );

				  // Right now the value being held as next toss will be in GMT but we want to present it as
				  // local time 
				  Date tossAt = ahp.localUTCdate( tossTime );
				  nt.setToolTipText( "Next scheduled toss (" + m_DateFormatter.format(tossAt) + ")" );
			  }
			  catch (ParseException pe) 
			  {
				  Log.error( "Invalid toss data format, " + nToss, pe );
				}
			}
        else	// next toss not yet known
        {
          nt.setText("--unknown--");
				}

		ntLab.setLabelFor( nt );  // cross reference

		// *************************************************************

		firstItemConstraints( m_GBC );

		m_StatsPanel.add( ntLab, m_GBC );

		lastItemConstraints( m_GBC );

		m_StatsPanel.add( nt, m_GBC );

		m_StatsPanel.add( Box.createVerticalStrut(20), m_GBC );

		// *************************************************************

		JLabel rateLab = new JLabel("Tosses per hour: ");
		rateLab.setFont( ahp.M_LabelFont );
		rateLab.setHorizontalAlignment( SwingConstants.TRAILING );
		rateLab.setBorder(m_InsetBorder);
		rateLab.setForeground( front );

        JTextField tRate = new JTextField(8);
		tRate.setDropTarget( null );
		tRate.setEditable( false );
		tRate.setOpaque(false);
		tRate.setHorizontalAlignment( SwingConstants.LEFT );
		tRate.setBorder(m_InsetBorder);
		tRate.setBackground( back );
		tRate.setForeground( front );
		tRate.setFocusable(false);
		tRate.setFont( ahp.M_LabelFont );

		Byte tph = new Byte(m_TossRate);
		int tMin = 0;

        if ( m_TossRate > 0 )
        {
        	// tMin stays 0 while the rate is unknown. A rate above 60 also gives 0.
        	tMin = 60 / m_TossRate;
				}

		tRate.setText( tph.toString() );
		tRate.setToolTipText( "Every " + tMin + " minutes" );

		rateLab.setLabelFor( tRate );  // cross reference

		// *************************************************************

		firstItemConstraints( m_GBC );

		m_StatsPanel.add( rateLab, m_GBC );

		lastItemConstraints( m_GBC );

		m_StatsPanel.add( tRate, m_GBC );

		m_StatsPanel.add( Box.createVerticalStrut(20), m_GBC );

		// *************************************************************

		JLabel ratioLab = new JLabel("IB backing ratio: ");
		ratioLab.setFont( ahp.M_LabelFont );
		ratioLab.setHorizontalAlignment( SwingConstants.TRAILING );
		ratioLab.setBorder(m_InsetBorder);
		ratioLab.setForeground( front );

		JTextField ratio = new JTextField(6);
		ratio.setDropTarget( null );
		ratio.setEditable( false );
		ratio.setOpaque(false);
		ratio.setHorizontalAlignment( SwingConstants.LEFT );
		ratio.setBorder(m_InsetBorder);
		ratio.setBackground( back );
		ratio.setForeground( front );
		ratio.setFocusable(false);
		ratio.setFont( ahp.M_LabelFont );
		// The percent pattern multiplies by 100 (0.5 shows as "50.00%") and keeps 2 to 4 fraction
		// digits. It replaces the fraction and grouping settings made on df above.
		df.applyPattern("##0.00##%");
		ratio.setText( df.format(m_IBRatio) );
		ratio.setToolTipText( "The percentage of BTC backing each unit of IB" );

		ratioLab.setLabelFor( ratio );  // cross reference

		// *************************************************************

		firstItemConstraints( m_GBC );

		m_StatsPanel.add( ratioLab, m_GBC );

		lastItemConstraints( m_GBC );

		m_StatsPanel.add( ratio, m_GBC );

		m_StatsPanel.add( Box.createVerticalGlue(), m_GBC );

		// *************************************************************

		m_WorkArea.setViewportView( m_StatsPanel );

		revalidate();  // refresh the layout

		return;
	}


	/**
	 * Sets the Refresh action.
	 */
	private void setRefreshAction() 
	{
		m_RefreshAction = new AbstractAction("Refresh") 
		{
			@Override
			public void actionPerformed(ActionEvent ae) 
			{
				ATabManager atm = (ATabManager)m_TabManager;
					atm.queryStats( false );
			}
		};
	}


	/** Conditions the GridBagConstraints for non-final components within a row of components.
	  * Use where label is followed by data field and NOT for GridBagLayout flow to next row 
	  */
	private void firstItemConstraints( GridBagConstraints gbc )
	{
		// A null argument is ignored.
		if ( gbc == null )
		{
			return;
		}

		gbc.gridwidth  = GridBagConstraints.RELATIVE;
		gbc.fill = GridBagConstraints.NONE;

		return;
	}


	/** Conditions the GridBagConstraints for the final component within a row of components,
	  * so that GridBagLayout flows to the next row afterwards.
	  */
	private void lastItemConstraints( GridBagConstraints gbc )
	{
		if ( gbc == null )
		{
			return;
		}

		gbc.gridwidth  = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;

		return;
	}


	/**
	 * Accepts only a "REP_stats" reply. It stores the values the reply carries, primes the
	 * countdown, and rebuilds the display.
	 */
	public void recordStats( final ABCBlock stats )
	{
		if ( stats == null || ! stats.getOpcode().equalsIgnoreCase( "REP_stats" ) )
		{
			Log.error( "recordStats(): not a stats reply message" );
			return;
		}

        // Each value is replaced only when the reply carries a usable one, so zero or negative
        // fields keep the previous values. A bettor count of zero is accepted.
        if ( stats.getBettorCount() >= 0 )
        {
        	m_NumBettors = stats.getBettorCount();
		}

        if ( stats.getTossRate() > 0 )
        {
			m_TossRate = stats.getTossRate();
		}

		// m_TossRate may come from this reply or from an earlier one. While it is unknown, the
		// next toss and the countdown are left untouched.
		if ( stats.getNextToss() > 0 && m_TossRate > 0 )
		{
			Date tossTime = new Date( stats.getNextToss() );

			Calendar cal = Calendar.getInstance();
			int gmtOffsetMillis = cal.get(Calendar.ZONE_OFFSET );
			int dstOffsetMillis = cal.get(Calendar.DST_OFFSET );

			// The stored offsets are those of the current instant, not of the toss time.
			// Subtracting them makes the default-zone formatter print UTC wall-clock digits, so
			// m_NextToss holds UTC as the field comment states.
			Date utc = new Date(tossTime.getTime() - gmtOffsetMillis - dstOffsetMillis);

			String nToss = m_TossFormatter.format(utc);
			// Ten digits of yyMMddHHmm can exceed the int range, so the value is kept as a long.
			m_NextToss = Long.parseLong( nToss );
			// Seconds between tosses, using integer division: a rate of 4 gives 15 minutes, or 900
			// seconds, and a rate of 7 gives 8 minutes, or 480 seconds. This is only reached when
			// m_TossRate is positive, so it never divides by zero.
			m_TossDelta = (60/m_TossRate)*60;

			// Initialize the countdown progress bar from the server's seconds value
			int curVal = stats.getTossSeconds();
			// The countdown is started with the full interval and the server's current seconds
			// value.
			AHomePane ahp = (AHomePane)m_ParentHome;
			ahp.initCountdown(m_TossDelta, curVal);

			// Also update the countdown tool tip if the progress bar exists
			JProgressBar countDown = ahp.getCountdown();
			if ( countDown != null )
			{
				countDown.setToolTipText("Time until toss "+m_NextToss);
			}
		}

		if ( stats.getIBRatio() > 0.0 )
		{
			m_IBRatio = stats.getIBRatio();
		}
		
    prepDisplay();  // refresh the screen
		return;
	}


	/**
	 * Stores the delta and rebuilds the display.
	 */
	public void recordTossDelta( final double delta )
	{
		m_PosDelta = delta;

    prepDisplay();  // refresh the screen
	}

	public double getIBRatio()
	{
		return m_IBRatio;
	}

	/**
	 * Seconds between tosses. This is 0 until a reply supplies both a rate and a next toss.
	 */
	public int getTossDelta()
	{
		return m_TossDelta;
	}

	public byte getTossRate()
	{
		return m_TossRate;
	}

	/**
	 * A UTC yyMMddHHmm value, or 0 while the next toss is unknown.
	 */
	public long getNextToss()
	{
		return m_NextToss;
	}

}
