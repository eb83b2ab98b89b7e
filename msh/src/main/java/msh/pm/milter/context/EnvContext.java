/*
 * Supplies the environment values the base library asks for: fixed application identity from DEFS,
 * wall-clock time in seconds, and paths derived from the install directory given at construction.
 * A concurrent map holds free-form key/value pairs. The settings and license file names are read
 * from that map, so their getters return null until values are put under the IO filename keys.
 */
package msh.pm.milter.context;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import msh.app.lib.DEFS;
import msh.app.lib.IO;
import msh.lib.base.iface.IEnvContext;
import msh.lib.base.iface.IVersionInfo;

/**
 * The milter's environment, rooted at the install directory (-Dinstalldir).
 */
public class EnvContext implements IEnvContext {
    private final String installDirPath;
    /**
     * ConcurrentHashMap rejects null keys and values, so put with a null, or get with a null key,
     * throws NullPointerException.
     */
    private final Map<String, String> values = new ConcurrentHashMap<>();

    public EnvContext(String installDirPath) {
        this.installDirPath = installDirPath;
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getAppName() {
        return DEFS.APP_NAME;
    }

    @Override
    public IVersionInfo getAppVersion() {
        return DEFS.APP_VERSION;
    }

    @Override
    public String getAppID() {
        return DEFS.APP_LICENSE_ID;
    }

    @Override
    public long getCurrentTimeInSeconds() {
        // Integer division truncates, e.g. 12999 ms gives 12 s.
        return System.currentTimeMillis() / 1000;
    }

    @Override
    public String getAppSettingsDirPath() {
        return Paths.get(installDirPath, "etc").toString();
    }

    @Override
    public String getAppSettingsFileName() {
        return get(IO.FILENAME_SETTINGS);
    }

    @Override
    public String getAppLicenseFileName() {
        return get(IO.FILENAME_LICENSE);
    }

    @Override
    public String getAppDiagnosticLogsDirPath() {
        return varDir("log").toString();
    }

    @Override
    public Path getUsersPropertiesDirPath() {
        return varDir("users");
    }

    /**
     * Builds installDir/var/name and creates it with any missing parents on every call; the result
     * of mkdirs is ignored, so the path is returned even if the directory could not be made.
     */
    private Path varDir(String name) {
        File dir = Paths.get(installDirPath, "var", name).toFile();
        dir.mkdirs();
        return dir.toPath();
    }
}
