/*
 * Stand-in for the host's class library (sopc_library.sopc_class): each folder under the folder that
 * the system property "components" names (default stubs/components) with a class.ptf is a class:
 * CLASS name { description = ""; version = ""; Edit_Program = ""; MODULE_DEFAULTS { ... } }.
 */
package sopc_library;

import java.io.File;

import sopc_wizard.sopc_node;

public class sopc_class
{
	private File m_folder;
	private sopc_node m_class;

	public static sopc_class get_class_by_name (String name)
	{
		return find_class (name, null);
	}

	public static sopc_class get_class_by_desc (String description)
	{
		return find_class (null, description);
	}

	private static sopc_class find_class (String name, String description)
	{
		File[] folders = new File (System.getProperty ("components", "stubs/components")).listFiles ();
		for (int i = 0; folders != null && i < folders.length; i++)
		{
			sopc_node ptf = new sopc_node ();
			if (!ptf.read_file (new File (folders[i], "class.ptf").getPath ()))
				continue;
			sopc_node found = (sopc_node) ptf.get_child_by_path ("CLASS");
			String found_description = found == null ? "" : found.get_assignment ("description");
			if (found != null && (found.get_data ().equals (name) ||
				(!found_description.equals ("") && found_description.equals (description))))
			{
				sopc_class result = new sopc_class ();
				result.m_folder = folders[i];
				result.m_class = found;
				return result;
			}
		}
		return null;
	}

	public String get_name () { return m_class.get_data (); }
	public String get_version () { return m_class.get_assignment ("version"); }
	public String get_path () { return m_folder.getAbsolutePath (); }
	public String get_program (String name) { return m_class.get_assignment (name); }
	public sopc_node get_module_defaults () { return (sopc_node) m_class.get_child_by_path ("MODULE_DEFAULTS"); }
}
