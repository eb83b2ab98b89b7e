package msh.pm.milter.iface;

import msh.app.lib.license.iface.ILicense;
import msh.app.lib.settings.IServerSettings;

/**
 * Where a handler takes the settings and the license in force.
 */
public interface IDataReceiver {
    IServerSettings getSettings();

    ILicense getLicense();
}
