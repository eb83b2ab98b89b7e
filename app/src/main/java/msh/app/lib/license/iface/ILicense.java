package msh.app.lib.license.iface;

import java.io.Serializable;

import msh.app.lib.license.LicenseType;

/**
 * A read license key: its type and whether it is valid. Sent over RMI.
 */
public interface ILicense extends Serializable {
    LicenseType getLicenseType();

    ILicenseValid getLicenseValid();
}
