package msh.app.lib.directoryservice.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Active Directory: username is the bind principal (user@domain or a DN); blank search bases mean baseDn.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ActiveDirectoryConfig implements DirectoryConfig {
    private String host;
    private int port = 389;
    private boolean useSsl;
    private String username;
    private String password;
    private String baseDn;
    private String userSearchBase;
    private String groupSearchBase;
}
