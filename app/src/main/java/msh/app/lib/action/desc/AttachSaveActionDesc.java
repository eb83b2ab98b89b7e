/*
 * Descriptor for saving attachments that holds a directory path, set by its sole constructor.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AttachSaveActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String dirPath;

	@Override
	public String getActionName() {
		return "Save Attachments";
	}
}
