package msh.lib.base.ac.iface;

import java.io.Serializable;

/**
 * Who may read and change the settings; part of the server settings.
 */
public interface IAccessControl extends Serializable {
}
