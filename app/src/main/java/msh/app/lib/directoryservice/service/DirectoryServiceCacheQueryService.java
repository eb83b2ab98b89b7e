/*
 * Read side of the directory cache, returning the user, group and domain attribute lists. It
 * offers no way to change them.
 */
package msh.app.lib.directoryservice.service;

import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;

/**
 * Reads the directory cache that DirectoryServiceCacheSyncService fills.
 */
public interface DirectoryServiceCacheQueryService {

    UsersAttributesList getUsersAttributesList();

    GroupAttributesList getGroupAttributesList();

    DomainAttributesList getDomainAttributesList();
}
