package msh.app.lib.directoryservice.config;

import lombok.Data;

/**
 * No directory: nothing to sync.
 */
@Data
public class NoDirectoryConfig implements DirectoryConfig {
}
