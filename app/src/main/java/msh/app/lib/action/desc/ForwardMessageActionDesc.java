/*
 * Mutable descriptor for forwarding a copy, with from, to, subject and template id, and Lombok
 * constructors with no arguments and with all fields. Unlike the other descriptors, it implements
 * IDescDisplayable, giving its action name as display name.
 */
package msh.app.lib.action.desc;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import msh.app.lib.req.iface.IDescDisplayable;
import msh.lib.base.iface.IContext;

/**
 * A copy of the message sent to another address; from, to and subject may hold variables.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ForwardMessageActionDesc extends ActionDescAdapter implements IDescDisplayable
{
	private static final long serialVersionUID = -2263107315513478410L;
	private String from;
	private String to;
	private String subject;
	private String templateId;

	@Override
	public String getActionName() {
		return "Forward Message";
	}

	@Override
	public String getDisplayName() {
		return this.getActionName();
	}

	@Override
	public String getDisplayValue(IContext context) {
		// The context is not used, and a null to field shows as "TO: null".
		return String.format("TO: %s", this.to);
	}
}
