/*
 * Serializable view of the server settings: a dirty flag plus access to version, access control,
 * templates, server, signature and directory configuration. IServerSettingsRemote passes it over
 * RMI.
 */
package msh.app.lib.settings;

import java.io.Serializable;

import msh.app.lib.ServerConfig;
import msh.app.lib.directoryservice.config.DirectoryConfig;
import msh.app.lib.iface.ISignatureSettings;
import msh.app.lib.templates.TemplateCollection;
import msh.lib.base.ac.iface.IAccessControl;
import msh.lib.base.iface.IVersionInfo;

public interface IServerSettings extends Serializable {
	boolean isDirty();

	/**
	 * Takes no value. In PostfixMilterSettings it only raises the flag.
	 */
	void setDirty();

	IVersionInfo getVersion();

	IAccessControl getAccessControl();

	TemplateCollection getTemplateDescCollection();

	ServerConfig getServerConfig();

	ISignatureSettings getSignatureSettings();

	DirectoryConfig getDirectoryConfig();
}
