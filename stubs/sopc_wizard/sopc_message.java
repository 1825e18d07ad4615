/* Stand-in for the host's sopc_wizard.sopc_message: a message of the wizard, 0 info, 1 warning, 2 error. */
package sopc_wizard;

public class sopc_message
{
	public final int m_level;
	public final String m_text;

	public sopc_message (int level, String text)
	{
		m_level = level;
		m_text = text;
	}

	public String toString ()
	{
		return (m_level == 0 ? "Info: " : m_level == 1 ? "Warning: " : "Error: ") + m_text;
	}
}
