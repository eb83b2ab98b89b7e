/*
 * Holds the address to add as a pattern, which RecipientAddAction resolves for variables before
 * parsing it.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class RecipientAddActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String address;

	@Override
	public String getActionName() {
		return "Add Recipient";
	}
}
