/*
 * Holds the whole new subject as a pattern, which SubjectRewriteAction resolves for variables
 * before replacing the subject.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SubjectRewriteActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String pattern;

	@Override
	public String getActionName() {
		return "Rewrite Subject";
	}
}
