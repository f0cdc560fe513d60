/*
 * Supplies an 11-column Swing table model over a list of ABCTranche rows, where column 0 holds one
 * JRadioButton per tranche and the other columns show figures read from each tranche. The tranche
 * list, a tranche-to-button map and one ButtonGroup are kept in step by the constructor,
 * addTranche, mergeTranches and removeTranches, and the three mutators fire a table change
 * afterwards. The select mode decides whether column 0 and getSelectedTranche expose the buttons
 * at all. Column 5 reads a ratio from the marketplace tab manager's StatsPane, so that manager
 * must be an ATabManager whenever that column is rendered.
 */
package org.alrinex.spark.ui;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.table.AbstractTableModel;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ABCTranche;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.StatsPane;

public final
class TrancheTableModel
extends AbstractTableModel
{
/**
 * Headers for columns 0 to 10, matching the cases of getValueAt; column 0 holds the select button
 * and has an empty header.
 */
private final String[] M_ColumnNames= { "", "T", "Start", "BTC", "IB", "Value", "M", "Incr", "L", "Ord", "B" };
/**
 * setSelectMode accepts only these two modes; mode none hides the buttons and makes
 * getSelectedTranche return null.
 */
public  static final int M_SelectNone= 0;
public  static final int M_SelectSingle= 1;

private ArrayList<ABCTranche> m_TrancheList;
private WalletClient             m_Plugin;
private Hashtable<ABCTranche, JRadioButton> m_SelectButtons;
private int                    m_SelectMode;
private ButtonGroup            m_ButtonGroup;

public TrancheTableModel(ArrayList<ABCTranche> tranches, WalletClient plugin)
{
   // Keeps the caller's list itself rather than a copy, so later adds, clears and removals here
   // also change that list.
   m_TrancheList= tranches;
   m_Plugin= plugin;
   m_SelectButtons= new Hashtable<ABCTranche, JRadioButton>();
   m_ButtonGroup= new ButtonGroup();
   m_SelectMode= M_SelectNone;
   // Each initial tranche gets its own enabled button, all in one ButtonGroup, so clicking can
   // leave at most one selected.
   for (ABCTranche tranche : m_TrancheList)
   {
      JRadioButton rb= new JRadioButton();
      rb.setEnabled(true);
      rb.setRolloverEnabled(true);
      m_SelectButtons.put(tranche, rb);
      m_ButtonGroup.add(rb);
   }
}

   public int
getRowCount()
{
   return(m_TrancheList.size());
}

   public int
getColumnCount()
{
   return(M_ColumnNames.length);
}

   public String
getColumnName(int col)
{
   if ((col >= 0) && (col < M_ColumnNames.length))
   {
      return(M_ColumnNames[col]);
   }
   return(null);
}

/**
 * Return the cell value for the given row and column.
 */
   public Object
getValueAt(int row,
           int col)
{
   // Columns past 10 pass this check and reach the default case, which logs and returns null.
   if ((row >= m_TrancheList.size()) || (row < 0) || (col < 0))
   {
      return(null);
   }
   ABCTranche tranche= m_TrancheList.get(row);
   if (tranche == null)
   {
      return(null);
   }
   Object ret= null;
   switch (col)
   {
      case 0:
         if (m_SelectMode == M_SelectSingle)
         {
            ret= m_SelectButtons.get(tranche);
         }
         break;
      case 1:
         Integer tId= new Integer(tranche.getTrancheId());
         ret= tId;
         break;
      case 2:
         Double btcStart= new Double(tranche.getBTCStart());
         ret= btcStart;
         break;
      case 3:
         Double btc= new Double(tranche.getBTCChipBalance());
         ret= btc;
         break;
      case 4:
         Double ib= new Double(tranche.getIBBalance());
         ret= ib;
         break;
      case 5:
         // Value as a percent of the start: chips 0.5, IB balance 100, ratio 0.004 and start 1.0
         // give (0.5 + 0.4) / 1.0 * 100 = 90.0, returned as a Float; with double arithmetic a zero
         // start gives infinity or NaN rather than an exception.
         double sum= tranche.getBTCChipBalance();
         ATabManager atm= (ATabManager)m_Plugin.getMarketplaceTabManager();
         StatsPane spn= atm.getStatsPane();
         sum+= (tranche.getIBBalance() * spn.getIBRatio());
         Double value= new Double(100*(sum / tranche.getBTCStart()));
         Float valPct= value.floatValue();
         ret= valPct;
         break;
      case 6:
         Byte iter= new Byte(tranche.getIteration());
         ret= iter;
         break;
      case 7:
         Double bet= new Double(tranche.getBetIncrement());
         ret= bet;
         break;
      case 8:
         Byte losses= new Byte(tranche.getLossCount());
         ret= losses;
         break;
      case 9:
         Integer oId= tranche.getOrderId();
         ret= oId;
         break;
      case 10:
         Boolean sub= new Boolean(tranche.isSubsidized());
         ret= sub;
         break;
      default:
         Log.error("Impossible tranche column number, " + col);
   }
   return(ret);
}

   public Class
getColumnClass(int col)
{
   // Row 0 may be absent; fall back to String.
   Object val= getValueAt(0, col);
   // Column 0 in mode none also falls back to String, and the reported class follows whatever row
   // 0 holds at the time of the call.
   if (val != null)
   {
      return(val.getClass());
   }
   return(String.class);
}

/**
 * Return a copy of the full tranche list managed by this table model.
 */
   public ArrayList<ABCTranche>
getTrancheList()
{
   // The returned list can be changed without affecting the rows, but the tranche objects are
   // shared.
   return(new ArrayList<ABCTranche>(m_TrancheList));
}

/**
 * Return the tranche at the given row, or null if out of range.
 */
   public ABCTranche
getTrancheAtRow(int row)
{
   if ((row >= m_TrancheList.size()) || (row < 0))
   {
      return(null);
   }
   return(m_TrancheList.get(row));
}

/**
 * Return individual tranche item selected by row group button.
 */
   public ABCTranche
getSelectedTranche()
{
   ABCTranche ret= null;

   if (m_SelectMode != M_SelectSingle)
   {
      return(ret);
   }
   // Scans in row order and returns the first tranche whose button is on.
   for (ABCTranche tranche : m_TrancheList)
   {
      JRadioButton rad= m_SelectButtons.get(tranche);
      if ((rad != null) && (rad.isSelected()))
      {
         ret= tranche;
         break;
      }
   }
   return(ret);
}

/**
 * Get current tranche select mode.
 */
   public int
getSelectMode()
{
   return(m_SelectMode);
}

/**
 * Add a tranche and its select button, unless null or already present.
 */
   public void
addTranche(ABCTranche tranche)
{
   // The contains check relies on ABCTranche equality, as the Hashtable does, so the same tranche
   // never gets a second row or button.
   if ((tranche == null) || (m_TrancheList.contains(tranche)))
   {
      return;
   }
   m_TrancheList.add(tranche);
   JRadioButton rb= new JRadioButton();
   rb.setEnabled(true);
   rb.setRolloverEnabled(true);
   m_SelectButtons.put(tranche, rb);
   m_ButtonGroup.add(rb);
   fireTableDataChanged();
}

/**
 * Replace the table's tranches with the passed list.
 */
   public void
mergeTranches(List<ABCTranche> trancheList)
{
   // Clears first, so a null or empty argument leaves the table empty.
   m_TrancheList.clear();
   if ((trancheList == null) || (trancheList.isEmpty()))
   {
      fireTableDataChanged();
      return;
   }
   m_TrancheList.addAll(trancheList);
   for (ABCTranche tranche : m_TrancheList)
   {
      // A tranche seen before keeps its earlier button and selection state and is only re-enabled;
      // buttons of tranches missing from the new list stay in the map and group.
      if (m_SelectButtons.get(tranche) == null)
      {
         JRadioButton rb= new JRadioButton();
         rb.setEnabled(true);
         rb.setRolloverEnabled(true);
         m_SelectButtons.put(tranche, rb);
         m_ButtonGroup.add(rb);
      }
      else
      {
         JRadioButton rb= m_SelectButtons.get(tranche);
         rb.setEnabled(true);
      }
   }
   fireTableDataChanged();
}

/**
 * Remove the passed tranches and their select buttons.
 */
   public void
removeTranches(ArrayList<ABCTranche> trancheList)
{
   if ((trancheList == null) || (trancheList.isEmpty()))
   {
      return;
   }
   for (ABCTranche tranche : trancheList)
   {
      // Each tranche's row, map entry and group membership are dropped together; one table change
      // is fired after the whole batch.
      m_TrancheList.remove(tranche);
      JRadioButton rb= m_SelectButtons.get(tranche);
      m_SelectButtons.remove(tranche);
      m_ButtonGroup.remove(rb);
   }
   fireTableDataChanged();
}

/**
 * Table needs to know whether to allow selections.
 */
   public void
setSelectMode(int mode)
{
   // An out-of-range mode is logged and the previous mode kept; no table event is fired here
   // either way.
   if ((mode >= M_SelectNone) && (mode <= M_SelectSingle))
   {
      m_SelectMode= mode;
   }
   else
   {
      Log.error("Invalid offer selection mode, " + mode);
   }
}

/**
 * Clear all tranche selections.
 */
   public void
deselectAll()
{
   for (ABCTranche tranche : m_SelectButtons.keySet())
   {
      JRadioButton rad= m_SelectButtons.get(tranche);
      if (rad != null)
      {
         rad.setSelected(false);
      }
   }
   // Setting each button off does not reset the group's record of its selected button, so the
   // group is cleared as well.
   m_ButtonGroup.clearSelection();
   fireTableDataChanged();
}

/**
 * Clear the selection of the given tranche.
 */
   public void
deselectTranche(ABCTranche unselected)
{
   if (unselected == null)
   {
      return;
   }
   JRadioButton rad= m_SelectButtons.get(unselected);
   if (rad != null)
   {
      rad.setSelected(false);
   }
   // Clearing the group turns off whichever button it holds as selected, not only the passed
   // tranche's.
   if (m_SelectMode == M_SelectSingle)
   {
      m_ButtonGroup.clearSelection();
   }
   fireTableDataChanged();
}

/**
 * Running totals of the balances of all tranches.
 */
   public double
getBTCTotal()
{
   // Sums over the current rows; an empty table gives 0.0.
   double btcSum= 0.0;
   for (ABCTranche tra : m_TrancheList)
   {
      btcSum+= tra.getBTCChipBalance();
   }
   return(btcSum);
}

   public double
getIBTotal()
{
   double ibSum= 0.0;
   for (ABCTranche tra : m_TrancheList)
   {
      ibSum+= tra.getIBBalance();
   }
   return(ibSum);
}

   public double
getBTCStartTotal()
{
   double btcSum= 0.0;
   for (ABCTranche tra : m_TrancheList)
   {
      btcSum+= tra.getBTCStart();
   }
   return(btcSum);
}

/**
 * Clear the tranche list and select buttons.
 */
   protected void
finalize()
throws Throwable
{
   try
   {
      // The finally block runs the superclass finalizer even if clearing throws.
      if ((m_TrancheList != null) && (!m_TrancheList.isEmpty()))
      {
         m_TrancheList.clear();
      }
      if ((m_SelectButtons != null) && (!m_SelectButtons.isEmpty()))
      {
         m_SelectButtons.clear();
      }
   }
   finally
   {
      super.finalize();
   }
}

}
