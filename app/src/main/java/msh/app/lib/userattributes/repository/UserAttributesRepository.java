/*
 * Declares storage operations for user attribute records: wipe all, save one, delete by id, and
 * load every record as a list.
 */
package msh.app.lib.userattributes.repository;

import msh.app.lib.userattributes.UserAttributes;
import msh.app.lib.userattributes.UsersAttributesList;

public interface UserAttributesRepository
{
    void clear();

    void save(UserAttributes userAttributes);

    void delete(String id);

    UsersAttributesList findAll();
}
