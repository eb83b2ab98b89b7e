/*
 * Reads users, groups and one domain from an Active Directory server over LDAP and keeps them in
 * memory for the directory-service interface. initialize binds with the configured account and
 * stores a success result, then loads users, groups and domains in that order. Any loader that
 * fails replaces that result with a failure, which testConnection reports. Users come first
 * because their DN-to-ID map is what turns group member DNs into user IDs. All searches are paged
 * through one shared LDAP context whose request controls each search sets again, and close empties
 * the lists that the getters handed out.
 */
package msh.app.lib.directoryservice.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.directoryservice.DirectoryConnectionResult;
import msh.app.lib.directoryservice.config.ActiveDirectoryConfig;
import msh.app.lib.directoryservice.entities.Alias;
import msh.app.lib.directoryservice.entities.Domain;
import msh.app.lib.directoryservice.entities.Group;
import msh.app.lib.directoryservice.entities.User;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ActiveDirectoryService implements DirectoryService {

    /** Attributes read for each user; sAMAccountName is used as the user identifier. */
    static final String[] USER_ATTRIBUTES = {
            "sAMAccountName", "mail",
            "givenName", "sn", "displayName", "info",
            "telephoneNumber", "mobile", "streetAddress", "l", "postalCode", "co",
            "title", "department", "company", "employeeID", "thumbnailPhoto"
    };

    /**
     * Only these four attributes come back per group. member may arrive under a ranged name
     * instead, which getMemberDns handles.
     */
    static final String[] GROUP_ATTRIBUTES = {"sAMAccountName", "mail", "cn", "member"};

    /**
     * Entries requested per page. The server may return fewer, and the loop keeps following its
     * cookie until none is returned.
     */
    static final int PAGE_SIZE = 1000;

    private final ActiveDirectoryConfig config;
    /**
     * Filled by initialize and returned as-is by the getters; close clears these same list
     * objects.
     */
    private final List<User> users = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Domain> domains = new ArrayList<>();

    private LdapContext ldapContext;
    /**
     * Null until initialize runs.
     */
    private DirectoryConnectionResult connectionResult;

    public ActiveDirectoryService(ActiveDirectoryConfig config) {
        this.config = config;
    }

    @Override
    public void initialize() {
        // The success is set before loading: a search error in a loader replaces it with a
        // failure.
        try {
            // createContext throws on a failed bind or an unreachable host, so loadAll is skipped
            // and all lists stay empty.
            this.ldapContext = createContext();
            connectionResult = DirectoryConnectionResult.success("Connected to Active Directory");
            loadAll();
        } catch (NamingException namingException) {
            // The cause usually carries the low-level reason; when there is none, a fixed text
            // fills the message.
            String causeMessage = Optional.ofNullable(namingException.getCause())
                    .map(Throwable::getMessage).orElse("No additional details");
            log.error("Failed to connect to Active Directory at {}:{}: {}", config.getHost(), config.getPort(), causeMessage, namingException);
            connectionResult = DirectoryConnectionResult.failure(
                    String.format("Failed to connect to Active Directory at %s:%d - %s", config.getHost(), config.getPort(), causeMessage));
        }
    }

    // =========================================================================
    // Connection
    // =========================================================================

    private LdapContext createContext() throws NamingException {
        // With SSL the URL scheme becomes ldaps and the security protocol is set to ssl; the
        // configured port is used unchanged either way.
        String protocol = config.isUseSsl() ? "ldaps" : "ldap";
        String url = String.format("%s://%s:%d", protocol, config.getHost(), config.getPort());

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, config.getUsername());
        env.put(Context.SECURITY_CREDENTIALS, config.getPassword());
        // With referrals ignored, a search that meets one ends with PartialResultException, which
        // searchWithPaging catches.
        env.put(Context.REFERRAL, "ignore");

        if (config.isUseSsl()) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        env.put("java.naming.ldap.version", "3");
        // Disable connection pooling
        env.put("com.sun.jndi.ldap.connect.pool", "false");

        log.info("Connecting to Active Directory at {}", url);
        InitialLdapContext ctx = new InitialLdapContext(env, null);
        // Ensure the base context connection is established immediately
        ctx.reconnect(null);
        return ctx;
    }

    // =========================================================================
    // Load
    // =========================================================================

    private void loadAll() {
        // Groups need the map built by loadUsers. If loading users fails, the map is partial or
        // empty, and groups keep only the members that were mapped.
        Map<String, String> dnToUserId = loadUsers();
        loadGroups(dnToUserId);
        loadDomains();
    }

    private Map<String, String> loadUsers() {
        String searchBase = StringUtils.defaultIfBlank(config.getUserSearchBase(), config.getBaseDn());
        // Only person objects of class user that have a mail value are read, so accounts without
        // mail become neither users nor group members here.
        String filter = "(&(objectCategory=person)(objectClass=user)(mail=*))";
        Map<String, String> dnToUserId = new HashMap<>();

        try {
            List<SearchResult> results = searchWithPaging(searchBase, filter, USER_ATTRIBUTES);
            for (SearchResult result : results) {
                Attributes attrs = result.getAttributes();
                String id = getStringAttribute(attrs, "sAMAccountName");
                // An entry without sAMAccountName is skipped, because that value is the user's ID.
                if (StringUtils.isBlank(id)) continue;

                String dn = result.getNameInNamespace();
                if (StringUtils.isNotBlank(dn)) {
                    // DNs are keyed in lower case so that a member DN differing only in case still
                    // matches in loadGroups.
                    dnToUserId.put(dn.toLowerCase(), id);
                }

                users.add(User.builder()
                        .id(id)
                        .email(getStringAttribute(attrs, "mail"))
                        .firstName(getStringAttribute(attrs, "givenName"))
                        .lastName(getStringAttribute(attrs, "sn"))
                        .displayName(getStringAttribute(attrs, "displayName"))
                        .notes(getStringAttribute(attrs, "info"))
                        .phoneNumber(getStringAttribute(attrs, "telephoneNumber"))
                        .mobileNumber(getStringAttribute(attrs, "mobile"))
                        .streetAddress(getStringAttribute(attrs, "streetAddress"))
                        .city(getStringAttribute(attrs, "l"))
                        .postalCode(getStringAttribute(attrs, "postalCode"))
                        .country(getStringAttribute(attrs, "co"))
                        .jobTitle(getStringAttribute(attrs, "title"))
                        .department(getStringAttribute(attrs, "department"))
                        .company(getStringAttribute(attrs, "company"))
                        .employeeId(getStringAttribute(attrs, "employeeID"))
                        .photo(getBytesAttributeAsBase64(attrs, "thumbnailPhoto"))
                        .build());
            }
        } catch (NamingException | IOException e) {
            log.error("Error loading users from Active Directory: {}", e.getMessage(), e);
            // Users added before the error stay in the list; only the result turns into a failure.
            connectionResult = DirectoryConnectionResult.failure(String.format(
                    "Failed to load users from Active Directory at %s:%d - %s", config.getHost(), config.getPort(), e.getMessage()));
        }

        return dnToUserId;
    }

    private void loadGroups(Map<String, String> dnToUserId) {
        String searchBase = StringUtils.defaultIfBlank(config.getGroupSearchBase(), config.getBaseDn());
        String filter = "(objectClass=group)";

        try {
            List<SearchResult> results = searchWithPaging(searchBase, filter, GROUP_ATTRIBUTES);
            for (SearchResult result : results) {
                Attributes attrs = result.getAttributes();
                String id = getStringAttribute(attrs, "sAMAccountName");
                if (StringUtils.isBlank(id)) continue;

                // Member DNs missing from the user map, such as nested groups or users filtered
                // out above, are dropped. For example, three member DNs of which one is a group
                // give two member IDs.
                List<String> memberIds = getMemberDns(result.getNameInNamespace(), attrs).stream()
                        .map(dn -> dnToUserId.get(dn.toLowerCase()))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                groups.add(new Group(
                        id,
                        getStringAttribute(attrs, "mail"),
                        getStringAttribute(attrs, "cn"),
                        memberIds));
            }
        } catch (NamingException | IOException e) {
            log.error("Error loading groups from Active Directory: {}", e.getMessage(), e);
            connectionResult = DirectoryConnectionResult.failure(String.format(
                    "Failed to load groups from Active Directory at %s:%d - %s", config.getHost(), config.getPort(), e.getMessage()));
        }
    }

    private void loadDomains() {
        // "OU=Staff,DC=example,DC=com" gives "example.com", used as both ID and name. A base DN
        // with no DC parts adds no domain.
        String domain = deriveDomainFromBaseDn(config.getBaseDn());
        if (StringUtils.isNotBlank(domain)) {
            domains.add(new Domain(domain, domain));
        }
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private String deriveDomainFromBaseDn(String baseDn) {
        // Parts are matched case-insensitively after trimming, and substring(3) drops the "DC="
        // prefix.
        return Arrays.stream(baseDn.split(","))
                .filter(part -> part.trim().toUpperCase().startsWith("DC="))
                .map(part -> part.trim().substring(3))
                .collect(Collectors.joining("."));
    }

    private String extractCn(String dn) {
        return Arrays.stream(dn.split(","))
                .filter(part -> part.trim().toUpperCase().startsWith("CN="))
                .findFirst()
                .map(part -> part.trim().substring(3))
                .orElse(dn);
    }

    /**
     * Every page is gathered into one list before returning, so callers can change the context's
     * request controls while they handle the results, as getMemberDns does.
     */
    private List<SearchResult> searchWithPaging(String searchBase, String filter, String[] attributes)
            throws NamingException, IOException {

        List<SearchResult> results = new ArrayList<>();
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(attributes);

        // A null cookie starts a new search; a non-null one asks for the page after the one it
        // came with.
        byte[] cookie = null;
        do {
            // Non-critical paging control: servers that do not support it still answer the search.
            ldapContext.setRequestControls(new Control[]{
                    new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL)
            });

            NamingEnumeration<SearchResult> namingEnum = ldapContext.search(searchBase, filter, searchControls);
            try {
                while (namingEnum.hasMore()) {
                    results.add(namingEnum.next());
                }
            } catch (PartialResultException e) {
                // Referrals are ignored; keep the results collected so far.
                log.debug("Ignoring referral during LDAP search: {}", e.getMessage());
            }

            // The cookie is reset before the response is read, so a reply without a paging
            // control, from a server that ignored it, ends the loop after one pass.
            cookie = null;
            Control[] responseControls = ldapContext.getResponseControls();
            if (Objects.nonNull(responseControls)) {
                for (Control control : responseControls) {
                    if (control instanceof PagedResultsResponseControl prc) {
                        cookie = prc.getCookie();
                    }
                }
            }
        } while (Objects.nonNull(cookie));

        return results;
    }

    private String getStringAttribute(Attributes attrs, String name) {
        try {
            // Only the first value of a multi-valued attribute is returned.
            Attribute attr = attrs.get(name);
            if (Objects.isNull(attr)) return null;
            Object value = attr.get();
            return Objects.isNull(value) ? null : value.toString();
        } catch (NamingException e) {
            log.trace("Could not get attribute '{}': {}", name, e.getMessage());
            return null;
        }
    }

    /**
     * The group's member DNs. Past the server's limit of values per attribute (1500 by default)
     * they come as ranged attributes, "member;range=0-1499", read range by range until the one
     * that ends with "*".
     */
    private List<String> getMemberDns(String groupDn, Attributes attrs) throws NamingException {
        // When the member list is ranged, plain "member" is absent and this list starts empty; the
        // ranged values are appended below.
        List<String> members = getMultiStringAttribute(attrs, "member");
        Attributes current = attrs;
        while (true) {
            String rangeId = null;
            NamingEnumeration<String> ids = current.getIDs();
            while (ids.hasMore()) {
                String id = ids.next();
                // The last matching ID wins; each reply here carries a single ranged member ID.
                if (id.toLowerCase().startsWith("member;range=")) rangeId = id;
            }
            if (Objects.isNull(rangeId)) return members;
            members.addAll(getMultiStringAttribute(current, rangeId));
            // "member;range=0-1499" gives rangeEnd "1499", so the next request asks for
            // "member;range=1500-*". A reply named "member;range=1500-*" ends the loop.
            String rangeEnd = rangeId.substring(rangeId.lastIndexOf('-') + 1);
            if (rangeEnd.equals("*")) return members;
            // The next range is read from the group itself, without the paging control.
            ldapContext.setRequestControls(null);
            // The cleared controls stay cleared until the next searchWithPaging call sets them
            // again on every page.
            current = ldapContext.getAttributes(new LdapName(groupDn),
                    new String[]{"member;range=" + (Integer.parseInt(rangeEnd) + 1) + "-*"});
        }
    }

    private String getFirstAttribute(Attributes attrs, String name) {
        return getMultiStringAttribute(attrs, name).stream().findFirst().orElse(null);
    }

    private List<String> getMultiStringAttribute(Attributes attrs, String name) {
        List<String> values = new ArrayList<>();
        try {
            Attribute attr = attrs.get(name);
            // A missing attribute gives an empty, modifiable list rather than null, and null
            // values are skipped.
            if (Objects.isNull(attr)) return values;
            NamingEnumeration<?> attrEnum = attr.getAll();
            while (attrEnum.hasMore()) {
                Object value = attrEnum.next();
                if (Objects.nonNull(value)) {
                    values.add(value.toString());
                }
            }
        } catch (NamingException e) {
            // On a read error, the values gathered so far are still returned.
            log.trace("Could not get multi-value attribute '{}': {}", name, e.getMessage());
        }
        return values;
    }

    private String getBytesAttributeAsBase64(Attributes attrs, String name) {
        try {
            Attribute attr = attrs.get(name);
            if (Objects.isNull(attr)) return null;
            Object value = attr.get();
            if (Objects.isNull(value)) return null;
            // Binary attributes arrive as byte[]. Any other value is converted with the platform
            // default charset before Base64 encoding.
            byte[] bytes = value instanceof byte[] b ? b : value.toString().getBytes();
            return Base64.getEncoder().encodeToString(bytes);
        } catch (NamingException e) {
            log.trace("Could not get binary attribute '{}': {}", name, e.getMessage());
            return null;
        }
    }

    // =========================================================================
    // DirectoryService interface
    // =========================================================================

    @Override
    public List<User> getAllUsers() {
        // The live list is returned, not a copy, so close empties what callers hold.
        return users;
    }

    @Override
    public List<Group> getAllGroups() {
        return groups;
    }

    @Override
    public List<Domain> getAllDomains() {
        return domains;
    }

    @Override
    public List<Alias> getAliasesForEmail(String email) {
        // Aliases are not read from this directory; every email gets an empty, immutable list.
        return List.of();
    }

    @Override
    public DirectoryConnectionResult testConnection() {
        // Returns the stored result. It is a failure if the bind or any loader failed.
        return connectionResult;
    }

    @Override
    public void close() {
        // The lists are cleared even when no context was opened, and a failed close is only
        // logged.
        users.clear();
        groups.clear();
        domains.clear();
        if (Objects.nonNull(ldapContext)) {
            try {
                ldapContext.close();
            } catch (NamingException e) {
                log.warn("Error closing LDAP context: {}", e.getMessage());
            }
        }
    }
}
