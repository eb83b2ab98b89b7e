/*
 * Holds the reject text. BlockMessageAction uses the plain REJECT status when the text is null or
 * empty.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class BlockMessageActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String text;

	@Override
	public String getActionName() {
		return "Block Message";
	}
}
