/*
 * A serializable marker type for signature settings, with no members.
 */
package msh.app.lib.iface;

import java.io.Serializable;

public interface ISignatureSettings extends Serializable {
}
