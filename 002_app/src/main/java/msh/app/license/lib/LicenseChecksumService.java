package msh.app.license.lib;

import com.google.common.base.Strings;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import msh.app.license.lib.dto.LicenseDto;

/**
 * Checks a key's checksum: SHA-256 over all its other fields.
 */
public class LicenseChecksumService {

  public boolean matches(LicenseDto dto) {
    String fields = String.join("|", String.valueOf(dto.licenseType()), String.valueOf(dto.date()), dto.appId(),
        dto.licenseId(), dto.licensee(), String.valueOf(dto.target()), String.valueOf(dto.version()));
    return Hashing.sha256().hashString(fields, StandardCharsets.UTF_8).toString()
        .equalsIgnoreCase(Strings.nullToEmpty(dto.checksum()));
  }
}
