/*
 * Drives dorrovan_2 from end to end on a fresh copy of the example system for each start, mostly
 * without a window and with an empty playback script. The helpers start the wizard as main would,
 * read values back from the saved file on disk, and sum up the table as "macro@extension". The
 * tests check the selector and the instruction table, the buttons, the messages of the event
 * round, the extension arithmetic, recording and playback, adding an instruction from a class
 * description, and editing through a class's edit program. m_wizard and m_system_file are shared
 * by the helpers, and each start disposes of the wizard before it.
 */
package dorrovan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import jptf.jptf_2;

import sopc_library.sopc_class;

import sopc_ptf.sopc_slave;
import sopc_ptf.sopc_system;

import sopc_wizard.sopc_message;
import sopc_wizard.sopc_node;

/* Runs the wizard as main starts it, on a copy of the example system stubs/system.ptf. */
public class wizard_test
{
	/**
	 * Each test gets its own folder for system copies, scripts and records.
	 */
	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder ();
	private dorrovan_2 m_wizard;
	/**
	 * This is replaced on each start, so saved always reads the latest copy.
	 */
	private File m_system_file;

	/* Starts the wizard as main does: with a window, or without one when args hold --playback_mode. */
	private dorrovan_2 start (String... args) throws IOException
	{
		// A new file on each call means that a second start in the same test begins again from the
		// example system.
		m_system_file = m_folder.newFile ();
		// REPLACE_EXISTING is needed because newFile has already created the empty target.
		Files.copy (Paths.get ("stubs/system.ptf"), m_system_file.toPath (), StandardCopyOption.REPLACE_EXISTING);
		String[] all = new String[args.length + 2];
		all[0] = "--system_file=" + m_system_file;
		all[1] = "--module_name=cpu_0";
		System.arraycopy (args, 0, all, 2, args.length);
		// Only one wizard frame is left open at a time.
		if (m_wizard != null)
			m_wizard.dispose ();
		m_wizard = new dorrovan_2 (all);
		return m_wizard;
	}

	/* Starts the wizard without a window on an empty script. */
	private dorrovan_2 start_without_window (String... args) throws IOException
	{
		String[] all = new String[args.length + 1];
		// An empty script has no SCRIPT entries, yet a non-empty playback_mode is enough to turn
		// off the window.
		all[0] = "--playback_mode=" + m_folder.newFile ();
		System.arraycopy (args, 0, all, 1, args.length);
		return start (all);
	}

	private String saved (String path)
	{
		sopc_system system = new sopc_system ();
		// The value is read from disk, so asserts see what save wrote rather than the tree in
		// memory.
		assertTrue (system.read_file (m_system_file.getPath ()));
		return system.get_data_by_path (path);
	}

	private ArrayList<String> rows ()
	{
		ArrayList<String> rows = new ArrayList<String> ();
		for (Object row: m_wizard.m_table.get_rows ())
			rows.add (ci.get_ci_macro_name ((sopc_slave) row) + "@" + ci.get_ci_opcode_extension ((sopc_slave) row));
		return rows;
	}

	private void select (int row)
	{
		m_wizard.m_table.m_table.setRowSelectionInterval (row, row);
	}

	@After
	public void close ()
	{
		if (m_wizard != null)
			m_wizard.dispose ();
	}

	@Test
	public void selector_shows_the_system_core_and_writes_the_picked_one () throws IOException
	{
		start_without_window ();
		nios2_ui_selector selector = (nios2_ui_selector) m_wizard.m_controls.get (0);
		assertEquals (3, selector.m_table.getColumnCount ());
		assertEquals (3, selector.m_row_headers.getRowCount ());
		assertEquals ("standard", selector.get_value ());
		// set_value is saved at once, as the file read just after shows.
		selector.set_value ("fast");
		assertEquals ("fast", saved ("MODULE cpu_0/WIZARD_SCRIPT_ARGUMENTS/CPU_Implementation"));
	}

