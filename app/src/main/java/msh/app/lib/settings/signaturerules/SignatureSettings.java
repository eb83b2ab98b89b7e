/*
 * A serializable signature settings type with no state of its own.
 */
package msh.app.lib.settings.signaturerules;

import msh.app.lib.iface.ISignatureSettings;

public class SignatureSettings implements ISignatureSettings {
	private static final long serialVersionUID = 1L;
}
