/*
 * Single-line input panel that edits the file path of an add-attachment action. The constructor
 * sets the title, help text and label and preloads any existing path. getDesc wraps whatever the
 * user typed into a new description.
 */
package msh.app.lib.ui.panel.action;

import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.iface.IActionDesc;
import msh.app.lib.ui.panel.AbstractPanelOneLineInput;
import msh.lib.base.iface.IContext;

public class PanelActionAttachAdd extends AbstractPanelOneLineInput<IActionDesc> {

	private static final long serialVersionUID = -3706790467153434418L;

	private IContext context;

	public PanelActionAttachAdd(IContext context, AttachAddActionDesc desc) {
		this.context = context;
		super.setWindowTitle("Add Attachment");
		super.setDescription("Provide absolute attachment file path. Attachment must be located on server.");
		super.setLabelText("Attachment file path:", 'a');

		// A null desc means a new action, so the field starts empty.
		if (desc != null) {
			super.setUserInput(desc.getFilePath());
		}
	}

	@Override
	public IActionDesc getDesc() {
		return new AttachAddActionDesc(super.getUserInput());
	}
}
