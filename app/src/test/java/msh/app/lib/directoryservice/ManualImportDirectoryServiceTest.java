/*
 * Tests the manual-import directory service, which reads users and groups from CSV bytes. The
 * tests show that rows without an id or mail are skipped and that the first of two ids differing
 * only in case wins. The groups file's delimiter comes from its header, and a missing users file
 * makes the connection test fail. They also check that a configuration meaning "no directory" has
 * no service at all.
 */
package msh.app.lib.directoryservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import msh.app.lib.directoryservice.config.ManualImportDirectoryConfig;
import msh.app.lib.directoryservice.config.NoDirectoryConfig;
import msh.app.lib.directoryservice.entities.Domain;
import msh.app.lib.directoryservice.entities.Group;
import msh.app.lib.directoryservice.entities.User;
import msh.app.lib.directoryservice.factory.DirectoryServiceFactory;
import msh.app.lib.directoryservice.service.DirectoryService;

import org.junit.jupiter.api.Test;

class ManualImportDirectoryServiceTest {

    /**
     * Null strings become null byte arrays, which is how a test imports without a users or groups
     * file.
     */
    private static DirectoryService load(String users, String groups) {
        return DirectoryServiceFactory.createDirectoryService(new ManualImportDirectoryConfig(
                users == null ? null : users.getBytes(), groups == null ? null : groups.getBytes()));
    }

    @Test
    void skipsRowsWithoutIdOrMailAndKeepsFirstOfDuplicateIds() {
        DirectoryService service = load(CsvImport.users(';',
                "jdoe,john.doe@example.com,John", ",nobody@example.com,No", "mmail,,Missing",
                "JDOE,other@example.org,Other", "asmith,anna.smith@example.com,Anna"), null);

        assertEquals(List.of("John", "Anna"), service.getAllUsers().stream().map(User::firstName).toList());
        assertEquals(List.of("example.com", "example.org"), service.getAllDomains().stream().map(Domain::name).toList());
    }

    @Test
    void groupFileDelimiterIsTakenFromTheHeaderNotTheMemberLists() {
        DirectoryService service = load(CsvImport.users(',', "jdoe,john.doe@example.com,John"),
                "id;name;mail;member_ids\nsales;Sales;s@example.com;jdoe,asmith,bwhite\n;NoId;x@example.com;jdoe\n"
                        + "SALES;Dup;d@example.com;x\n");

        List<Group> groups = service.getAllGroups();
        assertEquals(1, groups.size());
        assertEquals(new Group("sales", "s@example.com", "Sales", List.of("jdoe", "asmith", "bwhite")), groups.get(0));

        // The reverse case: a ',' header with members split by ';'.
        assertEquals(List.of(new Group("team", "t@example.com", "Team", List.of("a", "b", "c", "d"))),
                load(CsvImport.users(',', "jdoe,john.doe@example.com,John"),
                        "id,name,mail,member_ids\nteam,Team,t@example.com,a;b;c;d\n").getAllGroups());
    }

    @Test
    void noUsersIsFailureAndNoDirectoryHasNoService() {
        // With no users bytes, the service reports a failed connection test instead of throwing.
        assertFalse(load(null, null).testConnection().isSuccess());
        assertThrows(IllegalArgumentException.class,
                () -> DirectoryServiceFactory.createDirectoryService(new NoDirectoryConfig()));
    }
}
