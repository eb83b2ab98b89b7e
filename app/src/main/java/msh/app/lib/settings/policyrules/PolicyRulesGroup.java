/*
 * The policy rules group; the constructor fixes its display name, and its rules go into its
 * actions.
 */
package msh.app.lib.settings.policyrules;

import msh.app.lib.policyrules.IPolicyRulesGroup;
import msh.app.lib.settings.RulesGroup;

public class PolicyRulesGroup extends RulesGroup implements IPolicyRulesGroup {
	private static final long serialVersionUID = 1L;

	public PolicyRulesGroup() {
		super("Policy rules");
	}
}
