/*
 * A plain list of group records that adds no behaviour.
 */
package msh.app.lib.userattributes;

import java.util.ArrayList;

public class GroupAttributesList extends ArrayList<GroupAttributes> {
}
