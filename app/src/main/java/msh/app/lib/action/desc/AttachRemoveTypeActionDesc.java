/*
 * Holds the content-type patterns as one string, which AttachRemoveTypeAction matches against each
 * part's base type without parameters.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AttachRemoveTypeActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String types;

	@Override
	public String getActionName() {
		return "Remove Attachments By Type";
	}
}
