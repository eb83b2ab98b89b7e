package msh.app.lib.license;

import java.io.Serializable;

/**
 * What a license covers: its kind and how many (0 for no limit).
 */
public record LicenseTarget(LicenseTargetType type, int count) implements Serializable {
}
