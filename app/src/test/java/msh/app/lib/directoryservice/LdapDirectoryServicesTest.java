/*
 * Runs the OpenLDAP and Active Directory services from DirectoryServiceFactory against a single
 * UnboundID in-memory server on a loopback port. Schema checking is off, so one tree can hold
 * inetOrgPerson entries under ou=people and AD-style user and group entries under cn=Users. An
 * interceptor returns Board's members one value per ranged attribute, which makes the AD service
 * page through them. The tests cover reading users, groups and domains, plus failures from a
 * missing search base or a wrong password.
 */
package msh.app.lib.directoryservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchEntry;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;

import java.net.InetAddress;
import java.util.List;

import msh.app.lib.directoryservice.config.ActiveDirectoryConfig;
import msh.app.lib.directoryservice.config.OpenLdapConfig;
import msh.app.lib.directoryservice.entities.Domain;
import msh.app.lib.directoryservice.entities.Group;
import msh.app.lib.directoryservice.entities.User;
import msh.app.lib.directoryservice.factory.DirectoryServiceFactory;
import msh.app.lib.directoryservice.service.DirectoryService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The in-memory server without schema stands in for OpenLDAP and for Active Directory. */
class LdapDirectoryServicesTest {

    static final String BASE = "dc=example,dc=com";
    /**
     * Board's member DNs, listed in the order the interceptor hands them out, one per range.
     */
    static final List<String> BOARD = List.of("cn=Anna Smith,cn=Users," + BASE, "cn=Bob Jones,cn=Users," + BASE);
    static InMemoryDirectoryServer server;

