/*
 * Loads and caches the application's license from a JSON file in the settings directory, first
 * writing a demo license file when none exists. getLicense rereads the file only when its
 * last-modified time changes, while rereadLicense forces a read. Each read passes the parsed data,
 * together with the license id from the id service, through a validator. Read failures produce a
 * license marked invalid instead of an exception.
 */
package msh.app.license.lib;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import msh.app.lib.license.LicenseTarget;
import msh.app.lib.license.LicenseTargetType;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.license.lib.dto.LicenseDto;
import msh.app.license.lib.service.LicenseIdService;
import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

@Slf4j
public class LicenseManager {

  public static final String LICENSE_DEF_TOKEN = "01-DEFA-8CAB";

  protected final IContext context;
  private final ObjectMapper objectMapper;
  private final IEnvContext envContext;
  private final LicenseIdService licenseIdService;

  /**
   * The cached license and the file timestamp it was read at. rereadLicense replaces the cached
   * license without updating this timestamp.
   */
  private ILicense license = null;
  private long lastModifiedTime;

  public LicenseManager(IContext context, LicenseIdService licenseIdService) {
    this.context = context;
    // Both collaborators are required from the context; orElseThrow throws NoSuchElementException
    // if either one is missing.
    objectMapper = Optional.ofNullable(context.get(ObjectMapper.class)).map(ObjectMapper.class::cast).orElseThrow();
    envContext = Optional.ofNullable(context.get(IEnvContext.class)).map(IEnvContext.class::cast).orElseThrow();
    this.licenseIdService = licenseIdService;
  }

  public ILicense getLicense() {
    var licenseFile = getLicenseFile();
    if (!licenseFile.exists()) {
      log.info("License file not present, creating demo license key...");
      // Writing the demo file gives it a new modification time, so the timestamp check below
      // triggers a fresh read.
      createDemoLicenseKey();
    }

    // Reuse the cached license while the file is unchanged
    var lmt = licenseFile.lastModified();
    if (lmt == lastModifiedTime)
      return license;

    lastModifiedTime = lmt;
    license = readLicense(licenseFile);

    return license;
  }

  private File getLicenseFile() {
    return Paths.get(envContext.getAppSettingsDirPath(), envContext.getAppLicenseFileName()).toFile();
  }

  public String getLicenseId() {
    return licenseIdService.getLicenseId();
  }

  private ILicense readLicense(File licenseFile) {
    log.info("Reading license file...");
    log.info(String.format("File path: %s", licenseFile.getAbsolutePath()));

    // Starts from an empty License so the catch block has an object to mark invalid. On success it
    // is replaced by the validator's result, cast to License.
    var readLicense = new License();
    try {
      LicenseDto licenseDto = objectMapper.readValue(licenseFile, LicenseDto.class);

      String licenseId = getLicenseId();
      log.info("License id: '{}'", licenseId);

      LicenseChecksumService licenseChecksumService = new LicenseChecksumService();
      LicenseValidator licenseValidator = new LicenseValidator(context, licenseDto, licenseId, licenseChecksumService);

      readLicense = (License) licenseValidator.proceed();
      log.info("License key successfully read.");
    } catch (Exception e) {
      LicenseValid licenseValid = new LicenseValid(false, "Cannot read license key. File probably corrupted.");
      readLicense.setLicenseValid(licenseValid);

      log.error(e.getMessage(), e);
      log.warn("Cannot read license key. File probably corrupted.");
    }
    return readLicense;
  }

  public ILicense rereadLicense() {
    var licenseFile = getLicenseFile();
    license = readLicense(licenseFile);

    return license;
  }

  private void createDemoLicenseKey() {
    try {
      // The demo key uses the DEMO type, a LocalDate.MAX expiry, a server license target built
      // with 0, and a version one major above the running app. For example, app 3.x yields 4.0.0.
      LicenseDto demoLicenseDto = new LicenseDto(
          LicenseType.DEMO,
          LocalDate.MAX,
          envContext.getAppID(),
          licenseIdService.getLicenseId(),
          "",
          new LicenseTarget(LicenseTargetType.SERVER, 0),
          new VersionInfo(envContext.getAppVersion().getMajor() + 1, 0, 0),
          ""
      );
      objectMapper.writeValue(getLicenseFile(), demoLicenseDto);
    } catch (IOException e) {
      log.error(e.getMessage(), e);
    }
  }

  public void writeLicenseId(String licenseId) {
    // Null or empty ids are ignored and never passed to the id service.
    if (!Strings.isNullOrEmpty(licenseId)) {
      licenseIdService.writeLicenseId(licenseId);
    }
  }
}
