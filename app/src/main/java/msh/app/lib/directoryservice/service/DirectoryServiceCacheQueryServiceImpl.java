/*
 * Answers each cache query by delegating to findAll on the matching repository, with no caching of
 * its own, so every result reflects what the repositories hold at that call. Lombok builds the
 * constructor from the three final fields in their declared order: users, groups, then domains.
 * Swapping field order changes the constructor's parameter order.
 */
package msh.app.lib.directoryservice.service;

import lombok.RequiredArgsConstructor;

import msh.app.lib.userattributes.DomainAttributesList;
import msh.app.lib.userattributes.GroupAttributesList;
import msh.app.lib.userattributes.UsersAttributesList;
import msh.app.lib.userattributes.repository.DomainAttributesRepository;
import msh.app.lib.userattributes.repository.GroupAttributesRepository;
import msh.app.lib.userattributes.repository.UserAttributesRepository;

/**
 * Each call reads the repositories, so a sync made meanwhile is seen at once.
 */
@RequiredArgsConstructor
public class DirectoryServiceCacheQueryServiceImpl implements DirectoryServiceCacheQueryService {

    private final UserAttributesRepository userAttributesRepository;
    private final GroupAttributesRepository groupAttributesRepository;
    private final DomainAttributesRepository domainAttributesRepository;

    @Override
    public UsersAttributesList getUsersAttributesList() {
        return userAttributesRepository.findAll();
    }

    @Override
    public GroupAttributesList getGroupAttributesList() {
        return groupAttributesRepository.findAll();
    }

    @Override
    public DomainAttributesList getDomainAttributesList() {
        return domainAttributesRepository.findAll();
    }
}
