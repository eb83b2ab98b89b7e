/*
 * Builds a small, fixed-size dialog that shows the server address and port above an indeterminate
 * progress bar while a connection is made. The user has no way to close it, so the code that shows
 * it must also dispose of it.
 */
package msh.app.lib.ui.dlg;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import msh.lib.base.iface.IServerDesc;
import msh.lib.ui.dlg.DlgBase;

public class DlgConnecting extends DlgBase {

	private static final long serialVersionUID = 1L;

	public DlgConnecting(JFrame owner, IServerDesc serverDesc) {
		super(owner);

		setTitle("Connecting");

		// user cannot close the dialog
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		// controls
		JLabel wndLabelMessage = new JLabel("Connecting to %s : %d...".formatted(serverDesc.getAddress(),
				serverDesc.getPort()), SwingConstants.CENTER);
		wndLabelMessage.setBorder(new EmptyBorder(10, 20, 5, 20));
		JProgressBar wndProgressBar = new JProgressBar();
		wndProgressBar.setIndeterminate(true);
		wndProgressBar.setBorder(new EmptyBorder(5, 20, 10, 20));
		// layout
		contentPanel.setLayout(new BorderLayout(0, 5));
		contentPanel.add(wndLabelMessage, BorderLayout.CENTER);
		contentPanel.add(wndProgressBar, BorderLayout.SOUTH);
		// The preferred size is set before pack, so pack sizes the window to 280 by 110 instead of
		// fitting it to the content.
		setPreferredSize(new Dimension(280, 110));
		pack();

		// position dialog
		setLocationRelativeTo(owner);
	}
}
