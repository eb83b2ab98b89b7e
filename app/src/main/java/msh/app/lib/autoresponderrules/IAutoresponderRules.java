/*
 * Marker type that makes autoresponder rules an action descriptor without adding members.
 */
package msh.app.lib.autoresponderrules;

import msh.app.lib.action.iface.IActionDesc;

public interface IAutoresponderRules extends IActionDesc {
}
