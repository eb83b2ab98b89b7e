package msh.lib.ui.textfield;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field that tells its listeners of every text change and whose isValid() is its
 * validator's verdict on the text.
 */
public abstract class AbstractTextFieldWithValidator extends JTextField {

	private static final long serialVersionUID = 1L;

	public interface ITextFieldChangeEvent {
		void update();
	}

	private final transient Predicate<String> validator;
	private final transient List<ITextFieldChangeEvent> listeners = new ArrayList<>();

	protected AbstractTextFieldWithValidator(Predicate<String> validator) {
		this.validator = validator;
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void removeUpdate(DocumentEvent e) {
				listeners.forEach(ITextFieldChangeEvent::update);
			}

			@Override
			public void insertUpdate(DocumentEvent e) {
				listeners.forEach(ITextFieldChangeEvent::update);
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				listeners.forEach(ITextFieldChangeEvent::update);
			}
		});
	}

	public void addTextChangeListener(ITextFieldChangeEvent listener) {
		listeners.add(listener);
	}

	/**
	 * false while JTextField's constructor runs, before the validator is set.
	 */
	@Override
	public boolean isValid() {
		return validator != null && validator.test(getText());
	}
}
