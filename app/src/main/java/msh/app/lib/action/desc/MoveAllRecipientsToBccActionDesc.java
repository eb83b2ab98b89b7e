/*
 * Carries no settings of its own, so only the shared node fields apply.
 */
package msh.app.lib.action.desc;

public class MoveAllRecipientsToBccActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;

	@Override
	public String getActionName() {
		return "Move All Recipients To Bcc";
	}
}
