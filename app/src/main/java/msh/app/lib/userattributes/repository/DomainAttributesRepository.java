/*
 * Declares storage operations for domain attribute records: wipe all, save one, delete by id, and
 * load every record as a list.
 */
package msh.app.lib.userattributes.repository;

import msh.app.lib.userattributes.DomainAttributes;
import msh.app.lib.userattributes.DomainAttributesList;

public interface DomainAttributesRepository
{
    void clear();

    void save(DomainAttributes domainAttributes);

    void delete(String id);

    DomainAttributesList findAll();
}
