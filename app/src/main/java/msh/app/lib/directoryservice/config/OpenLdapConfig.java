package msh.app.lib.directoryservice.config;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * OpenLDAP: users are inetOrgPerson entries, groups groupOfNames; blank search bases mean baseDn.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class OpenLdapConfig implements DirectoryConfig {
    private String host;
    private int port = 389;
    private boolean useSsl;
    private String bindDn;
    private String password;
    private String baseDn;
    private String userSearchBase;
    private String groupSearchBase;
}
