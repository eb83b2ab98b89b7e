/*
 * Lombok @Data generates getters, setters, equals, hashCode and toString for the license type and
 * validity result.
 */
package msh.app.license.lib;

import lombok.Data;

import msh.app.lib.license.LicenseType;
import msh.app.lib.license.iface.ILicense;
import msh.app.lib.license.iface.ILicenseValid;

@Data
public class License implements ILicense {
  private static final long serialVersionUID = 1L;

  private LicenseType licenseType;
  private ILicenseValid licenseValid;
}
