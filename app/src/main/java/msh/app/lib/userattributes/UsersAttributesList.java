/*
 * A plain list of user attribute records that adds no behaviour.
 */
package msh.app.lib.userattributes;

import java.util.ArrayList;

public class UsersAttributesList extends ArrayList<UserAttributes> {
}
