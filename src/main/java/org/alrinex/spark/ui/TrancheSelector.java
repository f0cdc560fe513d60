package org.alrinex.spark.ui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.WalletClient;
import org.alrinex.spark.ui.svm.MHomePane;
import org.alrinex.spark.ui.svm.MTabManager;
import org.alrinex.spark.ui.svm.abc.AHomePane;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.HoldingsPane;

/**
 * Cell editor for tranche table column 0. One shared JRadioButton is the editor for every row, and
 * the row's own button in m_CellValue is changed only when editing stops.
 */
public final
class TrancheSelector
extends    AbstractCellEditor
implements ActionListener, TableCellEditor
{
protected static final String  SELECT= "select";

/******************************************************************************
 * m_CellEditor is displayed for all cells.
 * m_CellValue is the JRadioButton for the "current" row's tranche.
 */
private        JRadioButton   m_CellEditor;
private        JRadioButton   m_CellValue;
private        WalletClient     m_Plugin;
private        TrancheTableModel m_TrancheModel;

public TrancheSelector(WalletClient plugin, TrancheTableModel trancheModel)
{
   m_Plugin= plugin;
   m_TrancheModel= trancheModel;
   m_CellEditor= new JRadioButton();
   m_CellEditor.setVisible(false);
   m_CellEditor.setActionCommand(SELECT);
   m_CellEditor.addActionListener(this);
   m_CellEditor.setBorderPainted(false);
}

/**
 * Triggered by action-performance on JRadioButton.
 */
   public void
actionPerformed(ActionEvent e)
{
String  cmd= e.getActionCommand();
   if (SELECT.equals(cmd))
   {
         // m_CellValue is set by getTableCellEditorComponent, so null here means a click arrived
         // before any edit began.
         if (m_CellValue == null)
         {
            Log.error("Null cell value on click to start edit");
         }
         else
         {
            if (m_CellValue.isEnabled())
            {
               // We'll change the value of bound cell only on stop-editing notification.
               m_CellEditor.setSelected(!m_CellValue.isSelected());
            }
         }
         // Editing stops on every click, so each click is one complete edit.
         fireEditingStopped();
   }
   else
   {
      // Command should always be SELECT.
      Log.error("Unexpected action on select button");
   }
}

/**
 * Return updated JRadioButton value from cell.
 */
   public Object
getCellEditorValue() 
{
   // A disabled row's button keeps its state. The row buttons share the model's ButtonGroup, so
   // selecting this one unselects the previously selected row.
   if (m_CellValue.isEnabled())
   {
      m_CellValue.setSelected(m_CellEditor.isSelected());
   }
   // Notify the HoldingsPane of the selection change.
   MTabManager  mtm= m_Plugin.getSVMPlugin().getTabManager();
   ATabManager  atm= null;
   if (mtm instanceof ATabManager)
   {
      atm= (ATabManager)mtm;
      MHomePane mhp= atm.getHomePane();
      if (mhp instanceof AHomePane)
      {
         JTable tt= atm.getHoldingsPane().getTranchesTable();
         int mode= m_TrancheModel.getSelectMode();
         // Only single-select mode notifies HoldingsPane, and only while the main menu state is
         // current.
         if (mode == TrancheTableModel.M_SelectSingle)
         {
            int curScreen= atm.getCurrentState();
            if (curScreen == MTabManager.M_GO_MAIN_MENU)
            {
               HoldingsPane holdp= atm.getHoldingsPane();
               holdp.trancheSelectChanged();
            }
            else
            {
               Log.error("Unexpected screen up (" + curScreen + ") on tranche select");
            }
         }
         tt.revalidate();
         tt.repaint();
         return(m_CellEditor);
      }
      Log.error("Home pane is not of type AHomePane");
      return(null);
   }
   Log.error("Tab manager is not of type ATabManager");
   return(null);
}

/**
 * Tell caller what widget to use for this cell.
 * Called before getCellEditorValue().
 */
   public Component
getTableCellEditorComponent(JTable trancheTable, Object colValue,
                         boolean isSelected, int row, int column)
{
   // Only model column 0 holds the radio buttons. Converting the view index keeps this check right
   // if columns are reordered.
   if (trancheTable.convertColumnIndexToModel(column) == 0)
   {
      m_CellValue= (JRadioButton)colValue;
      // Starts each edit unselected, so a disabled row never reports a stale selection.
      m_CellEditor.setSelected(false);
      return(m_CellEditor);
   }
   Log.error("getTableCellEditorComponent() invoked on column " + column);
   return(null);
}

/**
 * Determines whether caught click on row should start editing of selected cell.
 */
   public boolean
isCellEditable(EventObject anEvent) 
{
   // A click starts editing in every mode except M_SelectNone.
   if (m_TrancheModel.getSelectMode() == TrancheTableModel.M_SelectNone)
   {
      return(false);
   }
   return(true);
}
       
/**
 * Suppress actual selection or deselection of row.
 */
   public boolean
shouldSelectCell(EventObject anEvent) 
{
   // Returning false leaves the table's own row selection untouched.
   return(false);
}

}
