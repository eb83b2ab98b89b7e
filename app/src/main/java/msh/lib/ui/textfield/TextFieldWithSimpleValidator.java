package msh.lib.ui.textfield;

import org.apache.commons.lang3.StringUtils;

/**
 * Valid when the text is not blank.
 */
public class TextFieldWithSimpleValidator extends AbstractTextFieldWithValidator {

	private static final long serialVersionUID = 1L;

	public TextFieldWithSimpleValidator() {
		super(StringUtils::isNotBlank);
	}
}
