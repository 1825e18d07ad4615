/*
 * Runs a CPU wizard on one CPU module of a PTF system file, either as a window or, in playback,
 * without one. The constructor reads the bundled description, turns its UI sections into controls
 * and its ACTION sections into actions, loads the system, initializes the controls and posts one
 * update before it shows the window or plays the script. Instruction actions, whether from buttons
 * or from script entries, go through perform_action to the instruction table, which acts on the
 * selected row. In record mode each recorded action adds a SCRIPT entry to m_record_ptf, and every
 * save writes that record next to the system. add_instruction_from_class adds a module whose
 * instruction starts at the next free aligned extension.
 */
package dorrovan;

import java.io.InputStreamReader;
import java.util.Iterator;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;

import sopc_wizard.sopc_message;
import sopc_wizard.sopc_node;
import sopc_wizard.sopc_ui;
import sopc_wizard.sopc_ui_frame;

/**
 * The CPU wizard: --system_file=F --module_name=CPU [--record_file=R] [--playback_mode=S]. It shows
 * the controls of its description (dorrovan_2.ptf) on the CPU module of the system file, or, in
 * playback, plays the SCRIPT entries of S without a window.
 */
public class dorrovan_2 extends sopc_ui_frame
{
	/**
	 * The instruction table that perform_action and play_script act on, always through its
	 * selected row.
	 */
	public sopc_ci_table m_table;
	public sopc_system m_ptf_system;
	public sopc_module m_ptf_module;
	/**
	 * Non-null only in record mode; it gathers the SCRIPT entries and is written to the record
	 * file on each save.
	 */
	public sopc_node m_record_ptf;

	public static void main (String[] args)
	{
		new dorrovan_2 (args);
	}

	public dorrovan_2 (String[] args)
	{
		super (args);
		setTitle ("CPU wizard: " + get_root_arg ("module_name"));
		// Each UI section of the description is created as the control class that its data names.
		sopc_node description = new sopc_node ()
		{
			protected jptf_2 new_child (String name, String data)
			{
				// Sections other than UI keep the base node type, so ACTION sections are read as
				// plain nodes.
				if (!name.equals ("UI"))
					return super.new_child (name, data);
				// The section data must name a class with a no-argument constructor; an unknown
				// class stops the wizard from starting.
				try
					{ return (jptf_2) Class.forName (data).getDeclaredConstructor ().newInstance (); }
				catch (ReflectiveOperationException e)
					{ throw new IllegalArgumentException ("No control class " + data, e); }
			}
		};
		description.read (new InputStreamReader (dorrovan_2.class.getResourceAsStream ("dorrovan_2.ptf")));
		for (int i = 0; i < description.get_child_count (); i++)
		{
			sopc_node node = description.get_child_node (i);
			// A UI control whose class is not an sopc_ui is neither added as a control nor treated
			// as an action.
			if (node instanceof sopc_ui)
				add_ui ((sopc_ui) node);
			else if (node.get_name ().equals ("ACTION"))
				add_action (node.get_data (), node.get_assignment ("title"));
		}
		// This must come before load and the first events, because record_nios_event records
		// nothing while the node is null.
		if (record_mode_enabled ())
			m_record_ptf = new sopc_node ();
		load ();
		if (m_ptf_module == null)
			throw new IllegalArgumentException ("No MODULE " + get_root_arg ("module_name") + " in " + get_root_arg ("system_file"));
		// The controls are initialized only after load has found the module.
		for (sopc_ui ui: m_controls)
			ui.initialize ();
		post_event ("update");
		// gui_enabled is false whenever playback_mode is given, so a playback run never opens a
		// window.
		if (gui_enabled ())
			show_window ();
		else
			play_script (get_root_arg ("playback_mode"));
	}

	protected void load ()
	{
		super.load ();
		m_ptf_system = m_system;
		// When no system was loaded, m_ptf_module keeps its earlier value, which on the first load
		// is null and makes the constructor throw.
		if (m_system != null)
			m_ptf_module = (sopc_module) m_system.get_child_by_path ("MODULE " + get_root_arg ("module_name"));
	}

	protected void save ()
	{
		super.save ();
		// The record is written after the system on every save, so it holds every entry so far; if
		// it cannot be written, a level-2 message is added and the system save still stands.
		if (m_record_ptf != null && !m_record_ptf.write_file (get_root_arg ("record_file") + ".ptf"))
			add_message (new sopc_message (2, "Cannot write " + get_root_arg ("record_file") + ".ptf"));
	}

	protected void perform_action (String action)
	{
		// Any other action name does nothing here.
		if (action.equals ("instruction_up") || action.equals ("instruction_down"))
			m_table.reorder_modules (action);
		else if (action.equals ("instruction_clear"))
			m_table.delete_selected_instruction_module ();
		else if (action.equals ("instruction_edit"))
			m_table.edit_selected_instruction ();
	}

	public boolean gui_enabled ()
	{
		return get_root_arg ("playback_mode").equals ("");
	}

	public boolean record_mode_enabled ()
	{
		return !get_root_arg ("record_file").equals ("");
	}

