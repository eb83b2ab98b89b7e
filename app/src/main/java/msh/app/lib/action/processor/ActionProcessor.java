/*
 * Walks a tree of action descriptions for one message and collects the leaf actions to apply.
 * proceed recurses depth-first and stops a node early in four cases: it is inactive, custom or
 * declared exceptions match, its conditions fail, or, for a rule, the scheduler rejects the
 * message's sent date. Otherwise the node's children are walked in order and their results merged.
 * Subclasses supply the requirement processor that evaluates exceptions and conditions, and they
 * may add custom exceptions. The ID of the rule entered most recently is shared by the whole walk
 * and stamped onto each collected leaf clone.
 */
package msh.app.lib.action.processor;

import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;

import msh.app.lib.Message;
import msh.app.lib.action.desc.ActionDescCollection;
import msh.app.lib.action.desc.NextActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.action.iface.IActionDescCollection;
import msh.app.lib.iface.IRule;
import msh.app.lib.log.iface.IMessageProcessingTrace;
import msh.app.lib.req.iface.IReqDescCollection;
import msh.app.lib.req.iface.IReqProcessor;
import msh.app.lib.req.scheduler.SchedulerReq;
import msh.lib.base.iface.IContext;

public abstract class ActionProcessor {

	protected final Message message;
	protected final IContext context;

	/**
	 * May be null when the context holds no trace; info then drops messages, and clone failures go
	 * unlogged.
	 */
	protected IMessageProcessingTrace logger;

	// Kept per processor, not in the environment that all connections share.
	private String currentRuleId;

	public ActionProcessor(final IContext context, final Message message) {
		this.context = context;
		this.message = message;

		this.logger = context.get(IMessageProcessingTrace.class);
	}

	/**
	 * The top-level action gets a null parent name, so it is never collected itself; only its
	 * descendants can be.
	 */
	public IActionDescCollection proceed(IActionDesc action) {
		return proceed(null, action);
	}

