/*
 * The signature rules group; the constructor fixes its display name, and its rules go into its
 * actions.
 */
package msh.app.lib.settings.signaturerules;

import msh.app.lib.signaturerules.ISignatureRules;
import msh.app.lib.settings.RulesGroup;

public class SignatureRules extends RulesGroup implements ISignatureRules {
	private static final long serialVersionUID = 1L;

	public SignatureRules() {
		super("Signature rules");
	}
}
