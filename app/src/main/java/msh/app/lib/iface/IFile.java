package msh.app.lib.iface;

import java.io.Serializable;

/**
 * A file an action attaches.
 */
public interface IFile extends Serializable {
}