	/** Appends a SCRIPT entry to the record and returns it; null when not recording. */
	public jptf_2 record_nios_event (String event, String ui, String module, String macro_name, String value)
	{
		if (m_record_ptf == null)
			return null;
		// Each entry is a section with five assignments in a fixed order, for example event
		// set_macro_name, macro_name crc, value crc32.
		jptf_2 entry = m_record_ptf.add_child_data ("SCRIPT", "");
		entry.add_child_data ("event", event);
		entry.add_child_data ("ui", ui);
		entry.add_child_data ("module", module);
		entry.add_child_data ("macro_name", macro_name);
		entry.add_child_data ("value", value);
		return entry;
	}

	/** Appends the SCRIPT entries of file under node; false when the file cannot be read. */
	public boolean merge_script_entries (jptf_2 node, String file)
	{
		sopc_node record = new sopc_node ();
		if (!record.read_file (file))
			return false;
		// Only top-level SCRIPT sections are copied, each with everything below it, after the
		// children the node already has.
		for (int i = 0; i < record.get_child_count (); i++)
			if (record.get_child_node (i).get_name ().equals ("SCRIPT"))
				node.copy_ptf (record.get_child_node (i));
		return true;
	}

	public void verify_version (String class_name, String version)
	{
		sopc_class found = sopc_class.get_class_by_name (class_name);
		// A class that cannot be found gives no message, and a version mismatch only warns.
		if (found != null && !found.get_version ().equals (version))
			add_message (new sopc_message (1, "Class " + class_name + " is version " + found.get_version () +
				", the script was recorded with version " + version + "."));
	}

	/** Plays each SCRIPT entry on the row of its macro name; an entry naming no instruction is skipped. */
	private void play_script (String file)
	{
		sopc_node script = new sopc_node ();
		// A file that cannot be read only adds a message; the loop below still runs over whatever
		// the node holds.
		if (!script.read_file (file))
			add_message (new sopc_message (2, "Cannot read " + file));
		for (int i = 0; i < script.get_child_count (); i++)
		{
			sopc_node entry = script.get_child_node (i);
			if (!entry.get_name ().equals ("SCRIPT"))
				continue;
			sopc_slave slave = m_table.get_ci_slave_by_ci_macro_name (entry.get_assignment ("macro_name"));
			if (slave == null)
				continue;
			m_var_nodes.put ("SCRIPT", entry);
			int row = m_table.m_table_model.get_row_index (slave);
			// The row is selected first because the table's actions work on the selected row.
			m_table.m_table.setRowSelectionInterval (row, row);
			String event = entry.get_assignment ("event");
			// Recorded event names other than these two must match the names that perform_action
			// handles, or they do nothing.
			if (event.equals ("set_macro_name") || event.equals ("set_cycles"))
				m_table.process_table_event (event);
			else
				perform_action (event);
			// Saving after each entry writes the system, and any record, step by step.
			post_event ("save");
		}
	}

	/** Adds a module of the class, with its instruction driven by this CPU at the next free extension. */
	public void add_instruction_from_class (sopc_class add_class)
	{
		// next_ext becomes the largest end of any instruction: with fpu at 4 and width 2, it ends
		// at 8, so a new one starts there.
		int next_ext = 0;
		Iterator<sopc_slave> it = ci.get_ci_slave_iterator (m_ptf_module);
		while (it.hasNext ())
			next_ext = Math.max (next_ext, ci.get_next_opcode_extension (it.next ()));
		// n is the first unused suffix, so two adds give the suffixes _0 and _1.
		int n = 0;
		while (m_ptf_system.get_child_by_path ("MODULE " + add_class.get_name () + "_" + n) != null)
			n++;
		jptf_2 module = m_ptf_system.add_child_data ("MODULE", add_class.get_name () + "_" + n);
		module.add_child_data ("class", add_class.get_name ());
		sopc_node defaults = add_class.get_module_defaults ();
		// The cast and calls below need MODULE_DEFAULTS to hold a SLAVE section.
		for (int i = 0; i < defaults.get_child_count (); i++)
			module.copy_ptf (defaults.get_child_node (i));
		String master = "";
		// Every custom-instruction master is enabled again, since clearing all instructions sets
		// Is_Enabled to 0. master keeps the name of the last one found; if there is none, it stays
		// empty and the new slave fails get_ci_slave_iterator's check.
		for (int i = 0; i < m_ptf_module.get_child_count (); i++)
		{
			sopc_node node = m_ptf_module.get_child_node (i);
			if (node.get_name ().equals ("MASTER") &&
				node.get_data_by_path ("SYSTEM_BUILDER_INFO/Bus_Type").equals ("custom_instruction"))
			{
				master = node.get_data ();
				node.set_data_by_path ("SYSTEM_BUILDER_INFO/Is_Enabled", "1");
			}
		}
		sopc_slave slave = (sopc_slave) module.get_child_by_path ("SLAVE");
		slave.set_data_by_path ("SYSTEM_BUILDER_INFO/Master", m_ptf_module.get_data () + "/" + master);
		// The start is rounded up to the slave's own block size: from next_ext 8 with width 0 the
		// start is 8, and a second add gets 9.
		ci.set_ci_opcode_extension (slave, ci.get_aligned_opcode_extension (next_ext, ci.get_ci_opcode_extension_width (slave)));
		post_event ("save");
		post_event ("update");
	}
}
