/*
 * Stand-in for the host's sopc_wizard.sopc_ui: the base of a wizard control, a node of the wizard's
 * description that its frame (sopc_ui_frame) initializes, shows and drives through event rounds.
 */
package sopc_wizard;

import java.awt.Component;
import java.awt.Font;

import jptf.jptf_2;

public class sopc_ui extends sopc_node
{
	public static Font m_font_prop_plain = new Font ("Dialog", Font.PLAIN, 12);

	protected sopc_ui_frame m_frame;
	protected Component m_component;
	protected boolean m_initialized;
	protected boolean m_silent;

	public void initialize () { m_initialized = true; }
	public boolean is_initialized () { return m_initialized; }
	public void set_component (Component component) { m_component = component; }
	public sopc_ui_frame get_frame () { return m_frame; }
	public String get_value () { return ""; }
	public void set_value (String value) {}
	public boolean update_from_source () { return false; }
	public void process_event (sopc_event event) {}
	public void update_ui () {}
	public String wrap_html (String text) { return "<html>" + text + "</html>"; }
	public String get_root_arg (String name) { return m_frame.get_root_arg (name); }
	public void set_root_arg (String name, String value) { m_frame.set_root_arg (name, value); }
	public jptf_2 get_var_node (String name) { return m_frame.get_var_node (name); }
	public jptf_2 get_context_data (String path) { return m_frame.get_context_data (path); }
	public void post_event (String name) { m_frame.post_event (name); }

	public boolean set_silent (boolean silent)
	{
		boolean old_silent = m_silent;
		m_silent = silent;
		return old_silent;
	}

	/* The control's value changed: its data section goes into the system, which is saved. */
	public void post_event ()
	{
		if (m_silent)
			return;
		sopc_data data = (sopc_data) get_data_section (this);
		if (data != null)
			copy_data (get_context_data (""), data, data.has_subsection () ? "" : get_default_context_string (), 2);
		post_event ("save");
		post_event ("");
	}

	protected sopc_node get_data_section (sopc_node node)
	{
		return node == null ? null : (sopc_node) node.get_child_by_path ("DATA");
	}

	public String get_default_context_string ()
	{
		return "MODULE " + get_root_arg ("module_name") + "/WIZARD_SCRIPT_ARGUMENTS";
	}

	/* With compare, whether every assignment of data equals the system's; else takes the system's values. */
	public boolean copy_ptf_to_ui (sopc_ui ui, jptf_2 ptf, sopc_data data, String parent_path, boolean compare)
	{
		return copy_data (ptf, data, parent_path, compare ? 0 : 1);
	}

	/* Walks the assignments below node: 0 compares them with ptf, 1 copies from ptf, 2 copies into ptf. */
	private boolean copy_data (jptf_2 ptf, sopc_node node, String path, int direction)
	{
		boolean equal = true;
		for (int i = 0; i < node.get_child_count (); i++)
		{
			sopc_node child = node.get_child_node (i);
			String child_path = (path.equals ("") ? "" : path + "/") + child.get_name ();
			if (child.get_child_count () > 0)
				equal &= copy_data (ptf, child, child_path + (child.get_data ().equals ("") ? "" : " " + child.get_data ()), direction);
			else if (direction == 0)
				equal &= ptf.get_data_by_path (child_path).equals (child.get_data ());
			else if (direction == 1)
				child.set_data (ptf.get_data_by_path (child_path));
			else
				ptf.set_data_by_path (child_path, child.get_data ());
		}
		return equal;
	}
}
