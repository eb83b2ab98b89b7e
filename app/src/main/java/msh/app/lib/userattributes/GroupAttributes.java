/*
 * A serializable group record: id, email, name and the member ids.
 */
package msh.app.lib.userattributes;

import java.io.Serializable;
import java.util.List;

public record GroupAttributes(String id, String email, String name, List<String> memberIds) implements Serializable {
}
