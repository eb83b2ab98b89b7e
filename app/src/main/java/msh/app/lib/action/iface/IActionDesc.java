package msh.app.lib.action.iface;

import java.io.Serializable;

import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.iface.IReqDescCollection;

/**
 * A node of the rule tree: a rules group, a rule or an action.
 */
public interface IActionDesc extends Serializable, Cloneable {
	String getActionName();

	boolean isActive();

	void setActive(boolean active);

	IActionDescCollection getActions();

	IReqDescCollection getConditions();

	IReqDescCollection getExceptions();

	SchedulerReqDesc getScheduler();

	NextActionDesc getNextAction();

	String getActionRuleId();

	void setActionRuleId(String ruleId);

	IActionDesc clone() throws CloneNotSupportedException;
}
