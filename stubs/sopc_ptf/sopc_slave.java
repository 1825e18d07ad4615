/* Stand-in for the host's sopc_ptf.sopc_slave: a SLAVE section of a module. */
package sopc_ptf;

import sopc_wizard.sopc_node;

public class sopc_slave extends sopc_node
{
	public sopc_module get_parent_module ()
	{
		return (sopc_module) get_parent ();
	}

	public boolean is_base_locked ()
	{
		return get_data_by_path ("SYSTEM_BUILDER_INFO/Is_Base_Locked").equals ("1");
	}
}
