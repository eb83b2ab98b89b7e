/*
 * Checks LicenseManager against a real license.key in a temp directory. The first read writes a
 * valid demo key, and a written license id reaches new managers, but the cached license changes
 * only on reread. getLicense rereads only when the file's modification time differs.
 */
package msh.app.license.lib;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import msh.app.lib.DEFS;
import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;
import msh.app.license.lib.service.LicenseIdService;
import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IContext;
import msh.lib.base.iface.IEnvContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseManagerTest {
  @TempDir
  Path dir;

  /**
   * Shared with LicenseValidatorTest: a proxy environment that answers the four calls the license
   * code is expected to make and fails on any other. It also supplies an ObjectMapper with
   * java.time support for date fields.
   */
  static IContext context(Path dir) {
    IContext context = new ContextAdapter();
    context.put(IEnvContext.class, Proxy.newProxyInstance(IEnvContext.class.getClassLoader(),
        new Class<?>[] { IEnvContext.class }, (p, m, a) -> switch (m.getName()) {
          case "getAppID" -> DEFS.APP_LICENSE_ID;
          case "getAppVersion" -> DEFS.APP_VERSION;
          case "getAppSettingsDirPath" -> dir.toString();
          case "getAppLicenseFileName" -> "license.key";
          default -> throw new UnsupportedOperationException(m.getName());
        }));
    context.put(ObjectMapper.class, new ObjectMapper().registerModule(new JavaTimeModule()));
    return context;
  }

  private LicenseManager manager() {
    IContext context = context(dir);
    return new LicenseManager(context, new LicenseIdService(context));
  }

  @Test
  void firstStartWritesValidDemoKeyThatANewLicenseIdInvalidates() {
    var manager = manager();
    ILicense demo = manager.getLicense();
    assertTrue(Files.exists(dir.resolve("license.key")));
    assertEquals(LicenseType.DEMO, demo.getLicenseType());
    assertTrue(demo.getLicenseValid().getValue());
    // No id has been written yet, so the default token is reported.
    assertEquals(LicenseManager.LICENSE_DEF_TOKEN, manager.getLicenseId());

    manager.writeLicenseId("02-NEW-ID");
    assertEquals("02-NEW-ID", manager().getLicenseId());
    // Same object: writing the id alone does not refresh the cached license.
    assertSame(demo, manager.getLicense());
    ILicenseValid valid = manager.rereadLicense().getLicenseValid();
    assertFalse(valid.getValue());
    assertEquals("License id does not match.", valid.getReason());
  }

  @Test
  void getLicenseRereadsOnlyWhenTheFileTimeChanges() throws Exception {
    var manager = manager();
    ILicense demo = manager.getLicense();
    File key = dir.resolve("license.key").toFile();
    long time = key.lastModified();
    // Corrupt content with the old modification time restored must go unnoticed.
    Files.writeString(key.toPath(), "{corrupt");
    key.setLastModified(time);
    assertSame(demo, manager.getLicense());

    // Any different time triggers a reread, even an older one.
    key.setLastModified(time - 10_000);
    ILicenseValid valid = manager.getLicense().getLicenseValid();
    assertFalse(valid.getValue());
    assertEquals("Cannot read license key. File probably corrupted.", valid.getReason());
  }
}
