/*
 * Base for desc panels that collect one line of text under a label. Every edit of the field's
 * document calls updateControlsState, which fires a DescPanelEvent whose OK flag is true only
 * while the trimmed text is non-empty. Subclasses set the title, description and label through the
 * protected setters, and fill or read the field through setUserInput and getUserInput.
 */
package msh.app.lib.ui.panel;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import msh.app.lib.ui.DescPanelEvent;

/**
 * A label and one text field; OK is enabled while the field is not blank.
 */
public abstract class AbstractPanelOneLineInput<T> extends AbstractDescPanel<T> {

	private static final long serialVersionUID = 1L;

	private final JLabel wndLabel = new JLabel();
	private final JTextField wndTextField = new JTextField(30);
	private String windowTitle;
	private String description;

	protected AbstractPanelOneLineInput() {
		wndLabel.setLabelFor(wndTextField);
		// All three document callbacks recompute the OK state, so typing, deleting and a setText
		// call each fire the event to the listeners again.
		wndTextField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateControlsState();
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				updateControlsState();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				updateControlsState();
			}
		});

		GroupLayout groupLayout = new GroupLayout(this);
		groupLayout.setAutoCreateGaps(true);
		groupLayout.setAutoCreateContainerGaps(true);
		groupLayout.setHorizontalGroup(groupLayout.createParallelGroup()
				.addComponent(wndLabel)
				.addComponent(wndTextField));
		// Pinning the field to its preferred height keeps it from stretching when the panel gets
		// extra vertical space.
		groupLayout.setVerticalGroup(groupLayout.createSequentialGroup()
				.addComponent(wndLabel)
				.addComponent(wndTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE));
		setLayout(groupLayout);
	}

	@Override
	public String getWindowTitle() {
		return windowTitle;
	}

	protected void setWindowTitle(String windowTitle) {
		this.windowTitle = windowTitle;
	}

	@Override
	public String getDescription() {
		return description;
	}

	protected void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Pressing the mnemonic moves focus to the text field, because the constructor ties the label
	 * to it with setLabelFor.
	 */
	protected void setLabelText(String text, char mnemonic) {
		wndLabel.setText(text);
		wndLabel.setDisplayedMnemonic(mnemonic);
	}

	protected void setUserInput(String text) {
		wndTextField.setText(text);
	}

	/**
	 * The field's text, trimmed.
	 */
	protected String getUserInput() {
		return wndTextField.getText().trim();
	}

	@Override
	public void updateControlsState() {
		DescPanelEvent event = new DescPanelEvent(this);
		// Whitespace-only text such as "   " trims to empty, so it leaves OK disabled.
		event.enableButtonOK = !getUserInput().isEmpty();
		fireUpdateControlsEvent(event);
	}
}
