/*
 * Stand-in for the host's sopc_wizard.sopc_ui_table: a control that shows a list of row objects in a
 * JTable, with its cells read, written and checked through the hooks that a subclass gives.
 */
package sopc_wizard;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

public abstract class sopc_ui_table extends sopc_ui implements DropTargetListener
{
	public JTable m_table;
	public JScrollPane m_pane;
	public table_model m_table_model;
	private ArrayList<Object> m_rows = new ArrayList<Object> ();
	private ArrayList<Object> m_columns = new ArrayList<Object> ();

	public abstract Object get_cell_data (Object row, Object column);
	public abstract void set_cell_data (Object data, Object row, Object column);
	public abstract boolean is_cell_editable (Object row, Object column);
	public abstract void update_table ();

	public void initialize ()
	{
		super.initialize ();
		m_table_model = new table_model ();
		m_table = new JTable (m_table_model);
		m_table.setAutoCreateColumnsFromModel (false);
		m_table.getTableHeader ().setReorderingAllowed (false);
		m_table.getSelectionModel ().addListSelectionListener (new ListSelectionListener ()
		{
			public void valueChanged (ListSelectionEvent event)
			{
				if (!event.getValueIsAdjusting ())
					update_ui ();
			}
		});
		m_pane = new JScrollPane (m_table);
	}

	public boolean update_from_source ()
	{
		update_table ();
		return true;
	}

	public TableColumn add_column (String name)
	{
		m_columns.add (name);
		TableColumn column = new TableColumn (m_columns.size () - 1);
		column.setHeaderValue (name);
		m_table.addColumn (column);
		return column;
	}

	public void add_row (Object row)
	{
		m_rows.add (row);
		m_table_model.fireTableRowsInserted (m_rows.size () - 1, m_rows.size () - 1);
	}

	public void empty_table ()
	{
		m_table.removeEditor ();
		while (m_table.getColumnCount () > 0)
			m_table.removeColumn (m_table.getColumnModel ().getColumn (0));
		m_rows.clear ();
		m_columns.clear ();
		m_table_model.fireTableStructureChanged ();
	}

	public ArrayList<Object> get_rows () { return m_rows; }
	public ArrayList<Object> get_columns () { return m_columns; }
	public Object get_row (int row) { return m_rows.get (row); }
	public Object get_column (int column) { return m_columns.get (column); }

	public void swap_rows (int row1, int row2)
	{
		Collections.swap (m_rows, row1, row2);
		m_table_model.fireTableDataChanged ();
	}

	public DataFlavor chooseDropFlavor (DropTargetDropEvent event)
	{
		return event.isDataFlavorSupported (DataFlavor.stringFlavor) ? DataFlavor.stringFlavor : null;
	}

	public void dragEnter (DropTargetDragEvent event) {}
	public void dragOver (DropTargetDragEvent event) {}
	public void dropActionChanged (DropTargetDragEvent event) {}
	public void dragExit (DropTargetEvent event) {}

	public class table_model extends AbstractTableModel
	{
		public int getRowCount () { return m_rows.size (); }
		public int getColumnCount () { return m_columns.size (); }
		public String getColumnName (int column) { return m_columns.get (column).toString (); }
		public Object getValueAt (int row, int column) { return get_cell_data (m_rows.get (row), m_columns.get (column)); }
		public void setValueAt (Object data, int row, int column) { set_cell_data (data, m_rows.get (row), m_columns.get (column)); }
		public boolean isCellEditable (int row, int column) { return is_cell_editable (m_rows.get (row), m_columns.get (column)); }
		public int get_row_index (Object row) { return m_rows.indexOf (row); }

		public void delete_row (Object row)
		{
			int index = m_rows.indexOf (row);
			if (index >= 0)
			{
				m_rows.remove (index);
				fireTableRowsDeleted (index, index);
			}
		}
	}
}
