/*
 * Shows the custom instructions attached to the wizard's CPU module in a Swing table and lets the
 * user rename, reorder, edit, clear and drop in instructions. update_table rebuilds the rows from
 * the PTF slaves and sorts them by opcode extension, so row order always follows extension order.
 * Reordering or clearing recomputes those extensions, saves through posted events and rebuilds,
 * which keeps the new order. Edits reach the PTF data through set_cell_data, and process_event
 * re-checks names, cycle counts and extension range each time an event arrives. The m_in_update
 * flag keeps rebuilds and button updates from re-entering each other.
 */
package dorrovan;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.CellEditor;
import javax.swing.DefaultCellEditor;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;

import sopc_wizard.sopc_event;
import sopc_wizard.sopc_message;
import sopc_wizard.sopc_process;
import sopc_wizard.sopc_ui;
import sopc_wizard.sopc_ui_frame;
import sopc_wizard.sopc_ui_table;

public class sopc_ci_table extends sopc_ui_table
{
	// Entry
	private static final String VARIABLE_CYCLE_LABEL = "Variable";
	private static final String COMBINATORIAL_LABEL = "Combinatorial (1 cycle)";

	// Attributes
	protected final String NAME_COLUMN_TITLE = "Name";
	protected final String CYCLE_COUNT_COLUMN_TITLE = "Clock Cycles";
	protected final String N_PORT_COLUMN_TITLE = "N Port";
	protected final String OPCODE_EXT_COLUMN_TITLE = "Opcode Extension";
	protected final String MODULE_COLUMN_TITLE = "PTF Module";

	/**
	 * True while update_table is rebuilding; it stops a nested rebuild and keeps update_ui from
	 * reading rows that are half built.
	 */
	protected boolean m_in_update;

