/*
 * Types the policy rules group as an action description, with no members of its own.
 */
package msh.app.lib.policyrules;

import msh.app.lib.action.iface.IActionDesc;

public interface IPolicyRulesGroup extends IActionDesc {
}
