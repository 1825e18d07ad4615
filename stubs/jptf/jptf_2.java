/*
 * Stand-in for the host's PTF tree (package jptf): a plain tree of sections and assignments that
 * reads and writes PTF text, with only the members that the wizard's code calls.
 */
package jptf;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.io.Writer;
import java.util.ArrayList;

public class jptf_2
{
	protected String m_name = "";
	protected String m_data = "";
	protected boolean m_section;
	protected jptf_2 m_parent;
	protected ArrayList<jptf_2> m_children = new ArrayList<jptf_2> ();

	public String get_name () { return m_name; }
	public String get_data () { return m_data; }
	public void set_data (String data) { m_data = data; }
	public jptf_2 get_parent () { return m_parent; }

	/* Creates the node for a new child; subclasses give their children their own types. */
	protected jptf_2 new_child (String name, String data)
	{
		return new jptf_2 ();
	}

	public jptf_2 add_child_data (String name, String data)
	{
		jptf_2 child = new_child (name, data);
		child.m_name = name;
		child.m_data = data;
		child.m_parent = this;
		m_section = true;
		m_children.add (child);
		return child;
	}

	/* Adds a copy of node, and of everything below it, under this node. */
	public jptf_2 copy_ptf (jptf_2 node)
	{
		jptf_2 copy = add_child_data (node.m_name, node.m_data);
		copy.m_section = node.m_section;
		for (jptf_2 child: node.m_children)
			copy.copy_ptf (child);
		return copy;
	}

	/* Removes node from the tree below this node. */
	public boolean delete_ptf (jptf_2 node)
	{
		for (jptf_2 parent = node.m_parent; parent != null; parent = parent.m_parent)
			if (parent == this)
				return node.m_parent.m_children.remove (node);
		return false;
	}

	/* Segments joined by '/', each "NAME" (any data) or "NAME data"; null when missing. */
	public jptf_2 get_child_by_path (String path)
	{
		jptf_2 node = this;
		for (String segment: path.split ("/"))
		{
			int space = segment.indexOf (' ');
			String name = space < 0 ? segment : segment.substring (0, space);
			jptf_2 found = null;
			for (jptf_2 child: node.m_children)
				if (child.m_name.equals (name) && (space < 0 || child.m_data.equals (segment.substring (space + 1))))
				{
					found = child;
					break;
				}
			if (found == null)
				return null;
			node = found;
		}
		return node;
	}

	public String get_data_by_path (String path)
	{
		jptf_2 node = get_child_by_path (path);
		return node == null ? "" : node.m_data;
	}

	/* Sets the data at path, creating the sections and the assignment that are missing. */
	public void set_data_by_path (String path, String data)
	{
		make_path (path).set_data (data);
	}

	private jptf_2 make_path (String path)
	{
		jptf_2 node = get_child_by_path (path);
		if (node != null)
			return node;
		int slash = path.lastIndexOf ('/');
		jptf_2 parent = slash < 0 ? this : make_path (path.substring (0, slash));
		String segment = path.substring (slash + 1);
		int space = segment.indexOf (' ');
		if (space < 0)
			return parent.add_child_data (segment, "");
		return parent.add_child_data (segment.substring (0, space), segment.substring (space + 1));
	}

	/* Replaces the children of this node with those of the PTF text; false when it cannot be read. */
	public boolean read (Reader reader)
	{
		StreamTokenizer tokens = new StreamTokenizer (reader);
		tokens.resetSyntax ();
		tokens.wordChars (33, 255);
		tokens.whitespaceChars (0, ' ');
		for (char c: "{}=;".toCharArray ())
			tokens.ordinaryChar (c);
		tokens.quoteChar ('"');
		tokens.commentChar ('#');
		m_children.clear ();
		try
		{
			return parse (tokens) == StreamTokenizer.TT_EOF;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public boolean read_file (String file)
	{
		try (Reader reader = new FileReader (file))
		{
			return read (reader);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private int parse (StreamTokenizer tokens) throws IOException
	{
		while (tokens.nextToken () != StreamTokenizer.TT_EOF && tokens.ttype != '}')
		{
			String name = tokens.sval;
			String data = "";
			if (tokens.nextToken () == '=')
			{
				if (tokens.nextToken () != ';')
				{
					data = tokens.sval;
					tokens.nextToken ();
				}
				add_child_data (name, data == null ? "" : data);
				continue;
			}
			if (tokens.ttype != '{')
			{
				data = tokens.sval;
				tokens.nextToken ();
			}
			if (name == null || data == null || tokens.ttype != '{')
				throw new IOException ("PTF syntax error at line " + tokens.lineno ());
			jptf_2 child = add_child_data (name, data);
			child.m_section = true;
			if (child.parse (tokens) != '}')
				throw new IOException ("PTF section " + name + " is not closed");
		}
		return tokens.ttype;
	}

	public boolean write_file (String file)
	{
		try (Writer writer = new FileWriter (file))
		{
			write (writer, "");
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	private void write (Writer writer, String indent) throws IOException
	{
		for (jptf_2 child: m_children)
			if (child.m_section)
			{
				writer.write (indent + child.m_name + (child.m_data.equals ("") ? "" : " " + child.m_data) + "\n" + indent + "{\n");
				child.write (writer, indent + "\t");
				writer.write (indent + "}\n");
			}
			else
				writer.write (indent + child.m_name + " = \"" + child.m_data.replace ("\\", "\\\\").replace ("\"", "\\\"") + "\";\n");
	}
}
