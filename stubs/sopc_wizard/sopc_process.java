/*
 * Stand-in for the host's sopc_wizard.sopc_process: runs a program of a class (a shell command line)
 * in the class's folder, with --module_name and --system_file appended, and waits for its exit code.
 */
package sopc_wizard;

import java.io.File;

import sopc_library.sopc_class;

public class sopc_process
{
	private String m_cmdline;
	private String m_module;
	private File m_folder;
	private sopc_ui m_ui;

	public boolean setup_class_cmdline (sopc_class program_class, String module, String program)
	{
		m_cmdline = program_class.get_program (program);
		m_module = module;
		m_folder = new File (program_class.get_path ());
		return !m_cmdline.equals ("");
	}

	public void append_cmdline (String arg)
	{
		m_cmdline += " '" + arg.replace ("'", "'\\''") + "'";
	}

	public void set_run_banner (sopc_ui ui, String title, String text)
	{
		m_ui = ui;
		System.out.println (title + ": " + text);
	}

	public int run (boolean wait)
	{
		append_cmdline ("--module_name=" + m_module);
		append_cmdline ("--system_file=" + new File (m_ui.get_root_arg ("system_file")).getAbsolutePath ());
		try
		{
			Process process = new ProcessBuilder ("sh", "-c", m_cmdline).directory (m_folder).inheritIO ().start ();
			return wait ? process.waitFor () : 0;
		}
		catch (Exception e)
		{
			return -1;
		}
	}
}
