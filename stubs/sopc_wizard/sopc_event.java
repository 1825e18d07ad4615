/* Stand-in for the host's sopc_wizard.sopc_event: the name of an event round. */
package sopc_wizard;

public class sopc_event
{
	public final String m_name;

	public sopc_event (String name)
	{
		m_name = name;
	}
}
