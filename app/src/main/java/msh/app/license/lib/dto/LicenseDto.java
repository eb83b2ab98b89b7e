package msh.app.license.lib.dto;

import java.time.LocalDate;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseType;
import msh.lib.base.VersionInfo;

/**
 * The license key file as JSON. The checksum covers every other field.
 */
public record LicenseDto(
    LicenseType licenseType,
    LocalDate date,
    String appId,
    String licenseId,
    String licensee,
    LicenseTarget target,
    VersionInfo version,
    String checksum) {
}
