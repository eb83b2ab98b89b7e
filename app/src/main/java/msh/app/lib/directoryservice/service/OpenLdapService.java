/*
 * Loads users, groups and one domain from an LDAP directory through JNDI into in-memory lists when
 * initialize is called. initialize binds with simple authentication, and loadAll then searches
 * users first, building a map from lowercased entry DN to uid that loadGroups uses to turn member
 * DNs into user ids. The domain comes from the DC parts of the base DN. Both searches go through
 * searchWithPaging on the one shared context. The outcome is kept in connectionResult, which
 * testConnection returns; a failed bind or search stores a failure there instead of throwing.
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
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.directoryservice.DirectoryConnectionResult;
import msh.app.lib.directoryservice.config.OpenLdapConfig;
import msh.app.lib.directoryservice.entities.Alias;
import msh.app.lib.directoryservice.entities.Domain;
import msh.app.lib.directoryservice.entities.Group;
import msh.app.lib.directoryservice.entities.User;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class OpenLdapService implements DirectoryService {

    /**
     * Page size sent with each paged request; the server may return fewer entries per page.
     */
    static final int PAGE_SIZE = 1000;

    /**
     * Only these attributes come back from the user search, so an attribute read in loadUsers but
     * absent here would always be null.
     */
    static final String[] USER_ATTRIBUTES = {
            "uid", "mail", "givenName", "sn", "displayName", "description",
            "telephoneNumber", "mobile", "street", "l", "postalCode", "c",
            "title", "ou", "o", "employeeNumber", "jpegPhoto"
    };

    /**
     * member holds full entry DNs, not user ids; loadGroups resolves them through the DN map.
     */
    static final String[] GROUP_ATTRIBUTES = {
            "cn", "mail", "member"
    };

    private final OpenLdapConfig config;
    private final List<User> users = new ArrayList<>();
    private final List<Group> groups = new ArrayList<>();
    private final List<Domain> domains = new ArrayList<>();

    /**
     * Shared by every search; request controls set on it stay in place between calls, so
     * searchWithPaging sets its own before each page.
     */
    private LdapContext ldapContext;
    /**
     * Null until initialize has run.
     */
    private DirectoryConnectionResult connectionResult;

    public OpenLdapService(OpenLdapConfig config) {
        this.config = config;
    }

    @Override
    public void initialize() {
        try {
            this.ldapContext = createContext();
            // Set before loading: a search error in loadUsers or loadGroups replaces it with a
            // failure.
            this.connectionResult = DirectoryConnectionResult.success("Connected to OpenLDAP");
            loadAll();
        } catch (NamingException namingException) {
            // The cause usually carries the underlying detail, such as a refused connection; the
            // fixed text is used when there is none.
            String causeMessage = Optional.ofNullable(namingException.getCause())
                    .map(Throwable::getMessage)
                    .orElse("No additional details");

            log.error("Failed to connect to OpenLDAP at {}:{}: {}",
                    config.getHost(), config.getPort(), causeMessage, namingException);

            // Only createContext can reach this catch, because loadAll handles its own naming
            // errors; the lists therefore stay empty.
            this.connectionResult = DirectoryConnectionResult.failure(
                    String.format("Failed to connect to OpenLDAP at %s:%d - %s",
                            config.getHost(), config.getPort(), causeMessage));
        }
    }

    private LdapContext createContext() throws NamingException {
        String protocol = config.isUseSsl() ? "ldaps" : "ldap";
        String url = String.format("%s://%s:%d", protocol, config.getHost(), config.getPort());

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.SECURITY_PRINCIPAL, config.getBindDn());
        env.put(Context.SECURITY_CREDENTIALS, config.getPassword());
        // With referrals ignored, a search that meets one can end in a PartialResultException,
        // which searchWithPaging catches.
        env.put(Context.REFERRAL, "ignore");

        if (config.isUseSsl()) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
        }

        env.put("java.naming.ldap.version", "3");
        // Without pooling, closing the context releases its own connection.
        env.put("com.sun.jndi.ldap.connect.pool", "false");

        log.info("Connecting to OpenLDAP at {}", url);
        // Binds with the credentials in env; wrong credentials raise a NamingException that
        // initialize turns into a failure result.
        InitialLdapContext ctx = new InitialLdapContext(env, null);
        ctx.reconnect(null);
        return ctx;
    }

    private void loadAll() {
        // Users first, so group member DNs can be resolved to user IDs
        Map<String, String> dnToUserId = loadUsers();
        loadGroups(dnToUserId);
        loadDomains();
    }

    private Map<String, String> loadUsers() {
        // A blank user search base falls back to the base DN; the same holds for groups.
        String searchBase = StringUtils.defaultIfBlank(config.getUserSearchBase(), config.getBaseDn());
        String filter = "(&(objectClass=inetOrgPerson)(mail=*))";
        Map<String, String> dnToUserId = new HashMap<>();

        try {
            List<SearchResult> results = searchWithPaging(searchBase, filter, USER_ATTRIBUTES);

            for (SearchResult result : results) {
                Attributes attrs = result.getAttributes();
                // Entries without a uid are skipped and so can never appear as group members.
                String id = getStringAttribute(attrs, "uid");

                if (StringUtils.isBlank(id)) {
                    continue;
                }

                // Stored lowercased so member DNs match regardless of case, e.g.
                // "uid=Ann,ou=People,dc=ex,dc=org" and "uid=ann,ou=people,dc=ex,dc=org" give the
                // same key; differences in spacing still do not match.
                String dn = result.getNameInNamespace();

                if (StringUtils.isNotBlank(dn)) {
                    dnToUserId.put(dn.toLowerCase(), id);
                }

                // Single-valued fields keep only the first value of each attribute.
                users.add(User.builder()
                        .id(id)
                        .email(getStringAttribute(attrs, "mail"))
                        .firstName(getStringAttribute(attrs, "givenName"))
                        .lastName(getStringAttribute(attrs, "sn"))
                        .displayName(getStringAttribute(attrs, "displayName"))
                        .notes(getStringAttribute(attrs, "description"))
                        .phoneNumber(getStringAttribute(attrs, "telephoneNumber"))
                        .mobileNumber(getStringAttribute(attrs, "mobile"))
                        .streetAddress(getStringAttribute(attrs, "street"))
                        .city(getStringAttribute(attrs, "l"))
                        .postalCode(getStringAttribute(attrs, "postalCode"))
                        .country(getStringAttribute(attrs, "c"))
                        .jobTitle(getStringAttribute(attrs, "title"))
                        .department(getStringAttribute(attrs, "ou"))
                        .company(getStringAttribute(attrs, "o"))
                        .employeeId(getStringAttribute(attrs, "employeeNumber"))
                        .photo(getBytesAttributeAsBase64(attrs, "jpegPhoto"))
                        .build());
            }
        } catch (NamingException | IOException e) {
            // searchWithPaging gathers every page before the loop, so a search error adds no users
            // at all.
            log.error("Error loading users from OpenLDAP: {}", e.getMessage(), e);
            this.connectionResult = DirectoryConnectionResult.failure(String.format(
                    "Failed to load users from OpenLDAP at %s:%d - %s", config.getHost(), config.getPort(), e.getMessage()));
        }

        // After a failed user search the map is empty, and every group then loads with no members.
        return dnToUserId;
    }

    private void loadGroups(Map<String, String> dnToUserId) {
        String searchBase = StringUtils.defaultIfBlank(config.getGroupSearchBase(), config.getBaseDn());
        String filter = "(objectClass=groupOfNames)";

        try {
            List<SearchResult> results = searchWithPaging(searchBase, filter, GROUP_ATTRIBUTES);

            for (SearchResult result : results) {
                Attributes attrs = result.getAttributes();
                String id = getStringAttribute(attrs, "cn");

                if (StringUtils.isBlank(id)) {
                    continue;
                }

                // Members that are not loaded users are dropped
                List<String> memberIds = getMultiStringAttribute(attrs, "member").stream()
                        .map(dn -> dnToUserId.get(dn.toLowerCase()))
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                // cn serves as both group id and group name.
                groups.add(new Group(id, getStringAttribute(attrs, "mail"), id, memberIds));
            }
        } catch (NamingException | IOException e) {
            log.error("Error loading groups from OpenLDAP: {}", e.getMessage(), e);
            // Replaces any earlier user-load failure, so only the last failure message is kept.
            this.connectionResult = DirectoryConnectionResult.failure(String.format(
                    "Failed to load groups from OpenLDAP at %s:%d - %s", config.getHost(), config.getPort(), e.getMessage()));
        }
    }

    private void loadDomains() {
        // For "dc=example,dc=org" this gives "example.org"; a base DN with no DC parts gives an
        // empty string and no domain is added.
        String domain = deriveDomainFromBaseDn(config.getBaseDn());
        if (StringUtils.isNotBlank(domain)) {
            domains.add(new Domain(domain, domain));
        }
    }

    private String deriveDomainFromBaseDn(String baseDn) {
        // The DC= test ignores case but the kept value does not: " DC=Example, dc=org" yields
        // "Example.org".
        return Arrays.stream(baseDn.split(","))
                .filter(part -> part.trim().toUpperCase().startsWith("DC="))
                .map(part -> part.trim().substring(3))
                .collect(Collectors.joining("."));
    }

    private List<SearchResult> searchWithPaging(String searchBase, String filter, String[] attributes)
            throws NamingException, IOException {

        List<SearchResult> results = new ArrayList<>();
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        searchControls.setReturningAttributes(attributes);

        // Request pages until the server returns no further cookie
        byte[] cookie = null;
        do {
            // Non-critical, so a server without paging support may ignore the control and return
            // everything at once with no cookie, ending the loop after one pass.
            ldapContext.setRequestControls(new Control[]{
                    new PagedResultsControl(PAGE_SIZE, cookie, Control.NONCRITICAL)
            });

            NamingEnumeration<SearchResult> namingEnum = ldapContext.search(searchBase, filter, searchControls);
            try {
                while (namingEnum.hasMore()) {
                    results.add(namingEnum.next());
                }
            } catch (PartialResultException e) {
                log.debug("Ignoring referral during LDAP search: {}", e.getMessage());
            }

            // Reset so that a missing response control also ends the loop.
            cookie = null;
            Control[] responseControls = ldapContext.getResponseControls();
            if (Objects.nonNull(responseControls)) {
                for (Control control : responseControls) {
                    if (control instanceof PagedResultsResponseControl prc) {
                        // The cookie is null once the server has no more entries, which stops the
                        // loop; otherwise it is sent back to fetch the next page.
                        cookie = prc.getCookie();
                    }
                }
            }
        } while (Objects.nonNull(cookie));

        return results;
    }

    /**
     * Returns the first value as text, or null when the attribute is missing or unreadable.
     */
    private String getStringAttribute(Attributes attrs, String name) {
        try {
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
     * Collects every non-null value; an absent attribute gives an empty list rather than null.
     */
    private List<String> getMultiStringAttribute(Attributes attrs, String name) {
        List<String> values = new ArrayList<>();
        try {
            Attribute attr = attrs.get(name);
            if (Objects.isNull(attr)) return values;

            NamingEnumeration<?> attrEnum = attr.getAll();
            while (attrEnum.hasMore()) {
                Object value = attrEnum.next();
                if (Objects.nonNull(value)) {
                    values.add(value.toString());
                }
            }
        } catch (NamingException e) {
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

            // Binary attributes arrive as byte arrays; any other value is converted with the
            // platform default charset before encoding.
            byte[] bytes = value instanceof byte[] b ? b : value.toString().getBytes();
            return Base64.getEncoder().encodeToString(bytes);
        } catch (NamingException e) {
            log.trace("Could not get binary attribute '{}': {}", name, e.getMessage());
            return null;
        }
    }

    @Override
    public List<User> getAllUsers() {
        // Returns the live list, so later changes to it, such as close clearing it, are seen by
        // the caller.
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
        // No alias lookup is done; the result is always empty.
        return List.of();
    }

    @Override
    public DirectoryConnectionResult testConnection() {
        // Reports the stored outcome of initialize without contacting the server again.
        return connectionResult;
    }

    @Override
    public void close() {
        // Clearing empties the same lists the getters handed out.
        users.clear();
        groups.clear();
        domains.clear();

        // Null when the bind failed, since createContext threw before assignment.
        if (Objects.nonNull(ldapContext)) {
            try {
                ldapContext.close();
            } catch (NamingException e) {
                log.warn("Error closing LDAP context: {}", e.getMessage());
            }
        }
    }
}
