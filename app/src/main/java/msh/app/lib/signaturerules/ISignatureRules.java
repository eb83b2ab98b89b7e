/*
 * Marks signature rules as an action desc type, adding no members.
 */
package msh.app.lib.signaturerules;

import msh.app.lib.action.iface.IActionDesc;

public interface ISignatureRules extends IActionDesc {
}
