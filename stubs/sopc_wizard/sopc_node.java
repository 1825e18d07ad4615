/*
 * Stand-in for the host's sopc_wizard.sopc_node: a node of a PTF tree as the wizard sees it. Its
 * ITEM children are sopc_item and its DATA children sopc_data.
 */
package sopc_wizard;

import jptf.jptf_2;

public class sopc_node extends jptf_2
{
	protected jptf_2 new_child (String name, String data)
	{
		if (name.equals ("ITEM"))
			return new sopc_item ();
		if (name.equals ("DATA"))
			return new sopc_data ();
		return new sopc_node ();
	}

	public int get_child_count () { return m_children.size (); }
	public sopc_node get_child_node (int i) { return (sopc_node) m_children.get (i); }

	/* The path from the top of the tree down to this node, as get_child_by_path takes it. */
	public String get_path_to_root ()
	{
		if (m_parent == null)
			return "";
		String path = ((sopc_node) m_parent).get_path_to_root ();
		return (path.equals ("") ? "" : path + "/") + m_name + (m_data.equals ("") ? "" : " " + m_data);
	}

	public String get_assignment (String name)
	{
		return get_assignment (name, "");
	}

	public String get_assignment (String name, String default_value)
	{
		jptf_2 node = get_child_by_path (name);
		return node == null ? default_value : node.get_data ();
	}
}