	@Test
	public void selector_hides_invisible_sections_and_refuses_disabled_ones ()
	{
		sopc_node description = new sopc_node ()
		{
			protected jptf_2 new_child (String name, String data)
			{
				// Every UI section becomes a selector directly, without a class name in its data.
				return name.equals ("UI") ? new nios2_ui_selector () : super.new_child (name, data);
			}
		};
		description.read (new StringReader ("UI s { SECTION a { ITEM { title = \"A\"; } ITEM { title = \"A2\"; } } " +
			"SECTION b { enable = \"0\"; ITEM { title = \"B\"; } } SECTION c { visible = \"0\"; ITEM { title = \"C\"; } } " +
			"SECTION d { ITEM { title = \"D\"; } } }"));
		nios2_ui_selector selector = (nios2_ui_selector) description.get_child_by_path ("UI");
		selector.initialize ();
		selector.set_silent (true);
		// Of the four sections, c is invisible, which leaves a, b and d, with b at column 1. b is
		// disabled, so its item is shown grey. It has one item while a has two, so row 1 of b is
		// null. Picking b is refused and the value stays d.
		assertEquals (3, selector.m_table.getColumnCount ());
		assertEquals ("b", selector.m_table.getColumnName (1));
		assertTrue (selector.m_table.getValueAt (0, 1).toString ().contains ("#808080"));
		assertNull (selector.m_table.getValueAt (1, 1));
		selector.set_value ("d");
		selector.set_value ("b");
		assertEquals ("d", selector.get_value ());
	}

	@Test
	public void table_shows_the_instructions_and_stores_edits () throws IOException
	{
		start_without_window ();
		JTable table = m_wizard.m_table.m_table;
		// The example system holds three instructions at extensions 0, 1 and 4.
		assertEquals ("[bitswap@0, crc@1, fpu@4]", rows ().toString ());
		assertEquals ("Combinatorial (1 cycle)", table.getValueAt (0, 1));
		assertEquals ("-", table.getValueAt (0, 2));
		assertEquals ("3", table.getValueAt (1, 1));
		assertEquals ("Variable", table.getValueAt (2, 1));
		// fpu has width 2, so it takes four extensions: 4 is 00000100, and the low two bits vary
		// over 4-7, shown as N[1:0].
		assertEquals ("N[1:0]", table.getValueAt (2, 2));
		assertEquals ("000001xx  4-7", table.getValueAt (2, 3));
		// A variable-multicycle instruction has no editable cycle count.
		assertFalse (table.isCellEditable (2, 1));
		table.setValueAt ("MyCrc", 1, 0);
		// The name is stored in lower case, and the number is taken out of " 7 cycles".
		table.setValueAt (" 7 cycles", 1, 1);
		assertEquals ("mycrc", saved ("MODULE crc_0/SLAVE s1/SYSTEM_BUILDER_INFO/Macro_Name"));
		assertEquals ("7", saved ("MODULE crc_0/SLAVE s1/SYSTEM_BUILDER_INFO/Cycle_Count"));
		// Text with no number stores 2, the same value that the event round gives a count of 0.
		table.setValueAt ("many", 1, 1);
		assertEquals ("2", saved ("MODULE crc_0/SLAVE s1/SYSTEM_BUILDER_INFO/Cycle_Count"));
	}

	@Test
	public void buttons_move_and_clear_the_selected_row () throws IOException
	{
		start_without_window ();
		select (2);
		m_wizard.m_actions.get ("instruction_up").doClick ();
		// Moving fpu ahead of crc packs them again: fpu needs a start that is a multiple of 4, so
		// it stays at 4-7 and crc moves to 8.
		assertEquals ("[bitswap@0, fpu@4, crc@8]", rows ().toString ());
		assertEquals (1, m_wizard.m_table.m_table.getSelectedRow ());
		m_wizard.m_actions.get ("instruction_down").doClick ();
		m_wizard.m_actions.get ("instruction_down").doClick ();
		assertEquals ("[fpu@0, crc@4, bitswap@5]", rows ().toString ());
		select (1);
		m_wizard.m_actions.get ("instruction_clear").doClick ();
		assertEquals ("[fpu@0, bitswap@4]", rows ().toString ());
		// Clearing deletes the module from the saved system, so its class reads as empty.
		assertEquals ("", saved ("MODULE crc_0/class"));
		m_wizard.m_table.m_table.clearSelection ();
		// With no row selected the move button is disabled.
		assertFalse (m_wizard.m_actions.get ("instruction_up").isEnabled ());
	}

