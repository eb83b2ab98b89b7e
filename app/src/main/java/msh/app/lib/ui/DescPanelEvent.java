package msh.app.lib.ui;

import java.util.EventObject;

/**
 * Sent by a desc panel whenever its controls change: whether the host's OK button is enabled.
 */
public class DescPanelEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public boolean enableButtonOK;

	public DescPanelEvent(Object source) {
		super(source);
	}
}
