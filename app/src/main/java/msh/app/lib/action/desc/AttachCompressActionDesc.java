/*
 * Descriptor for compressing attachments that carries only a fileName, set once in the constructor
 * and read through its getter.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AttachCompressActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String fileName;

	@Override
	public String getActionName() {
		return "Compress Attachments";
	}
}
