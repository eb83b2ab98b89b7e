/*
 * RMI interface for a remote client. Through it the client reads and saves server settings,
 * manages the license, reads event logs and message dumps, and queries user, group and domain
 * attribute lists. Every method can fail with RemoteException. Most calls take IUserCredentials.
 * getVersion, getLicense, getLicenseId and the three attribute-list getters take none.
 */
package msh.app.lib.settings;

import com.healthmarketscience.rmiio.RemoteOutputStream;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

import msh.app.lib.MessageDump;
import msh.app.lib.directoryservice.DirectoryConnectionResult;
import msh.app.lib.directoryservice.config.DirectoryConfig;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.lib.base.iface.IUserCredentials;
import msh.lib.base.iface.IVersionInfo;

public interface IServerSettingsRemote extends Remote {

	IVersionInfo getVersion() throws RemoteException;

	/**
	 * IServerSettings is Serializable and not Remote, so RMI returns a copy. Changes made by the
	 * client take effect only when they are sent back through saveServerSettings.
	 */
	IServerSettings getServerSettings(IUserCredentials credentials, String settingsName) throws RemoteException;

	void saveServerSettings(IUserCredentials credentials, IServerSettings serverSettings) throws RemoteException;

	ILicense getLicense() throws RemoteException;

	ILicense rereadLicense(IUserCredentials credentials) throws RemoteException;

	String getLicenseId() throws RemoteException;

	List<String> getGeneralEventsList(IUserCredentials credentials) throws RemoteException;

	List<String> getSettingsEventsList(IUserCredentials credentials) throws RemoteException;

	List<String> getMessageEvents(IUserCredentials credentials, String messageId) throws RemoteException;

	List<String> getSettingsEvents(IUserCredentials credentials, String settingsId) throws RemoteException;

	List<String> getGeneralEvents(IUserCredentials credentials, String eventId) throws RemoteException;

	String getMessageEvent(IUserCredentials credentials, String messageId) throws RemoteException;

	String getMessageBodyEvent(IUserCredentials credentials, MessageDump.Type type, String messageId)
			throws RemoteException;

	/**
	 * Returns an rmiio RemoteOutputStream, which lets the client stream key bytes to the server
	 * over RMI.
	 */
	RemoteOutputStream writeLicenseKey(IUserCredentials credentials) throws RemoteException;

	UsersAttributesList getUsersAttributesList() throws RemoteException;

	GroupAttributesList getGroupsAttributesList() throws RemoteException;

	DomainAttributesList getDomainsAttributesList() throws RemoteException;

	void triggerUsersAttributesUpdate(IUserCredentials credentials) throws RemoteException;

	DirectoryConnectionResult testDirectoryConnection(IUserCredentials userCredentialsSession, DirectoryConfig directoryConfig)
			throws RemoteException;
}
