/*
 * Swing work pane that shows an account summary and a table of tranches, and sends tranche
 * rebalance, top-up and liquidate requests through the plugin's asynchronous listener. prepDisplay
 * rebuilds the summary grid on each call from the tranche table model held by the home pane, and
 * swaps in a one-row amount entry while top-up mode is on. A change of selection reaches
 * trancheSelectChanged, which enables the tranche buttons. The send actions set a wait cursor that
 * recordTrancheMod clears when the reply arrives. The record methods copy server reply blocks into
 * the home pane and model, and refresh and post-modify queries run on new threads rather than the
 * event thread.
 */
package org.alrinex.spark.ui.svm.abc;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.ABCClientBlock;
import org.alrinex.spark.ABCListener;
import org.alrinex.spark.ABCTranche;
import org.alrinex.spark.VsSecrets;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.TraColRenderer;
import org.alrinex.spark.ui.TrancheRenderer;
import org.alrinex.spark.ui.TrancheSelector;
import org.alrinex.spark.ui.TrancheTableModel;
import org.alrinex.spark.ui.svm.MTabManager;

public final class HoldingsPane extends AWorkPane
{
	/**
	 * Indexed by model column, not view column; configTableColumns sets up columns 0 through 10,
	 * which matches these eleven entries.
	 */
	protected final String M_TrancheTooltips[] = { "Click on a radio button to select a tranche",
			"The unique number of each tranche within your account",
			"The starting amount of BTC with which you funded each tranche",
			"The current quantity of BTC held by each tranche",
			"The current quantity of InsurBucks held by each tranche",
			"The estimated cash-out value, as a percentage of starting funding",
			"The Martingale betting iteration each tranche is on",
			"The current Martingale betting increment",
			"The number of consecutive losses experienced this Martingale cycle",
			"ID of any open order to buy or sell IB (0 means no order)",
			"Whether the tranche is eligible for bonus IB on losses" };

	public final Font M_TableFont = new Font( "SansSerif", Font.PLAIN, 13 );

	private AbstractAction m_LogoutAction;
	private AbstractAction m_RebalanceAction;
	private AbstractAction m_TopUpAction;
	private AbstractAction m_LiquidateAction;
	private AbstractAction m_RefreshAction;

	private JButton m_LogoutButton;
	private JButton m_RebalanceButton;
	private JButton m_TopUpButton;
	private JButton m_LiquidateButton;
	private JButton m_RefreshButton;

	private JPanel m_HoldingsPanel;
	private JTable m_TranchesTable;

	/**
	 * Selected tranche as last read from the shared model by trancheSelectChanged; null when
	 * nothing is selected, which each tranche action checks before sending.
	 */
	private ABCTranche m_SelTranche;
	/**
	 * True between the first and second TopUp click. While it is set, prepDisplay shows the amount
	 * entry instead of the summary and keeps the current selection. Liquidate, Refresh, a top-up
	 * send, a modification reply and forceLogout all clear it.
	 */
	private boolean m_TopUpMode;
	/**
	 * Available SBC cached from the home pane; prepDisplay and the TopUp send path each re-read it
	 * before use.
	 */
	private double m_TopUpAvail;
	/**
	 * Amount entry reused across top-up sessions; prepDisplay resets it to 0.0 each time the
	 * top-up row is shown.
	 */
	private JTextField m_TopUp;

	/**
	 * Position computed on the previous summary build, kept to report the change since then; 0.0
	 * means no baseline, so the next build shows no delta.
	 */
	private double m_TossPosition;

