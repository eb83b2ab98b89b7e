/*
 * A serializable record that pairs a domain's id with its name.
 */
package msh.app.lib.userattributes;

import java.io.Serializable;

public record DomainAttributes(String id, String name) implements Serializable {
}
