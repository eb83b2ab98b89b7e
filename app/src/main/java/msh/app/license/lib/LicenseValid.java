/*
 * An immutable Lombok value pairing the validity flag with its reason text.
 */
package msh.app.license.lib;

import lombok.Value;

import msh.app.lib.license.iface.ILicenseValid;

@Value
public class LicenseValid implements ILicenseValid {
  private static final long serialVersionUID = 1L;

  Boolean value;
  String reason;
}
