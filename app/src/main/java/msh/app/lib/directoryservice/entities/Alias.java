package msh.app.lib.directoryservice.entities;

/**
 * Another address that delivers to the same mailbox.
 */
public record Alias(String email) {
}