	// Operations
	public void initialize ()
	{
		super.initialize ();
		// Links the table and the wizard both ways, so the wizard can reach this table through
		// m_table.
		m_wizard = (dorrovan_2) get_frame ();
		m_wizard.m_table = this;
		// The preferred height is the column count times the row height; with 4 columns and
		// 16-pixel rows that gives 500 by 64.
		Dimension size = new Dimension (500, m_table.getColumnCount () * m_table.getRowHeight ());
		m_pane.setPreferredSize (size);
		set_component (m_pane);
		m_table.getTableHeader ().setFont (sopc_ui.m_font_prop_plain);
		m_table.setDefaultRenderer (Object.class, new ci_table_renderer (this));
		m_table.addMouseListener (new ci_mouse_listener (this));
		m_table.setDefaultEditor (Object.class,
			new text_cell_editor (this, new JTextField ()));
		update_table ();
		// Registers this table as the drop listener so that drop below receives dragged items.
		m_drop_target = new DropTarget (m_table, DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE, this, true);
		m_in_update = false;
	}
	
	
	/**
	 * Rebuilds all rows and columns from the current PTF system while keeping the user's column
	 * widths and, where it can, the selected row.
	 */
	public void update_table ()
	{
		if (is_initialized () && !m_in_update)
		{
			m_in_update = true;
			m_system = m_wizard.m_ptf_system;
			int sel_row = m_table.getSelectedRow ();
			// Widths are read before empty_table clears the columns, because after that there is
			// nothing left to measure.
			ArrayList<Integer> saved_widths = save_column_widths ();
			empty_table ();
			create_table_columns ();
			restore_column_widths (saved_widths);
			add_ci_modules_to_table ();
			m_table.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);
			ListSelectionModel model = m_table.getSelectionModel ();
			// Clamps the old selection to the new row count: a selection on row 5 with only 3 rows
			// left becomes row 2, and no selection with rows present becomes row 0.
			if (sel_row >= get_rows ().size ())
				sel_row = get_rows ().size () - 1;
			if (sel_row == -1 && get_rows ().size () > 0)
				sel_row = 0;
			model.setSelectionInterval (sel_row, sel_row);
			m_in_update = false;
		}
		// Runs even when the guard skipped the rebuild, so the buttons still follow the current
		// selection.
		if (m_wizard.gui_enabled ())
			update_ui ();
	}
	
	
	/**
	 * Only the name and cycle columns get text editors; the N port and extension columns are
	 * read-only, as is_cell_editable also states.
	 */
	private void create_table_columns ()
	{
		TableColumn col;
		col = add_column (NAME_COLUMN_TITLE);
		col.setHeaderRenderer (new column_header_renderer (this));
		col.setCellEditor (new text_cell_editor (this, new JTextField ()));
		col = add_column (CYCLE_COUNT_COLUMN_TITLE);
		col.setHeaderRenderer (new column_header_renderer (this));
		col.setCellEditor (new text_cell_editor (this, new JTextField ()));
		col = add_column (N_PORT_COLUMN_TITLE);
		col.setHeaderRenderer (new column_header_renderer (this));
		col = add_column (OPCODE_EXT_COLUMN_TITLE);
		col.setHeaderRenderer (new column_header_renderer (this));
	}
	
	
	/**
	 * Returns one width per current column, in column order; on the first build there are no
	 * columns, so the list is empty.
	 */
	private ArrayList<Integer> save_column_widths ()
	{
		ArrayList<Integer> result = new ArrayList<Integer> ();
		Iterator<?> it = get_columns ().iterator ();
		while (it.hasNext ())
		{
			Object column = it.next ();
			TableColumn table_column = m_table.getColumn (column);
			int width = table_column.getWidth ();
			result.add (new Integer (width));
		}
		return result;
	}
	
	
	/**
	 * Widths are matched to columns by position. An empty list means a first build, so fixed
	 * defaults are used and the loop below does nothing.
	 */
	private void restore_column_widths (ArrayList<Integer> saved_widths)
	{
		if (saved_widths == null) return;
		if (saved_widths.size () == 0)
		{
			m_table.getColumn (NAME_COLUMN_TITLE).setPreferredWidth (115);
			m_table.getColumn (CYCLE_COUNT_COLUMN_TITLE).setPreferredWidth (115);
			m_table.getColumn (N_PORT_COLUMN_TITLE).setPreferredWidth (35);
			m_table.getColumn (OPCODE_EXT_COLUMN_TITLE).setPreferredWidth (95);
		}
		Iterator<?> col_it = get_columns ().iterator ();
		Iterator<Integer> width_it = saved_widths.iterator ();
		while (col_it.hasNext () && width_it.hasNext ())
		{
			Object column = col_it.next ();
			TableColumn table_column = m_table.getColumn (column);
			Integer width = width_it.next ();
			table_column.setPreferredWidth (width.intValue ());
		}
	}
	
	
	/**
	 * Collects every custom-instruction slave of the CPU module and adds them in ascending
	 * opcode-extension order, so slaves at extensions 4, 0 and 2 appear as rows 0, 2, 4.
	 */
	private void add_ci_modules_to_table ()
	{
		ArrayList<sopc_slave> slaves = new ArrayList<sopc_slave> ();
		Iterator<?> slave_it = ci.get_ci_slave_iterator (m_wizard.m_ptf_module);
		while (slave_it.hasNext ())
		{
			sopc_slave ci_slave = (sopc_slave) slave_it.next ();
			slaves.add (ci_slave);
		}
		Collections.sort (slaves, new Comparator ()
		{
			public int compare (Object o1, Object o2)
			{
				sopc_slave ci1 = (sopc_slave) o1;
				sopc_slave ci2 = (sopc_slave) o2;
				return ci.get_ci_opcode_extension (ci1) - ci.get_ci_opcode_extension (ci2);
			}
		});
		Iterator<sopc_slave> it = slaves.iterator ();
		while (it.hasNext ())
		{
			sopc_slave ci_slave = it.next ();
			add_row (ci_slave);
		}
	}


	/**
	 * Ignores the event's content; whenever a frame is present it runs every validation and posts
	 * any messages to it.
	 */
	public void process_event (sopc_event wizard_event)
	{
		sopc_ui_frame frame;
		if ((frame = get_frame ()) != null)
		{
			warn_about_invalid_or_repeated_macro_names (frame);
			reset_invalid_ci_cycle_counts ();
			warn_about_too_many_custom_instructions (frame);
			warn_about_bad_required_macro_names (frame);
		}
	}

	
	/**
	 * Sorting puts equal names next to each other, so the second loop finds each repeat by
	 * comparing a name only with the one before it; for example b, a, b sorts to a, b, b and
	 * reports b once.
	 */
	private void warn_about_invalid_or_repeated_macro_names (sopc_ui_frame frame)
	{
		final ArrayList<String> names = ci.get_ci_macro_names_for_cpu_module (m_wizard.m_ptf_module);
		Collections.sort (names);
		Iterator<String> it = names.iterator ();
		String last_name = "";
		while (it.hasNext ())
		{
			String name = it.next ();
			// The first pass reports names that are empty or that the naming rule rejects.
			if (name.equals ("") || !ci.is_ci_macro_name_legal (name))
				frame.add_message (new sopc_message (1, 
					"Name (" + name + ") is not valid."));
		}
		it = names.iterator ();
		while (it.hasNext ())
		{
			String name = it.next ();
			if (name.equals (last_name))
				frame.add_message (new sopc_message (1, 
					"Custom instruction macros must be unique (" + name + ")."));
			last_name = name;
		}
	}

	
	/**
	 * Normalizes the stored cycle count of every row; see validate_ci_cycle_count.
	 */
	private void reset_invalid_ci_cycle_counts ()
	{
		for (int i=0 ; i<m_table_model.getRowCount () ; i++)
			validate_ci_cycle_count (i);
	}

	
	private void warn_about_too_many_custom_instructions (sopc_ui_frame frame)
	{
		if (!ci.are_all_opcode_extensions_legal (m_wizard.m_ptf_module))
			frame.add_message (new sopc_message (1, 
				"There are too many custom instructions. All opcode extensions must be between 0 and 255."));
	}


	/**
	 * Some slaves carry a required macro name; any macro name that differs from it is reported.
	 */
	private void warn_about_bad_required_macro_names (sopc_ui_frame frame)
	{
		Iterator<?> slave_it = ci.get_ci_slave_iterator (m_wizard.m_ptf_module);
		while (slave_it.hasNext ())
		{
			sopc_slave slave = (sopc_slave) slave_it.next ();
			if (ci.has_required_ci_macro_name (slave))
			{
				String required_name = ci.get_required_ci_macro_name (slave);
				String macro_name = ci.get_ci_macro_name (slave);
				if (!macro_name.equals (required_name))
					frame.add_message (new sopc_message (1, 
						"Custom instruction \"" + macro_name + "\" must use name \"" + required_name + "\"."));
			}
		}
	}
	
	
	/**
	 * Applies only to fixed multicycle instructions and rewrites their stored count as a positive
	 * integer string. For example "3 cycles" becomes "3", while text that is not a number, or a
	 * value below 1, becomes the default "2".
	 */
	private void validate_ci_cycle_count (int row)
	{
		sopc_slave slave = (sopc_slave) get_row (row);
		if (ci.is_ci_fixed_multicycle (slave))
		{
			String count_string = ci.get_ci_cycle_count (slave);
			int count = 2;
			try
				{ count = Integer.parseInt (get_leading_word (count_string)); }
			catch (NumberFormatException e)
				{}
			if (count <= 0)
				count = 2;
			ci.set_ci_cycle_count (slave, Integer.toString (count));
		}
	}
	

	/**
	 * Opens the external editor program for the selected instruction's module and reloads the
	 * system afterwards. The module is marked visible and saved before the program runs, then
	 * hidden, saved and reloaded once it finishes.
	 */
	public void edit_selected_instruction ()
	{
		// Saves pending changes first so the external program reads current data.
		post_event ("save");
		sopc_slave slave = get_selected_instruction_slave ();
		if (slave == null) return;
		sopc_module ptf_module = slave.get_parent_module ();
		if (ptf_module == null) return;
		// Records the edit for script playback; the node returned here later receives the class
		// version and, in record mode, entries merged from the program's own recording.
		jptf_2 record_node = m_wizard.record_nios_event
			("instruction_edit", "", ptf_module.get_data (), ci.get_ci_macro_name (slave), "");
		(ptf_module.get_child_by_path ("SYSTEM_BUILDER_INFO/Is_Visible")).set_data ("1");
		post_event ("save");
		String ci_class_name = ptf_module.get_data_by_path ("class");
		// In script mode the class version named in the SCRIPT node is checked against the class
		// about to run.
		if (!m_wizard.gui_enabled ())
		{
			jptf_2 script_node = get_var_node ("SCRIPT");
			m_wizard.verify_version (ci_class_name, script_node.get_data_by_path ("class_version"));
		}
		// Modules of the generic custom-instruction class are edited through the HDL importer
		// class, which also receives its class directory; any other class runs its own
		// Edit_Program.
		if (ci_class_name.equals ("altera_nios_custom_instruction"))
		{
			sopc_class hdl_class = sopc_class.get_class_by_name ("altera_avalon_user_defined_interface");
			if (hdl_class != null)
			{
				if (record_node != null)
					record_node.add_child_data ("class_version", hdl_class.get_version ());
				sopc_process process = new sopc_process ();
				if (process.setup_class_cmdline (hdl_class, ptf_module.get_data (), "Edit_Program"))
				{
					process.append_cmdline ("--class_directory=" + hdl_class.get_path ());
					process.append_cmdline ("--playback_mode=" + get_root_arg ("playback_mode"));
					if (m_wizard.record_mode_enabled ())
						process.append_cmdline ("--record_file=temp_nios_record");
					process.set_run_banner (this, "Nios Wizard", "Now running HDL importer");
					// The system is reloaded unless the program's result is 2.
					if (process.run (true) != 2)
						post_event ("load");
					// In record mode the program's recording is merged into the wizard's record;
					// if that merge fails, the record node for this edit is deleted.
					if (m_wizard.record_mode_enabled () &&
						!m_wizard.merge_script_entries (record_node, "temp_nios_record.ptf"))
							m_wizard.m_record_ptf.delete_ptf (record_node);
					update_table ();
				}
			}
		}
		else
		{
			sopc_class edit_class = sopc_class.get_class_by_name (ci_class_name);
			if (edit_class != null)
			{
				if (record_node != null)
					record_node.add_child_data ("class_version", edit_class.get_version ());
				sopc_process process = new sopc_process ();
				if (process.setup_class_cmdline (edit_class, ptf_module.get_data (), "Edit_Program"))
				{
					process.append_cmdline ("--playback_mode=" + get_root_arg ("playback_mode"));
					if (m_wizard.record_mode_enabled ())
						process.append_cmdline ("--record_file=temp_nios_record");
					process.set_run_banner (this, "Nios Wizard", "Now running wizard for " +
						ptf_module.get_data ());
					if (process.run (true) != 2)
						post_event ("load");
					if (m_wizard.record_mode_enabled () &&
						!m_wizard.merge_script_entries (record_node, "temp_nios_record.ptf"))
							m_wizard.m_record_ptf.delete_ptf (record_node);
					update_table ();
				}
			}
		}
		// Hides the module again, then saves and reloads so the table shows what the external
		// program wrote.
		sopc_module slave_module = get_selected_instruction_slave ().get_parent_module ();
		(slave_module.get_child_by_path ("SYSTEM_BUILDER_INFO/Is_Visible")).set_data ("0");
		post_event ("save");
		post_event ("load");
		post_event ("");
		update_table ();
	}
	
	
	private sopc_slave get_selected_instruction_slave ()
	{
		int row = m_table.getSelectedRow ();
		if (row == -1) return null;
		return (sopc_slave) get_row (row);
	}
	

	/**
	 * Removes the selected instruction's module from the system after confirmation in GUI mode.
	 * Script mode skips the dialog.
	 */
	public void delete_selected_instruction_module ()
	{
		sopc_slave slave = get_selected_instruction_slave ();
		if (slave == null) return;
		sopc_module ptf_module = slave.get_parent_module ();
		if (ptf_module == null) return;

		// Joins every macro name of the module with commas for the confirmation text, for example
		// "add,sub".
		StringBuffer macros = new StringBuffer ();
		Iterator<?> it = ci.get_ci_macro_names_for_ci_module (m_wizard.m_ptf_module, ptf_module).iterator ();
		while (it.hasNext ())
		{
			if (macros.length () > 0)
				macros.append (",");
			macros.append (it.next ());
		}
		
		if (m_wizard.gui_enabled ())
		{
			// OK_OPTION has the same value as YES_OPTION, so only Yes continues; No or closing the
			// dialog returns without change.
			if ( JOptionPane.showOptionDialog
			(
				get_frame ().get_window (),
				"Instruction " + ptf_module.get_data () + " with Macro " + macros.toString () + " will be cleared.",
				"Do you wish to continue?",
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				null,
				null
			)
			!= JOptionPane.OK_OPTION) return;
		}

		m_wizard.record_nios_event
			("instruction_clear", "", ptf_module.get_data (), ci.get_ci_macro_name (slave), "");
		m_system.delete_module (ptf_module);

		m_table_model.delete_row (slave);
		// Recomputing after the removal lets later instructions close the gap left in the
		// extension range.
		recalculate_opcode_extensions ();
		update_table ();
		// With no instructions left, the CPU's custom-instruction master is turned off.
		if (m_table_model.getRowCount() == 0)
			ci.disable_ci_master (m_wizard.m_ptf_module);
		post_event ("save");
		post_event ("");
	}

	
	/**
	 * Moves the selected instruction one row up or down, wrapping at either end. With 3 rows, up
	 * from row 0 goes to row 2, and down from row 2 goes to row 0. Any other event leaves the row
	 * unchanged.
	 */
	public void reorder_modules (String event)
	{
		sopc_slave selected_slave = get_selected_instruction_slave ();
		if (selected_slave == null)
			return;

		sopc_module ptf_module = selected_slave.get_parent_module ();
		m_wizard.record_nios_event (event, "", ptf_module.get_data (), ci.get_ci_macro_name (selected_slave), "");

		int old_row = m_table_model.get_row_index (selected_slave);
		int new_row = old_row;

		if (event.equals ("instruction_up"))
		{
			new_row -= 1;
			if (new_row < 0)
				new_row = m_table.getRowCount () - 1;
		}
		else if (event.equals ("instruction_down"))
		{
			new_row += 1;
			if (new_row > m_table.getRowCount () - 1)
				new_row = 0;
		}

		swap_rows (old_row, new_row);
		// Extensions are reassigned in the new row order. The rebuild that follows sorts by
		// extension, so the swapped order survives it.
		recalculate_opcode_extensions ();
		post_event ("save");
		post_event ("");
		update_table ();
		// The rebuild may reset the selection, so the moved row is selected again afterwards.
		m_table.getSelectionModel ().setSelectionInterval (new_row, new_row);
	}


	/**
	 * Assigns opcode extensions in row order. Each unlocked slave gets the next value aligned for
	 * its N-field width, and the following slave starts at the value get_next_opcode_extension
	 * reports for it. Base-locked slaves keep their extension and do not move the running value.
	 */
	private void recalculate_opcode_extensions ()
	{
		int next_opcode_ext = 0;
		Iterator<?> slave_it = get_ci_slave_iterator();
		while (slave_it.hasNext ())
		{
			sopc_slave ci_slave = (sopc_slave) slave_it.next ();
			int width = ci.get_ci_opcode_extension_width (ci_slave);
			if (!ci_slave.is_base_locked ())
			{
				int ext = ci.get_aligned_opcode_extension (next_opcode_ext, width);
				ci.set_ci_opcode_extension (ci_slave, ext);
				next_opcode_ext = ci.get_next_opcode_extension (ci_slave);
			}
		}
	}
	
	
	/**
	 * Iterates rows in current table order, which recalculate_opcode_extensions depends on.
	 */
	Iterator<?> get_ci_slave_iterator ()
	{
		return get_rows ().iterator ();
	}


	/**
	 * Returns the first row whose macro name matches exactly, or null when none does.
	 */
	public sopc_slave get_ci_slave_by_ci_macro_name (String ci_macro_name)
	{
		Iterator<?> slave_it = get_ci_slave_iterator ();
		while (slave_it.hasNext ())
		{
			sopc_slave ci_slave = (sopc_slave) slave_it.next ();
			if (ci.get_ci_macro_name (ci_slave).equals (ci_macro_name))
				return ci_slave;
		}
		return null;
	}


	/**
	 * Builds the text of one cell from the slave's PTF data; a null row or an unknown column gives
	 * null.
	 */
	public Object get_cell_data (Object row, Object column)
	{
		sopc_slave ci_slave = (sopc_slave) row;

		if (ci_slave == null)
			return null;

		if (column.equals (OPCODE_EXT_COLUMN_TITLE))
		{
			int ext = ci.get_ci_opcode_extension (ci_slave);
			int width = ci.get_ci_opcode_extension_width (ci_slave);
			String pad = byte_as_string_of_bits (ext, width);
			StringBuffer result = new StringBuffer (pad);
			result.append ("  ").append (ext);
			// The range covers 2 to the power of the width values. Extension 8 with width 3 shows
			// "00001xxx  8-15"; width 0 shows only the single value.
			int ext_max = ext + (1 << width) - 1;
			if (ext_max != ext)
				result.append ("-").append (ext_max);
			return result.toString ();
		}

		// Width 0 shows "-", width 1 shows "N[0]", and width 3 shows "N[2:0]".
		if (column.equals (N_PORT_COLUMN_TITLE))
		{
			int width = ci.get_ci_opcode_extension_width (ci_slave);
			if (width == 0)
				return "-";
			else if (width == 1)
				return "N[0]";
			else
				return "N[" + (width - 1) + ":0]";
		}
		
		if (column.equals (MODULE_COLUMN_TITLE))
			return ci_slave.get_parent_module ().get_data ();

		if (column.equals (NAME_COLUMN_TITLE))
			return ci.get_ci_macro_name (ci_slave);
		
		if (column.equals (CYCLE_COUNT_COLUMN_TITLE))
		{
			String instruction_type = ci.get_ci_instruction_type (ci_slave);
			if (instruction_type.equals ("combinatorial"))
				return COMBINATORIAL_LABEL;
			if (instruction_type.equals ("variable multicycle"))
				return VARIABLE_CYCLE_LABEL;
			// An empty type counts as fixed multicycle, and a missing count is shown as the
			// default 2. Any other unrecognized type is shown as it is.
			if (instruction_type.equals ("") || instruction_type.equals ("fixed multicycle"))
			{
				String value = ci.get_ci_cycle_count (ci_slave);
				return (value == null ||  value.equals ("")) ? "2" : value;
			}
			return instruction_type;
		}
		
		return null;
	}

	
	/**
	 * Writes bits 7 down to 0 and puts x in the low positions that the N-field supplies. Value 8
	 * with 3 bits gives "00001xxx".
	 */
	private static String byte_as_string_of_bits (int byte_value, int bit_count)
	{
		StringBuffer result = new StringBuffer ();
		boolean is_one,  is_incorrect;
		for (int i=7 ; i>=0 ; i--)
		{
			is_one = (byte_value & (1 << i)) != 0;
			is_incorrect = (bit_count > i);
			if (is_incorrect)
				result.append ("x");
			else if (is_one)
				result.append ("1");
			else
				result.append ("0");
		}
		return result.toString ();
	}
	
	
	/**
	 * Writes an edited name or cycle count back to the slave, records and saves it only when the
	 * value changed, and always posts update and empty events afterwards.
	 */
	public void set_cell_data (Object data, Object row, Object column)
	{
		sopc_slave ci_slave = (sopc_slave) row;
		sopc_module ptf_module = ci_slave.get_parent_module ();
		if (column.equals (NAME_COLUMN_TITLE))
		{
			// Macro names are stored in lower case, so "MyOp" becomes "myop".
			String data_string = ((String) data).toLowerCase ();
			String old_data = ci.get_ci_macro_name (ci_slave);
			if (!old_data.equals (data_string))
			{
				ci.set_ci_macro_name (ci_slave, data_string);
				m_wizard.record_nios_event ("set_macro_name", "", ptf_module.get_data (), old_data, data_string);
				post_event ("save");
			}
		}
		else if (column.equals (CYCLE_COUNT_COLUMN_TITLE))
		{
			// Cycle counts are normalized before comparing, so "4 cycles" is stored as "4".
			String data_string = get_leading_word ((String) data);
			String old_data = ci.get_ci_cycle_count (ci_slave);
			if (!old_data.equals (data_string))
			{
				ci.set_ci_cycle_count (ci_slave, data_string);
				m_wizard.record_nios_event ("set_cycles", "", ptf_module.get_data (),
					ci.get_ci_macro_name (ci_slave), data_string);
				post_event ("save");
			}
		}
		post_event ("update");
		post_event ("");
	}

	
	public boolean is_cell_editable (Object row, Object column)
	{
		if (column.equals (N_PORT_COLUMN_TITLE))
			return false;
		if (column.equals (OPCODE_EXT_COLUMN_TITLE))
			return false;
		if (column.equals (MODULE_COLUMN_TITLE))
			return false;
		if (column.equals (NAME_COLUMN_TITLE))
			return true;
		// A cycle cell is editable only when it shows a number, not one of the two fixed labels.
		if (column.equals (CYCLE_COUNT_COLUMN_TITLE))
		{
			String value = (String) get_cell_data (row, column);
			if (value == null) return false;
			if (value.equals (COMBINATORIAL_LABEL))
				return false;
			if (value.equals (VARIABLE_CYCLE_LABEL))
				return false;
			return true;
		}
		return false;
	}
	
	
	/**
	 * Sets the Clear, Up and Down buttons by whether a row is selected, and publishes the selected
	 * macro name as a root argument. Edit is enabled for the generic custom-instruction class,
	 * otherwise only when the module's class exists and has a non-empty Edit_Program. Nothing
	 * changes while a rebuild is running.
	 */
	public void update_ui ()
	{
		if (!m_in_update)
		{
			// Update Edit, Up, Down, and Clear selected instruction buttons
			int selected = m_table.getSelectedRow ();
			boolean enabled = selected != -1;
			sopc_ui_frame frame = get_frame ();
			frame.set_action_enable ("instruction_clear", enabled);
			frame.set_action_enable ("instruction_up", enabled);
			frame.set_action_enable ("instruction_down", enabled);
			if (selected != -1)
			{
				sopc_slave slave = (sopc_slave) get_rows ().get (selected);
				set_root_arg ("selected_instruction_macro_name", ci.get_ci_macro_name (slave));
				sopc_module parent = slave.get_parent_module ();
				String class_name = parent.get_data_by_path ("class");
				if (!class_name.equals ("altera_nios_custom_instruction"))
				{
					sopc_class edit_class = sopc_class.get_class_by_name (class_name);
					if (edit_class != null)
					{
						if (edit_class.get_program ("Edit_Program").equals (""))
							enabled = false;
					}
					else
						enabled = false;
				}
				frame.set_action_enable ("instruction_edit", enabled);
				frame.enable_ui ();
			}
		}
	}
	
	
	/**
	 * In script mode, applies the value from the SCRIPT node to the selected instruction. The
	 * macro name is lowered as in set_cell_data, and the cycle count is stored without
	 * normalizing.
	 */
	public void process_table_event (String event)
	{
		if (!m_wizard.gui_enabled ())
		{
			sopc_slave slave = get_selected_instruction_slave ();
			if (slave != null)
			{
				jptf_2 script_node = get_var_node ("SCRIPT");
				if (script_node != null)
				{
					String script_data = script_node.get_data_by_path ("value");
					if (event.equalsIgnoreCase ("set_macro_name"))
						ci.set_ci_macro_name (slave, script_data.toLowerCase ());
					else if (event.equalsIgnoreCase ("set_cycles"))
						ci.set_ci_cycle_count (slave, script_data);
				}
			}
		}
	}
	
	
	/**
	 * Returns the first space-separated word as a positive integer string, or "2" when it is not a
	 * number or is below 1. For example " 7 clk" becomes "7", while "0" and "abc" become "2".
	 */
	private String get_leading_word (String value)
	{
		int n_count = 2;
		value = value.trim ();
		int p = value.indexOf (' ');
		if (p != -1)
			value = value.substring (0, p);
		try
		{
			n_count = Integer.parseInt (value);
			if (n_count < 1)
				n_count = 2;
		}
		catch (NumberFormatException e)
			{}
		return Integer.toString (n_count);
	}
	
	
	/**
	 * Makes a text editor commit its value when it loses focus and select all its text when it
	 * gains focus.
	 */
	static class text_cell_focus_listener extends FocusAdapter
	{
		private final sopc_ci_table owner;
		
		text_cell_focus_listener (sopc_ci_table owner)
		{
			this.owner = owner;
		}

		public void focusLost (FocusEvent event)
		{
			// Without this commit, a value typed before clicking elsewhere would not reach
			// set_cell_data.
			if (owner.m_table.isEditing ())
			{
				CellEditor editor = owner.m_table.getCellEditor ();
				if (editor != null)
				{
					Object editor_value = editor.getCellEditorValue ();
					owner.m_table.setValueAt (editor_value, owner.m_table.getEditingRow (),
						owner.m_table.getEditingColumn ());
				}
			}
		}
		
		public void focusGained (FocusEvent event)
		{
			if (owner.m_table.getCellEditor () instanceof text_cell_editor)
			{
				text_cell_editor editor = (text_cell_editor) owner.m_table.getCellEditor ();
				if (editor != null)
				{
					JTextField text = (JTextField) editor.getComponent ();
					Font f = owner.m_table.getFont ();
					text.setFont (new Font (f.getName (), f.getStyle () | Font.BOLD, f.getSize ()));
					// Setting the caret at 0 and then moving it to the end selects the whole text,
					// so typing replaces it.
					text.setCaretPosition (0);
					text.moveCaretPosition (text.getText ().length ());
				}
			}
		}
	}
	

	/**
	 * Text editor that starts editing on a single click, with a bold-on-focus field and a thick
	 * black border.
	 */
	static class text_cell_editor extends DefaultCellEditor
	{
		private final sopc_ci_table owner;
		
		public text_cell_editor (sopc_ci_table owner, JTextField text_field)
		{
			super (text_field);
			this.owner = owner;
			// Each editor registers its own focus listener on its own field.
			text_field.addFocusListener (new text_cell_focus_listener (owner));
			setClickCountToStart (1);
		}

		public Component getTableCellEditorComponent
		(
			JTable table,
			Object value, 
			boolean isSelected, 
			int row, 
			int column
		)
		{
			JTextField text_field = (JTextField) getComponent ();
			text_field.setHorizontalAlignment (SwingConstants.LEFT);
			text_field.setBorder (BorderFactory.createLineBorder (Color.black, 2));
			text_field.setText ((String) value);
			return text_field;
		}
	}


	/**
	 * Header renderer that adds tooltips for the name and cycle columns.
	 */
	public static class column_header_renderer extends DefaultTableCellRenderer
	{
		private final sopc_ci_table owner;

		public column_header_renderer (sopc_ci_table owner)
		{
			this.owner = owner;
			setBorder (UIManager.getBorder ("TableHeader.cellBorder"));

			setFont (sopc_ui.m_font_prop_plain);
		}
		
		public Component getTableCellRendererComponent
		(
			JTable table,
			Object value,
			boolean isSelected,
			boolean hasFocus,
			int rowIndex,
			int vColIndex
		)
		{
			String name = (String) value;
			if (name.equals (owner.NAME_COLUMN_TITLE))
				setToolTipText ("Base name for C and assembly language macros");
			else if (name.equals (owner.CYCLE_COUNT_COLUMN_TITLE))
				setToolTipText (owner.wrap_html ("The number of cycles required to execute your custom instruction.<br>" +
					"Fixed at 1 for combinatorial logic, and editable for sequential logic"));

			// Set the text.
			setValue (value);

			return this;
		}
	}
	
	
	/**
	 * A double-click on a cell that cannot be edited in place opens the external editor for the
	 * selected instruction; editable cells keep the in-place editor.
	 */
	static class ci_mouse_listener extends MouseAdapter
	{
		private final sopc_ci_table owner;
		
		ci_mouse_listener (sopc_ci_table owner)
		{
			this.owner = owner;
		}
		
		public void mousePressed (MouseEvent event)
		{
			if (event.getClickCount () >= 2)
			{
				Point point = event.getPoint ();
				int col = owner.m_table.columnAtPoint (point);
				int row = owner.m_table.rowAtPoint (point);
				Object col_object = owner.get_column (col);
				Object row_object = owner.get_row (row);
				if (!owner.is_cell_editable (row_object, col_object))
					owner.edit_selected_instruction ();
			}
		}
	}


	/**
	 * Renders cells with a light blue selection background, bold text on editable cells and
	 * column-specific tooltips.
	 */
	static class ci_table_renderer extends DefaultTableCellRenderer
	{
		private final sopc_ci_table owner;

		ci_table_renderer (sopc_ci_table owner)
		{
			this.owner = owner;
		}

		public Component getTableCellRendererComponent 
		(
			JTable table, 
			Object value, 
			boolean isSelected,
			boolean hasFocus, 
			int row, 
			int column
		)
		{
			String tool_tip = null;
			
			Object column_object = owner.get_column (column);
			Font f = table.getFont ();

			if (isSelected)
			{
				super.setForeground (Color.black);
				super.setBackground (new Color (0xe0e0ff));
			}
			else
			{
				super.setForeground (table.getForeground ());
				super.setBackground (table.getBackground ());
			}
			
			if (value == null)
				setFont (f);
			else if (table.isCellEditable (row, column))
				setFont (new Font (f.getName (), f.getStyle () | Font.BOLD, f.getSize ()));
			else
				setFont (f);

			if (hasFocus)
			{
				if (table.isCellEditable (row, column))
				{
					// A focused editable cell gets a 2-pixel border and the look-and-feel focus
					// colors.
					setBorder (BorderFactory.createMatteBorder (2, 2, 2, 2, table.getForeground ()));
					super.setForeground (UIManager.getColor ("Table.focusCellForeground"));
					super.setBackground (UIManager.getColor ("Table.focusCellBackground"));
				}
			}
			else
			{
				setBorder (BorderFactory.createEmptyBorder (2, 2, 2, 2));
			}
			
			setValue (value);

			// Paint the background only where it differs from the table's own.
			Color bg = getBackground ();
			// The cell paints its own background only when it differs from an opaque table's
			// background.
			setOpaque (!(bg != null && bg.equals (table.getBackground ()) && table.isOpaque ()));

			if (column_object.equals (owner.NAME_COLUMN_TITLE))
				tool_tip = value != null ? "Call from C or assembly language as 'nm_" + value + "'" : "";
			else if (column_object.equals (owner.CYCLE_COUNT_COLUMN_TITLE))
			{
				if (value == null)
					tool_tip = "";
				else if (value.equals (VARIABLE_CYCLE_LABEL))
					tool_tip = "A variable cycle custom instruction always completes when the done signal is activated";
				else if (value.equals (COMBINATORIAL_LABEL))
					tool_tip = "A combinatorial custom instruction always completes in 1 cycle";
				else
					tool_tip = "Enter the number of cycles required to execute your combinatorial logic custom instruction";
			}
			else if (column_object.equals (owner.N_PORT_COLUMN_TITLE))
				tool_tip = "The N-field reserved for this instruction.";
			else if (column_object.equals (owner.OPCODE_EXT_COLUMN_TITLE))
				tool_tip = "The bit pattern and offset of the N-field for this instruction.";
			else
				tool_tip = "";
			setToolTipText (tool_tip);

			return this;
		}
	}
	
	
	// Attributes
	dorrovan_2 m_wizard = null;
	sopc_system m_system;
	private DropTarget m_drop_target;
	

	/**
	 * Accepts a dropped class description, selects the row under the drop point and adds an
	 * instruction of that class. The drop fails when no flavor fits, the action is neither copy
	 * nor move, the data cannot be read, or the data is not a String.
	 */
	public void drop (DropTargetDropEvent dtde)
	{
		// Choose a data flavor that is supported.
		DataFlavor flavor = chooseDropFlavor (dtde);
		if (flavor == null)
		{
			dtde.rejectDrop ();
			return;
		}

		// Check for a compatible source action (e.g. COPY or MOVE).
		int sa = dtde.getDropAction ();
		if ((sa & (DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE)) == 0)
		{
			dtde.rejectDrop ();
			return;
		}

		// Get the transfer data and perform the drop.
		Object data = null;
		try
		{
			dtde.acceptDrop (DnDConstants.ACTION_COPY | DnDConstants.ACTION_MOVE);
			data = dtde.getTransferable ().getTransferData (flavor);
			// A missing payload is turned into an exception so it takes the same failure path as a
			// failed transfer.
			if (data == null)
				throw new NullPointerException ();
		}
		catch (Throwable t)
		{
			t.printStackTrace ();
			dtde.dropComplete (false);
			return;
		}

		// Get the selection model.
		ListSelectionModel model = m_table.getSelectionModel ();
		int row = m_table.rowAtPoint (dtde.getLocation ());
		model.setSelectionInterval (row, row);

		// Add the data.
		if (data instanceof String)
		{
			String description = (String) data;
			sopc_class add_class = sopc_class.get_class_by_desc (description);
			if (add_class != null)
				m_wizard.add_instruction_from_class (add_class);
			// The drop is reported complete even when no class matches the description; nothing is
			// added in that case.
			dtde.dropComplete (true);
		}
		else
			dtde.dropComplete (false);
	}
}
