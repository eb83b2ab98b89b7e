/*
 * Copies a directory's users, groups and domains into the local attribute repositories so that the
 * stored entries match the directory. syncAndPersist gets a service from the factory and throws if
 * its connection result is a failure. Otherwise, for each kind of entry, it records the stored
 * IDs, saves every entry the directory returns and deletes the stored IDs the directory no longer
 * returns. The service is closed only after the last delete, because a directory service may clear
 * the lists it returned when closed. The mapping methods copy each field one to one into the
 * stored records.
 */
package msh.app.lib.directoryservice.service;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import msh.app.lib.directoryservice.DirectoryConnectionResult;
import msh.app.lib.directoryservice.config.DirectoryConfig;
import msh.app.lib.directoryservice.entities.Domain;
import msh.app.lib.directoryservice.entities.Group;
import msh.app.lib.directoryservice.entities.User;
import msh.app.lib.directoryservice.factory.DirectoryServiceFactory;
import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.repository.DomainAttributesRepository;
import msh.app.lib.userattributes.repository.GroupAttributesRepository;
import msh.app.lib.userattributes.repository.UserAttributesRepository;

@RequiredArgsConstructor
public class DirectoryServiceCacheSyncService {

    private final UserAttributesRepository userAttributesRepository;
    private final GroupAttributesRepository groupAttributesRepository;
    private final DomainAttributesRepository domainAttributesRepository;

    /**
     * Fetches users, groups and domains from the external directory, saves them
     * and deletes stored entries that are no longer present in the directory.
     * A directory that could not be read throws IllegalStateException with its message.
     */
    public void syncAndPersist(DirectoryConfig directoryConfig){
        final DirectoryService directoryService = DirectoryServiceFactory.createDirectoryService(directoryConfig);
        // A directory that could not be read leaves the cache as it is.
        final DirectoryConnectionResult connectionResult = directoryService.testConnection();
        // The service is closed before throwing, so its connection is released on the failure path
        // as well.
        if (!connectionResult.isSuccess()) {
            directoryService.close();
            throw new IllegalStateException(connectionResult.getMessage());
        }
        // --- Users: capture stale IDs before overwrite ---
        Set<String> existingUserIds = idsOf(userAttributesRepository.findAll().stream()
                .map(UserAttributes::id));

        // Entries are saved before any delete, so an ID present on both sides is saved and never
        // deleted.
        List<User> newUsers = directoryService.getAllUsers();
        Set<String> newUserIds = idsOf(newUsers.stream()
                .map(User::id));

        newUsers.stream()
                .map(this::mapToUserAttributes)
                .forEach(userAttributesRepository::save);

        // Stored IDs {a, b} and directory IDs {b, c}: b and c are saved and a is deleted. An empty
        // directory list deletes every stored entry of that kind.
        existingUserIds.stream()
                .filter(id -> !newUserIds.contains(id))
                .forEach(userAttributesRepository::delete);

        // --- Groups: capture stale IDs before overwrite ---
        Set<String> existingGroupIds = idsOf(groupAttributesRepository.findAll().stream()
                .map(GroupAttributes::id));

        List<Group> newGroups = directoryService.getAllGroups();
        Set<String> newGroupIds = idsOf(newGroups.stream()
                .map(Group::id));

        newGroups.stream()
                .map(this::mapToGroupAttributes)
                .forEach(groupAttributesRepository::save);

        existingGroupIds.stream()
                .filter(id -> !newGroupIds.contains(id))
                .forEach(groupAttributesRepository::delete);

        // --- Domains: capture stale IDs before overwrite ---
        Set<String> existingDomainIds = idsOf(domainAttributesRepository.findAll().stream()
                .map(DomainAttributes::id));

        List<Domain> newDomains = directoryService.getAllDomains();
        Set<String> newDomainIds = idsOf(newDomains.stream()
                .map(Domain::id));

        newDomains.stream()
                .map(this::mapToDomainAttributes)
                .forEach(domainAttributesRepository::save);

        existingDomainIds.stream()
                .filter(id -> !newDomainIds.contains(id))
                .forEach(domainAttributesRepository::delete);
        // ActiveDirectoryService.close clears the very lists its getters returned, so closing has
        // to wait until every save and delete is done.
        directoryService.close();
    }

    /**
     * A set drops duplicate IDs and gives the stale-ID filters a hash lookup instead of a list
     * scan.
     */
    private Set<String> idsOf(Stream<String> stream) {
        return stream.collect(Collectors.toSet());
    }

    private DomainAttributes mapToDomainAttributes(Domain domain) {
        return new DomainAttributes(domain.id(), domain.name());
    }

    /**
     * memberIds are copied unchanged; for Active Directory they are user IDs already resolved from
     * member DNs, so they match the user entries saved above.
     */
    private GroupAttributes mapToGroupAttributes(Group group) {
        return new GroupAttributes(
                group.id(),
                group.email(),
                group.name(),
                group.memberIds()
        );
    }

    /**
     * Every user field is copied unchanged, including the photo, which is already a Base64 string.
     */
    private UserAttributes mapToUserAttributes(User user) {
        return UserAttributes.builder()
                .id(user.id())
                .email(user.email())
                .firstName(user.firstName())
                .lastName(user.lastName())
                .displayName(user.displayName())
                .notes(user.notes())
                .phoneNumber(user.phoneNumber())
                .mobileNumber(user.mobileNumber())
                .streetAddress(user.streetAddress())
                .city(user.city())
                .postalCode(user.postalCode())
                .country(user.country())
                .jobTitle(user.jobTitle())
                .department(user.department())
                .company(user.company())
                .employeeId(user.employeeId())
                .photo(user.photo())
                .build();
    }
}
