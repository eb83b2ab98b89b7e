package msh.app.lib;

/**
 * A macro the MTA sends with a milter callback, such as "i" (queue id).
 */
public record MtaMacro(String name, String value) {
}
