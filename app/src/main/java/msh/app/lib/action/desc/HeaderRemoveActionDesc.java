/*
 * Holds only the header name, which HeaderRemoveAction uses verbatim, without resolving variables.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class HeaderRemoveActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String name;

	@Override
	public String getActionName() {
		return "Remove Header";
	}
}
