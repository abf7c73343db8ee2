package com.dormelio.gui.swing;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * This class provides a way to chain TableModel data representations.  It
 * forwards all TableModel methods to the first TableModel in the chain, to the
 * extent as possible.
 */
public abstract class TableModelChain extends AbstractTableModel implements TableModelListener
{
	/** The first TableModel in the current chain */
	protected TableModel model = null;


	/**
	 * Create an empty TableModelChain.  The TableModel for this chain has not
	 * been set.
	 */
	protected TableModelChain()
	{
	}


	/**
	 * Create a TableModelChain with the specified first TableModel.
	 */
	protected TableModelChain( TableModel parent )
	{
		// The chain registers as a listener on the parent, so parent changes are forwarded.
		setTableModel( parent );
	}


	/**
	 * Get the TableModel for this chain.
	 *
	 * @return the TableModel.
	 */
	public TableModel getTableModel()
	{
		return model;
	}


	/**
	 * Set the TableModel for this chain.
	 *
	 * @param mod the TableModel.
	 */
	public void setTableModel( TableModel mod )
	{
		// The old model is unhooked first so its events stop reaching this chain; null detaches it
		// entirely. Switching models fires no change event itself.
		if ( model != null)
			model.removeTableModelListener( this );

		model = mod;

		if ( model != null)
			model.addTableModelListener( this );
	}


	/**
	 * Translate the specified row by this TableModel to the row of its first
	 * TableModel in the chain.  The implementation of this method for
	 * TableModelChain does a pass-through of the input row.  This method
	 * should be overriden by a TableModelChain subclass if needed.
	 *
	 * @param rowIdx a row index
	 * @return the model row index to be used by first proceeding TableModel.
	 */
	public int getModelRow( int rowIdx )
	{
		return rowIdx;
	}


	/**
	 * Translate the specified row in the first TableModel in the chain to its
	 * row here.  The implementation of this method for TableModelChain does a
	 * pass-through of the input row.  This method should be overriden by a
	 * TableModelChain subclass if needed.
	 *
	 * @param rowIdx a row index
	 * @return the local row index from TableModelChain.
	 */
	public int getLocalRow( int rowIdx )
	{
		return rowIdx;
	}


	public Class getColumnClass( int colIdx )
	{
		return model.getColumnClass( colIdx );
	}


	/**
	 * With no model set the chain reports an empty table.
	 */
	public int getColumnCount()
	{
		if ( model == null )
			return 0;

		return model.getColumnCount();
	}


	/**
	 * Return the name of the column name for the columns of the local row.
	 */
	public String getColumnName( int colIdx )
	{
		return model.getColumnName( colIdx );
	}


	public int getRowCount()
	{
		if ( model == null )
			return 0;

		return model.getRowCount();
	}


	/**
	 * Rows are mapped through getModelRow before reaching the parent; column indexes pass through
	 * unchanged.
	 */
	public Object getValueAt( int rowIdx, int colIdx )
	{
		if ( model == null )
			return null;

		return model.getValueAt( getModelRow( rowIdx ), colIdx );
	}


	public boolean isCellEditable( int rowIdx, int colIdx )
	{
		if ( model == null )
			return false;

		return model.isCellEditable( getModelRow( rowIdx ), colIdx );
	}


	public void setValueAt( Object val, int rowIdx, int colIdx )
	{
		model.setValueAt( val, getModelRow( rowIdx ), colIdx );
	}


	/**
	 * Parent events are re-fired as they are, so their row indexes are not mapped through
	 * getLocalRow.
	 */
	public void tableChanged( TableModelEvent ev )
	{
		fireTableChanged( ev );
	}
}
