package msh.pm.milter.datareceiver;

import msh.app.lib.license.iface.ILicense;
import msh.app.lib.settings.IServerSettings;
import msh.app.lib.settings.SettingsManager;
import msh.app.license.lib.LicenseManager;
import msh.app.license.lib.service.LicenseIdService;
import msh.lib.base.iface.IContext;
import msh.pm.milter.iface.IDataReceiver;

/**
 * Settings and license read from the install directory. Both managers reread their file when it
 * changes; the handlers of all connections share them, so the calls are serialized.
 */
public class LocalDataReceiver implements IDataReceiver {
    private final SettingsManager settingsManager;
    private final LicenseManager licenseManager;

    public LocalDataReceiver(IContext context) {
        settingsManager = new SettingsManager(context);
        licenseManager = new LicenseManager(context, new LicenseIdService(context));
    }

    @Override
    public synchronized IServerSettings getSettings() {
        return settingsManager.get();
    }

    @Override
    public synchronized ILicense getLicense() {
        return licenseManager.getLicense();
    }
}
