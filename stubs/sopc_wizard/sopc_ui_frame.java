/*
 * Stand-in for the host's sopc_wizard.sopc_ui_frame: the wizard's window. It holds the root args
 * (--name=value), the var nodes, the system tree, the controls, one button per action and the
 * messages, and runs the event rounds: "save", "load", "update" and "" (any other name).
 */
package sopc_wizard;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import jptf.jptf_2;

import sopc_ptf.sopc_system;

public class sopc_ui_frame extends JFrame
{
	public ArrayList<sopc_ui> m_controls = new ArrayList<sopc_ui> ();
	public LinkedHashMap<String, JButton> m_actions = new LinkedHashMap<String, JButton> ();
	public ArrayList<sopc_message> m_messages = new ArrayList<sopc_message> ();
	protected HashMap<String, String> m_root_args = new HashMap<String, String> ();
	protected HashMap<String, jptf_2> m_var_nodes = new HashMap<String, jptf_2> ();
	protected sopc_system m_system;
	private JTextArea m_message_area = new JTextArea (5, 50);

	public sopc_ui_frame (String[] args)
	{
		for (String arg: args)
			if (arg.startsWith ("--") && arg.indexOf ('=') > 0)
				m_root_args.put (arg.substring (2, arg.indexOf ('=')), arg.substring (arg.indexOf ('=') + 1));
	}

	public String get_root_arg (String name)
	{
		String value = m_root_args.get (name);
		return value == null ? "" : value;
	}

	public void set_root_arg (String name, String value) { m_root_args.put (name, value); }
	public jptf_2 get_var_node (String name) { return m_var_nodes.get (name); }
	public Window get_window () { return this; }
	public void enable_ui () { repaint (); }
	protected void perform_action (String name) {}

	public jptf_2 get_context_data (String path)
	{
		return m_system == null || path.equals ("") ? m_system : m_system.get_child_by_path (path);
	}

	public void add_ui (sopc_ui ui)
	{
		ui.m_frame = this;
		m_controls.add (ui);
	}

	public void add_action (final String name, String title)
	{
		JButton button = new JButton (title);
		button.addActionListener (new ActionListener ()
		{
			public void actionPerformed (ActionEvent event)
			{
				perform_action (name);
			}
		});
		m_actions.put (name, button);
	}

	public void set_action_enable (String name, boolean enabled)
	{
		JButton button = m_actions.get (name);
		if (button != null)
			button.setEnabled (enabled);
	}

	public void add_message (sopc_message message)
	{
		m_messages.add (message);
		if (isVisible ())
			m_message_area.append (message + "\n");
		else
			System.out.println (message);
	}

	/* Shows the controls one under another, the last one taking the height left, then the buttons and messages. */
	public void show_window ()
	{
		Box controls = Box.createVerticalBox ();
		for (int i = 0; i < m_controls.size () - 1; i++)
			controls.add (m_controls.get (i).m_component);
		JPanel buttons = new JPanel ();
		for (JButton button: m_actions.values ())
			buttons.add (button);
		JPanel bottom = new JPanel (new BorderLayout ());
		bottom.add (buttons, BorderLayout.NORTH);
		bottom.add (new JScrollPane (m_message_area), BorderLayout.CENTER);
		getContentPane ().add (controls, BorderLayout.NORTH);
		getContentPane ().add (m_controls.get (m_controls.size () - 1).m_component, BorderLayout.CENTER);
		getContentPane ().add (bottom, BorderLayout.SOUTH);
		m_message_area.setEditable (false);
		for (sopc_message message: m_messages)
			m_message_area.append (message + "\n");
		setDefaultCloseOperation (DISPOSE_ON_CLOSE);
		pack ();
		setSize (Math.max (getWidth (), 640), Math.max (getHeight (), 520));
		setVisible (true);
	}

	/* Writes the system file. */
	protected void save ()
	{
		if (!m_system.write_file (get_root_arg ("system_file")))
			add_message (new sopc_message (2, "Cannot write " + get_root_arg ("system_file")));
	}

	/* Reads the system file again; the system stays as it was when it cannot be read. */
	protected void load ()
	{
		sopc_system system = new sopc_system ();
		if (system.read_file (get_root_arg ("system_file")))
			m_system = system;
		else
			add_message (new sopc_message (2, "Cannot read " + get_root_arg ("system_file")));
	}

	public void post_event (String name)
	{
		if (name.equals ("save"))
			save ();
		else if (name.equals ("load"))
		{
			load ();
			post_event ("update");
		}
		else if (name.equals ("update"))
		{
			for (sopc_ui ui: m_controls)
				ui.update_from_source ();
			post_event ("");
		}
		else
		{
			m_messages.clear ();
			m_message_area.setText ("");
			sopc_event event = new sopc_event (name);
			for (sopc_ui ui: m_controls)
				ui.process_event (event);
			for (sopc_ui ui: m_controls)
				ui.update_ui ();
		}
	}
}
