package msh.app.lib.directoryservice.entities;

import java.util.List;

/**
 * A group with the ids of its member users.
 */
public record Group(String id, String email, String name, List<String> memberIds) {
}
