/*
 * The autoresponder rules group; the constructor fixes its display name, and its rules go into its
 * actions.
 */
package msh.app.lib.settings.autoresponderrules;

import msh.app.lib.autoresponderrules.IAutoresponderRules;
import msh.app.lib.settings.RulesGroup;

public class AutoresponderRules extends RulesGroup implements IAutoresponderRules {
	private static final long serialVersionUID = 1L;

	public AutoresponderRules() {
		super("Autoresponder rules");
	}
}
