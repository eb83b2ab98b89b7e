/*
 * Holds the byte limit for AttachRemoveSizeAction. An attachment is removed only when its decoded
 * size is strictly greater.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AttachRemoveSizeActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final long maxSize;

	@Override
	public String getActionName() {
		return "Remove Attachments By Size";
	}
}
