/*
 * Holds the name patterns as one string, which AttachRemoveNameAction passes unchanged to
 * MimeHelper.matchesAny with each decoded file name.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AttachRemoveNameActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String names;

	@Override
	public String getActionName() {
		return "Remove Attachments By Name";
	}
}
