/*
 * Feeds LicenseValidator one DTO per rule, each breaking a single rule. For each it checks the
 * refusal reason, that only the valid case counts as valid, and that the license type is kept.
 */
package msh.app.license.lib;

import static msh.app.lib.license.LicenseType.DEMO;
import static msh.app.lib.license.LicenseType.STANDARD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import java.nio.file.Path;
import java.time.LocalDate;
import java.util.stream.Stream;

import msh.app.lib.DEFS;
import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.license.lib.dto.LicenseDto;
import msh.lib.base.VersionInfo;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

class LicenseValidatorTest {
  private static final String ID = "01-TEST-ID";

  /**
   * The id and target are fixed and the version is major.0.0; the other fields vary per case.
   */
  private static LicenseDto dto(LicenseType type, LocalDate date, String appId, int major, String checksum) {
    return new LicenseDto(type, date, appId, ID, "", new LicenseTarget(LicenseTargetType.SERVER, 0),
        new VersionInfo(major, 0, 0), checksum);
  }

  static Stream<Arguments> keys() {
    // Dates are relative to today, so an expiry of today still passes.
    LocalDate today = LocalDate.now(), yesterday = today.minusDays(1);
    String app = DEFS.APP_LICENSE_ID;
    int major = DEFS.APP_VERSION.getMajor();
    // The demo key passes although its checksum text is arbitrary. Each later case breaks one
    // rule: application id, license id, expiry yesterday, an older major version, and a standard
    // key whose checksum does not match.
    return Stream.of(
        arguments(dto(DEMO, today, app, major, "not checked for demo"), ID, "License is valid."),
        arguments(dto(DEMO, today, "LIC-OTHER", major, ""), ID, "License is for another application."),
        arguments(dto(DEMO, today, app, major, ""), "02-OTHER-ID", "License id does not match."),
        arguments(dto(DEMO, yesterday, app, major, ""), ID, "License expired on %s.".formatted(yesterday)),
        arguments(dto(DEMO, today, app, major - 1, ""), ID, "License is for version %d.".formatted(major - 1)),
        arguments(dto(STANDARD, today, app, major, "0badc0de"), ID, "Wrong license checksum."));
  }

  @ParameterizedTest
  @MethodSource("keys")
  void eachRuleRefusesWithItsReason(LicenseDto dto, String licenseId, String reason) {
    // Reuses LicenseManagerTest's proxy environment and ObjectMapper.
    ILicense license = new LicenseValidator(LicenseManagerTest.context(Path.of(".")), dto, licenseId,
        new LicenseChecksumService()).proceed();
    assertEquals(reason, license.getLicenseValid().getReason());
    assertEquals(reason.equals("License is valid."), license.getLicenseValid().getValue());
    assertEquals(dto.licenseType(), license.getLicenseType());
  }
}