    @BeforeAll
    static void start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        // With no schema, the server accepts objectClass values such as user and group and
        // attributes such as sAMAccountName.
        config.setSchema(null);
        // Only this DN and password can bind, so openLdap("wrong") fails.
        config.addAdditionalBindCredentials("cn=admin", "secret");
        // As Active Directory does past its limit of values, Board's members come in ranges, one value each.
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchEntry(InMemoryInterceptedSearchEntry result) {
                // The entry is copied before it is changed, so the stored Board entry keeps both
                // of its plain member values.
                Entry entry = result.getSearchEntry().duplicate();
                // Picks the first requested attribute starting with "member", for example "member"
                // or "member;range=1-*".
                String range = result.getRequest().getAttributeList().stream().filter(a -> a.startsWith("member")).findFirst().orElse(null);
                // Entries other than Board, and searches that do not ask for member, pass through
                // unchanged.
                if (!entry.getDN().startsWith("cn=Board") || range == null)
                    return;
                // "member" starts at 0. For "member;range=1-*", the regex skips the non-digits
                // "member;range=" and captures 1.
                int from = range.equals("member") ? 0 : Integer.parseInt(range.replaceAll("\\D+(\\d+)-.*", "$1"));
                entry.removeAttribute("member");
                // From 0 this yields "member;range=0-0" with Anna's DN. From 1, the last index, it
                // yields "member;range=1-*" with Bob's DN, and the "*" marks the final chunk.
                entry.addAttribute("member;range=" + from + "-" + (from == BOARD.size() - 1 ? "*" : from), BOARD.get(from));
                result.setSearchEntry(entry);
            }
        });
        // Port 0 on the loopback address lets the server choose a free port, which getListenPort
        // reports.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: " + BASE, "objectClass: domain", "dc: example");
        for (String parent : List.of("ou=people", "ou=groups", "cn=Users"))
            server.add("dn: " + parent + "," + BASE, "objectClass: container");
        server.add("dn: uid=jdoe,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe",
                "givenName: John", "sn: Doe", "mail: john.doe@example.com", "ou: Sales");
        // This user has no mail, and the OpenLDAP test expects only jdoe, so users without mail
        // are left out.
        server.add("dn: uid=nomail,ou=people," + BASE, "objectClass: inetOrgPerson", "uid: nomail", "cn: No Mail");
        server.add("dn: cn=sales,ou=groups," + BASE, "objectClass: groupOfNames", "cn: sales",
                "member: UID=JDOE,ou=people," + BASE, "member: uid=nomail,ou=people," + BASE);
        server.add("dn: cn=Anna Smith,cn=Users," + BASE, "objectClass: user", "objectCategory: person",
                "sAMAccountName: asmith", "givenName: Anna", "mail: anna.smith@example.com", "department: Finance");
        server.add("dn: cn=Bob Jones,cn=Users," + BASE, "objectClass: user", "objectCategory: person",
                "sAMAccountName: bjones", "mail: bob.jones@example.com");
        server.add("dn: cn=Board,cn=Users," + BASE, "objectClass: group", "sAMAccountName: board", "cn: Board",
                "member: " + BOARD.get(0), "member: " + BOARD.get(1));
        server.add("dn: cn=Finance,cn=Users," + BASE, "objectClass: group", "sAMAccountName: finance", "cn: Finance",
                "mail: finance@example.com", "member: cn=Anna Smith,cn=Users," + BASE);
        // Listening starts only after every entry is added, so no test sees a partial tree.
        server.startListening();
    }

    @AfterAll
    static void stop() {
        // true also closes any client connections still open.
        server.shutDown(true);
    }

    private static OpenLdapConfig openLdap(String password) {
        // The two trailing empty strings leave the configuration's last two settings blank.
        return new OpenLdapConfig("localhost", server.getListenPort(), false, "cn=admin", password, BASE, "", "");
    }

    @Test
    void openLdapReadsUsersGroupsAndDomain() {
        DirectoryService service = DirectoryServiceFactory.createDirectoryService(openLdap("secret"));

        assertTrue(service.testConnection().isSuccess());
        List<User> users = service.getAllUsers();
        assertEquals(List.of("jdoe"), users.stream().map(User::id).toList());
        assertEquals("John", users.get(0).firstName());
        assertEquals("Sales", users.get(0).department());
        // The group id and name both come from cn, and the mail is null because the entry has
        // none.
        assertEquals(List.of(new Group("sales", null, "sales", List.of("jdoe"))), service.getAllGroups());
        assertEquals(List.of(new Domain("example.com", "example.com")), service.getAllDomains());
    }

    @Test
    void activeDirectoryReadsUsersAndGroupsBySamAccountName() {
        DirectoryService service = DirectoryServiceFactory.createDirectoryService(new ActiveDirectoryConfig(
                "localhost", server.getListenPort(), false, "cn=admin", "secret", BASE, "cn=Users," + BASE, null));

        assertEquals(List.of("asmith", "bjones"), service.getAllUsers().stream().map(User::id).toList());
        assertEquals("Finance", service.getAllUsers().get(0).department());
        // Board lists both members, so the service followed the ranged member values to the final
        // "*" chunk.
        assertEquals(List.of(new Group("board", null, "Board", List.of("asmith", "bjones")),
                new Group("finance", "finance@example.com", "Finance", List.of("asmith"))), service.getAllGroups());
    }

    @Test
    void aSearchThatFailsIsAFailure() {
        String missing = "ou=missing," + BASE;
        // The missing DN is passed as the OpenLDAP configuration's seventh argument and the Active
        // Directory configuration's eighth.
        for (DirectoryService service : List.of(
                DirectoryServiceFactory.createDirectoryService(new OpenLdapConfig("localhost", server.getListenPort(), false, "cn=admin", "secret", BASE, missing, "")),
                DirectoryServiceFactory.createDirectoryService(new ActiveDirectoryConfig("localhost", server.getListenPort(), false, "cn=admin", "secret", BASE, "", missing)))) {
            assertFalse(service.testConnection().isSuccess());
            assertTrue(service.testConnection().getMessage().contains("localhost:" + server.getListenPort()));
        }
    }

    @Test
    void wrongPasswordIsFailureNamingServer() {
        DirectoryService service = DirectoryServiceFactory.createDirectoryService(openLdap("wrong"));

        assertFalse(service.testConnection().isSuccess());
        assertTrue(service.testConnection().getMessage().contains("localhost:" + server.getListenPort()));
        // After a failed bind, reading users gives an empty list instead of an exception.
        assertEquals(List.of(), service.getAllUsers());
    }
}
