/* Stand-in for the host's sopc_ptf.sopc_system: a system's PTF tree, whose MODULE sections are sopc_module. */
package sopc_ptf;

import jptf.jptf_2;

import sopc_wizard.sopc_node;

public class sopc_system extends sopc_node
{
	protected jptf_2 new_child (String name, String data)
	{
		return name.equals ("MODULE") ? new sopc_module () : super.new_child (name, data);
	}

	public void delete_module (sopc_module module)
	{
		delete_ptf (module);
	}
}
