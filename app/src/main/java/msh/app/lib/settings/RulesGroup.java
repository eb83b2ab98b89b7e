package msh.app.lib.settings;

import lombok.AllArgsConstructor;
import lombok.Getter;

import msh.app.lib.action.desc.ActionDescAdapter;

/**
 * The root of one rules group; its actions are the rules.
 */
@Getter
@AllArgsConstructor
public abstract class RulesGroup extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;

	private final String actionName;
}
