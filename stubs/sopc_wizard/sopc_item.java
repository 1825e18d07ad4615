/* Stand-in for the host's sopc_wizard.sopc_item: an ITEM section of a wizard description. */
package sopc_wizard;

public class sopc_item extends sopc_node
{
}
