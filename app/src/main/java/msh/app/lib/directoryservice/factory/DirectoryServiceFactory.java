/*
 * Builds the directory service that matches a config's concrete class and initializes it before
 * returning it, so callers receive a service ready to query. Manual import, OpenLDAP and Active
 * Directory configs each map to their own service. Any other config, NoDirectoryConfig or null
 * included, fails with IllegalArgumentException, since instanceof is false for null.
 */
package msh.app.lib.directoryservice.factory;

import lombok.experimental.UtilityClass;

import msh.app.lib.directoryservice.config.ActiveDirectoryConfig;
import msh.app.lib.directoryservice.config.DirectoryConfig;
import msh.app.lib.directoryservice.config.ManualImportDirectoryConfig;
import msh.app.lib.directoryservice.config.OpenLdapConfig;
import msh.app.lib.directoryservice.service.ActiveDirectoryService;
import msh.app.lib.directoryservice.service.DirectoryService;
import msh.app.lib.directoryservice.service.ManualImportDirectoryService;
import msh.app.lib.directoryservice.service.OpenLdapService;

@UtilityClass
public class DirectoryServiceFactory {

    /**
     * The service for the config's kind, already initialized. NoDirectoryConfig has none.
     */
    public DirectoryService createDirectoryService(DirectoryConfig config) {
        DirectoryService service;
        if (config instanceof ManualImportDirectoryConfig c) service = new ManualImportDirectoryService(c);
        else if (config instanceof OpenLdapConfig c) service = new OpenLdapService(c);
        else if (config instanceof ActiveDirectoryConfig c) service = new ActiveDirectoryService(c);
        else throw new IllegalArgumentException("No directory service for " + config);
        // Because initialize runs before return, a failure while loading the directory reaches the
        // caller of createDirectoryService, and no uninitialized service is handed out.
        service.initialize();
        return service;
    }
}
