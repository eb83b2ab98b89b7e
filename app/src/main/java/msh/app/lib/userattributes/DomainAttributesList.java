/*
 * A plain list of domain records that adds no behaviour.
 */
package msh.app.lib.userattributes;

import java.util.ArrayList;

public class DomainAttributesList extends ArrayList<DomainAttributes> {
}
