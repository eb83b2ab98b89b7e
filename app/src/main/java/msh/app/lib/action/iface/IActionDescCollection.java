/*
 * A serializable list of descriptors, where getAt simply delegates to get by index.
 */
package msh.app.lib.action.iface;

import java.io.Serializable;
import java.util.List;

public interface IActionDescCollection extends List<IActionDesc>, Serializable {
	default IActionDesc getAt(int index) {
		return get(index);
	}
}
