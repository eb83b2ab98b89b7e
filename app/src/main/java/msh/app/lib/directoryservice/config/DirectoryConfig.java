package msh.app.lib.directoryservice.config;

import java.io.Serializable;

/**
 * Where the directory cache is synced from; DirectoryServiceFactory picks the service by the class.
 */
public interface DirectoryConfig extends Serializable {
}
