/*
 * Checks that the directory cache sync service writes users, groups and domains into SQLite tables
 * through three repositories. The query service reads those same repository instances. A second
 * import replaces the first one's data. A sync that cannot read its source throws and leaves the
 * cache unchanged. The database is a fresh file in the temp dir, and Flyway migrates it before any
 * repository is built.
 */
package msh.app.lib.directoryservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;

import javax.sql.DataSource;

import msh.app.lib.directoryservice.config.ManualImportDirectoryConfig;
import msh.app.lib.directoryservice.config.OpenLdapConfig;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryService;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheQueryServiceImpl;
import msh.app.lib.directoryservice.service.DirectoryServiceCacheSyncService;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.repository.SqliteDomainAttributesRepository;
import msh.app.lib.userattributes.repository.SqliteGroupAttributesRepository;
import msh.app.lib.userattributes.repository.SqliteUserAttributesRepository;
import msh.lib.base.ContextAdapter;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.sqlite.SQLiteDataSource;

class DirectoryServiceCacheSyncTest {

    @TempDir
    Path dir;

    @Test
    void syncFillsCacheSecondSyncDeletesMissingUserAndFailedReadKeepsIt() throws Exception {
        SQLiteDataSource ds = new SQLiteDataSource();
        ds.setUrl("jdbc:sqlite:" + dir.resolve("directory-service-cache.db"));
        // Flyway builds the schema from the migrations on the classpath; the repositories assume
        // those tables exist.
        Flyway.configure().dataSource(ds).load().migrate();
        ContextAdapter context = new ContextAdapter();
        // The repositories take their DataSource and ObjectMapper from this context.
        context.put(DataSource.class, ds);
        context.put(ObjectMapper.class, new ObjectMapper());
        var users = new SqliteUserAttributesRepository(context);
        var groups = new SqliteGroupAttributesRepository(context);
        var domains = new SqliteDomainAttributesRepository(context);
        var sync = new DirectoryServiceCacheSyncService(users, groups, domains);
        DirectoryServiceCacheQueryService query = new DirectoryServiceCacheQueryServiceImpl(users, groups, domains);

        // Members in this groups file are split by ';' while the columns are split by ','.
        String groupsCsv = "id,name,mail,member_ids\nsales,Sales,sales@example.com,jdoe;asmith\n";
        sync.syncAndPersist(new ManualImportDirectoryConfig(CsvImport.users(',',
                "jdoe,john.doe@example.com,John", "asmith,anna.smith@example.com,Anna").getBytes(), groupsCsv.getBytes()));

        // Users come back in CSV row order.
        assertEquals(List.of("jdoe", "asmith"), query.getUsersAttributesList().stream().map(UserAttributes::id).toList());
        assertEquals("John", query.getUsersAttributesList().get(0).firstName());
        // The photo column is left empty by CsvImport's padding, so the photo reads as null.
        assertNull(query.getUsersAttributesList().get(0).photo());
        assertEquals(List.of("jdoe", "asmith"), query.getGroupAttributesList().get(0).memberIds());
        // The domain is derived from the users' mail addresses.
        assertEquals("example.com", query.getDomainAttributesList().get(0).name());

        // The second import uses ';', has only jdoe with a new first name, and has no groups file.
        // This drops asmith, updates John to Johnny and empties the groups.
        sync.syncAndPersist(new ManualImportDirectoryConfig(
                CsvImport.users(';', "jdoe,john.doe@example.com,Johnny").getBytes(), null));

        assertEquals(List.of("Johnny"), query.getUsersAttributesList().stream().map(UserAttributes::firstName).toList());
        assertEquals(List.of(), query.getGroupAttributesList());

        // Opening and then closing a socket on port 0 gives a port with nothing listening on it.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertThrows(IllegalStateException.class, () -> sync.syncAndPersist(
                new OpenLdapConfig("localhost", closedPort, false, "cn=admin", "secret", "dc=example,dc=com", "", "")));
        // The failed LDAP read leaves the cache from the second sync untouched.
        assertEquals(List.of("jdoe"), query.getUsersAttributesList().stream().map(UserAttributes::id).toList());
    }
}