	/**
	 * The result is empty whenever this node stops early, and an empty result is what the caller's
	 * goNext reads as "not applied".
	 */
	private IActionDescCollection proceed(String parentName, IActionDesc action) {

		if (action.getActionName() != null) {
			if (parentName != null && !parentName.isEmpty()) {
				info(String.format("--> Analyzing: %s:'%s'", parentName, action.getActionName()));
			} else {
				info(String.format("--> Analyzing: '%s'", action.getActionName()));
			}
		}

		final ActionDescCollection result = new ActionDescCollection();

		if (!action.isActive()) {
			info("Not active. Skipping processing.");
			return result;
		}

		// Set before the children run so collected leaves are stamped with this rule's ID. The
		// value stays until the next rule overwrites it.
		setCurrentRuleId(action);
		
		// One processor evaluates exceptions and then conditions, and its matched flags are read
		// right after each proceed call, before the next one.
		final IReqProcessor proc = getReqProcessorInstance();

		// Custom exceptions run before the declared ones; by default they never match.
		final boolean customExceptionsMatched = checkCustomExceptions(action);
		if (customExceptionsMatched) {
			info("Custom exceptions match.");
			return result;
		}

		final IReqDescCollection exceptions = action.getExceptions();
		if (!(exceptions == null || exceptions.isEmpty())) {

			info(String.format("> Checking exceptions (%d).", exceptions.size()));

			proc.proceed(exceptions);

			// Exceptions default to ANY, so any state other than ALL needs only one matching
			// requirement to skip the node.
			switch (exceptions.getConditionState()) {
			case ALL:
				if (proc.isAllMatched()) {
					info("Exceptions match (type:all).");
					return result;
				}
				break;
			default: // ANY
				if (proc.isAnyMatched()) {
					info("Exceptions match (type:any).");
					return result;
				}
				break;
			}

			info(String.format("Exceptions do not match (type:%s).", exceptions.getConditionState().toString()));
		}

		final IReqDescCollection conditions = action.getConditions();
		if (!(conditions == null || conditions.isEmpty())) {

			info(String.format("> Checking conditions (%d).", conditions.size()));

			proc.proceed(conditions);

			// Conditions default to ALL, the opposite of exceptions: any state other than ANY
			// needs every requirement to match.
			switch (conditions.getConditionState()) {
			case ANY:
				if (!proc.isAnyMatched()) {
					info("Conditions do not match (type:any).");
					return result;
				}
				break;
			default: // ALL
				if (!proc.isAllMatched()) {
					info("Conditions do not match (type:all).");
					return result;
				}
				break;
			}

			info(String.format("Conditions match (type:%s).", conditions.getConditionState().toString()));
		}
		
		// Only rules carry a schedule. A false answer for the message's sent date ends this branch
		// with nothing collected.
		if (action instanceof IRule) {
			final ZonedDateTime sentDate = message.getSentDate();
			final SchedulerReq schedulerReq = new SchedulerReq(context, sentDate);
			if (!schedulerReq.proceed(action.getScheduler())) {
				return result;
			}
		}

		final IActionDescCollection innerActions = action.getActions();
		// A node with children is never collected itself; it returns only what its descendants
		// collect.
		if (!Objects.isNull(innerActions) && !innerActions.isEmpty()) {

			for (final IActionDesc innerAction : innerActions) {

				// pName builds the logged path. A null parent and name "A" give "'A'"; then parent
				// "'A'" and child name "B" give "'A':'B'". pName stays null when this action has
				// no name, so leaves directly under an unnamed action are not collected.
				String pName = null;
				if (action.getActionName() != null) {
					pName = String.format("%s:'%s'", parentName, action.getActionName());
					if (parentName == null || parentName.isEmpty()) {
						pName = String.format("'%s'", action.getActionName());
					}
				}

				final IActionDescCollection matchedActions = proceed(pName, innerAction);
				result.addAll(matchedActions);

				// The walk stops early only when the child has an active child of its own and its
				// next-action setting forbids going on. A child with no active children never
				// stops its siblings.
				final boolean atLeastOneActionIsActive = isAtLeastOneActionActive(innerAction);
				final boolean canGoNext = goNext(innerAction.getNextAction(), innerAction.getActionName(), !matchedActions.isEmpty());

				if (atLeastOneActionIsActive && !canGoNext) {
					break;
				}
			}

			return result;
		}
		
		// The leaf is cloned before it is stamped, so the shared description keeps its own rule
		// ID. If cloning fails, the failure is logged and the leaf is dropped.
		if(Objects.nonNull(parentName) && !(action instanceof IRule)) {
			try {
				IActionDesc clonedAction = action.clone();
				clonedAction.setActionRuleId(getCurrentRuleId());
				result.add(clonedAction);
			} catch (CloneNotSupportedException e) {
				Optional.ofNullable(logger).ifPresent(l -> l.exception(e));
			}
		}

		return result;
	}

	private String getCurrentRuleId() {
		return currentRuleId;
	}

	/**
	 * Non-rule actions leave the ID unchanged, so nested actions inherit the ID of the rule
	 * entered last.
	 */
	private void setCurrentRuleId(IActionDesc action) {
		if(action instanceof IRule) {
			IRule rule = (IRule) action;
			currentRuleId = rule.getId();
		}
	}

	private boolean isAtLeastOneActionActive(final IActionDesc innerAction) {
		final IActionDescCollection actions = innerAction.getActions();

		for (final IActionDesc action : actions) {
			if (action.isActive()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * applied is true when the child's branch collected at least one leaf. ifApplied or
	 * ifNotApplied then decides whether the siblings after it are processed.
	 */
	private boolean goNext(final NextActionDesc next, final String actionName, final boolean applied) {

		if (applied) {
			if (!next.isIfApplied()) {

				if (actionName != null) {
					info(String.format("'%s' applied. Stopping processing.", actionName));
				}

				return false;
			}

			if (actionName != null) {
				info(String.format("'%s' applied. Continue processing.", actionName));
			}

		} else {
			if (!next.isIfNotApplied()) {

				if (actionName != null) {
					info(String.format("'%s' not applied. Stopping processing.", actionName));
				}

				return false;
			}

			if (actionName != null) {
				info(String.format("'%s' not applied. Continue processing.", actionName));
			}

		}

		return true;
	}

	protected void info(final String format, final Object... arguments) {

		if (logger == null) {
			return;
		}

		logger.info(format, arguments);
	}

	protected abstract IReqProcessor getReqProcessorInstance();

	/**
	 * Hook for subclasses: returning true skips the node before any declared exception or
	 * condition is checked.
	 */
	protected boolean checkCustomExceptions(final IActionDesc action) {
		return false;
	}
}
