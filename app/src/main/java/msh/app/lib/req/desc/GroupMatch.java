/*
 * A directory group by id, with its name kept beside it.
 */
package msh.app.lib.req.desc;

import java.io.Serializable;

public record GroupMatch(String id, String name) implements Serializable {
}
