/*
 * Constants for the application's identity: an RMI settings key string, a license identifier, a
 * display name, and a version object built once when the class loads.
 */
package msh.app.lib;

import msh.lib.base.VersionInfo;
import msh.lib.base.iface.IVersionInfo;

public class DEFS {
    public static final String RMI_SETTINGS = "RMI-MSHPME6643C94C4FA7D4ACF1226B388K";
    public final static String APP_LICENSE_ID = "LIC-MSHPM-CC4";
    public final static String APP_NAME = "MSH Postfix Milter";
    public final static IVersionInfo APP_VERSION = new VersionInfo("1.0.0");
}
