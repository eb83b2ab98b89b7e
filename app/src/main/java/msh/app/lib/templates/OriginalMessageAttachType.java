/*
 * Choices for whether, and where, the original message goes with a reply.
 */
package msh.app.lib.templates;

public enum OriginalMessageAttachType {
	DO_NOT_ATTACH_ORIGINAL,
	ATTACH_ORIGINAL_AS_ATTACHMENT,
	ATTACH_ORIGINAL_UNDER_REPLY
}
