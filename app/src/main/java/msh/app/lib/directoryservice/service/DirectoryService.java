/*
 * Contract for a directory source. initialize loads it; the getters and getAliasesForEmail answer
 * from it; testConnection reports success or failure with a message; close ends its use.
 * DirectoryServiceFactory calls initialize before handing a service out.
 */
package msh.app.lib.directoryservice.service;

import java.util.List;

import msh.app.lib.directoryservice.DirectoryConnectionResult;
import msh.app.lib.directoryservice.entities.Alias;
import msh.app.lib.directoryservice.entities.Domain;
import msh.app.lib.directoryservice.entities.Group;
import msh.app.lib.directoryservice.entities.User;

/**
 * A directory read once by initialize() and served from memory until close().
 */
public interface DirectoryService {

    void initialize();

    List<User> getAllUsers();

    List<Group> getAllGroups();

    List<Domain> getAllDomains();

    List<Alias> getAliasesForEmail(String email);

    DirectoryConnectionResult testConnection();

    void close();
}
