/*
 * Gives the milter settings' disclaimer rules group its own type, built as an action tree node.
 */
package msh.app.lib.disclaimerrules;

import msh.app.lib.action.iface.IActionDesc;

public interface IDisclaimerRules extends IActionDesc {
}
