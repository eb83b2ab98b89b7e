/*
 * Checks a read license key against the running application and the stored license id, and returns
 * a License carrying the key's type and a validity result.
 */
package msh.app.license.lib;

import java.time.LocalDate;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.license.lib.dto.LicenseDto;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Turns a read key into a License, valid or invalid with the first rule it breaks.
 */
@Slf4j
@RequiredArgsConstructor
public class LicenseValidator {
  private final IContext context;
  private final LicenseDto licenseDto;
  private final String licenseId;
  private final LicenseChecksumService licenseChecksumService;

  public ILicense proceed() {
    IEnvContext envContext = context.getAs(IEnvContext.class);
    String reason = null;
    // The expiry test uses isBefore today, so a key dated today still passes; the version test
    // compares major numbers only, so a 3.x key fails on app 4.x while a 5.x key passes there;
    // DEMO keys skip the signature check.
    if (!Objects.equals(envContext.getAppID(), licenseDto.appId()))
      reason = "License is for another application.";
    else if (!Objects.equals(licenseId, licenseDto.licenseId()))
      reason = "License id does not match.";
    else if (licenseDto.date().isBefore(LocalDate.now()))
      reason = "License expired on %s.".formatted(licenseDto.date());
    else if (licenseDto.version().getMajor() < envContext.getAppVersion().getMajor())
      reason = "License is for version %d.".formatted(licenseDto.version().getMajor());
    else if (licenseDto.licenseType() != LicenseType.DEMO && !licenseChecksumService.matches(licenseDto))
      reason = "Wrong license checksum.";

    if (reason != null)
      log.warn("License is not valid: {}", reason);

    var license = new License();
    license.setLicenseType(licenseDto.licenseType());
    // value is true exactly when no rule failed, and the reason then holds a fixed success
    // message.
    license.setLicenseValid(new LicenseValid(reason == null, reason == null ? "License is valid." : reason));
    return license;
  }
}
