/*
 * getFile builds the path from the environment context on every call, and both getLicenseId and
 * writeLicenseId go through it.
 */
package msh.app.license.lib.service;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import lombok.SneakyThrows;

import msh.app.license.lib.LicenseManager;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

/**
 * Keeps the license id in a file in the settings directory. While none has been written the id
 * is LicenseManager.LICENSE_DEF_TOKEN.
 */
public class LicenseIdService {
  private static final String FILENAME_LICENSE_ID = "license.id";

  private final IEnvContext envContext;

  public LicenseIdService(IContext context) {
    // Construction fails with NoSuchElementException when the context holds no IEnvContext.
    envContext = Optional.ofNullable(context.get(IEnvContext.class)).map(IEnvContext.class::cast).orElseThrow();
  }

  private Path getFile() {
    return Paths.get(envContext.getAppSettingsDirPath(), FILENAME_LICENSE_ID);
  }

  @SneakyThrows
  public String getLicenseId() {
    var file = getFile();
    // Content is trimmed, so an id written with a trailing newline reads back without it; read
    // errors are rethrown unchecked through SneakyThrows.
    return Files.exists(file) ? Files.readString(file).trim() : LicenseManager.LICENSE_DEF_TOKEN;
  }

  @SneakyThrows
  public void writeLicenseId(String licenseId) {
    Files.writeString(getFile(), licenseId);
  }
}
