package msh.app.lib.directoryservice.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * CSV import: the content of the users CSV and of the (optional) groups CSV.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ManualImportDirectoryConfig implements DirectoryConfig {
    private byte[] usersCsvBytes;
    private byte[] groupsCsvBytes;
}