	/**
	 * Builds the table, actions, buttons and amount field once; the summary grid itself is filled
	 * in later by prepDisplay.
	 */
	public HoldingsPane( WalletClient plugin, AHomePane home, ATabManager mgr )
	{
		super( plugin, home, mgr );

		final String holdingsTxt = "This panel shows various statistics about your ABC account."
			+ "  If you have established any tranches, these will be listed in the table."
			+ "<br/><br/>You may select a tranche to Rebalance, TopUp, or Liquidate."
			+ "<br/><br/>Use the Refresh button after a toss to obtain the latest values."
			+ "  The Logout button will log you out of your ABC account.";

		m_UserInstructs = holdingsTxt;

		// Can be null when the home pane has no tranche model yet (see mkNewTranchesTable).
		m_TranchesTable = mkNewTranchesTable();

		setRebalanceAction();
		m_RebalanceButton = new JButton( m_RebalanceAction );
		m_RebalanceButton.setFont( MTabManager.M_ButtonFont );
		m_RebalanceButton.setToolTipText( "Rebalance the BTC vs. IB in the selected tranche" );
		// Starts disabled, as do TopUp and Liquidate below; trancheSelectChanged enables all three
		// once a tranche is selected.
		m_RebalanceButton.setEnabled( false );

		setTopUpAction();
		m_TopUpButton = new JButton( m_TopUpAction );
		m_TopUpButton.setFont( MTabManager.M_ButtonFont );
		m_TopUpButton.setToolTipText( "Add more BTC to the selected tranche" );
		m_TopUpButton.setEnabled( false );

		setLiquidateAction();
		m_LiquidateButton = new JButton( m_LiquidateAction );
		m_LiquidateButton.setFont( MTabManager.M_ButtonFont );
		m_LiquidateButton.setToolTipText( "Cash out the selected tranche" );
		m_LiquidateButton.setEnabled( false );

		setRefreshAction();
		m_RefreshButton = new JButton( m_RefreshAction );
		m_RefreshButton.setFont( MTabManager.M_ButtonFont );
		// Refresh and Logout need no selected tranche and are never disabled in this pane.
		m_RefreshButton.setToolTipText( "Query the game server for latest data" );

		m_LogoutAction = new AbstractAction( "Logout" )
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				// The transition is queued first and then run by makeTransition; forceLogout uses
				// the same two-step order.
				m_TabManager.queueTransition( new Integer(MTabManager.M_LOGOUT_MARKET) );
				m_TabManager.makeTransition();
			}
		};

		m_LogoutButton = new JButton( m_LogoutAction );
		m_LogoutButton.setFont( MTabManager.M_ButtonFont );
		m_LogoutButton.setToolTipText( "Log out of your ABC account" );

		// Replaces whatever the base pane put in the button row with these five buttons, separated
		// by struts.
		m_ButtonPane.removeAll();
		m_ButtonPane.add( Box.createHorizontalStrut( 5 ) );
		m_ButtonPane.add( m_RebalanceButton );
		m_ButtonPane.add( Box.createHorizontalStrut( 10 ) );
		m_ButtonPane.add( m_TopUpButton );
		m_ButtonPane.add( Box.createHorizontalStrut( 10 ) );
		m_ButtonPane.add( m_LiquidateButton );
		m_ButtonPane.add( Box.createHorizontalStrut( 10 ) );
		m_ButtonPane.add( m_RefreshButton );
		m_ButtonPane.add( Box.createHorizontalStrut( 10 ) );
		m_ButtonPane.add( m_LogoutButton );

		m_HoldingsPanel = new JPanel();
		m_HoldingsPanel.setOpaque( true );
		m_HoldingsPanel.setBorder( null );
		// Three rows of four cells fit the six label/value pairs of the summary view; prepDisplay
		// sets this layout again each time, because top-up mode swaps in a one-row layout.
		m_HoldingsPanel.setLayout( new GridLayout( 3, 4, 5, 5 ) );
		m_HoldingsPanel.setPreferredSize( new Dimension( 460, 65 ) );
		m_HoldingsPanel.setBackground( Color.ORANGE );

		m_TopUp = new JTextField( 8 );
		// Removing the drop target keeps dragged text from being dropped into the field.
		m_TopUp.setDropTarget( null );
		m_TopUp.setHorizontalAlignment( SwingConstants.LEFT );

		final Dimension entrySz = new Dimension( 30, 20 );

		m_TopUp.setPreferredSize( entrySz );

		m_TopUp.setText( "0.0" );
		m_TopUp.setToolTipText( "<html>Enter the specific amount you wish<br/>to deploy to top up a tranche.</html>" );
	}

	/**
	 * Rebuilds the holdings panel and the scroll view on every call; the panel's children are
	 * removed and recreated, and only the table and amount field carry over between calls.
	 */
	@Override
	public void prepDisplay()
	{
		buildScreenLabel( "Holdings for your account, including tranches" );

		AHomePane ahp = (AHomePane) m_ParentHome;

		TrancheTableModel ttm = ahp.getTrancheModel();

		// Outside top-up mode the selection is cleared and the buttons re-synced, so each fresh
		// view starts with nothing selected; in top-up mode the selection is kept because the
		// second TopUp click still needs it.
		if ( !m_TopUpMode )
		{
			ttm.setSelectMode( TrancheTableModel.M_SelectSingle );
			ttm.deselectAll();
			trancheSelectChanged();
		}

		m_TopUpAvail = ahp.getAvailSBC();

		// One formatter serves the whole view: four fixed decimals for SBC here, then the
		// applyPattern calls below switch it to the percentage pattern and then the BTC/IB
		// pattern, so their order matters.
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
		df.setMaximumFractionDigits( 4 );
		df.setMinimumFractionDigits( 4 );
		df.setGroupingSize( 3 );

		m_HoldingsPanel.removeAll();

		// Top-up view: label, editable amount and available balance in one row. Rebalance and
		// Liquidate are disabled, and TopUp stays enabled only if some SBC is available to deploy.
		if ( m_TopUpMode )
		{
			m_TopUp.setText( "0.0" );

			JLabel topupLab = new JLabel( "BTC to use: " );
			topupLab.setFont( ahp.M_LabelFont );
			topupLab.setHorizontalAlignment( SwingConstants.TRAILING );
			topupLab.setBorder( m_InsetBorder );
			topupLab.setLabelFor( m_TopUp );

			final Dimension entrySz = new Dimension( 30, 20 );

			JTextField topAvail = new JTextField( 8 );
			topAvail.setDropTarget( null );
			topAvail.setEditable( false );
			topAvail.setOpaque( false );
			topAvail.setHorizontalAlignment( SwingConstants.LEFT );
			topAvail.setBorder( m_InsetBorder );
			topAvail.setBackground( m_Plugin.m_LabelBackColor );
			topAvail.setFocusable( false );

			topAvail.setPreferredSize( entrySz );

			topAvail.setText( "( " + df.format( m_TopUpAvail ) + " BTC )" );
			topAvail.setToolTipText( "The amount of BTC available for top up" );

			m_HoldingsPanel.setLayout( new GridLayout( 1, 3, 5, 5 ) );
			m_HoldingsPanel.setPreferredSize( new Dimension( 460, 25 ) );
			m_HoldingsPanel.add( topupLab );
			m_HoldingsPanel.add( m_TopUp );
			m_HoldingsPanel.add( topAvail );

			m_LiquidateButton.setEnabled( false );
			m_RebalanceButton.setEnabled( false );
			
			if ( m_TopUpAvail > 0.0 )
			{
				m_TopUpButton.setEnabled( true );
			}
			else
			{
				m_TopUpButton.setEnabled( false );
			}
		}
		else
		{
			// Summary view: six read-only label/value pairs in a 3 by 4 grid.
			m_HoldingsPanel.setLayout( new GridLayout( 3, 4, 5, 5 ) );
			m_HoldingsPanel.setPreferredSize( new Dimension( 460, 65 ) );

			JLabel sbcLab = new JLabel( "SBC: " );
			sbcLab.setFont( ahp.M_LabelFont );
			sbcLab.setHorizontalAlignment( SwingConstants.TRAILING );
			sbcLab.setBorder( m_InsetBorder );

				JTextField sbcAmt = new JTextField( 8 );
				sbcAmt.setDropTarget( null );
				sbcAmt.setEditable( false );
				sbcAmt.setOpaque( false );
				sbcAmt.setHorizontalAlignment( SwingConstants.LEFT );
				sbcAmt.setBorder( m_InsetBorder );
				sbcAmt.setBackground( m_Plugin.m_LabelBackColor );
				sbcAmt.setFocusable( false );
	
				sbcAmt.setText( df.format( ahp.getAvailSBC() ) );
				sbcAmt.setToolTipText( "Available for withdrawal or deployment to tranches" );

			sbcLab.setLabelFor( sbcAmt );

			m_HoldingsPanel.add( sbcLab );
			m_HoldingsPanel.add( sbcAmt );

			JLabel posLab = new JLabel( "Position: " );
			posLab.setFont( ahp.M_LabelFont );
			posLab.setHorizontalAlignment( SwingConstants.TRAILING );
			posLab.setBorder( m_InsetBorder );

				JTextField pos = new JTextField( 8 );
				pos.setDropTarget( null );
				pos.setEditable( false );
				pos.setOpaque( false );
				pos.setHorizontalAlignment( SwingConstants.LEFT );
				pos.setFont( ahp.M_LabelFont );
				pos.setBorder( m_InsetBorder );
				pos.setBackground( m_Plugin.m_LabelBackColor );
				pos.setFocusable( false );

			posLab.setLabelFor( pos );

			double position = 0.0;

			double btcStart = 0.0;
			double btcNow = 0.0;
			double ibNow = 0.0;
			double valNow = 0.0;
			double ibVal = 0.0;
			double posDelta = 0.0;

			TrancheTableModel tModel = ahp.getTrancheModel();

			ATabManager atm = (ATabManager) m_TabManager;

			StatsPane sp = atm.getStatsPane();

			int trancheCnt = tModel.getRowCount();

			// With no tranches the totals stay zero and the baseline is reset, so the position
			// shows +0.00% with no delta.
			if ( trancheCnt > 0 )
			{
				btcStart = tModel.getBTCStartTotal();

				btcNow = tModel.getBTCTotal();
				ibNow = tModel.getIBTotal();

				// Values the IB at the ratio held by the stats pane; the same product appears as
				// the redemption value in the IB tooltip.
				ibVal = ibNow * sp.getIBRatio();
				valNow = btcNow + ibVal;

				// Position is current total value over starting funding, minus one. Example: start
				// 2.0 BTC, 1.5 BTC held and 100 IB at a ratio of 0.006 give 1.5 + 0.6 = 2.1, so
				// position is 0.05, shown as +5.00%.
				position = ( valNow / btcStart ) - 1.0;

				// A delta is reported only when a nonzero baseline exists and the value moved; a
				// baseline of 0.05 and a new position of 0.03 give -0.02, shown as -2.00%.
				if ( ( m_TossPosition != 0.0 ) && ( m_TossPosition != position ) )
				{
					posDelta = position - m_TossPosition;
				}

				m_TossPosition = position;
			}
			else
			{
				m_TossPosition = 0.0;
			}

			// The percent suffix makes the formatter multiply by 100; positive values carry an
			// explicit plus sign, and two to four decimals are shown.
			df.applyPattern( "+###0.00##%;-###0.00##%" );

			pos.setToolTipText( "Net change since previous refresh: " + df.format( posDelta ) );

			pos.setText( df.format( position ) );

			// Zero counts as a gain and is drawn in dark green.
			if ( position < 0.0 )
			{
				pos.setForeground( Color.RED );
			}
			else
			{
				pos.setForeground( Color.GREEN.darker() );
			}

			m_HoldingsPanel.add( posLab );
			m_HoldingsPanel.add( pos );

			JLabel btcLab = new JLabel( "BTC total: " );
			btcLab.setFont( ahp.M_LabelFont );
			btcLab.setHorizontalAlignment( SwingConstants.TRAILING );
			btcLab.setBorder( m_InsetBorder );

				JTextField btc = new JTextField( 8 );
				btc.setDropTarget( null );
				btc.setEditable( false );
				btc.setOpaque( false );
				btc.setHorizontalAlignment( SwingConstants.LEFT );
				btc.setBorder( m_InsetBorder );
				btc.setBackground( m_Plugin.m_LabelBackColor );
				btc.setFocusable( false );
	
				// This pattern also formats the IB total and its redemption value below.
				df.applyPattern( "###0.0000" );

				btc.setText( df.format( btcNow ) );
				btc.setToolTipText( "Total BTC held in tranches" );

			btcLab.setLabelFor( btc );

			m_HoldingsPanel.add( btcLab );
			m_HoldingsPanel.add( btc );

			JLabel ibLab = new JLabel( "IB total: " );
			ibLab.setFont( ahp.M_LabelFont );
			ibLab.setHorizontalAlignment( SwingConstants.TRAILING );
			ibLab.setBorder( m_InsetBorder );

				JTextField ib = new JTextField( 8 );
				ib.setDropTarget( null );
				ib.setEditable( false );
				ib.setOpaque( false );
				ib.setHorizontalAlignment( SwingConstants.LEFT );
				ib.setBorder( m_InsetBorder );
				ib.setBackground( m_Plugin.m_LabelBackColor );
				ib.setFocusable( false );
	
				ib.setText( df.format( ibNow ) );
				ib.setToolTipText( "Redemption value: " + df.format( ibVal ) + " BTC" );

			ibLab.setLabelFor( ib );

			m_HoldingsPanel.add( ibLab );
			m_HoldingsPanel.add( ib );

			JLabel betLab = new JLabel( "Bettor ID: " );
			betLab.setFont( ahp.M_LabelFont );
			betLab.setHorizontalAlignment( SwingConstants.TRAILING );
			betLab.setBorder( m_InsetBorder );

				JTextField bId = new JTextField( 8 );
				bId.setDropTarget( null );
				bId.setEditable( false );
				bId.setOpaque( false );
				bId.setHorizontalAlignment( SwingConstants.LEFT );
				bId.setBorder( m_InsetBorder );
				bId.setBackground( m_Plugin.m_LabelBackColor );
				bId.setFocusable( false );
	
				// The text comes from toString rather than the formatter, so the ID shows no
				// grouping or decimals; the tranche count below is shown the same way.
				Integer betId = new Integer( ahp.getBettorId() );

				df.applyPattern( "#####0" );

				bId.setText( betId.toString() );

				if ( betId.intValue() == 0 )
				{
					bId.setToolTipText( "Your account is not currently betting" );
				}
				else
				{
					bId.setToolTipText( "Bettor ID currently assigned to your account" );
				}

			betLab.setLabelFor( bId );

			m_HoldingsPanel.add( betLab );
			m_HoldingsPanel.add( bId );

			JLabel traLab = new JLabel( "Tranches: " );
			traLab.setFont( ahp.M_LabelFont );
			traLab.setHorizontalAlignment( SwingConstants.TRAILING );
			traLab.setBorder( m_InsetBorder );

				JTextField tCnt = new JTextField( 8 );
				tCnt.setDropTarget( null );
				tCnt.setEditable( false );
				tCnt.setOpaque( false );
				tCnt.setHorizontalAlignment( SwingConstants.LEFT );
				tCnt.setBorder( m_InsetBorder );
				tCnt.setBackground( m_Plugin.m_LabelBackColor );
				tCnt.setFocusable( false );
	
				Integer tCount = new Integer( trancheCnt );

				df.applyPattern( "##0" );

				tCnt.setText( tCount.toString() );

				if ( trancheCnt == 0 )
				{
					tCnt.setToolTipText( "Your account controls no tranches" );
				}
				else
				{
					tCnt.setToolTipText( "Number of tranches controlled by your account" );
				}

			traLab.setLabelFor( tCnt );

			m_HoldingsPanel.add( traLab );
			m_HoldingsPanel.add( tCnt );
		}

		// A new scroll pane is made on every call; wrapping the table moves it out of the previous
		// one.
		JScrollPane trancheSelect = new JScrollPane( m_TranchesTable );
		trancheSelect.setOpaque( true );
		trancheSelect.setBorder( null );

		JPanel holdPane = new JPanel( new GridBagLayout() );

		holdPane.setOpaque( true );
		holdPane.setBorder( null );

		// REMAINDER width puts each added component on its own row, stacked under a north anchor;
		// m_GBC is an inherited field, so these settings remain for any later use of it.
		m_GBC.fill = GridBagConstraints.NONE;
		m_GBC.gridheight = 4;
		m_GBC.gridwidth = GridBagConstraints.REMAINDER;
		m_GBC.anchor = GridBagConstraints.NORTH;

		holdPane.add( Box.createVerticalStrut( 5 ), m_GBC );
		holdPane.add( m_HoldingsPanel, m_GBC );
		holdPane.add( Box.createVerticalStrut( 10 ), m_GBC );
		holdPane.add( trancheSelect, m_GBC );

		holdPane.setBackground( new Color( 0x8080 ) );

		m_WorkArea.setViewportView( holdPane );

		revalidate();
	}

	/**
	 * Builds the tranche table on the home pane's shared model, logging and returning null when no
	 * model exists. The anonymous subclass supplies header tooltips and limits editing to the
	 * selector column. One TrancheRenderer draws each listed value type, and configTableColumns
	 * sets widths and the editor before sorting is switched on.
	 */
	private JTable mkNewTranchesTable()
	{
		AHomePane ahp = (AHomePane) m_ParentHome;

		TrancheTableModel ttm = ahp.getTrancheModel();

		if ( ttm == null )
		{
			Log.error( "Null tranche table model, cannot build table" );
			return null;
		}

		JTable newTab = new JTable( ttm )
		{
			protected JTableHeader createDefaultTableHeader()
			{
				return new JTableHeader( columnModel )
				{
					public String getToolTipText( MouseEvent e )
					{
						String tip = null;

						java.awt.Point point = e.getPoint();
						// The view column under the mouse is mapped to its model index, so the
						// tooltip follows a column that has been dragged to a new position.
						int index = columnModel.getColumnIndexAtX( point.x );
						int realIndex = columnModel.getColumn( index ).getModelIndex();

						return M_TrancheTooltips[realIndex];
					}
				};
			}

			public boolean isCellEditable( int row, int col )
			{
				// Only model column 0 (the selector) is editable, and only while the model allows
				// selection; every other cell is read-only.
				if ( ( convertColumnIndexToModel( col ) == 0 ) && ( ttm.getSelectMode() != TrancheTableModel.M_SelectNone ) )
				{
					return true;
				}

				return false;
			}
		};

		newTab.setCellSelectionEnabled( false );
		newTab.setPreferredScrollableViewportSize( new Dimension( 460, 140 ) );
		newTab.setFillsViewportHeight( true );

		// One renderer instance serves all the value classes registered below.
		TrancheRenderer tr = new TrancheRenderer( ttm, m_Plugin );

		newTab.setDefaultRenderer( JRadioButton.class, tr );
		newTab.setDefaultRenderer( Double.class, tr );
		newTab.setDefaultRenderer( Float.class, tr );
		newTab.setDefaultRenderer( Integer.class, tr );
		newTab.setDefaultRenderer( Byte.class, tr );
		newTab.setDefaultRenderer( Boolean.class, tr );

		configTableColumns( newTab );

		newTab.setAutoCreateRowSorter( true );
		newTab.setAutoCreateColumnsFromModel( true );
		newTab.setRowHeight( 20 );
		newTab.setIntercellSpacing( new java.awt.Dimension( 2, 2 ) );
		newTab.setShowGrid( true );
		newTab.setGridColor( UIManager.getColor( "TableHeader.background" ) );

		ttm.addTableModelListener( newTab );

		return newTab;
	}

	/**
	 * Sets width limits and the shared header renderer by view position; on a newly built table
	 * that order still equals model order. Column 0 also gets a TrancheSelector as its cell
	 * editor.
	 */
	private void configTableColumns( JTable tab )
	{
		TableColumnModel tcm = tab.getColumnModel();
		TableColumn tc = tcm.getColumn( 0 );

		tc.setMaxWidth( 25 );

		AHomePane ahp = (AHomePane) m_ParentHome;
		TrancheTableModel ttm = ahp.getTrancheModel();

		TrancheSelector ts = new TrancheSelector( m_Plugin, ttm );

		tc.setCellEditor( ts );

		TraColRenderer tcr = new TraColRenderer();

		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 1 );
		tc.setMinWidth( 25 );
		tc.setMaxWidth( 30 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 2 );
		tc.setMinWidth( 50 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 3 );
		tc.setMinWidth( 50 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 4 );
		tc.setMinWidth( 50 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 5 );
		tc.setMinWidth( 70 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 6 );
		tc.setMinWidth( 25 );
		tc.setMaxWidth( 25 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 7 );
		tc.setMinWidth( 50 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 8 );
		tc.setMinWidth( 20 );
		tc.setMaxWidth( 25 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 9 );
		tc.setMinWidth( 45 );
		tc.setHeaderRenderer( tcr );

		tc = tcm.getColumn( 10 );
		tc.setMinWidth( 35 );
		tc.setMaxWidth( 35 );
		tc.setHeaderRenderer( tcr );
	}

	/**
	 * Re-reads the selection from the shared model and enables Rebalance, TopUp and Liquidate
	 * together only when a tranche is selected. prepDisplay calls it right after clearing the
	 * selection, which leaves them disabled.
	 */
	public void trancheSelectChanged()
	{
		AHomePane ahp = (AHomePane) m_ParentHome;
		TrancheTableModel ttm = ahp.getTrancheModel();

		m_SelTranche = ttm.getSelectedTranche();

		if ( m_SelTranche == null )
		{
			m_RebalanceButton.setEnabled( false );
			m_TopUpButton.setEnabled( false );
			m_LiquidateButton.setEnabled( false );
		}
		else
		{
			m_RebalanceButton.setEnabled( true );
			m_TopUpButton.setEnabled( true );
			m_LiquidateButton.setEnabled( true );
		}
	}

	/**
	 * Sends a REQ_modify_tranche block for the selected tranche with the current session id. The
	 * wait cursor set before sending is cleared here only if the send fails; otherwise
	 * recordTrancheMod clears it when the reply arrives.
	 */
	private void setRebalanceAction()
	{
		m_RebalanceAction = new AbstractAction( "Rebalance" )
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				String abcId = m_Plugin.getLoginSecrets().getSVMId();
				String err = "cannot rebalance tranche at ABC " + abcId;

				if ( m_SelTranche == null )
				{
					m_TabManager.showError( err, "no tranche selected", "select one of your tranches and try again" );
					return;
				}

				String sessId = m_TabManager.getLoginPane().getSessionId();

				ABCClientBlock traBlock = new ABCClientBlock();

				traBlock.setOpcode( "REQ_modify_tranche" );
				traBlock.setSessionId( sessId );
				traBlock.setTrancheId( m_SelTranche.getTrancheId() );
				traBlock.setMod( "topup" );

				ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();

				setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

				if ( !abcListener.sendAsyncRequest( traBlock ) )
				{
					Log.error( "Tranche mod request failed to ABC Id " + abcId );
					m_TabManager.showError( err, "failure sending tranche modification message" );
					setCursor( null );
				}
			}
		};
	}

	/**
	 * Two-step action. The first click refuses if no SBC is available, and otherwise enters top-up
	 * mode and rebuilds the display with the amount field. The second click validates the amount
	 * and sends the request.
	 */
	private void setTopUpAction()
	{
		m_TopUpAction = new AbstractAction( "TopUp" )
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				if ( !m_TopUpMode )
				{
					if ( m_TopUpAvail <= 0.0 )
					{
						m_TabManager.showError( "cannot top up selected tranche", "you do not have any BTC available",
								"add money from your wallet or liquidate one or more tranches" );
						return;
					}

					m_TopUpMode = true;
					prepDisplay();

					return;
				}
				else
				{
					String abcId = m_Plugin.getLoginSecrets().getSVMId();
					String err = "cannot top up tranche at ABC " + abcId;

					if ( m_SelTranche == null )
					{
						m_TabManager.showError( err, "no tranche selected",
								"select one of your tranches and try again" );
						return;
					}

					// A tranche with an open market order (nonzero order id) is not topped up.
					if ( m_SelTranche.getOrderId() != 0 )
					{
						m_TabManager.showError( err, "this tranche has an open market order",
								"wait for order to settle first" );
						return;
					}

					String amtTxt = m_TopUp.getText();

					double topAmt = 0.0;

					AHomePane ahp = (AHomePane) m_ParentHome;

					// The available balance is read again here, since it may have changed while
					// the amount was being typed.
					m_TopUpAvail = ahp.getAvailSBC();

					try
					{
						// A value that cannot be parsed is logged and leaves topAmt at 0.0, so it
						// fails the check below with the same message as a zero or negative entry.
						topAmt = Double.parseDouble( amtTxt );
					}
					catch ( NumberFormatException nfe )
					{
						Log.error( "Illegal topup amount, " + amtTxt, nfe );
					}

					if ( topAmt <= 0.0 )
					{
						m_TabManager.showError( err, "invalid top up amount", "enter a positive number" );
						return;
					}

					// Example: with 0.8 available, entering 1.0 is refused and the message quotes
					// 0.8 as the limit; entering exactly 0.8 passes.
					if ( topAmt > m_TopUpAvail )
					{
						m_TabManager.showError( err, "amount is more than you have available",
								"enter an amount not more than " + m_TopUpAvail );
						return;
					}

					// Top-up mode ends before sending, so even a failed send leaves the next
					// prepDisplay in summary view.
					m_TopUpMode = false;

					String sessId = m_TabManager.getLoginPane().getSessionId();

					ABCClientBlock traBlock = new ABCClientBlock();

					traBlock.setOpcode( "REQ_modify_tranche" );
					traBlock.setSessionId( sessId );
					traBlock.setTrancheId( m_SelTranche.getTrancheId() );
					traBlock.setMod( "topup" );
					traBlock.setTopUp( topAmt );

					ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();

					setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

					if ( !abcListener.sendAsyncRequest( traBlock ) )
					{
						Log.error( "Tranche mod request failed to ABC Id " + abcId );
						m_TabManager.showError( err, "failure sending tranche modification message" );
						setCursor( null );
					}
				}
			}
		};
	}

	/**
	 * Leaves top-up mode, then sends REQ_modify_tranche with the liquidate mod for the selected
	 * tranche; the wait cursor is handled as in the other send actions.
	 */
	private void setLiquidateAction()
	{
		m_LiquidateAction = new AbstractAction( "Liquidate" )
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				m_TopUpMode = false;

				String abcId = m_Plugin.getLoginSecrets().getSVMId();
				String err = "cannot liquidate tranche at ABC " + abcId;

				if ( m_SelTranche == null )
				{
					m_TabManager.showError( err, "no tranche selected", "select one of your tranches and try again" );
					return;
				}

				String sessId = m_TabManager.getLoginPane().getSessionId();

				ABCClientBlock traBlock = new ABCClientBlock();

				traBlock.setOpcode( "REQ_modify_tranche" );
				traBlock.setSessionId( sessId );
				traBlock.setTrancheId( m_SelTranche.getTrancheId() );
				traBlock.setMod( "liquidate" );

				ABCListener abcListener = (ABCListener) m_Plugin.getSVMListener();

				setCursor( Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR ) );

				if ( !abcListener.sendAsyncRequest( traBlock ) )
				{
					Log.error( "Tranche liq. request failed to ABC Id " + abcId );
					m_TabManager.showError( err, "failure sending tranche liquidation message" );
					setCursor( null );
				}
			}
		};
	}

	private void setRefreshAction()
	{
		m_RefreshAction = new AbstractAction( "Refresh" )
		{
			@Override
			public void actionPerformed( ActionEvent ae )
			{
				// Leaving top-up mode means the next prepDisplay shows the summary and clears the
				// selection.
				m_TopUpMode = false;

				final ATabManager atm = (ATabManager) m_TabManager;

				// query the server off the event thread
				Runnable doSync = new Runnable()
				{
					@Override
					public void run()
					{
						atm.queryAcctData( true );
					}
				};

				( new Thread( doSync ) ).start();
			}
		};
	}

	/**
	 * Accepts only a REP_balances block (opcode compared ignoring case); anything else, null
	 * included, is logged and ignored. Available SBC is the account BTC total minus the BTC held
	 * by tranches in the model, floored at zero: 3.0 total with 2.2 in tranches gives 0.8, while
	 * 2.0 total with 2.2 gives 0.
	 */
	public void recordBalances( ABCBlock balData )
	{
		if ( ( balData != null ) && ( balData.getOpcode().equalsIgnoreCase( "REP_balances" ) ) )
		{
			AHomePane ahp = (AHomePane) m_ParentHome;

			ahp.setAccountBTC( balData.getBTCTotal() );
			ahp.setAccountIB( balData.getIBTotal() );
			ahp.setBettorId( balData.getBettorId() );

			TrancheTableModel tModel = ahp.getTrancheModel();

			double trancheBTC = tModel.getBTCTotal();

			ahp.setAvailSBC( Math.max( 0.0, balData.getBTCTotal() - trancheBTC ) );

			return;
		}

		Log.error( "recordBalances(): not a balances message" );
	}

	/**
	 * Accepts only a REP_tranches block. Converts each reply entry into an ABCTranche, merges the
	 * list into the shared model, and sets account BTC to the unallocated balance plus the summed
	 * tranche BTC: a 0.5 balance with tranches of 1.0 and 1.2 gives 2.7.
	 */
	public void recordTranches( ABCBlock trancheData )
	{
		if ( ( trancheData != null ) && ( trancheData.getOpcode().equalsIgnoreCase( "REP_tranches" ) ) )
		{
			AHomePane ahp = (AHomePane) m_ParentHome;

			ahp.setAvailSBC( trancheData.getBTCBalance() );

			ArrayList<ABCBlock.Tranche> traList = trancheData.getTranches();

			// Capacity matches the number of entries in the reply, with a minimum of one.
			ArrayList<ABCTranche> tranches = new ArrayList<ABCTranche>( Math.max( 1, traList.size() ) );

			TrancheTableModel tModel = ahp.getTrancheModel();

			double traBTC = 0.0;

			for ( ABCBlock.Tranche tra : traList )
			{
				ABCTranche abcTra = new ABCTranche();

				abcTra.setTrancheId( tra.m_TrancheId );
				abcTra.setBTCChipBalance( tra.m_BTC );

				traBTC += tra.m_BTC;

				abcTra.setIBBalance( tra.m_IB );
				abcTra.setBTCStart( tra.m_StartBTC );
				abcTra.setActive( tra.m_Active );
				abcTra.setIteration( tra.m_Iteration );
				abcTra.setBetIncrement( tra.m_BetIncrement );
				abcTra.setLossCount( tra.m_Losses );
				abcTra.setOrderId( tra.m_OpenOrder );
				abcTra.setSubsidized( tra.m_Bonus );

				tranches.add( abcTra );
			}

			tModel.mergeTranches( tranches );

			ahp.setAccountBTC( traBTC + trancheData.getBTCBalance() );

			return;
		}

		Log.error( "recordTranches(): not a tranches message" );
	}

	/**
	 * Clears the wait cursor first, so the cursor set by a send action is reset even for a null or
	 * unexpected reply. On REP_tranche_modified it stores the new available balance, leaves top-up
	 * mode and, on a new thread, queries market orders and then account data.
	 */
	public void recordTrancheMod( ABCBlock traMod )
	{
		setCursor( null );

		if ( ( traMod != null ) && ( traMod.getOpcode().equalsIgnoreCase( "REP_tranche_modified" ) ) )
		{
			AHomePane ahp = (AHomePane) m_ParentHome;
			ahp.setAvailSBC( traMod.getBTCBalance() );

			m_TopUpMode = false;

			final ATabManager atm = (ATabManager) m_TabManager;

			Runnable doUpdate = new Runnable()
			{
				@Override
				public void run()
				{
					MarketPane mp = atm.getMarketPane();
					mp.queryOrders( false );
					atm.queryAcctData( true );
				}

			};

			( new Thread( doUpdate ) ).start();

			return;
		}

		Log.error( "recordTrancheMod(): not a tranche mod message" );
	}

	/**
	 * Drops the session id, runs the logout transition, then clears the stored SVM id and key from
	 * the login secrets.
	 */
	public void forceLogout()
	{
		m_TopUpMode = false;

		m_TabManager.getLoginPane().setSessionId( "" );

		m_TabManager.queueTransition( new Integer(MTabManager.M_LOGOUT_MARKET) );
		m_TabManager.makeTransition();

		VsSecrets secrets = m_Plugin.getLoginSecrets();

		secrets.setSVMId( "" );
		secrets.setSVMKey( null );
	}

	/**
	 * Returns null if the table could not be built for lack of a tranche model.
	 */
	public JTable getTranchesTable() { return m_TranchesTable; }

}
