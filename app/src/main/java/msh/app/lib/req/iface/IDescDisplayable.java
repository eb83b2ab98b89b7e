package msh.app.lib.req.iface;

import msh.lib.base.iface.IContext;

public interface IDescDisplayable {
	String getDisplayName();

	/**
	 * The description's settings in one line; empty for a kind that shows none.
	 */
	default String getDisplayValue(IContext context) {
		return "";
	}
}
