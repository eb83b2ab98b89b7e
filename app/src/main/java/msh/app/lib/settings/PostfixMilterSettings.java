/*
 * Concrete settings holder sent over RMI and stored in the settings file. Lombok generates setters
 * for all fields and getters for all but one. Each field starts with a default object, so a fresh
 * instance can stand in as the settings when no file exists.
 */
package msh.app.lib.settings;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import msh.app.lib.ServerConfig;
import msh.app.lib.ac.AccessControl;
import msh.app.lib.autoresponderrules.IAutoresponderRules;
import msh.app.lib.directoryservice.config.DirectoryConfig;
import msh.app.lib.directoryservice.config.NoDirectoryConfig;
import msh.app.lib.disclaimerrules.IDisclaimerRules;
import msh.app.lib.iface.ISignatureSettings;
import msh.app.lib.policyrules.IPolicyRulesGroup;
import msh.app.lib.settings.autoresponderrules.AutoresponderRules;
import msh.app.lib.settings.disclaimerrules.DisclaimerRules;
import msh.app.lib.settings.policyrules.PolicyRulesGroup;
import msh.app.lib.settings.signaturerules.SignatureRules;
import msh.app.lib.settings.signaturerules.SignatureSettings;
import msh.app.lib.signaturerules.ISignatureRules;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.VersionInfo;
import msh.lib.base.ac.iface.IAccessControl;
import msh.lib.base.iface.IVersionInfo;

@Getter
@Setter
public class PostfixMilterSettings implements IPostfixMilterSettings {

	/**
	 * Must be identical on client and server, or deserialization across RMI fails.
	 */
	private static final long serialVersionUID = 2555149833736704912L;

	/**
	 * Besides the explicit setDirty(), Lombok also generates setDirty(boolean), and only that
	 * overload can clear the flag.
	 */
	private boolean dirty = false;

	private IVersionInfo version = new VersionInfo();

	private IAccessControl accessControl = new AccessControl();

	/**
	 * The Lombok getter is suppressed because the interface names the accessor
	 * getTemplateDescCollection, which differs from the field name. The explicit method below
	 * supplies it, while the generated setter keeps the name setTemplatesDescCollection.
	 */
	@Getter(AccessLevel.NONE)
	private TemplateCollection templatesDescCollection = new TemplateCollection();

	private ServerConfig serverConfig = ServerConfig.builder().build();

	private IPolicyRulesGroup policyRules = new PolicyRulesGroup();

	private ISignatureRules signatureRules = new SignatureRules();

	private IDisclaimerRules disclaimerRules = new DisclaimerRules();

	private IAutoresponderRules autoresponderRules = new AutoresponderRules();

	private ISignatureSettings signatureSettings = new SignatureSettings();

	private DirectoryConfig directoryConfig = new NoDirectoryConfig();

	@Override
	public TemplateCollection getTemplateDescCollection() {
		return this.templatesDescCollection;
	}

	@Override
	public void setDirty() {
		this.dirty = true;
	}

}
