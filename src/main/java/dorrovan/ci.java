package dorrovan;

import java.util.ArrayList;
import java.util.Iterator;

import sopc_ptf.sopc_module;
import sopc_ptf.sopc_slave;

import sopc_wizard.sopc_node;

/**
 * The custom-instruction rules. A custom instruction is a SLAVE whose SYSTEM_BUILDER_INFO holds
 * Bus_Type "custom_instruction" and a Master "cpu/master" naming a CPU's custom-instruction MASTER.
 */
public class ci
{
	/** The custom-instruction slaves of every module of the system that this CPU drives. */
	public static Iterator<sopc_slave> get_ci_slave_iterator (sopc_module cpu)
	{
		ArrayList<sopc_slave> slaves = new ArrayList<sopc_slave> ();
		String prefix = cpu.get_data () + "/";
		sopc_node system = (sopc_node) cpu.get_parent ();
		for (int m = 0; m < system.get_child_count (); m++)
		{
			sopc_node module = system.get_child_node (m);
			for (int s = 0; s < module.get_child_count (); s++)
			{
				sopc_node slave = module.get_child_node (s);
				String master = slave.get_data_by_path ("SYSTEM_BUILDER_INFO/Master");
				if (slave instanceof sopc_slave &&
					slave.get_data_by_path ("SYSTEM_BUILDER_INFO/Bus_Type").equals ("custom_instruction") &&
					master.startsWith (prefix) &&
					cpu.get_data_by_path ("MASTER " + master.substring (prefix.length ()) +
						"/SYSTEM_BUILDER_INFO/Bus_Type").equals ("custom_instruction"))
					slaves.add ((sopc_slave) slave);
			}
		}
		return slaves.iterator ();
	}

	public static int get_ci_opcode_extension (sopc_slave slave)
	{
		try
			{ return Integer.decode (slave.get_data_by_path ("SYSTEM_BUILDER_INFO/Base_Address")); }
		catch (NumberFormatException e)
			{ return 0; }
	}

	public static void set_ci_opcode_extension (sopc_slave slave, int ext)
	{
		slave.set_data_by_path ("SYSTEM_BUILDER_INFO/Base_Address", Integer.toString (ext));
	}

	/** The width of the instruction's N field: it takes 2^width extensions from its own. */
	public static int get_ci_opcode_extension_width (sopc_slave slave)
	{
		try
			{ return Integer.decode (slave.get_data_by_path ("SYSTEM_BUILDER_INFO/Address_Width")); }
		catch (NumberFormatException e)
			{ return 0; }
	}

	/** The first multiple of 2^width that is not below ext. */
	public static int get_aligned_opcode_extension (int ext, int width)
	{
		int size = 1 << width;
		return (ext + size - 1) / size * size;
	}

	/** The first extension after those that the instruction takes. */
	public static int get_next_opcode_extension (sopc_slave slave)
	{
		return get_ci_opcode_extension (slave) + (1 << get_ci_opcode_extension_width (slave));
	}

	/** Every instruction of the CPU takes extensions within 0..255. */
	public static boolean are_all_opcode_extensions_legal (sopc_module cpu)
	{
		Iterator<sopc_slave> it = get_ci_slave_iterator (cpu);
		while (it.hasNext ())
		{
			sopc_slave slave = it.next ();
			if (get_ci_opcode_extension (slave) < 0 || get_next_opcode_extension (slave) - 1 > 255)
				return false;
		}
		return true;
	}

	public static String get_ci_macro_name (sopc_slave slave)
	{
		return slave.get_data_by_path ("SYSTEM_BUILDER_INFO/Macro_Name");
	}

	public static void set_ci_macro_name (sopc_slave slave, String name)
	{
		slave.set_data_by_path ("SYSTEM_BUILDER_INFO/Macro_Name", name);
	}

	public static ArrayList<String> get_ci_macro_names_for_cpu_module (sopc_module cpu)
	{
		return get_ci_macro_names_for_ci_module (cpu, null);
	}

	/** The macro names of the module's instructions that the CPU drives; all of them when module is null. */
	public static ArrayList<String> get_ci_macro_names_for_ci_module (sopc_module cpu, sopc_module module)
	{
		ArrayList<String> names = new ArrayList<String> ();
		Iterator<sopc_slave> it = get_ci_slave_iterator (cpu);
		while (it.hasNext ())
		{
			sopc_slave slave = it.next ();
			if (module == null || slave.get_parent_module () == module)
				names.add (get_ci_macro_name (slave));
		}
		return names;
	}

	/** A legal macro name is a C identifier. */
	public static boolean is_ci_macro_name_legal (String name)
	{
		return name.matches ("[A-Za-z_][A-Za-z0-9_]*");
	}

	public static boolean has_required_ci_macro_name (sopc_slave slave)
	{
		return !get_required_ci_macro_name (slave).equals ("");
	}

	public static String get_required_ci_macro_name (sopc_slave slave)
	{
		return slave.get_data_by_path ("SYSTEM_BUILDER_INFO/Required_Macro_Name");
	}

	public static String get_ci_cycle_count (sopc_slave slave)
	{
		return slave.get_data_by_path ("SYSTEM_BUILDER_INFO/Cycle_Count");
	}

	public static void set_ci_cycle_count (sopc_slave slave, String count)
	{
		slave.set_data_by_path ("SYSTEM_BUILDER_INFO/Cycle_Count", count);
	}

	/** "combinatorial", "fixed multicycle" or "variable multicycle"; empty counts as fixed. */
	public static String get_ci_instruction_type (sopc_slave slave)
	{
		return slave.get_data_by_path ("SYSTEM_BUILDER_INFO/Instruction_Type");
	}

	public static boolean is_ci_fixed_multicycle (sopc_slave slave)
	{
		String type = get_ci_instruction_type (slave);
		return type.equals ("") || type.equals ("fixed multicycle");
	}

	/** Sets Is_Enabled to 0 on the CPU's custom-instruction master. */
	public static void disable_ci_master (sopc_module cpu)
	{
		for (int i = 0; i < cpu.get_child_count (); i++)
		{
			sopc_node master = cpu.get_child_node (i);
			if (master.get_name ().equals ("MASTER") &&
				master.get_data_by_path ("SYSTEM_BUILDER_INFO/Bus_Type").equals ("custom_instruction"))
				master.set_data_by_path ("SYSTEM_BUILDER_INFO/Is_Enabled", "0");
		}
	}
}
