/*
 * The disclaimer rules group; the constructor fixes its display name, and its rules go into its
 * actions.
 */
package msh.app.lib.settings.disclaimerrules;

import msh.app.lib.disclaimerrules.IDisclaimerRules;
import msh.app.lib.settings.RulesGroup;

public class DisclaimerRules extends RulesGroup implements IDisclaimerRules {
	private static final long serialVersionUID = 1L;

	public DisclaimerRules() {
		super("Disclaimer rules");
	}
}
