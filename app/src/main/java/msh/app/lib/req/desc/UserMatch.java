package msh.app.lib.req.desc;

import java.io.Serializable;

/**
 * A directory user, by the id the directory cache holds.
 */
public record UserMatch(String id) implements Serializable {
}
