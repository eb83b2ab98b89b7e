/*
 * Descriptor for stripping attachments, with a directory path, a template id and a skipInline
 * value held as a String. All three are fixed at construction.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AttachStripActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String dirPath;
	private final String templateId;
	private final String skipInline;

	@Override
	public String getActionName() {
		return "Strip Attachments";
	}
}
