/*
 * Choices for how an autoreply's subject is taken: original, prefixed or fixed.
 */
package msh.app.lib.templates;

public enum AutoreplySubjectUseType {
	USE_ORIGINAL_SUBJECT,
	USE_ORIGINAL_WITH_PREPEND,
	USE_THIS_SUBJECT
}
