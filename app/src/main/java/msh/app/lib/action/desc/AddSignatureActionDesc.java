/*
 * Descriptor for adding a signature that holds only a template id, set by its sole constructor.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class AddSignatureActionDesc extends ActionDescAdapter {
	private static final long serialVersionUID = 1L;
	private final String templateId;

	@Override
	public String getActionName() {
		return "Add Signature";
	}
}
