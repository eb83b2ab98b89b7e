/*
 * Base for action descriptors that holds the rule-tree fields every node shares, with defaults and
 * Lombok-generated getters and setters. Subclasses add their own settings and the action name.
 */
package msh.app.lib.action.desc;

import lombok.Getter;
import lombok.Setter;

import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;
import msh.app.lib.req.desc.SchedulerReqDesc;
import msh.app.lib.req.iface.IReqDescCollection;

/**
 * Defaults of a node: active, no children, no conditions, exceptions or scheduler, continues after
 * it.
 */
@Getter
@Setter
public abstract class ActionDescAdapter implements IActionDesc {
	private static final long serialVersionUID = 1L;

	private boolean active = true;
	/**
	 * Each node gets its own empty child list. clone is a shallow Object.clone, so a clone shares
	 * this list, the condition and exception collections and the scheduler with its original.
	 */
	private IActionDescCollection actions = new ActionDescCollection();
	private IReqDescCollection conditions;
	private IReqDescCollection exceptions;
	private SchedulerReqDesc scheduler;
	/**
	 * CONTINUE lets later rules run both when this node applied and when it did not.
	 */
	private NextActionDesc nextAction = NextActionDesc.CONTINUE;
	private String actionRuleId;

	@Override
	public ActionDescAdapter clone() throws CloneNotSupportedException {
		return (ActionDescAdapter) super.clone();
	}
}
