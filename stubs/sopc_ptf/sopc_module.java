/* Stand-in for the host's sopc_ptf.sopc_module: a MODULE section, whose SLAVE sections are sopc_slave. */
package sopc_ptf;

import jptf.jptf_2;

import sopc_wizard.sopc_node;

public class sopc_module extends sopc_node
{
	protected jptf_2 new_child (String name, String data)
	{
		return name.equals ("SLAVE") ? new sopc_slave () : super.new_child (name, data);
	}
}
