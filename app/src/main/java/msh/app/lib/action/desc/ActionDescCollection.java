/*
 * A plain ArrayList of descriptors, used as the concrete list for a node's children.
 */
package msh.app.lib.action.desc;

import java.util.ArrayList;

import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;

public class ActionDescCollection extends ArrayList<IActionDesc> implements IActionDescCollection {
	private static final long serialVersionUID = 1L;
}
