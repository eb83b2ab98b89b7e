package msh.lib.ui.dlg;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * A modal dialog; subclasses put their controls into contentPanel.
 */
public class DlgBase extends JDialog {

	private static final long serialVersionUID = 1L;

	protected final JPanel contentPanel = new JPanel();

	public DlgBase(Frame owner) {
		super(owner, true);
		getContentPane().add(contentPanel, BorderLayout.CENTER);
	}
}
