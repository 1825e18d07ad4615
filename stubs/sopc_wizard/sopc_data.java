/* Stand-in for the host's sopc_wizard.sopc_data: a DATA section of a wizard description. */
package sopc_wizard;

public class sopc_data extends sopc_node
{
	public boolean has_subsection ()
	{
		for (int i = 0; i < get_child_count (); i++)
			if (get_child_node (i).get_child_count () > 0)
				return true;
		return false;
	}
}
