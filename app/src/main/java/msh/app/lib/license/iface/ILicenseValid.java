package msh.app.lib.license.iface;

import java.io.Serializable;

/**
 * Outcome of the license check; the reason says why a license is not valid.
 */
public interface ILicenseValid extends Serializable {
    Boolean getValue();

    String getReason();
}
