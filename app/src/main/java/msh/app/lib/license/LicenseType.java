package msh.app.lib.license;

/**
 * DEMO shuffles message subjects; the other types are paid.
 */
public enum LicenseType {
    DEMO,
    STANDARD,
    ENTERPRISE
}
