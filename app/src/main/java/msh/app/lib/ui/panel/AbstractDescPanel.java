package msh.app.lib.ui.panel;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JPanel;

import msh.app.lib.ui.DescPanelEvent;
import msh.lib.ui.onlinehelp.OnlineHelpUrl;

/**
 * A panel that edits one desc of type T. The dialog hosting it listens for DescPanelEvents to
 * enable its OK button and takes getDesc() on OK.
 */
public abstract class AbstractDescPanel<T> extends JPanel {

	private static final long serialVersionUID = 1L;

	private final transient List<Consumer<DescPanelEvent>> listeners = new ArrayList<>();

	public abstract T getDesc();

	public abstract String getDescription();

	public abstract String getWindowTitle();

	/**
	 * Works out the controls' state and fires it as a DescPanelEvent.
	 */
	public abstract void updateControlsState();

	/**
	 * null when the panel has no help page.
	 */
	public OnlineHelpUrl getHelpUrl() {
		return null;
	}

	/**
	 * The new listener gets the current state at once.
	 */
	public void addUpdateControlsListener(Consumer<DescPanelEvent> listener) {
		listeners.add(listener);
		updateControlsState();
	}

	protected void fireUpdateControlsEvent(DescPanelEvent event) {
		listeners.forEach(l -> l.accept(event));
	}
}
