package msh.lib.base.iface;

import java.io.Serializable;

/**
 * The caller's credentials that a remote settings call carries.
 */
public interface IUserCredentials extends Serializable {
}
