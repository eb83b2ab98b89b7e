/*
 * IAccessControl implementation that adds only a serialVersionUID.
 */
package msh.app.lib.ac;

import msh.lib.base.ac.iface.IAccessControl;

public class AccessControl implements IAccessControl {
	private static final long serialVersionUID = 1L;
}
