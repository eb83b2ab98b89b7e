package msh.lib.base.iface;

import java.nio.file.Path;

/**
 * The program's environment: values stored under string keys, the program's name, version and
 * id, the clock, and the directories of the install.
 */
public interface IEnvContext {
    String get(String key);

    void put(String key, String value);

    String getAppName();

    IVersionInfo getAppVersion();

    String getAppID();

    long getCurrentTimeInSeconds();

    String getAppSettingsDirPath();

    String getAppSettingsFileName();

    String getAppLicenseFileName();

    String getAppDiagnosticLogsDirPath();

    Path getUsersPropertiesDirPath();
}
