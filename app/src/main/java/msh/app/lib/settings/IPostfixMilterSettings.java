package msh.app.lib.settings;

import msh.app.lib.autoresponderrules.IAutoresponderRules;
import msh.app.lib.disclaimerrules.IDisclaimerRules;
import msh.app.lib.policyrules.IPolicyRulesGroup;
import msh.app.lib.signaturerules.ISignatureRules;

/**
 * The settings the milter reads: the server settings and the four rules groups.
 */
public interface IPostfixMilterSettings extends IServerSettings {
	IPolicyRulesGroup getPolicyRules();

	IAutoresponderRules getAutoresponderRules();

	ISignatureRules getSignatureRules();

	IDisclaimerRules getDisclaimerRules();
}