	@Test
	public void update_keeps_the_selected_row_and_clearing_all_disables_the_master () throws IOException
	{
		start_without_window ();
		select (1);
		m_wizard.post_event ("update");
		assertEquals (1, m_wizard.m_table.m_table.getSelectedRow ());
		// Three deletes of the selected row remove all three instructions.
		for (int i = 0; i < 3; i++)
			m_wizard.m_table.delete_selected_instruction_module ();
		assertEquals (-1, m_wizard.m_table.m_table.getSelectedRow ());
		// With no instruction left, the CPU's custom-instruction master is disabled.
		assertEquals ("0", saved ("MODULE cpu_0/MASTER custom_instruction_master/SYSTEM_BUILDER_INFO/Is_Enabled"));
	}

	@Test
	public void event_round_warns_about_bad_names_and_extensions_and_resets_bad_cycles () throws IOException
	{
		start_without_window ();
		ArrayList<Object> slaves = m_wizard.m_table.get_rows ();
		ci.set_ci_macro_name ((sopc_slave) slaves.get (0), "2bad");
		ci.set_ci_macro_name ((sopc_slave) slaves.get (1), "fpu");
		ci.set_ci_cycle_count ((sopc_slave) slaves.get (1), "0");
		// fpu at 253 with width 2 ends at 256, which is past 255, so the too-many message appears.
		ci.set_ci_opcode_extension ((sopc_slave) slaves.get (2), 253);
		// An empty event runs a round of checks only; the messages come in the order asserted
		// below.
		m_wizard.post_event ("");
		ArrayList<String> messages = new ArrayList<String> ();
		for (sopc_message message: m_wizard.m_messages)
			messages.add (message.m_text);
		// crc renamed to fpu gives both the duplicate message and the required-name message, since
		// crc must be named "crc".
		assertEquals ("[Name (2bad) is not valid., Custom instruction macros must be unique (fpu)., " +
			"There are too many custom instructions. All opcode extensions must be between 0 and 255., " +
			"Custom instruction \"fpu\" must use name \"crc\".]", messages.toString ());
		assertEquals ("2", ci.get_ci_cycle_count ((sopc_slave) slaves.get (1)));
	}

	@Test
	public void reorder_packs_unlocked_instructions_around_a_locked_one () throws IOException
	{
		start_without_window ();
		sopc_slave fpu = (sopc_slave) m_wizard.m_table.get_row (2);
		fpu.set_data_by_path ("SYSTEM_BUILDER_INFO/Is_Base_Locked", "1");
		// The locked instruction keeps extension 12 when the others are packed from 0.
		ci.set_ci_opcode_extension (fpu, 12);
		select (2);
		m_wizard.m_table.reorder_modules ("instruction_up");
		assertEquals ("[bitswap@0, crc@1, fpu@12]", rows ().toString ());
	}

	@Test
	public void extension_rules_at_their_edges () throws IOException
	{
		// With width 2 the block size is 4: (5+3)/4*4 gives 8, and 8 stays 8.
		assertEquals (8, ci.get_aligned_opcode_extension (5, 2));
		assertEquals (8, ci.get_aligned_opcode_extension (8, 2));
		start_without_window ();
		sopc_slave fpu = (sopc_slave) m_wizard.m_table.get_row (2);
		// 252 plus 4 gives 256, so the last extension used is 255, which is legal; at 253 the last
		// one is 256.
		ci.set_ci_opcode_extension (fpu, 252);
		assertEquals (256, ci.get_next_opcode_extension (fpu));
		assertTrue (ci.are_all_opcode_extensions_legal (m_wizard.m_ptf_module));
		ci.set_ci_opcode_extension (fpu, 253);
		assertFalse (ci.are_all_opcode_extensions_legal (m_wizard.m_ptf_module));
	}

	/* Renames crc, sets its cycles, moves fpu up and clears bitswap, recording into record. */
	private void record_session (File record) throws IOException
	{
		// Four actions are recorded; selecting a row adds no entry.
		start_without_window ("--record_file=" + record);
		m_wizard.m_table.m_table.setValueAt ("CRC32", 1, 0);
		m_wizard.m_table.m_table.setValueAt ("6", 1, 1);
		select (2);
		m_wizard.m_table.reorder_modules ("instruction_up");
		select (0);
		m_wizard.m_table.delete_selected_instruction_module ();
	}

