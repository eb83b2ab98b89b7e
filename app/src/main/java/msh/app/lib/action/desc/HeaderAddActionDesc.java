/*
 * Holds a header name and raw value. HeaderAddAction resolves variables in the value but uses the
 * name as given.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class HeaderAddActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String name;
	private final String value;

	@Override
	public String getActionName() {
		return "Add Header";
	}
}
