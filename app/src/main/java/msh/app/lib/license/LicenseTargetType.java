package msh.app.lib.license;

/**
 * What a license is counted by.
 */
public enum LicenseTargetType {
    SERVER,
    USERS
}
