/*
 * Builds a Swing selector in which each visible SECTION child, other than the one whose data is
 * "labels", becomes one read-only column, and the labels section becomes a row-header table fixed
 * beside it in a scroll pane. Each column's rows come from get_item_labels, and its name is the
 * section's data, which get_value and set_value use as the selector's value. SelectorTableModel
 * keeps a per-column enable flag that the renderer and the column selection model consult, so
 * disabled columns are greyed and cannot be selected. update_from_source refreshes those flags and
 * then picks a column; it and get_value need m_table, which only initialize creates.
 */
package dorrovan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListSelectionModel;
import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

import jptf.jptf_2;

import sopc_wizard.sopc_data;
import sopc_wizard.sopc_item;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_ui;

public class nios2_ui_selector
extends sopc_ui
{
	/**
	 * Holds the choice columns; m_row_headers holds only the labels column, and initialize keeps
	 * their row heights equal so rows line up.
	 */
	protected JTable m_table;
	protected JTable m_row_headers;

	public void
	initialize()
	{
		super.initialize();
		String lightrowfirst = get_assignment("lightrowfirst", "0");
		// Any value other than "0" or "false", such as "1" or "true", turns on the shifted row
		// shading.
		boolean lrf = !lightrowfirst.equals("0") && !lightrowfirst.equals("false");
		SelectorTableModel model = new SelectorTableModel(this);
		SelectorTableModel header_model = new SelectorTableModel(this);
		sopc_node label_node = get_selector_labels();
		if (label_node != null)
			header_model.addColumn(label_node);
		for(sopc_node node: (Vector<sopc_node>) get_selector_sections())
		{
			/* Sections marked as not visible are skipped entirely. */
			if (node.get_data_by_path("visible").equals("0"))
				continue;
			model.addColumn(node);
		}
		// The false flag gives row 0 of each choice column a radio icon and bevel; the row-header
		// table passes true and gets neither.
		m_table = create_table(model, lrf, false);
		m_row_headers = create_table(header_model, lrf, true);
		m_row_headers.setColumnSelectionAllowed(false);
		m_row_headers.setCellSelectionEnabled(false);
		/* When switching between columns, post an event. */
		m_table.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnMarginChanged() {}
			public void columnAdded(TableColumnModelEvent e) {}
			public void columnMarginChanged(ChangeEvent e) {}
			public void columnMoved(TableColumnModelEvent e) {}
			public void columnRemoved(TableColumnModelEvent e) {}
			public void columnSelectionChanged(ListSelectionEvent e) {
				post_event();
			}
		});
		/* Make row heights identical in both tables. */
		for (int r = 0; r < m_table.getRowCount(); r++)
		{
			// The larger of the two heights wins in both tables, so for a header row of 20 and a
			// table row of 17 the table row becomes 20.
			int header_height = m_row_headers.getRowHeight(r);
			int table_height = m_table.getRowHeight(r);
			if (header_height > table_height)
				m_table.setRowHeight(r, header_height);
			else
				m_row_headers.setRowHeight(r, table_height);
		}

		// Create a scrollpane for the contents of the table
		JScrollPane scrollpane = new JScrollPane(m_table);
		// Create an empty row-header for the scrollpane
		JViewport row_header = new JViewport();
		// Populate the row-header viewport with the real row-header table
		row_header.setView(m_row_headers);
		// Size the row-header viewport to the row-header table
		row_header.setPreferredSize(m_row_headers.getPreferredSize());
		// The row-header viewport scrolls vertically with m_table but stays in place when
		// scrolling horizontally.
		scrollpane.setRowHeader(row_header);
		// Put the row-header table's header into the upper left corner
		JTableHeader header = m_row_headers.getTableHeader();
		if (header != null)
			scrollpane.setCorner(JScrollPane.UPPER_LEFT_CORNER, header);
		// Adjust the desired size of the scrollpane to include the row-header
		Dimension dim = m_table.getPreferredSize();
		// Widens the preferred size by the label column so that, where space allows, all choices
		// show without scrolling.
		dim.width += m_row_headers.getPreferredSize().width;
		scrollpane.setPreferredSize(dim);
		scrollpane.setBorder(BorderFactory.createEmptyBorder());

		set_component(scrollpane);
	}

	/**
	 * For a selected column named "fast" this looks up "SECTION fast" and passes it to the
	 * superclass; only when that yields null does default_node get used.
	 */
	protected sopc_node
	get_data_section(sopc_node default_node)
	{
		/* Prefer the data section of the currently selected column. */
		sopc_node data_section = (sopc_node) get_child_by_path("SECTION " + get_value());
		data_section = super.get_data_section(data_section);
		if (data_section == null)
			data_section = super.get_data_section(default_node);
		return data_section;
	}

	public boolean
	update_from_source()
	{
		// The previous silent state is restored on both return paths.
		boolean old_silent = set_silent(true);
		boolean selected = false;
		((SelectorTableModel) m_table.getModel()).updateEnableSettings();
		// With no DATA child, the selection is inferred by trying each section's DATA against the
		// context data.
		if (get_child_by_path("DATA") == null)
		{
			// Select the first column section whose DATA matches the .ptf
			jptf_2 ptf = get_context_data("");
			if (ptf == null)
			{
				set_silent(old_silent);
				return false;
			}
			for(sopc_node node: (Vector<sopc_node>) get_selector_sections())
			{
				sopc_data data = (sopc_data) node.get_child_by_path("DATA");
				if (data == null)
					continue;

				String parent_path = "";
				// DATA without a subsection is matched relative to the default context string;
				// otherwise it is matched from the empty root path.
				if (!data.has_subsection())
					parent_path = get_default_context_string();
				// The first section whose DATA copies successfully wins, and its data is used as
				// the column name to select.
				if (copy_ptf_to_ui(this, ptf, data, parent_path, true))
				{
					set_value(node.get_data());
					selected = true;
					break;
				}
			}
		}
		else
		{
			selected = super.update_from_source();
		}
		// Falls back to the first column; the selection model ignores this if column 0 is
		// disabled.
		if (!selected)
			m_table.setColumnSelectionInterval(0, 0);
		set_silent(old_silent);
		return selected;
	}

	/* Returns all SECTION children except the "labels" section */
	private Vector
	get_selector_sections()
	{
		// Keeps child order, which is also the column order built in initialize.
		Vector rval = new Vector();
		for (int i = 0; i < get_child_count(); i++)
		{
			sopc_node node = get_child_node(i);
			if (node.get_name().equals("SECTION") && !node.get_data().equals("labels"))
				rval.add(node);
		}
		return rval;
	}

	private sopc_node
	get_selector_labels()
	{
		// Only the first "labels" section is returned.
		for (int i = 0; i < get_child_count(); i++)
		{
			sopc_node node = get_child_node(i);
			if (node.get_name().equals("SECTION") && node.get_data().equals("labels"))
				return node;
		}
		return null;
	}

	private JTable
	create_table(TableModel model, boolean lightrowfirst, boolean label_header)
	{
		// One renderer instance is created per table and returned for every cell; no cell is
		// editable.
		final JTable table = new JTable(model){
			private TableCellRenderer	m_renderer = create_table_cell_renderer(lightrowfirst, label_header);
			public TableCellRenderer
			getCellRenderer(int row, int column)
			{
				return m_renderer;
			}
			public boolean
			isCellEditable(int row, int column)
			{
				return false;
			}
		};
		// Replaces the column selection model so disabled columns cannot be selected.
		table.getColumnModel().setSelectionModel(create_column_selection_model(table));

		/* No table header, no row selection, but circle item if column is selected */
		table.setTableHeader(null);
		table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(true);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setShowHorizontalLines(false);
		table.setGridColor(Color.lightGray);
		// One pixel of horizontal spacing with horizontal lines off draws grid lines only between
		// columns.
		table.setIntercellSpacing(new Dimension(1, 0));

		// Without auto-resize, the widths from set_column_widths are kept and the scroll pane can
		// scroll horizontally.
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Sizing must follow the renderer setup because both passes measure cells through
		// prepareRenderer.
		set_row_heights(table);
		set_column_widths(table);
		table.doLayout();
		return table;
	} /* create_table */

	/**
	 * Only index0 is checked, so a call such as setSelectionInterval(2, 5) is judged by column 2
	 * alone; guarding the lead index also stops keyboard navigation landing on a disabled column.
	 */
	private ListSelectionModel
	create_column_selection_model(final JTable table)
	{
		/* Disabled columns cannot be selected */
		return new DefaultListSelectionModel(){
			public void
			setSelectionInterval (int index0, int index1)
			{
				if (is_column_enabled(table, index0))
					super.setSelectionInterval(index0, index1);
			}
			public void
			setLeadSelectionIndex(int index)
			{
				if (is_column_enabled(table, index))
					super.setLeadSelectionIndex(index);
			}
		};
	} /* create_column_selection_model */

	DefaultTableCellRenderer create_table_cell_renderer(final boolean lightrowfirst, final boolean label_header)
	{
		// With parity 1, row 0 gives (0+1)%2 = 1 and is shaded as odd; with parity 0 it is shaded
		// as even.
		final int parity = lightrowfirst ? 1: 0;
		return new DefaultTableCellRenderer(){
			private Color	m_even_bgcolor = new Color(13163506); // 0xc8dbf2
			private Color	m_odd_bgcolor = Color.white;
			private Color	m_even_selected_bgcolor = new Color(9352934); // 0x8eb6e6
			private Color	m_odd_selected_bgcolor = new Color(13163506);
			private Color	m_even_disabled_bgcolor = new Color(15658734); // 0xeeeeee
			private Color	m_odd_disabled_bgcolor = Color.white;
			private Color	m_default_bgcolor = Color.white;
			public Component
			getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				// Passing false for selection and focus keeps the default selection colours and
				// focus border off, so the background below is the only selection cue.
				DefaultTableCellRenderer r = (DefaultTableCellRenderer) super.getTableCellRendererComponent(table, value, false, false, row, column);
				r.setVerticalAlignment(SwingConstants.TOP);
				boolean even = (row + parity) % 2 == 0;
				boolean enabled = is_column_enabled(table, column);
				Color bg_color = m_default_bgcolor;
				if (enabled)
				{
					if (even && isSelected)     bg_color = m_even_selected_bgcolor;
					else if (even && !isSelected)    bg_color = m_even_bgcolor;
					else if (!even && isSelected)    bg_color = m_odd_selected_bgcolor;
					else if (!even && !isSelected)    bg_color = m_odd_bgcolor;
				}
				else
				{
					if (even)     bg_color = m_even_disabled_bgcolor;
					else bg_color = m_odd_disabled_bgcolor;
				}
				r.setBackground(bg_color);
				// Selected enabled columns get a lowered bevel and unselected ones a raised bevel;
				// disabled columns keep the plain border set by the superclass call.
				if (enabled && !label_header && row == 0)
				{
					r.setBorder(BorderFactory.createBevelBorder(isSelected ? BevelBorder.LOWERED : BevelBorder.RAISED));
				}
				// The icon is cleared for other cells because this single renderer component is
				// reused for every cell and would otherwise carry the icon over.
				if (!label_header && row == 0)
					r.setIcon(new SelectorRadioButtonIcon(isSelected, enabled));
				else
					r.setIcon(null);
				return r;
			}
		};
	} /* create_table_cell_renderer */

	boolean
	is_column_enabled(JTable t, int col)
	{
		// Both tables use SelectorTableModel, so the cast holds for either table.
		return ((SelectorTableModel) t.getModel()).isEnabled(col);
	}

	public String get_value()
	{
		// With nothing selected, the first column's name is reported.
		int current_col = m_table.getSelectedColumn();
		if (current_col < 0)
			current_col = 0;
		return m_table.getColumnName(current_col);
	}

	public void
	set_value(String val)
	{
		// The first matching column is selected; with no match the selection stays unchanged, and
		// a disabled column is refused by the selection model.
		for (int i = 0; i < m_table.getColumnCount(); i++)
			if (m_table.getColumnName(i).equals(val))
			{
				m_table.setColumnSelectionInterval(i, i);
				break;
			}
	}

	/**
	 * Gives one row label per sopc_item child, skipping other children: the "title" assignment, or
	 * " " if it has none; a non-empty "value" assignment replaces that with the data at that path,
	 * or " " if nothing is found there.
	 */
	Vector
	get_item_labels(sopc_node node)
	{
		// Vector containing strings
		Vector rval = new Vector();
		for (int i = 0; i < node.get_child_count(); i++)
		{
			sopc_node item = node.get_child_node(i);
			if (item instanceof sopc_item)
			{
				String item_name = ((sopc_item)item).get_assignment("title", " ");
				String item_value = ((sopc_item)item).get_assignment("value");
				if (!item_value.equals(""))
				{
					jptf_2 value_node = get_child_by_path(item_value);
					item_name = (value_node == null) ? " " : value_node.get_data();
				}
				rval.add(item_name);
			}
		}
		return rval;
	}

	private void
	set_row_heights(JTable table)
	{
		for(int row = 0; row < table.getRowCount(); row++)
		{
			// Each row is at least 17 pixels, grows to the tallest rendered cell, and then adds
			// twice the row margin.
			int rowheight = 17;
			for(int column = 0; column < table.getColumnCount(); column++)
			{
				Component comp = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
				rowheight = Math.max(rowheight, comp.getPreferredSize().height);
			}
			table.setRowHeight(row, rowheight + table.getRowMargin() * 2);
		}
	}

	private void
	set_column_widths(JTable table)
	{
		// All columns share one width, the widest cell in the whole table plus 2, so a widest cell
		// of 80 gives 82 for every column.
		int max_width = 0;
		for(int column = 0; column < table.getColumnCount(); column++)
		{
			int width = 0;
			for(int row = 0; row < table.getRowCount(); row++)
			{
				Component comp = table.prepareRenderer(table.getCellRenderer(row, column), row, column);
				width = Math.max(width, comp.getPreferredSize().width);
				if (width > max_width)
					max_width = width;
			}
		}
		max_width++;
		for(int column = 0; column < table.getColumnCount(); column++)
			table.getColumnModel().getColumn(column).setPreferredWidth(max_width+1);
	}

	private static class SelectorTableModel
	extends DefaultTableModel
	{
		/**
		 * Both lists run parallel to the columns, indexed by column position, and are filled
		 * together in addColumn.
		 */
		ArrayList m_ptfPaths;
		ArrayList m_enabled;

		final private nios2_ui_selector owner;

		private SelectorTableModel(nios2_ui_selector owner) {
			this.owner = owner;
			m_ptfPaths = new ArrayList();
			m_enabled = new ArrayList();
		}

		public Object
		getValueAt(int row, int column)
		{
			String value = (String) super.getValueAt(row, column);
			// A column shorter than the others has no item in its last rows: the cell stays empty.
			if (value == null)
				return null;
			// Disabled columns render grey text by wrapping the cell in HTML; a label
			// "<html>A<br>B" becomes "<html><body text='#000000'>A<br>B</body></html>" when
			// enabled.
			String format = isEnabled(column) ? "#000000" : "#808080";
			String rval = "<html><body text='" + format + "'>";
			if (value.startsWith("<html>"))
				value = value.replaceAll("<html>", "");
			rval += value + "</body></html>";
			return rval;
		} /* getValueAt */

		public boolean
		isEnabled(int column)
		{
			// A null entry counts as enabled.
			Boolean enabled = (Boolean) m_enabled.get(column);
			if (enabled != null)
				return enabled.booleanValue();
			return true;
		}

		public void
		addColumn(sopc_node node)
		{
			// Vector containing strings
			Vector labels = owner.get_item_labels(node);
			addColumn(node.get_data(), labels);
			// This is the path used to evaluate enable settings
			m_ptfPaths.add(node.get_path_to_root().substring(owner.get_path_to_root().length() + 1));
			// Only an "enable" value of "0" disables a column.
			m_enabled.add(new Boolean(!node.get_data_by_path("enable").equals("0")));
		}

		public void
		updateEnableSettings()
		{
			for (int i = 0; i < m_ptfPaths.size(); i++)
			{
				Object path = m_ptfPaths.get(i);
				if (path != null)
				{
					sopc_node db_node = (sopc_node) owner.get_child_by_path((String) path);
					// If the path no longer resolves, the column keeps its previous flag.
					if (db_node != null)
					{
						boolean enabled = !db_node.get_data_by_path("enable").equals("0");
						m_enabled.set(i, new Boolean(enabled));
					}
				}
			}
		}
	}

	public class SelectorRadioButtonIcon
	implements Icon, SwingConstants
	{
		/**
		 * The circle is 10 pixels across, drawn 2 pixels in from the cell edge, which getIconWidth
		 * includes.
		 */
		private static final	int m_diameter = 10;
		private static final	int m_inset = 3;
		private static final	int x_indent = 2;

		private boolean	m_selected;
		private boolean	m_enabled;

		public
		SelectorRadioButtonIcon(boolean selected, boolean enabled)
		{
			m_selected = selected;
			m_enabled = enabled;
		}

		public int	getIconHeight()	{ return m_diameter; }
		public int	getIconWidth()	{ return m_diameter + x_indent; }

		// Draws a nice radio button
		public void
		paintIcon(Component c, Graphics g, int x, int y)		{
			Graphics2D g2 = (Graphics2D) g;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g2.translate(x + x_indent, y);
			g2.setColor(Color.white);
			// The inner white fill is inset one pixel so the outline drawn next covers its edge.
			g2.fillOval(1, 1, m_diameter-1, m_diameter-1);
			g2.setColor(m_enabled ? Color.black : Color.gray);
			g2.drawOval(0, 0, m_diameter, m_diameter);
			if (m_selected)
				g2.fillOval(m_inset, m_inset, m_diameter-m_inset*2+1, m_diameter-m_inset*2+1);
			// Undoes the translation so the caller's later painting keeps its original origin.
			g2.translate(-x - x_indent, -y);
		}
	}
}
