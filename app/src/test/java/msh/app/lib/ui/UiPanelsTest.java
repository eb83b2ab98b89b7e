/*
 * Drives Swing action panels through their text fields and checks when they allow OK. Each panel
 * reports enableButtonOK in an update-controls event, which listen records in ok. find collects
 * components depth-first, so list indices pick specific fields. The connecting dialog must show
 * its server and stay open on a window-close request.
 */
package msh.app.lib.ui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import msh.app.lib.action.desc.AttachAddActionDesc;
import msh.app.lib.action.desc.AttachStripActionDesc;
import msh.app.lib.action.desc.ForwardMessageActionDesc;
import msh.app.lib.templates.Template;
import msh.app.lib.templates.TemplateCollection;
import msh.app.lib.ui.dlg.DlgConnecting;
import msh.app.lib.ui.panel.AbstractDescPanel;
import msh.app.lib.ui.panel.action.PanelActionAttachAdd;
import msh.app.lib.ui.panel.action.PanelActionAttachStrip;
import msh.app.lib.ui.panel.action.PanelActionForwardMessage;
import msh.lib.base.ContextAdapter;
import msh.lib.base.iface.IServerDesc;

class UiPanelsTest {
	private final ContextAdapter context = new ContextAdapter();
	/**
	 * Last enableButtonOK value reported by any listened panel; it starts false for each test
	 * instance.
	 */
	private boolean ok;

	/**
	 * Two templates the attach-strip and forward panels can refer to by id, rebuilt before every
	 * test.
	 */
	@BeforeEach
	void templates() {
		TemplateCollection templates = new TemplateCollection();
		templates.add(Template.builder().id("t1").name("Files link").build());
		templates.add(Template.builder().id("t2").name("Copy notice").build());
		context.put(TemplateCollection.class, templates);
	}

	private <T extends AbstractDescPanel<?>> T listen(T panel) {
		panel.addUpdateControlsListener(e -> ok = e.enableButtonOK);
		return panel;
	}

	/**
	 * Recursive, with each parent before its children, in each container's component order. Swing
	 * components are containers themselves, so nested fields are found too.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component x : c.getComponents()) {
			if (type.isInstance(x))
				found.add(type.cast(x));
			if (x instanceof Container k)
				found.addAll(find(k, type));
		}
		return found;
	}

	@Test
	void attachAddOkFollowsPath() {
		var panel = listen(new PanelActionAttachAdd(context, null));
		assertFalse(ok);
		JTextField path = find(panel, JTextField.class).get(0);
		// A whitespace-only path keeps OK off, and the next path is trimmed before being stored.
		path.setText("  ");
		assertFalse(ok);
		path.setText(" /srv/files/terms.pdf ");
		assertTrue(ok);
		assertEquals("/srv/files/terms.pdf", ((AttachAddActionDesc) panel.getDesc()).getFilePath());
		assertEquals("/opt/a.pdf", ((AttachAddActionDesc) listen(new PanelActionAttachAdd(context,
				new AttachAddActionDesc("/opt/a.pdf"))).getDesc()).getFilePath());
		assertTrue(ok);
	}

	@Test
	void attachStripNeedsDirAndTemplate() {
		// Empty directory, template t2 and empty skip-inline: OK must stay off until a directory
		// is entered.
		var panel = listen(new PanelActionAttachStrip(context, new AttachStripActionDesc("", "t2", "")));
		assertFalse(ok);
		List<JTextField> fields = find(panel, JTextField.class);
		fields.get(0).setText(" /var/spool/stripped ");
		assertTrue(ok);
		// The second field holds the skip-inline value.
		fields.get(1).setText("image/*");
		var desc = (AttachStripActionDesc) panel.getDesc();
		assertEquals(List.of("/var/spool/stripped", "t2", "image/*"),
				List.of(desc.getDirPath(), desc.getTemplateId(), desc.getSkipInline()));

		// Without a TemplateCollection in the context, a stored template id and a directory are
		// not enough for OK.
		context.put(TemplateCollection.class, null);
		listen(new PanelActionAttachStrip(context, new AttachStripActionDesc("/d", "t1", "")));
		assertFalse(ok);
	}

	@Test
	void forwardMessageNeedsEveryField() {
		var panel = listen(new PanelActionForwardMessage(context,
				new ForwardMessageActionDesc("postmaster@example.com", "", "Fwd: {subject}", "t2")));
		assertFalse(ok);
		List<JTextField> fields = find(panel, JTextField.class);
		// The second field is the recipient, and filling the empty to value enables OK.
		fields.get(1).setText("audit@example.com");
		assertTrue(ok);
		// A blank subject turns OK off again, and a padded one is trimmed.
		fields.get(2).setText(" ");
		assertFalse(ok);
		fields.get(2).setText(" Copy ");
		assertTrue(ok);
		var desc = (ForwardMessageActionDesc) panel.getDesc();
		assertEquals(List.of("postmaster@example.com", "audit@example.com", "Copy", "t2"),
				List.of(desc.getFrom(), desc.getTo(), desc.getSubject(), desc.getTemplateId()));
	}

	@Test
	void dlgConnectingShowsServerAndStaysOpen() throws Exception {
		// Needs a display, so it is skipped on headless machines.
		assumeFalse(GraphicsEnvironment.isHeadless());
		var dlg = new DlgConnecting(null, new IServerDesc() {
			public String getAddress() {
				return "localhost";
			}

			public int getPort() {
				return 10025;
			}
		});
		assertEquals("Connecting to localhost : 10025...", find(dlg.getContentPane(), JLabel.class).get(0).getText());
		assertTrue(find(dlg.getContentPane(), JProgressBar.class).get(0).isIndeterminate());
		SwingUtilities.invokeLater(() -> dlg.setVisible(true));
		// Waits up to 250 x 20 ms = 5 s for the dialog to appear.
		for (int i = 0; i < 250 && !dlg.isShowing(); i++)
			Thread.sleep(20);
		// A window-closing event is sent on the event thread, and the dialog is expected to ignore
		// it.
		SwingUtilities.invokeAndWait(() -> dlg.dispatchEvent(new WindowEvent(dlg, WindowEvent.WINDOW_CLOSING)));
		assertTrue(dlg.isShowing());
		// Disposed explicitly, since closing did not dispose it.
		SwingUtilities.invokeAndWait(dlg::dispose);
	}
}
