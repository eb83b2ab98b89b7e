/*
 * Immutable directory domain holding an id and a name.
 */
package msh.app.lib.directoryservice.entities;

public record Domain(String id, String name) {
}
