/*
 * Declares storage operations for group attribute records: wipe all, save one, delete by id, and
 * load every record as a list.
 */
package msh.app.lib.userattributes.repository;

import msh.app.lib.userattributes.GroupAttributes;
import msh.app.lib.userattributes.GroupAttributesList;

public interface GroupAttributesRepository
{
    void clear();

    void save(GroupAttributes groupAttributes);

    void delete(String id);

    GroupAttributesList findAll();
}