	@Test
	public void record_writes_one_entry_per_action () throws IOException
	{
		File record = new File (m_folder.getRoot (), "record");
		record_session (record);
		sopc_node entries = new sopc_node ();
		assertTrue (entries.read_file (record + ".ptf"));
		// The record holds one SCRIPT entry per action, and the first one holds the old name "crc"
		// and the new name "crc32".
		assertEquals (4, entries.get_child_count ());
		assertEquals ("set_macro_name crc crc32", entries.get_child_node (0).get_assignment ("event") + " " +
			entries.get_child_node (0).get_assignment ("macro_name") + " " + entries.get_child_node (0).get_assignment ("value"));
		assertEquals ("set_cycles", entries.get_child_node (1).get_assignment ("event"));
		assertEquals ("instruction_up fpu", entries.get_child_node (2).get_assignment ("event") + " " +
			entries.get_child_node (2).get_assignment ("macro_name"));
		assertEquals ("instruction_clear", entries.get_child_node (3).get_assignment ("event"));
	}

	@Test
	public void playback_of_a_record_gives_the_recorded_system () throws IOException
	{
		File record = new File (m_folder.getRoot (), "record");
		record_session (record);
		String recorded = new String (Files.readAllBytes (m_system_file.toPath ()));
		File script = m_folder.newFile ();
		// The leading entry names no instruction, so playback skips it. The rest of the record,
		// played on a fresh copy, must give a byte-identical system.
		Files.write (script.toPath (), ("SCRIPT { event = \"instruction_clear\"; macro_name = \"missing\"; }\n" +
			new String (Files.readAllBytes (Paths.get (record + ".ptf")))).getBytes ());
		start ("--playback_mode=" + script);
		assertEquals (recorded, new String (Files.readAllBytes (m_system_file.toPath ())));
	}

	@Test
	public void dropped_class_description_adds_an_instruction () throws IOException
	{
		start_without_window ();
		// An unknown description gives null.
		assertNull (sopc_class.get_class_by_desc ("No such class"));
		m_wizard.add_instruction_from_class (sopc_class.get_class_by_desc ("Custom Instruction"));
		m_wizard.add_instruction_from_class (sopc_class.get_class_by_desc ("Custom Instruction"));
		// Both new instructions follow fpu's 4-7, at 8 and then 9.
		assertEquals ("[bitswap@0, crc@1, fpu@4, custom@8, custom@9]", rows ().toString ());
		assertEquals ("8", saved ("MODULE altera_nios_custom_instruction_0/SLAVE s1/SYSTEM_BUILDER_INFO/Base_Address"));
		assertEquals ("cpu_0/custom_instruction_master",
			saved ("MODULE altera_nios_custom_instruction_1/SLAVE s1/SYSTEM_BUILDER_INFO/Master"));
	}

	/* Selects the row and presses Edit on the event thread, as the window does. */
	private void edit (final int row) throws Exception
	{
		// invokeAndWait runs the edit on the event thread, as the window does; this test is the
		// only one started with a window.
		SwingUtilities.invokeAndWait (new Runnable ()
		{
			public void run ()
			{
				select (row);
				m_wizard.m_actions.get ("instruction_edit").doClick ();
			}
		});
	}

	@Test
	public void edit_runs_the_class_program_and_reloads () throws Exception
	{
		start ();
		edit (1);
		// The values are read back after the wizard reloads the system that the class edit
		// programs changed.
		assertEquals ("5", m_wizard.m_table.m_table.getValueAt (1, 1));
		assertEquals ("0", saved ("MODULE crc_0/SYSTEM_BUILDER_INFO/Is_Visible"));
		edit (2);
		assertEquals ("4", saved ("MODULE fpu_0/SLAVE s1/SYSTEM_BUILDER_INFO/Cycle_Count"));
		// An editor that exits with 2 leaves the system as it was.
		File library = m_folder.newFolder ("crc_instruction");
		Files.write (new File (library, "class.ptf").toPath (), ("CLASS crc_instruction { Edit_Program = \"sh " +
			new File ("stubs/components/edit.sh").getAbsolutePath () + " 9 2\"; }").getBytes ());
		// The components property makes class lookup search the temporary folder, so
		// crc_instruction resolves to the class.ptf written above.
		System.setProperty ("components", m_folder.getRoot ().getPath ());
		try
		{
			edit (1);
		}
		finally
		{
			// Clearing it in finally lets later tests search stubs/components again.
			System.clearProperty ("components");
		}
		assertEquals ("5", saved ("MODULE crc_0/SLAVE s1/SYSTEM_BUILDER_INFO/Cycle_Count"));
	}
}
