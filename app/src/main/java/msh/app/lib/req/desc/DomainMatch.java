/*
 * A recipient condition's domain, held by name.
 */
package msh.app.lib.req.desc;

import java.io.Serializable;

public record DomainMatch(String name) implements Serializable {
}
